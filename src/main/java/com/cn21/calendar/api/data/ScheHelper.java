package com.cn21.calendar.api.data;

/** What the calendar service reads out of a mail title: the event title and its times. */
public class ScheHelper {
	public String extractTitle;
	public long extractTimeStamp;
	public long extractEndTimeStamp;
	public Boolean isAllDayEvent;
}
