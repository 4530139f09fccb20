package com.qualara.sdk;

import android.content.Context;
import android.net.Uri;

import com.qualara.sdk.display.RhythmDisplayAdView;

/**
 * The older form of the rhythm commands: any scheme with the host rhythm.sdk
 * (http://rhythm.sdk?cmd=...).
 */
public class LegacyWebBridge extends RhythmWebBridge {

	@Override
	public CommandResult resolveCommand(Uri uri, Context context, RhythmDisplayAdView adView, String requestId, String adId) {
		// Uris with the rhythm scheme belong to the newer bridge, and a host other than rhythm.sdk
		// is not a command; both give null.
		if ("rhythm".equals(uri.getScheme()) || !"rhythm.sdk".equals(uri.getHost())) {
			return null;
		}
		return executeCommand(uri, context, adView, requestId, adId);
	}
}
