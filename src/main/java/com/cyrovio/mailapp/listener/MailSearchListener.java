package com.cyrovio.mailapp.listener;

/**
 * Listener of the search screens and the navigation: the message-list callbacks plus the unread
 * red point. Each does nothing unless overridden.
 */
public class MailSearchListener extends MailListener {
    /** Whether the navigation should show its unread red point. */
    public void onStatusChangedForRedpoint(boolean hasRedpoint) { }
}
