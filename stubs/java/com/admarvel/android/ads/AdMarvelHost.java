/*
 * Stand-in for the AdMarvel SDK, the host that loads ad network adapters by class name: the
 * members its adapters and their listeners call, and AdMarvelHost, which does the host's part
 * (load an adapter, read the ad XML, request banners and interstitials, display, clean up).
 */
package com.admarvel.android.ads;

import android.app.Activity;
import android.view.View;

import java.util.Map;

public class AdMarvelHost {
	private final AdMarvelAdapter adapter;

	/** Loads the adapter by its class name, as the SDK does. */
	public AdMarvelHost(String adapterClassName) throws Exception {
		adapter = (AdMarvelAdapter) Class.forName(adapterClassName).newInstance();
	}

	public AdMarvelAdapter getAdapter() {
		return adapter;
	}

	/** Reads the ad XML into an ad through the adapter. */
	public AdMarvelAd readAd(String xml) throws Exception {
		return adapter.loadAd(new AdMarvelAd(), new AdMarvelXMLReader(xml));
	}

	/** The adapter's banner view for the ad XML; null, after the listener heard the error, for an ad in error. */
	public View requestBanner(Activity activity, String xml, Map extras, AdMarvelAdapterListener listener) throws Exception {
		adapter.initialize(activity, extras);
		AdMarvelAd ad = readAd(xml);
		if (ad.getAdType() == AdMarvelAd.AdType.ERROR) {
			listener.onFailedToReceiveAd(ad.getErrorCode(), AdMarvelUtils.getErrorReason(ad.getErrorCode()));
			return null;
		}
		return adapter.requestNewAd(listener, activity, ad, extras, 0xffffffff, 0xff000000);
	}

	public void requestInterstitial(Activity activity, String xml, Map extras, AdMarvelInterstitialAdapterListener listener)
			throws Exception {
		adapter.initialize(activity, extras);
		AdMarvelAd ad = readAd(xml);
		if (ad.getAdType() == AdMarvelAd.AdType.ERROR) {
			listener.onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork.RHYTHM, ad.getPubId(), ad.getErrorCode(),
					AdMarvelUtils.getErrorReason(ad.getErrorCode()), ad);
			return;
		}
		int width = activity.getResources().getDisplayMetrics().widthPixels;
		int height = activity.getResources().getDisplayMetrics().heightPixels;
		adapter.requestIntersitialNewAd(listener, activity, ad, extras, width, height);
	}

	public void displayInterstitial(Activity activity) {
		adapter.displayInterstitial(activity, null);
	}

	public void cleanup(View view) {
		adapter.cleanupView(view);
	}
}
