/*
 * Shows an HTML ad fetched from a server inside a WebView that this proxy owns. The first
 * constructor configures the WebView and its two clients. requestAd logs the request, broadcasts
 * and tracks it, and runs an AdRequest on a new thread; AdRequest turns the target map into URL
 * and POST text and decodes the reply. Each touch of the WebView or the parent view is posted to
 * the parent view, which puts it on the UI thread. A finished page resumes the parent view; a
 * failed request either asks for a rollover ad or reports the failure.
 */
package com.cysario.adlib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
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

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.GZIPInputStream;

public class ProxyPsmAdServer extends BaseAdProxy {
	/**
	 * Built lazily from the static instanceId, which every instance shares and which only the
	 * Context constructor increments.
	 */
	private String _tag;
	private static int instanceId = 0;

	@Override
	protected String TAG() {
		// The Context constructor increments instanceId before calling TAG(), so its first
		// instance is tagged "ProxyPsmAdServer-1" and keeps that tag when later instances are
		// built.
		if (_tag == null) {
			_tag = "ProxyPsmAdServer-" + instanceId;
		}
		return _tag;
	}
	/**
	 * Set to null by destroy; invalidate and the posted page loader check for null before using
	 * it.
	 */
	private WebView mAdView;
	
	@SuppressLint({ "InlinedApi", "SetJavaScriptEnabled" })
	public ProxyPsmAdServer(Context context, AdPlacement adPlacement, AdView viewParent) {
		super(context, adPlacement, viewParent);
		instanceId++;
		TAG(); // names the tag after this instance's number
		// localWebView is used so that detaching the view from its window also pauses the web
		// view.
		mAdView = new localWebView(context);
		mAdView.setFocusable(false);
		mAdView.setFocusableInTouchMode(false);
		// Scripts, DOM storage, app cache and database storage are switched on because the ad HTML
		// is loaded and run in this view.
		mAdView.getSettings().setJavaScriptEnabled(true);
		mAdView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
		mAdView.getSettings().setDomStorageEnabled(true);
		mAdView.getSettings().setAppCacheEnabled(true);
		mAdView.getSettings().setDatabaseEnabled(true);
		mAdView.setWebViewClient(new MyWebViewClient());
		mAdView.setWebChromeClient(new MyWebChromeClient());
	}
	
	class localWebView extends WebView {
		public localWebView(Context context) {
			super(context);
		}

		@Override
		protected void onDetachedFromWindow() {
			// The web view is paused before the framework finishes its own detach handling.
			AdActivity.onPauseWebview(this);
			super.onDetachedFromWindow();
		}
	}

	public ProxyPsmAdServer(Activity activity, AdPlacement adPlacement) {
		super(activity, adPlacement);
	}

	@Override
	public View getProxiedView() {
		return mAdView;
	}

	@Override
	public void startActivity(Activity activity) {
		
	}

	@Override
	public void stopActivity(Activity activity) {
		
	}

	@Override
	public void destroy() {
		Diagnostics.d(TAG(), "destroy");
		if (mAdView != null) {
			// a web view is destroyed once it is out of the view tree
			if (mAdView.getParent() instanceof ViewGroup)
				((ViewGroup) mAdView.getParent()).removeView(mAdView);
			mAdView.destroy();
			// Clearing the field makes any later destroy or invalidate call, and any response that
			// arrives afterwards, skip the view.
			mAdView = null;
		}
		
	}

	@Override
	public void invalidate() {
		if (mAdView != null) {
			mAdView.invalidate();
		}		
	}

	@Override
	public void requestAd(HashMap<String, Object> params) {
		Diagnostics.d(TAG(), "requestAd");
		try {
			if (Diagnostics.getInstance().isEnabled(Log.INFO))
				Diagnostics.d(TAG(), "siteid=" + mAdPlacement.getSiteid());
			
			logTargetParams(params);
			
			mAdPlacement.sendBroadcast(getContext(), "com.cysario.adlib.adview.requested", null);
						
			SendAdUsage.trackEvent(getContext(), mAdPlacement, "request", params, null);

			// The network work runs on its own thread; the catch below sees only failures that
			// happen before the thread starts.
			new Thread(new AdRequest(params)).start();
		} catch (Throwable e) {
			Diagnostics.e(TAG(), e);
		}
	}

	@Override
	public void requestInterstitial(Activity activity,
			HashMap<String, Object> targetParams) {
		
	}

	@Override
	public boolean isInterstitialReady() {
		return false;
	}

	@Override
	public void displayInterstitial(Activity activity) {
		
	}
	
	/**
	 * readLine drops line terminators, so the lines "a" and "b" come back joined as "ab".
	 */
	private static String readAll(final BufferedReader rd) throws IOException {
		final StringBuilder sb = new StringBuilder();
		while (true) {
			final String inputLine = rd.readLine();
			if (inputLine == null)
				break;
			sb.append(inputLine);
		}
		return sb.toString();
	}

