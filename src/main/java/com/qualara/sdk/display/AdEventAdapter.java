/*
 * Gives every AdEventListener method an empty body, so a subclass overrides only the events it
 * needs. RhythmDisplayAdView uses a fresh instance whenever no listener, or a null one, is set, so
 * it can call its listener without null checks.
 */
package com.qualara.sdk.display;

import com.qualara.sdk.NoAdReason;

/**
 * An AdEventListener that does nothing, to extend for the events one needs.
 */
public class AdEventAdapter implements AdEventListener {
	public void onWillRequestAd(RhythmDisplayAdView view) {
	}

	public void onAdReceived(RhythmDisplayAdView view) {
	}

	public void onAdReady(RhythmDisplayAdView view, AdStatus status) {
	}

	public void onNoAdReceived(RhythmDisplayAdView view, NoAdReason reason) {
	}

	public void onAdClick(RhythmDisplayAdView view, String url) {
	}

	public void adWillExpand(RhythmDisplayAdView view) {
	}

	public void adDidExpand(RhythmDisplayAdView view) {
	}

	public void adWillCollapse(RhythmDisplayAdView view) {
	}

	public void adDidCollapse(RhythmDisplayAdView view) {
	}

	public void willPresentLandingPageView(RhythmDisplayAdView view) {
	}

	public void didPresentLandingPageView(RhythmDisplayAdView view) {
	}

	public void willDismissLandingPageView(RhythmDisplayAdView view) {
	}

	public void didDismissLandingPageView(RhythmDisplayAdView view) {
	}
}
