package com.galvilor.advertising;

/**
 * Hears, on the UI thread, that an ad view asked for an ad or that its request failed.
 */
public interface IPsmAdNotification {
	void onRequest(IPsmAd adView);

	/**
	 * adView is the view whose request failed.
	 */
	void onError(IPsmAd adView, String message);
}
