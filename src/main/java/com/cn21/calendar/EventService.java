/*
 * Adds events to one calendar account and reads back its event instances, both through the sync
 * status object of that account. addEvent turns a CalendarEvent into an app.calendar item and
 * saves it, reporting through EventCallback. queryEvents converts its millisecond bounds to whole
 * Julian days, loads the instances of those days, then filters them to the exact range and copies
 * each match into this package's CalendarItem. Both methods report only through the callback they
 * are given.
 */
package com.cn21.calendar;

import android.text.format.Time;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import app.calendar.CalendarAccount;
import app.calendar.CalendarItem;
import app.calendar.EventInstance;
import app.calendar.ResultCallback;
import app.calendar.cache.EventHelper;
import app.calendar.cache.EventListenerAdapter;
import app.calendar.exception.CalendarException;

/** Adds events to and reads events from one calendar account, through its sync manager. */
public class EventService {
	private final CalendarAccount account;

	/**
	 * Package-private, so only code in com.cn21.calendar can create a service for an account.
	 */
	EventService(CalendarAccount account) {
		this.account = account;
	}

	public String getName() {
		return account.getAccountEmail();
	}

	/** The service stores the events itself. */
	public EventService getEventStore() {
		return this;
	}

	/** Saves the event; the callback gets it back on success. */
	public void addEvent(final CalendarEvent event, final EventCallback<CalendarEvent> callback) {
		// This CalendarItem is the imported app.calendar type used for saving, not the
		// com.cn21.calendar subclass that queryEvents returns; the event title goes into its
		// description and the uid into its extra field.
		CalendarItem item = new CalendarItem();
		item.setDescription(event.getTitle());
		item.setExtra(event.getUid());
		EventHelper helper = new EventHelper(item);
		// All-day events keep only the start instant, read as a UTC date; the end time of the
		// CalendarEvent is not used on this path.
		if (event.isAllDay()) {
			Time begin = new Time(Time.TIMEZONE_UTC);
			begin.set(event.getStartTime());
			helper.setAllDayTime(begin, null, null);
		} else {
			helper.setTimeRange(event.getStartTime(), event.getEndTime());
		}
		// Without a reminder the item's reminders are cleared explicitly rather than left as they
		// are.
		if (event.hasReminder()) {
			helper.setReminder(event.getReminderType(), event.getReminderTime());
		} else {
			helper.clearReminders();
		}
		// On success the callback gets the caller's own CalendarEvent in a one-element list, not
		// the saved item; with a null callback the result is dropped.
		account.getStatus().saveEvent(item, new EventListenerAdapter() {
			@Override
			public void onItemAdded(CalendarItem item, CalendarException exception) {
				if (callback == null) {
					return;
				}
				if (exception == null) {
					List<CalendarEvent> result = new ArrayList<CalendarEvent>(1);
					result.add(event);
					callback.onResult(result);
				} else {
					callback.onFailed();
				}
			}
		});
	}

	/** The occurrences that overlap start to end (ms). */
	public void queryEvents(final long start, final long end, final EventCallback<com.cn21.calendar.CalendarItem> callback) {
		// Loading by Julian day widens the range to whole local days, so the loop below has to
		// trim the instances back to start and end.
		account.getStatus().loadEventInstances(julianDay(start), julianDay(end), new ResultCallback<EventInstance>() {
			@Override
			public void onSuccess(List<EventInstance> instances) {
				// Each match is copied field by field into a new item of this package's
				// CalendarItem type; the result may be empty.
				List<com.cn21.calendar.CalendarItem> result = new ArrayList<com.cn21.calendar.CalendarItem>();
				for (EventInstance instance : instances) {
					// the instance begin is held as the event id and its end as the start time
					if (instance.getEventId() < end && instance.getStartTime() > start) {
						com.cn21.calendar.CalendarItem item = new com.cn21.calendar.CalendarItem();
						item.setEvent(instance.getEvent());
						item.setEventId(instance.getEventId());
						item.setStartTime(instance.getStartTime());
						item.setEndTime(instance.getEndTime());
						item.setOriginalId(instance.getOriginalId());
						item.setStatus(instance.getStatus());
						item.setFlags(instance.getFlags());
						result.add(item);
					}
				}
				callback.onResult(result);
			}

			@Override
			public void onFailure(CalendarException exception) {
				callback.onFailed();
			}
		});
	}

	/**
	 * Takes the zone offset in effect at that instant, so daylight saving time is respected. For
	 * example, with an offset of +8 hours, an instant shortly before UTC midnight already falls on
	 * the next local day.
	 */
	private static long julianDay(long millis) {
		Time t = new Time(TimeZone.getDefault().getID());
		t.set(millis);
		return Time.getJulianDay(millis, t.gmtoff);
	}
}
