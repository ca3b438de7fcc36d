package com.cyrovio.mailapp.mailcontact.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Local store of the mail contacts: contacts, groups, memberships and the recent mail / SMS
 * contacts, every row keyed by its account.
 */
public class MailContactDBHelper extends SQLiteOpenHelper {

	private static final int VERSION = 1;

	/** The address book tables; the recent contacts tables follow them. */
	private static final String[] TABLES = { "MailContact_Table", "MailGroup_Table",
			"MailGroupMembership_Table", "MailContactTelephone_Table", "MailContactEmail_Table",
			"Mail_RecentContacts_Table", "Sms_RecentContacts_Table" };

	private static final int BOOK_TABLES = 5;

	public MailContactDBHelper(Context context) {
		super(context, "MailContact.db", null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE MailContact_Table(linkManId INTEGER NOT NULL,linkManName TEXT,mailAddress TEXT DEFAULT '',"
				+ "gsmNumber TEXT DEFAULT '',companyPhoneNumber TEXT,company TEXT,nameForPinyin TEXT,nickName TEXT,"
				+ "description TEXT,account TEXT NOT NULL,telNumbersjson TEXT,mailAddressjson TEXT,"
				+ "PRIMARY KEY(linkManId,account))");
		db.execSQL("CREATE TABLE MailGroup_Table(linkManGroupID INTEGER NOT NULL,linkManGroupName TEXT,"
				+ "account TEXT NOT NULL,PRIMARY KEY(linkManGroupID,account))");
		db.execSQL("CREATE TABLE MailGroupMembership_Table(linkManId INTEGER NOT NULL,linkManGroupID INTEGER NOT NULL,"
				+ "account TEXT NOT NULL,PRIMARY KEY(linkManId,linkManGroupID,account))");
		db.execSQL("CREATE TABLE MailContactTelephone_Table(linkManId INTEGER NOT NULL,number TEXT,account TEXT NOT NULL)");
		db.execSQL("CREATE TABLE MailContactEmail_Table(linkManId INTEGER NOT NULL,address TEXT,account TEXT NOT NULL)");
		db.execSQL("CREATE TABLE Mail_RecentContacts_Table(name TEXT,number TEXT,account TEXT NOT NULL,_date INTEGER,"
				+ "PRIMARY KEY(number,account))");
		db.execSQL("CREATE TABLE Sms_RecentContacts_Table(name TEXT,number TEXT,account TEXT NOT NULL,_date INTEGER,"
				+ "PRIMARY KEY(number,account))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		for (String table : TABLES) {
			db.execSQL("DROP TABLE IF EXISTS " + table);
		}
		onCreate(db);
	}

	/**
	 * Removes the account's address book (contacts, groups, memberships) in one transaction; its
	 * callers clear an account before a full sync and when the account is deleted. The recent
	 * contacts stay. Returns false on SQL error.
	 */
	public boolean hasAccountData(String account) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			for (int i = 0; i < BOOK_TABLES; i++) {
				db.delete(TABLES[i], "account = ?", new String[] { account });
			}
			db.setTransactionSuccessful();
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		} finally {
			db.endTransaction();
			db.close();
		}
	}
}
