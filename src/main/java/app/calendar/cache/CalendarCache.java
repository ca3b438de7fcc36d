/*
 * Keeps one account's calendar in its own SQLite database and serves two sides of it. The screen
 * side turns CalendarItems into event rows, alarm rows and attendee rows, marking local edits
 * dirty or deleted. It also expands each live event into per-day instances from its start, length
 * and repeat columns with ical4j. The SyncProvider side pages through dirty rows, writes server
 * copies as clean rows stamped with the current sync tag, and keeps the collection tokens in a
 * single sync_state row. A sync must stamp every event it saw before calling finishSync, which
 * drops clean server events left unstamped. Every public method except prepare is synchronized on
 * the cache, so both sides share one lock and the helper's database.
 */
package app.calendar.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import net.fortuna.ical4j.model.DateList;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Dur;
import net.fortuna.ical4j.model.Recur;
import net.fortuna.ical4j.model.parameter.Value;

import app.calendar.CalendarAccount;
import app.calendar.CalendarInfo;
import app.calendar.CalendarItem;
import app.calendar.CalendarLabel;
import app.calendar.EventInstance;
import app.calendar.SyncFolder;
import app.calendar.core.provider.SyncProvider;
import app.calendar.exception.CalendarException;

/**
 * The local copy of one account's calendar in SQLite: events, their alarms and attendees, the
 * labels and the collection's sync state. Screens read and edit CalendarItems here; edits mark the
 * row dirty (or deleted) for the sync engine, which works on the rows through SyncProvider.
 */
public class CalendarCache implements SyncProvider {
	/**
	 * Whitelist for eventColumns: the server-facing columns only, so _id, dirty, deleted and
	 * synctag in incoming values never reach a row through it.
	 */
	private static final String[] EVENT_COLUMNS = {"uid", "resurl", "etag", "title", "dtstart", "dtend",
			"duration", "eventTimezone", "allDay", "rrule", "rdate", "exrule", "exdate", "lastDate", "hasAlarm",
			"hasAttendee", "organizer", "organizerName", "location", "description", "labelId", "extCategory",
			"extDealStatus", "extMessageId"};
	/**
	 * Upper bound on the dates one Recur.getDates call may return, which keeps an open-ended rule
	 * such as a daily repeat with no end finite.
	 */
	private static final int MAX_INSTANCES = 1000;

	/**
	 * Owns the database; db() asks it for the writable handle on each use.
	 */
	private final SQLiteOpenHelper helper;

