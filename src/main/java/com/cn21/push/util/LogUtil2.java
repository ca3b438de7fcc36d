/*
 * Sends SDK log messages to the Android log under a "push_sdk_" tag prefix and, optionally, to a
 * text file on external storage. Each level method first checks PushConstants.debugEnabled and
 * returns 0 without logging when it is off. The file is written only when logToFileEnabled is also
 * on. The log, logDebug and logError methods simply forward to debug or error.
 */
package com.cn21.push.util;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.sql.Timestamp;

public final class LogUtil2 {
    /**
     * Created in the external storage root and appended to across runs.
     */
    private static String logFileName = "SampleSdk_v4.2.2_log.txt";

    public static int error(String tag, String msg) {
        if(!PushConstants.debugEnabled) {
            return 0;
        }
        if(PushConstants.logToFileEnabled) {
            writeToFile(tag, msg);
        }
        return Log.e("push_sdk_" + tag, msg);
    }

    public static void writeToFile(String tag, String msg) {
        try {
            // File logging is skipped whenever external storage is not mounted.
            if (!"mounted"
                    .equals(Environment.getExternalStorageState())) {
                return;
            }
            File sdCard = Environment.getExternalStorageDirectory();
            File account_Log = new File(sdCard, logFileName);
            if (!account_Log.exists()) {
                account_Log.createNewFile();
            }
            // Opened in append mode and closed after one line, so every call reopens the file.
            BufferedWriter output = new BufferedWriter(new FileWriter(
                    account_Log, true));
            // Line format: timestamp, tag, process ID, thread name and ID, then the message,
            // joined by "----".
            output.append(new Timestamp(System.currentTimeMillis()).toString())
                    .append("----").append(tag).append("----")
                    .append("Process(" + android.os.Process.myPid() + ")")
                    .append("----")
                    .append("Thread(" + Thread.currentThread().getName() + " , " + Thread.currentThread().getId() + ")")
                    .append("----").append(msg).append("\n");
            output.close();
        } catch (Exception e) {
            // Write failures are swallowed and only reported to logcat.
            Log.d("message###ss",e.getMessage());
        }
    }

    public static String getStackTraceString(Throwable tr) {
        return Log.getStackTraceString(tr);
    }

    /**
     * Ignores a null exception and logs only its message, without the stack trace, at debug level.
     */
    public static void logException(String logTag, String msg, Exception e) {
        if (e == null)
            return;
        debug(logTag, msg + ": " + e.getMessage());
    }

    public static int debug(String logTag, String msg) {
        if(!PushConstants.debugEnabled) {
            return 0;
        }
        if(PushConstants.logToFileEnabled) {
            writeToFile(logTag, msg);
        }
        return Log.d("push_sdk_" + logTag, msg);
  }

    public static int info(String logTag, String msg) {
        if(!PushConstants.debugEnabled) {
            return 0;
        }
        if(PushConstants.logToFileEnabled) {
            writeToFile(logTag, msg);
        }
        return Log.i("push_sdk_" + logTag, msg);
    }

    public static int warn(String logTag, String msg) {
        if(!PushConstants.debugEnabled) {
            return 0;
        }
        if(PushConstants.logToFileEnabled) {
            writeToFile(logTag, msg);
        }
        return Log.w("push_sdk_" + logTag, msg);
    }

    public static int log(String logTag, String msg) {
        return debug(logTag, msg);
    }

    public static int logDebug(String logTag, String msg) {
        return debug(logTag, msg);
    }

    public static int logError(String logTag, String msg) {
        return error(logTag, msg);
    }

    /**
     * Unlike logException, this includes the full stack trace and logs at error level.
     */
    public static int logError(String logTag, String msg, Exception e) {
        return error(logTag, msg + ": " + getStackTraceString(e));
    }
}
