// Replacement of the mail engine's MessagingException, written from the app's calls.
package com.fsck.k9.mail;

public class MessagingException extends Exception {
    private boolean permanentFailure;
    public MessagingException(String message) { super(message); }
    public MessagingException(String message, Throwable cause) { super(message, cause); }
    public MessagingException(String message, boolean permanent) { super(message); permanentFailure = permanent; }
    public boolean isPermanentFailure() { return permanentFailure; }
}
