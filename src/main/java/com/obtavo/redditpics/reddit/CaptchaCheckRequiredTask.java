package com.obtavo.redditpics.reddit;

import android.os.AsyncTask;
import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * Reads the submit page: a captcha iden on it means a captcha is required. saveState is called
 * with _mCaptchaIden and _mCaptchaUrl set (both null when none is required). The result is null
 * when the page cannot be read.
 */
public abstract class CaptchaCheckRequiredTask extends AsyncTask<Void, Void, Boolean> {
	private static final String TAG = "CaptchaCheckRequiredTask";
	/**
	 * Takes the value of the form's iden field; the first match on the page wins.
	 */
	private static final Pattern CAPTCHA_IDEN_PATTERN = Pattern.compile("name=\"iden\"\\s+value=\"([^\"]+)\"");

	protected String _mCaptchaIden;
	protected String _mCaptchaUrl;
	private String _mSubmitUrl;
	private HttpClient _client;

	public CaptchaCheckRequiredTask(String submitUrl, HttpClient client) {
		_mSubmitUrl = submitUrl;
		_client = client;
	}

	protected abstract void saveState();

	@Override
	protected Boolean doInBackground(Void... v) {
		try {
			HttpResponse response = _client.execute(new HttpGet(_mSubmitUrl));
			// The body is read before the status check so the response is consumed even on an
			// error status.
			String page = EntityUtils.toString(response.getEntity());
			if (response.getStatusLine().getStatusCode() != 200) {
				// On a non-200 page saveState is not called and the fields keep their old values.
				return null;
			}
			Matcher m = CAPTCHA_IDEN_PATTERN.matcher(page);
			if (m.find()) {
				_mCaptchaIden = m.group(1);
				_mCaptchaUrl = "https://www.reddit.com/captcha/" + _mCaptchaIden + ".png";
			} else {
				_mCaptchaIden = null;
				_mCaptchaUrl = null;
			}
			saveState();
			// True when a captcha is required, false when not.
			return _mCaptchaIden != null;
		} catch (Exception ex) {
			Log.e(TAG, "captcha check failed", ex);
			// Also reached when saveState throws, after the fields have been set.
			return null;
		}
	}
}
