/*
 * Base for the SDK's HTTP calls: a subclass collects parameters in its constructor, adds session
 * headers when the call needs them, and implements send(Session) by calling send(String) and using
 * the returned stream. send(String) puts parameters in a form body for POST and PUT and in the
 * query string otherwise, runs the request on one client shared by all requests, and hands back
 * the open body of a 2xx answer, which the caller must close. Other status codes go through
 * onError, which reads the server's error element. cancel may run on another thread and makes a
 * pending or later send end in CancellationException.
 */
package com.cn21.sdk.ecloud.netapi.request;

import com.cn21.sdk.ecloud.netapi.ECloudConfig;
import com.cn21.sdk.ecloud.netapi.Session;
import com.cn21.sdk.ecloud.netapi.analysis.Analysis;
import com.cn21.sdk.ecloud.netapi.exception.ECloudResponseException;
import com.cn21.sdk.ecloud.netapi.util.HelperUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CancellationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * One call of the cloud API over HTTP. Parameters go into the query of a GET and into a form body
 * of a POST; send(String) returns the body of a 2xx answer and turns any other answer into an
 * ECloudResponseException through onError. cancel() aborts the connection from another thread.
 */
public abstract class RestfulRequest<T> {
	/**
	 * Created lazily on first use and shared by all requests and threads; the thread-safe
	 * connection manager lets several calls run at once.
	 */
	private static HttpClient sHttpClient;

	protected final List<NameValuePair> mRequestParams = new ArrayList<NameValuePair>();
	protected final HttpRequestBase mHttpRequest;
	/**
	 * Volatile so that a cancel from another thread is seen by the sending thread.
	 */
	protected volatile boolean mbCancelled;

	/**
	 * Any method other than POST or PUT, null included, becomes a GET.
	 */
	protected RestfulRequest(String method) {
		if ("POST".equals(method)) {
			mHttpRequest = new HttpPost();
		} else if ("PUT".equals(method)) {
			mHttpRequest = new HttpPut();
		} else {
			mHttpRequest = new HttpGet();
		}
	}

	private static synchronized HttpClient getHttpClient() {
		if (sHttpClient == null) {
			HttpParams params = new BasicHttpParams();
			// Thirty seconds to connect, and sixty seconds without data before a read fails.
			HttpConnectionParams.setConnectionTimeout(params, 30 * 1000);
			HttpConnectionParams.setSoTimeout(params, 60 * 1000);
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
			sHttpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
		}
		return sHttpClient;
	}

	public abstract T send(Session s) throws ECloudResponseException, ClientProtocolException, IOException,
			CancellationException, IllegalArgumentException;

	/**
	 * Parameters may repeat (fileId=1&fileId=2).
	 */
	protected void setRequestParam(String name, String value) {
		// A null value drops the parameter instead of sending it empty.
		if (value != null) {
			mRequestParams.add(new BasicNameValuePair(name, value));
		}
	}

	/**
	 * Session key header (named by ECloudConfig.msSessionKeyName), Date, and the signature of
	 * method, path and date with the session secret.
	 */
	protected void addSessionHeaders(Session s, String actionUri) {
		// Signed calls need a session; null fails before any header is set.
		if (s == null) {
			throw new IllegalArgumentException("No session!");
		}
		// A new formatter per call, since SimpleDateFormat is not thread-safe; GMT and US names
		// give the date form HTTP headers use.
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		String date = format.format(new Date());
		// The signature uses a path with a leading slash, so "a/b" and "/a/b" sign alike.
		String path = actionUri.startsWith("/") ? actionUri : "/" + actionUri;
		mHttpRequest.setHeader(ECloudConfig.msSessionKeyName, s.getSessionKey());
		mHttpRequest.setHeader("Date", date);
		// The method comes from the request object, so the signed method matches the one sent, and
		// the same date string goes into both the header and the signature.
		mHttpRequest.setHeader("Signature",
				HelperUtil.getSignatrue(path, s.getSessionKey(), s.getSessionSecret(), mHttpRequest.getMethod(), date));
	}

	protected InputStream send(String uri) throws ClientProtocolException, IOException, ECloudResponseException {
		// A request cancelled before sending never opens a connection.
		if (mbCancelled) {
			throw new CancellationException();
		}
		if (mHttpRequest instanceof HttpEntityEnclosingRequestBase) {
			HttpEntityEnclosingRequestBase request = (HttpEntityEnclosingRequestBase) mHttpRequest;
			// Without parameters no body is set at all.
			if (!mRequestParams.isEmpty()) {
				request.setEntity(new UrlEncodedFormEntity(mRequestParams, "UTF-8"));
			}
			mHttpRequest.setURI(URI.create(uri));
		} else if (mRequestParams.isEmpty()) {
			mHttpRequest.setURI(URI.create(uri));
		} else {
			String query = URLEncodedUtils.format(mRequestParams, "UTF-8");
			// Appends with & when the uri already has a query, e.g. "x?a=1" with b=2 gives
			// "x?a=1&b=2".
			mHttpRequest.setURI(URI.create(uri + (uri.indexOf('?') >= 0 ? "&" : "?") + query));
		}
		HttpResponse response;
		try {
			response = getHttpClient().execute(mHttpRequest);
		} catch (IOException e) {
			// An abort from cancel surfaces as an IOException; turning it into
			// CancellationException lets callers tell it from a network failure.
			if (mbCancelled) {
				throw new CancellationException();
			}
			throw e;
		}
		int code = response.getStatusLine().getStatusCode();
		HttpEntity entity = response.getEntity();
		// A body-less answer gives null, both as the result and as the stream onError receives.
		InputStream in = entity != null ? entity.getContent() : null;
		if (code < 200 || code >= 300) {
			try {
				// onError normally throws the server's error; the stream is closed either way.
				onError(in, code, entity);
			} finally {
				if (in != null) {
					in.close();
				}
			}
			// Reached when onError returns without throwing, e.g. a body with no error element, so
			// a non-2xx code never returns a stream.
			throw new ECloudResponseException(code, "StatusCode:" + code);
		}
		return in;
	}

	/**
	 * Reads the server's &lt;error&gt; answer and throws it.
	 */
	protected void onError(InputStream err, int responseCode, HttpEntity entity) throws IOException,
			ECloudResponseException {
		if (err == null) {
			// An error status with no body still reports its code.
			throw new ECloudResponseException("StatusCode:" + responseCode + " No response content!");
		}
		// The handler ignores every element; afterwards only the _error the base Analysis holds is
		// read.
		Analysis analysis = new Analysis() {
			@Override
			protected void onEnd(String name, String text) {
				// only the error element is read here
			}
		};
		try {
			Analysis.parser(analysis, err);
		} catch (IOException e) {
			// An unreadable body still reports the status code.
			throw new ECloudResponseException(responseCode, "StatusCode:" + responseCode);
		}
		if (analysis._error != null) {
			throw new ECloudResponseException(analysis._error._code, analysis._error._message);
		}
	}

	public void cancel() {
		// Set before aborting so that the IOException the abort causes in send is reported as a
		// cancellation.
		mbCancelled = true;
		mHttpRequest.abort();
	}
}
