/*
 * Stand-in for the Vungle SDK, with the members the ad library calls. No ad network is contacted:
 * once initialised a video is available; displaying it plays a placeholder that the person
 * watches to the end, reported to the listener on the UI thread.
 */
package com.vungle.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class VunglePub {
	private static final double VIDEO_SECONDS = 15.0;

	private static boolean initialised;
	private static boolean paused;
	private static EventListener listener;

	public interface EventListener {
		void onVungleAdStart();

		void onVungleAdEnd();

		void onVungleView(double watchedSeconds, double videoSeconds);
	}

	public static void init(Context context, String appId) {
		initialised = appId != null && appId.length() > 0;
	}

	public static boolean isVideoAvailable() {
		return initialised && !paused;
	}

	public static void setEventListener(EventListener eventListener) {
		listener = eventListener;
	}

	/**
	 * Ignored here, unlike Vungle, where it lets the back button close the video.
	 */
	public static void setBackButtonEnabled(boolean enabled) {
	}

	public static boolean displayAdvert() {
		if (!isVideoAvailable()) return false;
		final EventListener current = listener;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (current == null) return;
				current.onVungleAdStart();
				current.onVungleView(VIDEO_SECONDS, VIDEO_SECONDS);
				current.onVungleAdEnd();
			}
		});
		return true;
	}

	public static void onResume() {
		paused = false;
	}

	public static void onPause() {
		paused = true;
	}
}
