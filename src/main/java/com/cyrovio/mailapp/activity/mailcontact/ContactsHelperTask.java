/*
 * Provides static helpers over the Android contacts provider. addContact creates a raw contact
 * first and then attaches name, phone, email and company rows to its ID. containsContactName scans
 * every contact for an exact display-name match. The class cannot run as a task, because
 * doInBackground throws and the constructor is protected.
 */
package com.cyrovio.mailapp.activity.mailcontact;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import app.task.AutoCancelTask;

import com.fsck.k9.helper.StringHelper;

public class ContactsHelperTask extends AutoCancelTask<Void, Void, Boolean> {
    /**
     * 添加联系人
     *
     * @param context 上下文类
     * @param Name    联系人的名字
     * @param PhoneNo 联系人电话，若无则填“”
     * @param email   联系人email地址，若无则填“”
     * @param company  公司
     * @return true代表保存成功，false代表保存失败
     */
    public static boolean addContact(Context context, String Name, String PhoneNo, String email,String company) {
        boolean returnSuccess;
        try {
            // One ContentValues object is reused and cleared before each row, so no column from
            // one row can leak into the next.
            ContentValues values = new ContentValues();
            // 1.首先向RowContacts.CONTENT_URI执行一个空值插入，目的是获取系统返回的rawContactId
            Uri rawContactUri = context.getContentResolver().insert(RawContacts.CONTENT_URI,
                    values);
            // If the insert returns null, parseId throws, and the catch below returns false.
            long rawContactId = ContentUris.parseId(rawContactUri);
            // A blank name returns false right away and skips the phone, email and company rows.
            if (!StringHelper.isBlank(Name)) {
                values.clear();
                values.put(StructuredName.RAW_CONTACT_ID, rawContactId);
                values.put(StructuredName.MIMETYPE,
                        StructuredName.CONTENT_ITEM_TYPE);
                values.put(StructuredName.GIVEN_NAME, Name);
                // 向data表插入姓名数据
                context.getContentResolver().insert(
                        android.provider.ContactsContract.Data.CONTENT_URI,
                        values);
            } else {// 没有名字则返回失败
                return false;
            }
            if (!StringHelper.isBlank(PhoneNo)) {
                values.clear();
                values.put(Phone.RAW_CONTACT_ID, rawContactId);
                values.put(
                        android.provider.ContactsContract.Data.MIMETYPE,
                        Phone.CONTENT_ITEM_TYPE);
                values.put(Phone.NUMBER, PhoneNo);
                // The phone number is always stored with the mobile type.
                values.put(Phone.TYPE, Phone.TYPE_MOBILE);
                // 向联系人电话插入数据
                context.getContentResolver().insert(
                        android.provider.ContactsContract.Data.CONTENT_URI,
                        values);
            }

            if (!StringHelper.isBlank(email)) {
                values.clear();
                values.put(Email.RAW_CONTACT_ID, rawContactId);
                values.put(
                        android.provider.ContactsContract.Data.MIMETYPE,
                        Email.CONTENT_ITEM_TYPE);
                values.put(Email.DATA, email);
                // The email address is always stored with the work type.
                values.put(Email.TYPE, Email.TYPE_WORK);
                // 向联系人Email插入数据
                context.getContentResolver().insert(
                        android.provider.ContactsContract.Data.CONTENT_URI,
                        values);
            }
            // The company is written as an Organization data row tied to the same raw contact ID.
            if (!StringHelper.isBlank(company)) {
                values.clear();
                values.put(android.provider.ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID, rawContactId);
                values.put(ContactsContract.Data.MIMETYPE, android.provider.ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
                values.put(android.provider.ContactsContract.CommonDataKinds.Organization.COMPANY,company);
                context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
            }
            // This is true once every insert has returned without throwing. The URIs returned by
            // the data-row inserts are not inspected.
            returnSuccess = true;
        } catch (Exception e) {
            e.printStackTrace();
            returnSuccess = false;
        }

        return returnSuccess;
    }

    /**
     * 查看该联系人是否存在
     *
     * @param context     上下文类
     * @param displayName 联系人名称
     * @return result true代表存在，false代表不存在
     */
    public static boolean containsContactName(
            Context context, String displayName) {
        // A null cursor or an exception from the query both count as "not found".
        ContentResolver cr = null;
        Cursor cursor = null;
        try {
            cr = context.getContentResolver();
            // The query has no projection or selection, so it reads every column of every contact.
            // The match is done in Java below.
            cursor = cr.query(Contacts.CONTENT_URI, null, null, null,
                    null);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        if (cursor == null) {
            return false;
        }

        boolean result = false;
        // The indexes stay 0 when the cursor is empty, but then the loop body never runs.
        int ContactIdIndex = 0;
        int DisplayNameIndex = 0;

        if (cursor.getCount() > 0) {
            ContactIdIndex = cursor.getColumnIndex(Contacts._ID);
            DisplayNameIndex = cursor.getColumnIndex(Contacts.DISPLAY_NAME);
        }

        // The loop stops at the first contact whose display name equals displayName exactly, with
        // case counted. A null displayName never matches.
        while (cursor.moveToNext()) {
            result = false;
            String contactId = cursor.getString(ContactIdIndex);
            String name = cursor.getString(DisplayNameIndex);
            // Rows with an empty name are skipped, so only named rows are compared.
            if (TextUtils.isEmpty(name)) {
                continue;
            } else {
                if (name.equals(displayName)) {
                    result = true;
                    break;
                }
            }
        }
        // The cursor is closed only on this normal path.
        cursor.close();
        return result;
    }

    // 本类不提供后台任务的实现
    protected Boolean doInBackground(Void... params) {
        // Calling execute on an instance of this class always ends in AbstractMethodError.
        throw new AbstractMethodError();
    }

    protected ContactsHelperTask() {
        // The task is built with a null registry.
        super(null);
    }
}
