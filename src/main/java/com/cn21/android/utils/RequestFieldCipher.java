package com.cn21.android.utils;

/**
 * Encrypting request fields: Triple DES and Base64, as {@link MailNotifier} does.
 */
public final class RequestFieldCipher {
    private RequestFieldCipher() {
    }

    public static byte[] encrypt(byte[] key, byte[] data) {
        return MailNotifier.encrypt(key, data);
    }

    public static String encode(byte[] data) {
        return MailNotifier.encode(data);
    }
}
