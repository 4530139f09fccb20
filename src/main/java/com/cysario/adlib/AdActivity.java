package com.cysario.adlib;

import android.webkit.WebView;

public class AdActivity {

	/** Pauses a web ad that leaves the screen, so its scripts and media stop. */
	public static void onPauseWebview(WebView webView) {
		// A null view is skipped, so a caller may pass one that was never built.
		if (webView != null) {
			webView.onPause();
		}
	}
}
