// Replacement of the mail engine's MessageTextHelper, written from the app's calls: the frame of an empty message body.
package com.fsck.k9.helper;

public class MessageTextHelper {
    public static String prefix() { return f.b(); }
    public static String suffix() { return f.a(); }
}
