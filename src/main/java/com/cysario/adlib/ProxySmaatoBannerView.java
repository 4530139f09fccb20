/*
 * Adapts the Smaato SDK to the library's ad proxy contract: a banner view whose targeting comes
 * from the placement ids and a target-parameter map, plus a single interstitial. requestAd writes
 * ids, location, keywords, gender, age and sizes into the banner settings, broadcasts and tracks
 * the request, then starts an asynchronous load. The SDK answers through the listener fields,
 * which resume the parent AdView, fall back to a rollover request, or report failure. Each request
 * builds a new interstitial, and its listener flags readiness and measures how long the ad stayed
 * open. The banner exists only when the three-argument constructor is used, so banner methods
 * check it for null.
 */
package com.cysario.adlib;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;

import com.smaato.soma.AdDownloaderInterface;
import com.smaato.soma.AdListenerInterface;
import com.smaato.soma.BannerStateListener;
import com.smaato.soma.BannerView;
import com.smaato.soma.BaseView;
import com.smaato.soma.ErrorCode;
import com.smaato.soma.ReceivedBannerInterface;
import com.smaato.soma.debug.Debugger;
import com.smaato.soma.exception.ClosingLandingPageFailed;
import com.smaato.soma.internal.requests.settings.UserSettings;
import com.smaato.soma.internal.statemachine.BannerState;
import com.smaato.soma.interstitial.Interstitial;
import com.smaato.soma.interstitial.InterstitialAdListener;

import java.util.HashMap;

public class ProxySmaatoBannerView extends BaseAdProxy {
	/**
	 * Shared by all instances and raised only by the three-argument constructor, so each tag built
	 * there carries a running count, e.g. the third such proxy logs as "ProxySmaatoBannerView-3".
	 */
	private static int instanceId = 0;

	private String _tag;
	/**
	 * Built on first call and then reused; the two-argument constructor never calls it, so such an
	 * instance takes whatever count the static field holds when it first logs.
	 */
	@Override
	protected String TAG() {
		if (_tag == null) {
			_tag = "ProxySmaatoBannerView-" + instanceId;
		}
		return _tag;
	}

	/**
	 * Stays null when built through the Activity constructor; every banner method checks it before
	 * use.
	 */
	private BannerView mAdView;
	/**
	 * Replaced on each interstitial request and cleared after display or a failed load, which
	 * switches isInterstitialReady between asking the SDK and the cached flag.
	 */
	private Interstitial mAdInterstitial;
	/**
	 * Set by the interstitial listener once the SDK can show the ad, and reset before each new
	 * load and after display.
	 */
	private boolean mIsReady = false;
	/**
	 * Wall-clock milliseconds recorded when the interstitial is about to show; read on close to
	 * compute how long it was open.
	 */
	private long interstitial_displayed = 0;

	public ProxySmaatoBannerView(Activity caller, AdPlacement adPlacement) {
		super(caller, adPlacement);
	}

	public ProxySmaatoBannerView(Context context, AdPlacement adPlacement, AdView parent) {
		super(context, adPlacement, parent);

		// increment the instance id, and name the tag after it now
		instanceId++;
		this.TAG();

		// enable/disable Smaato's debugging
		if (Diagnostics.getInstance().isEnabled(Log.INFO)) {
			// Debug mode is a static SDK setting, so the most recently constructed proxy decides
			// it for all of them.
			Debugger.setDebugMode(1);
		} else {
			Debugger.setDebugMode(0);
		}

		// create the smaato banner view
		this.mAdView = new BannerView(context.getApplicationContext());

		// set the banner listener
		this.mAdView.addAdListener(this.mBannerListener);

		// set the banner state listener
		this.mAdView.setBannerStateListener(this.mBannerStateListener);
	}

	@Override
	public void startActivity(Activity caller) { }

	@Override
	public void stopActivity(Activity caller) { }

	@Override
	public boolean isFullScreen() {
		// Only the expanded banner state counts as full screen; a missing banner or any other
		// state gives false.
		boolean isOpen = false;
		if (this.mAdView != null) {
			// check if the smaato banner is expanded
			BannerState.State state = this.mAdView.getBannerState().getCurrentState();
			if (state == BannerState.State.STATE_BANNEREXPANDED) {
				isOpen = true;
			}
		}

		return isOpen;
	}

	@Override
	public void invalidate() {
		if (this.mAdView != null) {
			// invalidate the smaato ad view
			this.mAdView.invalidate();
		}
	}

