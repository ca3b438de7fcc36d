package app.calendar.exception;

/**
 * Failure of a calendar operation: local storage, conversion or the CalDAV server. The other
 * CalendarException names in the calendar packages extend this one.
 */
public class CalendarException extends Exception {
	public CalendarException(String message) {
		super(message);
	}

	public CalendarException(String message, Throwable cause) {
		super(message, cause);
	}
}
