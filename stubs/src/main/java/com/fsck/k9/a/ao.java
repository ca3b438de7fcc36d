// Replacement of the mail engine's list-listener type under a short name, written from the app's calls (base type of the app's list listeners).
package com.fsck.k9.a;

import com.fsck.k9.Account;
import com.fsck.k9.controller.MessagingListener;
import com.fsck.k9.mail.Message;

public class ao extends MessagingListener {
    /** A message a synchronisation stored, new or changed; list listeners show or refresh its row. */
    public void synchronizeMailboxAddOrUpdateMessage(Account account, String folder, Message message) { }

    /** The engine's report of a stored message reaches list listeners as an added or updated one. */
    @Override
    public void synchronizeMailboxNewMessage(Account account, String folder, Message message) {
        synchronizeMailboxAddOrUpdateMessage(account, folder, message);
    }
}
