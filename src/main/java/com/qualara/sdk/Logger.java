/*
 * Static wrappers over android.util.Log, all using the tag "RhythmSDK". Each one builds its
 * message through format, which calls String.format only when there are arguments. log writes at
 * info level, the same as info.
 */
package com.qualara.sdk;

import android.util.Log;

/**
 * The SDK's log. Messages are String.format patterns; a pattern that does not format with its
 * arguments is logged as it stands.
 */
public final class Logger {
	private static final String TAG = "RhythmSDK";

	private Logger() {
	}

	private static String format(String fmt, Object... args) {
		if (args == null || args.length == 0) {
			// With no arguments, the pattern is logged as written, so a stray % cannot throw; a
			// null pattern logs as "null".
			return String.valueOf(fmt);
		}
		try {
			return String.format(fmt, args);
		} catch (Exception e) {
			return String.valueOf(fmt);
		}
	}

	public static void debug(String fmt, Object... args) {
		Log.d(TAG, format(fmt, args));
	}

	public static void debug(Throwable t, String fmt, Object... args) {
		Log.d(TAG, format(fmt, args), t);
	}

	public static void info(String fmt, Object... args) {
		Log.i(TAG, format(fmt, args));
	}

	public static void warn(String fmt, Object... args) {
		Log.w(TAG, format(fmt, args));
	}

	public static void error(String fmt, Object... args) {
		Log.e(TAG, format(fmt, args));
	}

	public static void error(Throwable t, String fmt, Object... args) {
		Log.e(TAG, format(fmt, args), t);
	}

	public static void log(String fmt, Object... args) {
		Log.i(TAG, format(fmt, args));
	}

	public static void log(Throwable t, String fmt, Object... args) {
		Log.i(TAG, format(fmt, args), t);
	}
}
