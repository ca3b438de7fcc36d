/*
 * Stores SDK report rows in SQLite: flow rows hold counted traffic, and config and action rows
 * hold keyed events, each with an _id and an insert_time. Every public method is synchronized on
 * this object, opens the database from the helper, works, and closes it in a finally block, so no
 * connection outlives a call. generateReport reads an account's config and action rows with their
 * ids, and deleteReportInfo later removes exactly those ids, so rows added in between survive.
 */
package com.cn21.sdk.ecloud.netapi.report.db.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cn21.sdk.ecloud.netapi.report.bean.ActionReport;
import com.cn21.sdk.ecloud.netapi.report.bean.FlowBean;
import com.cn21.sdk.ecloud.netapi.report.db.ReportDBHelper;
import com.cn21.sdk.ecloud.netapi.report.db.dao.ReportDao;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the flow, config and action tables of one report database file. Each call
 * opens the database and closes it again.
 */
public class ReportDaoImpl implements ReportDao {
	/**
	 * Tables cleared by age in deleteExpiredReportInfo; each one must have an insert_time column.
	 */
	private static final String[] TABLES = {"flow", "config", "action"};
	private final ReportDBHelper mHelper;

	public ReportDaoImpl(Context context, String databaseName) {
		mHelper = new ReportDBHelper(context, databaseName);
	}

	/**
	 * The id, retry count and insert time are not written here, so the table definition decides
	 * them.
	 */
	public synchronized void insertFlowEvent(FlowBean bean) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		try {
			ContentValues cv = new ContentValues();
			cv.put("user_account", bean.userAccount);
			cv.put("app_key", bean.appKey);
			cv.put("network_access_mode", bean.networkAccessMode);
			cv.put("telecoms_operator", bean.telecomsOperator);
			cv.put("upload_dataflow", bean.uploadDataFlow);
			cv.put("download_dataflow", bean.downloadDataFlow);
			cv.put("upload_file_count", bean.uploadFileCount);
			cv.put("download_file_count", bean.downloadFileCount);
			db.insert("flow", null, cv);
		} finally {
			db.close();
		}
	}

	/** The flow rows of the account, or of every account when it is null, oldest first. */
	public synchronized List<FlowBean> queryFlowEvents(String userAccount) {
		List<FlowBean> flows = new ArrayList<FlowBean>();
		SQLiteDatabase db = mHelper.getReadableDatabase();
		Cursor c = null;
		try {
			// A null account drops the where clause and returns every account's rows, ordered by
			// ascending _id.
			c = db.query("flow", null, userAccount == null ? null : "user_account=?",
					userAccount == null ? null : new String[] {userAccount}, null, null, "_id");
			while (c.moveToNext()) {
				FlowBean bean = new FlowBean();
				// getColumnIndexOrThrow throws IllegalArgumentException when a column is missing,
				// rather than reading from index -1.
				bean.id = c.getInt(c.getColumnIndexOrThrow("_id"));
				bean.userAccount = c.getString(c.getColumnIndexOrThrow("user_account"));
				bean.appKey = c.getString(c.getColumnIndexOrThrow("app_key"));
				bean.networkAccessMode = c.getString(c.getColumnIndexOrThrow("network_access_mode"));
				bean.telecomsOperator = c.getString(c.getColumnIndexOrThrow("telecoms_operator"));
				bean.uploadDataFlow = c.getLong(c.getColumnIndexOrThrow("upload_dataflow"));
				bean.downloadDataFlow = c.getLong(c.getColumnIndexOrThrow("download_dataflow"));
				bean.uploadFileCount = c.getInt(c.getColumnIndexOrThrow("upload_file_count"));
				bean.downloadFileCount = c.getInt(c.getColumnIndexOrThrow("download_file_count"));
				bean.retryTimes = c.getInt(c.getColumnIndexOrThrow("retry_times"));
				bean.insertTime = c.getString(c.getColumnIndexOrThrow("insert_time"));
				flows.add(bean);
			}
		} finally {
			if (c != null) {
				c.close();
			}
			db.close();
		}
		return flows;
	}

	/**
	 * Deletes one row per id in separate statements; an id with no row is skipped without error.
	 */
	public synchronized void deleteFlowEvent(int[] ids) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		try {
			for (int id : ids) {
				db.delete("flow", "_id=?", new String[] {Integer.toString(id)});
			}
		} finally {
			db.close();
		}
	}

	@Override
	public synchronized void deleteExpiredReportInfo(String expiredTime) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		try {
			for (String table : TABLES) {
				// Compares insert_time as text, which follows time order because the fixed-width
				// "yyyy-MM-dd HH:mm:ss" form sorts lexically, e.g. a row at "... 09:30:00" is
				// deleted by an expiredTime of "... 10:00:00" on the same day.
				db.delete(table, "insert_time<?", new String[] {expiredTime});
			}
		} finally {
			db.close();
		}
	}

	@Override
	public synchronized ActionReport generateReport(String userAccount) {
		ActionReport report = new ActionReport();
		// Both queries share one open database; clientInfo and flowInfos stay null here for the
		// caller to fill.
		SQLiteDatabase db = mHelper.getReadableDatabase();
		try {
			report.configInfos = queryEvents(db, "config", userAccount);
			report.actionInfos = queryEvents(db, "action", userAccount);
		} finally {
			db.close();
		}
		return report;
	}

	@Override
	public synchronized void deleteReportInfo(ActionReport report) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		try {
			deleteEvents(db, "config", report.configInfos);
			deleteEvents(db, "action", report.actionInfos);
			// flowInfos is null when the report carries no flow rows; null config and action lists
			// are handled in deleteEvents.
			if (report.flowInfos != null) {
				for (FlowBean flow : report.flowInfos) {
					db.delete("flow", "_id=?", new String[] {Integer.toString(flow.id)});
				}
			}
		} finally {
			db.close();
		}
	}

	private static List<ActionReport.Event> queryEvents(SQLiteDatabase db, String table, String userAccount) {
		List<ActionReport.Event> events = new ArrayList<ActionReport.Event>();
		// Unlike queryFlowEvents, a null account is matched as the empty string, so it reads only
		// rows stored with "" and not those of every account.
		Cursor c = db.query(table, null, "user_account=?", new String[] {userAccount == null ? "" : userAccount},
				null, null, "_id");
		try {
			while (c.moveToNext()) {
				ActionReport.Event e = new ActionReport.Event();
				e.id = c.getInt(c.getColumnIndexOrThrow("_id"));
				e.key = c.getString(c.getColumnIndexOrThrow("key"));
				e.value = c.getString(c.getColumnIndexOrThrow("value"));
				e.insertTime = c.getString(c.getColumnIndexOrThrow("insert_time"));
				e.comment = c.getString(c.getColumnIndexOrThrow("comment"));
				events.add(e);
			}
		} finally {
			c.close();
		}
		return events;
	}

	/**
	 * A null list means nothing to delete.
	 */
	private static void deleteEvents(SQLiteDatabase db, String table, List<ActionReport.Event> events) {
		if (events != null) {
			for (ActionReport.Event e : events) {
				db.delete(table, "_id=?", new String[] {Integer.toString(e.id)});
			}
		}
	}
}
