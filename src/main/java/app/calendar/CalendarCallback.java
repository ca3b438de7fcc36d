package app.calendar;

import app.calendar.exception.CalendarException;

/**
 * Results of the edits queued on a CalendarSyncManager, called on its worker thread. The exception
 * is null on success.
 */
public interface CalendarCallback {
	void onItemAdded(CalendarItem item, CalendarException exception);

	void onItemUpdated(CalendarItem item, CalendarException exception);

	void onItemDeleted(CalendarItem item, CalendarException exception);

	void onSyncFailed(CalendarItem item, CalendarException exception);
}
