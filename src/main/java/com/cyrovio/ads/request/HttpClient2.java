/*
 * Wraps HttpURLConnection for the ad requests: each call opens its own connection with the same
 * timeouts, sets any given request headers and disconnects in finally. Failures are logged and
 * returned as null or false instead of being thrown, so a caller cannot tell a transport error
 * from a non-200 answer.
 */
package com.cyrovio.ads.request;

import com.cyrovio.ads.log.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * HTTP calls of the ad requests: form POSTs and material downloads.
 */
final class HttpClient2 {
	/**
	 * Milliseconds, applied separately to connecting and to each read.
	 */
	private static final int TIMEOUT = 10000;

	private HttpClient2() {
	}

	/** POSTs the form body; the response body on HTTP 200, otherwise null. */
	static String post(String url, String body, Map<String, String> headers) {
		return post(url, body, headers, null);
	}

	/** Same, also copying the response's headers (first value of each) into responseHeaders. */
	static String post(String url, String body, Map<String, String> headers, Map<String, String> responseHeaders) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			if (headers != null) {
				for (Map.Entry<String, String> h : headers.entrySet())
					conn.setRequestProperty(h.getKey(), h.getValue());
			}
			OutputStream out = conn.getOutputStream();
			// A null body throws here and is caught, so post returns null.
			out.write(body.getBytes("UTF-8"));
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			// Headers are copied only after a 200, so on failure the caller's map is left
			// untouched. The null key, which holds the status line, is skipped.
			if (responseHeaders != null) {
				for (Map.Entry<String, java.util.List<String>> h : conn.getHeaderFields().entrySet())
					if (h.getKey() != null && !h.getValue().isEmpty())
						responseHeaders.put(h.getKey(), h.getValue().get(0));
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			copy(in, buf);
			in.close();
			// The body is decoded as UTF-8 whatever charset the server declares.
			return buf.toString("UTF-8");
		} catch (Exception e) {
			LogUtil.log("ad request failed: " + e.getMessage());
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	/**
	 * Calls a monitoring url: a POST of the body, or a GET when there is none. True on a 2xx
	 * answer.
	 */
	static boolean postForStatus(String url, String body, Map<String, String> headers) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (headers != null) {
				for (Map.Entry<String, String> h : headers.entrySet())
					conn.setRequestProperty(h.getKey(), h.getValue());
			}
			// With no body, the request stays at HttpURLConnection's default GET.
			if (body != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				OutputStream out = conn.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			int code = conn.getResponseCode();
			// For example, 204 gives true and 404 gives false.
			return code >= 200 && code < 300;
		} catch (Exception e) {
			LogUtil.log("ad monitoring call failed: " + e.getMessage());
			return false;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	/** Downloads url into file; false (and no file) on any failure. */
	static boolean download(String url, File file) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			// A non-200 answer returns before the file is opened, so no file is created.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return false;
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				copy(in, out);
			} finally {
				in.close();
				out.close();
			}
			return true;
		} catch (Exception e) {
			LogUtil.log("ad material download failed: " + e.getMessage());
			file.delete();
			return false;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws java.io.IOException {
		// Copies in 4096-byte chunks until read returns -1 and leaves both streams open for the
		// caller to close.
		byte[] b = new byte[4096];
		int n;
		while ((n = in.read(b)) != -1)
			out.write(b, 0, n);
	}
}
