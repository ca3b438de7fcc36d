package app.calendar.core.exception;

/** The calendar failure under the name the current-account change reports. */
public class CalendarException extends app.calendar.exception.CalendarException {
	public CalendarException(String message) {
		super(message);
	}

	public CalendarException(String message, Throwable cause) {
		super(message, cause);
	}
}
