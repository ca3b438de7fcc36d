// Replacement of the mail engine's HTML frame under a short name, written from the app's calls: the head and foot wrapped around a body fragment.
package com.fsck.k9.helper;

public class f {
    public static String b() { return "<html><head><meta name=\"viewport\" content=\"width=device-width\"/><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/></head><body>"; }
    public static String a() { return "</body></html>"; }
}
