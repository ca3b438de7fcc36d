/*
 * Stores mail contacts, contact groups, group memberships and recent call-log entries for one
 * account in a SQLite database from MailContactDBHelper, and scopes rows by the account text.
 * saveContact copies each contact's name, first mail address, first mobile and first work phone
 * into plain columns, which listing and search query; the full phone and address sets are kept as
 * Gson JSON, which loadContactInfo parses back. Group views come from membership rows or, for four
 * reserved ids, from conditions on the contact table, and getContactGroup adds a member count
 * through countContacts. Most public methods open their own handle and close it before returning,
 * but saveContact, getGroupIds and addGroupMember can run on a handle the caller passes in, so
 * they join the caller's open transaction.
 */
package com.cyrovio.mailapp.mailcontact.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import com.cn21.android.k9ext.factory.MailComponents;
import com.cn21.android.utils.SearchKeyBuilder;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.activity.mailcontact.AbsMailContactActivity;
import com.cyrovio.mailapp.mailcontact.ContactGroup;
import com.cyrovio.mailapp.mailcontact.ContactInfo;
import com.cyrovio.mailapp.mailcontact.ContactManager;
import com.cyrovio.mailapp.mailcontact.ContactSummary;
import com.cyrovio.mailapp.mailcontact.RecentContact;
import com.cyrovio.mailapp.mailcontact.agent.data.MailAddresses;
import com.cyrovio.mailapp.mailcontact.agent.data.TelNumbers;
import com.fsck.k9.K9;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class MailContactDatabase {

	/**
	 * Source of every handle used here; reads and writes alike call getReadableDatabase on it.
	 */
	private MailContactDBHelper dbHelper = null;
	/**
	 * Account key with '@' replaced by '_'. It is written into every inserted row and used as a
	 * filter in every query here.
	 */
	private String account;
	/**
	 * Call-log cap: the read queries return at most this many rows, and saveCallLog trims an
	 * account's entries once it holds more than this.
	 */
	private int limit = 10;

	/**
	 * A null account throws NullPointerException at the contains check, before any field is set.
	 */
	public MailContactDatabase(Context context, String account) {
		if (account.contains("@")) {
			account = account.replace("@", "_");
			this.account = account;
		} else
			this.account = account;
		// Creating the helper opens nothing; each method opens a handle when it needs one.
		dbHelper = new MailContactDBHelper(context);
	}

	/**
	 * Returns "" when the contact has no TelNumbers. parseTelNumbers reads "" back as a fresh
	 * empty object, so the stored column never needs a null check.
	 */
	private String serializeTelNumbers(ContactInfo contact) {
		TelNumbers numbers = contact.getTelNumbers();

		if (numbers == null)
			return "";

		Gson parser = new Gson();
		return parser.toJson(numbers);
	}

	/**
	 * Null or empty JSON yields a new empty TelNumbers. A parse failure is printed and also
	 * returns that empty instance, so a bad stored value does not stop loadContactInfo.
	 */
	private TelNumbers parseTelNumbers(String json) {
		TelNumbers numbers = new TelNumbers();

		if (TextUtils.isEmpty(json))
			return numbers;

		Gson parser = new Gson();
		try {
			numbers = parser.fromJson(json, TelNumbers.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return numbers;
	}

	/**
	 * Same convention as serializeTelNumbers: no addresses are stored as "", not as a JSON null.
	 */
	private String serializeMailAddresses(ContactInfo contact) {
		MailAddresses addresses = contact.getMailAddresses();

		if (addresses == null)
			return "";

		Gson parser = new Gson();
		return parser.toJson(addresses);
	}

	/**
	 * Falls back to a new empty MailAddresses on empty input or a parse error, the same way
	 * parseTelNumbers does.
	 */
	private MailAddresses parseMailAddresses(String json) {
		MailAddresses addresses = new MailAddresses();

		if (TextUtils.isEmpty(json))
			return addresses;

		Gson parser = new Gson();
		try {
			addresses = parser.fromJson(json, MailAddresses.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return addresses;
	}

	/**
	 * List whose toString builds the body of an SQL IN clause. For example, ids [3, 7] render as
	 * '3','7', and an empty list renders as "". deleteContacts pastes this text into its where
	 * clauses.
	 */
	class QuotedValueList<E> extends ArrayList<E> {
		public QuotedValueList(Collection<? extends E> c) {
			super(c);
		}

		@Override
		public String toString() {
			int size = super.size();
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < size; i++) {
				sb.append("'");
				sb.append(this.get(i));
				sb.append("'");
				// Leaves out the comma after the last element, so the text closes cleanly inside
				// the parentheses.
				if (i == size - 1) {
					continue;
				}
				sb.append(",");
			}
			return sb.toString();
		}
	}

	// Virtual group ids: -1 all contacts, 2147483646 contacts with a mobile number,
	// 2147483645 contacts with a mail address, 2147483644 contacts without a group.
	private int countContacts(long glacId) {
		// Picks the table and filter for the id, then runs one count(*) query. Any id that is not
		// one of the four reserved values is treated as a real group and counted by its membership
		// rows.
		Cursor cursor = null;
		String sql;
		String[] selectionArgs;
		String table;
		int val = 0;

		SQLiteDatabase database = dbHelper.getReadableDatabase();

		try {
			// Default arguments for a real group. Each reserved-id branch below replaces them with
			// an array that matches its own placeholders.
			selectionArgs = new String[] { String.valueOf(glacId), account };
			if (glacId == -1L) {
				sql = "account = ? ";
				selectionArgs = new String[] { account };
				table = "MailContact_Table";
			} else if (glacId == 2147483646L) {
				sql = "gsmNumber <>\"\" and account = ? ";
				selectionArgs = new String[] { account };
				table = "MailContact_Table";
			} else if (glacId == 2147483645L) {
				sql = "mailAddress <>\"\" and account = ? ";
				selectionArgs = new String[] { account };
				table = "MailContact_Table";
			} else if (glacId == 2147483644L) {
				// Ungrouped means the contact id appears in no membership row of this account. The
				// account is bound twice because it filters both the subquery and the outer query.
				sql = "linkManId not in (select distinct linkManId from MailGroupMembership_Table where account = ? ) and account = ? ";
				selectionArgs = new String[] { account, account };
				table = "MailContact_Table";
			} else {
				table = "MailGroupMembership_Table";
				sql = "linkManGroupID = ? and account = ? ";
			}

			// count(*) with no GROUP BY gives exactly one row, so moveToFirst always lands on a
			// value, including 0 for an empty group.
			cursor = database.query(table, new String[] { "count(*)" },
					sql, selectionArgs, null, null, null);
			if (cursor != null) {
				cursor.moveToFirst();
				val = cursor.getInt(0);
			}
		} catch (SQLException e) {
			// An SQL error reads as a count of zero, so callers cannot tell a failed count from an
			// empty group.
			return 0;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (database != null) {
				database.close();
			}
		}
		return val;
	}

	/**
	 * Upserts all groups in one transaction. replaceOrThrow replaces any existing row that
	 * conflicts on a unique key. Any SQLException rolls back the whole batch, is sent to the
	 * reporter and returns false. A null list throws before the transaction starts.
	 */
	public boolean saveContactGroups(List<ContactGroup> contactGroups) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		try {
			db.beginTransaction();
			int s = contactGroups.size();
			for (int i = 0; i < s; i++) {
				ContactGroup item = contactGroups.get(i);
				ContentValues values = new ContentValues();
				values.put("linkManGroupID",
						item.getLinkManGroupID());
				values.put("linkManGroupName",
						item.getLinkManGroupName());
				values.put("account", account);
				db.replaceOrThrow("MailGroup_Table", null, values);
			}
			// Without this mark, endTransaction in finally rolls back; with it, endTransaction
			// commits.
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			String errorAccount = "";
			if (account != null)
				errorAccount = account;

			MailComponents.getInstance().getReportProvider().getReporter()
					.report(errorAccount, "SynchronousContacts", " setGroups SQLException :"+e.getMessage());
			return false;
		} finally {
			db.endTransaction();
			if (db != null) {
				db.close();
			}
		}
		return true;
	}

	/**
	 * Reads this account's group ids ordered by name, then builds each group through
	 * getContactGroup, which opens its own handle and fills the member count. Returns null, not an
	 * empty list, when the account has no groups or the query fails.
	 */
	public List<ContactGroup> getContactGroups() {
		SQLiteDatabase database = dbHelper.getReadableDatabase();
		Cursor cursor = null;
		List<ContactGroup> list = null;

		try {
			cursor = database.query("MailGroup_Table",
					new String[] { "linkManGroupID" },
					"account = ?",
					new String[] { account }, null, null,
					"linkManGroupName");
			if (cursor != null && cursor.getCount() > 0) {
				list = new ArrayList<ContactGroup>();
				cursor.moveToFirst();

				while (!cursor.isAfterLast()) {
					long glacId = cursor.getLong(0);
					ContactGroup contactGroup = getContactGroup(glacId);
					list.add(contactGroup);
					cursor.moveToNext();
				}
			}
		} catch (SQLException e) {
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (database != null) {
				database.close();
			}
		}
		return list;
	}

	/**
	 * A stored group gets its stored name. The four reserved ids are rebuilt with a localized
	 * label whether or not a row exists, so they always come back non-null. An unknown id with no
	 * row returns null.
	 */
	public ContactGroup getContactGroup(long glacId) {
		SQLiteDatabase database = dbHelper.getReadableDatabase();
		Cursor cursor = null;
		ContactGroup contactGroup = null;

		try {
			cursor = database.query("MailGroup_Table", null,
					"linkManGroupID = ? and account = ? ",
					new String[] { String.valueOf(glacId), account }, null,
					null, null);
			if (cursor != null) {
				cursor.moveToFirst();
				// moveToFirst on an empty cursor is harmless; the count check stops the name read
				// when no stored row exists.
				if (cursor.getCount() > 0) {
					contactGroup = ContactManager.buildContactGroup(glacId,
							null);
					contactGroup
							.setLinkManGroupName(cursor
									.getString(cursor
											.getColumnIndex("linkManGroupName")));
				}

				// Runs after the stored-row branch and overwrites its result, so a reserved id
				// always shows the resource label.
				if (glacId == -1L)
					contactGroup = ContactManager.buildContactGroup(glacId, K9
							.app.getResources()
							.getString(StringRes.contact_group_all));
				else if (glacId == 2147483646L)
					contactGroup = ContactManager.buildContactGroup(glacId, K9
							.app.getResources().getString(
									StringRes.contact_group_mobile));
				else if (glacId == 2147483645L)
					contactGroup = ContactManager.buildContactGroup(glacId, K9
							.app.getResources().getString(
									StringRes.contact_group_mail));
				else if (glacId == 2147483644L)
					contactGroup = ContactManager.buildContactGroup(glacId, K9
							.app.getResources().getString(
									StringRes.contact_group_ungrouped));

				// The count is filled only when a group was built; countContacts opens and closes
				// a handle of its own.
				if (contactGroup != null)
					contactGroup.setLinkManCount(countContacts(glacId));
			}
		} catch (SQLException e) {
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (database != null) {
				database.close();
			}
		}
		return contactGroup;
	}

	/**
	 * Removes the group row and then its membership rows, with no transaction around them. The
	 * contacts themselves stay and fall into the ungrouped view. Returns true unless an
	 * SQLException is thrown.
	 */
	public boolean deleteContactGroup(long glacId) {
		SQLiteDatabase database = dbHelper.getReadableDatabase();
		try {
			database.delete("MailGroup_Table",
					"linkManGroupID = ? and account = ? ",
					new String[] { String.valueOf(glacId), account });

			int val = database.delete(
					"MailGroupMembership_Table",
					"linkManGroupID = ? and account = ? ",
					new String[] { String.valueOf(glacId), account });
			if (val != -1)
				return true;
		} catch (SQLException e) {
			return false;
		} finally {
			if (database != null) {
				database.close();
			}
		}
		return false;
	}

	/**
	 * Null or empty input returns false without opening the database. Every contact is written in
	 * one transaction, so one SQLException from saveContact rolls back the whole batch. Contacts
	 * that saveContact skips for lacking an id still count as success.
	 */
	public boolean saveContacts(List<ContactInfo> infos) {
		if (infos == null || infos.isEmpty())
			return false;

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		try {
			db.beginTransaction();
			int s = infos.size();
			for (int i = 0; i < s; i++) {
				ContactInfo contact = infos.get(i);
				saveContact(db, contact);
			}
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			String errorAccount = "";
			if (account != null)
				errorAccount = account;

			MailComponents.getInstance().getReportProvider().getReporter()
					.report(errorAccount, "SynchronousContacts",
							"setContactInfo SQLException :" + e.getMessage());
			return false;
		} finally {
			db.endTransaction();
			if (db != null) {
				db.close();
			}
		}
		return true;
	}

	/**
	 * When db is null, opens and later closes its own handle; otherwise it writes on the caller's
	 * handle and leaves it open, which lets saveContacts batch many calls in one transaction. A
	 * contact whose id is null or not positive is skipped silently.
	 */
	public void saveContact(SQLiteDatabase db, ContactInfo contact) {
		boolean needClose = false;
		if (db == null) {
			db = dbHelper.getReadableDatabase();
			needClose = true;
		}
		try {
			Long linkManId = contact.getLinkManID();

			if (linkManId == null || linkManId <= 0)
				return;

			ContentValues values = new ContentValues();
			values.put("linkManId",
					linkManId);
			values.put("linkManName",
					contact.getLinkManName());

			// Only the first common address goes into the mailAddress column. That column feeds
			// list display, search and the "has mail" reserved group; the full set goes into
			// mailAddressjson below.
			if (contact.getMailAddresses() != null) {
				List<String> mailAddress = contact.getMailAddresses()
						.getMailCommon();
				if (mailAddress != null && mailAddress.size() > 0) {
					String topMailAddress = mailAddress.get(0);
					values.put(
							"mailAddress",
							topMailAddress);
				}
			}

			// The first mobile and first work number fill their own columns. gsmNumber is what the
			// "has mobile" reserved group and phone search test.
			if (contact.getTelNumbers() != null) {
				List<String> mobileList = contact.getTelNumbers()
						.getMobileCommon();
				List<String> companyList = contact.getTelNumbers().getTelWork();
				if (mobileList != null && mobileList.size() > 0) {
					values.put(
							"gsmNumber",
							mobileList.get(0));
				}

				if (companyList != null && companyList.size() > 0) {
					values.put(
							"companyPhoneNumber",
							companyList.get(0));
				}
			}

			// Name, company, nickname and description are written even when null. With replace
			// semantics the new row fully supersedes the old one, so no earlier value is merged
			// in.
			values.put("company",
					contact.getCompany());
			// Search key derived from the name. getContactSummaries matches it with LIKE next to
			// the name, mail and mobile columns.
			values.put(
					"nameForPinyin",
					SearchKeyBuilder.build(contact.getLinkManName()));
			values.put("nickName",
					contact.getNickName());

			values.put("description",
					contact.getDescription());
			values.put("account", account);

			values.put("telNumbersjson",
					serializeTelNumbers(contact)); // 保存手机
			values.put("mailAddressjson",
					serializeMailAddresses(contact)); // 保存所有邮箱

			// Throws SQLException on failure. Memberships are written only after the contact row
			// succeeds, and the exception reaches the caller's transaction handling.
			db.replaceOrThrow("MailContact_Table", null, values);
			saveGroupMemberships(db, contact);
		} finally {
			if (needClose && (db != null)) {
				db.close();
			}
		}
	}

	/**
	 * Deletes every membership row of the contact first, so the id list becomes the complete set.
	 * A null or empty list therefore leaves the contact ungrouped.
	 */
	private void saveGroupMemberships(SQLiteDatabase db, ContactInfo contact) {
		ArrayList<Long> memberIds = null;
		long linkId = contact.getLinkManID();

		db.delete("MailGroupMembership_Table",
				"linkManId = ? and account = ? ",
				new String[] { String.valueOf(linkId), account });

		memberIds = contact.getLinkManGroupIdList();
		if (memberIds != null) {
			for (Long id : memberIds) {
				// An id of 0 is skipped and never stored as a membership.
				if (id == 0) {
					continue;
				}
				ContentValues values = new ContentValues();
				values.put(
						"linkManId",
						linkId);
				values.put(
						"linkManGroupID",
						id);
				values.put("account",
						account);
				db.replaceOrThrow(
						"MailGroupMembership_Table", null,
						values);

			}
		}
	}

	/**
	 * Returns null, not an empty list, when the contact has no groups or the query fails. A handle
	 * passed in by the caller is left open, so loadContactInfo and getContactSummaries can call
	 * this inside their own cursor loops.
	 */
	public ArrayList<Long> getGroupIds(SQLiteDatabase db, long linkManId) {
		boolean needClose = false;
		ArrayList<Long> list = null;

		if (db == null) {
			db = dbHelper.getReadableDatabase();
			needClose = true;
		}

		Cursor cursor = null;
		try {
			cursor = db.query(
					"MailGroupMembership_Table",
					new String[] { "linkManGroupID" },
					"linkManId = ? and account = ? ",
					new String[] { String.valueOf(linkManId), account }, null,
					null, null);
			if (cursor != null && cursor.getCount() > 0) {
				list = new ArrayList<Long>();
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					long l = cursor.getLong(0);
					list.add(l);
					cursor.moveToNext();
				}
				return list;
			}

			return null;
		} catch (SQLException localSQLException) {
			localSQLException.printStackTrace();
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (needClose && (db != null)) {
				db.close();
			}
		}
	}

	/**
	 * For each item, reads its group ids, sets the display name to the group names from the map in
	 * parentheses, and stores the ids on the item's summary. For example, groups 5 and 9 mapped to
	 * "Work" and "Family" give "(Work,Family)". An item with no groups gets "" and a null id list.
	 */
	public void fillGroupNames(List<AbsMailContactActivity.ContactItem> items,
							   HashMap<Long, String> groupNamesMap) {
		if (items == null || items.isEmpty())
			return;

		Cursor node = null;
		int size;
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		// The transaction only wraps the per-item reads. Any exception is printed and swallowed,
		// and items handled before the failure keep their new values.
		db.beginTransaction();
		try {
			size = items.size();

			for (int i = 0; i < size; i++) {
				AbsMailContactActivity.ContactItem item = items.get(i);
				ContactSummary sum = item.getSummary();
				node = db
						.query("MailGroupMembership_Table",
								new String[] { "linkManGroupID" },
								"linkManId = ? and account = ? ",
								new String[] { String.valueOf(sum.getLinkManID()),
										account }, null, null, null);
				List<Long> list = null;
				if (node != null && node.getCount() > 0) {
					node.moveToFirst();
					StringBuilder sb = new StringBuilder();
					sb.append("(");
					list = new ArrayList<Long>();

					while (!node.isAfterLast()) {
						long glacId = node.getLong(0);
						list.add(glacId);
						String name = groupNamesMap.get(glacId);
						sb.append(name + ",");
						node.moveToNext();
					}
					// Removes the trailing comma left by the loop before the closing parenthesis
					// goes on.
					sb.deleteCharAt(sb.length() - 1);
					sb.append(")");
					item.setDisplayName(sb.toString());
				} else {
					item.setDisplayName("");
				}
				// The id list is assigned even when it is null, which clears any earlier list on
				// the summary.
				sum.setLinkManGroupIdList((ArrayList<Long>) list);

				// Closes each item's cursor before the next query, so at most one stays open. The
				// finally block closes the one left open if an exception stops the loop.
				if (node != null) {
					node.close();
					node = null;
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			if (node != null) {
				node.close();
			}
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Lists contact rows for a group id, optionally filtered by a substring. Each row becomes a
	 * summary with its primary mail, phone and work phone. Returns null when nothing matches or
	 * the query fails.
	 */
	public ArrayList<ContactSummary> getContactSummaries(long glacId,
			String searchInfo, boolean autoComplete) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String where = "";
		String[] patternArgs = new String[0];
		if (!TextUtils.isEmpty(searchInfo)) {
			// The text is wrapped in % on both sides and tested against name, first mail, pinyin
			// key and mobile. For example, "li" becomes "%li%" and matches "Oliver" as well as
			// "Li".
			String pattern = "%" + searchInfo + "%";
			where = " and (linkManName like ? or mailAddress like ? or nameForPinyin like ? or gsmNumber like ? ) ";
			patternArgs = new String[] { pattern, pattern, pattern, pattern };
		} else {
			where = "";
		}
		// The default query has two account placeholders, one inside the membership subquery and
		// one outside. Each virtual id below swaps in an array matching its own placeholders.
		String[] accountArgs = new String[] { account, account };
		// For a real group, the numeric id is written into the SQL text and the account goes
		// through the placeholders.
		String sql = "select * from MailContact_Table where linkManId in (select linkManId from MailGroupMembership_Table where linkManGroupID = "
				+ glacId
				+ " and account = ?) and account = ?"
				+ where + " order by linkManName";

		if (glacId == -1L) {
			sql = "select * from MailContact_Table where account = ?"
					+ where + " order by linkManName";
			accountArgs = new String[] { account };
		} else if (glacId == 2147483646L) {
			sql = "select * from MailContact_Table where gsmNumber <>\"\" and account = ?"
					+ where + " order by linkManName";
			accountArgs = new String[] { account };
		} else if (glacId == 2147483645L) {
			sql = "select * from MailContact_Table where mailAddress <>\"\" and account = ?"
					+ where + " order by linkManName";
			accountArgs = new String[] { account };
		} else if (glacId == 2147483644L) {
			sql = "select * from MailContact_Table where linkManId not in (select distinct linkManId from MailGroupMembership_Table where account = ?) and account = ?"
					+ where + " order by linkManName";
			accountArgs = new String[] { account, account };
		}

		// Account arguments come first because the search clause is appended after every account
		// placeholder. For example, the ungrouped view searching "li" binds [account, account,
		// %li%, %li%, %li%, %li%].
		String[] selectionArgs = new String[accountArgs.length + patternArgs.length];
		System.arraycopy(accountArgs, 0, selectionArgs, 0, accountArgs.length);
		System.arraycopy(patternArgs, 0, selectionArgs, accountArgs.length, patternArgs.length);

		Cursor cursor = null;
		ArrayList<ContactSummary> contactSumList = null;
		try {
			cursor = db.rawQuery(sql, selectionArgs);
			if (cursor != null && cursor.getCount() > 0) {
				contactSumList = new ArrayList<ContactSummary>(); // 初始化返回值内容。
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					long linkManId = cursor
							.getLong(cursor
									.getColumnIndex("linkManId"));
					ContactSummary summary = ContactManager
							.createContactSummary(linkManId);
					summary.setLinkManName(cursor
							.getString(cursor
									.getColumnIndex("linkManName")));
					summary.setLinkManNameForPinyin(cursor
							.getString(cursor
									.getColumnIndex("nameForPinyin")));
					summary.setPrimaryEmail(cursor
							.getString(cursor
									.getColumnIndex("mailAddress")));
					summary.setPrimaryPhoneNum(cursor
							.getString(cursor
									.getColumnIndex("gsmNumber")));
					summary.setPrimaryCompanyPhoneNum(cursor
							.getString(cursor
									.getColumnIndex("companyPhoneNumber")));

					// Group ids are loaded for every view except all contacts, and for all
					// contacts only when autoComplete is set. getGroupIds gets this handle, so it
					// does not close it in the middle of the loop.
					if (glacId != -1L || autoComplete) {
						summary.setLinkManGroupIdList(getGroupIds(db, linkManId));
					}
					if (glacId == 2147483644L)
						contactSumList.add(summary);
					else {
						contactSumList.add(summary);
					}
					cursor.moveToNext();
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return contactSumList;
	}

	/**
	 * Null or empty input returns true without touching the database. Ids go into the SQL as
	 * quoted literals from QuotedValueList. The contact row, its telephone and email rows and its
	 * memberships are deleted in one transaction, so a failure part way through commits nothing.
	 */
	public boolean deleteContacts(List<Long> linkManIds) {
		if (linkManIds == null || linkManIds.isEmpty())
			return true;

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		QuotedValueList<Long> idList = null;
		try {
			idList = new QuotedValueList<Long>(linkManIds);
			String in = idList.toString();
			db.beginTransaction();

			db.delete("MailContact_Table",
					"linkManId in ("
							+ in + ") and account = ? ", new String[] {
							account });

			db.delete("MailContactTelephone_Table",
					"linkManId in (" + in + ") and account = ? ",
					new String[] { account });

			db.delete("MailContactEmail_Table",
					"linkManId in (" + in + ") and account = ? ",
					new String[] { account });

			db.delete("MailGroupMembership_Table",
					"linkManId in (" + in + ") and account = ? ",
					new String[] { account });
			// Commit happens here and not in finally, so on an SQLException the transaction is
			// never marked successful.
			db.setTransactionSuccessful();
			db.endTransaction();
		} catch (SQLException e) {
			// Failures are reported under "DeleteContact", with "" as the account when it is null,
			// and the method returns false.
			if (account != null) {
				MailComponents
						.getInstance()
						.getReportProvider()
						.getReporter()
						.report(account, "DeleteContact",
								"database removeContact SQLException:"
										+ e.getMessage());
			} else {
				MailComponents
						.getInstance()
						.getReportProvider()
						.getReporter()
						.report("", "DeleteContact",
								"database removeContact SQLException:"
										+ e.getMessage());
			}
			e.printStackTrace();
			return false;
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return true;
	}

	/**
	 * Builds the full contact, including parsed phone and address JSON and group ids read on the
	 * same handle. Returns null when no row matches or when any exception is thrown. If several
	 * rows matched, the last one read wins.
	 */
	public ContactInfo loadContactInfo(long id) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		ContactInfo contactInfo = null;
		Cursor cursor = null;
		try {
			cursor = db.query("MailContact_Table", null,
					"linkManId = ? and account = ? ", new String[] { String.valueOf(id),
							account }, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					contactInfo = ContactManager.createContactInfo(id);

					String name = cursor
							.getString(cursor
									.getColumnIndex("linkManName"));
					String company = cursor
							.getString(cursor
									.getColumnIndex("company"));
					String pinyin = cursor
							.getString(cursor
									.getColumnIndex("nameForPinyin"));

					String nickname = cursor
							.getString(cursor
									.getColumnIndex("nickName"));
					String description = cursor
							.getString(cursor
									.getColumnIndex("description"));
					String mobiles = cursor
							.getString(cursor
									.getColumnIndex("telNumbersjson"));
					String mailAddresses = cursor
							.getString(cursor
									.getColumnIndex("mailAddressjson"));

					contactInfo.setLinkManName(name);
					contactInfo.setCompany(company);
					contactInfo.setLinkManNameForPinyin(pinyin);
					contactInfo.setNickName(nickname);
					contactInfo.setDescription(description);
					TelNumbers numbers = parseTelNumbers(mobiles);
					contactInfo.setTelNumbers(numbers);
					MailAddresses addresses = parseMailAddresses(mailAddresses);
					contactInfo.setMailAddresses(addresses);
					ArrayList<Long> groupIds = getGroupIds(db, id);
					contactInfo.setLinkManGroupIdList(groupIds);
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return contactInfo;
	}

	/**
	 * The caller owns db and keeps it open. Returns true once the membership row is written;
	 * replaceOrThrow reports failure by throwing, which is printed and turned into false.
	 */
	public boolean addGroupMember(long linkManId, long glacId, SQLiteDatabase db) {
		try {
			ContentValues values = new ContentValues();
			values.put(
					"linkManId",
					linkManId);
			values.put("linkManGroupID",
					glacId);
			values.put("account",
					account);

			long val = db.replaceOrThrow(
					"MailGroupMembership_Table", null, values);
			if (val != -1)
				return true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns up to limit entries of this account from the given table, newest first. Any
	 * exception is printed, and the list gathered so far is returned, never null.
	 */
	public List<RecentContact> getCallLogs(String tabName) {
		List<RecentContact> list = new ArrayList<RecentContact>();
		String sql = "select * from " + tabName
				+ " where account = ?  order by _date desc limit ?";

		SQLiteDatabase db = null;
		Cursor cursor = null;
        try {
            db = getDatabase();
            cursor = db.rawQuery(sql, new String[]{account, String.valueOf(this.limit)});
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                while (!cursor.isAfterLast()) {
                    RecentContact recentContact = new RecentContact();
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    String number = cursor.getString(cursor.getColumnIndex("number"));
                    long date = cursor.getLong(cursor.getColumnIndex("_date"));

                    recentContact.setName(name);
                    recentContact.setNumber(number);
                    recentContact.setDate(date);
                    list.add(recentContact);

                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return list;
	}

	/**
	 * Like getCallLogs, but keeps only rows whose number or name contains the keyword. The
	 * caller's map removes repeated numbers, both within this call and across calls that share the
	 * map.
	 */
	public List<RecentContact> searchCallLogs(String tabName, String keyword,
			HashMap<String, String> callLogsDuplicateMap) {
		List<RecentContact> list = new ArrayList<RecentContact>();
		String sql = "select * from " + tabName
				+ " where account = ?  and (number like ? or name like ?) order by _date desc limit ?";
		String pattern = "%" + keyword + "%";

		SQLiteDatabase db = null;
		Cursor cursor = null;
        try {
            db = getDatabase();
            cursor = db.rawQuery(sql, new String[]{account, pattern, pattern,
                    String.valueOf(this.limit)});
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                while (!cursor.isAfterLast()) {
                    RecentContact recentContact = new RecentContact();
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    String number = cursor.getString(cursor.getColumnIndex("number"));
                    long date = cursor.getLong(cursor.getColumnIndex("_date"));

                    recentContact.setName(name);
                    recentContact.setNumber(number);
                    recentContact.setDate(date);

                    String currentNum = recentContact.getNumber();
                    String newNumber = callLogsDuplicateMap.get(currentNum);
                    // The map holds each seen number as both key and value, so a non-null value
                    // here means the number was already seen. For example, rows with numbers A, B,
                    // A add only A and B.
                    if (newNumber == null || (!newNumber.equals(currentNum))) {
                        list.add(recentContact);
                        callLogsDuplicateMap.put(currentNum, currentNum);
                    }
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return list;
	}

	/**
	 * Matches the keyword only against the primary mail and the name, ordered by name. Rows whose
	 * primary mail is already in the caller's map are dropped, the same way searchCallLogs drops
	 * repeated numbers.
	 */
	public List<ContactSummary> searchContactSummaries(String keyword,
			HashMap<String, String> contactSummaryDuplicateMap) {
		List<ContactSummary> list = new ArrayList<ContactSummary>();
		String sql = "select * from MailContact_Table where account = ?"
				+ " and (mailAddress like ? or linkManName like ?) order by linkManName";
		String pattern = "%" + keyword + "%";

		SQLiteDatabase db = null;
		Cursor cursor = null;
        try {
            db = getDatabase();
            cursor = db.rawQuery(sql, new String[]{account, pattern, pattern});
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                while (!cursor.isAfterLast()) {
                    long id = cursor.getLong(cursor.getColumnIndex("linkManId"));
                    ContactSummary contactSummary = new ContactSummary(id);

                    String name = cursor.getString(cursor.getColumnIndex("linkManName"));
                    contactSummary.setLinkManName(name);

                    String email = cursor.getString(cursor.getColumnIndex("mailAddress"));
                    contactSummary.setPrimaryEmail(email);

                    String currEmail = contactSummary.getPrimaryEmail();

                    String newEmail = contactSummaryDuplicateMap.get(currEmail);
                    // The first row with a given email wins; later contacts that share that
                    // address are left out, and a null email is counted as a key too.
                    if (newEmail == null || (!newEmail.equals(currEmail))) {
                        list.add(contactSummary);
                        contactSummaryDuplicateMap.put(currEmail, currEmail);
                    }
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return list;
	}

	/**
	 * A date of 0 is replaced with the current time in milliseconds. The row is inserted with
	 * replace, then the trim below runs. Returns false only on SQLException.
	 */
	public boolean saveCallLog(String tabName, RecentContact recentContact) {
		String name = recentContact.getName();
		String number = recentContact.getNumber();
		long date = recentContact.getDate();

		if (date == 0) {
			date = System.currentTimeMillis();
		}

		SQLiteDatabase db = null;
        try {
            db = dbHelper.getReadableDatabase();

            ContentValues values = new ContentValues();
            values.put("name", name);
            values.put("number", number);
            values.put("account", account);
            values.put("_date", date);

            db.replace(tabName, null, values);
            // Drops the oldest entry of this account once it holds more than the limit.
            String deleteSql = "delete from " + tabName + " where account = ?"
                    + " and _date = (select min(_date) from " + tabName
                    + " where account = ?"
                    + ") and ((select count(*) from " + tabName
                    + " where account = ?)>" + this.limit + ");";

            db.execSQL(deleteSql, new Object[]{account, account, account});
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return true;
	}

	/**
	 * True only when this account has neither contacts nor groups. Exceptions are not caught and
	 * reach the caller, though finally still closes the cursor and handle.
	 */
	public boolean isAccountEmpty() {
		SQLiteDatabase db = null;
		Cursor cursor = null;
        try {
            db = dbHelper.getReadableDatabase();
            cursor = db.rawQuery("select * from MailContact_Table where account = ?", new String[]{account});

            // Returning here still runs finally, which closes this cursor and the handle.
            if (cursor != null && cursor.getCount() > 0) {
                return false;
            }

            if (cursor != null) {
                cursor.close();
            }
            cursor = db.query("MailGroup_Table",
                    new String[]{"linkManGroupID"},
                    "account = ?",
                    new String[]{account}, null, null, null);
            if (cursor != null) {
                int s = cursor.getCount();
                if (s > 0)
                    return false;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            if (db != null) {
                db.close();
            }
        }
        return true;
	}

	/**
	 * Hands out a handle that the caller must close. The call-log and summary search methods close
	 * it in their finally blocks.
	 */
	public SQLiteDatabase getDatabase() {
		return dbHelper.getReadableDatabase();
	}

	/**
	 * Delegates the check to the helper using the normalized account, with '@' already replaced.
	 */
	public boolean hasAccountData() {
		return dbHelper.hasAccountData(account);
	}

	/**
	 * 根据通讯录查询对应邮件账号邮箱地址
	 */
	public boolean hasEmailContact(String email) {
		// Tests the keyword as a substring of the stored JSON of all addresses, not just the
		// primary one, so any contact holding the address in any slot counts. Returns true at the
		// first matching row; errors are printed and yield false.
		Log.d("contact_test", "isEmailContacteExists : " + email);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		if (db == null) {
			return false;
		}
		Cursor cursor = null;
        try {
            String where = "";
            where = " and (mailAddressjson like ?)";
            String sql = "select * from MailContact_Table where account = ?"
                    + where + " order by linkManName";
            cursor = db.rawQuery(sql, new String[]{account, "%" + email + "%"});
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String mailAdress = cursor.getString(cursor.getColumnIndex("mailAddressjson"));
                    cursor.moveToNext();
                    if (!TextUtils.isEmpty(mailAdress)) {
                        Log.d("contact_test", "isEmailContacteExists : " + mailAdress + "  exists");
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
	}

}
