/*
 * Stand-in for the Google Mobile Ads (AdMob / DFP) SDK, with the members the app and its ad
 * libraries call. No ad network is contacted: a load fills the view with one plain placeholder
 * and reports success to the listener on the UI thread.
 */
package com.google.ads;

public interface AdListener {
	void onReceiveAd(Ad ad);

	void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error);

	void onPresentScreen(Ad ad);

	void onDismissScreen(Ad ad);

	void onLeaveApplication(Ad ad);
}
