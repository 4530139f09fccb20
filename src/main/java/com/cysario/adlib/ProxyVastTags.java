/*
 * Serves a video ad by loading a VAST request URL into a JavaScript-enabled WebView, which acts as
 * the proxied view. requestAd logs and broadcasts the request, builds the query string with
 * addParam from app and device fields, and loads it. When the page finishes, the web view client
 * stamps the placement and resumes the parent AdView unless the placement is paused. The chrome
 * client answers script dialogs, storage quota and location prompts without user interaction.
 * Interstitials are not supported, and the WebView exists only when the three-argument constructor
 * is used.
 */
package com.cysario.adlib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

@SuppressLint("SetJavaScriptEnabled")
public class ProxyVastTags extends BaseAdProxy {
	/**
	 * Counted only by the three-argument constructor, giving tags such as "ProxyVastTags-2".
	 */
	private static int instanceId = 0;

	private String _tag;
	@Override
	protected String TAG() {
		if (_tag == null) {
			_tag = "ProxyVastTags-" + instanceId;
		}
		return _tag;
	}

	/**
	 * Null for an instance built with the Activity constructor and after destroy.
	 */
	private WebView mAdView;

	@SuppressLint("InlinedApi")
	public ProxyVastTags(Context context, AdPlacement adPlacement, AdView parent) {
		super(context, adPlacement, parent);

		// increment the instance id, and name the tag after it now
		instanceId++;
		this.TAG();

		// create the localWebView
		this.mAdView = new localWebView(context);

		// set webview/js plugin state
		this.mAdView.setFocusable(false);
		this.mAdView.setFocusableInTouchMode(false);
		// Scripts, DOM storage, app cache and databases are enabled for the loaded ad content;
		// plugins load on demand.
		this.mAdView.getSettings().setJavaScriptEnabled(true);
		this.mAdView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
		this.mAdView.getSettings().setDomStorageEnabled(true);
		this.mAdView.getSettings().setAppCacheEnabled(true);
		this.mAdView.getSettings().setDatabaseEnabled(true);

		// The clients below decide navigation, completion handling and how script dialogs and
		// permissions are answered.
		this.mAdView.setWebViewClient(new MyWebViewClient());
		this.mAdView.setWebChromeClient(new MyWebChromeClient());
	}

	public ProxyVastTags(Activity caller, AdPlacement adPlacement) {
		super(caller, adPlacement);
	}

	@Override
	public View getProxiedView() {
		return this.mAdView;
	}

	@Override
	public void startActivity(Activity caller) { }

	@Override
	public void stopActivity(Activity caller) { }

	@Override
	public void destroy() {
		Diagnostics.d(this.TAG(), "destroy");

		if (this.mAdView != null) {
			// release the web view, once it is out of the view tree
			if (this.mAdView.getParent() instanceof ViewGroup)
				((ViewGroup) this.mAdView.getParent()).removeView(this.mAdView);
			this.mAdView.destroy();
			// Nulling lets invalidate skip the destroyed view.
			this.mAdView = null;
		}
	}

	@Override
	public void invalidate() {
		if (this.mAdView != null) {
			// invalidate the web view
			this.mAdView.invalidate();
		}
	}

	@Override
	public void requestAd(HashMap<String, Object> targetParams) {
		Diagnostics.d(this.TAG(), "requestAd");

		// Everything runs in one try so that any Throwable while building or loading is logged
		// instead of reaching the caller.
		try {
			if (Diagnostics.getInstance().isEnabled(Log.INFO)) {
				Diagnostics.d(this.TAG(), "siteid=" + this.mAdPlacement.getSiteid());
			}

			this.logTargetParams(targetParams);

			// broadcast that we've requested an ad
			this.mAdPlacement.sendBroadcast(getContext(), "com.cysario.adlib.adview.requested", null);

			SendAdUsage.trackEvent(getContext(), this.mAdPlacement, "request", targetParams, null);

			// vast
			StringBuilder url = new StringBuilder("https://search.spotxchange.com/vast/2.00/76383?VPI=MP4");

			addParam(url, "app[id]", "12345");
			addParam(url, "app[name]", Preferences.getSimplePref(this.getContext(), "ads-product-name", ""));
			addParam(url, "app[version]", Utils.getVersionName(getContext()));
			addParam(url, "app[dpidsha1]", Utils.getAndroidId(this.getContext()));
			addParam(url, "device[dnt]", "0");
			addParam(url, "device[connectiontype]", "0");
			addParam(url, "app[didsha1]", Utils.getDeviceId(this.getContext()));
			addParam(url, "device[os]", "android");
			addParam(url, "device[osv]", android.os.Build.VERSION.RELEASE);
			addParam(url, "device[make]", android.os.Build.MANUFACTURER);
			addParam(url, "device[model]", android.os.Build.MODEL);
			addParam(url, "device[devicetype]", "1");

			Diagnostics.e(this.TAG(), "url=" + url.toString());

			// load the vast url
			this.mAdView.loadUrl(url.toString());
		} catch (Throwable t) {
			Diagnostics.e(TAG(), t);
		}
	}

