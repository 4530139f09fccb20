/*
 * Sends ad requests, click reports and pings to an ad server over HTTP and passes the results to
 * callbacks. Request URLs are built from the preference-chosen scheme and host, the effective app
 * id, values from the callback and values from AdParameters. Each request goes through one shared
 * pooled HttpClient and a user agent string, both built on first use. requestAd, reportClick and
 * pingUrls run their network work on BackgroundExecutor and return at once, while loadAd runs on
 * the caller's thread. Each of these releases the response in a finally block through
 * consumeResponse, so its pooled connection is returned.
 */
package com.qualara.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.qualara.sdk.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class AdServerClient {
	/**
	 * Set by loadPreferences or the no-arg constructor, and joined with host in buildBaseUrl, so
	 * it must be a scheme registered in getHttpClient: http or https.
	 */
	private String scheme;
	private String host;
	private final String userTag;
	/**
	 * Assigned only by the Context constructor and sent as a header on every request that carries
	 * the SDK headers.
	 */
	public String networkType;
	private final String mobileId;
	/**
	 * Volatile so the double-checked lazy init in getHttpClient publishes a fully built client;
	 * buildUserAgent uses the same pattern for userAgentCache.
	 */
	private volatile HttpClient httpClient;
	private volatile String userAgentCache;

	/**
	 * Describes one outgoing request; sendHeaders decides whether executeRequest adds the identity
	 * headers, and pingUrls uses it to order its two passes.
	 */
	public static final class AdRequestSpec {
		public String url;
		boolean useGet = true;
		public boolean sendHeaders = true;

		public static AdRequestSpec forUrl(String url) {
			return new AdRequestSpec(url, true);
		}

		public AdRequestSpec(String url, boolean sendHeaders) {
			this.url = url;
			this.useGet = true;
			this.sendHeaders = sendHeaders;
		}
	}

	/**
	 * Chosen in requestAd from the Content-Type header and handed to the callback before the body.
	 */
	public enum ResponseFormat {
		html, xml
	}

	/**
	 * requestAd maps status 204 to noAd, any other non-200 status to unexpectedStatus, a missing
	 * Content-Type to noContentType, an unrecognised type to unexpectedContentType, and any
	 * throwable to serverError.
	 */
	public enum AdError {
		noAd, unexpectedStatus, noContentType, unexpectedContentType, serverError
	}

	public interface AdResponseHandler {
		void onError(AdError error);

		void onContent(InputStream stream);
	}

	/**
	 * Supplies the per-request values that buildAdUrl and executeRequest read, and receives the
	 * outcome; apart from onInvalidAppId, these methods are called on a BackgroundExecutor thread.
	 */
	public interface AdRequestCallback extends AdResponseHandler {
		String getTargetTag();

		String getAdType();

		String getExtraParams();

		void setResponseFormat(ResponseFormat responseFormat);

		String getUserAgent();

		void onInvalidAppId();

		boolean isNoAdRequested();

		String getNoAdValue();
	}

	public interface AdActionListener {
		public void onFailure(NoAdReason reason);

		public void onUrl(String url);

		public void onResult(boolean succeeded);
	}

	/**
	 * Uses fixed defaults with no Context, so preferences, device values and the location request
	 * are skipped, and mobileId is empty.
	 */
	public AdServerClient() {
		scheme = "http";
		host = "ads.geo.adserver.example";
		userTag = String.format("%stest", "DROID");
		mobileId = "";
	}

	/**
	 * loadPreferences runs first so scheme and host are set; the location request is only started
	 * when permissions pass, so buildAdUrl may later find a last location.
	 */
	public AdServerClient(Context context) {
		loadPreferences(context);

		userTag = Util.getUserTag(context);
		networkType = Util.getNetworkType(context);
		mobileId = Util.getMobileId(context);

		if (GeoLocator.checkPermissions(context))
			GeoLocator.instance.requestLocation(context);
	}

	/**
	 * Blank or missing stored values fall back to the defaults; for example, a stored scheme of "
	 * " trims to empty and becomes "http".
	 */
	public final void loadPreferences(Context context) {
		String scheme = "http";
		String host = "ads.geo.adserver.example";
		try {
			SharedPreferences preferences = context.getSharedPreferences("rnmdSDKPrefs", Context.MODE_PRIVATE);
			scheme = preferences.getString("RhythmSDKAdScheme", null);
			if (scheme == null || scheme.trim().equals(""))
				scheme = "http";
			host = preferences.getString("rnmdAdServer", null);
			if (host == null || host.trim().equals(""))
				host = "ads.geo.adserver.example";
		} catch (Exception ex) {
			Logger.debug("error getting adserver host");
		}

		// Assigned after the try, so an exception from the preferences still leaves scheme and
		// host set to usable values.
		this.scheme = scheme;
		this.host = host;
	}

	/**
	 * Lazy init with a double check on a volatile field: the second null check under the lock keeps
	 * two clients from being built, and no thread sees a client half built.
	 */
	private HttpClient getHttpClient() {
		if (httpClient == null)
			synchronized (this) {
				if (httpClient == null) {
					HttpParams params = new BasicHttpParams();
					// Connect and read timeouts are both 5000 ms, so a stalled server makes
					// execute throw, and callers report that as an error.
					HttpConnectionParams.setConnectionTimeout(params, 5000);
					HttpConnectionParams.setSoTimeout(params, 5000);
					HttpConnectionParams.setStaleCheckingEnabled(params, false);

					// At most 5 connections in total and 3 per route, the latter from
					// PerRouteLimit; callers beyond that wait for a connection to be released.
					ConnManagerParams.setMaxConnectionsPerRoute(params, new PerRouteLimit());
					ConnManagerParams.setMaxTotalConnections(params, 5);

					HttpClientParams.setAuthenticating(params, false);
					// With redirects off, a 3xx reply reaches requestAd as a non-200 status and is
					// reported as unexpectedStatus.
					HttpClientParams.setRedirecting(params, false);

					SchemeRegistry registry = new SchemeRegistry();
					registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
					registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

					// A thread-safe manager is needed because background tasks and loadAd callers
					// share this one client.
					ClientConnectionManager manager = new ThreadSafeClientConnManager(params, registry);
					httpClient = new DefaultHttpClient(manager, params);
				}
			}
		return httpClient;
	}

	/**
	 * Built once and cached, so later changes to the app id or test mode do not change it. For
	 * example, app id "ab-cd" and version "2.1.0-beta" keep only digits and dots in the version,
	 * giving a value ending "-ab_cd-2.1.0". A null app id is concatenated as the text "null".
	 */
	private String buildUserAgent() {
		if (userAgentCache == null)
			synchronized (this) {
				if (userAgentCache == null) {
					String appId = getEffectiveAppId();
					if (appId != null)
						appId = appId.replace('-', '_');
					String appVersion = AdParameters.getVersion().replaceAll("[^\\d\\.]", "");
					userAgentCache = "RhythmSDK-" + appId + "-" + appVersion;
				}
			}
		return userAgentCache;
	}

	private static String getEffectiveAppId() {
		return AdParameters.isTestMode() ? "55" : AdParameters.getAppId();
	}

	protected final String buildBaseUrl() {
		return String.format("%s://%s", scheme, host);
	}

	/**
	 * Sent as "cl" in ad URLs and as "v" in click reports.
	 */
	private static final int CLIENT_VERSION = 3;

	/**
	 * Null values are skipped entirely. Values are URL-encoded.
	 */
	private static void appendParam(StringBuilder sb, String name, String value) {
		if (value == null)
			return;
		try {
			sb.append("&").append(name).append("=").append(URLEncoder.encode(value, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * appId and cl come first, so each later parameter can start with "&". A null value from the
	 * callback or from AdParameters leaves its parameter out, because appendParam skips nulls.
	 */
	final String buildAdUrl(AdRequestCallback adrequest) {
		StringBuilder sb = new StringBuilder(buildBaseUrl());
		sb.append("/getAds?appId=").append(getEffectiveAppId());
		sb.append("&cl=").append(CLIENT_VERSION);
		appendParam(sb, "mt", adrequest.getAdType());
		// A target tag made only of whitespace is left out instead of being sent.
		if (adrequest.getTargetTag() != null && !adrequest.getTargetTag().trim().equals(""))
			appendParam(sb, "t", adrequest.getTargetTag());
		appendParam(sb, "g", AdParameters.getGender() != null ? AdParameters.getGender().name() : null);
		appendParam(sb, "z", AdParameters.getPostalCode());
		appendParam(sb, "ac", AdParameters.getAreaCode());
		Calendar bday = AdParameters.getBirthday();
		if (bday != null) {
			// Packs month, day and year as two, two and four digits with no separators.
			sb.append(String.format("&dob=%02d%02d%04d", bday.get(Calendar.MONTH), bday.get(Calendar.DAY_OF_MONTH),
					bday.get(Calendar.YEAR)));
		}
		// Latitude and longitude are only added when permission is granted and a last location
		// exists.
		if (GeoLocator.isPermissionGranted()) {
			Location location = GeoLocator.instance.getLastLocation();
			if (location != null) {
				sb.append("&lat=").append(location.getLatitude());
				sb.append("&lon=").append(location.getLongitude());
			}
		}

		String extraParams = adrequest.getExtraParams();
		// Appended as is, not encoded, so the value must already start with "&" and be
		// URL-encoded.
		if (extraParams != null)
			sb.append(extraParams);
		// Added only when a no-ad is requested and a value is present; the value is not encoded.
		if (adrequest.isNoAdRequested() && adrequest.getNoAdValue() != null)
			sb.append(String.format("&noAd=%s", adrequest.getNoAdValue()));
		return sb.toString();
	}

	/**
	 * Draining the entity returns its connection to the pool. A null response is allowed, so
	 * finally blocks can call this even when execute threw, and failures while closing are only
	 * logged.
	 */
	protected static void consumeResponse(HttpResponse response) {
		if (response != null) {
			HttpEntity entity = response.getEntity();
			if (entity != null)
				try {
					entity.consumeContent();
				} catch (Throwable exception) {
					Logger.debug("problem closing http connection");
				}

		}
	}

	/**
	 * Returns the response without releasing it; the caller must pass it to consumeResponse. The
	 * random id, from 0 to 9999, ties the "executing" log line to its "received" line.
	 */
	protected final HttpResponse executeRequest(AdRequestSpec spec, AdRequestCallback adrequest) throws IOException {
		HttpUriRequest request = null;
		if (spec.useGet)
			request = new HttpGet(spec.url);
		else
			request = new HttpPost(spec.url);

		boolean sendHeaders = spec.sendHeaders;
		int id = (int) (Math.random() * 10000D);
		Logger.debug(">>>>>>>>>>>>>>>>>>>>>>>>>>Execute URL>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
		Logger.debug("(%d) Executing URL: %s", id, request.getURI().toString());
		Logger.debug(">>>>>>>>>>>>>>>>>>>>>>>>>>Execute URL>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");

		// With a callback, its user agent is sent; without one, the default agent is sent only if
		// it is non-null.
		if (adrequest != null) {
			request.addHeader(new BasicHeader("User-Agent", adrequest.getUserAgent()));
		} else {
			String agent = Util.getDefaultUserAgent();
			if (agent != null)
				request.addHeader(new BasicHeader("User-Agent", agent));
		}

		if (sendHeaders) {
			request.addHeader(new BasicHeader("user", userTag));
			request.addHeader(new BasicHeader("X-rnmd-mid", mobileId));
			request.addHeader(new BasicHeader("X-Rnmd-Ua", buildUserAgent()));
			request.addHeader(new BasicHeader("X-rnmd-networktype", networkType));
			request.addHeader(new BasicHeader("X-rnmd-timezone", TimeZone.getDefault().getID()));
		}

		// Asking for gzip pairs with deliverContent, which unwraps gzip bodies. Accept-Language
		// joins language and country, for example "en-US".
		request.addHeader(new BasicHeader("Cache-Control", "no-transform"));
		request.addHeader(new BasicHeader("Accept-Encoding", "gzip"));
		request.addHeader(new BasicHeader("Accept-Language", Locale.getDefault().getLanguage() + "-"
				+ Locale.getDefault().getCountry()));
		HttpResponse response = getHttpClient().execute(request);
		Logger.debug(">>>>>>>>>>>>>>>>>>>>>>>>>>Response Received>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
		Logger.debug(" - (%d) response received", id);
		Logger.debug(">>>>>>>>>>>>>>>>>>>>>>>>>>Response Received>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
		return response;
	}

	/**
	 * Decompresses only when Content-Encoding is exactly "gzip". The handler must read the stream
	 * inside onContent, because callers release the response right after this returns.
	 */
	static void deliverContent(HttpResponse response, AdResponseHandler handler) throws IOException {
		HttpEntity entity = response.getEntity();
		InputStream stream = entity.getContent();
		Header header = entity.getContentEncoding();
		if (header != null && header.getValue().equals("gzip"))
			stream = new GZIPInputStream(stream);
		handler.onContent(stream);
	}

	/**
	 * The app id is checked on the caller's thread. For example, "my app" contains whitespace, so
	 * onInvalidAppId is called and no request is sent.
	 */
	public final void requestAd(final AdRequestCallback request) {
		boolean invalid = false;
		String appId = getEffectiveAppId();
		// an app id that is blank, contains whitespace or reads "null" is rejected
		Pattern pattern = Pattern.compile("\\s|^null$|^\\(null\\)$");
		Matcher matcher = appId != null ? pattern.matcher(appId) : null;
		// appId == null is tested first, so matcher.find is never reached when matcher is null.
		if (appId == null || appId.trim().length() == 0 || matcher.find())
			invalid = true;

		if (invalid) {
			request.onInvalidAppId();
			return;
		}

		BackgroundExecutor.instance.execute(new Runnable() {
			@Override
			public void run() {
				String requestUrl = buildAdUrl(request);
				HttpResponse response = null;
				try {
					response = executeRequest(AdRequestSpec.forUrl(requestUrl), request);
					int status = response.getStatusLine().getStatusCode();
					Header contentTypeHeader = response.getFirstHeader("Content-Type");
					ResponseFormat format = null;
					// 204 is tested before the 200 check, so an empty reply counts as noAd rather
					// than as an unexpected status.
					if (status == 204) {
						request.onError(AdError.noAd);
					} else if (status != 200) {
						Logger.error("AdServer error: unexpected server status of %d", response.getStatusLine()
								.getStatusCode());
						request.onError(AdError.unexpectedStatus);
					} else if (contentTypeHeader == null) {
						Logger.error("AdServer error: no content type");
						request.onError(AdError.noContentType);
					} else {
						// Matching is by substring, so "text/html; charset=utf-8" still selects
						// html.
						if (contentTypeHeader.getValue().indexOf("text/html") != -1
								|| contentTypeHeader.getValue().indexOf("application/vnd.wap.xhtml+xml") != -1) {
							format = ResponseFormat.html;
						} else if (contentTypeHeader.getValue().indexOf("text/xml") != -1
								|| contentTypeHeader.getValue().indexOf("application/xml") != -1) {
							format = ResponseFormat.xml;
						} else {
							Logger.error("AdServer error: unexpected content type of %s", contentTypeHeader.getValue());
						}

						if (format == null)
							request.onError(AdError.unexpectedContentType);
					}
					// Reached on every path without an exception, with format null after any
					// error, so the callback may get onError followed by setResponseFormat(null).
					request.setResponseFormat(format);
					// The body is only delivered when a format was recognised, and it is read
					// before the finally block releases the response.
					if (format != null)
						deliverContent(response, request);
				} catch (Throwable t) {
					Logger.debug(t, "AdServer error");
					request.onError(AdError.serverError);
				} finally {
					consumeResponse(response);
				}

			}
		});
	}

	/**
	 * Runs as fire-and-forget: failures are only logged and the caller is never told.
	 */
	public final void reportClick(final String requestId, final String id,
			final ClickHandler.ClickEventType adActionType, final String label, final String channel) {
		BackgroundExecutor.instance.execute(new Runnable() {
			@Override
			public void run() {
				HttpResponse response = null;
				try {
					StringBuilder sb = new StringBuilder(buildBaseUrl());
					// requestId, id and channel are appended without encoding; only the label is
					// encoded.
					sb.append("/adClicked?requestId=").append(requestId).append("&id=").append(id);
					sb.append("&").append("v").append("=").append(CLIENT_VERSION);
					if (adActionType != ClickHandler.ClickEventType.none)
						sb.append("&action=").append(adActionType.getEventId());
					if (label != null) {
						// A 45-character label is cut to its first 30 characters before it is
						// encoded.
						String processedLabel = label.length() > 30 ? label.substring(0, 30) : label;
						sb.append("&label=").append(Util.urlEncode(processedLabel));
					}
					if (channel != null)
						sb.append("&channel=").append(channel);
					// With a null callback the default user agent is used, while forUrl still adds
					// the identity headers.
					response = executeRequest(AdRequestSpec.forUrl(sb.toString()), null);
				} catch (Throwable th) {
					Logger.debug(th, "Error during click report");
				} finally {
					consumeResponse(response);
				}
			}
		});
	}

	/**
	 * The iterable is walked twice on a background thread, so it must allow a second iterator and
	 * should not change in the meantime. A failed ping is logged and the rest still run.
	 */
	public final void pingUrls(final Iterable<AdRequestSpec> urls) {
		if (urls == null)
			return;
		BackgroundExecutor.instance.execute(new Runnable() {
			@Override
			public void run() {
				// requests that carry the SDK headers are pinged first, the plain ones afterwards
				Iterator<AdRequestSpec> iterator = urls.iterator();
				AdRequestSpec spec;
				while (iterator.hasNext()) {
					spec = iterator.next();
					if (!spec.sendHeaders)
						continue;
					HttpResponse response = null;
					try {
						response = executeRequest(spec, null);
					} catch (Throwable e2) {
						Logger.debug(e2, "Error pinging %s", spec.url);
					} finally {
						consumeResponse(response);
					}
				}
				// A fresh iterator starts the second pass over the same specs.
				iterator = urls.iterator();
				while (iterator.hasNext()) {
					spec = iterator.next();
					if (spec.sendHeaders)
						continue;
					HttpResponse response = null;
					try {
						response = executeRequest(spec, null);
					} catch (Throwable e2) {
						Logger.debug(e2, "Error pinging %s", spec.url);
					} finally {
						consumeResponse(response);
					}
				}
			}
		});
	}

	/**
	 * Runs synchronously on the caller's thread; the handler reads the content before this returns,
	 * and the response is then released, so its connection goes back to the pool.
	 */
	public final void loadAd(String target, AdResponseHandler handler) {
		// A null target returns without calling the handler at all; any later failure reaches it
		// as serverError.
		if (target == null)
			return;
		HttpResponse response = null;
		try {
			AdRequestSpec spec = AdRequestSpec.forUrl(target);
			response = executeRequest(spec, null);
			deliverContent(response, handler);
		} catch (Throwable e2) {
			Logger.debug(e2, "Error loading %s", target);
			handler.onError(AdError.serverError);
		} finally {
			consumeResponse(response);
		}
	}

}
