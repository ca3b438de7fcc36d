package app.calendar.exception;

/** Text that is not a valid recurrence rule or duration. */
public class ParseException2 extends CalendarException {
	public ParseException2(String message) {
		super(message);
	}
}