	@Override
	public View getProxiedView() {
		return this.mAdView;
	}

	@Override
	public void requestAd(HashMap<String, Object> targetParams) {
		Diagnostics.d(this.TAG(), "requestAd");

		if (this.mAdView != null)
		{
			// Ids default to 0; a null, non-numeric or non-positive placement value leaves 0, e.g.
			// "abc" throws NumberFormatException which is caught and printed, and "-5" fails the >
			// 0 test.
			int pubid = 0;
			int adspaceid = 0;

			try
			{
				String sPubid = this.mAdPlacement.getPubid();

				if (sPubid != null)
				{
					int iPubid = Integer.parseInt(sPubid);

					if (iPubid > 0) {
						pubid = iPubid;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Parsed in its own try so a bad publisher id does not stop the ad space id from being
			// read.
			try
			{
				String sAdspaceid = this.mAdPlacement.getSiteid();

				if (sAdspaceid != null)
				{
					int iAdspaceid = Integer.parseInt(sAdspaceid);

					if (iAdspaceid > 0) {
						adspaceid = iAdspaceid;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (Diagnostics.getInstance().isEnabled(Log.INFO))
			{
				Diagnostics.d(this.TAG(), "pubid=" + pubid);
				Diagnostics.d(this.TAG(), "siteid=" + adspaceid);
			}

			// set the smaato ad settings
			this.mAdView.getAdSettings().setPublisherId(pubid);
			this.mAdView.getAdSettings().setAdspaceId(adspaceid);

			// set geolocation, if available
			GeoLocation geoLocation = LocationUtils.getGeoLocation(this.getContext());
			if (geoLocation != null) {
				final String latitude = geoLocation.getLatitude();
				final String longitude = geoLocation.getLongitude();

				// Writes into the caller's map so the location is included when the parameters are
				// logged and tracked below.
				targetParams.put("GEOLOCATION", geoLocation.toString());

				// Both coordinates must be present; the strings are parsed as doubles here.
				if (latitude != null && longitude != null) {
					this.mAdView.getUserSettings().setLatitude(Double.parseDouble(latitude));
					this.mAdView.getUserSettings().setLongitude(Double.parseDouble(longitude));
				}
			}

			// set the keywords, if available
			if (targetParams.containsKey("KEYWORDS")) {
				// Space-separated keywords become a comma list, e.g. "news sports" gives
				// "news,sports".
				StringBuilder sb = new StringBuilder();
				String[] keywords = ((String)targetParams.get("KEYWORDS")).split(" ");
				for (String s : keywords) {
					if (sb.length() > 0) {
						sb.append(",");
					}

					sb.append(s);
				}

				this.mAdView.getUserSettings().setKeywordList(sb.toString());
			}

			// set the user gender, if available
			if (targetParams.containsKey("GENDER")) {
				// Only the first letter after lowercasing matters, e.g. "Male" gives MALE and "F"
				// gives FEMALE; any other value leaves the gender unset.
				String gender = ((String)targetParams.get("GENDER")).toLowerCase();
				if (gender.startsWith("m")) {
					this.mAdView.getUserSettings().setUserGender(UserSettings.Gender.MALE);
				} else if (gender.startsWith("f")) {
					this.mAdView.getUserSettings().setUserGender(UserSettings.Gender.FEMALE);
				}
			}

			// set the user age, if available
			if (targetParams.containsKey("AGE")) {
				int age = Utils.ParseInteger((String)targetParams.get("AGE"));
				this.mAdView.getUserSettings().setAge(age);
			}

			// Records whether an explicit size was applied, which turns SDK scaling off before the
			// load.
			boolean bAdsizeSet = false;
			if (targetParams.containsKey("ADSIZES")) {
				try {
					String adSizes = (String)targetParams.get("ADSIZES");
					// Each valid "WxH" entry overwrites the previous one, so the last wins:
					// "320x50, 300x250" ends at 300 by 250. Entries without 'x' or with a zero
					// side are skipped, while a non-numeric side throws and ends the loop, keeping
					// any size already set.
					String[] arraysizes = adSizes.split(",");
					for (String size : arraysizes) {
						size = size.trim();
						int idx = size.indexOf('x');
						if (idx != -1) {
							String wStr = size.substring(0, idx);
							String hStr = size.substring(idx+1);

							int width = Integer.parseInt(wStr);
							int height = Integer.parseInt(hStr);

							if (width != 0 && height != 0) {
								this.mAdView.getAdSettings().setBannerWidth(width);
								this.mAdView.getAdSettings().setBannerHeight(height);
								bAdsizeSet = true;
							}
						}
					}
				} catch (Exception e) {
					Diagnostics.e(this.TAG(),e);
				}
			}

			this.logTargetParams(targetParams);

			this.mAdPlacement.sendBroadcast(getContext(), "com.cysario.adlib.adview.requested", null);

			SendAdUsage.trackEvent(getContext(), this.mAdPlacement, "request", targetParams, null);

			// Scaling stays on only when no explicit size was applied.
			this.mAdView.setScalingEnabled(!bAdsizeSet);

			// call asyncLoadNewBanner() to start receiving ads...
			this.mAdView.asyncLoadNewBanner();
		}
		else
		{
			Diagnostics.e(this.TAG(), "requestAd, mAdView == null");
		}
 	}

	@Override
	public void requestInterstitial(Activity caller, HashMap<String, Object> targetParams) {
		Diagnostics.d(this.TAG(), "requestInterstitial");

		int pubid = 0;
		int adspaceid = 0;

		try
		{
			// an id that is not a number stays 0, as for a banner, and the interstitial is still
			// requested
			String sPubid = this.mAdPlacement.getPubid();

			if (sPubid != null)
			{
				int iPubid = Utils.ParseInteger(sPubid);

				if (iPubid > 0) {
					pubid = iPubid;
				}
			}

			String sAdspaceid = this.mAdPlacement.getSiteid();

			if (sAdspaceid != null)
			{
				int iAdspaceid = Utils.ParseInteger(sAdspaceid);

				if (iAdspaceid > 0) {
					adspaceid = iAdspaceid;
				}
			}

			if (Diagnostics.getInstance().isEnabled(Log.INFO))
			{
				Diagnostics.d(this.TAG(), "pubid="+pubid);
				Diagnostics.d(this.TAG(), "siteid="+adspaceid);
			}

			// Reset before the load so a ready flag from an earlier interstitial is not reported
			// for this one.
			this.mIsReady = false;
			// A fresh Interstitial bound to the calling activity replaces any previous one on
			// every request.
			this.mAdInterstitial = new Interstitial(caller);
			this.mAdInterstitial.setInterstitialAdListener(mInterstitialListener);
			this.mAdInterstitial.getAdSettings().setPublisherId(pubid);
			this.mAdInterstitial.getAdSettings().setAdspaceId(adspaceid);

			// call asyncLoadNewBanner() to start receiving ads...
			this.mAdInterstitial.asyncLoadNewBanner();
			// Marked only after the load call returns; an exception before it leaves the flag
			// unchanged.
			this.mInterstitialRequested = true;

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void displayInterstitial(Activity caller) {
		Diagnostics.d(this.TAG(), "displayInterstitial");

		try {
			// While the placement reports a pause for this activity, the interstitial is kept and
			// nothing is shown.
			if (this.mAdPlacement.ispaused_until(caller)) {
				if (Diagnostics.getInstance().isEnabled(Log.INFO)) {
					Diagnostics.e(this.TAG(), "mAdPlacement.ispaused_until() is true");
				}
			} else {
				this.mAdInterstitial.show();
				// After showing, the reference and flags are dropped, so showing again needs a new
				// requestInterstitial.
				this.mInterstitialRequested = false;
				this.mAdInterstitial = null;
				this.mIsReady = false;
			}
		} catch (Exception e) {
    		e.printStackTrace();
		}
	}

	@Override
	public boolean isInterstitialReady() {
		Diagnostics.d(this.TAG(), "isInterstitialReady " + this.mIsReady);

		// While an interstitial object exists the SDK's own readiness is used; otherwise the
		// cached flag answers.
		if (this.mAdInterstitial != null) {
			return this.mAdInterstitial.isInterstitialReady();
		} else {
			return this.mIsReady;
		}
	}

	// smaato banner state listener
	private BannerStateListener mBannerStateListener = new BannerStateListener() {
		// Opening a landing page pauses the parent AdView; closing it asks the parent for a new
		// ad.
		@Override
		public void onWillOpenLandingPage(BaseView bannerView) {
			Diagnostics.d(TAG(), "onWillOpenLandingPage - smaato");
			mAdViewParent.pause();
		}

		@Override
		public void onWillCloseLandingPage(BaseView bannerView) throws ClosingLandingPageFailed {
			Diagnostics.d(TAG(), "onWillCloseLandingPage - smaato");
			mAdViewParent.requestNewAd();
		}
	};

	// smaato banner listener
	private AdListenerInterface mBannerListener = new AdListenerInterface() {
		@Override
		public void onReceiveAd(AdDownloaderInterface adDownloader, ReceivedBannerInterface receiveBanner) {
			// Every banner result arrives here; only NO_ERROR counts as success, anything else
			// takes the failure path.
			if (receiveBanner.getErrorCode() == ErrorCode.NO_ERROR) {
				// The received broadcast goes out even when the placement is paused and the ad is
				// then ignored.
				Diagnostics.d(TAG(), "onReceiveAd - smaato");

				// broadcast to listeners that the ad was received
				mAdPlacement.sendBroadcast(getContext(), "com.cysario.adlib.adview.received", null);

				// resume the ad view
				if (mAdPlacement.ispaused()) {
					if (Diagnostics.getInstance().isEnabled(Log.INFO)) {
						Diagnostics.e(TAG(), "isPaused=true, ignoring ad");
					}
				} else {
					if (mAdView != null) {
						// The receive time is stamped on the placement before the parent resumes
						// and shows the view.
						mAdPlacement.setTimestamp(System.currentTimeMillis());

						mAdViewParent.resumeAdView(true);
					} else {
						Diagnostics.w(TAG(), "ad was null");
					}
				}
			} else {
				Diagnostics.w(TAG(), "onReceiveAd - smaato");
				Diagnostics.w(TAG(), "errorcode=" + receiveBanner.getErrorCode());
				Diagnostics.w(TAG(), "error message=" + receiveBanner.getErrorMessage());

				// The error code and message travel to broadcast listeners in this map.
				HashMap<String,Object> map = new HashMap<String,Object>();
				map.put("1l-error-code", receiveBanner.getErrorCode());
				map.put("1l-error-message", receiveBanner.getErrorMessage());

				mAdPlacement.sendBroadcast(getContext(), "com.cysario.adlib.adview.request.failed", map);

				// With a rollover id configured the parent is asked for another ad unless paused;
				// without one the failure is reported using the error code's ordinal.
				if (mAdPlacement.getRolloverId() != null) {
					if (mAdPlacement.ispaused()) {
						if (Diagnostics.getInstance().isEnabled(Log.INFO)) {
							Diagnostics.e(TAG(), "isPaused=true, do not request rollover ad");
						}
					} else {
						mAdViewParent.requestAd(false);
					}
				} else {
					mAdViewParent.requestFailed(receiveBanner.getErrorCode().ordinal(), receiveBanner.getErrorMessage());
				}
			}
		}
	};

	// smaato interstitial listener
	private InterstitialAdListener mInterstitialListener = new InterstitialAdListener() {
		@Override
		public void onFailedToLoadAd() {
			// Broadcasts the failure with an empty map and drops the interstitial, so
			// isInterstitialReady falls back to the cached flag.
			Diagnostics.w(TAG(), "onFailedToReceiveAd - smaato");

			try {
				HashMap<String,Object> map = new HashMap<String,Object>();

				mAdPlacement.sendBroadcast(getContext(), "com.cysario.adlib.interstitial.request.failed", map);

				mInterstitialRequested = false;
				mAdInterstitial = null;
			} catch (Exception e) {
				Diagnostics.e(TAG(), e);
			}
		}

		@Override
		public void onReadyToShow() {
			Diagnostics.w(TAG(), "onReadyToShow - smaato");
			mIsReady = true;
		}

		@Override
		public void onWillClose() {
			Diagnostics.w(TAG(), "onWillClose - smaato");

			long interstitial_ended = System.currentTimeMillis();

			HashMap<String,Object> map = new HashMap<String,Object>();
			// Open time in milliseconds, e.g. shown at 1000 and closed at 6000 gives 5000, cast to
			// int for the map.
			map.put("1l-open-duration", (int)(interstitial_ended - interstitial_displayed));

			mAdPlacement.onInterstitialClosed(getContext(), map);
		}

		@Override
		public void onWillOpenLandingPage() {
			Diagnostics.w(TAG(), "onWillOpenLandingPage - smaato");
		}

		@Override
		public void onWillShow() {
			Diagnostics.w(TAG(), "onWillShow - smaato");

			// onWillClose subtracts this value, so it must be set first; until then the field
			// holds 0 or the previous show's time.
			interstitial_displayed = System.currentTimeMillis();
		}
	};
}
