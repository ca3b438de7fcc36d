/*
 * SQLiteOpenHelper for the database "ReportMessageDB" at version 1; it creates ReportMessage_Table
 * and, on upgrade, drops and recreates it, discarding stored rows.
 */
package com.cyrovio.mailapp.report.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ReportDbHelper extends SQLiteOpenHelper {
    public ReportDbHelper(Context context) {
        this(context, "ReportMessageDB", null, 1);
    }

    /**
     * The name, factory and version arguments are ignored; this always opens ReportMessageDB at
     * version 1.
     */
    public ReportDbHelper(final Context context, final String name, final SQLiteDatabase.CursorFactory factory,
            final int version) {
        super(context, "ReportMessageDB", null, 1);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // type and createTime are NOT NULL, so inserts must supply them; retryTimes defaults to 0
        // and id autoincrements.
        String sql = "CREATE TABLE ReportMessage_Table(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,type INTEGER NOT NULL,name VARCHAR,createTime LONG NOT NULL,producer VARCHAR,detail TEXT,retryTimes INTEGER NOT NULL DEFAULT 0,tag TEXT,lastError TEXT)";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // Upgrade the database to the new version
        db.execSQL("DROP TABLE IF EXISTS ReportMessage_Table");

        // Create the new table
        onCreate(db);

    }
}
