package app.calendar.exception;

/**
 * A CalDAV reply with an unexpected status. The status is 0 when the server's code is not one the
 * sync tells apart, or when the reply itself was malformed.
 */
public class DavStatusException extends CalendarException {
	private final int status;

	public DavStatusException(int status, String message) {
		super(message);
		this.status = status;
	}

	public int getStatus() {
		return status;
	}

	public boolean isNotFound() {
		return status == 404;
	}

	public boolean isPreconditionFailed() {
		return status == 412;
	}
}
