/*
 * Bridges AdMob interstitial callbacks to an AdMarvel interstitial adapter listener, tagging each
 * with network ADMOB and the publisher id of the AdMarvelAd given at construction. Receive and
 * failure events are forwarded only while both the listener and that ad are non-null. Dismissing
 * the screen and leaving the application are both reported as a close, and presenting the screen
 * is ignored.
 */
package com.admarvel.android.admarveladmobadapter;

import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelInterstitialAdapterListener;
import com.admarvel.android.ads.AdMarvelUtils;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;

import java.lang.ref.WeakReference;

class InternalAdmobInterstitialListener implements AdListener {
    private AdMarvelInterstitialAdapterListener listener;
    AdMarvelAd ad;
    /**
     * Callbacks read the ad through this reference; because the ad field holds the same object
     * strongly, the reference stays set while this listener is reachable.
     */
    private final WeakReference<AdMarvelAd> adRef;

    public InternalAdmobInterstitialListener(final AdMarvelInterstitialAdapterListener listener, final AdMarvelAd ad) {
        this.listener = listener;
        this.ad = ad;
        this.adRef = new WeakReference<AdMarvelAd>(ad);
    }

    @Override
    public void onDismissScreen(Ad admobAd) {
        if (listener != null) {
            listener.onCloseInterstitialAd();
        }
    }

    @Override
    public void onFailedToReceiveAd(Ad admobAd, AdRequest.ErrorCode errorCode) {
        AdMarvelAd adCallbackRef = adRef.get();
        if (listener != null && adCallbackRef != null) {
            // AdMob's error code is not forwarded: every failure is reported as 205 with the
            // reason text AdMarvelUtils gives for it.
            listener.onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork.ADMOB, adCallbackRef.getPubId(),
                    205, AdMarvelUtils.getErrorReason(205),
                    adCallbackRef);
        }
    }

    @Override
    public void onLeaveApplication(Ad admobAd) {
        if (listener != null) {
            listener.onCloseInterstitialAd();
        }
    }

    @Override
    public void onPresentScreen(Ad admobAd) {

    }

    @Override
    public void onReceiveAd(Ad admobAd) {
        AdMarvelAd adCallbackRef = adRef.get();
        if (listener != null && adCallbackRef != null) {
            listener.onReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork.ADMOB, adCallbackRef.getPubId(), adCallbackRef);
        }
    }
}
