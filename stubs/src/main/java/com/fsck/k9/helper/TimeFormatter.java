// Replacement of the mail engine's TimeFormatter, written from the app's calls: sizes and times for display.
package com.fsck.k9.helper;

import android.content.Context;
import android.text.format.DateUtils;

public class TimeFormatter {
    public static String formatSize(Context context, long size) { return SizeFormatter.formatSize(context, size); }
    public static String formatTime(Context context, long time) {
        return DateUtils.formatDateTime(context, time, DateUtils.isToday(time) ? DateUtils.FORMAT_SHOW_TIME : DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
    }
}
