/*
 * Wraps a Location and gives its latitude and longitude as decimal strings.
 */
package com.cysario.adlib;

import android.location.Location;

/**
 * A device location as the ad networks are given it.
 */
public class GeoLocation {
	private final Location mLocation;

	public GeoLocation(Location location) {
		mLocation = location;
	}

	public Location getLocation() {
		return mLocation;
	}

	public String getLatitude() {
		return String.valueOf(mLocation.getLatitude());
	}

	public String getLongitude() {
		return String.valueOf(mLocation.getLongitude());
	}

	@Override
	public String toString() {
		// Latitude comes first, then longitude, so 48.1 and 11.5 give "48.1,11.5".
		return getLatitude() + "," + getLongitude();
	}
}
