package com.qualara.sdk;

import org.apache.http.HttpResponse;

public final class AdServedTracker$1 implements Runnable {
	
	final AdServedTracker tracker;
	final String requestId;
	final String id;

	public AdServedTracker$1(AdServedTracker tracker, String requestId, String id) {
		this.tracker = tracker;
		this.requestId = requestId;
		this.id = id;
	}

	@Override
	public final void run() {
		HttpResponse response = null;
		try {
			String url = String.format("%s/adServed?requestId=%s&id=%s&%s=%d", this.tracker.buildBaseUrl(), this.requestId, this.id, "v", Integer.valueOf(3));
			AdServerClient.AdRequestSpec rs = AdServerClient.AdRequestSpec.forUrl(url);
			response = this.tracker.executeRequest(rs, null);
			
		} catch (Throwable e) {
			Logger.log(e, "Error during ack");
		} finally {
			AdServerClient.consumeResponse(response);
		}
	}
}
