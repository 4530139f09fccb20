/*
 * Stand-in for the Smaato SOMA SDK, with the members the ad library calls. No ad network is
 * contacted: a load fills the banner with one plain placeholder and reports success on the UI
 * thread.
 */
package com.smaato.soma.internal.requests.settings;

public class UserSettings {
	public enum Gender { UNSET, MALE, FEMALE }

	/**
	 * Targeting values are dropped here, unlike SOMA.
	 */
	public void setLatitude(double latitude) {
	}

	public void setLongitude(double longitude) {
	}

	public void setKeywordList(String keywords) {
	}

	public void setUserGender(Gender gender) {
	}

	public void setAge(int age) {
	}
}
