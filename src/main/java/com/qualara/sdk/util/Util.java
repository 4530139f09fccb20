package com.qualara.sdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * Device ids, network type and text helpers for the ad requests, and the JavaScript bridge of
 * the SDK's web views.
 */
public final class Util {
	private Util() {
	}

	/** Receives the URLs a creative's script hands to RhythmJSBridge.process. */
	public interface ProcessCallback {
		void process(String url);
	}

	/** The SHA-1 of the Android id, in hex: the same for every request from this device. */
	public static String getUdid(Context context) {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		try {
			StringBuilder sb = new StringBuilder();
			// String.valueOf keeps a null Android id from throwing: the text "null" is hashed
			// instead, so all such devices share one udid.
			for (byte b : MessageDigest.getInstance("SHA-1").digest(String.valueOf(androidId).getBytes("UTF-8"))) {
				// Two hex digits per byte, so the 20-byte SHA-1 gives 40 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	public static String getUserTag(Context context) {
		return "DROID" + getUdid(context);
	}

	/** "wifi", "mobile" and the like; "none" without a connection. */
	public static String getNetworkType(Context context) {
		try {
			ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = manager.getActiveNetworkInfo();
			// Lower-casing with Locale.US keeps the result the same under any default locale,
			// including a Turkish one.
			return info == null || info.getTypeName() == null ? "none" : info.getTypeName().toLowerCase(Locale.US);
		} catch (SecurityException e) {
			return "unknown";
		}
	}

	/** The phone's device id; empty where the app may not read it. */
	public static String getMobileId(Context context) {
		try {
			TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String id = telephony.getDeviceId();
			return id == null ? "" : id;
		} catch (Exception e) {
			return "";
		}
	}

	public static String getDefaultUserAgent() {
		return System.getProperty("http.agent");
	}

	public static String urlEncode(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (Exception e) {
			// On failure the text goes out unencoded.
			return text;
		}
	}

	public static String decode(String text) {
		if (text == null) {
			return null;
		}
		try {
			return URLDecoder.decode(text, "UTF-8");
		} catch (Exception e) {
			return text;
		}
	}

	/** A parameter from a creative, decoded, trimmed and without enclosing quotes. */
	public static String sanitize(String text) {
		if (text == null) {
			return null;
		}
		// Decoding comes first, so quotes sent as %22 or %27 are stripped too, and a "+" becomes a
		// space.
		String clean = decode(text).trim();
		// The quotes are stripped only when both ends match and there are at least two characters,
		// so "'abc'" gives abc, but a lone quote or "'abc" stays as it is.
		if (clean.length() >= 2 && (clean.startsWith("\"") && clean.endsWith("\"") || clean.startsWith("'") && clean.endsWith("'"))) {
			clean = clean.substring(1, clean.length() - 1).trim();
		}
		return clean;
	}

	public static void setProcessCallback(WebView webView, final ProcessCallback callback) {
		// Only methods marked @JavascriptInterface can be called from script. Those calls arrive
		// on a thread other than the main one, so the callback must not touch views directly.
		webView.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void process(String url) {
				callback.process(url);
			}
		}, "RhythmJSBridge");
	}

	/** Runs the script in the page; nothing happens without a web view. */
	public static void executeJavaScript(WebView webView, String script) {
		if (webView != null && script != null) {
			// A javascript: URL runs the script in the current page without navigating away.
			webView.loadUrl("javascript:" + script);
		}
	}
}
