/*
 * Reads one string preference of the SDK by delegating to CacheHelper, passing def on as the
 * fallback.
 */
package cn.com.chinatelecom.account.lib.utils;

import android.content.Context;

import cn.com.chinatelecom.account.lib.cache.CacheHelper;

/** The SDK's preferences; see CacheHelper. */
public class DefaultShared {

    public static String getString(Context context, String key, String def) {
        return CacheHelper.getSharedPreferencePrivateString(context, key, def);
    }
}
