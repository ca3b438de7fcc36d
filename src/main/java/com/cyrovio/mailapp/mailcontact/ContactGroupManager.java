package com.cyrovio.mailapp.mailcontact;

import android.content.Context;

import com.cyrovio.mailapp.mailcontact.exception.ContactGroupException;
import com.fsck.k9.Account;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CancellationException;

/**
 * Group operations of the contact chooser, done by ContactManager (server first, then the local
 * store); a failure the server reports comes back as ContactGroupException.
 */
public class ContactGroupManager {
	private final ContactManager manager;

	public ContactGroupManager(Context context, Account account) {
		manager = new ContactManager(context, account);
	}

	public static ContactSummary newContactSummary(Long linkManId) {
		return ContactManager.createContactSummary(linkManId);
	}

	/** Creates the group and returns its server id. */
	public long createGroup(String groupName) throws CancellationException,
			ContactGroupException, IOException {
		try {
			return manager.addGroup(groupName);
		} catch (ContactException e) {
			throw asGroupException(e);
		}
	}

	/** Puts the contacts into the group. */
	public void addContacts(List<Long> contactIds, long groupId) throws CancellationException,
			ContactGroupException, IOException {
		try {
			manager.addContactsToGroup(contactIds, groupId);
		} catch (ContactException e) {
			throw asGroupException(e);
		}
	}

	private static ContactGroupException asGroupException(ContactException e) {
		if (e instanceof ContactGroupException) {
			return (ContactGroupException) e;
		}
		return new ContactGroupException(e.getErrorCode(), e.getMessage());
	}
}
