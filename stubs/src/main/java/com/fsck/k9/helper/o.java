// Replacement of the mail engine's empty-text check under a short name, written from the app's calls.
package com.fsck.k9.helper;

public class o {
    /** Whether the text is null or empty. */
    public static boolean jZ(String s) { return s == null || s.length() == 0; }
}
