/*
 * Stand-in for the Smaato SOMA SDK, with the members the ad library calls. No ad network is
 * contacted: a load fills the banner with one plain placeholder and reports success on the UI
 * thread.
 */
package com.smaato.soma.interstitial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.smaato.soma.AdSettings;
import com.smaato.soma.BaseView;
import com.smaato.soma.ErrorCode;

/**
 * Loading makes it ready; show shows it, and the person closing it at once ends in onWillClose.
 */
public class Interstitial {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final BaseView view;
	private InterstitialAdListener listener;
	private boolean ready;

	public Interstitial(Activity activity) {
		view = new BaseView(activity) {
		};
	}

	public void setInterstitialAdListener(InterstitialAdListener listener) {
		this.listener = listener;
	}

	public AdSettings getAdSettings() {
		return view.getAdSettings();
	}

	public void asyncLoadNewBanner() {
		handler.post(new Runnable() {
			public void run() {
				ready = view.load().getErrorCode() == ErrorCode.NO_ERROR;
				if (listener == null) return;
				if (ready) listener.onReadyToShow();
				else listener.onFailedToLoadAd();
			}
		});
	}

	public boolean isInterstitialReady() {
		return ready;
	}

	public void show() {
		if (!ready) return;
		ready = false;
		if (listener != null) listener.onWillShow();
		handler.post(new Runnable() {
			public void run() {
				if (listener != null) listener.onWillClose();
			}
		});
	}
}
