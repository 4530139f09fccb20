/*
 * Relays banner load outcomes from the Rhythm SDK to an AdMarvel adapter listener, overriding only
 * the ready and no-ad events of AdEventAdapter; the ad passed in is not kept.
 */
package com.admarvel.android.admarvelrhythmadapter;

import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelAdapterListener;
import com.admarvel.android.ads.AdMarvelUtils;
import com.qualara.sdk.NoAdReason;
import com.qualara.sdk.display.AdEventAdapter;
import com.qualara.sdk.display.AdStatus;
import com.qualara.sdk.display.RhythmDisplayAdView;

public class InternalRhythmListener extends AdEventAdapter {

	private AdMarvelAdapterListener listener;

	public InternalRhythmListener(final AdMarvelAdapterListener listener,
			final AdMarvelAd ad) {
		this.listener = listener;
	}

	/**
	 * Called from cleanupView; after it, both callbacks do nothing.
	 */
	public void destroyListener() {
		listener = null;
	}

	@Override
	public void onAdReady(RhythmDisplayAdView view, AdStatus status) {
		if (listener != null) {
			listener.onReceiveAd();
		}
	}

	@Override
	public void onNoAdReceived(RhythmDisplayAdView view, NoAdReason reason) {
		if (listener != null) {
			listener.onFailedToReceiveAd(
					205,
					AdMarvelUtils
							.getErrorReason(205));
		}
	}

}
