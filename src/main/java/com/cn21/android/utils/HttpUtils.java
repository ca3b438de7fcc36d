/*
 * Builds form-encoded POST requests and sends them with a fresh Apache HttpClient. buildPost adds
 * an optional Basic Authorization header and a UTF-8 form body. execute2 sends the request with
 * 20-second connect and read timeouts. If the first attempt throws, it tries once more with a new
 * client.
 */
package com.cn21.android.utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * HTTP请求工具类
 * 
 */
public class HttpUtils {
	
	public static HttpPost buildPost(String baseUrl, String authBase, List<NameValuePair> params) {
		HttpPost httpPost = null;
		try {
			httpPost = new HttpPost(baseUrl);
			// A null or blank authBase adds no header. Otherwise the value is sent as given after
			// the Basic prefix, so callers pass it already Base64-encoded.
			if ( authBase != null && authBase.trim().length() > 0 ) {
				httpPost.addHeader("Authorization","Basic "+ authBase);
			}
			if (params != null && params.size() > 0) {
				httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			// Returns null if the form cannot be encoded, so callers must check for null.
			httpPost = null;
		}
		return httpPost;
	}
	
	public static HttpResponse execute2(HttpPost httpPost)
			throws IOException {
		HttpParams connectionParams = new BasicHttpParams();  
		// Both timeouts are in milliseconds, so 20000 means 20 seconds to connect and 20 seconds
		// for each wait on socket data.
		HttpConnectionParams.setConnectionTimeout(connectionParams, 20000); 
		HttpConnectionParams.setSoTimeout(connectionParams, 20000);
		HttpClient client = null;
		HttpResponse httpResponse = null;
		try {
			client = new DefaultHttpClient(connectionParams);
			httpResponse = client.execute(httpPost);
		} catch(Exception e) {
			// Any failure on the first attempt, runtime exceptions included, is swallowed.
			// Exceptions from the second attempt propagate to the caller.
			try {
				client = new DefaultHttpClient(connectionParams);
				httpResponse = client.execute(httpPost);
			} catch(ClientProtocolException e2) {
				throw e2;
			} catch(IOException e3) {
				throw e3;
			}
		}
		return httpResponse;
	}

	/** Runs the request, retrying once with a new client when the first try fails. */
	public static HttpResponse execute(HttpPost httpPost) throws IOException {
		return execute2(httpPost);
	}
}
