package com.cn21.calendar;

import app.calendar.CalendarAccount;
import app.calendar.CalendarManager;

/** Gives the event service of the active calendar account. */
public class CalendarHolder {
	private static final CalendarHolder instance = new CalendarHolder();
	private EventService service;

	public static CalendarHolder getInstance() {
		return instance;
	}

	/** Null while no calendar account is active. */
	public synchronized EventService getEventService() {
		CalendarAccount account = CalendarManager.getInstance().getActiveAccount();
		if (account == null) {
			service = null;
		} else if (service == null || !service.getName().equals(account.getAccountEmail())) {
			service = new EventService(account);
		}
		return service;
	}
}
