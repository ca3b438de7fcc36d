/*
 * Keeps a per-account local contact database in step with a remote contact agent. Reads go to the
 * database first and fall back to the agent when the database returns null. Writes go to the agent
 * first and are stored locally only when its result passes a check: not -1, not 0, positive, or
 * not -2, depending on the call. syncContacts and syncIfChanged pull every group and contact from
 * the agent into the database.
 */
package com.cyrovio.mailapp.mailcontact;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.task.Cancelable;

import com.cyrovio.mailapp.activity.mailcontact.AbsMailContactActivity;
import com.cyrovio.mailapp.mailcontact.agent.ContactAgent;
import com.cyrovio.mailapp.mailcontact.db.MailContactDatabase;
import com.cyrovio.mailapp.mailcontact.ContactException;
import com.fsck.k9.Account;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CancellationException;

public class ContactManager implements Cancelable {
	private MailContactDatabase database = null;
	private ContactAgent agent = null;

	/**
	 * The database is opened under the account's email address, so each account has its own local
	 * store.
	 */
	public ContactManager(Context context, Account account) {
		database = new MailContactDatabase(context, account.getEmail());
		agent = ContactAgent.fromAccount(account);
	}

	public static ContactInfo createContactInfo(Long linkManID) {
		return new ContactInfo(linkManID);
	}

	public static ContactSummary createContactSummary(Long linkManID) {
		return new ContactSummary(linkManID);
	}

	/**
	 * Fetches all groups, then every contact through ALL_CONTACTS. If either list is null, nothing
	 * is saved and the local data stays as it was. Groups are saved before contacts.
	 */
	public void syncContacts() throws ContactException, IOException,
			CancellationException {
		List<ContactGroup> groups = agent.listGroups(null, null);
		List<ContactInfo> contacts = agent.getContactsByGroup(
				ContactGroup.ALL_CONTACTS, null, null);

		if (groups == null || contacts == null) {
			return;
		}

		database.hasAccountData();
		database.saveContactGroups(groups);
		database.saveContacts(contacts);
	}

	/**
	 * The null count becomes 0 through the ContactGroup setter.
	 */
	public static ContactGroup buildContactGroup(Long linkManGroupID,
			String linkManGroupName) {
		return new ContactGroup(linkManGroupID, linkManGroupName, null);
	}

	@Override
	public void cancel() {
		synchronized (this) {
			return;
		}
	}

	/**
	 * Syncs only while the account has no local data, so once the database holds contacts, later
	 * calls do not refresh it.
	 */
	public void syncIfChanged() throws ContactException, IOException,
			CancellationException {
		if (database.isAccountEmpty())
			syncContacts();
	}

	/**
	 * includeNumber reaches only the database query. Summaries fetched from the agent are returned
	 * but not stored locally.
	 */
	public List<ContactSummary> getSummariesByGroup(long linkmanGroupId,
			boolean includeNumber) throws ContactException, IOException,
			CancellationException {
		List<ContactSummary> summaries = database.getContactSummaries(
				linkmanGroupId, null, includeNumber);
		// A null result falls back to the server for the requested group.
		if (summaries == null) {
			summaries = agent.getContactSummaries(linkmanGroupId,
					null, null);
		}
		return summaries;

	}

	/**
	 * On a local miss, the detail is fetched from the agent and stored, so the next call for the
	 * same id is served from the database.
	 */
	public ContactInfo getContactInfo(long linkmanID) throws ContactException,
			IOException, CancellationException {
		ContactInfo result = database.loadContactInfo(linkmanID);

		if (result == null) {
			result = agent.getContactDetail(linkmanID);
			database.saveContact(null, result);
		}
		return result;
	}

	/**
	 * Searches only the local database, with no agent fallback.
	 */
	public List<ContactSummary> searchSummaries(long linkmanGroupId,
			String searchKey) throws ContactException, IOException,
			CancellationException {
		return database.getContactSummaries(linkmanGroupId, searchKey, false);
	}

	/**
	 * A result of -1 leaves the database untouched. Any other result is written into the caller's
	 * own ContactInfo as its new id before it is stored.
	 */
	public long saveContact(ContactInfo contact) throws ContactException,
			IOException, CancellationException {
		long linkmanID = agent.addContact(contact);
		if (linkmanID != -1L) {
			contact.setLinkManID(linkmanID);
			database.saveContact(null, contact);
		}
		return linkmanID;
	}

