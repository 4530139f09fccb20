/*
 * Forwards AdMob banner load results to an AdMarvel adapter listener. A received ad becomes
 * onReceiveAd, and any failure becomes error 205 with its AdMarvel reason text, whatever AdMob's
 * error code was. The ad passed to the constructor is not kept, and other AdMob events are
 * ignored.
 */
package com.admarvel.android.admarveladmobadapter;

import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelAdapterListener;
import com.admarvel.android.ads.AdMarvelUtils;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;

class InternalAdmobListener implements AdListener {

    private AdMarvelAdapterListener listener;

    public InternalAdmobListener(final AdMarvelAdapterListener listener, final AdMarvelAd ad) {
        this.listener = listener;
    }

	/**
	 * After this call every later AdMob callback is dropped, because each forwarding method checks
	 * for a null listener.
	 */
	public void destroyListener() {
		listener = null;
	}
    @Override
    public void onDismissScreen(Ad admobAd) {
    }

    @Override
    public void onFailedToReceiveAd(Ad admobAd, AdRequest.ErrorCode errorCode) {
        if (listener != null) {
            listener.onFailedToReceiveAd(205, AdMarvelUtils.getErrorReason(205));
        }
    }

    @Override
    public void onLeaveApplication(Ad admobAd) {
    }

    @Override
    public void onPresentScreen(Ad admobAd) {

    }

    @Override
    public void onReceiveAd(Ad admobAd) {
        if (listener != null) {
            listener.onReceiveAd();
        }
    }
}
