package com.cn21.cn21log;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Settings of the log SDK (its key, switches, upload bookkeeping) and the date helpers for its
 * files. Log files are named by the start of their day in milliseconds.
 */
final class CLogPrefs {
    private static final String PREFS = "clog_prefs";
    private static final String KEY_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    static String logDir;

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static void setLogDir(String dir) {
        logDir = dir;
    }

    /** 桶密码: 16 random characters, the AES key of the log files. */
    static String generateKey() {
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder(16);
        for (int i = 0; i < 16; i++)
            sb.append(KEY_CHARS.charAt(random.nextInt(KEY_CHARS.length())));
        return sb.toString();
    }

    static String getKey(Context context) {
        return prefs(context).getString("key", "");
    }

    static void saveKey(Context context, String key) {
        prefs(context).edit().putString("key", key).apply();
    }

    static String getEncryptedKey(Context context) {
        return prefs(context).getString("encrypted_key", "");
    }

    static void saveEncryptedKey(Context context, String key) {
        prefs(context).edit().putString("encrypted_key", key).apply();
    }

    static boolean isLogEnabled(Context context) {
        return prefs(context).getBoolean("enabled", true);
    }

    static void disableLog(Context context) {
        prefs(context).edit().putBoolean("enabled", false).apply();
    }

    static void saveExtentXSp(Context context, String value) {
        prefs(context).edit().putString("x_sp", value).apply();
    }

    static void saveExtentXSc(Context context, String value) {
        prefs(context).edit().putString("x_sc", value).apply();
    }

    /** Dates (day starts) whose upload failed, each followed by a comma. */
    static String getFailedDates(Context context) {
        return prefs(context).getString("failed_dates", "");
    }

    static void saveFailedDates(Context context, String dates) {
        prefs(context).edit().putString("failed_dates", dates).apply();
    }

    /** Remembers the last day whose file was sent while still being written. */
    static void recordLogDate(Context context, String date) {
        prefs(context).edit().putString("record_log_date", date).apply();
    }

    static String getCurrentDate() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    /** "yyyy-MM-dd" to the start of that day in ms; 0 when it can't be read. */
    static long parseLogDate(String date) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /** Start of the current day in ms, the name of today's log file. */
    static long getCurrentDayStart() {
        return parseLogDate(getCurrentDate());
    }

    /** Log files of the directory: file name (day start) to size in bytes. */
    static Map<String, Long> getLogFiles(String dir) {
        Map<String, Long> files = new HashMap<>();
        File[] list = new File(dir).listFiles();
        if (list != null) {
            for (File f : list) {
                if (f.isFile() && f.getName().matches("\\d+"))
                    files.put(f.getName(), f.length());
            }
        }
        return files;
    }

    /** Form-encodes the request parameters: k1=v1&k2=v2. */
    static String buildParams(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (sb.length() > 0)
                sb.append('&');
            sb.append(e.getKey()).append('=').append(e.getValue() == null ? "" : e.getValue());
        }
        return sb.toString();
    }
}
