// Replacement of the mail engine's remote store, written for the app's sync, check and fetch calls: IMAP and POP3 through javax.mail.
package com.fsck.k9.mail.store;

import com.fsck.k9.Account;
import com.fsck.k9.mail.AuthenticationFailedException;
import com.fsck.k9.mail.Folder;
import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.mail.Store;

import java.util.ArrayList;
import java.util.List;

import javax.mail.Session;

public class RemoteStore extends Store {
    public static final int TIMEOUT = 30000;
    protected final ServerUri server;
    private javax.mail.Store store;

    public RemoteStore(Account account, String uri) throws MessagingException {
        super(account);
        server = new ServerUri(uri);
    }

    public boolean isImap() { return server.scheme.equals("imap"); }

    /** The connected javax.mail store, connecting when needed. */
    public synchronized javax.mail.Store connect() throws MessagingException {
        try {
            if (store != null && store.isConnected()) return store;
            Session session = Session.getInstance(server.properties(TIMEOUT, "store", new com.fsck.k9.mail.transport.imap.ImapSettings(mAccount, server)));
            store = session.getStore(server.protocol());
            store.connect(server.host, server.port, server.user, server.password);
            return store;
        } catch (javax.mail.AuthenticationFailedException e) {
            store = null;
            throw new AuthenticationFailedException(e.getMessage() == null ? "Authentication failed" : e.getMessage(), e);
        } catch (javax.mail.MessagingException e) {
            store = null;
            throw new MessagingException("Unable to connect to " + server.host + ": " + e.getMessage(), e);
        }
    }

    public synchronized void disconnect() {
        try { if (store != null) store.close(); } catch (javax.mail.MessagingException ignored) { }
        store = null;
    }

    public void checkSettings() throws MessagingException {
        disconnect();
        connect();
        try { connect().getDefaultFolder(); } catch (javax.mail.MessagingException e) { throw new MessagingException(e.getMessage(), e); }
        finally { disconnect(); }
    }

    public RemoteFolder getFolder(String name) { return new RemoteFolder(this, name); }

    public List<RemoteFolder> getPersonalNamespaces(boolean forceListAll) throws MessagingException {
        List<RemoteFolder> out = new ArrayList<RemoteFolder>();
        try {
            javax.mail.Store s = connect();
            if (!isImap()) { out.add(getFolder("INBOX")); return out; }
            for (javax.mail.Folder f : s.getDefaultFolder().list("*")) {
                if ((f.getType() & javax.mail.Folder.HOLDS_MESSAGES) != 0) out.add(getFolder(f.getFullName()));
            }
        } catch (javax.mail.MessagingException e) { throw new MessagingException("Unable to list folders: " + e.getMessage(), e); }
        return out;
    }
}
