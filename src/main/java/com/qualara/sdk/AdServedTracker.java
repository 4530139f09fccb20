package com.qualara.sdk;

import android.content.Context;

/**
 * Reports back to the ad server that an ad was served.
 */
public class AdServedTracker extends AdServerClient {

	public AdServedTracker(Context context) {
		super( context);
	}
	
}
