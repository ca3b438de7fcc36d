package com.cn21.android.k9ext.auth;

/**
 * The name the app's callers use for a CodedAuthenticationException: same error codes, same
 * constructors.
 */
public class CnAuthenticationException extends CodedAuthenticationException {
	public CnAuthenticationException(int errCode, String message) {
		super(errCode, message);
	}

	public CnAuthenticationException(String message) {
		super(message);
	}

	public CnAuthenticationException(String message, Throwable cause) {
		super(message, cause);
	}
}
