// Replacement of the mail engine's MessageTextHelper, written from the app's calls: the HTML head and foot wrapped around a body fragment.
package com.fsck.k9.helper;

public class MessageTextHelper {
    public static String prefix() { return "<html><head><meta name=\"viewport\" content=\"width=device-width\"/><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/></head><body>"; }
    public static String suffix() { return "</body></html>"; }
}
