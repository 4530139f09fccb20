/*
 * Stand-in for the AdColony SDK, with the members the ad library calls. No ad network is
 * contacted: once configured for a zone, a video ad is ready; showing it plays a placeholder that
 * the person watches to the end (or backs out of, when a test says so), reported to the listener
 * on the UI thread.
 */
package com.jirbo.adcolony;

import android.os.Handler;
import android.os.Looper;

public class AdColonyV4VCAd extends AdColonyAd {
	/** Set only by tests: the person backs out of the next video once it has started. */
	public static boolean backOutOfNextVideo;

	private final String zoneId;
	private AdColonyAdListener listener;

	public AdColonyV4VCAd(String zoneId) {
		this.zoneId = zoneId;
	}

	public AdColonyV4VCAd withListener(AdColonyAdListener listener) {
		this.listener = listener;
		return this;
	}

	public boolean isReady() {
		return !shown && !AdColony.paused && AdColony.zones.contains(zoneId);
	}

	public void show() {
		final boolean ready = isReady();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (ready) {
					if (listener != null) listener.onAdColonyAdStarted(AdColonyV4VCAd.this);
					canceled = backOutOfNextVideo;
					shown = !canceled;
					backOutOfNextVideo = false;
				} else {
					noFill = true;
				}
				if (listener != null) listener.onAdColonyAdAttemptFinished(AdColonyV4VCAd.this);
			}
		});
	}
}
