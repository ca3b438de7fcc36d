/*
 * Static helpers for the SDK's private preferences, reached through CacheHelper. Each put commits
 * at once. Each get returns def when the key is absent.
 */
package cn.com.chinatelecom.account.lib.app.storage;

import android.content.Context;

import cn.com.chinatelecom.account.lib.cache.CacheHelper;

/** Values the SDK keeps in its private preferences. */
public class PreferenceStore {

    public static void putString(Context context, String key, String value) {
        // commit writes synchronously, so the value is stored before this call returns.
        CacheHelper.getSharedPreferencePrivateEditor(context).putString(key, value).commit();
    }

    public static String getString(Context context, String key, String def) {
        return CacheHelper.getSharedPreferencePrivateString(context, key, def);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        CacheHelper.getSharedPreferencePrivateEditor(context).putBoolean(key, value).commit();
    }

    public static boolean getBoolean(Context context, String key, boolean def) {
        // A null context returns def without calling CacheHelper. getString does not check for a
        // null context.
        return context == null ? def : CacheHelper.getSharedPreferences(context).getBoolean(key, def);
    }
}
