/*
 * Holds one occurrence of a calendar event: its times, status, flags and the event object. The two
 * ids are stored crosswise: setEventId and getEventId use the field originalId, while
 * setOriginalId and getOriginalId use the field eventId, so each pair still round-trips its own
 * value.
 */
package app.calendar;

public class EventInstance {
	/**
	 * Written by setEventId and read back by getEventId.
	 */
	private long originalId;
	private long startTime;
	private long endTime;
	private int status;
	private int flags;
	private CalendarItem event;
	/**
	 * Written by setOriginalId; read by getOriginalId and getEndDay.
	 */
	private long eventId;
	
	public long getOriginalId() {
		return this.eventId;
	}

	public void setEventId(long eventId) {
		this.originalId = eventId;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEventId() {
		return this.originalId;
	}

	public long getStartTime() {
		return this.startTime;
	}

	public long getEndTime() {
		return this.endTime;
	}

	public int getStatus() {
		return this.status;
	}

	public void setOriginalId(long originalId) {
		this.eventId = originalId;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public CalendarItem getEvent() {
		return this.event;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public int getFlags() {
		return this.flags;
	}

	public void setEvent(CalendarItem event) {
		this.event = event;
	}

	/** Julian day the instance starts on (held as the end time). */
	public long getStartDay() {
		return this.endTime;
	}

	/** Julian day the instance ends on (held as the original id). */
	public long getEndDay() {
		return this.eventId;
	}
}
