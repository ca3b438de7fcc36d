package com.cn21.push.util;

public final class HexEncoder {

    /** Lower-case hex of the bytes; null stays null. */
    public static String bytesToHex(byte[] bytes) {
        return bytes == null ? null : new String(CryptoUtil.bytesToHex(bytes));
    }
}
