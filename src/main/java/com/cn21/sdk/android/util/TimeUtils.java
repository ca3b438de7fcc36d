package com.cn21.sdk.android.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Time formatting of the SDK code.
 */
public final class TimeUtils {
	private TimeUtils() {
	}

	/** Formats milliseconds since the epoch with a SimpleDateFormat pattern, in local time. */
	public static String LongToStr(long millis, String pattern) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
	}
}
