package app.calendar.core.error;

/** The calendar failure under the name the account switch reports. */
public class CalendarException extends app.calendar.exception.CalendarException {
	public CalendarException(String message) {
		super(message);
	}

	public CalendarException(String message, Throwable cause) {
		super(message, cause);
	}
}
