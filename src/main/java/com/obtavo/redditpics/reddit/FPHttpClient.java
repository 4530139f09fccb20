/*
 * Lazily builds, under the class lock, a single DefaultHttpClient with a thread-safe connection
 * manager, so several background tasks can share it at once. It sets 30-second connect and read
 * timeouts and registers plain http on port 80 and https on port 443. A request interceptor asks
 * for gzip, and a response interceptor swaps any gzip-encoded entity for GzipEntity, so readers of
 * the entity get the unpacked bytes.
 */
package com.obtavo.redditpics.reddit;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

/**
 * The one HttpClient the screens share: thread safe, keeps its cookies, and asks for gzip and
 * unpacks it.
 */
public class FPHttpClient {
	private static DefaultHttpClient gzipClient;

	/**
	 * Synchronized so that two threads arriving at first use cannot build two clients; every later
	 * call returns the same instance.
	 */
	public static synchronized DefaultHttpClient getGzipHttpClient() {
		if (gzipClient == null) {
			HttpParams params = new BasicHttpParams();
			// Both timeouts are in milliseconds, so 30000 is 30 seconds to connect and 30 seconds
			// of silence while reading.
			HttpConnectionParams.setConnectionTimeout(params, 30000);
			HttpConnectionParams.setSoTimeout(params, 30000);
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
			gzipClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
			gzipClient.addRequestInterceptor(new HttpRequestInterceptor() {
				public void process(HttpRequest request, HttpContext context) {
					// An Accept-Encoding header set by the caller is kept as it is; then only a
					// gzip reply is unpacked by the response interceptor.
					if (!request.containsHeader("Accept-Encoding")) {
						request.addHeader("Accept-Encoding", "gzip");
					}
				}
			});
			gzipClient.addResponseInterceptor(new HttpResponseInterceptor() {
				public void process(HttpResponse response, HttpContext context) throws HttpException, IOException {
					HttpEntity entity = response.getEntity();
					// Responses with no entity, or with no Content-Encoding header, pass through
					// unchanged.
					Header encoding = entity == null ? null : entity.getContentEncoding();
					if (encoding == null) return;
					// The header may list several codings, such as "gzip, deflate"; the first
					// element named gzip, matched in any case, wraps the entity once and stops the
					// loop.
					for (HeaderElement element : encoding.getElements()) {
						if (element.getName().equalsIgnoreCase("gzip")) {
							response.setEntity(new GzipEntity(entity));
							return;
						}
					}
				}
			});
		}
		return gzipClient;
	}

	/**
	 * Wraps the compressed entity; each call to getContent opens a new GZIPInputStream over the
	 * wrapped entity's stream.
	 */
	private static class GzipEntity extends HttpEntityWrapper {
		public GzipEntity(HttpEntity entity) {
			super(entity);
		}

		@Override
		public InputStream getContent() throws IOException {
			return new GZIPInputStream(wrappedEntity.getContent());
		}

		@Override
		public long getContentLength() {
			// The unpacked length is not known in advance, so -1 (unknown) is reported instead of
			// the compressed length, which would make readers stop too early.
			return -1;
		}
	}
}
