package com.cn21.sdk.android.util;

import android.content.Context;

/**
 * Values the SDK keeps in its preferences.
 */
public final class SharePreferencesUtils {
    private static final String PREFS = "sdk_prefs";
    private static final String EXTERNAL_LAST_REPORT = "external_last_report_time";

    private SharePreferencesUtils() {
    }

    /** When the external report was last sent (ms since the epoch), 0 if never. */
    public static long getExternalLastReportTime(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(EXTERNAL_LAST_REPORT, 0);
    }

    public static void setExternalLastReportTime(Context context, long time) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putLong(EXTERNAL_LAST_REPORT, time).commit();
    }
}
