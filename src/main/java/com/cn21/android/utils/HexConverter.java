package com.cn21.android.utils;

/**
 * Hex text of bytes, as an object (same digits as {@link HexDigits}).
 */
final class HexConverter {

    String toHex(byte[] bytes) {
        return HexDigits.toHex(bytes);
    }
}
