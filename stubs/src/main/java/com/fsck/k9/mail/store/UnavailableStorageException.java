// Replacement of the mail engine's UnavailableStorageException, written from the app's calls.
package com.fsck.k9.mail.store;

import com.fsck.k9.mail.MessagingException;

public class UnavailableStorageException extends MessagingException {
    public UnavailableStorageException(String message) { super(message); }
}
