/*
 * Stand-in for the Google Mobile Ads (AdMob / DFP) SDK, with the members the app and its ad
 * libraries call. No ad network is contacted: a load fills the view with one plain placeholder
 * and reports success to the listener on the UI thread.
 */
package com.google.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Loading makes it ready; show presents it, and the person closing it at once ends in
 * onDismissScreen.
 */
public class InterstitialAd implements Ad {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private AdListener listener;
	private boolean ready;

	/**
	 * The ad unit id is dropped here, unlike the SDK, which requests ads with it.
	 */
	public InterstitialAd(Activity activity, String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		final AdRequest.ErrorCode error = AdView.failLoadsWith;
		handler.post(new Runnable() {
			public void run() {
				if (error != null) {
					if (listener != null) listener.onFailedToReceiveAd(InterstitialAd.this, error);
					return;
				}
				ready = true;
				if (listener != null) listener.onReceiveAd(InterstitialAd.this);
			}
		});
	}

	@Override
	public boolean isReady() {
		return ready;
	}

	public void show() {
		if (!ready) return;
		ready = false;
		if (listener != null) listener.onPresentScreen(this);
		handler.post(new Runnable() {
			public void run() {
				if (listener != null) listener.onDismissScreen(InterstitialAd.this);
			}
		});
	}
}
