package com.cn21.push.util;

/**
 * The services' logger; it writes through LogUtil2, so the debug switch and file logging apply.
 */
public final class PushLogger {

    public static int log(String tag, String msg) {
        return LogUtil2.debug(tag, msg);
    }

    public static int debug(String tag, String msg) {
        return LogUtil2.debug(tag, msg);
    }

    public static int info(String tag, String msg) {
        return LogUtil2.info(tag, msg);
    }

    public static int error(String tag, String msg, Exception e) {
        return LogUtil2.logError(tag, msg, e);
    }
}
