package com.cn21.ued.apm.util;

import android.text.TextUtils;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Helpers of the APM agent: stack traces as text, empty checks, and its stored times, which are
 * "yyyyMMddHHmmss" in GMT+8 (older rows hold 13-digit millisecond timestamps).
 */
public final class CommonUtil {
    private CommonUtil() {
    }

    public static String getStackTraceString(Throwable t) {
        return Log.getStackTraceString(t);
    }

    public static String getStackTrace(Throwable t) {
        return Log.getStackTraceString(t);
    }

    public static boolean isEmpty(byte[] data) {
        return data == null || data.length == 0;
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    private static SimpleDateFormat storedFormat() {
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
        df.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        return df;
    }

    /** A 13-digit millisecond timestamp in the stored form. */
    public static String formatTimestamp(String millis) {
        return storedFormat().format(new Date(Long.parseLong(millis)));
    }

    /** Milliseconds of a stored time (either form); 0 when it is neither. */
    public static long parseTime(String time) {
        if (TextUtils.isEmpty(time))
            return 0;
        if (time.length() == 13 && TextUtils.isDigitsOnly(time))
            return Long.parseLong(time);
        try {
            return storedFormat().parse(time).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /** A time in milliseconds; one given in seconds (10 digits or fewer) is scaled up. */
    public static long normalizeTime(Long time) {
        if (time == null)
            return 0;
        return time < 100000000000L ? time * 1000 : time;
    }
}
