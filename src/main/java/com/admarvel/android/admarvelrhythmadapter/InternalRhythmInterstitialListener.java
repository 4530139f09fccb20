/*
 * Relays Rhythm interstitial events to an AdMarvel interstitial listener, tagging each with
 * network RHYTHM and the pub id of the ad given at construction. onAdReady and onAdReceived each
 * report a received interstitial on their own. A no-ad event becomes error 205, and dismissing the
 * landing page is reported as a close.
 */
package com.admarvel.android.admarvelrhythmadapter;

import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelInterstitialAdapterListener;
import com.admarvel.android.ads.AdMarvelUtils;
import com.qualara.sdk.NoAdReason;
import com.qualara.sdk.display.AdEventListener;
import com.qualara.sdk.display.AdStatus;
import com.qualara.sdk.display.RhythmDisplayAdView;

public class InternalRhythmInterstitialListener implements AdEventListener {

    private AdMarvelInterstitialAdapterListener listener;
    /**
     * Must be non-null, since every forwarding callback calls ad.getPubId() without a check.
     */
    private AdMarvelAd ad;

    public InternalRhythmInterstitialListener(AdMarvelInterstitialAdapterListener listener, AdMarvelAd ad) {
        this.listener = listener;
        this.ad = ad;
    }

    /**
     * This and the other empty SDK events are accepted and ignored.
     */
    @Override
    public void adDidCollapse(RhythmDisplayAdView view) {

    }

    @Override
    public void adDidExpand(RhythmDisplayAdView view) {

    }

    @Override
    public void adWillCollapse(RhythmDisplayAdView view) {

    }

    @Override
    public void adWillExpand(RhythmDisplayAdView view) {

    }

    @Override
    public void didDismissLandingPageView(RhythmDisplayAdView view) {
        if (listener != null) {
            listener.onCloseInterstitialAd();
        }
    }

    @Override
    public void didPresentLandingPageView(RhythmDisplayAdView view) {

    }

    @Override
    public void onAdClick(RhythmDisplayAdView view, String url) {

    }

    @Override
    public void onAdReady(RhythmDisplayAdView view, AdStatus status) {
        if (listener != null) {
            listener.onReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork.RHYTHM, ad.getPubId(), ad);
        }
    }

    @Override
    public void onAdReceived(RhythmDisplayAdView view) {
        if (listener != null) {
            listener.onReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork.RHYTHM, ad.getPubId(), ad);
        }
    }

    @Override
    public void onNoAdReceived(RhythmDisplayAdView view, NoAdReason reason) {
        // The SDK's NoAdReason is not forwarded; every no-ad case reports 205 with its AdMarvel
        // reason text.
        if (listener != null) {
            listener.onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork.RHYTHM, ad.getPubId(), 205,
                    AdMarvelUtils.getErrorReason(205), ad);
        }
    }

    @Override
    public void onWillRequestAd(RhythmDisplayAdView view) {

    }

    @Override
    public void willDismissLandingPageView(RhythmDisplayAdView view) {

    }

    @Override
    public void willPresentLandingPageView(RhythmDisplayAdView view) {

    }
}
