/*
 * Keeps one shared SQLiteOpenHelper for ued_apm.db at schema version 1. It creates three tables on
 * first open and rebuilds them on any version change.
 */
package com.cn21.ued.apm.util.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The APM agent's database (ued_apm.db): the install's user row, the pages seen and the
 * product's id and public key, read and written through SqlStore.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Created lazily under the class lock. Later calls get this instance whatever context they
     * pass.
     */
    private static DatabaseHelper instance;

    private DatabaseHelper(Context context) {
        super(context, "ued_apm.db", null, 1);
    }

    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null)
            instance = new DatabaseHelper(context.getApplicationContext());
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // user has no primary key, so the table itself does not stop duplicate rows.
        db.execSQL("create table user (imei text, mac text, apmid text, createTime text)");
        db.execSQL("create table page_info (id integer primary key autoincrement, pageMark text, status text)");
        db.execSQL("create table product_info (id integer primary key autoincrement, productId text, publicKey text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any upgrade drops all three tables and recreates them, so the stored user, page and
        // product rows are lost.
        db.execSQL("drop table if exists user");
        db.execSQL("drop table if exists page_info");
        db.execSQL("drop table if exists product_info");
        onCreate(db);
    }
}
