package com.qualara.sdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Class to handle Geo Location (Lat/Long) lookups
 */
public enum GeoLocator {

    /**
     * Single shared instance; the cached location and the fix time live on it.
     */
    instance;

    /**
     * Result of the last permission check.
     */
    private static boolean permissionGranted = false;

    /**
     * Return true if the Application has the correct Geo Location permissions
     * (call checkPermissions prior to this call)
     */
    public static boolean isPermissionGranted() {
        return permissionGranted;
    }

    /**
     * Verify that the application has the proper Coarse or Fine location permissions requested.
     * If it does not, we return false.
     */
    public static boolean checkPermissions(Context context) {

        // Either permission is enough. A null context gives false, and every call overwrites the
        // shared flag.
        permissionGranted = (context != null &&
                (context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                        context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        );

        return permissionGranted;
    }

    /**
     * One minute cache length
     */
    private static final long LOCATION_CACHE_LENGTH = 60L * 1000L; // 1 min

    /**
     * When did we last fix a location
     */
    private long lastFixTime = 0;

    /**
     * Last location determined
     */
    private Location lastLocation = null;

    /**
     * @return the last Location found, or null if none has been found yet
     */

    public final Location getLastLocation() {

        // No expiry is applied here; the location may be older than the one-minute window.
        return lastLocation;
    }

    /**
     * Request a location asynchronously unless a recent location is already cached.
     *
     * @param context base context for application
     */
    public final void requestLocation(final Context context) {

        // Returns at once. The result arrives later on the main looper and is read through
        // getLastLocation.
        String locationProvider = null;
        if (!checkPermissions(context)) {
            Logger.info("You must add Coarse or Fine permissions to access Geo Location");
            return;
        }
        // within a minute of the last request nothing new is asked for, fix or not
        if (context == null || lastFixTime != 0 &&
                System.currentTimeMillis() <= (lastFixTime + LOCATION_CACHE_LENGTH)) {
            return;
        }
        synchronized (this) {
            // update the fixTime to prevent flooding of requests
            lastFixTime = System.currentTimeMillis();

            // Try to get a coarse location first
            LocationManager locMgr = null;

            boolean hasCoarsePerm = context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED;
            if (hasCoarsePerm) {
                Logger.info("ACCESS_COARSE_LOCATION enabled");

                locMgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                if (locMgr != null) {
                    Criteria course = new Criteria();
                    course.setAccuracy(Criteria.ACCURACY_COARSE);
                    // The cost is not allowed and only enabled providers are returned; fine
                    // accuracy is tried only when this finds none.
                    course.setCostAllowed(false);
                    locationProvider = locMgr.getBestProvider(course, true);
                }
            }
            // If we didn't get a low-cost course provider provider then try for a fine one
            if (null == locationProvider) {
                if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED) {
                    Logger.info("ACCESS_FINE_LOCATION enabled");

                    locMgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

                    if (locMgr != null) {
                        Criteria fineCriteria = new Criteria();
                        fineCriteria.setAccuracy(Criteria.ACCURACY_FINE);
                        fineCriteria.setCostAllowed(false);
                        locationProvider = locMgr.getBestProvider(fineCriteria, true);
                    }
                }
            }
            if (null == locationProvider) {
                Logger.info("No Geo Location Providers are available");
                return;
            }
            Logger.info("Geo Provider:" + locationProvider);
            final LocationManager locationManager = locMgr;
            // A zero time and zero distance ask for the first fix as soon as possible; the
            // listener removes itself after it, so this is a one-shot request.
            locMgr.requestLocationUpdates(locationProvider, 0L, 0.0f,
                    new LocationListener() {

                        @Override
                        public void onStatusChanged(String provider, int status, Bundle extras) {
                        }

                        @Override
                        public void onProviderEnabled(String provider) {
                        }

                        @Override
                        public void onProviderDisabled(String provider) {
                        }

                        @Override
                        public void onLocationChanged(Location location) {
                            lastLocation = location;
                            // Stamping the fix restarts the one-minute window from the fix, not
                            // from the request.
                            lastFixTime = System.currentTimeMillis();
                            locationManager.removeUpdates(this);
                            Logger.info("Found Geo Location; Lat:" + lastLocation.getLatitude() +
                                    ", Long:" + lastLocation.getLongitude());

                        }

                    }, context.getMainLooper());
        }

    }

}
