package com.cn21.android.utils;

import java.util.Date;

/**
 * The short date text of the lists.
 */
public final class DateFormatUtils {
    private DateFormatUtils() {
    }

    public static String formatDate(Date date) {
        return Base64Util.formatDate(date);
    }
}
