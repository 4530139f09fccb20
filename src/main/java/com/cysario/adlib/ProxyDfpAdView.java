/*
 * Wraps a DoubleClick for Publishers banner view and interstitial from the Google Ads SDK behind
 * the BaseAdProxy interface, so an AdPlacement can request and show them. requestAd turns the
 * params map into an ad unit id, a list of sizes and network extras, builds the DfpAdView once,
 * and loads an ad whose outcome reaches mDfpAdListener, which resumes the parent view, asks it for
 * a rollover request, or reports failure. Interstitials go through requestInterstitial, then
 * isInterstitialReady or displayInterstitial, with mDfpInterstitialListener handling close and
 * failure. mInterstitialRequested, interstitial and interstitial_displayed are shared between
 * these calls and the listeners.
 */
package com.cysario.adlib;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.InterstitialAd;
import com.google.ads.doubleclick.DfpAdView;
import com.google.ads.doubleclick.DfpExtras;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class ProxyDfpAdView extends BaseAdProxy {
	/**
	 * Counter shared by all instances and bumped only by the three-argument constructor; TAG reads
	 * it once, on its first call, so the tag carries the count at that moment.
	 */
	private	static int instanceId = 0;
	private	String	_tag;
	private DfpAdView mAdView;
	/**
	 * Height converted by Utils.getDIP from the tallest ADSIZES entry; 0 means getHeight defers to
	 * the base class.
	 */
	private	int		mAdHeight = 0;
	/**
	 * Built anew by each requestInterstitial and set to null once shown, so a non-null value means
	 * an interstitial is loading or loaded.
	 */
	private InterstitialAd interstitial;
	/**
	 * Wall-clock time of the last show call, read by the dismiss listener to work out how long the
	 * interstitial stayed open.
	 */
	private	long			interstitial_displayed = 0;

	public ProxyDfpAdView(Activity activity, AdPlacement adp)
	{
		super(activity, adp);
	}
	public ProxyDfpAdView(Context ctx, AdPlacement adp, AdView av)
	{
		super(ctx, adp, av);
		instanceId++;
	}
	
	@Override
	protected	String	TAG()
	{
		if (_tag == null) _tag = "ProxyDfpAdView-"+instanceId;
		return _tag;
	}
	
	@Override
	public View getProxiedView() {
		return mAdView;
	}

	@Override
	public void	startActivity(Activity activity)
	{
	}
	
	@Override
	public void	stopActivity(Activity activity)
	{
	}
	
	/**
	 * Nulling the view makes the next requestAd build a fresh one with the sizes given then, and a
	 * late banner callback then only logs a warning.
	 */
	@Override
	public void destroy() {
		Diagnostics.d(TAG(),  "destroy");
		if (mAdView != null) {
			mAdView.destroy();
			mAdView = null;
		}
	}
	
	@Override
	public void invalidate() {
		if (mAdView != null) {
			mAdView.invalidate();
		}
	}
	
	/**
	 * Example: ADSIZES "320x50,300x250" leaves mAdHeight at Utils.getDIP(250); with no ADSIZES the
	 * base class height is returned.
	 */
	@Override
	public int getHeight() {
		return mAdHeight != 0 ? mAdHeight : super.getHeight();
	}
	
	@Override
	public void requestAd(HashMap<String, Object> params) {
		Diagnostics.d(TAG(), "requestAd");
		DfpExtras extras = new DfpExtras();
		String adUnitId = mAdPlacement.getSiteid();
		String adSizes = null;
		// Only non-empty values count: ADUNITID replaces the placement's site id, ADSIZES is kept
		// for sizing, and every other key becomes a DFP extra.
		if (params != null) {
			Set<String> set = params.keySet();
			Iterator<String> itr = set.iterator();
			while(itr.hasNext()) {
				String key = itr.next();
				String value = (String)params.get(key);
				if (value != null && value.length() > 0){
					params.put(key,  value);
					if (key.equals("ADUNITID")) {
						adUnitId = value;
					} else if (key.equals("ADSIZES")) {
						adSizes = value;
						mAdHeight = 0;
					} else {
						extras.addExtra(key, value);
					}
				}
			}
		}
		
		AdRequest request = new AdRequest();
		// A known location goes on the request and is also written back into params as
		// GEOLOCATION, so the logging and usage tracking below see it.
		GeoLocation location = LocationUtils.getGeoLocation(getContext());
		if (location != null) {
			if (params != null)
				params.put("GEOLOCATION", location.toString());
			request.setLocation(location.getLocation());
		}
		// GENDER is matched by its first letter, ignoring case: "Male" or "m" gives MALE, "female"
		// gives FEMALE, anything else leaves gender unset.
		if (params != null && params.containsKey("GENDER")) {
			String gender = (String)params.get("GENDER");
			gender = gender.toLowerCase();
			if (gender.startsWith("m")) {
				request.setGender(AdRequest.Gender.MALE);
			} else if (gender.startsWith("f")) {
				request.setGender(AdRequest.Gender.FEMALE);
			}
		}
		
		// The view and its sizes are built only on the first request. Later ADSIZES values still
		// reset mAdHeight to 0 above but never change the sizes of the existing view, so
		// getHeight then falls back to the base height.
		if (mAdView == null) {
			ArrayList<AdSize> sizes = new ArrayList<AdSize>();
			if (adSizes != null) {
				try {
					String[] arraysizes = adSizes.split(",");
					for(String size : arraysizes) {
						size = size.trim();
						// "320x50" splits into width "320" and height "50". Entries without an 'x'
						// are skipped.
						int idx = size.indexOf('x');
						if (idx != -1) {
							String wStr = size.substring(0, idx);
							String hStr = size.substring(idx+1);
							int width = Integer.parseInt(wStr);
							int height = Integer.parseInt(hStr);
							if (width != 0 && height != 0) {
								Diagnostics.d(TAG(), "adding size="+size);
								// Both sides of the comparison are converted by Utils.getDIP, so
								// the tallest listed size decides the reported height.
								if (Utils.getDIP(height) > mAdHeight) {
									mAdHeight = Utils.getDIP(height);
								}
								sizes.add(new AdSize(width, height));
							}
						}
					}
				} catch (Exception ex){
					Diagnostics.e(TAG(), ex);
				}
			} else {
				// Without ADSIZES a single standard banner size is used.
				sizes.add(AdSize.BANNER);
			}
			// Copies the list into the array form the DfpAdView constructor takes; if ADSIZES held
			// no valid entry the array is empty.
			AdSize[] ad_sizes = new AdSize[sizes.size()];
			int i = 0;
			for(AdSize as : sizes) {
				ad_sizes[i++] = as;
			}
			// The context must be an Activity here; the cast throws for any other Context given to
			// the three-argument constructor.
			mAdView = new DfpAdView((Activity) getContext(), ad_sizes, adUnitId);
		}
		
		if (Diagnostics.getInstance().isEnabled(Log.INFO))
			Diagnostics.d(TAG(), "siteid=" + adUnitId);
		logTargetParams(params);
		// The broadcast and the "request" usage event are sent before loadAd, so they are recorded
		// whether or not the load later succeeds.
		mAdPlacement.sendBroadcast(getContext(), "com.cysario.adlib.adview.requested", null);
		
		SendAdUsage.trackEvent(getContext(), mAdPlacement, "request", params, null);
		request.setNetworkExtras(extras);

		// The listener is set before every load so this request's result reaches mDfpAdListener.
		mAdView.setAdListener(mDfpAdListener);
		// Initiate a generic request to load it with an ad.
		mAdView.loadAd(request);
	}
	
	/* 
	 * START INTERSTITIAL SUPPORT...
	 */

	@Override
	public void requestInterstitial(Activity activity, HashMap<String, Object> params) {
		Diagnostics.d(TAG(), "requestInterstitial");
		
		try {
			// Stores the activity in the inherited activityRef as a soft reference, which the
			// garbage collector may clear under memory pressure.
			activityRef = new SoftReference<Activity>(activity);

			// The flag is set before the work starts, so a request that throws part way still
			// counts as requested. It is set again below only after loadAd succeeds.
			mInterstitialRequested = true;
			GeoLocation location = LocationUtils.getGeoLocation(activity);
			
			DfpExtras extras = new DfpExtras();
			String adUnitId = mAdPlacement.getSiteid();
			
			// params must be non-null here, unlike in requestAd; a null map throws, the catch
			// below logs it, and mInterstitialRequested stays true.
			Set<String> set = params.keySet();
			Iterator<String> itr = set.iterator();
			while(itr.hasNext()) {
				String key = itr.next();
				String value = (String)params.get(key);
				if (value != null && value.length() > 0){
					Diagnostics.i(TAG(), key + "=" + value);
					params.put(key,  value);
					// Unlike requestAd, ADSIZES has no special meaning here and goes into extras
					// like any other key.
					if (key.equals("ADUNITID")) {
						adUnitId = value;
					} else {
						extras.addExtra(key, value);
					}
				}
			}
			
			if (Diagnostics.getInstance().isEnabled(Log.INFO))
				Diagnostics.d(TAG(), "siteid=" + adUnitId);
			
			interstitial = new InterstitialAd(activity, adUnitId);
			interstitial.setAdListener(mDfpInterstitialListener);
		
			// request the ad....
			AdRequest adRequest = new AdRequest();
			
			extras.addExtra("screenWidth", getScreenWidthInDp());
			extras.addExtra("screenHeight", getScreenHeightInDp());
			if (location != null) {
				// The latitude and longitude strings are parsed into an Android Location; a
				// non-numeric string throws before loadAd and is caught below.
				Location l = new Location("");
				l.setLatitude(Double.parseDouble(location.getLatitude()));
				l.setLongitude(Double.parseDouble(location.getLongitude()));
				adRequest.setLocation(l);
			}
			
			// Stored mediator arguments for "dfp" are logged and copied into the caller's params
			// map; the extras already built for the request are not changed by this loop.
			HashMap<String,String> arguments = Preferences.getMediatorArguments(activity, "dfp");
			set = arguments.keySet();
			itr = set.iterator();
			while(itr.hasNext()) {
				String key = itr.next();
				String value = arguments.get(key);
				if (value != null && value.length() > 0){
					Diagnostics.i(TAG(), key + "=" + value);
					params.put(key,  value);
				}
			}
			
			adRequest.setNetworkExtras(extras);
			interstitial.loadAd(adRequest);
			
			mInterstitialRequested = true;
		} catch (Throwable ex) {
			Diagnostics.e(TAG(), ex);
		}
		
	}

	@Override
	public void displayInterstitial(Activity activity) {
		try {

			activityRef = new SoftReference<Activity>(activity);
			// if the interstitial is ready to display, then display it
			if (interstitial != null && interstitial.isReady()) {

				// A pause returns before show and keeps interstitial, so a later call can still
				// show it.
				if (mAdPlacement.ispaused_until(activity)) {
					if(Diagnostics.getInstance().isEnabled(Log.INFO))
						Diagnostics.e(TAG(), "mAdPlacement.ispaused_until() is true");
					return;
				}

				interstitial.show();

				// record when
				interstitial_displayed = System.currentTimeMillis();

				// reset the control flag
				mInterstitialRequested = false;

				// reset the object
				interstitial = null;

				// pause and/or reset the count
				String r = mAdPlacement.getReset();
				// With a reset key the reset is handed to PlacementManager by that key; without
				// one, this placement resets itself with the current time.
				if (r != null) {
					PlacementManager.getInstance().resetInterstitials(getContext(), r);
				} else {
					mAdPlacement.reset(getContext(), System.currentTimeMillis());
				}
			}
		} catch (Throwable ex) {
			Diagnostics.e(TAG(), ex);
		}
		
	}
	
	@Override
	public boolean isInterstitialReady() {
		// test to see if an interstitial is ready
		boolean ret = false;
		// A null interstitial, before any request or after one is shown, always reports not ready;
		// a loaded-but-not-ready one also logs the permission check.
		if (interstitial != null) {
			ret = interstitial.isReady();
			Diagnostics.d(TAG(), "isInterstitialReady " + ret);
			if (!ret) {
				logPermissionCheck(getContext());
			}
		} else {
			Diagnostics.w(TAG(), "isInterstitialReady, interstitial==null");
		}
		return ret;
	}
	
	/*
	 * START LISTENER SUPPORT
	 */
	
	private	AdListener	mDfpAdListener = new AdListener() {
		@Override
		public void onReceiveAd(final Ad ad) {
			// mAdView is null after destroy, so a callback arriving then only logs a warning.
			if (mAdView != null) {
				Diagnostics.d(TAG(), "onReceiveAd - dfp");
				mAdPlacement.sendBroadcast(getContext(), "com.cysario.adlib.adview.received", null);
				// While paused, the received ad is still announced by broadcast, but the timestamp
				// is not updated and the parent view is not resumed.
				if (mAdPlacement.ispaused()) {
					if (Diagnostics.getInstance().isEnabled(Log.INFO))
						Diagnostics.e(TAG(), "isPaused=true, ignoring ad");
				} else {
					mAdPlacement.setTimestamp(System.currentTimeMillis());
					mAdViewParent.resumeAdView(true);
				}
			} else {
				Diagnostics.w(TAG(), "ad was null");
			}
		}

		@Override
		public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorcode) {
			String errormessage = null;
			Diagnostics.w(TAG(), "onFailedToReceiveAd - dfp");
			HashMap<String,Object> error_data = null;
			if (errorcode != null) {
				error_data = new HashMap<String,Object>();
				error_data.put("1l-error-code", errorcode.toString());
				errormessage = errorcode.toString();
			}
			mAdPlacement.sendBroadcast(getContext(), "com.cysario.adlib.adview.request.failed", error_data);
			// With a rollover id, failure triggers a new request through the parent unless paused;
			// without one, the parent gets requestFailed with the error code text, or null when no
			// code was passed.
			if (mAdPlacement.getRolloverId() != null) {
				if (mAdPlacement.ispaused()) {
					if (Diagnostics.getInstance().isEnabled(Log.INFO))
						Diagnostics.e(TAG(), "isPaused=true, do not request rollover ad");
				} else {
					mAdViewParent.requestAd(false);
				}
			} else {
				mAdViewParent.requestFailed(0, errormessage);
			}
		}

		@Override
		public void onDismissScreen(Ad ad) {
			Diagnostics.d(TAG(), "onDismissScreen - dfp");
		}

		@Override
		public void onLeaveApplication(Ad ad) {
			Diagnostics.d(TAG(), "onLeaveApplication - dfp");
		}

		@Override
		public void onPresentScreen(Ad ad) {
			Diagnostics.d(TAG(), "onPresentScreen - dfp");
		}
		
	};
	
	AdListener mDfpInterstitialListener = new AdListener() {
		
		@Override
		public void onDismissScreen(Ad ad) {
			Diagnostics.d(TAG(), "dfp.onDismissScreen");

			try {
				// The pause after closing is applied only when the placement reports its strings
				// as defined.
				if (mAdPlacement.areStringsDefined()) {
					PlacementManager.getInstance().pauseFromClose(getContext(), 
							mAdPlacement.getReset(), 
							mAdPlacement.getPauseDuration());
				}

				long interstitial_ended = System.currentTimeMillis();
				HashMap<String,Object> broadcastdata = new HashMap<String,Object>();
				// Milliseconds between the show call in displayInterstitial and this dismiss,
				// narrowed to int.
				broadcastdata.put("1l-open-duration", (int) (interstitial_ended-interstitial_displayed));
				mAdPlacement.onInterstitialClosed(getContext(), broadcastdata);
			} catch (Throwable ex) {
				Diagnostics.e(TAG(), ex);
			}
		}
		
		@Override
		public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
			Diagnostics.d(TAG(), "dfp.onFailedToReceiveInterstitialAd; errorCode: " + errorCode);
			
			// handle the error
			HashMap<String,Object> error_data = null;
			if (errorCode != null) {
				error_data = new HashMap<String,Object>();
				error_data.put("1l-error-code", errorCode.toString());
			}
			mAdPlacement.sendBroadcast(getContext(), "com.cysario.adlib.adview.request.failed", error_data);
			
			// reset
			mInterstitialRequested = false;
		}
		
		@Override
		public void onLeaveApplication(Ad ad) {
			Diagnostics.d(TAG(), "dfp.onLeaveApplication");			
		}
		
		@Override
		public void onPresentScreen(Ad ad) {
			Diagnostics.d(TAG(), "dfp.onPresentScreen");
			
		}
		
		@Override
		public void onReceiveAd(Ad ad) {
			Diagnostics.d(TAG(), "dfp.onReceiveAd");
			
		}
	};

	/**
	 * Dividing pixels by density gives dp, truncated: 1080 pixels at density 3.0 is 360. System
	 * resources describe the whole display, not this view.
	 */
	private int getScreenWidthInDp() {
		DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
		return (int) (displayMetrics.widthPixels / displayMetrics.density);
	}

	private int getScreenHeightInDp() {
		DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
		return (int) (displayMetrics.heightPixels / displayMetrics.density);
	}
	
}
