package com.cn21.calendar.ui.yadview;

/**
 * One event as the day view draws it: title, times (ms), Julian start and end days, and, for timed
 * events, start and end minutes of the day.
 */
public class DayEvent {
	private String title;
	private String uid;
	private boolean allDay;
	private long startMillis;
	private long endMillis;
	private int startDay;
	private int endDay;
	private int startMinute;
	private int endMinute;
	private int backgroundResource;

	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public String getUid() { return uid; }
	public void setUid(String uid) { this.uid = uid; }
	public boolean isAllDay() { return allDay; }
	public void setAllDay(boolean allDay) { this.allDay = allDay; }
	public long getStartMillis() { return startMillis; }
	public void setStartMillis(long startMillis) { this.startMillis = startMillis; }
	public long getEndMillis() { return endMillis; }
	public void setEndMillis(long endMillis) { this.endMillis = endMillis; }
	public int getStartDay() { return startDay; }
	public void setStartDay(int startDay) { this.startDay = startDay; }
	public int getEndDay() { return endDay; }
	public void setEndDay(int endDay) { this.endDay = endDay; }
	public int getStartMinute() { return startMinute; }
	public void setStartMinute(int startMinute) { this.startMinute = startMinute; }
	public int getEndMinute() { return endMinute; }
	public void setEndMinute(int endMinute) { this.endMinute = endMinute; }
	/** 0 for the default colour. */
	public int getBackgroundResource() { return backgroundResource; }
	public void setBackgroundResource(int backgroundResource) { this.backgroundResource = backgroundResource; }
}
