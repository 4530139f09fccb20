/*
 * Loads a URL as a runnable. It sends the identity headers and the default user agent, passes the
 * body, gunzipped if needed, to the handler, and reports any throwable as serverError.
 */
package com.qualara.sdk;

final class LoadAdRunnable implements Runnable {
	final AdServerClient client;
	final String url;
	final AdServerClient.AdResponseHandler handler;

	LoadAdRunnable(AdServerClient client, String url, AdServerClient.AdResponseHandler handler) {
		this.client = client;
		this.url = url;
		this.handler = handler;
	}

	public final void run() {
		try {
			AdServerClient.deliverContent(
					client.executeRequest(AdServerClient.AdRequestSpec.forUrl(url), null), handler);
		} catch (Throwable t) {
			Logger.debug(t, "Error loading %s", url);
			handler.onError(AdServerClient.AdError.serverError);
		}
	}
}
