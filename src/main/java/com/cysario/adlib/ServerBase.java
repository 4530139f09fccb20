package com.cysario.adlib;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One request to an ad server, run on a background thread: a POST of ConstructPOST's body, or a
 * GET when it is null, to ConstructURL. A 2xx answer with a body (or an empty one, when
 * mZeroBytesAllowed) goes to ProcessResponse with the raw bytes in data; anything else to
 * ProcessFailure with the status in mResponseCode and the answer's text in mResponse.
 */
public abstract class ServerBase implements Runnable {
	protected byte[] data;
	protected boolean mResponseGzipped;
	protected int mResponseCode;
	protected String mResponse;
	/**
	 * True by default: a 2xx answer with an empty body still counts as a success.
	 */
	protected boolean mZeroBytesAllowed = true;

	protected abstract String TAG();

	protected abstract String ConstructURL();

	protected abstract String ConstructPOST();

	public abstract boolean ProcessResponse() throws EOFException;

	public abstract void ProcessFailure();

	@Override
	public void run() {
		HttpURLConnection connection = null;
		try {
			// Built before connecting; null makes the request a GET.
			String post = ConstructPOST();
			connection = (HttpURLConnection) new URL(ConstructURL()).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			connection.setRequestProperty("Accept-Encoding", "gzip");
			if (post != null) {
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				OutputStream out = connection.getOutputStream();
				out.write(post.getBytes("UTF-8"));
				out.close();
			}
			mResponseCode = connection.getResponseCode();
			// Accept-Encoding is set by hand, so the body is not unpacked: data holds it as sent
			// and this flag says whether it is gzip.
			mResponseGzipped = "gzip".equalsIgnoreCase(connection.getContentEncoding());
			boolean ok = mResponseCode / 100 == 2;
			// An error status carries its body on the error stream, which may be null.
			data = readAll(ok ? connection.getInputStream() : connection.getErrorStream());
			if (ok && (data.length > 0 || mZeroBytesAllowed)) {
				ProcessResponse();
			} else {
				mResponse = data.length > 0 ? new String(data, "UTF-8") : null;
				ProcessFailure();
			}
		} catch (IOException e) {
			// mResponseCode may still be 0 when the failure came before an answer.
			Diagnostics.e(TAG(), e);
			mResponse = e.toString();
			ProcessFailure();
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in == null) return out.toByteArray();
		byte[] buffer = new byte[8192];
		int n;
		// read returns -1 at the end; 0 is taken as the end too.
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
