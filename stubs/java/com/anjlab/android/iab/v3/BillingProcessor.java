/*
 * Stand-in for the in-app billing library's BillingProcessor. No store is reachable: it answers
 * unpaid, and every purchase or subscription ends in the handler's onBillingError with
 * BILLING_UNAVAILABLE. Only a test's own call to markPurchased makes a product read as bought.
 */
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Intent;

import java.util.HashSet;
import java.util.Set;

public class BillingProcessor {
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

	private static final Set<String> purchased = new HashSet<String>();

	private IBillingHandler handler;

	public BillingProcessor(Activity activity) {
	}

	/** For tests only: makes the product read as bought. */
	public static synchronized void markPurchased(String productId) {
		purchased.add(productId);
	}

	/** For tests only: forgets every bought product. */
	public static synchronized void clearPurchases() {
		purchased.clear();
	}

	public void setBillingHandler(IBillingHandler handler) {
		this.handler = handler;
		if (handler != null) handler.onBillingInitialized();
	}

	public boolean isPurchased(String productId) {
		synchronized (BillingProcessor.class) {
			return productId != null && purchased.contains(productId);
		}
	}

	public boolean isSubscribed(String productId) {
		return isPurchased(productId);
	}

	public boolean purchase(Activity activity, String productId) {
		return fail();
	}

	public boolean subscribe(Activity activity, String productId) {
		return fail();
	}

	private boolean fail() {
		if (handler != null) handler.onBillingError(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null);
		return false;
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void release() {
		handler = null;
	}
}
