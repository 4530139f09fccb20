package com.qualara.sdk.video;

/**
 * Hears that a landing page over an ad is being closed.
 */
public interface OverlayAdEventListener {
	/**
	 * Neither call returns a value, so a listener cannot stop the close.
	 */
	void willDismissLandingPageView();

	void didDismissLandingPageView();
}
