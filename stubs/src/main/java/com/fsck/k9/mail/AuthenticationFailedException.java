// Replacement of the mail engine's AuthenticationFailedException, written from the app's calls.
package com.fsck.k9.mail;

public class AuthenticationFailedException extends MessagingException {
    public AuthenticationFailedException(String message) { super(message); }
    public AuthenticationFailedException(String message, Throwable cause) { super(message, cause); }
}
