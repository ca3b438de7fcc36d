package com.cn21.sdk.ecloud.netapi.exception;

/**
 * An error answered by the cloud server, or a response that could not be used. The reason is the
 * server's error code (9 for "no session"), kept in the message as "[reason] message".
 */
public class ECloudResponseException extends Exception {
	public ECloudResponseException(String message) {
		super(message);
	}

	public ECloudResponseException(int reason, String message) {
		super("[" + reason + "] " + message);
	}

	public ECloudResponseException(String reason, String message) {
		super(reason == null || reason.equals(message) ? message : "[" + reason + "] " + message);
	}
}
