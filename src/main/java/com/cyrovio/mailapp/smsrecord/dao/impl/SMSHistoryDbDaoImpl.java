/*
 * Stores and reads sent-SMS records in SelfWriteSMSHistory_Table through SMSHistoryDbHelper.
 * getDatabase opens a new helper and database on every call. saveItem and the by-id lookups close
 * their own connection in finally, while the two query methods leave it open with the returned
 * cursor. The delete methods work on a database supplied by the caller and never close it, so
 * callers can batch deletes and close once. Conversation queries group the table by addressee, and
 * saveItem broadcasts a change after every save attempt. Each call goes through
 * SQLiteInstrumentation when the handle is an SQLiteDatabase.
 */
package com.cyrovio.mailapp.smsrecord.dao.impl;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.cloudapm.agent.android.instrumentation.SQLiteInstrumentation;
import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.MailNotifier;
import com.cyrovio.mailapp.smsrecord.bean.SMSHistoryGroupBean;
import com.cyrovio.mailapp.smsrecord.bean.SMSHistoryItemBean;
import com.cyrovio.mailapp.smsrecord.dao.SmsHistoryDao;
import com.cyrovio.mailapp.smsrecord.db.SMSHistoryDbHelper;

public class SMSHistoryDbDaoImpl implements SmsHistoryDao {

	private Context mContext = null;

	public static void deleteThread(Context context, String addresser) {
	    SmsHistoryDao dao = new SMSHistoryDbDaoImpl(context);
	    SQLiteDatabase db = dao.getDatabase();
	    // Addresses ending in the checked suffix are first mapped through
	    // AccountUtils.resolveAddresser. A null addressee then removes every message of that
	    // sender.
	    addresser = addresser.endsWith("@189.cn") ? AccountUtils.resolveAddresser(context, addresser) : addresser;
	    dao.deleteMessages(addresser, null, db);
	    db.close();
	}

	public SMSHistoryDbDaoImpl(Context context) {
		mContext = context;
	}

	@Override
	public final SQLiteDatabase getDatabase() {
		SMSHistoryDbHelper mHelper = new SMSHistoryDbHelper(mContext);
		// getReadableDatabase returns a writable database unless it cannot be opened for writing,
		// which is why saves and deletes also use this method.
		return mHelper.getReadableDatabase();
	}

	@Override
	public final int saveItem(SMSHistoryItemBean bean, boolean notification) {
		int result = -1;
		
		SQLiteDatabase db = getDatabase();
		try {
			ContentValues values = new ContentValues();
			// A positive id makes replace overwrite that row. Otherwise the id is left out and the
			// database assigns one.
			if (bean.mId > 0) {
				values.put("_id", bean.mId);
			}
			values.put("addresser", bean.addresser);
			values.put("addressee", bean.addressee);
			values.put("display_name", bean.displayName);
			// pinyin and initials are stored only for non-empty names. queryThreadList searches
			// these columns, so threads saved without a name can be found only by body.
			if (!TextUtils.isEmpty(bean.displayName)) {
				values.put("pinyin", MailNotifier.toPinyin(bean.displayName));
				values.put("initials", MailNotifier.toInitials(bean.displayName));
			}
			values.put("body", bean.mBody);
			values.put("sendate", bean.sendDate);
			values.put("sended", bean.sendStatus);
			long rowID = -1;

			if (!(db instanceof SQLiteDatabase)) {
				// replace inserts the row or replaces a conflicting one, and returns -1 on
				// failure.
				rowID = db.replace("SelfWriteSMSHistory_Table", null, values);
			} else {
				rowID = SQLiteInstrumentation.replace(db, "SelfWriteSMSHistory_Table", null, values);
			}
			result = (int) rowID;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			db.close();
		}

		// The broadcast goes out even when the save failed, in which case result stays -1.
		Intent intent = new Intent("com.cyrovio.mailapp.sms_changed");
		mContext.sendBroadcast(intent);

		return result;
	}

