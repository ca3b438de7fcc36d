/*
 * Keeps a per-account local copy of service accounts and their cards in SQLite, each row holding
 * the item's Gson JSON plus the columns used for lookup and ordering. Every query and write is
 * filtered by the account's address, so several accounts share one database file. A list sync runs
 * markAllDirty, then saveBusinessList, which rewrites each received item with dirty 0, then
 * deleteDirtyBusinessList, which drops items the server no longer sent. Cards follow the same
 * order per service account with markCardDirty, saveCardMailInfos and deleteDirtyCards. Each
 * public method runs alone on one instance because it is synchronized, but a sequence of these
 * calls is not atomic.
 */
package com.cyrovio.mailapp.businessvo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cyrovio.mailapp.mailapi.data.BusinessCardMailInfo;
import com.cyrovio.mailapp.mailapi.data.BusinessListInfo;
import com.cyrovio.mailapp.mailapi.data.BusinessMenuInfo;
import com.fsck.k9.Account;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Local copy of an account's service accounts (business VOs) and their cards, one row per item
 * holding its JSON. Rows are keyed by the account's address. A sync marks the rows dirty, saves
 * what the server sent (clearing the mark) and then deletes the rows still marked.
 */
public class BusinessStore extends SQLiteOpenHelper {
    /**
     * Table of service accounts, keyed by (account, id) and read back in ord order.
     */
    private static final String BUSINESS = "business_vo";
    /**
     * Table of cards, keyed by (account, business_id, message_id), so the same message id may be
     * stored under several service accounts.
     */
    private static final String CARD = "business_card";

    /**
     * The account's email address; it fills the account column of every row this instance reads or
     * writes.
     */
    private final String account;
    private final Gson json = new Gson();

