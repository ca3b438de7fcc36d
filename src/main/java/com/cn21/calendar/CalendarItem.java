package com.cn21.calendar;

/** One occurrence found by EventService.queryEvents: an event instance of the calendar. */
public class CalendarItem extends app.calendar.EventInstance {
}
