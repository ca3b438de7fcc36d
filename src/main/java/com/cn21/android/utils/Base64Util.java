package com.cn21.android.utils;

import android.text.TextUtils;

import app.crypto.Base64Codec;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Base64 text helpers, plus the short date texts of the lists and the check for addresses a web
 * view loads itself.
 */
public final class Base64Util {
	/** Addresses a web view loads itself (http, https, ftp, file); any other scheme goes to the system. */
	public static final Pattern URL_PATTERN = Pattern.compile("^(https?|ftp|file)://.*", Pattern.CASE_INSENSITIVE);

	private Base64Util() {
	}

	public static String encode(byte[] data) {
		return Base64Codec.encode(data);
	}

	/**
	 * Decodes Base64 (the URL-safe alphabet too when urlSafe) into UTF-8 text. Text that is not
	 * Base64 comes back as it is.
	 */
	public static String decode(String text, boolean urlSafe) {
		if (TextUtils.isEmpty(text)) {
			return text;
		}
		String s = urlSafe ? text.replace('-', '+').replace('_', '/') : text;
		if (!s.matches("[A-Za-z0-9+/=\\s]+")) {
			return text;
		}
		try {
			return new String(Base64Codec.decode(s), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return text;
		}
	}

	public static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static boolean isEmptyString(String s) {
		return isEmpty(s) || "null".equalsIgnoreCase(s.trim());
	}

	/** "HH:mm" for today, "MM-dd" for another day this year, else "yyyy-MM-dd". Null gives "". */
	public static String formatDate(Date date) {
		if (date == null) {
			return "";
		}
		Calendar now = Calendar.getInstance();
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		String pattern;
		if (c.get(Calendar.YEAR) != now.get(Calendar.YEAR)) {
			pattern = "yyyy-MM-dd";
		} else if (c.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR)) {
			pattern = "MM-dd";
		} else {
			pattern = "HH:mm";
		}
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
	}

	/** Like formatDate, with the time kept for another day: "MM-dd HH:mm". */
	public static String formatTime(Date date) {
		if (date == null) {
			return "";
		}
		Calendar now = Calendar.getInstance();
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		if (c.get(Calendar.YEAR) == now.get(Calendar.YEAR)
				&& c.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR)) {
			return new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(date);
		}
		return formatDate(date);
	}
}
