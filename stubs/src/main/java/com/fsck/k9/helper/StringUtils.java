// Replacement of the mail engine's StringUtils, written from the app's calls.
package com.fsck.k9.helper;

public class StringUtils {
    public static boolean isNullOrEmpty(String s) { return s == null || s.length() == 0; }
}
