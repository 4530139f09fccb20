/*
 * Stand-in for the AdMarvel SDK, the host that loads ad network adapters by class name: the
 * members its adapters and their listeners call, and AdMarvelHost, which does the host's part
 * (load an adapter, read the ad XML, request banners and interstitials, display, clean up).
 */
package com.admarvel.android.ads;

public interface AdMarvelInterstitialAdapterListener {
	void onReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork network, String pubId, AdMarvelAd ad);

	void onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork network, String pubId, int errorCode,
			AdMarvelUtils.ErrorReason reason, AdMarvelAd ad);

	void onCloseInterstitialAd();
}
