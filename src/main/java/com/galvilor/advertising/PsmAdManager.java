package com.galvilor.advertising;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * PsmAdManager Manages PinsightMedia+ ad service.
 * <br><br>
 * 
 */
public class PsmAdManager {

	private final static String TAG 				= "PSM AdManager";
	private static final String SDK_VERSION 		= "2.0.0010";
	private static final String SDK_PLATFORM 		= "android";
	
	private String SERVER_URL = "http://gateway.adservice.example/adservice/adrequest";
	private String KEEP_ALIVE_URL = "http://gateway.adservice.example/services/keepalive";

	/**
	 * Use this flag to tell the ad manager what it can do and what it can't.
	 * ie. don't allow an animation
	 */
	private boolean isFullScreen = false;
	private Hashtable<String, String> _customParameters = new Hashtable<String, String>();
	
	/**
	 * Created lazily by getInstance and cleared by destroyInstance.
	 */
	private static PsmAdManager _instance = null;
	private CookieManager _CookieManager;
	private String _pinsightID;
	private SharedPreferences _sharedPref;
	/**
	 * Hash codes of ad views with a load in progress.
	 */
	private Hashtable<Integer, IPsmAd> _loadingMap;
	private String _userAgent = "";

	// defaults
	private String DEFAULT_AD_SPACE_ID 			= "10831";
	private int DEFAULT_AD_REFRESH_INTERVAL 	= 30;// in seconds
	private int CONNECTION_TIMEOUT 				= 5000;	// in miliseconds
	private int REQUEST_TIMEOUT 				= 5000;	// in miliseconds
	private int KEEP_ALIVE_INTERVAL 			= 33;// in seconds
	private String _latitude = "";
	private String _longitude = "";
	private String _logLevel = "NONE";
	/**
	 * One Timer for the manager's life; only its task is replaced.
	 */
	private Timer _keepAliveTimer = new Timer();
	private TimerTask _keepAliveTask = null;
	private boolean _isSprint = false;
	
	private PsmAdManager() {
	}

	public static PsmAdManager getInstance() {
		if(_instance == null) {
			_instance = new PsmAdManager();
		}
		return _instance;
	}
	
	/**
	 * A cancelled Timer cannot be reused; the next getInstance builds a new manager with its own
	 * Timer, which must be initialized again.
	 */
	public static void destroyInstance() { 
		if (_instance != null) {
			// the old instance's keep-alive timer stops with it
			_instance._keepAliveTimer.cancel();
		}
		_instance = null;
	}
	/**
	 * getSDKVersionNumber
	 * This will be used when submitting information to the ad server. It is
	 * used to track different issues that may occur based on the version of the
	 * SDK that is being used.
	 * 
	 * @return String containing a string in the format {majorVer}.{minorVer}.{buildNumber}
	 * ie "2.0.0001"
	 */
	public static String getSDKVersionNumber() {
		return SDK_VERSION;
	}
	
