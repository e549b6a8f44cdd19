/*
 * Builds a GET URL from the base URL stored by set_base_url, a path and a URL-encoded query, then
 * tries the request up to nTries times and returns the response stream on the first HTTP 200.
 * set_base_url must run first, because every request starts from mBaseUrl.
 */
package com.zalderix.smeet;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * GET requests against the update server whose base URL set_base_url gives.
 */
class HttpUtil {

	private static final String TAG = "HttpUtil";
	/** Connect and read timeouts in ms: the update check blocks the UI thread, which must answer within 5 s. */
	private static final int TIMEOUT = 2000;
	private static String mBaseUrl = "";

	public static void set_base_url(String baseUrl) {
		mBaseUrl = baseUrl;
	}

	/**
	 * Opens base + path, with params as the query (null for none), trying up to nTries times.
	 * Returns the response's stream, or null when none comes back: a refused connection, a
	 * timeout or an error status.
	 */
	public static InputStream getInputStream(String path, Map<String, String> params, int nTries) throws IOException {
		StringBuilder url = new StringBuilder(mBaseUrl + path);
		// Keys and values are UTF-8 URL-encoded and joined in the map's iteration order. For
		// example, path /v with {a=1, b=x y} gives /v?a=1&b=x+y.
		if (params != null) {
			char delim = '?';
			for (Map.Entry<String, String> param : params.entrySet()) {
				url.append(delim).append(URLEncoder.encode(param.getKey(), "UTF-8"))
					.append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
				delim = '&';
			}
		}

		// When nTries is zero or less, no request is made and null is returned.
		for (int i = 0; i < nTries; i++) {
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
				conn.setRequestMethod("GET");
				conn.setConnectTimeout(TIMEOUT);
				conn.setReadTimeout(TIMEOUT);
				// On 200 the connection stays open, and the caller owns the returned stream and
				// must close it. Any other status is disconnected and retried without a log line.
				// An IOException, including a timeout, is logged and retried.
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					return conn.getInputStream();
				}
				conn.disconnect();
			} catch (IOException e) {
				Log.w(TAG, url + ": " + e);
			}
		}
		return null;
	}
}
