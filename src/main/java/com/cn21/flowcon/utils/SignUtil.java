package com.cn21.flowcon.utils;

import java.security.MessageDigest;

/**
 * Request signatures of the open API: sign is the MD5 of the signed text followed by the key,
 * encode its upper-case hex form.
 */
public final class SignUtil {
    private SignUtil() {
    }

    public static byte[] sign(String text, String key) {
        try {
            return MessageDigest.getInstance("MD5").digest((text + key).getBytes("UTF-8"));
        } catch (Exception e) {
            LogUtil.e("", e);
            return new byte[0];
        }
    }

    public static String encode(byte[] signature) {
        return HashUtil.toHexString(signature).toUpperCase();
    }
}