	class AdRequest extends ServerBase {
		protected String TAG() {
			return "AdRequest";
		}
		/**
		 * Filled from the last ADSIZES entry that contains an 'x'. For example, "320x50, 300x250"
		 * gives width "300" and height "250".
		 */
		String adwidth = null;
		String adheight = null;
		String params;

		/**
		 * If ADSIZES holds a non-String, the cast throws and the catch logs it; params has already
		 * been built by then.
		 */
		public AdRequest(HashMap<String, Object> targetParams) {
			mZeroBytesAllowed = false;
			try {
				StringBuilder sb = new StringBuilder();
				Set<String> set = targetParams.keySet();
				Iterator<String> itr = set.iterator();
				while (itr.hasNext()) {
					String key = itr.next();
					Object item = targetParams.get(key);
					
					// Null values are skipped. Keys are written as they are, while values have
					// backslashes and quotes escaped, so key ZIP with value a"b becomes
					// ZIP:"a\"b". Pairs follow HashMap iteration order.
					if (item != null) {
						if (sb.length() > 0) {
							sb.append(", ");
						}
						sb.append(key);
						sb.append(":\"");
						sb.append(item.toString().replace("\\", "\\\\").replace("\"", "\\\""));
						sb.append("\"");
					}
				}
				
				// params stays null when no value was non-null, so ConstructPOST leaves out the
				// target list.
				if (sb.length() > 0) {
					params = sb.toString();
				}
				
				if (targetParams.containsKey("ADSIZES")) {
					String[] arraysizes = ((String)targetParams.get("ADSIZES")).split(",");
					for (String size : arraysizes) {
						size = size.trim();
						int idx = size.indexOf('x');
						if (idx != -1) {
							adwidth = size.substring(0, idx);
							adheight = size.substring(idx+1);
						}
					}
				}
				
			} catch (Exception e) {
				Diagnostics.e(TAG(), e);
			}
		}
		
		@Override
		protected String ConstructURL() {
	          return  "https://adserver.example/";

		}

		@Override
		protected String ConstructPOST() {			
			// Keys are written without quotes and every value is wrapped in double quotes, for
			// example {ola_id:"x", device_id:"y", ...}.
			StringBuilder postdata = new StringBuilder();
			postdata.append("{"); // start
			
			// An empty ola_id preference falls back to the ads-product-name preference; if both
			// are empty, an empty string is sent.
			String olaId = Preferences.getSimplePref(getContext(), "ola_id", "");
			if (olaId.length() == 0) {
				olaId = Preferences.getSimplePref(getContext(), "ads-product-name", "");
			}
			postdata.append("ola_id:\"");
			postdata.append(olaId);
			postdata.append("\"");
			
			// mss_id is sent only when a consumer id is stored.
			if (Preferences.getMobileConsumerId(getContext()).length() > 0) {
				postdata.append(", mss_id:\"");
				postdata.append(Preferences.getMobileConsumerId(getContext()));
				postdata.append("\"");
			}
			
			postdata.append(", device_id:\"");
			postdata.append(Utils.getAndroidId(getContext()));
			postdata.append("\"");
			
			postdata.append(", placement:\"");
			postdata.append(mAdPlacement.getID());
			postdata.append("\"");
			
			postdata.append(", pubid:\"");
			postdata.append(mAdPlacement.getPubid());
			postdata.append("\"");
			
			postdata.append(", siteid:\"");
			postdata.append(mAdPlacement.getSiteid());
			postdata.append("\"");
			
			postdata.append(", screen_width:\"");
			postdata.append(Utils.getScreenWidth());
			postdata.append("\"");
			
			postdata.append(", screen_height:\"");
			postdata.append(Utils.getScreenHeight());
			postdata.append("\"");
			
			// The ad sizes are sent only when ADSIZES produced a size.
			if (adwidth != null) {
				postdata.append(", ad_width:\"");
				postdata.append(adwidth);
				postdata.append("\"");
			}
			
			if (adheight != null) {
				postdata.append(", ad_height:\"");
				postdata.append(adheight);
				postdata.append("\"");
			}
			
			if (params != null) {
				postdata.append(", target:[");
				postdata.append(params);
				postdata.append("]");
			}
			
			postdata.append("}"); // end
			
			return postdata.toString();
		}

