/*
 * Adapts AdColony rewarded-video (V4VC) ads to the BaseAdProxy interstitial contract.
 * requestInterstitial configures the SDK once per process and prepares an ad wired to the shared
 * listener. isInterstitialReady and displayInterstitial poll and show that ad, and showing it
 * drops it, so each display needs a new request. The listener stamps the video start, then on each
 * finished attempt resets or pauses the placement and reports the close. The view methods and
 * requestAd return null or do nothing.
 */
package com.cysario.adlib;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyV4VCAd;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class ProxyAdColony extends BaseAdProxy {

	private String _tag;
	/**
	 * Static, so configure runs once for all proxies; later placements only supply their zone to
	 * the ad they build.
	 */
	private static boolean initialized = false;

	private AdColonyV4VCAd v4vcAd;

	/**
	 * Counts constructions with a non-null placement; each such proxy names its tag after the
	 * count at its construction.
	 */
	private static int instanceId = 0;

	/**
	 * Start time in milliseconds of the current video; 0 means no start was seen in this attempt.
	 */
	private long video_started = 0;

	@Override
	protected String TAG() {
		// Built lazily, so the tag keeps whatever instanceId held on the first call.
		if (_tag == null)
		    _tag = "ProxyAdColony-" + instanceId;
		    
		return _tag;
	}

	@Override
	public void invalidate() {
	}

	public ProxyAdColony(Activity activity, AdPlacement placement) {
		super(activity, placement);
		// A null placement skips counting, tagging and the SDK resume.
		if (placement != null) {
			instanceId++;
			// Fixes the tag now, right after the increment, so it carries this proxy's own count.
			TAG();
			AdColony.resume(activity);
		}
	}

	@Override
	public void resume() {
		super.resume();
		AdColony.resume((Activity) getContext());
	}

	@Override
	public void pause() {
		super.pause();
		AdColony.pause();
	}

	@Override
	public void startActivity(Activity activity) {
	}

	@Override
	public void stopActivity(Activity activity) {
	}

	@Override
	public View getProxiedView() {
		return null;
	}

	@Override
	public void requestAd(HashMap<String, Object> targetParams) {
		// not used
	}

	@Override
	public void requestInterstitial(Activity activity, HashMap<String, Object> targetParams) {
		Diagnostics.d(TAG(), "requestInterstitial");
		try {
			activityRef = new SoftReference<Activity>(activity);
			// AdColony is configured only once per process
			if (!initialized) {
				String APP_ID = mAdPlacement.getPubid();
				String ZONE_ID = mAdPlacement.getSiteid();
				
				if (Diagnostics.getInstance().isEnabled(Log.INFO)) {
					Diagnostics.d(TAG(), "pubid=" + APP_ID);
					Diagnostics.d(TAG(), "siteid=" + ZONE_ID);
				}
				AdColony.configure(activity, Preferences.getSimplePref(getContext(), "ads-product-version", ""), APP_ID, new String[] { ZONE_ID });
				initialized = true;
			}
			// The zone id comes from the placement's siteid, and the listener routes the attempt's
			// outcome back to this proxy.
			v4vcAd = new AdColonyV4VCAd(mAdPlacement.getSiteid()).withListener(mAdListener);
			
			mInterstitialRequested = true;

		} catch (Throwable e) {
			Diagnostics.e(TAG(), e);
		}
	}

	@Override
	public void displayInterstitial(Activity activity) {
		Diagnostics.d(TAG(), "displayInterstitial");
		try {

			// While the placement is paused nothing is shown and any prepared ad is kept for
			// later.
			if (mAdPlacement.ispaused_until(activity)) {
				if (Diagnostics.getInstance().isEnabled(Log.INFO))
					Diagnostics.e(TAG(), "mAdPlacement.ispaused_until() is true");
			} else {
				activityRef = new SoftReference<Activity>(activity);
				if (v4vcAd != null && v4vcAd.isReady()) {
					v4vcAd.show();
					// Clearing the ad makes isInterstitialReady report false until
					// requestInterstitial runs again.
					mInterstitialRequested = false;
					v4vcAd = null;
				}

			}

		} catch (Exception e) {
			Diagnostics.e(TAG(), e);
		}
	}

	@Override
	public boolean isInterstitialReady() {
		boolean ready;

		if (v4vcAd != null) {
			ready = v4vcAd.isReady();
			Diagnostics.d(TAG(), "isInterstitialReady " + String.valueOf(ready));
			if (!ready) {
				// A missing ad is only logged, but a not-ready one also logs the permission check
				// to help diagnose why.
				logPermissionCheck(getContext());
			}
		} else {
			Diagnostics.w(TAG(), "isInterstitialReady, v4vcAd==null");
			ready = false;
		}

		return ready;
	}

	/** Returns true when it reported the close itself. */
	private boolean resetPlacement() {
		// With strings defined the user gets a toast and the caller reports the close. Otherwise
		// the placement is reset by its reset group, or else by the current time, and the close is
		// reported here with no parameters.
		if (mAdPlacement.areStringsDefined()) {
			mAdPlacement.showNoJoyToast(getContext());
			return false;
		} else {
			String reset = mAdPlacement.getReset();
			if (reset != null) {
				PlacementManager.getInstance().resetInterstitials(getContext(), reset);
			} else {
				mAdPlacement.reset(getContext(), System.currentTimeMillis());
			}
			HashMap<String, Object> params = null;
			mAdPlacement.onInterstitialClosed(getContext(), params);
			return true;
		}

	}

	private AdColonyAdListener mAdListener = new AdColonyAdListener() {

		@Override
		public void onAdColonyAdStarted(AdColonyAd ad) {
			Diagnostics.d(TAG(), "onAdColonyAdStarted");
			video_started = System.currentTimeMillis();
		}

		@Override
		public void onAdColonyAdAttemptFinished(AdColonyAd ad) {
			Diagnostics.d(TAG(), "onAdColonyAdAttemptFinished");
			long video_ended;
			boolean closed = false;

			// Outcomes are checked in order shown, canceled, noFill, skipped; the close is reported
			// below unless resetPlacement already did.
			if (ad.shown()) {
				// successful!
				Diagnostics.i(TAG(), "ad.shown()");
				
				// A shown ad with strings defined pauses the placement for its pause duration
				// instead of resetting it.
				if (mAdPlacement.areStringsDefined()) {
					PlacementManager.getInstance().pauseFromClose(getContext(), mAdPlacement.getReset(), mAdPlacement.getPauseDuration());
				} else {

					String reset = mAdPlacement.getReset();
					if (reset != null) {
						PlacementManager.getInstance().resetInterstitials(getContext(), reset);
					} else {
						mAdPlacement.reset(getContext(), System.currentTimeMillis());
					}
				}

			} else if (ad.canceled()) {
				Diagnostics.i(TAG(), "ad.canceled()");
				closed = resetPlacement();
			} else if (ad.noFill()) {
				Diagnostics.i(TAG(), "ad.noFill()");
				closed = resetPlacement();
			} else if (ad.skipped()) {
				Diagnostics.i(TAG(), "ad.skipped()");
				closed = resetPlacement();
			}

			if (!closed) {
				video_ended = System.currentTimeMillis();
				// Without onAdColonyAdStarted (no fill, cancel before start) the map stays null: a
				// close with no open duration.
				HashMap<String, Object> params = null;
				if (video_started > 0) {
					params = new HashMap<String, Object>();
					// For example, a start at 1000 and an end at 31000 give 30000 ms, cast to int.
					params.put("1l-open-duration", (int) (video_ended - video_started));
				}
				mAdPlacement.onInterstitialClosed(getContext(), params);
			}
			// Cleared so a later attempt that never starts is not given a stale duration.
			video_started = 0;
		}

	};

}
