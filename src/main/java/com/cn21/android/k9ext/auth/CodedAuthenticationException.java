/*
 * Authentication failure that carries an integer code, either given directly or picked from the
 * message text; the code stays 0 when neither known phrase appears.
 */
package com.cn21.android.k9ext.auth;

import com.fsck.k9.mail.AuthenticationFailedException;

public class CodedAuthenticationException extends AuthenticationFailedException {
	private int errorCode = 0;

	public CodedAuthenticationException(int errCode, String message) {
		super(message);
		errorCode = errCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public CodedAuthenticationException(String message) {
		super(message);
		// The phrases are checked in this order, so a message containing both gets code 1; a null
		// message makes contains throw NullPointerException.
		if (message.contains("User not exist")) {
			errorCode = 1;
		} else if (message.contains("time check failed")) {
			errorCode = 3;
		}
	}

	public CodedAuthenticationException(String message, Throwable cause) {
		super(message, cause);
		if (message.contains("User not exist")) {
			errorCode = 1;
		} else if (message.contains("time check failed")) {
			errorCode = 3;
		}
	}
}
