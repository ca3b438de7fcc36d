package com.cyrovio.mailapp.controller;

import com.fsck.k9.Account;
import com.fsck.k9.controller.MessagingListener;
import com.fsck.k9.mail.Message;

/**
 * The app's message-list listener: the engine's callbacks plus the ones the app's lists add.
 * Like the engine's listener, each callback does nothing unless a subclass overrides it.
 */
public class MailListener extends MessagingListener {
    public void listLocalMessagesUpdateMessage(Account account, String folder, Message message) { }

    public void listLocalMessagesRemoveMessage(Account account, String folder, Message message) { }

    /** The list may hide its pull-to-refresh indicator. */
    public void cn21HideRefreshView(Account account, String folder) { }

    /** A local search ended with this many messages. */
    public void searchLoaclMessageComplete(int messageCount) { }

    /** A request failed because there is no network. */
    public void notifyNetworkException() { }
}
