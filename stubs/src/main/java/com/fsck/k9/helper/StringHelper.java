// Replacement of the mail engine's StringHelper, written from the app's calls.
package com.fsck.k9.helper;

public class StringHelper {
    public static boolean isNullOrEmpty(String s) { return s == null || s.length() == 0; }
    public static boolean isBlank(String s) { return s == null || s.trim().length() == 0; }
}
