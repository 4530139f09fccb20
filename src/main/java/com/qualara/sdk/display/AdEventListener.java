/*
 * RhythmDisplayAdView reports to this listener: the start of a request, an ad or no ad,
 * user-initiated clicks, and expand and collapse as will/did pairs. The landing-page present and
 * dismiss pairs also bracket the full-screen takeover dialog.
 */
package com.qualara.sdk.display;

import com.qualara.sdk.NoAdReason;

/**
 * Hears, on the UI thread, what a RhythmDisplayAdView does with its ad.
 */
public interface AdEventListener {
	void onWillRequestAd(RhythmDisplayAdView view);

	void onAdReceived(RhythmDisplayAdView view);

	void onAdReady(RhythmDisplayAdView view, AdStatus status);

	/**
	 * Called instead of onAdReceived when the server has no ad, the app id is invalid, or reading
	 * the ad failed.
	 */
	void onNoAdReceived(RhythmDisplayAdView view, NoAdReason reason);

	/**
	 * The url is the one the creative navigated to, before any target that ClickHandler resolves.
	 */
	void onAdClick(RhythmDisplayAdView view, String url);

	void adWillExpand(RhythmDisplayAdView view);

	void adDidExpand(RhythmDisplayAdView view);

	void adWillCollapse(RhythmDisplayAdView view);

	void adDidCollapse(RhythmDisplayAdView view);

	void willPresentLandingPageView(RhythmDisplayAdView view);

	void didPresentLandingPageView(RhythmDisplayAdView view);

	void willDismissLandingPageView(RhythmDisplayAdView view);

	void didDismissLandingPageView(RhythmDisplayAdView view);
}
