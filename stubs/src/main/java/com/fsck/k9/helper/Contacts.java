// Replacement of the mail engine's Contacts, written from the app's calls: the phone's contacts with email addresses.
package com.fsck.k9.helper;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;

public abstract class Contacts {
    protected final Context mContext;
    protected final ContentResolver contentResolver;

    protected Contacts(Context context) { mContext = context; contentResolver = context.getContentResolver(); }

    public static Contacts getInstance(Context context) { return new ContactsSdk5(context); }

    /** Name and addresses of the contact the picker returned, or null. */
    public ContactItem extractInfoFromContactPickerIntent(Intent intent) {
        Uri uri = intent == null ? null : intent.getData();
        if (uri == null) return null;
        String id = uri.getLastPathSegment();
        ContactItem item = new ContactItem();
        Cursor c = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                new String[] {ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.DATA},
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[] {id}, null);
        if (c == null) return null;
        try {
            while (c.moveToNext()) {
                if (item.displayName == null) item.displayName = c.getString(0);
                item.emailAddresses.add(c.getString(1));
            }
        } finally { c.close(); }
        return item.emailAddresses.isEmpty() ? null : item;
    }

    /** Contacts whose name or address contains the text. */
    public abstract Cursor runQuery(CharSequence constraint);
    /** Address of the cursor's row. */
    public String getEmail(Cursor c) { return c.getString(2); }
    /** Name of the cursor's row. */
    public String getName(Cursor c) { return c.getString(1); }
}
