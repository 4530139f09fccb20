package com.cysario.adlib;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * A banner slot for one placement. Resumed, it builds the proxy of the placement's network with
 * its Activity as context and asks it for an ad; the proxy's view is shown when the proxy reports
 * the ad, the rollover placement's network is asked when it has none, and a new ad is asked for
 * once the placement's refresh interval has passed since the last one was shown. Paused, it asks
 * for nothing. It never hides itself.
 */
public class AdView extends FrameLayout {
	private static final String TAG = "AdView";
	/**
	 * Weak, so the list does not keep a view or its Activity alive; dead entries are pruned in
	 * viewsOf and destroy.
	 */
	private static final List<WeakReference<AdView>> sViews = new ArrayList<WeakReference<AdView>>();

	private AdPlacement mPlacement;
	private AdPlacement mCurrent;
	private BaseAdProxy mProxy;
	private boolean mResumed;
	/**
	 * Rollovers since the last first try or shown ad.
	 */
	private int mRollovers;

	private final Runnable mRefresh = new Runnable() {
		public void run() {
			// A refresh that runs after pause must not ask for an ad.
			if (mResumed) requestAd(true);
		}
	};

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		synchronized (sViews) {
			sViews.add(new WeakReference<AdView>(this));
		}
	}

	/** Names the product and its version in the ads' requests and usage reports. */
	public static void setProductInfo(Activity activity, String productName) {
		Preferences.setSimplePref(activity, "ads-product-name", productName);
		Preferences.setSimplePref(activity, "ads-product-version", Utils.getVersionName(activity));
	}

	public static void startActivity(Activity activity) {
		for (AdView view : viewsOf(activity)) {
			if (view.mProxy != null) view.mProxy.startActivity(activity);
		}
	}

	public static void stopActivity(Activity activity) {
		for (AdView view : viewsOf(activity)) {
			if (view.mProxy != null) view.mProxy.stopActivity(activity);
		}
	}

	private static List<AdView> viewsOf(Activity activity) {
		List<AdView> views = new ArrayList<AdView>();
		synchronized (sViews) {
			for (Iterator<WeakReference<AdView>> it = sViews.iterator(); it.hasNext();) {
				AdView view = it.next().get();
				// Dead references are removed while scanning, under the same lock that add uses.
				if (view == null) it.remove();
				else if (view.getContext() == activity) views.add(view);
			}
		}
		return views;
	}

	public void setPlacementId(String placementId) {
		mPlacement = PlacementManager.getInstance().getPlacement(getContext(), placementId);
		if (mPlacement == null) Diagnostics.e(TAG, "unknown placement " + placementId);
	}

	public void resume() {
		if (mResumed) return;
		mResumed = true;
		// With nothing shown yet a full request starts; otherwise the old proxy resumes and the
		// refresh is scheduled again.
		if (mProxy == null || mCurrent == null) {
			requestAd(true);
		} else {
			mProxy.resume();
			scheduleRefresh();
		}
	}

	public void pause() {
		if (!mResumed) return;
		mResumed = false;
		removeCallbacks(mRefresh);
		if (mProxy != null) mProxy.pause();
	}

	public void destroy() {
		// Pausing first removes the pending refresh so it cannot build a proxy after destroy.
		pause();
		if (mProxy != null) {
			mProxy.destroy();
			mProxy = null;
		}
		removeAllViews();
		synchronized (sViews) {
			for (Iterator<WeakReference<AdView>> it = sViews.iterator(); it.hasNext();) {
				AdView view = it.next().get();
				if (view == null || view == this) it.remove();
			}
		}
	}

	/** The proxy has its ad: shows the proxy's view and waits for the next refresh. */
	public void resumeAdView(boolean show) {
		if (mProxy == null) return;
		// A shown ad ends the rollover chain, so the next failure counts from 0.
		mRollovers = 0;
		View view = mProxy.getProxiedView();
		// A view has only one parent, so one still held elsewhere is detached first.
		if (show && view != null && view.getParent() != this) {
			if (view.getParent() instanceof ViewGroup) {
				((ViewGroup) view.getParent()).removeView(view);
			}
			removeAllViews();
			addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, mProxy.getHeight()));
		}
		scheduleRefresh();
	}

	/**
	 * Asks for an ad: from the slot's own placement on a first try, else from the rollover
	 * placement of the one that just had none.
	 */
	public void requestAd(boolean firstTry) {
		if (!mResumed || mPlacement == null) return;
		AdPlacement next;
		if (firstTry) {
			next = mPlacement;
			mRollovers = 0;
		} else {
			next = mCurrent == null ? null : PlacementManager.getInstance().getPlacement(getContext(), mCurrent.getRolloverId());
			// At most 10 rollovers, so placements that roll over to each other cannot loop
			// forever.
			if (next == null || ++mRollovers > 10) {
				requestFailed(0, "no network had an ad");
				return;
			}
		}
		BaseAdProxy proxy = createProxy(next);
		if (proxy == null) {
			requestFailed(0, "unknown network " + next.getNetwork());
			return;
		}
		if (mProxy != null && mProxy != proxy) {
			// The replaced proxy is destroyed before the new one takes its place.
			mProxy.destroy();
		}
		mCurrent = next;
		mProxy = proxy;
		HashMap<String, Object> targetParams = new HashMap<String, Object>();
		// ADSIZES is passed only when the placement lists sizes.
		if (next.getAdSizes() != null) targetParams.put("ADSIZES", next.getAdSizes());
		proxy.requestAd(targetParams);
	}

	public void requestFailed(int errorCode, String message) {
		Diagnostics.w(TAG, "no ad (" + errorCode + "): " + message);
		// The next refresh starts again from the slot's own placement and uses its interval.
		mCurrent = mPlacement;
		scheduleRefresh();
	}

	public void requestNewAd() {
		requestAd(true);
	}

	private void scheduleRefresh() {
		removeCallbacks(mRefresh);
		if (!mResumed || mCurrent == null) return;
		// A refresh of 0, missing or not a number, means 60 s.
		long interval = mCurrent.getRefreshInterval() > 0 ? mCurrent.getRefreshInterval() : 60000L;
		long delay = mCurrent.getTimestamp() + interval - System.currentTimeMillis();
		// Example: interval 60 s, last shown 45 s ago: waits 15 s; shown 2 min ago or never: waits
		// the 1 s floor.
		postDelayed(mRefresh, Math.max(1000L, Math.min(interval, delay)));
	}

	private BaseAdProxy createProxy(AdPlacement placement) {
		Context context = getContext();
		String network = placement.getNetwork();
		if ("dfp".equals(network)) return new ProxyDfpAdView(context, placement, this);
		if ("smaato".equals(network)) return new ProxySmaatoBannerView(context, placement, this);
		if ("psm".equals(network)) return new ProxyPsmAdServer(context, placement, this);
		if ("vast".equals(network)) return new ProxyVastTags(context, placement, this);
		// Unknown network names give null, which requestAd reports as a failure.
		return null;
	}
}
