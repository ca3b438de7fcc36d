// Replacement of the mail engine's ContactHelper, written from the app's calls: records whom the user wrote to.
package com.fsck.k9.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.fsck.k9.mail.Address;

public class ContactHelper {
    private final SharedPreferences prefs;
    private ContactHelper(Context c) { prefs = c.getSharedPreferences("mail_engine_contacted", Context.MODE_PRIVATE); }
    public static ContactHelper getInstance(Context context) { return new ContactHelper(context.getApplicationContext() != null ? context.getApplicationContext() : context); }

    /** Counts one more message to each address and keeps its time. */
    public void markAsContacted(Address[] addresses) {
        if (addresses == null) return;
        SharedPreferences.Editor ed = prefs.edit();
        for (Address a : addresses) {
            String k = a.getAddress().toLowerCase();
            ed.putInt(k + ".times", prefs.getInt(k + ".times", 0) + 1);
            ed.putLong(k + ".last", System.currentTimeMillis());
        }
        ed.commit();
    }
}
