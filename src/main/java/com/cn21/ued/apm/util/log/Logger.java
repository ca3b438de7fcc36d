/*
 * Static shortcuts to android.util.Log at debug, info, warn and error level under the caller's
 * tag. log and debug both log at debug level, and String.valueOf logs a null message as "null".
 */
package com.cn21.ued.apm.util.log;

import android.util.Log;

/**
 * The APM agent's log (android.util.Log under the caller's tag).
 */
public class Logger {
    /**
     * Protected so that LogUtil can extend this class while the class itself is used only
     * statically.
     */
    protected Logger() {
    }

    public static void log(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
