package com.cn21.push.util;

import android.os.Build;

public final class VersionUtil {

    /** Android 8.0 (API 26) and later need a notification channel and a foreground service. */
    public static boolean isOreoOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
