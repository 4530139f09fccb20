/*
 * Stand-in for the Smaato SOMA SDK, with the members the ad library calls. No ad network is
 * contacted: a load fills the banner with one plain placeholder and reports success on the UI
 * thread.
 */
package com.smaato.soma;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BannerView extends BaseView {
	private final List<AdListenerInterface> listeners = new ArrayList<AdListenerInterface>();

	public BannerView(Context context) {
		super(context);
	}

	public void addAdListener(AdListenerInterface listener) {
		listeners.add(listener);
	}

	/**
	 * Dropped here; SOMA reports landing pages to it.
	 */
	public void setBannerStateListener(BannerStateListener listener) {
	}

	public void asyncLoadNewBanner() {
		handler.post(new Runnable() {
			public void run() {
				ReceivedBannerInterface received = load();
				for (AdListenerInterface listener : listeners) {
					listener.onReceiveAd(BannerView.this, received);
				}
			}
		});
	}
}