	@Override
	public void requestInterstitial(Activity caller, HashMap<String, Object> targetParams) {
		Diagnostics.d(this.TAG(), "requestInterstitial");
	}

	// interstitials are not supported
	@Override
	public boolean isInterstitialReady() {
		return false;
	}

	// interstitials are not supported
	@Override
	public void displayInterstitial(Activity caller) { }

	/**
	 * Hands itself to AdActivity.onPauseWebview just before the WebView leaves its window.
	 */
	class localWebView extends WebView {
		public localWebView(Context context) {
			super(context);
		}

		@Override
		protected void onDetachedFromWindow() {
			AdActivity.onPauseWebview(this);
	    	super.onDetachedFromWindow();
	    }
	}

	/*
	 * MyWebViewClient
	 */
	class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (Diagnostics.getInstance().isEnabled(Log.INFO)) {
				Diagnostics.d(TAG(), "shouldOverrideUrlLoading, url=" + url);
			}

			// Returning false lets the WebView load every navigation itself.
			return false;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (Diagnostics.getInstance().isEnabled(Log.INFO)) {
				Diagnostics.d(TAG(), "onPageStarted, url=" + url);
			}

			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if (Diagnostics.getInstance().isEnabled(Log.INFO)) {
				Diagnostics.d(TAG(), "onPageFinished, url=" + url);
			}

			try {
				// A paused placement ignores the finished page; returning here also skips the
				// super call.
				if (mAdPlacement.ispaused()) {
					if (Diagnostics.getInstance().isEnabled(Log.INFO)) {
						Diagnostics.e(TAG(), "isPaused=true, ignoring ad");
					}
					return;
				}

				// Stamps the load time, then lets the parent resume and show the view.
				mAdPlacement.setTimestamp(System.currentTimeMillis());

				mAdViewParent.resumeAdView(true);
			} catch (Throwable t) {
				Diagnostics.e(TAG(), t);
			}

			super.onPageFinished(view, url);
		}
	}

	/*
	 * MyWebChromeClient
	 */
	class MyWebChromeClient extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			if (Diagnostics.getInstance().isEnabled(Log.INFO)) {
				Diagnostics.d(TAG(), "onExceededDatabaseQuota");
			}

			// Requests under 10 MiB (10485760 bytes) are granted at the estimated size; larger
			// ones keep the current quota.
			if (estimatedSize < 1024*1024*10) {
				if (Diagnostics.getInstance().isEnabled(Log.INFO)) {
					Diagnostics.d(TAG(), "MyWebChromeClient - update quota to estimatedSize=" + estimatedSize);
				}

				quotaUpdater.updateQuota(estimatedSize);
			} else {
				Diagnostics.w(TAG(), "MyWebChromeClient - quota exceeded");
				quotaUpdater.updateQuota(currentQuota);
			}
		}

		@Override
		public boolean onJsAlert(WebView view, String url, final String message, JsResult result) {
			// Script dialogs never reach the user: alerts are confirmed, confirm and prompt are
			// cancelled, and returning true stops the default dialog.
			result.confirm();
			return true;
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, final String message, JsResult result) {
			result.cancel();
			return true;
		}

		@Override
		public boolean onJsPrompt(WebView view, String url, final String message, final String defaultValue, JsPromptResult result) {
			result.cancel();
			return true;
		}

	    @Override
	    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			// Location is denied to every origin, and the false retain flag keeps the answer from
			// being remembered.
			callback.invoke(origin, false, false);
	    }
	}

	protected void addParam(StringBuilder sb, String pname, String pvalue) {
		// Adds '&' unless the builder is empty or ends with '?', e.g. "...?VPI=MP4" followed by
		// app[id] gives "...?VPI=MP4&app[id]=12345".
		if (sb.length() > 0 && sb.charAt(sb.length()-1) != '?') {
			sb.append("&");
		}

		sb.append(pname);
		sb.append("=");

		try {
			// Only the value is URL-encoded, so a name like "app[id]" keeps its brackets while a
			// value "My App" becomes "My+App"; if the encoding is rejected, the name and "=" stay
			// with no value.
			sb.append(URLEncoder.encode(pvalue, "UTF8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
}
