package com.cn21.android.k9ext.app;

import android.util.Log;

/**
 * Process-wide access to what the mail layer shares with the app, e.g. its error log.
 */
public final class K9ExtManager {
	private static final K9ExtManager instance = new K9ExtManager();
	private final AppHolder appHolder = new AppHolder();

	public static K9ExtManager getInstance() {
		return instance;
	}

	public AppHolder getAppHolder() {
		return appHolder;
	}

	public static final class AppHolder {
		private final Logger logger = new Logger();

		public Logger getLogger() {
			return logger;
		}
	}

	/** Error log of per-account operations: "[account] message" under the operation's tag. */
	public static final class Logger {
		public void e(String account, String tag, String message) {
			Log.e(tag.trim(), "[" + account + "] " + message);
		}
	}
}
