/*
 * Stand-in for the Google Mobile Ads (AdMob / DFP) SDK, with the members the app and its ad
 * libraries call. No ad network is contacted: a load fills the view with one plain placeholder
 * and reports success to the listener on the UI thread.
 */
package com.google.ads;

public class AdSize {
	public static final AdSize BANNER = new AdSize(320, 50);

	private final int width;
	private final int height;

	public AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
