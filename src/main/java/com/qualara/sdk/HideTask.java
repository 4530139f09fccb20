/*
 * Runnable that hides the playback controls, leaving them invisible rather than gone.
 */
package com.qualara.sdk;

final class HideTask implements Runnable {
    final PlaybackControls controls;

    HideTask(PlaybackControls controls) {
        this.controls = controls;
    }

    @Override
    public final void run() {
        controls.hideControls(false);
    }
}
