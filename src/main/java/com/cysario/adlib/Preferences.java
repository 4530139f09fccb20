/*
 * Offers static wrappers over one private SharedPreferences file; string and long values are saved
 * synchronously with commit. It also scans for one network's mediator arguments.
 */
package com.cysario.adlib;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * The ad library's own preferences: simple values, the arguments a mediator network is given
 * (keys "mediator-NETWORK-NAME") and the mobile consumer id.
 */
public class Preferences {
	private static final String PREFS = "com.cysario.adlib";

	private static SharedPreferences get(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static String getSimplePref(Context context, String key, String defaultValue) {
		return get(context).getString(key, defaultValue);
	}

	public static void setSimplePref(Context context, String key, String value) {
		get(context).edit().putString(key, value).commit();
	}

	public static long getLongPref(Context context, String key) {
		// A key that was never set reads as 0, which AdPlacement treats as no pause.
		return get(context).getLong(key, 0);
	}

	public static void setLongPref(Context context, String key, long value) {
		get(context).edit().putLong(key, value).commit();
	}

	public static HashMap<String, String> getMediatorArguments(Context context, String network) {
		HashMap<String, String> arguments = new HashMap<String, String>();
		String prefix = "mediator-" + network + "-";
		// Scans every stored entry and strips the prefix. For network "dfp", key
		// "mediator-dfp-zone" with value 42 yields zone -> "42"; values of any type become
		// strings.
		for (Map.Entry<String, ?> entry : get(context).getAll().entrySet()) {
			if (entry.getKey().startsWith(prefix) && entry.getValue() != null) {
				arguments.put(entry.getKey().substring(prefix.length()), entry.getValue().toString());
			}
		}
		return arguments;
	}

	public static String getMobileConsumerId(Context context) {
		// Returns an empty string when the id was never stored.
		return getSimplePref(context, "mss_id", "");
	}
}
