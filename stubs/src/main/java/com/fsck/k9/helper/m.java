// Replacement of the mail engine's blank-text check under a short name, written from the app's calls.
package com.fsck.k9.helper;

public class m {
    /** Whether the text is null or only white space. */
    public static boolean b(String s) { return s == null || s.trim().length() == 0; }
}
