package com.cn21.android.utils;

/**
 * Hex text of bytes, as an object (same digits as {@link buildMessageBody}).
 */
final class appendSignature {

    String a(byte[] bytes) {
        return buildMessageBody.a(bytes);
    }
}