    public BusinessStore(Context context, Account account) {
        // The application context keeps the helper from holding an activity; all accounts share
        // business_vo.db at version 1.
        super(context.getApplicationContext(), "business_vo.db", null, 1);
        this.account = account.getEmail();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // dirty is 1 between a mark and the save that rewrites the row; the composite key lets
        // CONFLICT_REPLACE overwrite an item in place.
        db.execSQL("CREATE TABLE " + BUSINESS + " (account TEXT, id TEXT, ord INTEGER, json TEXT, dirty INTEGER,"
                + " PRIMARY KEY (account, id))");
        db.execSQL("CREATE TABLE " + CARD + " (account TEXT, business_id TEXT, message_id TEXT, send_date INTEGER,"
                + " json TEXT, dirty INTEGER, PRIMARY KEY (account, business_id, message_id))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists.
    }

    /** Deletes every service account and card of this account; returns whether any row went. */
    public synchronized boolean hasBusinessVos() {
        SQLiteDatabase db = getWritableDatabase();
        String[] args = {account};
        // Both deletes always run and their counts are summed, so 0 service accounts and 3 cards
        // still returns true.
        return db.delete(BUSINESS, "account = ?", args) + db.delete(CARD, "account = ?", args) > 0;
    }

    public synchronized List<BusinessListInfo.BusinessVo> loadBusinessList() {
        List<BusinessListInfo.BusinessVo> list = new ArrayList<>();
        // Ordered by ord, the order value each item carried when saved; rows come back as full
        // objects parsed from their JSON.
        Cursor c = getReadableDatabase().query(BUSINESS, new String[]{"json"}, "account = ?",
                new String[]{account}, null, null, "ord");
        try {
            while (c.moveToNext()) {
                list.add(json.fromJson(c.getString(0), BusinessListInfo.BusinessVo.class));
            }
        } finally {
            c.close();
        }
        return list;
    }

    public synchronized void markAllDirty() {
        ContentValues v = new ContentValues();
        v.put("dirty", 1);
        // First step of a list sync: only rows of this account are marked, and any row the
        // following save does not rewrite stays at 1.
        getWritableDatabase().update(BUSINESS, v, "account = ?", new String[]{account});
    }

    /** Saves the server's list (null counts as empty) and returns the stored list. */
    public synchronized List<BusinessListInfo.BusinessVo> saveBusinessList(List<BusinessListInfo.BusinessVo> vos) {
        // With null nothing is written, so every marked row stays marked and a following
        // deleteDirtyBusinessList removes all of them.
        if (vos != null) {
            SQLiteDatabase db = getWritableDatabase();
            // One transaction makes the batch all or nothing: if any put throws, none of the items
            // is stored and the marks stay.
            db.beginTransaction();
            try {
                for (BusinessListInfo.BusinessVo vo : vos) {
                    putBusinessVo(db, vo);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        // Reads back everything stored for the account, including still-dirty rows that were not
        // in vos, sorted by ord.
        return loadBusinessList();
    }

    private void putBusinessVo(SQLiteDatabase db, BusinessListInfo.BusinessVo vo) {
        ContentValues v = new ContentValues();
        v.put("account", account);
        v.put("id", vo.id);
        v.put("ord", vo.order);
        v.put("json", json.toJson(vo));
        v.put("dirty", 0);
        // REPLACE removes the old row with the same (account, id) and inserts this one, which both
        // updates the JSON and clears dirty.
        db.insertWithOnConflict(BUSINESS, null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized void deleteDirtyBusinessList() {
        // Final sync step; it must follow saveBusinessList, or it deletes every item marked by
        // markAllDirty.
        getWritableDatabase().delete(BUSINESS, "account = ? AND dirty = 1", new String[]{account});
    }

    private BusinessListInfo.BusinessVo loadBusinessVo(String businessId) {
        Cursor c = getReadableDatabase().query(BUSINESS, new String[]{"json"}, "account = ? AND id = ?",
                new String[]{account, businessId == null ? "" : businessId}, null, null, null);
        try {
            return c.moveToFirst() ? json.fromJson(c.getString(0), BusinessListInfo.BusinessVo.class) : null;
        } finally {
            c.close();
        }
    }

    /** Marks the service account as followed. */
    public synchronized void setAttention(String businessId) {
        BusinessListInfo.BusinessVo vo = loadBusinessVo(businessId);
        if (vo != null) {
            vo.attention = true;
            // Rewriting the whole row also resets its dirty mark to 0.
            putBusinessVo(getWritableDatabase(), vo);
        }
    }

    /** The stored menu of the service account, or null when the account is not stored. */
    public synchronized BusinessMenuInfo loadBusinessMenu(String businessId) {
        BusinessListInfo.BusinessVo vo = loadBusinessVo(businessId);
        if (vo == null) {
            return null;
        }
        BusinessMenuInfo info = new BusinessMenuInfo();
        // The menu is rebuilt from the copy embedded in the stored service account.
        info.businessMenuList = toMenus(vo.businessMenuTableList);
        return info;
    }

    /**
     * Copies the list's menu type field by field into the menu type, recursing into childrenList;
     * null gives null and an empty list gives an empty list.
     */
    private static List<BusinessMenuInfo.BusinessMenuTable> toMenus(List<BusinessListInfo.BusinessMenuTable> tables) {
        if (tables == null) {
            return null;
        }
        List<BusinessMenuInfo.BusinessMenuTable> menus = new ArrayList<>();
        for (BusinessListInfo.BusinessMenuTable t : tables) {
            BusinessMenuInfo.BusinessMenuTable m = new BusinessMenuInfo.BusinessMenuTable();
            m.businessId = t.businessid;
            m.id = t.id;
            m.menuUrl = t.menuurl;
            m.imgUrl = t.imgurl;
            m.menuText = t.menutext;
            m.posType = t.postype;
            m.menuOrder = t.menuorder;
            m.parentId = t.parentid;
            m.childrenList = toMenus(t.childrenList);
            menus.add(m);
        }
        return menus;
    }

    /** The cards of a service account, newest first. */
    public synchronized List<BusinessCardMailInfo.CardMailInfo> loadCardMailInfos(String businessId) {
        List<BusinessCardMailInfo.CardMailInfo> list = new ArrayList<>();
        Cursor c = getReadableDatabase().query(CARD, new String[]{"json"}, "account = ? AND business_id = ?",
                new String[]{account, businessId}, null, null, "send_date DESC");
        try {
            while (c.moveToNext()) {
                list.add(json.fromJson(c.getString(0), BusinessCardMailInfo.CardMailInfo.class));
            }
        } finally {
            c.close();
        }
        return list;
    }

    public synchronized void markCardDirty(String businessId) {
        ContentValues v = new ContentValues();
        v.put("dirty", 1);
        // First step of a card sync for one service account; cards of other service accounts keep
        // their marks.
        getWritableDatabase().update(CARD, v, "account = ? AND business_id = ?", new String[]{account, businessId});
    }

    public synchronized void saveCardMailInfos(String businessId, BusinessCardMailInfo.CardMailInfo[] cards) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Each card is written with dirty 0, replacing a stored card with the same message id
            // under this service account.
            for (BusinessCardMailInfo.CardMailInfo card : cards) {
                ContentValues v = new ContentValues();
                v.put("account", account);
                v.put("business_id", businessId);
                v.put("message_id", card.messageId);
                v.put("send_date", card.sendDate);
                v.put("json", json.toJson(card));
                v.put("dirty", 0);
                db.insertWithOnConflict(CARD, null, v, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public synchronized void deleteDirtyCards(String businessId) {
        // Removes only this service account's cards still marked by markCardDirty.
        getWritableDatabase().delete(CARD, "account = ? AND business_id = ? AND dirty = 1",
                new String[]{account, businessId});
    }

    /** Removes the cards of these messages (by message id) from every service account. */
    public synchronized void deleteCardsByMessageIds(List<String> messageIds) {
        if (messageIds == null) {
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        // One delete per id, without a transaction, matching the message id under any business_id;
        // an id with no card deletes nothing.
        for (String id : messageIds) {
            db.delete(CARD, "account = ? AND message_id = ?", new String[]{account, id});
        }
    }
}
