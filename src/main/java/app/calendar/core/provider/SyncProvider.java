package app.calendar.core.provider;

import android.content.ContentValues;

import java.util.List;

import app.calendar.CalendarLabel;

/**
 * The local store as the sync engine sees it: event rows, their alarm and attendee rows (keys as
 * EventConverter reads and writes them), the labels and the collection's sync state. Every row the
 * engine touches in a round is marked with that round's sync tag.
 */
public interface SyncProvider {
	/** Opens the store; the argument is not used. */
	void prepare(Object options) throws Exception;

	/** The event row with this id, or null. */
	ContentValues getEvent(long eventId, String syncTag);

	List<ContentValues> getAlarms(long eventId, String syncTag);

	List<ContentValues> getAttendees(long eventId, String syncTag);

	/** The event stored under this resource name (or, failing that, this uid), or null. */
	ContentValues findEvent(String resUrl, String syncTag, String uid);

	/** Up to limit events with local changes, from startId up, by id. */
	List<ContentValues> listEvents(long startId, int limit, String syncTag);

	/** Adds a server event; it is not dirty. */
	boolean insertEvent(ContentValues event, List<ContentValues> alarms, List<ContentValues> attendees,
			String syncTag);

	/**
	 * Updates the row named by "_id"; null lists leave those rows as they are. Without a "dirty" key
	 * the row is taken as matching the server. False when the row is gone.
	 */
	boolean updateEvent(ContentValues event, List<ContentValues> alarms, List<ContentValues> attendees,
			String syncTag);

	void deleteEvent(long eventId, String syncTag);

	/** Marks the row as seen in this round; a non-null etag is stored too. */
	void markSynced(Long eventId, String etag, String syncTag);

	/** "ctag" and "lastSyncToken" of the last completed round, or null. */
	ContentValues getSyncState();

	void setSyncTokens(String ctag, String syncToken);

	void updateSyncTag(String syncTag);

	/** Drops synced events that the server no longer listed in this round. */
	void finishSync(String syncTag);

	void updateLabels(List<CalendarLabel> labels);
}
