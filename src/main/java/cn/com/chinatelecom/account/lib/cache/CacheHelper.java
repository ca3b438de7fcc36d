/*
 * Gives the SDK one private preferences file plus guarded readers for it and for Settings.Secure.
 * The String, long and editor helpers return the default, or null for the editor, when the context
 * is null instead of throwing.
 */
package cn.com.chinatelecom.account.lib.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

/** The SDK's private preferences and system settings. */
public class CacheHelper {

    /**
     * Keys such as AuthLogger's last sign-in record live in this one file.
     */
    static final String PREFS = "ct_account_sdk";

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static SharedPreferences.Editor getSharedPreferencePrivateEditor(Context context) {
        // Null for a null context, so callers must check before chaining puts on it.
        return context == null ? null : getSharedPreferences(context).edit();
    }

    public static String getSharedPreferencePrivateString(Context context, String key, String def) {
        return context == null ? def : getSharedPreferences(context).getString(key, def);
    }

    public static long getSharedPreferencePrivateLong(Context context, String key, long def) {
        return context == null ? def : getSharedPreferences(context).getLong(key, def);
    }

    /** A Settings.Secure value, "" when unreadable. */
    public static String getSystemString(Context context, String name) {
        // Any failure, a null context included, is caught and reported as "", so a caller cannot
        // tell a missing setting from an unreadable one.
        try {
            String v = Settings.Secure.getString(context.getContentResolver(), name);
            return v == null ? "" : v;
        } catch (Exception e) {
            return "";
        }
    }
}
