// Replacement of the mail engine's compose-format constants under a short name, written from the app's calls.
package com.fsck.k9;

public final class c {
    public static final Account.MessageFormat HTML = Account.MessageFormat.HTML;
    public static final Account.MessageFormat TEXT = Account.MessageFormat.TEXT;
    private c() { }
}
