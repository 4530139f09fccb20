package com.obtavo.redditpics;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen: NSFW posts, side tap and speed boost, written to the default preferences
 * that RedditConstants reads.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The preferences from this resource are stored in the default shared preferences that
		// RedditConstants reads.
		addPreferencesFromResource(R.xml.preferences);
	}
}
