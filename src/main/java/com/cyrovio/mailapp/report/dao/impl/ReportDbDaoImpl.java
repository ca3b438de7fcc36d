/*
 * Stores report records in the SQLite table ReportMessage_Table created by ReportDbHelper. Every
 * public database method is synchronized on the instance, opens the database, runs one operation
 * and closes it in finally, swallowing exceptions and returning false or null instead. ReportInfo
 * fields map to columns under different names: timestamp to createTime, userId to detail, appType
 * to id, errorMessage to lastError, clientVersion to name, extraData to producer, resultCode to
 * retryTimes, deviceId to tag and netType to type. A row is pending while lastError is null, and
 * trimOldMessages bounds the table by age, retry count and rows per type.
 */
package com.cyrovio.mailapp.report.dao.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.task.Logger;

import com.cyrovio.mailapp.callback.ReportCallback;
import com.cyrovio.mailapp.report2.ReportInfo;
import com.cyrovio.mailapp.report.db.ReportDbHelper;

public class ReportDbDaoImpl implements ReportCallback {
    /**
     * Tag taken from the ReportCallback interface name and used by clearAllErrors.
     */
    private static final String logTag = ReportCallback.class.getSimpleName();
    private ReportDbHelper dbHelper;

    public ReportDbDaoImpl(Context context) {
        dbHelper = new ReportDbHelper(context);
    }

    /**
     * id is left out so the autoincrement column assigns it. Returns false when an exception is
     * thrown.
     */
    public synchronized boolean insertMessage(ReportInfo msg) {
        boolean isOK = true;
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("lastError", msg.errorMessage);
            cv.put("createTime", msg.timestamp);
            cv.put("detail", msg.userId);
            cv.put("name", msg.clientVersion);
            cv.put("producer", msg.extraData);
            cv.put("retryTimes", msg.resultCode);
            cv.put("tag", msg.deviceId);
            cv.put("type", msg.netType);
            db.insert("ReportMessage_Table", null, cv);
        } catch (Exception e) {
            isOK = false;
        } finally {
            if (null != db) {
                db.close();
            }
        }
        return isOK;
    }

    /**
     * insertReport, deleteReport and updateReport forward to the synchronized message methods, so
     * they share their locking and return values.
     */
    public boolean insertReport(ReportInfo msg) {
        return insertMessage(msg);
    }

    public boolean deleteReport(ReportInfo msg) {
        return deleteMessage(msg);
    }

    public boolean updateReport(ReportInfo msg) {
        return updateMessage(msg);
    }

    /**
     * Deletes the row whose id equals msg.appType; returns true even when no row matches.
     */
    public synchronized boolean deleteMessage(ReportInfo msg) {
        boolean isOK = true;
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            db.delete("ReportMessage_Table", "id=?", new String[] { String.valueOf(msg.appType) });
        } catch (Exception e) {
            isOK = false;
        } finally {
            if (null != db) {
                db.close();
            }
        }
        return isOK;
    }

    /**
     * Returns the pending row with the fewest retries, oldest first on ties, or null when none
     * exists or the query fails. Example: rows with (retryTimes 0, createTime 200) and (retryTimes
     * 1, createTime 100) return the first.
     */
    public synchronized ReportInfo getFirstPendingMessage() {
        ReportInfo info = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = dbHelper.getReadableDatabase();
            String sql = "select * from ReportMessage_Table where lastError is null order by retryTimes asc,createTime asc";
            cursor = db.rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                info = new ReportInfo();
                info.timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("createTime"));
                info.userId = cursor.getString(cursor.getColumnIndexOrThrow("detail"));
                info.appType = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
                info.errorMessage = cursor.getString(cursor.getColumnIndexOrThrow("lastError"));
                info.clientVersion = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                info.extraData = cursor.getString(cursor.getColumnIndexOrThrow("producer"));
                info.resultCode = cursor.getInt(cursor.getColumnIndexOrThrow("retryTimes"));
                info.deviceId = cursor.getString(cursor.getColumnIndexOrThrow("tag"));
                info.netType = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (null != db) {
                db.close();
            }
        }
        return info;
    }

    public synchronized boolean trimOldMessages() {
        SQLiteDatabase db = null;
        boolean isOK = true;
        try {
            db = dbHelper.getReadableDatabase();
            // Drop messages retried too often or older than one week
            String sql = "delete from ReportMessage_Table where retryTimes>9 or createTime<"
                    + (System.currentTimeMillis() - 604800000L);
            db.execSQL(sql);
            // Each status code from ReportInfo is used as a type value, and each type is capped at
            // its newest 150 rows by createTime.
            int[] netTypes = ReportInfo.getStatusCodes();
            if (null != netTypes && netTypes.length > 0) {
                for (int i = 0; i < netTypes.length; i++) {
                    int type = netTypes[i];
                    // Keep only the newest 150 messages of each type
                    sql = "delete from ReportMessage_Table where (select count(id) from ReportMessage_Table where type = "
                            + type
                            + ")>150 and id in (select id from ReportMessage_Table where type = "
                            + type
                            + " order by createTime desc limit (select count(id) from ReportMessage_Table where type = "
                            + type
                            + ") offset 150)";
                    db.execSQL(sql);
                }
            }
        } catch (Exception e) {
            isOK = false;
        } finally {
            if (null != db) {
                db.close();
            }
        }
        return isOK;
    }

    /**
     * Sets lastError to null on every row, making all rows pending again for
     * getFirstPendingMessage; it logs at error level on each call.
     */
    public synchronized void clearAllErrors() {
        Logger.error(logTag, "-->call clearAllError");
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.putNull("lastError");
            db.update("ReportMessage_Table", cv, null, null);
        } catch (Exception e) {
        } finally {
            if (null != db) {
                db.close();
            }
        }
    }

    /**
     * Writes retryTimes from resultCode and lastError from errorMessage. Returns true only when a
     * row with id appType was changed; a non-null errorMessage takes the row out of the pending
     * set.
     */
    public synchronized boolean updateMessage(ReportInfo msg) {
        boolean isOK = false;
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("retryTimes", msg.resultCode);
            cv.put("lastError", msg.errorMessage);
            int updateRet = db.update("ReportMessage_Table", cv, "id=" + msg.appType, null);
            if (updateRet > 0) {
                isOK = true;
            }
        } catch (Exception e) {
        } finally {
            if (null != db) {
                db.close();
            }
        }
        return isOK;
    }
}
