package com.cn21.calendar;

import app.calendar.CalendarAccount;

/** What a calendar service agent works with: the service address and the account it acts for. */
public class CalendarApiContext {
	public static final String DEFAULT_API_BASE_URL = "https://calendar.example/calendar";

	private final String apiBaseUrl;
	private final CalendarAccount account;

	public CalendarApiContext(CalendarAccount account) {
		this(DEFAULT_API_BASE_URL, account);
	}

	public CalendarApiContext(String apiBaseUrl, CalendarAccount account) {
		this.apiBaseUrl = apiBaseUrl;
		this.account = account;
	}

	public String getApiBaseUrl() {
		return apiBaseUrl;
	}

	public CalendarAccount getAccount() {
		return account;
	}
}
