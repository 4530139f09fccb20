/*
 * Holds the adapter version string reported by getAdapterVersion and included in the SDK info
 * text.
 */
package com.admarvel.android.admarvelrhythmadapter;

class RhythmAdapterVersion {

	/**
	 * Version
	 */
	static String version = "2.4.2.2";
	
}
