package com.cn21.calendar.api.data;

/**
 * Access token of the calendar service, as its token request returns it (result 0 on success).
 * requestDate is set by the client when the token arrives; the token is good for expiresIn
 * seconds from then.
 */
public class CalendarApiAccessToken {
	public int result;
	public String msg;
	private String accessToken;
	private long expiresIn;
	private long requestDate;

	public String getAccessToken() {
		return accessToken;
	}

	public long getRequestDate() {
		return requestDate;
	}

	public void setRequestDate(long requestDate) {
		this.requestDate = requestDate;
	}

	/** A token with a value that has not run out. */
	public boolean isTokenAvailable() {
		return accessToken != null && accessToken.length() > 0
				&& System.currentTimeMillis() < requestDate + expiresIn * 1000L;
	}
}
