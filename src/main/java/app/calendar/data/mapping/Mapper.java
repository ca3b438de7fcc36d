package app.calendar.data.mapping;

import android.content.ContentValues;

/**
 * Copies event values into the stored form. All-day events keep their times as UTC midnights, so
 * their time zone is stored as UTC.
 */
public class Mapper {
	public static void map(ContentValues from, ContentValues to) {
		if (from != to) {
			to.putAll(from);
		}
		Long allDay = to.getAsLong("allDay");
		if (allDay != null && allDay != 0) {
			to.put("eventTimezone", "UTC");
		}
	}
}
