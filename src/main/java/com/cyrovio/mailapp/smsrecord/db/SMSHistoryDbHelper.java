/*
 * Opens the SQLite database for self-written SMS history, one table at schema version 2. onCreate
 * builds the table, and onUpgrade drops and rebuilds it, which discards every stored row.
 */
package com.cyrovio.mailapp.smsrecord.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SMSHistoryDbHelper extends SQLiteOpenHelper {
	
	private static final int Version = 2;
	private SMSHistoryDbHelper(final Context context, final byte dmy) {
		super(context, "SELF-WRITE-SMSHISTORYDB", null, Version);
	}
	
	public SMSHistoryDbHelper(final Context context)
	{
	this(context, (byte) 0);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// SQLite gives the LONG-declared sendate column NUMERIC affinity, since that type name
		// matches none of the other affinity rules.
		db.execSQL("CREATE TABLE SelfWriteSMSHistory_Table(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,addresser TEXT NOT NULL,addressee TEXT,body TEXT,sendate LONG,sended INTEGER,display_name TEXT,pinyin TEXT,initials TEXT)");

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS SelfWriteSMSHistory_Table");
	    onCreate(db);
	}
	
}
