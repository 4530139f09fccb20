package com.qualara.sdk.display;

/**
 * The state an ad is in when its view reports it ready.
 */
public enum AdStatus {
	/**
	 * The only status; onAdReady always receives it.
	 */
	newAd
}
