/*
 * A FrameLayout holding a WebView with JavaScript on. requestNewAd asks AdServerClient for an ad;
 * the callback reads the body and posts showAd to the main looper, or posts a no-ad report. showAd
 * takes the request and ad ids from the markup, chooses connectors, loads the HTML, and counts an
 * inpage ad as displayed at once. Page navigations and process callbacks both go through
 * handleClick. mState, mDefaultParams, mCloseButton and mTakeover together track expand, hide and
 * takeover.
 */
package com.qualara.sdk.display;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import com.qualara.sdk.AdServedTracker;
import com.qualara.sdk.AdServerClient;
import com.qualara.sdk.AdViewListener;
import com.qualara.sdk.BackgroundExecutor;
import com.qualara.sdk.ClickHandler;
import com.qualara.sdk.CommandResult;
import com.qualara.sdk.LandingPageHostActivity;
import com.qualara.sdk.Logger;
import com.qualara.sdk.NoAdReason;
import com.qualara.sdk.util.Util;
import com.qualara.sdk.video.OverlayAdEventListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A display ad: asks the ad server for an ad of its unit and placement, shows the ad's HTML in a
 * web view with the connectors of the standards the creative speaks, passes the ad's clicks and
 * commands to ClickHandler (reporting the click to the server), opens web click-throughs in the
 * landing page, and expands, closes, hides and shows as the creative asks. An ad is acknowledged
 * to the server when it is shown.
 */
public class RhythmDisplayAdView extends FrameLayout {
	/**
	 * Captures the first data-request-id attribute value, e.g. data-request-id="r7" gives r7;
	 * without the attribute the id is null.
	 */
	private static final Pattern REQUEST_ID = Pattern.compile("data-request-id=\"([^\"]*)\"");
	private static final Pattern AD_ID = Pattern.compile("data-ad-id=\"([^\"]*)\"");

	public enum ViewState {
		DEFAULT, EXPANDED, HIDDEN
	}

	/** Where and how large an expanded ad is, in density-independent pixels; 0 is the whole parent. */
	public static class ExpandBounds {
		public int x;
		public int y;
		public int width;
		public int height;
	}

	/** ORMMA's close options of an expand: whether the creative draws its own close button. */
	public static class CloseListener {
		public boolean useCustomClose;

		public static CloseListener parse(Uri uri) {
			CloseListener listener = new CloseListener();
			// Either parameter name counts, and "true" is matched in any case; anything else, or
			// nothing, means the SDK draws the close button.
			listener.useCustomClose = "true".equalsIgnoreCase(uri.getQueryParameter("useCustomClose"))
					|| "true".equalsIgnoreCase(uri.getQueryParameter("useclose"));
			return listener;
		}
	}

	/** MRAID's expand properties: custom close and modality. */
	public static class MraidUriParser {
		public boolean useCustomClose;
		/**
		 * Modal by default; only an explicit isModal changes it, so isModal=false or isModal=yes
		 * both give false.
		 */
		public boolean isModal = true;

		public static MraidUriParser parse(Uri uri) {
			MraidUriParser parser = new MraidUriParser();
			parser.useCustomClose = "true".equalsIgnoreCase(uri.getQueryParameter("useCustomClose"));
			if (uri.getQueryParameter("isModal") != null) {
				parser.isModal = "true".equalsIgnoreCase(uri.getQueryParameter("isModal"));
			}
			return parser;
		}
	}

	/**
	 * Bound to the main looper, so work from other threads can be posted to run on the UI thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final AdUnit mAdUnit;
	private final DisplayAdPlacement mPlacement;
	private final WebView mWebView;
	/**
	 * The connectors of the current ad: rebuilt by showAd, extended by handleClick, and handed out
	 * live by getAPIConnectors.
	 */
	private final List<AdViewListener> mConnectors = new ArrayList<AdViewListener>();
	/**
	 * Never null, because setAdEventListener swaps null for an empty adapter.
	 */
	private AdEventListener mListener = new AdEventAdapter();
	private AdServerClient mClient;
	private String mTargeting;
	private boolean mVideoCache;
	private ViewState mState = ViewState.DEFAULT;
	private ViewGroup.LayoutParams mDefaultParams;
	private Dialog mTakeover;
	private Button mCloseButton;
	private String mRequestId;
	private String mAdId;
	/**
	 * Reset for each new ad and set at its first acknowledgement, so the server hears of each ad
	 * once.
	 */
	private boolean mAcknowledged;

