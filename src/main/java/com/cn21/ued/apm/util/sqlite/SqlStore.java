/*
 * Static helpers that store and read SDK data in a local SQLite database: blob rows in tables
 * named by the caller, page markers, the product id and public key, and the user identity row.
 * Each method uses the database passed in or, when it is null, one from the DatabaseHelper
 * singleton. Each catches Throwable and logs it, so callers get a default value instead of an
 * exception. saveUser raises AppGlobals.needUpdateCreateTime, which updateCreateTime later
 * consumes to rewrite the newest user's createTime. queryUser, loadProductInfo and
 * updateCreateTime also copy what they read into UserSession.
 */
package com.cn21.ued.apm.util.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;

import com.cn21.ued.apm.bean.ApmUser;
import com.cn21.ued.apm.core.AppGlobals;
import com.cn21.ued.apm.core.UserSession;
import com.cn21.ued.apm.util.CommonUtil;
import com.cn21.ued.apm.util.log.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * @类名 : SqlStore
 * @描述 : 实现数据的存取操作
 */
public class SqlStore {
	/**
	 * Log tag shared by every message written from this class.
	 */
	private static String TAG = "uxSDK";

	/**
	 * @param context
	 *            运行上下文
	 * @param data
	 *            字节数组
	 * @param TABLE_NAME
	 *            插入数据的表
	 * @功能 : 持久化存储数据
	 */
	public static void insertData(Context context, byte[] data, SQLiteDatabase sdb, String TABLE_NAME) {
		Logger.debug(TAG, "uxSDK:------> 流量数据持久化存储到表：" + TABLE_NAME);

		try {
			// Empty input returns before any database is opened, so nothing is written and nothing
			// is logged as an error.
			if (CommonUtil.isEmpty(data)) {
				Logger.info(TAG, "------> 要插入" + TABLE_NAME + "的数据为空 ！");
				return;
			}
			SQLiteDatabase sqliteDatabase = sdb == null ? DatabaseHelper.getInstance(context).getReadableDatabase() : sdb;
			// The insert fills columns by position: null for the first (id) column, SQLite's
			// current local time for the second, and the blob for the third. Only the values are
			// bound; the table name is concatenated into the SQL.
			sqliteDatabase.execSQL("insert into " + TABLE_NAME + " values(?," + "datetime('now','localtime')" + ",?)",
					new Object[] { null, data });
			Logger.debug(TAG, "------> " + TABLE_NAME + "  insert data 成功 ！");
		} catch (SQLiteFullException e) {
			Logger.error(TAG, "insertData:" + CommonUtil.getStackTrace(e));
		} catch (SQLiteDiskIOException e) {
			Logger.error(TAG, "insertData:" + CommonUtil.getStackTrace(e));
		} catch (Exception e) {
			Logger.error(TAG, "insertData:" + CommonUtil.getStackTrace(e));
		} catch (Throwable e) {
			Logger.error(TAG, "insertData:" + CommonUtil.getStackTrace(e));
		}

	}

	/**
	 * 从TABLE_NAME表中提取最新的记录
	 */
	public static byte[] queryLatestBlob(Context context, SQLiteDatabase sdb, String TABLE_NAME) {
		Cursor cursor = null;
		byte[] data = null;
		try {
			SQLiteDatabase sqliteDatabase = sdb == null ? DatabaseHelper.getInstance(context).getReadableDatabase() : sdb;
			// The row with the highest id is taken as the latest, which assumes ids grow with each
			// insert.
			cursor = sqliteDatabase.rawQuery("select * from " + TABLE_NAME + " order by id desc limit 1 ", null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				// The blob column must be named datas, or getColumnIndex returns -1 and getBlob
				// throws into the catch below.
				int columnIndex = cursor.getColumnIndex("datas");
				data = cursor.getBlob(columnIndex);
				Logger.info(TAG, "------> select * from " + TABLE_NAME + "  limit 1 成功，记录存在！");
			} else {
				Logger.info(TAG, "------> select * from " + TABLE_NAME + " limit 1 成功，记录不存在！");
			}
		} catch (Throwable e) {
			// An error yields null, the same result as an empty table, so callers cannot tell the
			// two apart.
			data = null;
			Logger.error(TAG, "------> select * from " + TABLE_NAME + "  limit 1 失败！"
				+ CommonUtil.getStackTrace(e));
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}

		}

