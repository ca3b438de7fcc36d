package com.cn21.calendar.api.exception;

import app.calendar.error.ApiException;

/** The calendar service agent's name for ApiException, with the same codes. */
public class CalendarApiException extends ApiException {
	public CalendarApiException(int code) {
		super(code);
	}

	public CalendarApiException(int code, Throwable e) {
		super(code, e);
	}
}
