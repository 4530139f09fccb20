/*
 * Finds the newest cached location across the enabled providers without starting location updates.
 * It returns null when permission or a fix is missing.
 */
package com.cysario.adlib;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

public class LocationUtils {

	/**
	 * The newest last known location of any provider; null without location permission or
	 * without a fix.
	 */
	public static GeoLocation getGeoLocation(Context context) {
		// Either coarse or fine permission is enough; the method returns null only when both are
		// denied.
		if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return null;
		}
		try {
			LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			Location best = null;
			for (String provider : manager.getProviders(true)) {
				Location location = manager.getLastKnownLocation(provider);
				// Fix time alone decides which location wins, not provider accuracy, so a fix with
				// time 5000 replaces one with time 3000.
				if (location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
			}
			return best == null ? null : new GeoLocation(best);
		} catch (SecurityException e) {
			return null;
		}
	}
}
