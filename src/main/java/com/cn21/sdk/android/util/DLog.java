package com.cn21.sdk.android.util;

import android.util.Log;

/**
 * Debug log of the SDK code; writes only while enabled.
 */
public final class DLog {
	private static volatile boolean enabled = true;

	private DLog() {
	}

	public static void setEnabled(boolean on) {
		enabled = on;
	}

	public static void d(String tag, String msg) {
		if (enabled) {
			Log.d(tag, String.valueOf(msg));
		}
	}
}
