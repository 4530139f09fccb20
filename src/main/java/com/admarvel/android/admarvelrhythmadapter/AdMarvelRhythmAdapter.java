/*
 * Adapts the Rhythm display SDK to AdMarvel's adapter contract for banner and interstitial ads.
 * loadAd runs first: it copies the pubid, targeting and test settings from the parsed XML onto the
 * AdMarvelAd and stores the chosen AdUnit, which both request methods then read. Each request sets
 * static AdParameters values, builds a RhythmDisplayAdView and attaches an internal listener that
 * turns SDK events into AdMarvel callbacks. The interstitial view stays in a field until
 * displayInterstitial shows it, while the banner view is returned and held only weakly for
 * cleanupView.
 */
package com.admarvel.android.admarvelrhythmadapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelAdapter;
import com.admarvel.android.ads.AdMarvelAdapterListener;
import com.admarvel.android.ads.AdMarvelInterstitialAdapterListener;
import com.admarvel.android.ads.AdMarvelXMLElement;
import com.admarvel.android.ads.AdMarvelXMLReader;
import com.qualara.sdk.AdParameters;
import com.qualara.sdk.display.AdUnit;
import com.qualara.sdk.display.DisplayAdPlacement;
import com.qualara.sdk.display.RhythmDisplayAdView;

import java.lang.ref.WeakReference;
import java.util.Map;

public class AdMarvelRhythmAdapter extends AdMarvelAdapter {

	/**
	 * Set by loadAd. Null means each request uses its own default unit: interstitial for
	 * takeovers, banner for inline views.
	 */
	private AdUnit adUnit = null;
	private RhythmDisplayAdView displayAdView;
	private InternalRhythmInterstitialListener rhythmInterstitialListener;
	private InternalRhythmListener rhythmListener;
	/**
	 * Weak handle on the most recent banner view, so cleanupView can close it without this adapter
	 * holding it strongly.
	 */
	private WeakReference<RhythmDisplayAdView> viewRef;

	private String getAdNetworkSDKDate() {
		return "11-07-2013";
	}

	private String getAdNetworkSDKVersion() {
		return AdParameters.getVersion();
	}

	@Override
	protected void cleanupView(View view) {
        // Closes the banner view if it is still reachable; any exception from close is swallowed,
        // so the listener teardown below still runs.
        try {
            if (viewRef != null) {
                RhythmDisplayAdView displayAdView = viewRef.get();
                if (displayAdView != null) {
                    displayAdView.close();
                }
            }
        } catch (Exception e) {
        }

        // Detaching the listener before dropping it means late SDK events from the closed view
        // reach no AdMarvel listener.
        if (rhythmListener != null) {
			rhythmListener.destroyListener();
        }
        rhythmListener = null;

        rhythmInterstitialListener = null;
        displayAdView = null;
	}

	@Override
	protected void displayInterstitial(Activity activity,
			String extra) {
		if (displayAdView != null) {
			displayAdView.showAsTakeover();
		}
	}

	@Override
	public String getAdapterVersion() {
		return RhythmAdapterVersion.version;
	}

	@Override
	protected String getAdnetworkSDKVersionInfo() {
		return "admarvel_version: " + RhythmAdapterVersion.version + "; "
				+ "rhythm_sdk_version: " + getAdNetworkSDKVersion()
				+ " date: " + getAdNetworkSDKDate();
	}

	@Override
	protected void initialize(Activity activity, Map localExtraParameters) {
	}

	@Override
	protected AdMarvelAd loadAd(AdMarvelAd ad, AdMarvelXMLReader xmlReader) {

		AdMarvelXMLElement element = xmlReader.getParsedXMLData();

		// A missing or empty pubid marks the ad as error 306, but parsing does not stop and the
		// remaining attributes are still applied.
		String publisherId = (String) element.getAttributes().get("pubid");

		if (publisherId != null && publisherId.length() > 0) {
			ad.setPubId(publisherId);
		} else {
			ad.setAdType(AdMarvelAd.AdType.ERROR);
			ad.setErrorCode(306);
			ad.setErrorReason("Missing SDK publisher id");
		}

		// The XML key is spelled targetting. A non-empty value is stored as the creative type, and
		// only the interstitial request passes it to setTargeting.
		String targeting = (String) element.getAttributes().get("targetting");

		
		if (targeting != null && targeting.length() > 0) {
			ad.setCreativeType(targeting);
		}

		
		// Setting the test flag
		String test = (String) element.getAttributes().get("test");
		// Only a case-insensitive true enables test mode; any other value, or no attribute, sets
		// it to false.
		if (test != null && test.equalsIgnoreCase("true")) {
			ad.setTest(true);
		} else {
			ad.setTest(false);
		}

		String adunit = (String) element.getAttributes().get("adunit");
		// Matching is exact and case-sensitive. A missing or unknown name leaves adUnit null, so
		// the request falls back to its default unit rather than an earlier load's.
		this.adUnit = null;
		if (adunit != null) {
			if (adunit.equals("Banner")) {
				this.adUnit = AdUnit.banner;
			} else if (adunit.equals("FullPageGlossy")) {
				this.adUnit = AdUnit.fullPageGlossy;
			} else if (adunit.equals("Interstitial")) {
				this.adUnit = AdUnit.interstitial;
			} else if (adunit.equals("LargeRectangle")) {
				this.adUnit = AdUnit.largeRectangle;
			} else if (adunit.equals("Leaderboard")) {
				this.adUnit = AdUnit.leaderboard;
			} else if (adunit.equals("MediumRectangle")) {
				this.adUnit = AdUnit.mediumRectangle;
			}
		}

		return ad;
	}

