// Replacement of the mail engine's account lookup under a short name, written from the app's calls.
package com.fsck.k9;

import android.content.Context;
import android.content.SharedPreferences;

public class k {
    private final Preferences prefs;
    private k(Preferences p) { prefs = p; }
    public static k cg(Context context) { return new k(Preferences.getPreferences(context)); }
    public Account jQ(String uuid) { return prefs.getAccount(uuid); }
    /** The default account. */
    public Account ajY() { return prefs.getDefaultAccount(); }
    public SharedPreferences getPreferences() { return prefs.d(); }
}
