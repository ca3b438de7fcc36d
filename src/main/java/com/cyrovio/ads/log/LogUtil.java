/*
 * Writes debug messages to logcat and, optionally, to a daily log file in the app's external files
 * directory. log() runs only when AdManager's log mode is on; it logs at verbose level under TAG
 * and then hands the message to writeLog. writeLog checks AdManager's context and write flag.
 * writeLogFile resolves the folder through getLogDirectory, prefixes the line with a timestamp and
 * appends it to that day's file while holding the shared lock.
 */
package com.cyrovio.ads.log;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.cyrovio.ads.manage.AdManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogUtil {

    public static final String TAG = "21CN_AD";

    public static final String LOG_NAME = "LOG";

    public static final String LOG_PATH = "21CN_ADS_LOG";

    /**
     * Shared monitor so concurrent log calls append whole lines one at a time to the same day
     * file.
     */
    private static Object lock = new Object();

    /**
     * File output needs both an application context from AdManager and its write flag; without a
     * context there is nowhere to resolve storage, so the message is dropped silently.
     */
    private static void writeLog(String msg) {
        Context context = AdManager.getInstance().getCurrentApplicationContext();
        if (context != null && AdManager.getLogWriteEnable()) {
            writeLogFile(context, msg);
        }
    }

    /**
     * Formats today as year_month_day for the file name; a new SimpleDateFormat per call avoids
     * sharing a formatter that is not thread-safe.
     */
    public static String getCurrentDayString() {
        Date time = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd", Locale.CHINA);
        return sdf.format(time);
    }

    public static String getCurrentTimeString() {
        Date time = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        return sdf.format(time);
    }

    /**
     * Nothing happens unless log mode is on; then the message goes to logcat and, if file writing
     * is enabled, to the day file.
     */
    public static void log(String msg) {
        if (AdManager.getLogMode()) {
            Log.v(TAG, msg);
            writeLog(msg);
        }
    }

    public static void log(String msg, Throwable throwable) {
        if (AdManager.getLogMode()) {
            Log.v(TAG, msg);
            writeLog(msg);
        }
    }

    private static void writeLogFile(Context con, String str) {
        File folder = getLogDirectory(con);
        if (folder == null)
            return;
        // One file per day: the name is LOG_ plus the day stamp plus .log, so every message from
        // the same day lands in the same file.
        String fileName = LOG_NAME + "_" + getCurrentDayString() + ".log";
        File logFile = new File(folder, fileName);
        String sDat = getCurrentTimeString() + "---> " + str;

        // Lines that already end in \n are kept as they are; others get CRLF so each entry starts
        // on a new line.
        if (!sDat.endsWith("\n")) {
            sDat += "\r\n";
        }
        synchronized (lock) {
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(logFile, true);// 两个参数则表示是否为从尾添加
                fos.write(sDat.getBytes());
                fos.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Returns the LOG_PATH subfolder of the app-specific external files dir, creating it when
     * missing; returns null when storage is not mounted, the dir is unavailable or an exception
     * occurs, and writeLogFile then skips the write.
     */
    private static File getLogDirectory(Context context) {
        try {
            String status = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(status)) {
                File sdDirectory = context.getExternalFilesDir(null);
                if (sdDirectory != null) {
                    File path = new File(sdDirectory, LogUtil.LOG_PATH);
                    if (!path.exists()) {
                        path.mkdirs();
                    }
                    return path;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
