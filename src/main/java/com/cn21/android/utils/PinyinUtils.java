package com.cn21.android.utils;

import android.text.TextUtils;

/**
 * Index letters of names.
 */
public final class PinyinUtils {
    private PinyinUtils() {
    }

    /** The upper-case first letter of the name's pinyin, or "#" when it does not start with a letter. */
    public static String getSectionName(String name) {
        if (TextUtils.isEmpty(name)) {
            return "#";
        }
        String initials = MailNotifier.toInitials(name.trim());
        if (TextUtils.isEmpty(initials)) {
            return "#";
        }
        char c = Character.toUpperCase(initials.charAt(0));
        return c >= 'A' && c <= 'Z' ? String.valueOf(c) : "#";
    }
}
