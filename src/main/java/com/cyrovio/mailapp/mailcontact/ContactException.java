package com.cyrovio.mailapp.mailcontact;

import java.io.IOException;

/**
 * Failure of a contact API call. Negative codes are the client's own (-1 body not serializable,
 * -2 missing argument, -3 bad status or nothing changed, -4 unparseable reply, -5 no reply body);
 * a positive code is the server's error code.
 */
public class ContactException extends IOException {
	private static final long serialVersionUID = 1L;

	private final int errorCode;

	public ContactException(int errorCode) {
		this(errorCode, "contact error " + errorCode);
	}

	public ContactException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
