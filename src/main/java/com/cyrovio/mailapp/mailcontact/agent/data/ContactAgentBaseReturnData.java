package com.cyrovio.mailapp.mailcontact.agent.data;

/**
 * Base of every contact API reply. errorCode 0 means success; a positive code is the server's
 * own error, explained by message.
 */
public class ContactAgentBaseReturnData {

	public int errorCode;

	public String message;

	public int getErrorCode() {
		return errorCode;
	}

	public String getMessage() {
		return message;
	}

}
