package com.cyrovio.mailapp.mailcontact.exception;

import com.cyrovio.mailapp.mailcontact.ContactException;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * The contact error under the name MailContactAgent uses; it adds the parsing of an error body.
 */
public class MailContactException extends ContactException {
	private static final long serialVersionUID = 1L;

	public MailContactException(int errorCode) {
		super(errorCode);
	}

	public MailContactException(int errorCode, String message) {
		super(errorCode, message);
	}

	/**
	 * Reads a body such as {"errorCode":3,"message":"..."}; returns null when it is not one.
	 */
	public static MailContactException parse(String body) {
		try {
			JsonObject json = new Gson().fromJson(body, JsonObject.class);
			if (json == null || !json.has("errorCode")) {
				return null;
			}
			String message = json.has("message") && !json.get("message").isJsonNull()
					? json.get("message").getAsString() : "";
			return new MailContactException(json.get("errorCode").getAsInt(), message);
		} catch (RuntimeException e) {
			return null;
		}
	}
}
