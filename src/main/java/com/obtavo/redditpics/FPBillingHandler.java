/*
 * Reacts to in-app billing events by updating the pro-upgrade flag in RedditConstants and telling
 * the owning activity. The activity and BillingProcessor are held weakly, and the activity is
 * notified or shown error toasts only while it still exists and is not finishing. Pro counts as
 * enabled when the pro upgrade product is purchased or, if a subscription is configured, that
 * subscription is active.
 */
package com.obtavo.redditpics;

import android.app.Activity;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.IBillingHandler;
import com.flurry.android.FlurryAgent;
import com.obtavo.core.FPHelper;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class FPBillingHandler implements IBillingHandler {

	private WeakReference<Activity> contextReference;
	private WeakReference<BillingProcessor> billingProcessor;

	public FPBillingHandler(Activity context, BillingProcessor bpProcess) {
		contextReference = new WeakReference<Activity>(context);
		this.billingProcessor = new WeakReference<BillingProcessor>(bpProcess);
	}

	@Override
	public void onProductPurchased(String productId) {
		RedditPicsConfig config = RedditConstants.getConfig();

		// Other product ids are ignored; the subscription id counts only when the config has a
		// subscription.
		if (productId.equals(config.proUpgradeID)
				|| (config.hasSubscription() && productId.equals(config.subscriptionID))) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("id", productId);
			FlurryAgent.logEvent("Pro Upgrade Purchased", params);
			RedditConstants.setProUpgrade(true);
			notifyProUpgradeChange(true);
		}
	}

	@Override
	public void onPurchaseHistoryRestored() {
		if (billingProcessor == null || billingProcessor.get() == null)
			return;
		// Unlike onBillingInitialized, this also writes false, so a restore that finds neither
		// purchase turns pro off.
		boolean isProEnabled = isUpgraded();
		RedditConstants.setProUpgrade(isProEnabled);
		notifyProUpgradeChange(isProEnabled);
	}

	private void notifyProUpgradeChange(boolean isProEnabled) {
		Activity activity = getActivity();
		// Only activities implementing IFPBillingHandler hear of the change.
		if (activity != null && activity instanceof IFPBillingHandler) {
			((IFPBillingHandler) activity).onProUpgradeSet(isProEnabled);
		}
	}

	@Override
	public void onBillingError(int errorCode, Throwable error) {
		String errorMessage = RedditConstants.getBillingErrorMessage(errorCode);
		// Codes for which RedditConstants gives no message produce no toast.
		if (errorMessage != null && getActivity() != null) {
			FPHelper.showErrorToast(errorMessage, 1, getActivity());
		}
	}

	private Activity getActivity() {
		return contextReference == null || contextReference.get() == null
				|| contextReference.get().isFinishing() ? null : contextReference
				.get();
	}

	/**
	 * Returns false once the processor is gone; the subscription is checked only when the upgrade
	 * is not purchased.
	 */
	private boolean isUpgraded() {
		RedditPicsConfig config;
		boolean isProEnabled = false;
		if (billingProcessor != null && billingProcessor.get() != null) {
			config = RedditConstants.getConfig();
			isProEnabled = billingProcessor.get().isPurchased(config.proUpgradeID);
			if (!isProEnabled && config.hasSubscription()) {
				isProEnabled = billingProcessor.get().isSubscribed(config.subscriptionID);
			}
		}
		return isProEnabled;
	}

	@Override
	public void onBillingInitialized() {
		boolean isProEnabled = isUpgraded();
		// This path only ever turns pro on; a missing purchase leaves the stored flag as it is.
		if (isProEnabled) {
			RedditConstants.setProUpgrade(isProEnabled);
		}
	}
}
