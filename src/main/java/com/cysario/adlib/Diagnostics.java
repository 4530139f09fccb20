package com.cysario.adlib;

import android.util.Log;

/**
 * The ad library's logging. Levels are android.util.Log's; isEnabled tells whether a level is
 * logged (warnings and errors by default).
 */
public class Diagnostics {
	private static final Diagnostics instance = new Diagnostics();

	/**
	 * Fixed at WARN, so d and i never print.
	 */
	private final int mLevel = Log.WARN;

	public static Diagnostics getInstance() {
		return instance;
	}

	public boolean isEnabled(int level) {
		return level >= mLevel;
	}

	public static void d(String tag, String message) {
		if (instance.isEnabled(Log.DEBUG)) Log.d(tag, message);
	}

	public static void i(String tag, String message) {
		if (instance.isEnabled(Log.INFO)) Log.i(tag, message);
	}

	public static void w(String tag, String message) {
		if (instance.isEnabled(Log.WARN)) Log.w(tag, message);
	}

	public static void e(String tag, String message) {
		// Errors print whatever the level.
		Log.e(tag, message);
	}

	public static void e(String tag, Throwable t) {
		Log.e(tag, String.valueOf(t), t);
	}
}
