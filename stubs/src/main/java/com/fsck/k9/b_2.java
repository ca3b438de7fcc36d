// Replacement of the mail engine's account-list entry under its short name, written from the app's calls.
package com.fsck.k9;

public interface b_2 {
    /** Description. */
    String a();
    /** Email address. */
    String b();
    /** Identifier (the UUID for real accounts). */
    String c();
}
