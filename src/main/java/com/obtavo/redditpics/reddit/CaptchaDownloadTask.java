/*
 * Fetches the captcha image on a background thread with the caller's HttpClient and decodes the
 * body into a Drawable. A status other than 200 or any exception gives null. The entity is
 * consumed on each path so the connection can go back to the client's connection manager.
 */
package com.obtavo.redditpics.reddit;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * Downloads the captcha picture; null when it cannot be had.
 */
public class CaptchaDownloadTask extends AsyncTask<Void, Void, Drawable> {
	private static final String TAG = "CaptchaDownloadTask";

	private String _mCaptchaUrl;
	private HttpClient _client;

	public CaptchaDownloadTask(String captchaUrl, HttpClient client) {
		_mCaptchaUrl = captchaUrl;
		_client = client;
	}

	@Override
	public Drawable doInBackground(Void... v) {
		HttpEntity entity = null;
		try {
			HttpResponse response = _client.execute(new HttpGet(_mCaptchaUrl));
			entity = response.getEntity();
			if (response.getStatusLine().getStatusCode() != 200) {
				// The body is read to its end before returning, so the connection is released even
				// though the image is not used.
				entity.consumeContent();
				return null;
			}
			InputStream in = entity.getContent();
			// A body that does not decode as an image gives a null Drawable, which is returned
			// just like a failure.
			Drawable captcha = Drawable.createFromStream(in, "captcha");
			in.close();
			entity.consumeContent();
			return captcha;
		} catch (Exception ex) {
			Log.e(TAG, "captcha download failed", ex);
			// An error while releasing is swallowed so that the null result still stands.
			if (entity != null) try { entity.consumeContent(); } catch (Exception innerEx) { }
			return null;
		}
	}
}
