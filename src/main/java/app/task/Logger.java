/*
 * Static switch in front of Android's Log: each method writes only while enabled is true, and it
 * starts true.
 */
package app.task;

import android.util.Log;

/**
 * The app's log front: tag + message, written to the Android log while enabled.
 */
public final class Logger {
	/**
	 * Volatile, so a setEnabled call on one thread is seen at once by threads that log.
	 */
	private static volatile boolean enabled = true;

	private Logger() {
	}

	public static boolean isEnabled() {
		return enabled;
	}

	public static void setEnabled(boolean on) {
		enabled = on;
	}

	public static void debug(String tag, String msg) {
		if (enabled) {
			// String.valueOf turns a null message into the text null before it reaches Log.
			Log.d(tag, String.valueOf(msg));
		}
	}

	public static void warn(String tag, String msg) {
		if (enabled) {
			Log.w(tag, String.valueOf(msg));
		}
	}

	public static void warnWithThrowable(String tag, String msg, Throwable t) {
		if (enabled) {
			Log.w(tag, String.valueOf(msg), t);
		}
	}

	public static void error(String tag, String msg) {
		if (enabled) {
			Log.e(tag, String.valueOf(msg));
		}
	}
}
