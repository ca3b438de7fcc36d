// Replacement of the mail engine's Store, written from the app's calls: the local store in SQLite, remote stores through javax.mail.
package com.fsck.k9.mail;

import android.app.Application;

import com.fsck.k9.Account;
import com.fsck.k9.mail.store.ImapStore;
import com.fsck.k9.mail.store.LocalStore;
import com.fsck.k9.mail.store.RemoteStore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class Store {
    private static final Map<String, LocalStore> LOCAL = new HashMap<String, LocalStore>();
    private static final Map<String, Store> REMOTE = new HashMap<String, Store>();

    protected final Account mAccount;
    protected Store(Account account) { mAccount = account; }

    public static synchronized LocalStore getLocalInstance(Account account, Application application) throws MessagingException {
        LocalStore s = LOCAL.get(account.getUuid());
        if (s == null || !s.isFor(application)) {
            s = new LocalStore(account, application);
            LOCAL.put(account.getUuid(), s);
        }
        return s;
    }

    /** The store the account's store URI names (IMAP or POP3). */
    public static synchronized Store getRemoteInstance(Account account) throws MessagingException {
        String uri = account.getStoreUri();
        if (uri == null) throw new MessagingException("Account has no store URI");
        String key = account.getUuid() + "|" + uri;
        Store s = REMOTE.get(key);
        if (s == null) {
            // In this stub, any store URI not starting with "imap" gives a RemoteStore, where the
            // engine throws a MessagingException for a scheme it does not know.
            s = uri.toLowerCase().startsWith("imap") ? new ImapStore(account, uri) : new RemoteStore(account, uri);
            REMOTE.put(key, s);
        }
        return s;
    }

    public static synchronized void removeLocalInstance(Account account) {
        LOCAL.remove(account.getUuid());
    }

    public abstract Folder getFolder(String name);
    public abstract List<? extends Folder> getPersonalNamespaces(boolean forceListAll) throws MessagingException;
    public abstract void checkSettings() throws MessagingException;
    public Account getAccount() { return mAccount; }
}
