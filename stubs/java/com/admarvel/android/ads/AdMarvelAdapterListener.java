/*
 * Stand-in for the AdMarvel SDK, the host that loads ad network adapters by class name: the
 * members its adapters and their listeners call, and AdMarvelHost, which does the host's part
 * (load an adapter, read the ad XML, request banners and interstitials, display, clean up).
 */
package com.admarvel.android.ads;

public interface AdMarvelAdapterListener {
	void onReceiveAd();

	void onFailedToReceiveAd(int errorCode, AdMarvelUtils.ErrorReason reason);
}
