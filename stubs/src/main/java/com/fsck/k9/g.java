// Replacement of the mail engine's preferences entry point under its short name, written from the app's calls.
package com.fsck.k9;

import android.content.Context;

public class g extends Preferences {
    private static g instance;
    private g(Context c) { super(c); }
    /** Same accounts and settings as Preferences.getPreferences(context). */
    public static synchronized g a(Context context) {
        Context app = appOf(context);
        if (instance == null || instance.getContext() != app) instance = new g(app);
        return instance;
    }
}
