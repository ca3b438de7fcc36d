package com.cn21.android.utils;

/**
 * Hex text of bytes (lower case), for digests.
 */
final class HexDigits {
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    private HexDigits() {
    }

    /** Two hex digits per byte; "" for null. */
    static String toHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[2 * i] = DIGITS[(bytes[i] >> 4) & 0xf];
            out[2 * i + 1] = DIGITS[bytes[i] & 0xf];
        }
        return new String(out);
    }
}
