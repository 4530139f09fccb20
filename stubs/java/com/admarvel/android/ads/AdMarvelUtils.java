/*
 * Stand-in for the AdMarvel SDK, the host that loads ad network adapters by class name: the
 * members its adapters and their listeners call, and AdMarvelHost, which does the host's part
 * (load an adapter, read the ad XML, request banners and interstitials, display, clean up).
 */
package com.admarvel.android.ads;

public class AdMarvelUtils {
	public enum SDKAdNetwork { RHYTHM, ADMOB }

	public enum ErrorReason { NO_AD_FOUND, MISSING_PARAMETERS, UNKNOWN }

	public static ErrorReason getErrorReason(int code) {
		switch (code) {
		case 205: return ErrorReason.NO_AD_FOUND;
		case 306: return ErrorReason.MISSING_PARAMETERS;
		default: return ErrorReason.UNKNOWN;
		}
	}
}
