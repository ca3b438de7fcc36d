package app.calendar.core.api;

import com.cn21.calendar.api.data.AnalyseScheduleReturnData;

import app.calendar.error.ApiException;
import calendar.service.CalendarApi;

/** The schedule analysis of the calendar service, through CalendarApi. */
public class ScheduleApi {
	private static final ScheduleApi instance = new ScheduleApi();

	public static ScheduleApi getInstance() {
		return instance;
	}

	/** Reads a title and a time out of free text, for the active account. */
	public AnalyseScheduleReturnData.AnalyseScheduleReturn analyseSchedule(String text) throws ApiException {
		return CalendarApi.getInstance().analyseTitle(text);
	}
}
