package cn.com.chinatelecom.account.lib.app.utils;

import android.content.Context;

import cn.com.chinatelecom.account.lib.utils.DefaultShared;

/** Where a downloaded copy of the SDK's pages lies. */
public class H5ResourceUtil {

    /** The directory (ending in "/") of the pages of this kind ("1": fingerprint), "" if there is none. */
    public static String getLocalPath(Context context, String kind) {
        return DefaultShared.getString(context, "unZipPath_" + kind, "");
    }
}
