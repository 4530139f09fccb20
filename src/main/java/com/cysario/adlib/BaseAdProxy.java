package com.cysario.adlib;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

/**
 * One ad network behind a placement. A banner proxy is built by an AdView with its Activity as
 * context and calls back into it (resumeAdView, requestAd(false) to roll over, requestFailed);
 * an interstitial proxy is built with the Activity alone.
 */
public abstract class BaseAdProxy {
	/** banner height, in dp, when the network does not say */
	private static final int DEFAULT_BANNER_HEIGHT = 50;

	protected AdPlacement mAdPlacement;
	protected AdView mAdViewParent;
	protected boolean mInterstitialRequested = false;
	/**
	 * Soft, so the proxy does not keep the Activity alive; get() may return null later.
	 */
	protected SoftReference<Activity> activityRef;
	private final Context mContext;

	public BaseAdProxy(Activity activity, AdPlacement placement) {
		mContext = activity;
		mAdPlacement = placement;
		activityRef = new SoftReference<Activity>(activity);
	}

	public BaseAdProxy(Context context, AdPlacement placement, AdView parent) {
		mContext = context;
		mAdPlacement = placement;
		mAdViewParent = parent;
		// Only an Activity context gets a reference; for any other context activityRef stays null.
		if (context instanceof Activity) {
			activityRef = new SoftReference<Activity>((Activity) context);
		}
	}

	protected abstract String TAG();

	public abstract android.view.View getProxiedView();

	public abstract void startActivity(Activity activity);

	public abstract void stopActivity(Activity activity);

	public abstract void invalidate();

	public abstract void requestAd(HashMap<String, Object> targetParams);

	public abstract void requestInterstitial(Activity activity, HashMap<String, Object> targetParams);

	public abstract void displayInterstitial(Activity activity);

	public abstract boolean isInterstitialReady();

	/**
	 * Empty by default; AdView calls it before it drops a proxy.
	 */
	public void destroy() {
	}

	/** The banner's height in pixels. */
	public int getHeight() {
		// Example: 50 dp at density 2.0 is 100 px.
		return Utils.getDIP(DEFAULT_BANNER_HEIGHT);
	}

	/** Whether the ad has taken the whole screen (an expanded banner). */
	public boolean isFullScreen() {
		return false;
	}

	/** The hosting screen came back; networks that track it override this. */
	public void resume() {
	}

	/** The hosting screen went away; networks that track it override this. */
	public void pause() {
	}

	public Context getContext() {
		return mContext;
	}

	protected void logTargetParams(HashMap<String, Object> targetParams) {
		// Returns early unless INFO is logged; Diagnostics logs from WARN up.
		if (targetParams == null || !Diagnostics.getInstance().isEnabled(android.util.Log.INFO)) return;
		for (Map.Entry<String, Object> entry : targetParams.entrySet()) {
			Diagnostics.i(TAG(), "target " + entry.getKey() + "=" + entry.getValue());
		}
	}

	/** Logs the permissions an ad network needs that the app lacks. */
	protected void logPermissionCheck(Context context) {
		String[] permissions = { Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE };
		for (String permission : permissions) {
			// Passes when this app itself holds the permission; a missing one is only logged,
			// never thrown.
			if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				Diagnostics.w(TAG(), "missing permission " + permission);
			}
		}
	}
}
