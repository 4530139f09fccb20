/*
 * On a background thread, posts user, passwd and api_type=json as a UTF-8 form to the login
 * endpoint and parses the JSON reply. A non-empty errors array gives false, with the site's
 * message taken from the first error. Otherwise the reply's cookie and modhash are stored,
 * together with the user name, in RedditConstants' static fields, and then saved through the given
 * Context. Any exception, including a reply of an unexpected shape, gives false with a generic
 * message. _username and _userError are protected, so subclasses can read them.
 */
package com.obtavo.redditpics.reddit;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.obtavo.redditpics.RedditConstants;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Logs in at the site. On success the session cookie stays in the client and the user name,
 * cookie and modhash are kept in RedditConstants and saved; on failure _userError holds the
 * site's message.
 */
public class LoginTask extends AsyncTask<Void, Void, Boolean> {
	private static final String TAG = "LoginTask";

	protected String _username;
	private String _password;
	protected String _userError;
	private HttpClient _client;
	private Context _context;

	public LoginTask(String username, String password, HttpClient client, Context context) {
		_username = username;
		_password = password;
		_client = client;
		_context = context;
	}

	@Override
	protected Boolean doInBackground(Void... v) {
		try {
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("user", _username));
			nvps.add(new BasicNameValuePair("passwd", _password));
			nvps.add(new BasicNameValuePair("api_type", "json"));

			HttpPost httppost = new HttpPost("https://www.reddit.com/api/login/" + _username);
			httppost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
			HttpResponse response = _client.execute(httppost);
			String body = EntityUtils.toString(response.getEntity());

			// {"json": {"errors": [["WRONG_PASSWORD", "invalid password", "passwd"]]}}
			// or {"json": {"errors": [], "data": {"modhash": "...", "cookie": "..."}}}
			JSONObject json = new JSONObject(body).getJSONObject("json");
			JSONArray errors = json.optJSONArray("errors");
			if (errors != null && errors.length() > 0) {
				// Each error is an array of code, message and field; for [["WRONG_PASSWORD",
				// "invalid password", "passwd"]] the user sees "invalid password".
				_userError = errors.getJSONArray(0).getString(1);
				return false;
			}
			// getJSONObject and getString throw if data, cookie or modhash is missing, which leads
			// to the generic message in the catch.
			JSONObject data = json.getJSONObject("data");
			// The statics are assigned before savePreferences runs. If saving throws, they remain
			// set, yet the task still returns false.
			RedditConstants.LOGGED_IN_USERNAME = _username;
			RedditConstants.REDDIT_SESSION_COOKIE_STRING = data.getString("cookie");
			RedditConstants.MOD_HASH = data.getString("modhash");
			RedditConstants.savePreferences(_context);
			return true;
		} catch (Exception ex) {
			Log.e(TAG, "login failed", ex);
			_userError = "Error logging in. Please try again.";
			return false;
		}
	}
}
