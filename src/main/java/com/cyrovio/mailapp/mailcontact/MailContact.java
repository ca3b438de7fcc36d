package com.cyrovio.mailapp.mailcontact;

/**
 * A recent contact picked on the recent contacts screen; the same entry as ContactEntry, under
 * the name that screen uses, so its result reads as a list of ContactEntry.
 */
public class MailContact extends ContactEntry {
	private static final long serialVersionUID = 1L;

	public MailContact(String name, String number) {
		setName(name);
		setNumber(number);
	}
}