	/**
	 * The fallback asks the agent for that one id, takes the first group in the list and does not
	 * store it locally. It returns null when the list is null or empty.
	 */
	public ContactGroup getContactGroup(long linkmanGroupId)
			throws ContactException, IOException, CancellationException {
		ContactGroup result = database.getContactGroup(linkmanGroupId);
		if (result == null) {
			List<ContactGroup> list = agent.listGroups(linkmanGroupId, null);
			if ((list != null) && (!list.isEmpty())) {
				result = list.get(0);
			}
		}
		return result;
	}

	/**
	 * Stores locally only when the agent returns a non-zero id, which replaces the id on
	 * newContact.
	 */
	public void updateContact(ContactInfo newContact) throws ContactException,
			IOException, CancellationException {
		long linkmanID = agent.addContactSilently(newContact);
		if (linkmanID != 0L) {
			newContact.setLinkManID(linkmanID);

			database.saveContact(null, newContact);
		}
	}

	/**
	 * Only the ids the agent reports back are removed locally. A null or empty report returns
	 * false without touching the database.
	 */
	public boolean deleteContacts(List<Long> linkmanIdList)
			throws ContactException, IOException, CancellationException {
		List<Long> list = agent.deleteContacts(linkmanIdList);
		if ((list != null) && (!list.isEmpty())) {
			return database.deleteContacts(list);
		}
		return false;
	}

	public boolean hasContactName(String contactName) {
		return database.hasEmailContact(contactName);
	}


	/**
	 * Only the members the agent returns are added to the local group table, all through one
	 * database handle.
	 */
	public void addContactsToGroup(List<Long> contactIdList, long fromGroupId)
			throws ContactException, IOException, CancellationException {
		List<Long> contactsAdded = agent.setGroupMembers(contactIdList,
				fromGroupId);
		if (contactsAdded != null) {
			int count = contactsAdded.size();

			SQLiteDatabase db = database.getDatabase();
			// Only larger batches are wrapped in a transaction.
			if (count > 10)
				db.beginTransaction();

			// With 11 returned ids the inserts share one transaction, while 10 or fewer are
			// written one by one.
			for (long memberId : contactsAdded) {
				database.addGroupMember(memberId, fromGroupId, db);
			}

			if (count > 10) {
				db.setTransactionSuccessful();
				db.endTransaction();
			}
			// The handle is closed in both cases, after any transaction has ended.
			db.close();
		}
	}

	/**
	 * The agent's group list is returned but not stored locally.
	 */
	public List<ContactGroup> getContactGroups() throws ContactException,
			IOException, CancellationException {
		List<ContactGroup> groups = database.getContactGroups();
		if (groups == null) {
			groups = agent.listGroups(null, null);
		}
		return groups;
	}

	/**
	 * A zero id stores nothing. Otherwise the new group is saved locally with a member count of 0.
	 */
	public long addGroup(String groupName) throws ContactException, IOException,
			CancellationException {
		long groupId = agent.createGroup(groupName);
		if (groupId != 0L) {
			ContactGroup group = buildContactGroup(Long.valueOf(groupId),
					groupName);
			List<ContactGroup> groups = new ArrayList<ContactGroup>(1);
			groups.add(group);
			database.saveContactGroups(groups);
		}
		return groupId;
	}

	/**
	 * The group id must be non-null, because it is unboxed before the agent call. The group is
	 * stored locally only when the agent returns a positive value.
	 */
	public void updateContactGroup(ContactGroup linkmanGroup)
			throws ContactException, IOException, CancellationException {
		long i = agent.modifyGroup(linkmanGroup.getLinkManGroupID()
				.longValue(), linkmanGroup.getLinkManGroupName());
		if (i > 0L) {
			List<ContactGroup> groups = new ArrayList<ContactGroup>(1);
			groups.add(linkmanGroup);
			database.saveContactGroups(groups);
		}
	}

	/**
	 * Any agent result other than -2 leads to the local delete, whose result is returned.
	 */
	public boolean deleteContactGroup(long groupId) throws ContactException,
			IOException, CancellationException {
		long i = agent.deleteGroup(groupId);
		if (i != -2L)
			return database.deleteContactGroup(groupId);
		return false;
	}

	public void resolveNames(List<AbsMailContactActivity.ContactItem> mails,
			HashMap<Long, String> groupNameMap) {
		database.fillGroupNames(mails, groupNameMap);
		return;
	}

	/**
	 * A null or empty list returns without calling the agent. Uploaded contacts are not written to
	 * the local database.
	 */
	public void uploadContacts(ArrayList<ContactInfo> contacts,   boolean override) throws IOException {
		if ((contacts == null) || (contacts.size() == 0))
			return;

		agent.addContactBatch(contacts, override);
	}
}
