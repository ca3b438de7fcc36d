// Replacement of the mail engine's ImapStore, written from the app's calls: the IMAP store, with raw connections for the app's pool.
package com.fsck.k9.mail.store;

import com.fsck.k9.Account;
import com.fsck.k9.mail.MessagingException;

import com.sun.mail.iap.Response;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.protocol.IMAPProtocol;

public class ImapStore extends RemoteStore {
    public ImapStore(Account account, String uri) throws MessagingException { super(account, uri); }

    /** A connection that runs plain IMAP commands. */
    public class ImapConnection {
        private IMAPFolder inbox;

        /** Runs one command (such as NOOP) and fails unless the server answers OK. */
        public void executeSimpleCommand(final String command) throws java.io.IOException, MessagingException {
            try {
                synchronized (this) {
                    if (inbox == null || !inbox.isOpen()) {
                        inbox = (IMAPFolder) connect().getFolder("INBOX");
                        inbox.open(javax.mail.Folder.READ_ONLY);
                    }
                }
                inbox.doCommand(new IMAPFolder.ProtocolCommand() {
                    public Object doCommand(IMAPProtocol p) throws com.sun.mail.iap.ProtocolException {
                        Response[] r = p.command(command, null);
                        p.notifyResponseHandlers(r);
                        p.handleResult(r[r.length - 1]);
                        return null;
                    }
                });
            } catch (javax.mail.MessagingException e) {
                throw new MessagingException(command + " failed: " + e.getMessage(), e);
            }
        }

        public synchronized void close() {
            try { if (inbox != null && inbox.isOpen()) inbox.close(false); } catch (javax.mail.MessagingException ignored) { }
            inbox = null;
        }
    }

    public ImapConnection getConnection() { return new ImapConnection(); }
}
