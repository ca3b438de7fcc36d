// Replacement of the mail engine's Flag, written from the app's calls: message flags, the X_ ones local to the engine.
package com.fsck.k9.mail;

public enum Flag {
    DELETED, SEEN, ANSWERED, FLAGGED, DRAFT, RECENT,
    X_DESTROYED, X_DOWNLOADED_FULL, X_DOWNLOADED_PARTIAL, X_SEARCHED, X_UNDEFINE
}
