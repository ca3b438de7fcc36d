// Replacement of the mail engine's searchable-folder constants under a short name, written from the app's calls.
package com.fsck.k9;

public final class e {
    public static final Account.e_2 ALL = Account.e_2.ALL;
    private e() { }
}
