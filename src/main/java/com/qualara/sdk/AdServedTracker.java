/*
 * Sends a served-ad acknowledgement to the ad server: ServedRunnable builds an adServed URL from
 * the tracker's base URL, a request id and an ad id, runs it through the tracker's request method,
 * and then releases the response in a finally block.
 */
package com.qualara.sdk;

import android.content.Context;

import org.apache.http.HttpResponse;

/**
 * Reports back to the ad server that an ad was served.
 */
public class AdServedTracker extends AdServerClient {

	public AdServedTracker(Context context) {
		super( context);
	}

	public static final class ServedRunnable implements Runnable {
		
		final AdServedTracker tracker;
		final String requestId;
		final String id;

		public ServedRunnable(AdServedTracker tracker, String requestId, String id) {
			this.tracker = tracker;
			this.requestId = requestId;
			this.id = id;
		}

		@Override
		public final void run() {
			HttpResponse response = null;
			try {
				String url = String.format("%s/adServed?requestId=%s&id=%s&%s=%d", this.tracker.buildBaseUrl(), this.requestId, this.id, "v", 3);
				AdServerClient.AdRequestSpec rs = AdServerClient.AdRequestSpec.forUrl(url);
				response = this.tracker.executeRequest(rs, null);
				
			} catch (Throwable e) {
				// Any Throwable is caught and logged rather than propagated to whatever runs this
				// runnable.
				Logger.log(e, "Error during ack");
			} finally {
				AdServerClient.consumeResponse(response);
			}
		}
	}
	
}