		@Override
		public boolean ProcessResponse() throws EOFException {
			try {
				// The raw reply is gunzipped only when the response was flagged as gzipped.
				final ByteArrayInputStream stm = new ByteArrayInputStream(data);  
				InputStream is = null;
				if (mResponseGzipped) {
					is = new GZIPInputStream(stm);
				} else {
					is = stm;
				}
				final BufferedReader rd = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
				mResponse = readAll(rd);
				rd.close();
				// An empty reply loads nothing yet still returns true, so no failure is reported
				// for it.
				if ((mResponse != null) && (mResponse.length() > 0)) {
					// The load is posted to the parent view because the WebView must be used on
					// the UI thread.
					mAdViewParent.post(new Runnable() {
						public void run() {
							// the proxy may have been destroyed before the response arrived
							if (mAdView != null)
								mAdView.loadData(mResponse, "text/html", "UTF-8");
						}
					});				
				}
			} catch (Throwable e) {
				Diagnostics.e(TAG(), e);
				// Any decode error becomes the failure message, then the failure path runs and the
				// method returns false.
				mResponse = e.toString();
				ProcessFailure();
				return false;
			}
			
			return true;
		}

		@Override
		public void ProcessFailure() {
			Diagnostics.w(TAG(), "onError (" + mResponseCode + ") " + mResponse);		
			
			// This local shadows the AdRequest field of the same name. It carries the error
			// message only when there is one.
			HashMap<String, Object> params = null;
			
			if (mResponse != null) {
				params = new HashMap<String, Object>();
				params.put("1l-error-message", mResponse);
			}
			mAdPlacement.sendBroadcast(getContext(), "com.cysario.adlib.adview.request.failed", params);
			mAdViewParent.post(new Runnable() {
				public void run() {			
					// With a rollover id the placement requests another ad, unless it is paused;
					// without one, the parent gets the response code and message.
					if (mAdPlacement.getRolloverId() != null) {
						if (mAdPlacement.ispaused()) {
							if (Diagnostics.getInstance().isEnabled(Log.INFO))
								Diagnostics.e(TAG(), "isPaused=true, do not request rollover ad");
						} else {
							mAdViewParent.requestAd(false);
						}
					} else {					
						mAdViewParent.requestFailed(mResponseCode, mResponse);
					}
				}
			});
		}
		
	}
	
	class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (Diagnostics.getInstance().isEnabled(Log.INFO))
				Diagnostics.d(TAG(), "shouldOverrideUrlLoading, url=" + url);
            // Returning false lets the WebView load every URL itself.
            return false;
        }
        
        @Override
        public void onPageStarted (WebView view, String url, Bitmap favicon) {
			if (Diagnostics.getInstance().isEnabled(Log.INFO))
				Diagnostics.d(TAG(), "onPageStarted, url=" + url);
        	super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
			if (Diagnostics.getInstance().isEnabled(Log.INFO))
				Diagnostics.d(TAG(), "onPageFinished, url=" + url);
			try {
				// A page that finishes while the placement is paused does not update the timestamp
				// or resume the view.
				if (mAdPlacement.ispaused()) {
					if (Diagnostics.getInstance().isEnabled(Log.INFO))
						Diagnostics.e(TAG(), "isPaused=true, ignoring ad");
				    return;
				}
				
				mAdPlacement.setTimestamp(System.currentTimeMillis());
				mAdViewParent.resumeAdView(true);
			} catch (Throwable e) {
				Diagnostics.e(TAG(), e);
			}
	        super.onPageFinished(view, url);
        }
	}
	
	class MyWebChromeClient extends WebChromeClient
	{
		  @Override
		  public void onGeolocationPermissionsShowPrompt(String origin,
		            GeolocationPermissions.Callback callback) {
	        // Every geolocation request is denied, and the denial is not remembered.
	        callback.invoke(origin, false, false); // invoke(String origin, boolean allow, boolean remember)
		  }
		  
		  @Override
		  public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			// Alerts are confirmed without showing any dialog.
			result.confirm();
			return true;
		  }
		  
		  @Override
		  public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
			  // Cancelling makes the script's confirm() return false and its prompt() return null,
			  // again with no dialog shown.
			  result.cancel();
			  return true;
		  }
		  
		  @Override
		  public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
		      result.cancel();
		      return true;
		  }
		  
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier,
            long currentQuota, long estimatedSize,
            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			if (Diagnostics.getInstance().isEnabled(Log.INFO))
				Diagnostics.d(TAG(), "onExceededDatabaseQuota");

            // increase our quota to 10 MB
            long MAX_QUOTA = 10 * 1024 * 1024;
            if (estimatedSize < MAX_QUOTA)
            {
    			if (Diagnostics.getInstance().isEnabled(Log.INFO))
    				Diagnostics.d(TAG(), "MyWebChromeClient - update quota to estimatedSize="+estimatedSize);
                quotaUpdater.updateQuota(estimatedSize);
            } else {
    			Diagnostics.w(TAG(), "MyWebChromeClient - quota exceeded");
                quotaUpdater.updateQuota(currentQuota);
            }
        }

		}
}
