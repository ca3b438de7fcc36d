package com.cn21.android.utils;

/**
 * The icon of a mail address's provider.
 */
public final class MailIconUtils {
    private MailIconUtils() {
    }

    public static int getIconRes(String email) {
        return AvatarUtils.getIconForEmail(email);
    }
}
