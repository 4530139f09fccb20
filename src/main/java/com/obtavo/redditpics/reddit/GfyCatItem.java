/*
 * Asks gfycat for a video version of a gif URL. fetch asks the checkUrl endpoint whether the gif
 * is already converted, and parse copies the reply's fields. transcode asks the upload endpoint to
 * convert it and builds an mp4 URL on the CDN from the returned name. Both go through getJson,
 * which yields null on any HTTP, status or parse failure, so callers receive null rather than an
 * exception.
 */
package com.obtavo.redditpics.reddit;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

public class GfyCatItem {
	
	public String gfyUrl;
	public String webmUrl;
	public String mp4Url;
	public String gifUrl;
	public int frameRate;
	public String gfyName;
	/**
	 * Taken from the reply in parse; always true on items built by transcode.
	 */
	public boolean urlKnown;

	private static String CHECK_URL = "http://gfycat.com/cajax/checkUrl/";
	private static String TRANSCODE_URL = "http://upload.gfycat.com/transcode/";
	private static String CDN_URL = "http://zippy.gfycat.com/";
	
	public static GfyCatItem transcode(HttpClient _client, String imageUrl, String id) {
		// The post ID goes in the path and the gif URL, encoded with URLEncoder's one-argument
		// form, in the fetchUrl query parameter.
		String fetchUrl = TRANSCODE_URL + id + "?fetchUrl=" + URLEncoder.encode(imageUrl);
		JSONObject json = getJson(_client, fetchUrl);

		GfyCatItem item = null;
		if (json == null) return item;
		
		try
		{
			// transcode reads the lowercase gfyname key; with no name the method returns null.
			String gfyName = getString(json, "gfyname");
			if (gfyName != null) {
				item = new GfyCatItem();
				item.gfyName = gfyName;
				item.urlKnown = true;
				item.mp4Url = CDN_URL + gfyName + ".mp4";
			}
		}
		catch (JSONException ex) {
			ex.printStackTrace();
		}
		return item;
		
	}
	
	private static JSONObject getJson(HttpClient _client, String url) {
		JSONObject result = null;
		
		try{
			HttpGet httpget = new HttpGet(url); 

	        HttpResponse response;
	
	        response = _client.execute(httpget);
	        
	        HttpEntity entity = response.getEntity();
	        
	        String responseStatus = response.getStatusLine().toString().toLowerCase();
	        if (!responseStatus.contains("ok")) {
	        	entity.consumeContent(); // gives the shared client's connection back
	        	throw new HttpException(responseStatus);
	        }
		        
	        //read the response back
	        BufferedReader in = new BufferedReader(new InputStreamReader(entity.getContent()));
	        // Only the first line is parsed, so the reply must be single-line JSON.
	        String line = in.readLine();
	        
	        in.close();
	        
	        entity.consumeContent();
	        
	        result = new JSONObject(line);
		}
		catch (Exception ex) {
			Log.e("GfyCatItem", "get GfyCatItem:" + url, ex);
		}
		
		return result;
	}
	
	public static GfyCatItem fetch(HttpClient _client, String imageUrl) {
		
		String url = CHECK_URL + URLEncoder.encode(imageUrl);
		
		JSONObject json = getJson(_client, url);

		return parse(json);
	}
	
	public static GfyCatItem parse(JSONObject json) {
		// Any exception while reading fields discards the half-built item and returns null.
		if (json == null) return null;
		
		GfyCatItem item = null;
		try {
	        item = new GfyCatItem();
	        item.urlKnown = getBoolean(json, "urlKnown");
	        item.gfyUrl = getString(json, "gfyUrl");
	        item.webmUrl = getString(json, "webmUrl");
	        item.mp4Url = getString(json, "mp4Url");
	        item.gifUrl = getString(json, "gifUrl");
	        item.frameRate = getInt(json, "frameRate");
	        item.gfyName = getString(json, "gfyName");
		}
		catch (Exception ex) {
			Log.e("GfyCatItem", "get GfyCatItem error", ex);
			item = null;
		}
		
		return item;
	}
	
	/**
	 * Each helper returns its default (null, false or 0) when the key is absent or JSON null, so
	 * partial replies still parse.
	 */
	private static String getString(JSONObject obj, String name) throws JSONException {
		if (obj.has(name) && !obj.isNull(name)) return obj.getString(name);
		return null;
	}
	
	private static boolean getBoolean(JSONObject obj, String name) throws JSONException {
		if (obj.has(name) && !obj.isNull(name)) return obj.getBoolean(name);
		return false;
	}
	
	private static int getInt(JSONObject obj, String name) throws JSONException {
		if (obj.has(name) && !obj.isNull(name)) return obj.getInt(name);
		return 0;
	}
}
