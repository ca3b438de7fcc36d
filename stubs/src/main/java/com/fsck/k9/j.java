// Replacement of the mail engine's account lookup and address check under a short name, written from the app's calls.
package com.fsck.k9;

import android.content.Context;

public class j extends AddressValidator {
    private Preferences prefs;
    public j() { }
    public static j bf(Context context) { j s = new j(); s.prefs = Preferences.getPreferences(context); return s; }
    /** The account with this UUID, or the default account when there is none. */
    public Account eS(String uuid) { Account a = prefs.getAccount(uuid); return a != null ? a : prefs.getDefaultAccount(); }
    /** Whether the text is a valid address. */
    public boolean g(String address) { return isValidAddress(address); }
}
