/*
 * Small working replacement for the Appirater rating prompt, with the member the app calls. It
 * counts launches; from the tenth launch, three days after the first, it offers to rate the app
 * in the store ("Rate", "Remind me later", "No, thanks"). Rating or declining ends the offers;
 * "later" starts the count again.
 */
package com.sbstrm.appirater;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class Appirater {
	static final int LAUNCHES_UNTIL_PROMPT = 10;
	static final long DAYS_UNTIL_PROMPT = 3;
	private static final String PREFS = "appirater";

	public static void appLaunched(final Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs.getBoolean("dontshowagain", false)) return;
		long launches = prefs.getLong("launch_count", 0) + 1;
		long firstLaunch = prefs.getLong("date_firstlaunch", 0);
		if (firstLaunch == 0) firstLaunch = System.currentTimeMillis();
		prefs.edit().putLong("launch_count", launches).putLong("date_firstlaunch", firstLaunch).commit();
		if (launches < LAUNCHES_UNTIL_PROMPT
				|| System.currentTimeMillis() < firstLaunch + DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000) {
			return;
		}
		String appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
		new AlertDialog.Builder(context)
				.setTitle("Rate " + appName)
				.setMessage("If you enjoy using " + appName + ", please take a moment to rate it. Thanks for your support!")
				.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean("dontshowagain", true).commit();
						context.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + context.getPackageName())));
					}
				})
				.setNeutralButton("Remind me later", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putLong("launch_count", 0).putLong("date_firstlaunch", System.currentTimeMillis()).commit();
					}
				})
				.setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean("dontshowagain", true).commit();
					}
				})
				.show();
	}
}
