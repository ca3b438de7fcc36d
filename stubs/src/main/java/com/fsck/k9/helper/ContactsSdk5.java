// Replacement of the mail engine's ContactsSdk5, written from the app's calls: contacts searched through ContactsContract.
package com.fsck.k9.helper;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

public class ContactsSdk5 extends Contacts {
    protected static final String[] PROJECTION = {
        ContactsContract.CommonDataKinds.Email._ID, ContactsContract.Contacts.DISPLAY_NAME,
        ContactsContract.CommonDataKinds.Email.DATA, ContactsContract.CommonDataKinds.Email.CONTACT_ID };

    public ContactsSdk5(Context context) { super(context); }

    @Override public Cursor runQuery(CharSequence constraint) {
        String filter = constraint == null ? "" : constraint.toString();
        return contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, PROJECTION,
                ContactsContract.Contacts.DISPLAY_NAME + " LIKE ? OR " + ContactsContract.CommonDataKinds.Email.DATA + " LIKE ?",
                new String[] {"%" + filter + "%", "%" + filter + "%"}, ContactsContract.Contacts.DISPLAY_NAME);
    }
}
