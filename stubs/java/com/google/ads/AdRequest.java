/*
 * Stand-in for the Google Mobile Ads (AdMob / DFP) SDK, with the members the app and its ad
 * libraries call. No ad network is contacted: a load fills the view with one plain placeholder
 * and reports success to the listener on the UI thread.
 */
package com.google.ads;

import android.location.Location;

public class AdRequest {
	public enum Gender { UNKNOWN, MALE, FEMALE }

	public enum ErrorCode { INVALID_REQUEST, NO_FILL, NETWORK_ERROR, INTERNAL_ERROR }

	/** Extras a network reads from the request. */
	public interface NetworkExtras {
	}

	public AdRequest setLocation(Location location) {
		return this;
	}

	public AdRequest setGender(Gender gender) {
		return this;
	}

	public AdRequest setNetworkExtras(NetworkExtras extras) {
		return this;
	}

}
