/*
 * Rewrites a password for @189.cn addresses while token checking is not set to "0". A password
 * without the $WGTK$ prefix passes through unchanged, as does any password for other addresses.
 */
package com.cn21.android.utils;

import android.text.TextUtils;

import app.crypto.AesCipher;
import app.crypto.Base64Codec;

import com.fsck.k9.K9;

import java.util.Date;

/**
 * 对189.cn账号以$WGTK$开头的密码做加密处理，
 * 加密出来的结果会以：$ENTK$MTIxMzQ1NnxhYmNkZTEyMw==
 * 这样的形式返回
 */
public class MailPasswordHelper {
    private static final String emptyKey = new String(new byte[]{0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00});

    /**
     * 返回邮箱的密码，以$WGTK$开头的密码会被转换为$ENTK$开头的加密形式
     *
     * @param email    邮箱名字
     * @param password 密码
     * @return 转换后的密码
     */
    public static String convertPassword(String email, String password) {
        if (!email.contains("@189.cn"))
            return password;
        // The address test runs first, so token checking is read only for @189.cn addresses.
        if (K9.getTokenCheck().equals("0"))
            return password;
        try {
            // A null or empty password yields an empty string.
            if (TextUtils.isEmpty(password)) {
                return "";
            } else if (password.startsWith("$WGTK$")) {
                String sharePwd = password.substring("$WGTK$".length());
                // Appends the current time in whole seconds, so a remainder "abc" at 5000 ms
                // becomes "abc|5" before encryption.
                String passwordEnrypArray = sharePwd + "|" + String.valueOf(new Date().getTime() / 1000);
                byte[] contentEncry = AesCipher.encrypt(passwordEnrypArray, "AES_KEY_PLACEHOLDER", emptyKey,"AES/CBC/Nopadding");
                password = "$ENTK$" + Base64Codec.encode(contentEncry);
            }
        } catch (Exception e) {
        }
        // If encryption throws, the exception is swallowed and the original $WGTK$ password comes
        // back, because password is reassigned only after encrypt succeeds.
        return password;
    }
}
