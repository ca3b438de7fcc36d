// Replacement of the mail engine's AccountStore, written from the app's calls: looks accounts up by UUID.
package com.fsck.k9;

import android.content.Context;

public class AccountStore {
    private final Preferences prefs;
    private AccountStore(Preferences p) { prefs = p; }
    public static AccountStore getInstance(Context context) { return new AccountStore(Preferences.getPreferences(context)); }
    public Account getAccount(String uuid) { return prefs.getAccount(uuid); }
}
