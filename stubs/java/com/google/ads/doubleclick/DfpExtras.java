/*
 * Stand-in for the Google Mobile Ads (AdMob / DFP) SDK, with the members the app and its ad
 * libraries call. No ad network is contacted: a load fills the view with one plain placeholder
 * and reports success to the listener on the UI thread.
 */
package com.google.ads.doubleclick;

import com.google.ads.AdRequest;

import java.util.HashMap;
import java.util.Map;

public class DfpExtras implements AdRequest.NetworkExtras {
	private final Map<String, Object> extras = new HashMap<String, Object>();

	public DfpExtras addExtra(String key, Object value) {
		extras.put(key, value);
		return this;
	}
}
