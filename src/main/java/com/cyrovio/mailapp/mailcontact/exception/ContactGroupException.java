package com.cyrovio.mailapp.mailcontact.exception;

import com.cyrovio.mailapp.mailcontact.ContactException;

/**
 * A failed group call of ContactGroupManager: the contact error under the name the group screens
 * catch. The server's message (such as "the group with id 5 dose not exist") is kept.
 */
public class ContactGroupException extends ContactException {
	private static final long serialVersionUID = 1L;

	public ContactGroupException(int errorCode, String message) {
		super(errorCode, message);
	}
}
