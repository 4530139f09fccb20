/*
 * Runnable that starts playback on the given player when it runs.
 */
package com.qualara.sdk;

final class DeferredCall implements Runnable {

  final AdPlayer target;

  DeferredCall(AdPlayer player) {
    this.target = player;
  }

  @Override
  public final void run() {
    target.startPlayback();
  }
}
