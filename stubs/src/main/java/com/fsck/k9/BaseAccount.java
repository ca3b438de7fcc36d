// Replacement of the mail engine's BaseAccount, written from the app's calls: what an entry of the account list shows.
package com.fsck.k9;

public interface BaseAccount {
    /** Description shown for the account. */
    String getDescription();
    /** Email address. */
    String getEmail();
    /** Identifier (the UUID for real accounts). */
    String getUuid();
}
