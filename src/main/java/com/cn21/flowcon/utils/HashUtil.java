package com.cn21.flowcon.utils;

import android.util.Base64;

import java.security.MessageDigest;

/**
 * Hashing and encoding helpers of the flow-control SDK: MD5 signatures as lower-case hex, Base64
 * for encrypted payloads, hex dumps of raw bytes.
 */
public final class HashUtil {
    private HashUtil() {
    }

    /** MD5 of the UTF-8 text as lower-case hex. */
    public static String hash(String text) {
        try {
            return toHexString(MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")));
        } catch (Exception e) {
            LogUtil.e("", e);
            return "";
        }
    }

    /** The password digest sent to the proxy: the same MD5 hex as hash. */
    public static String digest(String text) {
        return hash(text);
    }

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }

    public static String toHexString(byte[] data) {
        return toHexString(data, 0, data.length);
    }

    public static String toHexString(byte[] data, int start, int len) {
        StringBuilder sb = new StringBuilder(len * 2);
        for (int i = start; i < start + len; i++)
            sb.append(String.format("%02x", data[i] & 0xff));
        return sb.toString();
    }
}