	@Override
	protected void pause(Activity activity, Map localExtraParameters) {

	}

	@Override
	protected void requestIntersitialNewAd(AdMarvelInterstitialAdapterListener listener,
			Context context, AdMarvelAd ad, Map localExtraParameters,
			int width, int height) {

		rhythmInterstitialListener = new InternalRhythmInterstitialListener(listener, ad);
		// These are static calls, so the values are class-wide rather than tied to this view, and
		// a later banner or interstitial request overwrites them.
		AdParameters.setAppId(ad.getPubId());
		AdParameters.setTestMode(ad.isTest());

		if (localExtraParameters != null) {
			String gender = (String) localExtraParameters.get("GENDER");
			if (gender != null && gender.length() > 0) {
				// Only the first letter counts, case-insensitively: Male or m gives male and F
				// gives female. Any other value makes no setGender call, so the earlier gender
				// setting remains.
				if (gender.toLowerCase().startsWith("m")) {
					AdParameters.setGender(AdParameters.Gender.male);
				} else if (gender.toLowerCase().startsWith("f")) {
					AdParameters.setGender(AdParameters.Gender.female);
				}
			}
		}

		// Interstitials use the app-launch placement; without a unit from loadAd they default to
		// the interstitial unit.
		if (this.adUnit != null) {
			this.displayAdView = new RhythmDisplayAdView(context, this.adUnit,
					DisplayAdPlacement.applaunch);
		} else {
			this.displayAdView = new RhythmDisplayAdView(context,
					AdUnit.interstitial, DisplayAdPlacement.applaunch);
		}
		this.displayAdView.enableVideoCache(true);

		if (ad.getCreativeType() != null) {
			this.displayAdView.setTargeting(ad.getCreativeType());
		}

		this.displayAdView.setAdEventListener(this.rhythmInterstitialListener);
		this.displayAdView.requestNewAd();

	}

	@Override
	public View requestNewAd(AdMarvelAdapterListener listener, Context context,
			AdMarvelAd ad, Map localExtraParameters, int backgroundColor, int textColor) {
		// When ad is null this stays null and null is returned, but the new listener is still
		// created and stored.
		RhythmDisplayAdView displayAdView = null;
		rhythmListener = new InternalRhythmListener(listener, ad);
		if (ad != null) {
			AdParameters.setAppId(ad.getPubId());
			AdParameters.setTestMode(ad.isTest());
			if (localExtraParameters != null) {
				String gender = (String) localExtraParameters.get("GENDER");
				if (gender != null && gender.length() > 0) {
					if (gender.toLowerCase().startsWith("m")) {
						AdParameters.setGender(AdParameters.Gender.male);
					} else if (gender.toLowerCase().startsWith("f")) {
						AdParameters.setGender(AdParameters.Gender.female);
					}
				}
			}

			// Inline views use the in-page placement and default to the banner unit; they fill the
			// parent's width and wrap their height.
			if (this.adUnit != null) {
				displayAdView = new RhythmDisplayAdView(context, this.adUnit,
						DisplayAdPlacement.inpage);
			} else {
				displayAdView = new RhythmDisplayAdView(context,
						AdUnit.banner, DisplayAdPlacement.inpage);
			}
			displayAdView.setBackgroundColor(backgroundColor);
			displayAdView.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

			displayAdView.setAdEventListener(rhythmListener);

			displayAdView.requestNewAd();
			// Only a weak handle is kept here; the caller receives the view itself.
			viewRef =  new WeakReference<RhythmDisplayAdView>(displayAdView);
		}
		return displayAdView;
	}

	@Override
	protected void resume(Activity activity, Map localExtraParameters) {

	}

	@Override
	protected void uninitialize(Activity activity, Map localExtraParameters) {

	}

}
