/*
 * Sends account commands to a remote HTTP service as form-encoded POSTs and returns the response
 * body. sendCommand calls fetchDecodedText to fetch and Base64-decode text from a check URL. It
 * appends that text to a fixed prefix and sends the Base64 of the result as Basic authorization.
 * buildParams chooses the form fields by request type. Whether the mail or account URLs are used
 * depends on whether mainCount contains an at sign. Most failures come back as an empty string or
 * null rather than as exceptions.
 */
package com.cn21.android.utils;

import com.cyrovio.mailapp.StringRes;
import com.fsck.k9.K9;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.crypto.Base64Codec;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class RemoteApiClient {
	
	/**
	 * clearCache synchronizes on this map itself. volatile affects only reassignment of the field,
	 * not access to the map's contents.
	 */
	public static volatile Map<String, List<ParsedRecord>> cache = new HashMap<String, List<ParsedRecord>>();
	
	/**
	 * These are read from string resources when the class is initialized, so K9.app must already
	 * be set by then.
	 */
	final static String mailServerUrl = K9.app.getString(StringRes.MAIL_SERVER_URL);
	
	final static String mailCheckUrl = K9.app.getString(StringRes.MAIL_CHECK_URL);
	
	final static String accountServerUrl = K9.app.getString(StringRes.ACCOUNT_SERVER_URL);
	
	final static String accountCheckUrl = K9.app.getString(StringRes.ACCOUNT_CHECK_URL);
	
	/**
	 * Plain request holder. type selects the parameter set in buildParams, and every other field
	 * is sent as given.
	 */
	public static class ApiRequest {
		
		public int type;
		
		public String command;
		
		public String accountId;
		
		public String mainCount;
		
		public String mainPassword;
		
		public String popCount;
		
		public String password;
		
		public String activate;
		
		public String keepMail;
		
		public String interval;
		
		public String popServer;
		
		public String history;
		
		public String popPort;
		
		public String sendMailName;
		
	}
	 
	public static void clearCache() {
		synchronized (cache) {
			cache.clear();
		}
	}
	
	public static String sendCommand(ApiRequest apiRequest){
		String clientResponse = "";
		try {
			List<NameValuePair> params = buildParams(apiRequest);
			// If the fetch fails, pwd is null, and string concatenation then appends the text null
			// to the prefix.
			String pwd = fetchDecodedText(apiRequest.mainCount);
			String auth = "YOUR_API_USER:YOUR_API_SECRET" + pwd;
			String authBase64 = Base64Codec.encode(auth.getBytes("UTF-8"));
			
			// mainCount must not be null, since contains would throw outside the caught exception
			// types.
			boolean isMailforCheck = apiRequest.mainCount.contains("@");
			// A mainCount of the form name@host goes to the mail server URL; anything else goes to
			// the account server URL. When buildParams returns null, no form body is sent.
			HttpPost httpPost = HttpUtils.buildPost(isMailforCheck ? mailServerUrl : accountServerUrl, authBase64, params);
		
			HttpResponse response = null;
			try {
				// Any failure, including both attempts inside execute2, becomes an empty result.
				response = HttpUtils.execute2(httpPost);
			} catch (Exception e) {
				response= null;
			}
			if (response == null) {
				return "";
			}
			int statusCode = response.getStatusLine().getStatusCode();
			// Only statuses 200 to 206 count as success; any other status leaves the empty string.
			if (statusCode >= 200 && statusCode <= 206) {
				clientResponse = EntityUtils.toString(response.getEntity());
			}
			
			
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return clientResponse;
	}
	
	private static List<NameValuePair> buildParams(ApiRequest apiRequest) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		// Types 1 and 2 send the full POP settings, and type 2 adds id. Types 3 and 4 send only
		// command, maincount and mainpassword, and type 3 adds id. Any other type yields null.
		switch(apiRequest.type){
		case 1: {
			params.add(new BasicNameValuePair("command", apiRequest.command));
			params.add(new BasicNameValuePair(
					"maincount", apiRequest.mainCount));
			String mainPassword = apiRequest.mainPassword;
			String password = apiRequest.password;
			// Both passwords get the same fixed prefix and are Base64-encoded from their UTF-8
			// bytes before sending.
			mainPassword = "YOUR_API_USER:YOUR_API_SECRET" + mainPassword;
			password = "YOUR_API_USER:YOUR_API_SECRET" + password;
			try {
				mainPassword = Base64Codec.encode(mainPassword.getBytes("UTF-8"));
				password = Base64Codec.encode(password.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				// An encoding failure returns null, so no parameters are sent at all rather than a
				// partial list.
				return null;
			}
			params.add(new BasicNameValuePair("mainpassword",
					mainPassword));
			params.add(new BasicNameValuePair("popcount", apiRequest.popCount));
			params.add(new BasicNameValuePair("password", password));
			params.add(new BasicNameValuePair("activate", apiRequest.activate));
			params.add(new BasicNameValuePair("keepmail", apiRequest.keepMail));
			params.add(new BasicNameValuePair("interval", apiRequest.interval));
			params.add(new BasicNameValuePair("popport", apiRequest.popPort));
			params.add(new BasicNameValuePair("popserver", apiRequest.popServer));
			params.add(new BasicNameValuePair("history", apiRequest.history));
			params.add(new BasicNameValuePair("sendMailName", apiRequest.sendMailName));
			break;
		}
		case 2: {
			params.add(new BasicNameValuePair("command", apiRequest.command));
			params.add(new BasicNameValuePair(
					"maincount", apiRequest.mainCount));
			String mainPassword = apiRequest.mainPassword;
			String password = apiRequest.password;
			mainPassword = "YOUR_API_USER:YOUR_API_SECRET" + mainPassword;
			password = "YOUR_API_USER:YOUR_API_SECRET" + password;
			try {
				mainPassword = Base64Codec.encode(mainPassword.getBytes("UTF-8"));
				password = Base64Codec.encode(password.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				return null;
			}
			params.add(new BasicNameValuePair("mainpassword",
					mainPassword));
			params.add(new BasicNameValuePair("popcount", apiRequest.popCount));
			params.add(new BasicNameValuePair("password", password));
			params.add(new BasicNameValuePair("activate", apiRequest.activate));
			params.add(new BasicNameValuePair("keepmail", apiRequest.keepMail));
			params.add(new BasicNameValuePair("interval", apiRequest.interval));
			params.add(new BasicNameValuePair("popport", apiRequest.popPort));
			params.add(new BasicNameValuePair("popserver", apiRequest.popServer));
			params.add(new BasicNameValuePair("history", apiRequest.history));
			params.add(new BasicNameValuePair("sendMailName", apiRequest.sendMailName));
			params.add(new BasicNameValuePair("id", apiRequest.accountId));
			
			break;
		}
		case 4: {
			params.add(new BasicNameValuePair("command", apiRequest.command));
			params.add(new BasicNameValuePair(
					"maincount", apiRequest.mainCount));
			String mainPassword = apiRequest.mainPassword;
			mainPassword = "YOUR_API_USER:YOUR_API_SECRET" + mainPassword;
			try {
				mainPassword = Base64Codec.encode(mainPassword.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				return null;
			}
			params.add(new BasicNameValuePair("mainpassword",
					mainPassword));
			break;
		}
		case 3: {
			params.add(new BasicNameValuePair("command", apiRequest.command));
			params.add(new BasicNameValuePair(
					"maincount", apiRequest.mainCount));
			String mainPassword = apiRequest.mainPassword;
			mainPassword = "YOUR_API_USER:YOUR_API_SECRET" + mainPassword;
			try {
				mainPassword = Base64Codec.encode(mainPassword.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				return null;
			}
			params.add(new BasicNameValuePair("mainpassword",
					mainPassword));
			params.add(new BasicNameValuePair("id", apiRequest.accountId));
			break;
		}
		default:
			params = null;
			break;
		}
		return params;
	}
	
	
	
	/**
	 * Requests Base64 text from a check URL chosen by the same at-sign rule as sendCommand and
	 * returns it decoded as UTF-8. A null name, a failed request, a non-success status or invalid
	 * Base64 all give null.
	 */
	public static String fetchDecodedText( String accountName) {
		String pwd = null;
		String clientResponse = "";
		if ( accountName == null ) {
			return pwd;
		}
		
		boolean isMailforCheck = accountName.contains("@");
		// The request carries neither an Authorization header nor a form body.
		HttpPost httpPost = HttpUtils.buildPost(isMailforCheck ? mailCheckUrl : accountCheckUrl, null, null);
		if ( httpPost == null ) {
			return pwd;
		}
		HttpResponse response = null;
		try {
			response = HttpUtils.execute2(httpPost);
		} catch (Exception e) {
			return pwd;
		}
		if (response == null) {
			return null;
		}
		int statusCode = response.getStatusLine().getStatusCode();
		if (statusCode >= 200 && statusCode <= 206) {
			try {
				clientResponse = EntityUtils.toString(response.getEntity());
				// Any exception while reading or decoding the body is caught, and the result
				// becomes null.
				pwd = new String(Base64Codec.decode(clientResponse),"UTF-8");
			} catch (Exception e) {
				pwd = null;
			}
		}
		return pwd;
	}
	
	
	
}
