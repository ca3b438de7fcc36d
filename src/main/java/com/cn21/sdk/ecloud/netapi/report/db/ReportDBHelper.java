/*
 * Creates and upgrades the SQLite schema for report storage: flow, config and action tables, each
 * with an autoincrement id, user account, retry counter and local-time insert stamp.
 * SQLiteOpenHelper calls onCreate when the named database file is first opened and onUpgrade when
 * its stored version is lower than the one passed in. The two-argument constructor lets callers
 * keep separate databases under different file names.
 */
package com.cn21.sdk.ecloud.netapi.report.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cn21.sdk.android.util.DLog;

public class ReportDBHelper extends SQLiteOpenHelper {

	private String TAG = "ReportDBHelper";
	
	/** 数据库版本号 **/
	private static final int DB_VERSION = 1;
	
	/** 数据库名称 **/
	private static String DB_NAME = "com_cn21_ecloud_report.db";
	
	/** 创建数据库表SQL语句 **/
	// 流量事件表
	private final static String CREATE_FLOW_EVENT_SQL = "CREATE TABLE [flow] ([_id] INTEGER NOT NULL PRIMARY KEY ON CONFLICT FAIL AUTOINCREMENT,[user_account] VARCHAR(50),[app_key] VARCHAR(60),[network_access_mode] VARCHAR(20),[telecoms_operator] VARCHAR(20),[upload_dataflow] INT64,[download_dataflow] INT64,[upload_file_count] INT,[download_file_count] INT,[retry_times] INT DEFAULT (0),[insert_time] DATETIME DEFAULT (datetime('now','localtime')));";

	// 配置事件表
	private final static String CREATE_CONFIG_SQL = "CREATE TABLE [config] ([_id] INTEGER PRIMARY KEY ON CONFLICT FAIL AUTOINCREMENT,[user_account] VARCHAR(50),[key] VARCHAR(50),[value] TEXT,[insert_time] DATETIME DEFAULT (datetime('now','localtime')),[retry_times] INT DEFAULT (0),[comment] TEXT);";

	// 触发事件表(Action)
	private final static String CREATE_ACTION_SQL = "CREATE TABLE [action] ([_id] INTEGER PRIMARY KEY ON CONFLICT FAIL AUTOINCREMENT,[user_account] VARCHAR(50),[key] VARCHAR(50),[value] TEXT,[insert_time] DATETIME DEFAULT (datetime('now','localtime')),[retry_times] INT DEFAULT (0),[comment] TEXT);";
	
	/** 删除数据库表SQL语句 **/
	// 流量事件表
	private final static String DELETE_FLOW_EVENT_SQL = "drop table if exists [flow];";
	// 配置事件表
	private final static String DELETE_CONFIG_SQL = "drop table if exists [config];";
	// 触发事件表(Action)
	private final static String DELETE_ACTION_SQL = "drop table if exists [action];";

	public ReportDBHelper(Context context, String databaseName, 
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, databaseName, factory, version);
	}

	public ReportDBHelper(Context context) {
		this(context, DB_NAME, null, DB_VERSION);
	}
	
	public ReportDBHelper(Context context, String databaseName) {
		this(context, databaseName, null, DB_VERSION);
		// DB_NAME is static, so this assignment changes the name logged by every instance and the
		// default used by later one-argument constructions.
		this.DB_NAME = databaseName;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// insert_time defaults to local time in the form YYYY-MM-DD HH:MM:SS, the same pattern the
		// managers use when formatting their seven-day cutoff.
		db.execSQL(CREATE_FLOW_EVENT_SQL);
		db.execSQL(CREATE_CONFIG_SQL);
		db.execSQL(CREATE_ACTION_SQL);
		DLog.d(TAG, "create database " + DB_NAME);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade drops all three tables and recreates them empty, so stored report rows are
		// discarded rather than migrated.
		db.execSQL(DELETE_FLOW_EVENT_SQL);
		db.execSQL(DELETE_CONFIG_SQL);
		db.execSQL(DELETE_ACTION_SQL);
		onCreate(db);
		DLog.d(TAG, "upgrade database " + DB_NAME);
	}

}
