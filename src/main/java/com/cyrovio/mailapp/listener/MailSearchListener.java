package com.cyrovio.mailapp.listener;

import com.fsck.k9.Account;

/**
 * Listener of the search screens: the message-list callbacks plus the results of a server
 * search and the unread red point of the navigation. Each does nothing unless overridden.
 */
public class MailSearchListener extends MailListener {
    public void synchronizeMailboxFinishedBySearch(Account account, String folder, int totalMessagesInMailbox,
                                                   int numNewMessages) { }

    public void synchronizeMailboxFailedBySearch(Account account, String folder, String message, Exception e) { }

    /** Whether the navigation should show its unread red point. */
    public void onStatusChangedForRedpoint(boolean hasRedpoint) { }
}
