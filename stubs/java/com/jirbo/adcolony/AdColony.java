/*
 * Stand-in for the AdColony SDK, with the members the ad library calls. No ad network is
 * contacted: once configured for a zone, a video ad is ready; showing it plays a placeholder that
 * the person watches to the end, reported to the listener on the UI thread.
 */
package com.jirbo.adcolony;

import android.app.Activity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class AdColony {
	static final Set<String> zones = new HashSet<String>();
	static boolean paused;

	public static void configure(Activity activity, String clientOptions, String appId, String[] zoneIds) {
		zones.addAll(Arrays.asList(zoneIds));
	}

	public static void resume(Activity activity) {
		paused = false;
	}

	public static void pause() {
		paused = true;
	}
}
