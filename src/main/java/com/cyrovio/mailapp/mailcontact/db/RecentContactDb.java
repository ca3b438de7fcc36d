package com.cyrovio.mailapp.mailcontact.db;

import android.content.Context;

import com.cyrovio.mailapp.mailcontact.ContactEntry;
import com.cyrovio.mailapp.mailcontact.RecentContact;

import java.util.List;

/**
 * The recent mail / SMS contacts of one account key (a mail user or a phone number), kept in the
 * recent contacts tables of MailContactDatabase: newest first, at most ten per key.
 */
public class RecentContactDb {
	private final MailContactDatabase database;

	public RecentContactDb(Context context, String accountKey) {
		database = new MailContactDatabase(context, accountKey);
	}

	public List<RecentContact> query(String table) {
		return database.getCallLogs(table);
	}

	public boolean insert(String table, RecentContact contact) {
		return database.saveCallLog(table, contact);
	}

	public boolean insertContact(String table, ContactEntry entry) {
		RecentContact contact = new RecentContact();
		contact.setName(entry.getName());
		contact.setNumber(entry.getNumber());
		return database.saveCallLog(table, contact);
	}
}
