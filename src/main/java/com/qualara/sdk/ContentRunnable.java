/*
 * Hands an already opened content stream to a request callback when run; any throwable from the
 * callback is turned into a serverError report instead of escaping.
 */
package com.qualara.sdk;

import java.io.InputStream;

final class ContentRunnable implements Runnable {
	final InputStream stream;
	final AdServerClient.AdRequestCallback request;

	ContentRunnable(AdServerClient client, AdServerClient.AdRequestCallback adrequest, InputStream stream) {
		request = adrequest;
		this.stream = stream;
	}

	public final void run() {
		try {
			request.onContent(stream);
		} catch (Throwable t) {
			Logger.debug(t, "AdServer error");
			request.onError(AdServerClient.AdError.serverError);
		}
	}
}
