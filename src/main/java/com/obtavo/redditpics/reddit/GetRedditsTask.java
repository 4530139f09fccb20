/*
 * Gets the names of the subreddits listed by reddit's /reddits/mine JSON in the background,
 * preferring a fresh cached copy. doInBackground first tries cacheSubredditsList. Only when that
 * yields null does it download the list, read each child's display_name and write the result back
 * through CacheInfo. Any failure returns null, and onPostExecute stores whatever came back in
 * foundSubeddits for readers once the task ends.
 */
package com.obtavo.redditpics.reddit;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.obtavo.redditpics.RedditConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetRedditsTask extends AsyncTask<Void, Void, ArrayList<String>> {

	public static String TAG = "GetRedditsTask";
	private Context _context = null;
	private HttpClient _client = null;
	/**
	 * Null until onPostExecute runs, and null after a failed fetch.
	 */
	public ArrayList<String> foundSubeddits = null;

	public GetRedditsTask(HttpClient client, Context context) {
		this._context = context;
		this._client = client;
	}

	@Override
	public ArrayList<String> doInBackground(Void... v) {
		
		ArrayList<String> reddits = null;
		HttpEntity entity = null;
		
		try {
	        // Passing null means a stale or missing cache leaves reddits null, which triggers the
	        // download below.
	        reddits = cacheSubredditsList(reddits);
	
	        if (reddits == null) {
		        reddits = new ArrayList<String>();
	            //get json from reddit
	            HttpGet request = new HttpGet("https://www.reddit.com/reddits/mine/.json");
	            
	            //set connection timeout and read timeout parameters
	            HttpParams params = request.getParams();
	            // Both limits are 15 seconds: one for opening the connection, one for waiting on
	            // data.
	            HttpConnectionParams.setConnectionTimeout(params, 15000);
	            HttpConnectionParams.setSoTimeout(params, 15000);
	            
	            //execute request
	            HttpResponse response = _client.execute(request);
	            entity = response.getEntity();
	            
	            //read the response content in to a String
	            BufferedReader in = new BufferedReader(
	            		new InputStreamReader(entity.getContent()));
	            // Only the first line is read, so the whole JSON document has to arrive on one
	            // line.
	            String line = in.readLine();
	            
	            in.close();
	            
	            //done reading content and headers - close connection
	            entity.consumeContent();
	            
	            if (line == null || line == "") throw new HttpException("No content returned.");
	            
	            //initialize JSON object from the content string
	            JSONObject json = new JSONObject(line);
	
	            //now we have to parse the JSON object
	            JSONArray dataArray = json.getJSONObject("data").getJSONArray("children");
	
	            //cycle through items in dataArray and
	            //append reddit display name to the list
	            for (int i = 0; i < dataArray.length(); i++) {
	            	JSONObject items = dataArray.getJSONObject(i).getJSONObject("data");

	            	String subreddit = items.getString("display_name");
	
	    			reddits.add(subreddit);
	            }
	            
		    	if (RedditConstants.D) Log.d(TAG, "new subreddit list size: " + reddits.size());
	            
	            try {
		            // A cache write failure is only logged; the freshly downloaded list is still
		            // returned.
		            CacheInfo.setCachedSubredditList(_context, reddits);
		    		if (RedditConstants.D) Log.d(TAG, "wrote subreddit list to cache:" + reddits);
	            }
	            catch (IOException ex) {
	    			if (RedditConstants.D) Log.e(TAG, "error on setCachedSubredditList", ex);
	            }
	        }
		}
		catch (Exception ex) {
			// Releases the connection and discards any partial list, so every error yields null.
			if (entity != null) try { entity.consumeContent(); } catch (Exception innerEx) { }
			reddits = null;
		}
		
		return reddits;
	}

	/**
	 * Returns the cached list when CacheInfo reports it fresh, otherwise the argument unchanged.
	 */
	protected ArrayList<String>  cacheSubredditsList(ArrayList<String> reddits) {
		if (CacheInfo.checkFreshSubredditListCache(_context)) {
			reddits = CacheInfo.getCachedSubredditList(_context);
    		if (RedditConstants.D) Log.d(TAG, "cached subreddit list:" + reddits);
        }
		return reddits;
	}

	@Override
	public void onPreExecute() {
	}

	@Override
	public void onPostExecute(ArrayList<String> reddits) {
		foundSubeddits = reddits;
	}
}
