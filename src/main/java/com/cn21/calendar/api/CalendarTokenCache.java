package com.cn21.calendar.api;

import calendar.service.AccessTokenCache;

/** The agent's name for the shared token cache. */
public class CalendarTokenCache {
	public static AccessTokenCache getInstance() {
		return AccessTokenCache.getInstance();
	}
}
