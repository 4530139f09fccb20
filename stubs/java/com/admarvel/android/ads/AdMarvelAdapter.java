/*
 * Stand-in for the AdMarvel SDK, the host that loads ad network adapters by class name: the
 * members its adapters and their listeners call, and AdMarvelHost, which does the host's part
 * (load an adapter, read the ad XML, request banners and interstitials, display, clean up).
 */
package com.admarvel.android.ads;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.util.Map;

public abstract class AdMarvelAdapter {
	public abstract String getAdapterVersion();

	protected abstract String getAdnetworkSDKVersionInfo();

	protected abstract void initialize(Activity activity, Map localExtraParameters);

	protected abstract void uninitialize(Activity activity, Map localExtraParameters);

	protected abstract void pause(Activity activity, Map localExtraParameters);

	protected abstract void resume(Activity activity, Map localExtraParameters);

	protected abstract AdMarvelAd loadAd(AdMarvelAd ad, AdMarvelXMLReader xmlReader);

	public abstract View requestNewAd(AdMarvelAdapterListener listener, Context context, AdMarvelAd ad,
			Map localExtraParameters, int backgroundColor, int textColor);

	protected abstract void requestIntersitialNewAd(AdMarvelInterstitialAdapterListener listener, Context context,
			AdMarvelAd ad, Map localExtraParameters, int width, int height);

	protected abstract void displayInterstitial(Activity activity, String extra);

	protected abstract void cleanupView(View view);
}