	/**
	 * The file name embeds the account uuid, so each calendar account gets a separate database at
	 * schema version 1.
	 */
	public CalendarCache(Context context, CalendarAccount account) {
		helper = new SQLiteOpenHelper(context, "calendar_" + account.getUuid() + ".db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// dirty and deleted carry local changes to the sync. synctag records the last sync
				// pass that saw the row. dtend may be null when a duration is used instead.
				db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, resurl TEXT,"
						+ " etag TEXT, dirty INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0,"
						+ " synctag TEXT, title TEXT, dtstart INTEGER NOT NULL DEFAULT 0, dtend INTEGER,"
						+ " duration TEXT, eventTimezone TEXT, allDay INTEGER NOT NULL DEFAULT 0, rrule TEXT,"
						+ " rdate TEXT, exrule TEXT, exdate TEXT, lastDate INTEGER,"
						+ " hasAlarm INTEGER NOT NULL DEFAULT 0, hasAttendee INTEGER NOT NULL DEFAULT 0,"
						+ " organizer TEXT, organizerName TEXT, location TEXT, description TEXT, labelId TEXT,"
						+ " extCategory INTEGER NOT NULL DEFAULT 0, extDealStatus INTEGER NOT NULL DEFAULT 0,"
						+ " extMessageId TEXT)");
				// Child rows point at events._id through event_id. store, replaceRows and
				// deleteEvent keep them consistent by hand.
				db.execSQL("CREATE TABLE alarms (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER,"
						+ " action TEXT, trigger TEXT, triggerTime INTEGER, triggerType INTEGER)");
				db.execSQL("CREATE TABLE attendees (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER,"
						+ " attendeeAddress TEXT, attendeeName TEXT, attendeeRole INTEGER, attendeeStatus INTEGER)");
				db.execSQL("CREATE TABLE labels (_id INTEGER PRIMARY KEY AUTOINCREMENT, labelId TEXT, name TEXT,"
						+ " type INTEGER, color TEXT, icon TEXT)");
				// Holds at most one row, with _id 1, written by writeSyncState.
				db.execSQL("CREATE TABLE sync_state (_id INTEGER PRIMARY KEY, ctag TEXT, lastSyncToken TEXT,"
						+ " synctag TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	/**
	 * SQLiteOpenHelper opens or creates the file on the first call, running onCreate, and hands
	 * back the same open database afterwards.
	 */
	private SQLiteDatabase db() {
		return helper.getWritableDatabase();
	}

	/* ================= CalendarItem side, used by CalendarSyncManager ================= */

	/** Adds the item unless a live event with the same title and start exists. */
	public synchronized boolean insert(CalendarItem item) throws CalendarException {
		// IFNULL makes a stored null title equal to an empty one. So an item whose title is null,
		// sent as "", still matches an untitled event starting at the same millisecond.
		Cursor c = db().query("events", new String[] {"_id"},
				"deleted = 0 AND dtstart = ? AND IFNULL(title, '') = ?",
				new String[] {String.valueOf(item.getStartTime()), item.getDescription() == null ? "" : item.getDescription()},
				null, null, null);
		try {
			if (c.moveToFirst()) {
				return false;
			}
		} finally {
			c.close();
		}
		// Forces store to insert a new row even if the item still carries the row id of another
		// event.
		item.setRowId(-1);
		store(item);
		return true;
	}

	/** Saves the item as a local change; a new item gets its row id and a uid. */
	public synchronized void store(CalendarItem item) throws CalendarException {
		// toValues only writes uid, resurl and etag when they are non-empty, so an edit never
		// blanks the server identifiers of an existing row.
		ContentValues values = toValues(item);
		values.put("dirty", 1);
		values.put("deleted", 0);
		SQLiteDatabase db = db();
		db.beginTransaction();
		try {
			long id = item.getRowId();
			// A row id that no longer matches any row, for example after the sync deleted it,
			// falls through to an insert with a fresh id.
			if (id < 0 || db.update("events", values, "_id = ?", new String[] {String.valueOf(id)}) == 0) {
				// A new event without a uid gets a random UUID, and the item receives it through
				// setExtra so the caller sees the stored uid.
				if (!values.containsKey("uid")) {
					values.put("uid", UUID.randomUUID().toString());
					item.setExtra(values.getAsString("uid"));
				}
				values.remove("_id");
				id = db.insert("events", null, values);
				// Throwing inside the transaction skips setTransactionSuccessful, so
				// endTransaction rolls the whole edit back.
				if (id < 0) {
					throw new CalendarException("Failed to store event.");
				}
				item.setRowId(id);
			}
			// Alarm rows are rewritten when a reminder list is given or the hasAlarm flag is off.
			// A null list with the flag off clears them. A null list with the flag on leaves the
			// stored alarms as they are.
			if (item.getAttendees() != null || !item.isAllDay()) {
				replaceRows(db, "alarms", id, reminderRows(item.getAttendees()));
			}
			// Same rule for attendees, using the attendee list and the hasAttendee flag.
			if (item.getFolders() != null || !item.isSynced()) {
				replaceRows(db, "attendees", id, attendeeRows(item.getFolders()));
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** Marks the event deleted; the sync removes it here and on the server. */
	public synchronized void remove(CalendarItem item) {
		ContentValues values = new ContentValues();
		values.put("deleted", 1);
		values.put("dirty", 1);
		// The row stays, with its children, until the sync deletes it through deleteEvent.
		// Live-event queries skip it through deleted = 0.
		db().update("events", values, "_id = ?", new String[] {String.valueOf(item.getRowId())});
	}

	/**
	 * Ends a repeating event before the given time (its rule gets an UNTIL), or deletes it when no
	 * occurrence is left.
	 */
	public synchronized void deleteFrom(long rowId, long time) throws CalendarException {
		// Reads the row even when it is already marked deleted.
		ContentValues row = getEvent(rowId, null);
		if (row == null) {
			throw new CalendarException("No such event.");
		}
		ContentValues values = new ContentValues();
		values.put("dirty", 1);
		String rule = row.getAsString("rrule");
		// A cut at or before the first start, or on an event without a repeat rule, leaves
		// nothing, so the whole event is marked deleted.
		if (time <= row.getAsLong("dtstart") || TextUtils.isEmpty(rule)) {
			values.put("deleted", 1);
		} else {
			try {
				Recur recur = new Recur(rule);
				// Clears any COUNT so that UNTIL alone ends the rule.
				recur.setCount(-1);
				boolean allDay = row.getAsLong("allDay") != 0;
				if (allDay) {
					// All-day rules end on the date of the day before the cut. For a cut at a
					// midnight, 86400000 ms back lands on the previous day's date.
					recur.setUntil(new net.fortuna.ical4j.model.Date(time - 86400000L));
				} else {
					// Timed rules end one second before the cut, in UTC. For a cut at 10:00:00,
					// UNTIL is 09:59:59, so an occurrence at exactly 10:00 is dropped.
					DateTime until = new DateTime(time - 1000L);
					until.setUtc(true);
					recur.setUntil(until);
				}
				values.put("rrule", recur.toString());
			} catch (java.text.ParseException e) {
				throw new CalendarException("Bad repeat rule.", e);
			}
		}
		// Only dirty and either deleted or rrule change. The row keeps its deleted flag of 0 when
		// the rule was shortened.
		db().update("events", values, "_id = ?", new String[] {String.valueOf(rowId)});
	}

	/**
	 * Unlike getEventInstances, this loads the reminders and attendees, through the list setters
	 * whose names are as shown.
	 */
	public synchronized CalendarItem getEvent(long rowId) throws CalendarException {
		ContentValues row = getEvent(rowId, null);
		if (row == null) {
			throw new CalendarException("No such event.");
		}
		CalendarItem item = toItem(row);
		item.setAttendees(getReminders(rowId));
		item.setFolders(getAttendees(rowId));
		return item;
	}

	/**
	 * Maps the alarm columns onto CalendarInfo: action to name, trigger to email, triggerTime to
	 * lastSyncTime and triggerType to status. reminderRows reverses the same mapping.
	 */
	public synchronized List<CalendarInfo> getReminders(long rowId) {
		List<CalendarInfo> list = new ArrayList<CalendarInfo>();
		for (ContentValues v : getAlarms(rowId, null)) {
			CalendarInfo reminder = new CalendarInfo();
			reminder.setName(v.getAsString("action"));
			reminder.setEmail(v.getAsString("trigger"));
			reminder.setLastSyncTime(v.getAsLong("triggerTime"));
			reminder.setStatus(v.getAsInteger("triggerType"));
			list.add(reminder);
		}
		return list;
	}

	/**
	 * Rows come in _id order, which is insertion order. Role and status go to the total and item
	 * counts, as attendeeRows reads them back.
	 */
	public synchronized List<SyncFolder> getAttendees(long rowId) {
		List<SyncFolder> list = new ArrayList<SyncFolder>();
		Cursor c = db().query("attendees", null, "event_id = ?", new String[] {String.valueOf(rowId)}, null, null, "_id");
		try {
			while (c.moveToNext()) {
				SyncFolder attendee = new SyncFolder(c.getLong(c.getColumnIndex("_id")));
				attendee.setPath(c.getString(c.getColumnIndex("attendeeAddress")));
				attendee.setName(c.getString(c.getColumnIndex("attendeeName")));
				attendee.setTotalCount(c.getInt(c.getColumnIndex("attendeeRole")));
				attendee.setItemCount(c.getInt(c.getColumnIndex("attendeeStatus")));
				list.add(attendee);
			}
		} finally {
			c.close();
		}
		return list;
	}

	/**
	 * Column-to-field mapping mirrors updateLabels, so a label written there reads back unchanged.
	 */
	public synchronized List<CalendarLabel> getLabels() {
		List<CalendarLabel> list = new ArrayList<CalendarLabel>();
		Cursor c = db().query("labels", null, null, null, null, null, "_id");
		try {
			while (c.moveToNext()) {
				CalendarLabel label = new CalendarLabel();
				label.title = c.getString(c.getColumnIndex("labelId"));
				label.description = c.getString(c.getColumnIndex("name"));
				label.color = c.getInt(c.getColumnIndex("type"));
				label.owner = c.getString(c.getColumnIndex("color"));
				label.timeZone = c.getString(c.getColumnIndex("icon"));
				list.add(label);
			}
		} finally {
			c.close();
		}
		return list;
	}

	/**
	 * The occurrences of all live events that touch the Julian days startDay to endDay, both
	 * included. Timed events count days in the device time zone; all-day events are UTC midnights
	 * and count their own dates. Reminders and attendees are not loaded on these items.
	 */
	public synchronized List<EventInstance> getEventInstances(long startDay, long endDay) {
		// Converts the Julian day range to local milliseconds. rangeStart is the local midnight
		// that starts startDay, and rangeEnd is the local midnight after endDay, so endDay is
		// fully covered.
		Time t = new Time(TimeZone.getDefault().getID());
		t.setJulianDay((int) startDay);
		long rangeStart = t.toMillis(true);
		t.setJulianDay((int) endDay + 1);
		long rangeEnd = t.toMillis(true);

		List<EventInstance> list = new ArrayList<EventInstance>();
		// Every live event is read and expanded in memory, ordered by its first start, so the list
		// is grouped by event rather than sorted by instance time.
		Cursor c = db().query("events", null, "deleted = 0", null, null, null, "dtstart");
		try {
			while (c.moveToNext()) {
				ContentValues row = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(c, row);
				CalendarItem item = toItem(row);
				long length = eventLength(item);
				// The search window is widened backwards by the event's length plus a day, so an
				// occurrence that began earlier but runs into the range is found. It is also
				// widened by a day at both ends for all-day events, whose UTC midnights can fall
				// outside the local bounds.
				for (long start : occurrences(item, rangeStart - length - 86400000L, rangeEnd + 86400000L)) {
					EventInstance instance = makeInstance(item, start, start + length);
					// The wide search finds extra occurrences; only those whose day span, as
					// EventInstance reports it, overlaps startDay to endDay are kept.
					if (instance.getStartDay() <= endDay && instance.getEndDay() >= startDay) {
						list.add(instance);
					}
				}
			}
		} finally {
			c.close();
		}
		return list;
	}

	/**
	 * A positive dtend span wins. Otherwise the duration text is applied to the start, so "PT1H"
	 * gives 3600000 ms.
	 */
	private static long eventLength(CalendarItem item) {
		long end = item.getEndTime();
		if (end > item.getStartTime()) {
			return end - item.getStartTime();
		}
		if (!TextUtils.isEmpty(item.getTitle())) {
			try {
				return new Dur(item.getTitle()).getTime(new Date(item.getStartTime())).getTime() - item.getStartTime();
			} catch (RuntimeException e) {
				// falls back below
			}
		}
		// With neither usable, an all-day event spans one day and a timed one a single second, so
		// every instance has a non-zero length.
		return item.hasAttachments() ? 86400000L : 1000L;
	}

	/** Start times of the event's occurrences between from and to (the start itself if it does not repeat). */
	private static List<Long> occurrences(CalendarItem item, long from, long to) {
		List<Long> starts = new ArrayList<Long>();
		long begin = item.getStartTime();
		boolean allDay = item.hasAttachments();
		// getLocation holds the repeat rule and getUid the repeat dates. Without either, the event
		// is its single start, kept when it begins before the window end; the caller's day filter
		// does the rest.
		if (TextUtils.isEmpty(item.getLocation()) && TextUtils.isEmpty(item.getUid())) {
			if (begin < to) {
				starts.add(begin);
			}
			return starts;
		}
		Value type = allDay ? Value.DATE : Value.DATE_TIME;
		// All-day rules expand from a DATE seed and timed ones from a DATE-TIME seed, matching the
		// Value type passed to getDates.
		net.fortuna.ical4j.model.Date seed = allDay ? new net.fortuna.ical4j.model.Date(begin) : new DateTime(begin);
		// Expansion never starts before the event's own start, even when the window does.
		net.fortuna.ical4j.model.Date periodStart = new DateTime(Math.max(from, begin));
		net.fortuna.ical4j.model.Date periodEnd = new DateTime(to);
		List<Long> excluded = new ArrayList<Long>();
		try {
			if (!TextUtils.isEmpty(item.getLocation())) {
				addDates(starts, new Recur(item.getLocation()).getDates(seed, periodStart, periodEnd, type, MAX_INSTANCES));
			} else if (begin >= from && begin < to) {
				starts.add(begin);
			}
			if (!TextUtils.isEmpty(item.getUid())) {
				// Extra repeat dates join only inside the window and only once, so a date that the
				// rule also produced is not doubled.
				for (long d : parseDates(item.getUid(), allDay)) {
					if (d >= from && d < to && !starts.contains(d)) {
						starts.add(d);
					}
				}
			}
			if (!TextUtils.isEmpty(item.getServerId())) {
				// Dates from the exception rule are collected for removal, expanded over the same
				// window.
				addDates(excluded, new Recur(item.getServerId()).getDates(seed, periodStart, periodEnd, type, MAX_INSTANCES));
			}
		} catch (java.text.ParseException e) {
			// An unreadable rule or exception rule reduces the event to its single start instead
			// of failing the whole list.
			starts.clear();
			starts.add(begin);
			return starts;
		}
		if (!TextUtils.isEmpty(item.getSummary())) {
			excluded.addAll(parseDates(item.getSummary(), allDay));
		}
		// Exclusion matches by exact millisecond, so an exception date must equal an occurrence
		// start to remove it.
		starts.removeAll(excluded);
		java.util.Collections.sort(starts);
		return starts;
	}

	private static void addDates(List<Long> out, DateList dates) {
		for (Object d : dates) {
			out.add(((Date) d).getTime());
		}
	}

	/** Comma-separated date-times (or dates for all-day events); unreadable text gives none. */
	private static List<Long> parseDates(String text, boolean allDay) {
		List<Long> out = new ArrayList<Long>();
		for (String part : text.split(",")) {
			part = part.trim();
			try {
				// Eight characters is the basic DATE form, read as a date. Anything longer is read
				// as a DATE-TIME, and empty parts are skipped.
				if (part.length() == 8) {
					out.add(new net.fortuna.ical4j.model.Date(part).getTime());
				} else if (part.length() > 0) {
					out.add(new DateTime(part).getTime());
				}
			} catch (java.text.ParseException e) {
				// skipped
			}
		}
		return out;
	}

	private static EventInstance makeInstance(CalendarItem item, long begin, long end) {
		EventInstance instance = new EventInstance();
		instance.setEvent(item);
		// setEventId gets the occurrence start and setStartTime its end, as the setters are named.
		instance.setEventId(begin);
		instance.setStartTime(end);
		// last is the final millisecond inside the event, so an event ending exactly at midnight
		// does not count the following day. A 22:00 to 24:00 event has last at 23:59:59.999 and
		// stays on one day.
		long last = end > begin ? end - 1 : begin;
		if (item.hasAttachments()) {
			// All-day instances use offset 0, because their times are UTC midnights. They run from
			// minute 0 to minute 1440 of the day.
			instance.setEndTime(Time.getJulianDay(begin, 0));
			instance.setOriginalId(Time.getJulianDay(last, 0));
			instance.setStatus(0);
			instance.setFlags(24 * 60);
		} else {
			Time t = new Time(TimeZone.getDefault().getID());
			t.set(begin);
			// Timed instances use the device zone's offset at each moment. The start and end
			// values are minutes of the day: 09:30 gives 570.
			instance.setEndTime(Time.getJulianDay(begin, t.gmtoff));
			instance.setStatus(t.hour * 60 + t.minute);
			t.set(end);
			instance.setFlags(t.hour * 60 + t.minute);
			// The offset is taken again for last, so a daylight-saving change inside the event
			// still yields the right end day.
			t.set(last);
			instance.setOriginalId(Time.getJulianDay(last, t.gmtoff));
		}
		return instance;
	}

	/** Removes all events, labels and sync state, so the next sync fetches everything again. */
	public synchronized void clear() {
		SQLiteDatabase db = db();
		db.beginTransaction();
		try {
			// The deletes run in one transaction, so the tables are either all emptied or all left
			// as they were.
			for (String table : new String[] {"events", "alarms", "attendees", "labels", "sync_state"}) {
				db.delete(table, null, null);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/* ================= row conversion ================= */

	private static ContentValues toValues(CalendarItem item) {
		ContentValues v = new ContentValues();
		putIfSet(v, "uid", item.getExtra());
		putIfSet(v, "resurl", item.getTimeZone());
		putIfSet(v, "etag", item.getRrule());
		// The remaining columns are always written, nulls included, so clearing a field on the
		// item clears it in the row.
		v.put("title", item.getDescription());
		v.put("dtstart", item.getStartTime());
		v.put("dtend", item.getEndTime());
		v.put("duration", item.getTitle());
		v.put("eventTimezone", item.getOrganizer());
		v.put("allDay", item.hasAttachments() ? 1 : 0);
		v.put("rrule", item.getLocation());
		v.put("rdate", item.getUid());
		v.put("exrule", item.getServerId());
		v.put("exdate", item.getSummary());
		// getLastModified returns the item's last-date value, which may be null; it is stored
		// as-is.
		v.put("lastDate", item.getLastModified());
		v.put("hasAlarm", item.isAllDay() ? 1 : 0);
		v.put("hasAttendee", item.isSynced() ? 1 : 0);
		v.put("organizer", item.getRecurrence());
		v.put("organizerName", item.getCategory());
		v.put("location", item.getSourceUrl());
		v.put("description", item.getEtag());
		v.put("labelId", item.getSyncKey());
		v.put("extCategory", item.getStatus());
		v.put("extDealStatus", item.getPriority());
		v.put("extMessageId", item.getColor());
		return v;
	}

	private static void putIfSet(ContentValues v, String key, String value) {
		if (!TextUtils.isEmpty(value)) {
			v.put(key, value);
		}
	}

	private static CalendarItem toItem(ContentValues v) {
		CalendarItem item = new CalendarItem();
		// toItem assumes _id is present, as it is in every full event row read here.
		item.setRowId(v.getAsLong("_id"));
		item.setExtra(v.getAsString("uid"));
		item.setTimeZone(v.getAsString("resurl"));
		item.setRrule(v.getAsString("etag"));
		item.setDescription(v.getAsString("title"));
		item.setStartTime(longOf(v, "dtstart"));
		item.setEndTime(longOf(v, "dtend"));
		item.setTitle(v.getAsString("duration"));
		item.setOrganizer(v.getAsString("eventTimezone"));
		item.setHasAttachments(longOf(v, "allDay") != 0);
		item.setLocation(v.getAsString("rrule"));
		item.setUid(v.getAsString("rdate"));
		item.setServerId(v.getAsString("exrule"));
		item.setSummary(v.getAsString("exdate"));
		// setLastModified takes a primitive long, so a null lastDate is skipped and the item keeps
		// null.
		if (v.getAsLong("lastDate") != null) {
			item.setLastModified(v.getAsLong("lastDate"));
		}
		item.setAllDay(longOf(v, "hasAlarm") != 0);
		item.setSynced(longOf(v, "hasAttendee") != 0);
		item.setRecurrence(v.getAsString("organizer"));
		item.setCategory(v.getAsString("organizerName"));
		item.setSourceUrl(v.getAsString("location"));
		item.setEtag(v.getAsString("description"));
		item.setSyncKey(v.getAsString("labelId"));
		// Integer columns come back as Long; longOf turns a null into 0 before narrowing to int.
		item.setStatus((int) longOf(v, "extCategory"));
		item.setPriority((int) longOf(v, "extDealStatus"));
		item.setColor(v.getAsString("extMessageId"));
		return item;
	}

	private static long longOf(ContentValues v, String key) {
		Long value = v.getAsLong(key);
		return value != null ? value : 0;
	}

	private static List<ContentValues> reminderRows(List<CalendarInfo> reminders) {
		List<ContentValues> rows = new ArrayList<ContentValues>();
		if (reminders != null) {
			for (CalendarInfo r : reminders) {
				ContentValues v = new ContentValues();
				v.put("action", r.getName());
				v.put("trigger", r.getEmail());
				v.put("triggerTime", r.getLastSyncTime());
				v.put("triggerType", r.getStatus());
				rows.add(v);
			}
		}
		return rows;
	}

	private static List<ContentValues> attendeeRows(List<SyncFolder> attendees) {
		List<ContentValues> rows = new ArrayList<ContentValues>();
		if (attendees != null) {
			for (SyncFolder a : attendees) {
				ContentValues v = new ContentValues();
				v.put("attendeeAddress", a.getPath());
				v.put("attendeeName", a.getName());
				v.put("attendeeRole", a.getTotalCount());
				v.put("attendeeStatus", a.getItemCount());
				rows.add(v);
			}
		}
		return rows;
	}

	private static void replaceRows(SQLiteDatabase db, String table, long eventId, List<ContentValues> rows) {
		// Replaces rather than merges: all children of the event go first, then each given row is
		// inserted once.
		db.delete(table, "event_id = ?", new String[] {String.valueOf(eventId)});
		for (ContentValues row : rows) {
			ContentValues v = new ContentValues(row);
			// Rows read back from this database carry their old _id and event_id. Dropping _id and
			// forcing event_id lets them be copied onto any event.
			v.remove("_id");
			v.put("event_id", eventId);
			db.insert(table, null, v);
		}
	}

	private List<ContentValues> rows(String table, String selection, String[] args, String orderBy, String limit) {
		List<ContentValues> list = new ArrayList<ContentValues>();
		// limit is passed as text, or null for no limit.
		Cursor c = db().query(table, null, selection, args, null, null, orderBy, limit);
		try {
			while (c.moveToNext()) {
				ContentValues v = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(c, v);
				list.add(v);
			}
		} finally {
			c.close();
		}
		return list;
	}

	/* ================= SyncProvider ================= */

	public void prepare(Object options) {
		// Opening the database here runs onCreate, if needed, before the sync starts. The options
		// are not read.
		db();
	}

	public synchronized ContentValues getEvent(long eventId, String syncTag) {
		List<ContentValues> list = rows("events", "_id = ?", new String[] {String.valueOf(eventId)}, null, null);
		return list.isEmpty() ? null : list.get(0);
	}

	public synchronized List<ContentValues> getAlarms(long eventId, String syncTag) {
		return rows("alarms", "event_id = ?", new String[] {String.valueOf(eventId)}, "_id", null);
	}

	public synchronized List<ContentValues> getAttendees(long eventId, String syncTag) {
		return rows("attendees", "event_id = ?", new String[] {String.valueOf(eventId)}, "_id", null);
	}

	public synchronized ContentValues findEvent(String resUrl, String syncTag, String uid) {
		// A server resource name identifies the row first. Failing that, the uid finds an event
		// created locally before it got a resource name. The lowest _id wins in both lookups.
		List<ContentValues> list = rows("events", "resurl = ?", new String[] {resUrl}, "_id", "1");
		if (list.isEmpty() && uid != null) {
			list = rows("events", "uid = ?", new String[] {uid}, "_id", "1");
		}
		return list.isEmpty() ? null : list.get(0);
	}

	public synchronized List<ContentValues> listEvents(long startId, int limit, String syncTag) {
		// Pages through local changes, deleted rows included, in ascending id order. The next page
		// starts at the last returned _id plus one.
		return rows("events", "dirty = 1 AND _id >= ?", new String[] {String.valueOf(startId)}, "_id",
				String.valueOf(limit));
	}

	public synchronized boolean insertEvent(ContentValues event, List<ContentValues> alarms,
			List<ContentValues> attendees, String syncTag) {
		// Incoming values are reduced to the known columns, so any _id they carry is ignored and
		// SQLite assigns a new one.
		ContentValues values = eventColumns(event);
		// A row from the server starts clean and stamped with this pass's tag, so finishSync keeps
		// it.
		values.put("dirty", 0);
		values.put("deleted", 0);
		values.put("synctag", syncTag);
		values.put("hasAlarm", alarms != null && !alarms.isEmpty() ? 1 : 0);
		values.put("hasAttendee", attendees != null && !attendees.isEmpty() ? 1 : 0);
		SQLiteDatabase db = db();
		db.beginTransaction();
		try {
			long id = db.insert("events", null, values);
			if (id < 0) {
				// Returning before setTransactionSuccessful rolls back the failed insert.
				return false;
			}
			replaceRows(db, "alarms", id, alarms != null ? alarms : new ArrayList<ContentValues>());
			replaceRows(db, "attendees", id, attendees != null ? attendees : new ArrayList<ContentValues>());
			db.setTransactionSuccessful();
			return true;
		} finally {
			db.endTransaction();
		}
	}

	public synchronized boolean updateEvent(ContentValues event, List<ContentValues> alarms,
			List<ContentValues> attendees, String syncTag) {
		// The values must carry the target _id; it selects the row to overwrite.
		long id = event.getAsLong("_id");
		ContentValues values = eventColumns(event);
		for (String key : new String[] {"dirty", "synctag", "etag", "resurl", "uid"}) {
			if (event.containsKey(key)) {
				values.put(key, event.getAsString(key));
			}
		}
		// Without an explicit dirty value, the server copy wins: the row becomes clean and
		// undeleted. With one, the deleted flag is left untouched.
		if (!event.containsKey("dirty")) {
			values.put("dirty", 0);
			values.put("deleted", 0);
		}
		if (!event.containsKey("synctag")) {
			values.put("synctag", syncTag);
		}
		// A null list leaves both the child rows and the matching has-flag as stored. An empty
		// list clears them.
		if (alarms != null) {
			values.put("hasAlarm", alarms.isEmpty() ? 0 : 1);
		}
		if (attendees != null) {
			values.put("hasAttendee", attendees.isEmpty() ? 0 : 1);
		}
		SQLiteDatabase db = db();
		db.beginTransaction();
		try {
			// Zero rows updated means no event with that id; nothing else is written and false is
			// returned.
			if (db.update("events", values, "_id = ?", new String[] {String.valueOf(id)}) == 0) {
				return false;
			}
			if (alarms != null) {
				replaceRows(db, "alarms", id, alarms);
			}
			if (attendees != null) {
				replaceRows(db, "attendees", id, attendees);
			}
			db.setTransactionSuccessful();
			return true;
		} finally {
			db.endTransaction();
		}
	}

	/** Only the known event columns; the flags are set by the callers. */
	private static ContentValues eventColumns(ContentValues event) {
		ContentValues values = new ContentValues();
		for (String key : EVENT_COLUMNS) {
			if (event.containsKey(key)) {
				Object value = event.get(key);
				if (value == null) {
					values.putNull(key);
				} else {
					// Every value is stored as text. Numeric text in an INTEGER column is
					// converted back to an integer by SQLite's column affinity.
					values.put(key, value.toString());
				}
			}
		}
		return values;
	}

	public synchronized void deleteEvent(long eventId, String syncTag) {
		SQLiteDatabase db = db();
		String[] args = {String.valueOf(eventId)};
		db.beginTransaction();
		try {
			db.delete("alarms", "event_id = ?", args);
			db.delete("attendees", "event_id = ?", args);
			// Children go first in the same transaction, so no alarm or attendee row is left
			// pointing at a missing event.
			db.delete("events", "_id = ?", args);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Records that the server confirmed the row in this pass. The dirty flag is not changed here.
	 */
	public synchronized void markSynced(Long eventId, String etag, String syncTag) {
		ContentValues values = new ContentValues();
		values.put("synctag", syncTag);
		if (etag != null) {
			values.put("etag", etag);
		}
		db().update("events", values, "_id = ?", new String[] {String.valueOf(eventId)});
	}

	public synchronized ContentValues getSyncState() {
		List<ContentValues> list = rows("sync_state", "_id = 1", null, null, null);
		return list.isEmpty() ? null : list.get(0);
	}

	public synchronized void setSyncTokens(String ctag, String syncToken) {
		ContentValues values = new ContentValues();
		values.put("ctag", ctag);
		values.put("lastSyncToken", syncToken);
		writeSyncState(values);
	}

	public synchronized void updateSyncTag(String syncTag) {
		ContentValues values = new ContentValues();
		values.put("synctag", syncTag);
		writeSyncState(values);
	}

	private void writeSyncState(ContentValues values) {
		// An upsert of row 1: update when the row exists, otherwise insert it with _id 1.
		// setSyncTokens and updateSyncTag each touch only their own columns.
		if (db().update("sync_state", values, "_id = 1", null) == 0) {
			values.put("_id", 1);
			db().insert("sync_state", null, values);
		}
	}

	public synchronized void finishSync(String syncTag) {
		// A clean row with a server resource name whose tag differs from this pass was not seen on
		// the server, so it is deleted. IFNULL counts an untagged row as unseen. Dirty rows
		// survive, so unsent local edits are kept.
		List<ContentValues> gone = rows("events",
				"dirty = 0 AND resurl IS NOT NULL AND resurl != '' AND IFNULL(synctag, '') != ?",
				new String[] {syncTag}, null, null);
		for (ContentValues row : gone) {
			deleteEvent(row.getAsLong("_id"), syncTag);
		}
	}

	public synchronized void updateLabels(List<CalendarLabel> labels) {
		SQLiteDatabase db = db();
		db.beginTransaction();
		try {
			// The label table is replaced as a whole; an empty list leaves no labels.
			db.delete("labels", null, null);
			for (CalendarLabel label : labels) {
				ContentValues v = new ContentValues();
				v.put("labelId", label.title);
				v.put("name", label.description);
				v.put("type", label.color);
				v.put("color", label.owner);
				v.put("icon", label.timeZone);
				db.insert("labels", null, v);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
}
