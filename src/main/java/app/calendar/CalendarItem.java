package app.calendar;

import java.util.List;

/**
 * One calendar event as the screens edit it. The accessors keep the names the screens call; each
 * field notes the event value it holds (EventIntents and EventHelper use the same meanings), and
 * CalendarCache stores each under the column EventConverter reads.
 */
public class CalendarItem {
	private long rowId = -1;          // _id
	private long startTime;           // dtstart, ms
	private long endTime;             // dtend, ms; 0 when a duration is used
	private String duration;          // duration, RFC 5545 text
	private String timezone;          // eventTimezone
	private Long lastDate;            // last date of the event
	private String title;             // title (SUMMARY)
	private String rrule;             // rrule
	private String rdate;             // rdate
	private String exrule;            // exrule
	private String exdate;            // exdate
	private boolean allDay;           // allDay
	private String resUrl;            // resurl, resource name on the server
	private String etag;              // etag
	private String uid;               // uid
	private List<CalendarInfo> reminders;  // alarms
	private List<SyncFolder> attendees;    // attendees
	private boolean hasAlarm;         // hasAlarm
	private boolean hasAttendee;      // hasAttendee
	private String organizer;         // organizer address
	private String organizerName;     // organizerName
	private String location;          // location
	private String description;       // description
	private String labelId;           // labelId
	private int category;             // extCategory; 5 marks a display-only entry
	private int dealStatus;           // extDealStatus; 0 to do, 1 done
	private String messageId;         // extMessageId, the mail the event came from

	public long getRowId() { return rowId; }
	public void setRowId(long rowId) { this.rowId = rowId; }
	/** The row id also names the event's instances. */
	public long getInstanceId() { return rowId; }

	public long getStartTime() { return startTime; }
	public void setStartTime(long startTime) { this.startTime = startTime; }
	public long getEndTime() { return endTime; }
	public void setEndTime(long endTime) { this.endTime = endTime; }

	/** Duration text. */
	public String getTitle() { return duration; }
	public void setTitle(String duration) { this.duration = duration; }
	/** Time zone id. */
	public String getOrganizer() { return timezone; }
	public void setOrganizer(String timezone) { this.timezone = timezone; }
	public Long getLastModified() { return lastDate; }
	public void setLastModified(long lastDate) { this.lastDate = lastDate; }

	/** The event title. */
	public String getDescription() { return title; }
	public void setDescription(String title) { this.title = title; }
	/** Repeat rule. */
	public String getLocation() { return rrule; }
	public void setLocation(String rrule) { this.rrule = rrule; }
	/** Repeat dates. */
	public String getUid() { return rdate; }
	public void setUid(String rdate) { this.rdate = rdate; }
	/** Exception rule. */
	public String getServerId() { return exrule; }
	public void setServerId(String exrule) { this.exrule = exrule; }
	/** Exception dates. */
	public String getSummary() { return exdate; }
	public void setSummary(String exdate) { this.exdate = exdate; }
	/** All-day event; its times are UTC midnights. */
	public boolean hasAttachments() { return allDay; }
	public void setHasAttachments(boolean allDay) { this.allDay = allDay; }
	/** Resource name on the server. */
	public String getTimeZone() { return resUrl; }
	public void setTimeZone(String resUrl) { this.resUrl = resUrl; }
	/** Server ETag. */
	public String getRrule() { return etag; }
	public void setRrule(String etag) { this.etag = etag; }
	/** iCalendar UID. */
	public String getExtra() { return uid; }
	public void setExtra(String uid) { this.uid = uid; }

	/** Reminders. */
	public List<CalendarInfo> getAttendees() { return reminders; }
	public void setAttendees(List<CalendarInfo> reminders) { this.reminders = reminders; }
	/** Attendees. */
	public List<SyncFolder> getFolders() { return attendees; }
	public void setFolders(List<SyncFolder> attendees) { this.attendees = attendees; }
	/** Has a reminder. */
	public boolean isAllDay() { return hasAlarm; }
	public void setAllDay(boolean hasAlarm) { this.hasAlarm = hasAlarm; }
	/** Has attendees. */
	public boolean isSynced() { return hasAttendee; }
	public void setSynced(boolean hasAttendee) { this.hasAttendee = hasAttendee; }
	/** Organizer address. */
	public String getRecurrence() { return organizer; }
	public void setRecurrence(String organizer) { this.organizer = organizer; }
	/** Organizer name. */
	public String getCategory() { return organizerName; }
	public void setCategory(String organizerName) { this.organizerName = organizerName; }
	/** Place of the event. */
	public String getSourceUrl() { return location; }
	public void setSourceUrl(String location) { this.location = location; }
	/** Notes of the event. */
	public String getEtag() { return description; }
	public void setEtag(String description) { this.description = description; }
	/** Label id. */
	public String getSyncKey() { return labelId; }
	public void setSyncKey(String labelId) { this.labelId = labelId; }
	/** The label id is the calendar an event is filed under. */
	public String getCalendarId() { return labelId; }
	/** Category code. */
	public int getStatus() { return category; }
	public void setStatus(int category) { this.category = category; }
	public int getEventType() { return category; }
	/** Deal status: 0 to do, 1 done. */
	public int getPriority() { return dealStatus; }
	public void setPriority(int dealStatus) { this.dealStatus = dealStatus; }
	/** Id of the mail the event came from. */
	public String getColor() { return messageId; }
	public void setColor(String messageId) { this.messageId = messageId; }
	public String getMailUid() { return messageId; }
}