	/**
	 * initialize()
	 * Initializes the PsmAdManager internals.
	 * 
	 * @param context
	 */
	public void initialize(Context context) {
		// An empty user agent means not yet initialized; the agent is set below, so later calls do
		// nothing.
		if(_userAgent.length() == 0) {
			Log.d(TAG, "PinsightMedia+ ad SDK intitializing. Version:" + SDK_VERSION);
			TelephonyManager tel = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			String networkOperator = tel.getNetworkOperator();
			_isSprint = false;
			// Only the three listed network operator codes set the flag.
			if ((networkOperator != null) && 
					((networkOperator.equals("310120")) || 
							(networkOperator.equals("311490")) || 
							(networkOperator.equals("311870")))) {
				_isSprint=true;
				sendLogMessage("DEBUG", "Sprint subscriber detected.");
			}		
			// Any device whose model name contains "sdk", in any case, sets the flag as well.
			if (android.os.Build.MODEL.toLowerCase().contains("sdk")) {
				_isSprint=true;
			}
			// When the flag is false the keep-alive interval becomes 0, which also cancels any
			// pending ping, so resetKeepAlivePing below schedules nothing.
			if (_isSprint==false)
				setKeepAliveInterval(0);
			
			// loadAd locks on this map, so initialize must run before any ad loads.
			_loadingMap = new Hashtable<Integer, IPsmAd>();
			WebView m_webview = new WebView(context);
			WebSettings webSettings = m_webview.getSettings();
			// The WebView is built only to read the default user agent, which is sent on every
			// request.
			_userAgent = webSettings.getUserAgentString();
			_pinsightID = PinsightID.getPinsightID(context);
			_sharedPref = context.getSharedPreferences("com.galvilor.advertising.PsmAdManager", Context.MODE_PRIVATE);
			
			// store PinsightID as cookie
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.GINGERBREAD) {
				_CookieManager = new CookieManager();
				try {
					URI u = new URI("http://gateway.adservice.example/");
					HttpCookie cookie = new HttpCookie("PinsightID",_pinsightID);
					cookie.setDomain(".adservice.example");
					cookie.setPath("/");
					cookie.setVersion(0);
					_CookieManager.getCookieStore().add(u,cookie);	
				}catch (URISyntaxException ex) { }
				// Read previous cookie
				if (_sharedPref.contains("Name") && _sharedPref.contains("Value") &&
						_sharedPref.contains("Domain") && 
						_sharedPref.contains("Path") && _sharedPref.contains("Expires")) {
					try {
						URI u = new URI("http://gateway.adservice.example/");
						_sharedPref.getString("Name", "");
						HttpCookie cookie = new HttpCookie(_sharedPref.getString("Name", ""), _sharedPref.getString("Value",""));
						cookie.setDomain(_sharedPref.getString("Domain", ""));
						cookie.setPath(_sharedPref.getString("Path", ""));
						cookie.setMaxAge(_sharedPref.getLong("Expires", 0));
						cookie.setVersion(0);
						_CookieManager.getCookieStore().add(u,cookie);
						sendLogMessage("DEBUG","reading cookie from persistant store: " + 
									_sharedPref.getString("Name", "") + "=" + 
									_sharedPref.getString("Value", ""));
					}catch (URISyntaxException ex) { }
				}
			}
			resetKeepAlivePing();
		}
	}

	public String getLogLevel() {
		return _logLevel;
	}
	
	/**
	 * setLogLevel()
	 * This is used to turn logging on. Currently only supports turning on logging.
	 *  
	 * @param logLevel Currently only supports "NONE" which turns logging off, or "DEBUG" which turns logging on 
	 */
	public void setLogLevel(String logLevel) {
		// Any other value is ignored and the level stays as it was.
		if (logLevel.equals("NONE") || logLevel.equals("DEBUG")) {
			_logLevel = logLevel;	
		}
	}
	
	/**
	 * sendLogMessage()
	 * This is used to send information out to the logging function. It processes messages
	 * based on what logging level is being used. Currently only supports "DEBUG".
	 * 
	 * @param logLevel Possible values: "DEBUG" used by the SDK.
	 * @param logMessage 
	 */
	public void sendLogMessage(String logLevel,String logMessage) {
		if (_logLevel.equals("DEBUG")) {
			if (logLevel.equals("DEBUG")) Log.d(TAG, logMessage);
		}
	}

	/**
	 * sendMRAIDLogMessage()
	 * This is used to send information out to the logging function. It processes messages
	 * based on what logging level is being used. Currently only supports "DEBUG".
	 * 
	 * @param logLevel Possible values: "DEBUG" used by the SDK.
	 * @param logMessage 
	 */
	public void sendMRAIDLogMessage(String logLevel,String logMessage) {
		if (_logLevel.equals("DEBUG")) {
			if (logLevel.equals("DEBUG")) Log.d("PSM MRAID",logMessage);
		}
	}

	/**
	 * buildURL
	 * This will put the ad request URL together. Passes the 
	 * ad request parametter and makes it URL safe. Variables
	 * are added by calling AddParam 
	 * @param adView
	 * @return String containing new ad request URL.
	 */
	public String buildURL(IPsmAd adView) {
		int cnt;
		String AdRequest;
		Hashtable<String, String> adManagerCustomParameters = PsmAdManager.getInstance().getCustomParameters();
		Hashtable<String, String> adViewCustomParameters = adView.getCustomParameters();

		// Build URL
		AdRequest = SERVER_URL;	
		// An empty ad space id is replaced on the ad view itself, so later calls see the default
		// too.
		if (adView.getAdSpaceId().equals(""))
			adView.setAdSpaceId(DEFAULT_AD_SPACE_ID);
		// "?n=" opens the query; every other parameter comes from addParam with a leading "&".
		AdRequest = AdRequest + "?n=" + fixedURLencode(adView.getAdSpaceId());
		if (adView.getAdSpaceFormat().length() != 0) {
			AdRequest = AdRequest + addParam("format",adView.getAdSpaceFormat());
		}
		// ad unit size
		if (adView.getAdUnitSize().length() != 0) {
			AdRequest = AdRequest + addParam("f","MobileBanner");
			AdRequest = AdRequest + addParam("rt",adView.getAdUnitSize());
		}
		// Custom Parameters assigned to adView
		if (adViewCustomParameters.size()>0) {
			Enumeration<String> en = adViewCustomParameters.keys();
			while (en.hasMoreElements()) {
				String key = en.nextElement();
				String value = adViewCustomParameters.get(key);
				AdRequest = AdRequest + addParam(key, value);
			}
		}
		// Custom Parameters assigned to SDK that HAVE NOT been assigned by adView
		if (adManagerCustomParameters.size()>0) {
			Enumeration<String> en = adManagerCustomParameters.keys();
			while (en.hasMoreElements()) {
				String key = en.nextElement();
				if (adManagerCustomParameters.get(key) != null && adViewCustomParameters.get(key) == null) {
					AdRequest = AdRequest + addParam(key, adManagerCustomParameters.get(key));
				}
			}
		}
		// Keywords
		if (adView.getKeywords().length>0) {
			String keywords = "";
			for (cnt=0;cnt<adView.getKeywords().length;cnt++) {
				keywords += adView.getKeywords()[cnt];
				if (cnt < adView.getKeywords().length-1) keywords += "|";
			}
			AdRequest = AdRequest + addParam("keywords",keywords);	
		}
		// Negative Keywords
		if (adView.getNegativeKeywords().length>0) {
			String nKeywords = "";
			for (cnt=0;cnt<adView.getNegativeKeywords().length;cnt++) {
				nKeywords += adView.getNegativeKeywords()[cnt];
				if (cnt<adView.getNegativeKeywords().length-1) 
						nKeywords += "|";
			}
			AdRequest = AdRequest + addParam("nkeywords",nKeywords);
		}
		// Locations
		if (getLatitude().length()!=0 && getLongitude().length()!=0) {
			AdRequest = AdRequest + addParam("lat",getLatitude());
			AdRequest = AdRequest + addParam("long",getLongitude());
		}
		// SDK version
		AdRequest = AdRequest + addParam("sdk_version",SDK_VERSION);
		// SDK Platform
		AdRequest = AdRequest + addParam("sdk_platform",SDK_PLATFORM);
		return AdRequest;
	}
	
	/**
	 * URLEncoder does form encoding, turning a space into "+" and leaving "*" alone; both are
	 * rewritten to percent form, e.g. "a b*" gives "a%20b%2A". A literal "+" was already "%2B", so
	 * only spaces are affected.
	 */
	private String fixedURLencode(String str) {
		String encodedURL = "";
		try {
			encodedURL = URLEncoder.encode(str,"UTF-8");
			encodedURL = encodedURL.replaceAll("\\*", "\\%2A");
			encodedURL = encodedURL.replaceAll("\\+", "\\%20");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return encodedURL;
	}
	/**
	 * AddParam
	 * This will encode the parameter value and return a string
	 * to add to the ad URL
	 * @param param - Parameter Name
	 * @param value - Parameter Values
	 * @return String containing encoded parameter value.
	 */
	private String addParam(String param,String value) {
		String encodedValue = fixedURLencode(value);
		String encodedParam = fixedURLencode(param);
		return "&" + encodedParam + "=" + encodedValue;
	}
	/**
	 * refreshAd()
	 * This will request a new ad from the server
	 * and send it to the WebView for which this
	 * request was called. Only if the ad view reports
	 * that a refresh is needed.
	 * 
	 */
	public void refreshAd(IPsmAd adView) {
		this.sendLogMessage("DEBUG", adView.getAdName() + ":PsmManager.refreshAd() started. " +
				"Checking to see if ad refresh is needed.");
		// While any ad is expanded, no ad refreshes.
		if (isFullScreen()) {
			this.sendLogMessage("DEBUG", adView.getAdName() + ": An ad is fullscreen. refreshAd() Stopped.");
			return;
		}
		boolean shouldRefresh = adView.shouldRefresh();
		if (shouldRefresh) {
			refreshAdNow(adView);
		}
	}

	/**
	 * RefreshAdNow
	 * Perform an ad refresh
	 */
	public void refreshAdNow(IPsmAd adView) {
		// Send notification that refresh will be done.
		if (adView.getNotification() != null) {
			// AsyncTask runs onPostExecute on the main thread, so onRequest is delivered there;
			// this must be called from the main thread.
			new SendOnRequest().execute(adView);
		}
		loadAdAsync(adView);
	}
	
	/**
	 * getDefaultRefreshInterval()
	 * Will return the value (in seconds) that is used by default to refresh
	 * when no value is set.
	 * 
	 * @return int containing interval (in seconds).
	 */
	public int getDefaultRefreshInterval() {
		return DEFAULT_AD_REFRESH_INTERVAL;
	}

	/**
	 * setDefaultRefreshInterval()
	 * Overrides the default value(in seconds) used when a refresh value is not
	 * set.
	 *  
	 * @param interval Interval (in seconds).
	 */
	public void setDefaultRefreshInterval(int interval) {
		// Prevent someone from setting the refresh rate to lower than 30 seconds.
		if (interval < 30) {
			sendLogMessage("DEBUG", "DefaultRefreshInterval value too small. Setting to 30");
			interval = 30;
		}
		DEFAULT_AD_REFRESH_INTERVAL = interval;
	}
	/**
	 * isFullScreen()
	 * Will return if view is expanded.
	 *
	 * @return true if an ad is expanded.
	 */
    public boolean isFullScreen() {
    	return isFullScreen;
    }

	/**
	 * setIsExpanded()
	 * Sets whether the app is in a fullscreen, MRAID-like, state.
	 *
	 */
	public void setIsExpanded(boolean value) {
		isFullScreen = value;
	}

	/**
	 * setRequestTimeout()
	 * This is used to override the default timeout value(in miliseconds) for ad requests
	 *  
	 * @param value Timeout (in miliseconds).
	 */
	public void setRequestTimeout(int value) {
		// Ad Request timeout should not be shorter than a second.
		if (value < 1000) {
			sendLogMessage("DEBUG", "RequestTimeout value too small. Setting to default 5000 ms");
			value = 5000;
		}
		REQUEST_TIMEOUT = value;
	}
	/**
	 * getRequestTimeout()
	 * Returns the ad request timeout value that is currently being used.
	 * 
	 * @return int containing the value in miliseconds.
	 */
	public int getRequestTimeout() {
		return REQUEST_TIMEOUT;
	}
	/**
	 * setConnectionTimeout()
	 * This is used to override the default connection timeout value(in miliseconds)
	 *  
	 * @param value Timeout (in miliseconds).
	 */
	public void setConnectionTimeout(int value) {
		// Same rule as the request timeout: below 1000 becomes 5000.
		if (value < 1000) {
			sendLogMessage("DEBUG", "ConnectionTimeout value too small. Setting to default 5000 ms");
			value = 5000;
		}
		CONNECTION_TIMEOUT = value;
	}
	/**
	 * getConnectionTimeout()
	 * Returns the connection timeout value that is currently being used.
	 * 
	 * @return int containing the value in miliseconds.
	 */
	public int getConnectionTimeout() {
		return CONNECTION_TIMEOUT;
	}
	public void setServerURL(String url) {
		SERVER_URL = url;
	}
	/**
	 * getCustomParameters()
	 * Will return the set of custom parameters as a Hashtable. 
	 * 
	 * @return Hashtable containing custom parameters.
	 */
	public Hashtable<String, String> getCustomParameters() {
		return _customParameters;
	}
	
	/**
	 * putCustomParameter()
	 * If you need to send additional information as part of the Ad Request,
	 * this is the method you would use. These will only be sent if a value
	 * for that parameter has not been set elsewhere.
	 * Custom Parameters can be overridden at the PsmAdView level.
	 * 
	 * @param key Name of the parameter.
	 * @param value Value of the parameter.
	 */
	public void putCustomParameter(String key, String value) {
		// Add custom parameters
		if (key == null || value == null) {
			sendLogMessage("DEBUG", "UnsupportedOperationException: bad Custom Parameters.");
			throw new UnsupportedOperationException();
		}
		// The first value for a key wins; a later put with the same key is ignored. A null key or
		// value throws.
		if (_customParameters.containsKey(key) == false) {
			_customParameters.put(key, value);
		}
	}
	/**
	 * getLatitude()
	 * Will return the latitude as a String that is sent when requesting an ad. 
	 * 
	 * @return String containing latitude.
	 */
	public String getLatitude() {
		return _latitude;
	}
	/**
	 * getLongitude()
	 * Will return the longitude as a String that is sent when requesting an ad. 
	 * 
	 * @return String containing longitude.
	 */
	public String getLongitude() {
		return _longitude;
	}
	
	/**
	 * setLocation()
	 * This will set location in the SDK. A null location is ignored.
	 * 
	 * @param location
	 * 
	 */
	public void setLocation(Location location) {
		if (location != null) {
			_latitude = Double.toString(location.getLatitude());
			_longitude = Double.toString(location.getLongitude());
		}
	}

	/**
	 * setKeepAliveInterval()
	 * Overrides the interval for the keep ping to the ad server. Set to 0 to turn off keep alives.
	 * 
	 * @param interval value in seconds for the keep alive ping to occur.
	 * 
	 */
	
	public void setKeepAliveInterval(int interval) {
		// only acceptable values are 0 or greater.
		if (interval < 0) {
			sendLogMessage("DEBUG", "UnsupportedOperationException: interval must be 0 greater.");
			throw new UnsupportedOperationException();
		}
		// 0 stops pings at once; a positive value is only stored and takes effect at the next
		// reset.
		if (interval==0) {
			killKeepAlivePing();
		}
		KEEP_ALIVE_INTERVAL = interval;
	}
	/**
	 * getKeepAliveInterval()
	 * 
 	 * @return return what the interval is set in seconds.
	 * 
	 */
	public int getKeepAliveInterval() {
		return KEEP_ALIVE_INTERVAL;
	}
	/**
	 * setKeepAliveURL()
	 * This will set the URL to use for the Keep Alive ping.
	 * 
	 * @param URL: URL to use for keep alive pings.
	 * 
	 */
	public void setKeepAliveURL(String URL) {
		KEEP_ALIVE_URL = URL;
	}
	/**
	 * getKeepAliveURL()
	 * 
 	 * @return return what the Keep Alive URL is set to.
	 * 
	 */
	public String getKeepAliveURL() {
		return KEEP_ALIVE_URL;
	}

	/**
	 * loadResource()
	 * Loads the web components called by IPsmAd (like JavaScript and CSS)
	 * 
	 * @param adView IPsmAd object.
	 * @param url URL to resource to load
	 */
	public WebResourceResponse loadResource(IPsmAd adView, String url) {
		WebResourceResponse wrr = null;
		HttpURLConnection urlConnection = null;
		sendLogMessage("DEBUG", adView.getAdName() + ":***loadResource() for URL: " + url);
		resetKeepAlivePing();
		int timeoutConnection = getConnectionTimeout();
		int timeoutSocket = getRequestTimeout();
		try {
			URL url2 = new URL(url);
			URI u = new URI(url);
			urlConnection = (HttpURLConnection) url2.openConnection();
			urlConnection.setConnectTimeout(timeoutConnection);
	        urlConnection.setReadTimeout(timeoutSocket);
			// Okay lets see what cookies are present
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.GINGERBREAD) {
				// The cookie store returns a "Cookie" list whose toString() is bracketed, e.g.
				// "[PinsightID=abc, sag-cido=x]"; the brackets are cut off to leave
				// "PinsightID=abc, sag-cido=x".
				Map<String, List<String>> headers = _CookieManager.get(u,urlConnection.getRequestProperties());
				if (headers.containsKey("Cookie")) {
					String c = headers.get("Cookie").toString();
					c = c.substring(1,c.length()-1);
					urlConnection.addRequestProperty("Cookie", c);
				}
			}else {
				urlConnection.addRequestProperty("Cookie", "PinsightID=" + _pinsightID);
			}
			urlConnection.addRequestProperty("User-Agent",_userAgent);
			urlConnection.setRequestProperty("Connection","Keep-Alive");
			sendLogMessage("DEBUG", adView.getAdName() + ":***loadResource() HTTP REQUEST HEADERS:" + 
	     			urlConnection.getRequestProperties().toString());
			// getResponseCode() sends the request, so every request property must be set before
			// this line.
			int responseCode = urlConnection.getResponseCode();
			// the MIME type and the charset come from the content type, e.g. "text/css; charset=utf-8"
			String mimeType = urlConnection.getContentType();
			String encoding = null;
			if (mimeType != null && mimeType.contains("charset=")) encoding = mimeType.substring(mimeType.indexOf("charset=") + 8).trim();
			// The MIME type keeps only the part before the first ";".
			if (mimeType != null) mimeType = mimeType.split(";")[0].trim();
			if (encoding==null) {
				// Without a declared charset, UTF-8 is assumed.
				encoding = "UTF-8";
				sendLogMessage("DEBUG","forcing encoding to UTF-8");
			}
			int contentLength = urlConnection.getContentLength();
			sendLogMessage("DEBUG", adView.getAdName() + ":***loadResource() HTTP RESPONSE CODE: " + responseCode);
			sendLogMessage("DEBUG", adView.getAdName() + ":***loadResource() HTTP RESPONSE HEADERS:" + 
					urlConnection.getHeaderFields().toString());
			sendLogMessage("DEBUG", adView.getAdName() + ":***loadResource() HTTP RESPONSE ENCODING: " + encoding);
			sendLogMessage("DEBUG", adView.getAdName() + ":***loadResource() HTTP RESPONSE MIME TYPE: " + mimeType);

			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.GINGERBREAD) {
				// Response cookies are stored so later requests send them.
				_CookieManager.put(u, urlConnection.getHeaderFields());	
			}
			InputStream in = urlConnection.getInputStream();
			InputStream in2;
			// A URL ending in "html" is read fully and re-served as UTF-8 "text/html", whatever
			// type and charset the server declared.
			if (url.endsWith("html")) {
				String str = readStream(in);
				encoding = "UTF-8";
		    	mimeType = "text/html";
				in2 = new ByteArrayInputStream(str.getBytes("UTF-8"));
			}
			else {
				// The whole body is copied into memory because the finally block disconnects
				// before this method returns, so the stream handed to WebResourceResponse must not
				// depend on the open connection.
				in2 = copyInputStream(in);
			}
			// a body sent without a length (-1) is kept too; a failed copy is not
			if(responseCode == 200 && contentLength != 0 && in2 != null) {
				wrr = new WebResourceResponse(mimeType, encoding, in2);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return (wrr);
	}
		
	private InputStream copyInputStream(InputStream in) {
		InputStream in2;
		try {
			ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
	 		byte[] byteBuffer = new byte[1024];
	 		int nLength = 0;
	 		// read() returns -1 at end of stream; 0 bytes just loops again.
	 		while ((nLength = in.read(byteBuffer)) > -1) {
	 			byteArrayOS.write(byteBuffer, 0, nLength);
	 		}
	 		byteArrayOS.flush();
	 		in2 = new ByteArrayInputStream(byteArrayOS.toByteArray());
	 	} catch (IOException e) {
			// A failed copy returns null, which loadResource treats as no response.
			sendLogMessage("DEBUG", "***loadResource() had error loading image.");
			in2 = null;
	 	}
 		return in2;
	}
	
	/**
	 * loadAdAsync()
	 * This loads the ad from the PinsightMedia+ ad server and returns the HTML document.
	 *  
	 * @param adView PSM Ad View creating the call. 
	 */
	public void loadAdAsync(IPsmAd adView) {
		// Every request pushes the next ping one full interval away, so pings only go out after a
		// quiet interval.
		resetKeepAlivePing();
		new LoadAdTask().execute(adView);
	}

	/**
	 * KillKeepAlivePing( )
	 * The Keep Alive Timer is canceled and no more keep alive pings will occur.
	 * 
	 */
	public synchronized void killKeepAlivePing() {
        if (_keepAliveTask != null) {
        	_keepAliveTask.cancel();
        	_keepAliveTask = null;
        }
	} 	

	/**
	 * ResetKeepAlivePing( )
	 * This is called by many methods to reset the Keep Alive. 
	 * It will cancel any existing Keep Alive Timer and 
	 * start it again based on what the keep alive interval is.
	 * If Keep Alive Interval is set to 0, the Keep Alive will be stopped.
	 * 
	 */
	public synchronized void resetKeepAlivePing() {
		// Seconds to milliseconds: 33 becomes 33000, used as both the first delay and the period;
		// 0 skips scheduling, which Timer would reject as a period.
		int interval=getKeepAliveInterval() * 1000;
        killKeepAlivePing();
		if (interval != 0) {
			_keepAliveTask = new TimerTask() {
				@Override
				public void run() {
					KeepAlive();
				}
			};
			_keepAliveTimer.schedule(_keepAliveTask, interval, interval);
			sendLogMessage("DEBUG", "KeepAlive ping has been reset.");
		}
	}
	 
	/* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * 
	 * Private Functions down here  
	 * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * 
	 */
	
	/**
     * KeepAlive()
     * Method for sending data to the server to keep the network connection alive.
     */
    private void KeepAlive() {
		sendLogMessage("DEBUG", "sending KeepAlive");
		ExecRequest("KeepAlive",getKeepAliveURL());
    }
    
	private String loadAd(IPsmAd adView) {
		RequestResults results;
		String AdResults = "";
		
		// With the flag false no request is made and "" is returned, which LoadAdTask turns into
		// empty ad content.
		if (!_isSprint) {
			sendLogMessage("DEBUG", "Not a Sprint device. Shortcutting the ad request to return no ad.");
			return AdResults;
		}

		// Keyed by hash code, so one load at a time per ad view; an overlapping call returns "" at
		// once, and its task still sets empty content.
		Integer i = adView.hashCode();
		synchronized(_loadingMap) {
			if (_loadingMap.containsKey(i)) {
				sendLogMessage("DEBUG", adView.getAdName() + ":***Not loading ad(" + i.toString() + ") " +
						"because another load request is currently underway.");
				return AdResults;
			}
			_loadingMap.put(i, adView);
		}
		resetKeepAlivePing();
		results = ExecRequest(adView.getAdName(), buildURL(adView));
		// An error notification is posted, and the body is "" in that case.
		if (results.exception != null) {
			// send notification that an error has occured.
			sendOnError(adView);
		}
		synchronized(_loadingMap) {
			// The entry is dropped once the request returns, so the next load of this view can
			// start.
			_loadingMap.remove(i);
		}
		AdResults = results.resultBody;
		return AdResults;
	}

    private RequestResults ExecRequest(String name,String AdRequest) {
		HttpURLConnection urlConnection = null;
		String str="";
		RequestResults results = new RequestResults();
		int timeoutConnection = getConnectionTimeout();
        int timeoutSocket = getRequestTimeout();
		try {
            HttpCookie originalSagCookie = null;
            HttpCookie newSagCookie = null;
            URL url = new URL(AdRequest);
            URI u = new URI(AdRequest);
            sendLogMessage("DEBUG", name + ":URL: " + url.toString());
         	urlConnection = (HttpURLConnection) url.openConnection();
         	urlConnection.setConnectTimeout(timeoutConnection);
         	urlConnection.setReadTimeout(timeoutSocket);

			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.GINGERBREAD) {
	         	// Okay lets see what cookies are present
		         Map<String, List<String>> headers = _CookieManager.get(u,urlConnection.getRequestProperties());
		         if (headers.containsKey("Cookie")) {
		        	// The same bracket stripping as in loadResource: "[a=1, b=2]" becomes "a=1,
		        	// b=2".
		        	String c = headers.get("Cookie").toString();
		        	c = c.substring(1,c.length()-1);
	    			urlConnection.addRequestProperty("Cookie", c);
	    			// The earlier cookie is captured only when a Cookie header was sent, so a
	    			// first-ever cookie is caught by the null check further down.
	    			originalSagCookie = findSagCookie();
		         }
	         }else {
        	 	urlConnection.addRequestProperty("Cookie", "PinsightID=" + _pinsightID);
	         }

         	urlConnection.addRequestProperty("User-Agent",_userAgent);
         	urlConnection.setRequestProperty("Connection","Keep-Alive");
         	sendLogMessage("DEBUG", name + ":*** HTTP REQUEST HEADERS:" + 
         			urlConnection.getRequestProperties().toString());
         	InputStream in = new BufferedInputStream(urlConnection.getInputStream());
         	sendLogMessage("DEBUG", name + ":***HTTP RESPONSE CODE: " + 
         			urlConnection.getResponseCode());
         	sendLogMessage("DEBUG", name + ":***HTTP RESPONSE HEADERS:" + 
         			urlConnection.getHeaderFields().toString());
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.GINGERBREAD) {
	         	// Find Sag Cookie
				_CookieManager.put(u, urlConnection.getHeaderFields());
				newSagCookie = findSagCookie();
			}
			// store cookie if it changed or didn't exist
			if (originalSagCookie != null &&
					newSagCookie != null && (!originalSagCookie.equals(newSagCookie) 
							|| !originalSagCookie.getValue().equals(newSagCookie.getValue())
							|| originalSagCookie.getMaxAge() != newSagCookie.getMaxAge())
				) {
				storeCookie(newSagCookie);
			}
			if (originalSagCookie == null && newSagCookie != null) {
				storeCookie(newSagCookie);
			}
			// getInputStream() throws for error codes, so this only sees codes that gave a stream;
			// any code other than 200 still yields an empty body and no exception.
			results.resultCode = urlConnection.getResponseCode();
    	 	if (results.resultCode == 200) {
				str=readStream(in);
			}
      		results.resultBody = str;
     	} catch (Exception ex) {
     		results.exception = new Exception(ex);
     		results.resultBody = "";
     		sendLogMessage("DEBUG", name + ":***Received exception while communicating: " + ex.toString());
        } finally {
        	if (urlConnection != null) {
        		urlConnection.disconnect();
        	}
        } 
	    return results;
	}

	private void storeCookie(HttpCookie newSagCookie) {
		SharedPreferences.Editor prefEditor = _sharedPref.edit();
		prefEditor.putString("Name",newSagCookie.getName());
		prefEditor.putString("Value",newSagCookie.getValue());
		prefEditor.putString("Domain",newSagCookie.getDomain());
		prefEditor.putString("Path",newSagCookie.getPath());
		// The max age in seconds is stored under "Expires" and read back with setMaxAge on the
		// next initialize.
		prefEditor.putLong("Expires",newSagCookie.getMaxAge());
		// commit() writes synchronously, so the read-back below sees the new values.
		prefEditor.commit();
		sendLogMessage("DEBUG","storing cookie to persistant store: " + 
					_sharedPref.getString("Name", "") + "=" +
					_sharedPref.getString("Value", ""));
	}
	
	/**
	 * Returns the first stored cookie matching any of the three names in any case, or null when
	 * none match.
	 */
	private HttpCookie findSagCookie() {
		List<HttpCookie> cookies = _CookieManager.getCookieStore().getCookies();
		Iterator<HttpCookie> i = cookies.iterator();
		HttpCookie c = null;
		while (i.hasNext()) {
			c = i.next();
			if (c.getName().equalsIgnoreCase("sag-cido") || 
					c.getName().equalsIgnoreCase("sag-sido") || 
					c.getName().equalsIgnoreCase("sag-mido")) {
				return c;
			}
		}
		return null;
	}
	
	private class RequestResults {
		public Exception exception = null;
		public String resultBody = "";
		/**
		 * Stays -1 until a response code is read.
		 */
		public int resultCode = -1;
	}
	
    private class LoadAdTask extends AsyncTask<IPsmAd, Void, String> {
    	private IPsmAd _adView;
        protected String doInBackground(IPsmAd... adViews) {
			String returnString = "";
			try {
			   _adView = adViews[0];
	           returnString = loadAd(_adView);
			} catch (Exception ex) {
				sendOnError(_adView);
			}
            return returnString;
       	}

         /**
          * Runs on the main thread; content is always set, to "" when there is no ad.
          */
         protected void onPostExecute(String results) {
           if (results != null && results.length()>0) {
               _adView.setAdContent(results);
             } else {
            	 _adView.setAdContent("");
             }
         } 
    }
    
	/** Starts SendOnError on the main thread, as an AsyncTask must be. */
	private void sendOnError(final IPsmAd adView) {
		// Called from background load threads, so the task is started on the main looper.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				new SendOnError().execute(adView);
			}
		});
	}

	private class SendOnError extends AsyncTask<IPsmAd, Void, IPsmAd> {
        /**
         * The view is only passed through so that onError runs on the main thread in
         * onPostExecute.
         */
        protected IPsmAd doInBackground(IPsmAd... params) {
            return params[0];
       	}

         protected void onPostExecute(IPsmAd _adView) {
			if ( _adView.getNotification() != null) {
				_adView.getNotification().onError( _adView, "Error on URL load.");
			} 
         } 
    }

	private class SendOnRequest extends AsyncTask<IPsmAd, Void, IPsmAd> {
        /**
         * As with SendOnError, this only moves onRequest onto the main thread.
         */
        protected IPsmAd doInBackground(IPsmAd... params) {
            return params[0];
       	}

         protected void onPostExecute(IPsmAd _adView) {
			if ( _adView.getNotification() != null) {
				_adView.getNotification().onRequest(_adView);
			} 
         } 
    }
    
 	/** Reads the whole stream as UTF-8; a failed read throws rather than returning part of it. */
 	private String readStream(InputStream stream) throws IOException { 
 		ByteArrayOutputStream writer = new ByteArrayOutputStream();
 		int data = stream.read();
 		while (data != -1) {
 			writer.write(data);
 			data = stream.read();
 		}
 		stream.close();
 		return writer.toString("UTF-8");
 	}
 	  
}
