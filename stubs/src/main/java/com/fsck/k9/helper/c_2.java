// Replacement of the mail engine's contact cursor helper under a short name, written from the app's calls: rows are (_id, name, address, ...).
package com.fsck.k9.helper;

import android.content.Context;
import android.database.Cursor;

public abstract class c_2 extends Contacts {
    protected c_2(Context context) { super(context); }
    public static c_2 a(Context context) { return new ContactsSdk5(context); }
    /** Contacts matching the text. */
    public Cursor a(CharSequence constraint) { return runQuery(constraint); }
    /** Address of the cursor's row. */
    public String a(Cursor c) { return c.getString(2); }
    /** Name of the cursor's row. */
    public String b(Cursor c) { return c.getString(1); }
}
