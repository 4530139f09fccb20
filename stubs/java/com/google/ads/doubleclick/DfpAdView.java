/*
 * Stand-in for the Google Mobile Ads (AdMob / DFP) SDK, with the members the app and its ad
 * libraries call. No ad network is contacted: a load fills the view with one plain placeholder
 * and reports success to the listener on the UI thread.
 */
package com.google.ads.doubleclick;

import android.app.Activity;

import com.google.ads.AdSize;
import com.google.ads.AdView;

public class DfpAdView extends AdView {
	public DfpAdView(Activity activity, AdSize[] sizes, String adUnitId) {
		super(activity, sizes.length > 0 ? sizes[0] : AdSize.BANNER, adUnitId);
	}
}
