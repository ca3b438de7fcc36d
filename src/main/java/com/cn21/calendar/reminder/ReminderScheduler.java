package com.cn21.calendar.reminder;

import com.cn21.calendar.CalendarEvent;

/** Keeps the reminder and the time range of the event being created. */
public class ReminderScheduler {
	private final CalendarEvent event;

	public ReminderScheduler(CalendarEvent event) {
		this.event = event;
	}

	public void setReminder(int type, long time) {
		event.setReminder(true, type, time);
	}

	public void clearReminder() {
		event.setReminder(false, 0, 0);
	}

	public void setTimeRange(long start, long end) {
		event.setStartTime(start);
		event.setEndTime(end);
	}
}
