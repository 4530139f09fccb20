/*
 * Subscribes the logged-in user to mSubreddit. It first requires a login and then a modhash from
 * RedditConstants.ensureModHash, and posts sr_name, action=sub and the modhash as uh.
 * FPHelper.getRedditResponseError reduces the response to null on success or to a message. Only a
 * null result clears the subreddit-list cache through CacheInfo and returns true.
 */
package com.obtavo.redditpics.reddit;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.obtavo.core.FPHelper;
import com.obtavo.redditpics.RedditConstants;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * Subscribes the logged-in user to a subreddit; on success the user's cached subreddit list is
 * dropped. On failure mUserError says why.
 */
public class SubscribeTask extends AsyncTask<Void, Void, Boolean> {
	private static final String TAG = "SubscribeTask";

	private String mSubreddit;
	protected String mUserError;
	private HttpClient _client;
	private Context _context;

	public SubscribeTask(String subreddit, HttpClient client, Context context) {
		mSubreddit = subreddit;
		_client = client;
		_context = context;
	}

	@Override
	protected Boolean doInBackground(Void... v) {
		// The login check comes first, so a logged-out user gets the login message rather than the
		// expired-login one.
		if (!RedditConstants.isLoggedIn()) {
			mUserError = "You must be logged in to subscribe.";
			return false;
		}
		if (!RedditConstants.ensureModHash(_client, _context)) {
			mUserError = "Login expired. Please log in again.";
			return false;
		}
		HttpEntity entity = null;
		try {
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("sr_name", mSubreddit));
			nvps.add(new BasicNameValuePair("action", "sub"));
			nvps.add(new BasicNameValuePair("uh", RedditConstants.MOD_HASH));

			HttpPost httppost = new HttpPost("https://www.reddit.com/api/subscribe");
			httppost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
			HttpResponse response = _client.execute(httppost);
			entity = response.getEntity();
			// The error is taken from the entity before consumeContent releases it.
			mUserError = FPHelper.getRedditResponseError(response, entity);
			entity.consumeContent();
			if (mUserError == null) {
				// The cache is dropped only when the site reported no error, so a failed subscribe
				// leaves the cached list in place.
				CacheInfo.clearSubredditListCache(_context);
			}
			return mUserError == null;
		} catch (Exception ex) {
			Log.e(TAG, "subscribe failed", ex);
			// Release errors are swallowed so that the generic message is what the caller sees.
			if (entity != null) try { entity.consumeContent(); } catch (Exception innerEx) { }
			mUserError = "Error subscribing. Please try again.";
			return false;
		}
	}
}
