package com.qualara.sdk;

import android.net.Uri;

import com.qualara.sdk.display.RhythmDisplayAdView;

/**
 * A connector between an ad's creative and the SDK. The rhythm bridge and the MRAID and ORMMA
 * connectors name the same jobs differently; each name that a connector does not implement hands
 * on to the one it does, so a call under either name reaches every connector.
 */
public interface AdViewListener {

	/** The creative standards, each with its connector. */
	enum CompliantStandard {
		/**
		 * These ids are what a creative sends to name its standard; RhythmDisplayAdView matches
		 * them against CommandResult.standard.
		 */
		rhythm(0, RhythmWebBridge.class),
		rhythmLegacy(1, LegacyWebBridge.class),
		mraid(2, MraidConnector.class),
		ormma(3, OrmmaConnector.class);

		private final int standardId;
		private final Class<? extends AdViewListener> connector;

		CompliantStandard(int standardId, Class<? extends AdViewListener> connector) {
			this.standardId = standardId;
			this.connector = connector;
		}

		public int getStandardId() {
			return standardId;
		}

		/** The shared connector of this standard. */
		public AdViewListener get() {
			// One instance per connector class, shared by every ad view, so state that belongs to
			// one ad lives in the view passed to each call.
			return ServiceLocator.instance.get(connector);
		}
	}

	/** Whether this connector serves an ad with this markup. */
	default boolean shouldHandle(String adm, RhythmDisplayAdView adView) {
		// By default a connector serves every ad.
		return true;
	}

	default String getScriptName() {
		// Each pair forwards one way only, to a method that does nothing or returns a constant, so
		// overriding either name never loops.
		return getReadyEventName();
	}

	default String getReadyEventName() {
		return null;
	}

	default void injectBridgeScript(RhythmDisplayAdView adView) {
		injectRhythmScript(adView);
	}

	default void injectRhythmScript(RhythmDisplayAdView adView) {
	}

	default void injectReadyState(RhythmDisplayAdView adView) {
		notifyReady(adView);
	}

	default void notifyReady(RhythmDisplayAdView adView) {
	}

	default void onAdDisplayed(RhythmDisplayAdView adView) {
		notifyAdVisible(adView);
	}

	default void notifyAdVisible(RhythmDisplayAdView adView) {
	}

	default void injectStateChange(RhythmDisplayAdView adView) {
	}

	default void onAdClosed(RhythmDisplayAdView adView) {
		injectStateChange(adView);
	}

	/** The command's result, or null when this connector does not take the uri. */
	default CommandResult handleUri(Uri uri, RhythmDisplayAdView adView, String requestId, String adId) {
		// With neither name overridden, the result is null.
		return handleUrlCommand(uri, adView, requestId, adId);
	}

	default CommandResult handleUrlCommand(Uri uri, RhythmDisplayAdView adView, String requestId, String adId) {
		return null;
	}

	default boolean logJsMessage(String message, RhythmDisplayAdView adView) {
		return false;
	}
}