		return data;

	}

	/**
	 * 删除七天前的数据
	 */
	public static void deleteOldData(Context context, SQLiteDatabase sdb, String TABLE_NAME) {
		try {
			SQLiteDatabase sqliteDatabase = sdb == null ? DatabaseHelper.getInstance(context)
					.getReadableDatabase() : sdb;
					// insertTime is compared with SQLite's datetime text, so rows older than now
					// minus seven days are removed. An empty table or no matching rows is not an
					// error.
					sqliteDatabase.execSQL("delete from " + TABLE_NAME + " where insertTime < datetime('now','-7 day') ");
					Logger.info(TAG, "------> delete " + TABLE_NAME + " old Data success !");

		} catch (Throwable e) {
			Logger.error(TAG, "------> delete " + TABLE_NAME + " old Data error !\n" 
					+ CommonUtil.getStackTrace(e));
		}

	}

	/**
	 * 将最新用户记录的创建时间重新格式化后写回数据库
	 */
	public static void updateCreateTime(Context context, SQLiteDatabase sdb) {
		// Runs only after saveUser has set the flag. A null context also skips the work.
		if (!AppGlobals.needUpdateCreateTime || context == null) {
			return;
		}

		Cursor cursor = null;
		SQLiteDatabase sqliteDatabase = null;

		try {
			sqliteDatabase = sdb == null ? DatabaseHelper.getInstance(context).getReadableDatabase() : sdb;
			// The flag is cleared before the query, so a failure further down is not retried on
			// the next call.
			AppGlobals.needUpdateCreateTime = false;
			cursor = sqliteDatabase.rawQuery("select * from user t order by t.createTime desc limit 1", null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				String oldCreateTime = cursor.getString(cursor.getColumnIndex("createTime"));
				String apmid = cursor.getString(cursor.getColumnIndex("apmid"));
				Logger.debug(TAG, oldCreateTime);
				// The stored text is parsed to a time value and normalized to milliseconds. The
				// pattern below turns it into a 14-character yyyyMMddHHmmss string in GMT+8.
				long createTime = CommonUtil.normalizeTime(Long.valueOf(CommonUtil.parseTime(oldCreateTime)));
				SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
				df.setTimeZone(TimeZone.getTimeZone("GMT+8"));
				String formatCreateTime = df.format(new Date(createTime));
				Logger.debug(TAG, formatCreateTime);
				// A writable handle is fetched here for the update, replacing the handle used for
				// the read.
				sqliteDatabase = DatabaseHelper.getInstance(context).getWritableDatabase();
				ContentValues cv = new ContentValues();
				cv.put("createTime", formatCreateTime);
				// The update is keyed by apmid, so every user row with that apmid gets the
				// reformatted time.
				sqliteDatabase.update("user", cv, "apmid=?", new String[] { apmid });
				// UserSession receives the numeric millisecond value, not the formatted string.
				UserSession.setCreateTime(createTime);
			}
		} catch (Throwable e) {
			Logger.error(TAG, "upDateCreateTime:" + CommonUtil.getStackTrace(e));
		} finally {
			if (cursor != null && !cursor.isClosed() && sqliteDatabase != null) {
				cursor.close();
			}
		}

	}

	/**
	 * 删除TABLE_NAME表的最新一条记录
	 * 
	 * @param TABLE_NAME
	 *            要删除数据的表
	 */
	public static void deleteLatestData(Context context, SQLiteDatabase sdb, String TABLE_NAME) {
		try {

			SQLiteDatabase sqliteDatabase = sdb == null ? DatabaseHelper.getInstance(context).getReadableDatabase() : sdb;

			// The subquery picks the single highest id. On an empty table the IN list is empty and
			// nothing is deleted.
			sqliteDatabase.execSQL("delete from " + TABLE_NAME + " where id in(select id from  " + TABLE_NAME
					+ " order by id desc limit 1  )");
			Logger.debug(TAG, "---------> " + TABLE_NAME + "  delect one data 成功 ！");

		} catch (Throwable e) {
			Logger.error(TAG, "------> delete " + TABLE_NAME + " one Data error !\n" 
					+ CommonUtil.getStackTrace(e));
		}

	}

	/**
	 * 向page_info表插入一条页面记录
	 * 
	 * @param pageMark
	 *            页面标识
	 * @param status
	 *            页面状态
	 */
	public static void insertPageInfo(Context context, String pageMark, String status, SQLiteDatabase sdb) {
		try {
			SQLiteDatabase sqliteDatabase = sdb == null ? DatabaseHelper.getInstance(context)
					.getReadableDatabase() : sdb;
					// pageMark and status are bound as parameters, so their contents do not change
					// the SQL.
					sqliteDatabase.execSQL("insert into page_info"
							+ "(pageMark,status) values(?,?)", new String[] { pageMark, status });
					Logger.debug(TAG, "------> page_info insert pageMark记录 成功 ！");
		} catch (Throwable e) {
			Logger.error(TAG, "------> page_info insert pageMark记录 失败 ！"
					+ CommonUtil.getStackTrace(e));
		}

	}

	/**
	 * 向product_info表插入一条Product（产品唯一标识和公钥）
	 * 
	 * @param productId
	 *            产品唯一标识
	 * @param publicKey
	 *            公钥
	 */
	public static void insertProductRecord(Context context, String productId, String publicKey, SQLiteDatabase sdb) {
		try {
			SQLiteDatabase sqliteDatabase = sdb == null ? DatabaseHelper.getInstance(context)
					.getReadableDatabase() : sdb;
					sqliteDatabase.execSQL("insert into product_info"
							+ "(productId,publicKey) values(?,?)", new String[] { productId, publicKey });
		} catch (Throwable e) {
			Logger.error(TAG, "------> insertProductRecord出错 !\n"+CommonUtil.getStackTrace(e));
		}

	}

	/**
	 * 判断 page_info表中是否存在该页面
	 * 
	 * @param pageMark
	 *            页面标识
	 * @return true：记录存在，false：记录不存在
	 */
	public static boolean hasPageInfo(Context context, String pageMark, SQLiteDatabase sdb) {
		boolean flag = false;
		Cursor cursor = null;
		try {
			SQLiteDatabase sqliteDatabase = sdb == null ? DatabaseHelper.getInstance(context)
					.getReadableDatabase() : sdb;
					cursor = sqliteDatabase.rawQuery("select * from page_info"
							+ " where pageMark = ?", new String[] { pageMark });
					// Any matching row, including duplicates, makes the result true. A query error
					// leaves it false.
					if (cursor != null && cursor.getCount() > 0) {
						flag = true;
					} else {
						Logger.debug(TAG, "------> select * from page_info"
								+ " where pageMark = " + pageMark + "成功 !");
					}
		} catch (Throwable e) {
			Logger.error(TAG, "------> select * from page_info"
					+ " where pageMark = " + pageMark + "出错 !"+CommonUtil.getStackTrace(e));
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return flag;

	}

	/**
	 * 从数据库中读取用户标识
	 * 
	 * @return 如果数据库中没有用户标识或查询出错，返回 null，否则返回从数据库中查询出的用户标识
	 */
	public static ApmUser queryUser(Context context, SQLiteDatabase sdb) {
		Cursor cursor = null;
		ApmUser apmUser = null;
		try {
			SQLiteDatabase sqliteDatabase = sdb == null ? DatabaseHelper.getInstance(context)
					.getReadableDatabase() : sdb;
					cursor = sqliteDatabase.rawQuery("select * from user"
							+ " t order by t.createTime desc limit 1", null);
					// With no user rows, the method returns null and UserSession is left
					// untouched.
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						String imei = cursor.getString(cursor.getColumnIndex("imei"));
						String mac = cursor.getString(cursor.getColumnIndex("mac"));
						String apmid = cursor.getString(cursor.getColumnIndex("apmid"));
						String created = cursor.getString(cursor.getColumnIndex("createTime"));
						Logger.debug("uxSDK", "imei is:"+imei);
						// 13位的创建时间为毫秒时间戳，先转换格式
						if (created.length() == 13) {
							created = CommonUtil.formatTimestamp(created);
						}
						apmUser = new ApmUser();
						apmUser.setApmId(apmid);
						apmUser.setCreateTime(created);
						apmUser.setImei(imei);
						apmUser.setMac(mac);

						// The session is filled only from a found row. It uses the possibly
						// reformatted created value, so the session and the returned ApmUser
						// agree.
						UserSession.setApmId(apmid);
						UserSession.setCreateTime(CommonUtil.parseTime(created));
						UserSession.setImei(imei);
						UserSession.setMac(mac);
						Logger.debug(TAG, "------> 从数据库中查询出用户标识！");
					} else {
						Logger.debug(TAG, "------> 数据库不存在用户标识！");
					}

		} catch (Throwable e) {
			apmUser = null;
			Logger.error(TAG, "------> 查询数据库中的用户标识出错！"+CommonUtil.getStackTrace(e));
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return apmUser;
	}

	/**
	 * 从数据库中读取产品标识和公钥
	 * 
	 * @return true:内存中已有产品标识和公钥，或从数据库读取成功，false:查无内容或出错
	 */
	public static boolean loadProductInfo(Context context, SQLiteDatabase sdb) {

		boolean isExistence;
		// The database is read only when the product id or public key in memory is blank.
		// Otherwise the cached pair is trusted.
		if (CommonUtil.isBlank(UserSession.getProductId()) || CommonUtil.isBlank(UserSession.getPublicKey())) {
			Cursor cursor = null;
			try {
				SQLiteDatabase sqliteDatabase = sdb == null ? DatabaseHelper.getInstance(context)
						.getReadableDatabase() : sdb;
						cursor = sqliteDatabase.rawQuery("select * from product_info"
								+ " limit 1", null);
						// Only the first row of product_info is used, even if several exist.
						if (cursor != null && cursor.getCount() > 0) {
							cursor.moveToFirst();
							String productId = cursor.getString(cursor.getColumnIndex("productId"));
							String publicKey = cursor.getString(cursor.getColumnIndex("publicKey"));
							UserSession.setProductId(productId);
							UserSession.setPublicKey(publicKey);
							Logger.info(TAG, "------> 从数据库中查询出产品标识和公钥 !");
							isExistence = true;
						} else {
							Logger.info(TAG, "数据库不存在产品标识和公钥 !");
							isExistence = false;
						}

			} catch (Throwable e) {
				Logger.error(TAG, "------> select * from product_info"
					+ " 出错 !\n"+CommonUtil.getStackTrace(e));
				// The cursor is closed here before returning false. The finally block then sees it
				// closed and skips it.
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
				return false;
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
			if (!isExistence) {
				Logger.info(TAG, "------> select * from product_info 成功，不存在记录 !");
			}
		} else {
			isExistence = true;
			// Only this in-memory branch copies the public key into AppGlobals. The database
			// branch sets UserSession alone.
			AppGlobals.publicKey = UserSession.getPublicKey();
		}

		return isExistence;
	}

	/**
	 * 保存用户标识到本地数据库
	 * 
	 * @param apmUser
	 *            用户标识
	 * @return true:保存成功，false:保存失败
	 */
	public static boolean saveUser(Context context, ApmUser apmUser, SQLiteDatabase sdb) {
		// apmId and createTime must be non-blank. imei and mac may be blank or null and are stored
		// as given.
		if (apmUser != null && !CommonUtil.isBlank(apmUser.getApmId()) &&
				!CommonUtil.isBlank(apmUser.getCreateTime())) {
			try {
				SQLiteDatabase sqliteDatabase = sdb == null ? DatabaseHelper.getInstance(context)
						.getWritableDatabase() : sdb;
						// Values go in by column position: imei, mac, apmid, createTime. They must
						// match the user table's column order.
						sqliteDatabase.execSQL("insert into user"
								+ " values(?,?,?,?)", new String[] { apmUser.getImei(), apmUser.getMac(),
								apmUser.getApmId(), apmUser.getCreateTime() });
						// The flag is set only after a successful insert, so the next
						// updateCreateTime call reformats the time just saved.
						AppGlobals.needUpdateCreateTime = true;

			} catch (Throwable e) {
				Logger.error(TAG, "------> save apmUser出错!"+CommonUtil.getStackTrace(e));
				return false;
			}
			Logger.debug(TAG, "------> save apmUser成功 !");
			return true;
		} else {
			return false;
		}
	}

}
