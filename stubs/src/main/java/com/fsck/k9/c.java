// Replacement of the mail engine's compose-format constants under a short name, written from the app's calls.
package com.fsck.k9;

public final class c {
    public static final Account.c_2 HTML = Account.c_2.HTML;
    public static final Account.c_2 TEXT = Account.c_2.TEXT;
    private c() { }
}
