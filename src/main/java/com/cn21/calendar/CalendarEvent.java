package com.cn21.calendar;

/**
 * An event being created in the quick-create screen: title, uid, start and end (ms; all-day
 * events use UTC midnights) and an optional reminder, as EventHelper stores reminders (type 2 is
 * an absolute time, otherwise an offset from the start).
 */
public class CalendarEvent {
	private String title;
	private String uid;
	private long startTime;
	private long endTime;
	private boolean allDay;
	private boolean hasReminder;
	private int reminderType;
	private long reminderTime;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public boolean isAllDay() {
		return allDay;
	}

	public void setAllDay(boolean allDay) {
		this.allDay = allDay;
	}

	public boolean hasReminder() {
		return hasReminder;
	}

	public int getReminderType() {
		return reminderType;
	}

	public long getReminderTime() {
		return reminderTime;
	}

	public void setReminder(boolean on, int type, long time) {
		hasReminder = on;
		reminderType = type;
		reminderTime = time;
	}
}
