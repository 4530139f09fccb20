/*
 * Stand-in for the AdColony SDK, with the members the ad library calls. No ad network is
 * contacted: once configured for a zone, a video ad is ready; showing it plays a placeholder that
 * the person watches to the end, reported to the listener on the UI thread.
 */
package com.jirbo.adcolony;

public class AdColonyAd {
	boolean shown;
	boolean canceled;
	boolean noFill;

	public boolean shown() {
		return shown;
	}

	public boolean canceled() {
		return canceled;
	}

	public boolean noFill() {
		return noFill;
	}

	public boolean skipped() {
		// Never true here, unlike AdColony.
		return false;
	}
}
