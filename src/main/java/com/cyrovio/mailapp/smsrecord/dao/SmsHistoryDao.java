/*
 * Declares storage for the app's sent-SMS history: saving an item, looking up messages and threads
 * by sender, recipient and keyword as Cursors or single beans, and deleting a conversation or one
 * message within a database the caller passes in.
 */
package com.cyrovio.mailapp.smsrecord.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyrovio.mailapp.smsrecord.bean.SMSHistoryGroupBean;
import com.cyrovio.mailapp.smsrecord.bean.SMSHistoryItemBean;

/** The record of SMS sent from the app, one row per recipient and message. */
public interface SmsHistoryDao {
    SQLiteDatabase getDatabase();

    int saveItem(SMSHistoryItemBean bean, boolean notification);

    Cursor queryMessages(String addresser, String addressee, String keyword);

    SMSHistoryItemBean getItemById(long id);

    Cursor queryThreadList(String addresser, String keyword);

    SMSHistoryGroupBean getThreadById(String addresser, long id);

    boolean deleteMessages(String addresser, String addressee, SQLiteDatabase db);

    boolean deleteMessageById(int id, String addresser, String addressee, SQLiteDatabase db);
}