	@Override
	public final Cursor queryMessages(String addresser, String addressee, String keyword) {
		SQLiteDatabase db = getDatabase();
		try {
			// A null keyword becomes an empty string, so the body pattern is %%.
			if (keyword == null) {
				keyword = "";
			}
			// Sender and recipient must match exactly, body must contain the keyword, and rows
			// come back newest first.
			String[] whereArgs = {
					addresser, addressee,
					"%" + keyword + "%"
			};
			Cursor c = null;
			if (!(db instanceof SQLiteDatabase)) {
				c = db.query("SelfWriteSMSHistory_Table", null,
						"addresser = ? and addressee = ?  and body like ?", whereArgs,
						null, null, "sendate DESC");
			} else {
				c = SQLiteInstrumentation.query(db, "SelfWriteSMSHistory_Table", null,
						"addresser = ? and addressee = ?  and body like ?", whereArgs,
						null, null, "sendate DESC");
			}
			if (c != null) {
				return c;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Reached only after an SQLException. The database is left open on the success path
		// because the cursor still reads from it.
		return null;
	}

	@Override
	public final SMSHistoryItemBean getItemById(long id) {
		SQLiteDatabase db = getDatabase();
		try {
			String[] whereArgs = { String.valueOf(id) };
			Cursor c = null;
			if (!(db instanceof SQLiteDatabase)) {
				c = db.query("SelfWriteSMSHistory_Table", null,
						"_id = ?", whereArgs,
						null, null, null);
			} else {
				c = SQLiteInstrumentation.query(db, "SelfWriteSMSHistory_Table", null,
						"_id = ?", whereArgs,
						null, null, null);
			}
			if (c == null) {
				return null;
			}
			SMSHistoryItemBean bean = null;
			// Keeps the last row read. No match returns null, and display_name is not read into
			// the bean.
			c.moveToFirst();
			while (!c.isAfterLast()) {
				bean = new SMSHistoryItemBean();
				bean.mId = c.getInt(c.getColumnIndex("_id"));
				bean.addresser = c.getString(c.getColumnIndex("addresser"));
				bean.addressee = c.getString(c.getColumnIndex("addressee"));
				bean.mBody = c.getString(c.getColumnIndex("body"));
				bean.sendDate = c.getLong(c.getColumnIndex("sendate"));
				bean.sendStatus = c.getInt(c.getColumnIndex("sended"));
				c.moveToNext();
			}
			// The cursor is closed before returning, and the finally block closes the database.
			c.close();
			return bean;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
		return null;
	}

	@Override
	public final Cursor queryThreadList(String addresser, String keyword) {
		SQLiteDatabase db = getDatabase();
		try {
			if (keyword == null) {
				keyword = "";
			}
			// The same contains-pattern is applied to four columns, so a keyword can match the
			// body, the name, its pinyin or its initials.
			String lk = "%" + keyword + "%";
			String[] selectionArgs = {
					addresser,
					lk, // body列
					lk, // display_name列
					lk, // pinyin列
					lk  // initials列
			};
			Cursor c = null;
			if (!(db instanceof SQLiteDatabase)) {
				// Grouping by addressee gives one row per conversation, with count(*) in column 1,
				// ordered by sendate descending. WHERE runs before GROUP BY, so a search counts
				// only matching messages: 5 messages of which 2 contain the keyword yield a count
				// of 2.
				c = db.rawQuery("select _id,count(*),addressee,display_name,body,sendate from (select * from SelfWriteSMSHistory_Table order by sendate ASC) where addresser = ? and ( body like ? or display_name like ? or pinyin like ? or initials like ? ) group by addressee order by sendate DESC",
						selectionArgs);
			} else {
				c = SQLiteInstrumentation.rawQuery(db, "select _id,count(*),addressee,display_name,body,sendate from (select * from SelfWriteSMSHistory_Table order by sendate ASC) where addresser = ? and ( body like ? or display_name like ? or pinyin like ? or initials like ? ) group by addressee order by sendate DESC",
						selectionArgs);
			}
			if (c != null) {
				return c;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public final SMSHistoryGroupBean getThreadById(String addresser, long id) {
		SQLiteDatabase db = getDatabase();
		try {
			String[] selectionArgs = {
					addresser,
					String.valueOf(id)
			};
			Cursor c = null;
			if (!(db instanceof SQLiteDatabase)) {
				// Filtering by _id before grouping means count(*) counts only rows with that _id,
				// not the whole conversation.
				c = db.rawQuery(
						"select _id,count(*),addressee,display_name,body,sendate from (select * from SelfWriteSMSHistory_Table order by sendate ASC) where addresser = ? and _id = ? group by addressee order by sendate DESC",
						selectionArgs);
			} else {
				c = SQLiteInstrumentation.rawQuery(db,
						"select _id,count(*),addressee,display_name,body,sendate from (select * from SelfWriteSMSHistory_Table order by sendate ASC) where addresser = ? and _id = ? group by addressee order by sendate DESC",
						selectionArgs);
			}
			if (c == null) {
				return null;
			}
			SMSHistoryGroupBean itemBean = null;
			c.moveToFirst();
			while (!c.isAfterLast()) {
				itemBean = new SMSHistoryGroupBean();
				itemBean.addressee = c.getString(c.getColumnIndex("addressee"));
				itemBean.displayName = c.getString(c.getColumnIndex("display_name"));
				// count(*) has no column name, so it is read by position, as in ThreadAdapter.
				itemBean.count = c.getInt(1);
				itemBean.body = c.getString(c.getColumnIndex("body"));//短信内容
				itemBean.sendDate = c.getLong(c.getColumnIndex("sendate"));//指定发送时间
				c.moveToNext();
			}
			c.close();
			return itemBean;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
		return null;
	}

	@Override
	public final boolean deleteMessages(String addresser, String addressee, SQLiteDatabase db) {
		boolean result = false;

		try {
			int count;
			// An empty or null addressee deletes every row of the sender. Otherwise only the
			// conversation with that addressee is deleted.
			if (TextUtils.isEmpty(addressee)) {
				String[] whereArgs = { addresser };
				if (!(db instanceof SQLiteDatabase)) {
					count = db.delete("SelfWriteSMSHistory_Table",
							"addresser = ? ", whereArgs);
				} else {
					count = SQLiteInstrumentation.delete(db, "SelfWriteSMSHistory_Table",
							"addresser = ? ", whereArgs);
				}
			} else {
				String[] whereArgs = { addresser, addressee };
				if (!(db instanceof SQLiteDatabase)) {
					count = db.delete("SelfWriteSMSHistory_Table",
							"addresser = ? and addressee = ? ", whereArgs);
				} else {
					count = SQLiteInstrumentation.delete(db, "SelfWriteSMSHistory_Table",
							"addresser = ? and addressee = ? ", whereArgs);
				}
			}
			// True when at least one row was removed. An SQLException leaves the result false.
			result = (count != 0);
		} catch (SQLException e) {
		}

		return result;
	}

	@Override
	public final boolean deleteMessageById(int id, String addresser, String addressee, SQLiteDatabase db) {
		boolean result = false;

		try {
			// A non-empty addressee deletes the whole conversation and ignores id. Only with an
			// empty addressee is the single row with that _id removed.
			if (!TextUtils.isEmpty(addressee)) {
				result = deleteMessages(addresser, addressee, db);
			} else {
				int count;
				String[] whereArgs = { String.valueOf(id) };
				if (!(db instanceof SQLiteDatabase)) {
					count = db.delete("SelfWriteSMSHistory_Table",
							"_id=?", whereArgs);
				} else {
					count = SQLiteInstrumentation.delete(db, "SelfWriteSMSHistory_Table",
							"_id=?", whereArgs);
				}
				result = (count != 0);
			}
		} catch (SQLException e) {
		}
		return result;
	}
}
