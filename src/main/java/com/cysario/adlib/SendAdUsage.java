/*
 * Sends one usage event per call as a JSON POST on a new thread. The product name and hashed
 * device id are read on the calling thread before that thread starts. The body holds event,
 * placement, network, product and device, then every entry of params and extras as a string.
 */
package com.cysario.adlib;

import android.content.Context;

import java.io.EOFException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Reports ad events (request, shown, closed) of a placement to the usage tracker, in the
 * background.
 */
public class SendAdUsage {
	static final String TRACKER_URL = "https://adusage.example/track";

	public static void trackEvent(Context context, final AdPlacement placement, final String event,
			final HashMap<String, Object> params, final HashMap<String, Object> extras) {
		final String product = Preferences.getSimplePref(context, "ads-product-name", "");
		final String device = Utils.getDeviceId(context);
		new Thread(new ServerBase() {
			@Override
			protected String TAG() {
				return "SendAdUsage";
			}

			@Override
			protected String ConstructURL() {
				return TRACKER_URL;
			}

			@Override
			protected String ConstructPOST() {
				JSONObject body = new JSONObject();
				try {
					body.put("event", event);
					body.put("placement", placement.getID());
					body.put("network", placement.getNetwork());
					body.put("product", product);
					body.put("device", device);
					// Extras are put after params, so a key in both keeps the extras value. Either
					// map can also overwrite a fixed field such as "event".
					for (HashMap<String, Object> map : new HashMap[] { params, extras }) {
						if (map == null) continue;
						for (Map.Entry<String, Object> entry : map.entrySet()) {
							body.put(entry.getKey(), String.valueOf(entry.getValue()));
						}
					}
				} catch (Exception e) {
					Diagnostics.e(TAG(), e);
				}
				return body.toString();
			}

			@Override
			public boolean ProcessResponse() throws EOFException {
				// Any 2xx answer counts as sent; its body is never looked at.
				return true;
			}

			@Override
			public void ProcessFailure() {
				Diagnostics.w(TAG(), "usage not sent: " + mResponseCode);
			}
		}).start();
	}
}
