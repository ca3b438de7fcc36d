package com.cn21.calendar.api.data;

/** The agent's name for the reply to a meeting accept or decline. */
public class ScheduleResponse extends ReceiveScheduleData {
}
