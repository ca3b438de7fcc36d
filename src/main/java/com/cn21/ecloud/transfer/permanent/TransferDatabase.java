/*
 * Manages an SQLite database with two tables, one for transfers in progress and one for finished
 * ones, and shares one writable connection among callers by reference counting. open must be
 * called with a Context before acquireDatabase, since acquiring uses the helper it creates. Each
 * acquire should be matched by releaseDatabase, and the last release drops the connection and
 * closes the helper. The transaction methods act on the connection currently held, so the database
 * must be acquired first.
 */
package com.cn21.ecloud.transfer.permanent;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TransferDatabase {
    private static final int TRANSFER_DB_VERSION = 1;
    private static final String TRANSFER_DB_NAME = "transfer.db";
    private static final String TRANSFER_TABLE_NAME = "transferTable";
    private static final String COMPLETION_TABLE_NAME = "completionTable";
    private SQLiteDatabase mDatabase;
    private String mDBName;
    private TransferDBHelper mDatabaseHelper;
    private int mDBRefCount;
    
    class TransferDBHelper extends SQLiteOpenHelper {
        public TransferDBHelper(Context context, String name,
                        SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        /**
         * Called when the database file is first created; both tables use "if not exists", so
         * running them twice does no harm.
         */
        public void onCreate(SQLiteDatabase db) {
            String transferTableSql =
                    "create table if not exists "
                    + TRANSFER_TABLE_NAME
                    + "(recID integer primary key autoincrement, taskName varchar(128), transferType int, lastState int, createTime integer, contextString text)";
            String completionTableSql =
                    "create table if not exists "
                    + COMPLETION_TABLE_NAME
                    + "(recID integer primary key autoincrement, taskName varchar(128), transferType int, completeTime integer, localFilePath text, contextString text, contentLength int64)";
            db.execSQL(transferTableSql);
            db.execSQL(completionTableSql);
        }

        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            return;
        }
    }
    
    public TransferDatabase() {
        mDBName = TRANSFER_DB_NAME;
    }

    public TransferDatabase(String name) {
        mDBName = name;
    }

    /**
     * The first acquire opens the connection and later ones reuse it, e.g. two acquires leave the
     * count at 2.
     */
    public synchronized SQLiteDatabase acquireDatabase() {
        mDBRefCount++;
        if(mDatabase == null)
        	mDatabase = mDatabaseHelper.getWritableDatabase();
        return mDatabase;
    }

    public void beginTransaction() {
    	mDatabase.beginTransaction();
    }

    public void close() {
        synchronized(this) {
            return;
        }
    }

    public void commitTransaction() {
    	mDatabase.setTransactionSuccessful();
    }

    public void endTransaction() {
    	mDatabase.endTransaction();
    }

    public boolean isOpen() {
        return (mDatabaseHelper != null);
    }

    /**
     * Calling it again keeps the existing helper, so the Context from the first call stays in use.
     */
    public void open(Context context) {
        if(mDatabaseHelper != null)
            return;

        mDatabaseHelper = new TransferDBHelper(context, mDBName, null, TRANSFER_DB_VERSION);
    }

    /**
     * Continuing the example, the first release leaves the count at 1 and keeps the connection,
     * and the second brings it to 0 and closes it.
     */
    public synchronized void releaseDatabase() {
        mDBRefCount--;
        if(mDBRefCount == 0) {
            mDatabase = null;
            mDatabaseHelper.close();
        }
    }
}