	public RhythmDisplayAdView(Context context, AdUnit adUnit, DisplayAdPlacement placement) {
		super(context);
		mAdUnit = adUnit;
		mPlacement = placement;
		mWebView = new WebView(context);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setBackgroundColor(Color.TRANSPARENT);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true keeps the WebView from loading the url itself; every navigation
				// becomes a click or command.
				handleClick(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Runs on every finished page load, so a reload injects the scripts and ready
				// state again.
				for (AdViewListener connector : mConnectors) {
					connector.injectBridgeScript(RhythmDisplayAdView.this);
					connector.injectReadyState(RhythmDisplayAdView.this);
				}
			}
		});
		Util.setProcessCallback(mWebView, new Util.ProcessCallback() {
			@Override
			public void process(final String url) {
				// Posted to the main looper so that handleClick runs on the UI thread, whatever
				// thread the callback comes from.
				mHandler.post(new Runnable() {
					public void run() {
						handleClick(url);
					}
				});
			}
		});
		// The width fills the parent, and the height is the unit's height turned into pixels: a
		// banner's 50 dp at density 2.0 is 100 px.
		addView(mWebView, new LayoutParams(LayoutParams.MATCH_PARENT, dp(adUnit.height)));
	}

	private int dp(int value) {
		// Rounded to the nearest pixel, e.g. 50 dp at density 1.5 gives 75 px.
		return Math.round(value * getResources().getDisplayMetrics().density);
	}

	public void setAdEventListener(AdEventListener listener) {
		mListener = listener == null ? new AdEventAdapter() : listener;
	}

	/** The targeting tag sent with the request. */
	public void setTargeting(String targeting) {
		mTargeting = targeting;
	}

	public void enableVideoCache(boolean enabled) {
		mVideoCache = enabled;
	}

	public ViewState getState() {
		return mState;
	}

	public List<AdViewListener> getAPIConnectors() {
		return mConnectors;
	}

	public int getAdWidth() {
		return mAdUnit.width;
	}

	public int getAdHeight() {
		return mAdUnit.height;
	}

	public void injectJavascript(String script) {
		Util.executeJavaScript(mWebView, script);
	}

	/** Asks the ad server for an ad; the listener hears of the request, then the ad or why none came. */
	public void requestNewAd() {
		// The client is made lazily on the first request and kept for later requests and for
		// reporting clicks.
		mListener.onWillRequestAd(this);
		if (mClient == null) {
			mClient = new AdServerClient(getContext());
		}
		mClient.requestAd(new AdServerClient.AdRequestCallback() {
			private AdServerClient.ResponseFormat mFormat;

			public String getTargetTag() {
				return mTargeting;
			}

			public String getAdType() {
				return mAdUnit.name();
			}

			public String getExtraParams() {
				// For a banner inpage with the video cache on, this gives
				// "&w=320&h=50&p=inpage&vc=1".
				return "&w=" + mAdUnit.width + "&h=" + mAdUnit.height + "&p=" + mPlacement.name() + (mVideoCache ? "&vc=1" : "");
			}

			public void setResponseFormat(AdServerClient.ResponseFormat format) {
				mFormat = format;
			}

			public String getUserAgent() {
				return mWebView.getSettings().getUserAgentString();
			}

			public void onInvalidAppId() {
				noAd(NoAdReason.ERROR_INVALID_APPID);
			}

			public boolean isNoAdRequested() {
				return false;
			}

			public String getNoAdValue() {
				return null;
			}

			public void onError(AdServerClient.AdError error) {
				// Only AdError.noAd maps to NoAdReason.noAd; every other error is reported as the
				// generic error.
				noAd(error == AdServerClient.AdError.noAd ? NoAdReason.noAd : NoAdReason.error);
			}

			public void onContent(InputStream stream) {
				final String content;
				try {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					// Reads until read returns 0 or -1. Decoding happens only after the whole
					// stream is in, so a UTF-8 character split between buffers stays whole.
					for (int n; (n = stream.read(buffer)) > 0;) {
						bytes.write(buffer, 0, n);
					}
					content = bytes.toString("UTF-8");
				} catch (Exception e) {
					Logger.debug(e, "reading the ad failed");
					noAd(NoAdReason.ERROR_IO);
					return;
				}
				// mFormat holds what setResponseFormat stored; if it never ran, it stays null and
				// the ad is refused like any non-html reply.
				if (mFormat != AdServerClient.ResponseFormat.html) {
					Logger.warn("a display ad must be html, got %s", mFormat);
					noAd(NoAdReason.error);
					return;
				}
				// showAd touches the WebView, so it must run on the UI thread.
				mHandler.post(new Runnable() {
					public void run() {
						showAd(content);
					}
				});
			}
		});
	}

	private void noAd(final NoAdReason reason) {
		mHandler.post(new Runnable() {
			public void run() {
				mListener.onNoAdReceived(RhythmDisplayAdView.this, reason);
			}
		});
	}

	private void showAd(String html) {
		Matcher requestId = REQUEST_ID.matcher(html);
		Matcher adId = AD_ID.matcher(html);
		mRequestId = requestId.find() ? requestId.group(1) : null;
		mAdId = adId.find() ? adId.group(1) : null;
		// Each ad starts out unacknowledged, so displayed can report it to the server.
		mAcknowledged = false;
		mConnectors.clear();
		// Every standard's shared connector from ServiceLocator is asked in turn, so one connector
		// object serves every view.
		for (AdViewListener.CompliantStandard standard : AdViewListener.CompliantStandard.values()) {
			AdViewListener connector = standard.get();
			if (connector.shouldHandle(html, this)) {
				mConnectors.add(connector);
			}
		}
		// Loading is asynchronous; connector scripts are injected later, in onPageFinished.
		mWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
		mListener.onAdReceived(this);
		mListener.onAdReady(this, AdStatus.newAd);
		// An inpage ad counts as shown as soon as it loads; an applaunch ad waits for
		// showAsTakeover or show.
		if (mPlacement == DisplayAdPlacement.inpage) {
			displayed();
		}
	}

	/** The ad is in front of the person: connectors and the server are told, once per ad. */
	private void displayed() {
		// Connectors are told on every call, while the server hears only once per ad, and only
		// when the markup carried a request id.
		for (AdViewListener connector : mConnectors) {
			connector.onAdDisplayed(this);
		}
		if (!mAcknowledged && mRequestId != null) {
			mAcknowledged = true;
			// The acknowledgement request runs on the background executor, off the UI thread.
			BackgroundExecutor.instance.execute(new AdServedTracker.ServedRunnable(new AdServedTracker(getContext()), mRequestId, mAdId));
		}
	}

	private void handleClick(String url) {
		CommandResult result = ClickHandler.handleClick(url, getContext(), this, mRequestId, mAdId);
		// An adConnector result only attaches the declared standard's connector, matched by id.
		// The contains check keeps a connector from being added or injected twice, and no click is
		// reported.
		if (result.eventType == ClickHandler.ClickEventType.adConnector) {
			// the creative names the standard it speaks: attach that standard's connector
			for (AdViewListener.CompliantStandard standard : AdViewListener.CompliantStandard.values()) {
				if (standard.getStandardId() == result.standard && !mConnectors.contains(standard.get())) {
					mConnectors.add(standard.get());
					standard.get().injectBridgeScript(this);
					standard.get().injectReadyState(this);
				}
			}
			return;
		}
		// Only user-initiated event types reach the listener and the server; a null event type
		// skips this step and the landing page.
		if (result.eventType != null && result.eventType.getUserInitiated()) {
			mListener.onAdClick(this, url);
			mClient.reportClick(mRequestId, mAdId, result.eventType, result.label, null);
		}
		// The parent check keeps a video view that is already placed from being added a second
		// time.
		if (result.videoView != null && result.videoView.getParent() == null) {
			// a video that is not full screen plays inside the ad
			addView(result.videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		if (result.eventType == ClickHandler.ClickEventType.clickUrl) {
			// ClickHandler's url takes precedence over the clicked one. Targets starting with
			// "http", including https, open in the landing page; others, such as a tel: url, go to
			// openBrowser2.
			String target = result.url != null ? result.url : url;
			if (target.startsWith("http")) {
				openLandingPage(target);
			} else {
				ClickHandler.openBrowser2(result, getContext(), target);
			}
		}
	}

	/** Opens a click-through in the landing page; the listener hears it open and close. */
	private void openLandingPage(String url) {
		// didPresent is called as soon as startActivity returns, not when the page is on screen.
		mListener.willPresentLandingPageView(this);
		LandingPageHostActivity.open(getContext(), url, new OverlayAdEventListener() {
			public void willDismissLandingPageView() {
				mListener.willDismissLandingPageView(RhythmDisplayAdView.this);
			}

			public void didDismissLandingPageView() {
				mListener.didDismissLandingPageView(RhythmDisplayAdView.this);
			}
		});
		mListener.didPresentLandingPageView(this);
	}

	/** Shows the ad over the whole screen, closable with its close button or back. */
	public void showAsTakeover() {
		// A second call while the dialog is up does nothing.
		if (mTakeover != null) return;
		// A view can have only one parent, so the ad leaves its place before joining the dialog's
		// frame.
		if (getParent() instanceof ViewGroup) {
			((ViewGroup) getParent()).removeView(this);
		}
		mListener.willPresentLandingPageView(this);
		mTakeover = new Dialog(getContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		FrameLayout frame = new FrameLayout(getContext());
		frame.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// In the takeover, the web view fills the screen instead of the unit's height.
		mWebView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		Button close = new Button(getContext());
		close.setText("Close");
		close.setOnClickListener(new OnClickListener() {
			public void onClick(android.view.View v) {
				close();
			}
		});
		frame.addView(close, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, android.view.Gravity.TOP | android.view.Gravity.RIGHT));
		mTakeover.setContentView(frame);
		// Runs for the close button, for back, and for close(). It clears mTakeover so a later
		// takeover can start, and then tells the connectors the ad closed.
		mTakeover.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				mTakeover = null;
				for (AdViewListener connector : mConnectors) {
					connector.onAdClosed(RhythmDisplayAdView.this);
				}
				mListener.didDismissLandingPageView(RhythmDisplayAdView.this);
			}
		});
		mTakeover.show();
		mListener.didPresentLandingPageView(this);
		// Showing the takeover counts as displaying the ad.
		displayed();
	}

	/** Closes the takeover, or brings an expanded ad back to its place. */
	public void close() {
		// An open takeover is closed first, whatever mState is.
		if (mTakeover != null) {
			mListener.willDismissLandingPageView(this);
			mTakeover.dismiss();
			return;
		}
		// Closing a DEFAULT or HIDDEN ad does nothing.
		if (mState != ViewState.EXPANDED) return;
		mListener.adWillCollapse(this);
		// Without saved params, falls back to full width and content height.
		setLayoutParams(mDefaultParams != null ? mDefaultParams
				: new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		removeView(mCloseButton);
		mCloseButton = null;
		mState = ViewState.DEFAULT;
		for (AdViewListener connector : mConnectors) {
			connector.onAdClosed(this);
		}
		mListener.adDidCollapse(this);
	}

	public void hide() {
		// Neither the listener nor the connectors hear of hiding.
		mState = ViewState.HIDDEN;
		setVisibility(GONE);
	}

	public void show() {
		mState = ViewState.DEFAULT;
		setVisibility(VISIBLE);
		// Making the ad visible counts as displaying it, so an ad that was never acknowledged is
		// acknowledged now.
		displayed();
	}

	/** Expands over the given bounds (the whole parent without them); a close button unless the creative draws its own. */
	public void expand(ExpandBounds bounds, CloseListener listener) {
		// A null listener, or useCustomClose false, gives the SDK's close button.
		expandTo(bounds, listener == null || !listener.useCustomClose);
	}

	public void mraidExpand(ExpandBounds bounds, MraidUriParser parser) {
		expandTo(bounds, parser == null || !parser.useCustomClose);
	}

	/** Layout params of the same class as the given ones, so that the parent accepts them. */
	private static MarginLayoutParams sameKindAs(ViewGroup.LayoutParams source) {
		try {
			// Copies through the parent's own LayoutParams class, keeping its gravity or rules. If
			// that class has no such constructor, or is not a MarginLayoutParams, the exception,
			// including the cast's, leads to full-size FrameLayout params.
			return (MarginLayoutParams) source.getClass().getConstructor(ViewGroup.LayoutParams.class).newInstance(source);
		} catch (Exception e) {
			return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		}
	}

	private void expandTo(ExpandBounds bounds, boolean closeButton) {
		mListener.adWillExpand(this);
		// Saved so that close can put the ad back where it was.
		mDefaultParams = getLayoutParams();
		MarginLayoutParams params = sameKindAs(mDefaultParams);
		// A null or non-positive size means the whole parent; a width of 300 dp at density 2.0
		// becomes 600 px.
		params.width = bounds == null || bounds.width <= 0 ? LayoutParams.MATCH_PARENT : dp(bounds.width);
		params.height = bounds == null || bounds.height <= 0 ? LayoutParams.MATCH_PARENT : dp(bounds.height);
		if (bounds != null) {
			// Offsets come from bounds only; x = 10 at density 2.0 is a 20 px left margin.
			params.leftMargin = dp(bounds.x);
			params.topMargin = dp(bounds.y);
		}
		setLayoutParams(params);
		if (closeButton) {
			mCloseButton = new Button(getContext());
			mCloseButton.setText("Close");
			mCloseButton.setOnClickListener(new OnClickListener() {
				public void onClick(android.view.View v) {
					close();
				}
			});
			addView(mCloseButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
					android.view.Gravity.TOP | android.view.Gravity.RIGHT));
		}
		// The state is set before connectors are injected, so getState reports EXPANDED to them.
		mState = ViewState.EXPANDED;
		for (AdViewListener connector : mConnectors) {
			connector.injectStateChange(this);
		}
		mListener.adDidExpand(this);
	}
}
