package com.obtavo.core;

public class StringUtils {

	/**
	 * True for null and for a sequence of length 0.
	 */
	public static boolean isEmpty(CharSequence text) {
		// Whitespace counts as text, so "  " is not empty.
		return text == null || text.length() == 0;
	}
}
