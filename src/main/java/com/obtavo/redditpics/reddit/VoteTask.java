/*
 * Sends a vote on a thing's full name after the same logged-in and modhash checks that subscribing
 * uses. The form carries the thing id, the direction, the modhash as uh, and the subreddit as r.
 * FPHelper.getRedditResponseError decides the result: null means true. A message beginning with
 * "Login expired" also clears RedditConstants.MOD_HASH.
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
 * Votes on a post: 1 up, -1 down, 0 takes the vote back. On failure _mUserError says why.
 */
public class VoteTask extends AsyncTask<Void, Void, Boolean> {
	private static final String TAG = "VoteTask";

	protected String _mThingFullName;
	/**
	 * Sent as its decimal string, so 1 becomes "1", -1 becomes "-1" and 0 becomes "0".
	 */
	protected int _mDirection;
	private String _mSubreddit;
	protected String _mUserError;
	private HttpClient _client;
	private Context _context;

	public VoteTask(String thingFullName, int direction, String subreddit, HttpClient client, Context context) {
		_mThingFullName = thingFullName;
		_mDirection = direction;
		_mSubreddit = subreddit;
		_client = client;
		_context = context;
	}

	@Override
	protected Boolean doInBackground(Void... v) {
		if (!RedditConstants.isLoggedIn()) {
			_mUserError = "You must be logged in to vote.";
			return false;
		}
		if (!RedditConstants.ensureModHash(_client, _context)) {
			_mUserError = "Login expired. Please log in again.";
			return false;
		}
		HttpEntity entity = null;
		try {
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("id", _mThingFullName));
			nvps.add(new BasicNameValuePair("dir", String.valueOf(_mDirection)));
			nvps.add(new BasicNameValuePair("uh", RedditConstants.MOD_HASH));
			nvps.add(new BasicNameValuePair("r", _mSubreddit));

			HttpPost httppost = new HttpPost("https://www.reddit.com/api/vote");
			httppost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
			HttpResponse response = _client.execute(httppost);
			entity = response.getEntity();
			// The error is read before consumeContent releases the body.
			_mUserError = FPHelper.getRedditResponseError(response, entity);
			entity.consumeContent();
			// A prefix match: for example, "Login expired. Please log in again." clears the stored
			// modhash, while any other message leaves it alone.
			if (_mUserError != null && _mUserError.startsWith("Login expired")) {
				RedditConstants.MOD_HASH = null;
			}
			return _mUserError == null;
		} catch (Exception ex) {
			Log.e(TAG, "vote failed", ex);
			// Release errors are swallowed so that the generic message stands.
			if (entity != null) try { entity.consumeContent(); } catch (Exception innerEx) { }
			_mUserError = "Error voting. Please try again.";
			return false;
		}
	}
}
