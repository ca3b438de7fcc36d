package com.cyrovio.ads.util;

import java.security.MessageDigest;

/**
 * Hex and MD5 helpers: material file names and MAC addresses.
 */
public final class HashUtil {
	private HashUtil() {
	}

	/** Lower-case hex of the bytes; "" for null. */
	public static String toHex(byte[] bytes) {
		if (bytes == null)
			return "";
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes)
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}

	/** MD5 of the text as hex. */
	public static String hash(String text) {
		try {
			return toHex(MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")));
		} catch (Exception e) {
			return String.valueOf(text.hashCode());
		}
	}
}
