package com.galvilor.advertising;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The id of this install, made once and kept in the ad manager's preferences.
 */
public class PinsightID {
	private static final String PREFS = "com.galvilor.advertising.PinsightID";

	/**
	 * Synchronized, so two first calls in one process cannot make two ids.
	 */
	public static synchronized String getPinsightID(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String id = prefs.getString("id", null);
		if (id == null) {
			// A random UUID without its dashes: 32 hex characters.
			id = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString("id", id).commit();
		}
		return id;
	}
}
