package com.cn21.calendar.api.agent;

import com.cn21.android.network.http.HttpAgent;
import com.cn21.android.utils.HashUtils;
import com.cn21.calendar.CalendarApiContext;
import com.cn21.calendar.api.data.CalendarApiAccessToken;
import com.cn21.calendar.api.exception.CalendarApiException;
import com.cn21.msclib.Helper;
import com.google.gson.Gson;

import java.io.InputStreamReader;

import org.apache.http.HttpResponse;

import app.calendar.error.ApiException;
import calendar.service.http.CalendarApiClient;

/**
 * Base of the calendar service agents: the service address, the account and its access token,
 * request signing and JSON replies.
 */
public abstract class BaseApiAgent extends HttpAgent {
	protected final String apiBaseUrl;
	private final CalendarApiContext apiContext;

	/** The account as the service names it. */
	public static class ApiAccount {
		private final String name;

		ApiAccount(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	protected BaseApiAgent(CalendarApiContext apiContext) {
		this.apiContext = apiContext;
		this.apiBaseUrl = apiContext.getApiBaseUrl();
	}

	protected ApiAccount getAccount() {
		return new ApiAccount(apiContext.getAccount().getAccountEmail());
	}

	/** Fetches a new token for the account. */
	protected CalendarApiAccessToken requestAccessToken() throws CalendarApiException {
		try {
			return new CalendarApiClient(apiContext.getAccount()).fetchAccessToken();
		} catch (ApiException e) {
			throw new CalendarApiException(e.getErrorCode(), e);
		}
	}

	/** HMAC-SHA1, with the app secret, of the token, the method, the request path and the token date. */
	protected String buildSignature(CalendarApiAccessToken token, String method, String requestUri) {
		String text = "accessToken=" + token.getAccessToken() + "&operate=" + method + "&requestURI=" + requestUri
				+ "&date=" + token.getRequestDate();
		return HashUtils.hmacSha1(text, new String(Helper.sadad4()));
	}

	protected <T> T parseResponse(HttpResponse response, Class<T> type) throws Exception {
		InputStreamReader reader = new InputStreamReader(response.getEntity().getContent(), "UTF-8");
		try {
			return new Gson().fromJson(reader, type);
		} finally {
			reader.close();
		}
	}
}
