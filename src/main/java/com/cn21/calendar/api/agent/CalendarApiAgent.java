/*
 * Calls two calendar server endpoints over HTTP. requestScheHelper signs a form with a cached or
 * freshly requested access token and returns the parsed ScheHelper. receiveSchedule forwards the
 * query parameters of a shared calendar URL as a form, with no token. Both map failures to
 * CalendarApiException codes: -100 I/O, -101 parse or bad URL, -102 missing data, -103 status
 * outside 200 to 206, -104 server result not 0, and -200 when no token is available.
 */
package com.cn21.calendar.api.agent;

import android.text.TextUtils;
import android.util.Log;

import com.cn21.android.network.http.HttpRequest;
import com.cn21.calendar.CalendarApiContext;
import com.cn21.calendar.api.CalendarTokenCache;
import com.cn21.calendar.api.data.CalendarApiAccessToken;
import com.cn21.calendar.api.data.ScheHelper;
import com.cn21.calendar.api.data.ScheduleResponse;
import com.cn21.calendar.api.exception.CalendarApiException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;

public final class CalendarApiAgent extends BaseApiAgent {
	public CalendarApiAgent(CalendarApiContext apiContext) {
		super(apiContext);
	}
	
	/**
	 * An empty title returns null rather than throwing. Otherwise a token is looked up by account
	 * name; on a miss it is requested, cached and used.
	 */
	public final ScheHelper requestScheHelper(String title) throws CalendarApiException {
		if (TextUtils.isEmpty(title)) {
			return null;
		}
		HttpRequest httpRequest = new HttpRequest(1, apiBaseUrl + "/api/checkEmailTitle.do");
		CalendarApiAccessToken token = CalendarTokenCache.getInstance().getToken(getAccount().getName());
		if (token == null) {
			// The request error is only logged; a null token after this block becomes code -200.
			try {
				token = requestAccessToken();
			} catch (CalendarApiException err) {
				Log.e("CalendarApiAgent", "requestScheHelper token err!");
				err.printStackTrace();
			}
			if (token == null) {
				throw new CalendarApiException(-200);
			}
			CalendarTokenCache.getInstance().putToken(getAccount().getName(), token);
		}
		httpRequest.addFormParam("AccessToken", token.getAccessToken());
		// The signed path is written out here and not derived from apiBaseUrl, so moving the
		// endpoint means changing both strings.
		String sign = buildSignature(token, "POST", "/calendar/api/checkEmailTitle.do");
		// Date must be the same request date that the token carries, so it matches what was
		// signed.
		httpRequest.addFormParam("Date", String.valueOf(token.getRequestDate()));
		httpRequest.addFormParam("Signature", sign);
		httpRequest.addFormParam("AppKey", "YOUR_APP_KEY");
		httpRequest.addFormParam("emailAccount", getAccount().getName());
		httpRequest.addFormParam("title", title);
		
		HttpResponse httpResponse;
		try {
			httpResponse = execute(httpRequest);
			int statusCode = getStatusCode(httpResponse);
			// Example: 204 passes, while 301 or 500 throw -103.
			if (statusCode < 200 || statusCode > 206) {
				throw new CalendarApiException(-103);
			}
			if (httpResponse.getEntity() == null) {
				throw new CalendarApiException(-102);
			}
			ScheHelperResponse response;
			try {
				response = parseResponse(httpResponse, ScheHelperResponse.class);
			} catch (Exception err) {
				throw new CalendarApiException(-101, err);
			}
			
			if (response == null) {
				throw new CalendarApiException(-102);
			}
			// A nonzero result throws -104 after logging msg; result 0 still requires scheHelper
			// below.
			if (response.result != 0) {
				Log.e("CalendarApiAgent", "requestScheHelper:"+response.msg);
				throw new CalendarApiException(-104);
			} else {
				Log.e("CalendarApiAgent", response.msg);
			}

			if (response.scheHelper == null) {
				throw new CalendarApiException(-102);
			}
			return response.scheHelper;
		} catch (IOException err) {
			throw new CalendarApiException(-100, err);
		}
	}
	
	/**
	 * A URL that fails isCalendarUrl throws IllegalArgumentException instead of
	 * CalendarApiException.
	 */
	public final ScheduleResponse receiveSchedule(String url) throws CalendarApiException {
		if (TextUtils.isEmpty(url) || !isCalendarUrl(url)) {
			throw new IllegalArgumentException("not calendar url");
		}
		HttpRequest httpRequest = new HttpRequest(1, apiBaseUrl + "/api/receiveSchedule.do");
		try {
			String query = new URL(url).getQuery();
			// A calendar URL with no query string gives code -101; this exception is not a
			// MalformedURLException, so it leaves the catch below untouched and reaches the
			// caller.
			if (query == null) {
				throw new CalendarApiException(-101);
			}
			// Each query pair is copied as-is into the form, with no decoding and no token or
			// signature added.
			for (Map.Entry<String, String> e : parseQuery(query).entrySet()) {
				httpRequest.addFormParam(e.getKey(), e.getValue());
			}
		} catch (MalformedURLException err) {
			err.printStackTrace();
			throw new CalendarApiException(-101, err);
		}
		
		HttpResponse httpResponse;
		try {
			httpResponse = execute(httpRequest);
			int statusCode = getStatusCode(httpResponse);
			if (statusCode < 200 || statusCode > 206) {
				throw new CalendarApiException(-103);
			}
			if (httpResponse.getEntity() == null) {
				throw new CalendarApiException(-102);
			}
			ScheduleResponse response;
			try {
				response = parseResponse(httpResponse, ScheduleResponse.class);
			} catch (Exception err) {
				throw new CalendarApiException(-101, err);
			}
			
			if (response == null) {
				throw new CalendarApiException(-102);
			}
			return response;
		} catch (IOException err) {
			throw new CalendarApiException(-100, err);
		}
	}
	
	
	public static boolean isCalendarUrl(String url) {
		try {
			URL u = new URL(url);
			if (u.getHost().equals("10.10.11.116") || u.getHost().equals("day.mail.example")) {
				if (u.getPath().equals("/calendar/share/receiveSchedule.do") 
						|| u.getPath().equals("/calendar/api/receiveSchedule.do")) {
					return true;
				}
			}
		} catch (MalformedURLException err) {
			err.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Returns null for a malformed URL and an empty map when there is no query.
	 */
	public static Map<String, String> getQueryParams(String url) {
		try {
			String query = new URL(url).getQuery();
			return parseQuery(query == null ? "" : query);
		} catch (MalformedURLException err) {
			err.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Splits on & then =, keeping only the text before a second =: "a=1&b&c=x=y&&d=" gives a=1,
	 * b="", c=x, d="" (split drops the trailing empty part), and the empty segment is skipped.
	 * Values are not URL-decoded, and a repeated key keeps its last value.
	 */
	private static Map<String, String> parseQuery(String query) {
		Map<String, String> result = new HashMap<String, String>();
		String[] pairs = query.split("[&]");
		for (String pair : pairs) {
			String param[] = pair.split("[=]");
			if (param.length > 1) {
				result.put(param[0], param[1]);
			} else if (!param[0].isEmpty()) {
				result.put(param[0], "");
			}
		}
		return result;
	}
}
