/*
 * Static helpers for screen metrics in system display pixels, lenient integer parsing, and device
 * and app identifiers.
 */
package com.cysario.adlib;

import android.content.Context;
import android.content.res.Resources;
import android.provider.Settings;

import java.security.MessageDigest;

public class Utils {

	/** Pixels for a length in density-independent pixels. */
	public static int getDIP(int dip) {
		// At density 2.0, 50 dp gives 100 px; at density 1.5, 25 dp is 37.5 and rounds to 38.
		return Math.round(dip * Resources.getSystem().getDisplayMetrics().density);
	}

	/** The number, or 0 when the text is not one. */
	public static int ParseInteger(String text) {
		try {
			// Surrounding spaces are trimmed, so " 30 " parses as 30; null and "3.5" give 0.
			return Integer.parseInt(text.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static String getAndroidId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}

	/** The SHA-1 of the Android id, in hex. */
	public static String getDeviceId(Context context) {
		try {
			StringBuilder sb = new StringBuilder();
			// The 20-byte digest becomes 40 lowercase hex characters, two per byte.
			for (byte b : MessageDigest.getInstance("SHA-1").digest(getAndroidId(context).getBytes("UTF-8"))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	public static String getVersionName(Context context) {
		try {
			// Returns an empty string when the package has no version name or its info cannot be
			// read.
			String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return name == null ? "" : name;
		} catch (Exception e) {
			return "";
		}
	}

	public static int getScreenWidth() {
		return Resources.getSystem().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight() {
		return Resources.getSystem().getDisplayMetrics().heightPixels;
	}
}
