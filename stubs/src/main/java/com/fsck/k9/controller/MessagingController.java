// Replacement of the mail engine's MessagingController, written from the app's calls: runs sync, list, load, move, copy, delete, send and part fetch on background threads, searches on the calling (background) thread, and reports through MessagingListener.
package com.fsck.k9.controller;

import android.app.Application;
import android.content.Context;

import com.cn21.android.k9ext.cache.AttachmentInfo;
import com.cn21.android.k9ext.cache.FetchAttachInfo;
import com.cn21.android.k9ext.factory.MailComponents;
import com.cn21.android.k9ext.fetch.FetchInfo;
import com.cn21.android.k9ext.fetch.FetchProgressInfo;
import com.fsck.k9.Account;
import com.fsck.k9.AccountStats;
import com.fsck.k9.Preferences;
import com.fsck.k9.mail.AuthenticationFailedException;
import com.fsck.k9.mail.Flag;
import com.fsck.k9.mail.Folder;
import com.fsck.k9.mail.Message;
import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.mail.Part;
import com.fsck.k9.mail.Store;
import com.fsck.k9.mail.Transport;
import com.fsck.k9.mail.internet.MimeMessage;
import com.fsck.k9.mail.store.LocalStore;
import com.fsck.k9.mail.store.LocalStore.LocalAttachmentBodyPart;
import com.fsck.k9.mail.store.LocalStore.LocalFolder;
import com.fsck.k9.mail.store.LocalStore.LocalMessage;
import com.fsck.k9.mail.store.RemoteFolder;
import com.fsck.k9.mail.store.RemoteStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class MessagingController {
    // State shared by every controller handle (MessagingController and MessageController).
    private static final Set<MessagingListener> LISTENERS = new CopyOnWriteArraySet<MessagingListener>();
    /**
     * Tasks run one at a time in the order they were submitted, with no priorities. K-9's
     * controller thread takes its queued commands by priority, so foreground commands go ahead of
     * background ones.
     */
    private static final ExecutorService COMMANDS = Executors.newSingleThreadExecutor();
    private static final ExecutorService FETCHES = Executors.newFixedThreadPool(2);
    private static final Map<String, PartFetch> FETCH_STATES = new HashMap<String, PartFetch>();
    private static final Map<String, Integer> VISIBLE_LIMITS = new HashMap<String, Integer>();
    /** Messages ("account|folder|uid") whose flag change is not on the server yet: a sync leaves their local flags alone. */
    private static final Set<String> PENDING_FLAGS = Collections.synchronizedSet(new java.util.HashSet<String>());
    private static Application application;
    private static MessagingController instance;

    /** Fetch state of one attachment part: 0 idle, 1 queued, 2 running, 3 cancelled, 4 finished, 5 failed. */
    static final class PartFetch {
        final String accountUuid, folder, uid, partKey;
        volatile int state;
        volatile long downloaded, total;
        PartFetch(String a, String f, String u, String k) { accountUuid = a; folder = f; uid = u; partKey = k; }
    }

    protected MessagingController(Application app) { if (app != null) application = app; }

    public static synchronized MessagingController getInstance(Context context) {
        Application app = (Application) context.getApplicationContext();
        if (instance == null) instance = new MessagingController(app);
        else if (app != null) application = app;
        return instance;
    }

    protected Application app() { return application; }

    // ---- listeners ----
    public void addListener(MessagingListener l) { if (l != null) LISTENERS.add(l); }
    public void removeListener(MessagingListener l) { if (l != null) LISTENERS.remove(l); }
    protected static Set<MessagingListener> all(MessagingListener extra) {
        Set<MessagingListener> s = new java.util.LinkedHashSet<MessagingListener>(LISTENERS);
        if (extra != null) s.add(extra);
        return s;
    }
    protected void run(final String name, final Runnable r) {
        COMMANDS.execute(new Runnable() {
            public void run() {
                try { r.run(); } catch (RuntimeException e) { android.util.Log.e("MessagingController", name + " failed", e); }
            }
        });
    }

    // ---- helpers ----
    protected static LocalFolder localFolder(Account account, String folder) throws MessagingException {
        LocalFolder f = account.getLocalStore().getFolder(folder);
        f.open(Folder.OpenMode.READ_WRITE);
        return f;
    }
    protected static RemoteStore remote(Account account) throws MessagingException {
        Store s = MailComponents.getInstance().getStoreFactory().createRemoteStore(account);
        if (!(s instanceof RemoteStore)) throw new MessagingException("No remote store for " + account.getEmail());
        return (RemoteStore) s;
    }
    private static boolean isLocalUid(String uid) { return uid == null || uid.startsWith("Local"); }
    private static Account accountOf(Message m) { return m.getFolder() == null ? null : m.getFolder().getAccount(); }

    // ---- folders ----
    /** Lists the folders, first updating the local list from the server when asked. */
    public void listFolders(final Account account, final boolean refreshRemote, final MessagingListener listener) {
        run("listFolders", new Runnable() { public void run() {
            for (MessagingListener l : all(listener)) l.listFoldersStarted(account);
            try {
                LocalStore ls = account.getLocalStore();
                if (refreshRemote) {
                    // A refresh here only creates local folders for the server's folders. K-9's
                    // refresh also deletes local folders that are no longer on the server, apart
                    // from the special folders.
                    for (RemoteFolder rf : remote(account).getPersonalNamespaces(false)) ls.getFolder(rf.getName()).create(Folder.FolderType.HOLDS_MESSAGES);
                }
                for (String special : new String[] {account.getInboxFolderName(), account.getOutboxFolderName(), account.getDraftsFolderName(), account.getSentFolderName(), account.getTrashFolderName()}) {
                    ls.getFolder(special).create(Folder.FolderType.HOLDS_MESSAGES);
                }
                List<LocalFolder> folders = ls.getPersonalNamespaces(false);
                for (MessagingListener l : all(listener)) l.listFolders(account, folders.toArray(new Folder[0]));
                for (MessagingListener l : all(listener)) l.listFoldersFinished(account);
            } catch (MessagingException e) {
                reportAuth(account, e);
                for (MessagingListener l : all(listener)) l.listFoldersFailed(account, e.getMessage());
            }
        }});
    }

    /** Tells the listener the folder's unread count (folderStatusChanged), in the background. */
    public void getFolderUnreadMessageCount(final Account account, final String folder, final MessagingListener l) {
        run("getFolderUnreadMessageCount", new Runnable() { public void run() {
            try {
                int unread = account.getLocalStore().getFolder(folder).countUnread();
                for (MessagingListener each : all(l)) each.folderStatusChanged(account, folder, unread);
            } catch (MessagingException e) {
                android.util.Log.w("MessagingController", "Unread count of " + folder + " failed", e);
            }
        }});
    }

    /** Checks that the account's outgoing server accepts the login (runs on the caller's thread). */
    public void checkOutgoingSettings(Account account, MessagingListener listener) throws MessagingException {
        Transport t = MailComponents.getInstance().getTransportFactory().createTransport(account);
        try { t.open(); } finally { t.close(); }
    }

    private static void reportAuth(Account account, Exception e) {
        if (e instanceof AuthenticationFailedException) {
            for (MessagingListener l : all(null)) l.notifyPassWordErrorException(account.getUuid(), (AuthenticationFailedException) e);
        }
    }

    // ---- synchronisation ----
    public void synchronizeMailbox(final Account account, final String folder, final MessagingListener listener, Folder providedRemoteFolder) {
        run("synchronizeMailbox", new Runnable() { public void run() { synchronizeMailboxSynchronous(account, folder, listener); } });
    }

    /** Brings the local folder in line with the server: new messages are downloaded, removed ones dropped, flags copied. */
    public void synchronizeMailboxSynchronous(Account account, String folder, MessagingListener listener) {
        for (MessagingListener l : all(listener)) l.synchronizeMailboxStarted(account, folder);
        for (MessagingListener l : all(listener)) l.notifyFetchingMail(account, null);
        RemoteFolder rf = null;
        try {
            LocalFolder lf = localFolder(account, folder);
            RemoteStore rs = remote(account);
            rf = rs.getFolder(folder);
            if (rs.isImap() && !rf.exists()) {
                for (MessagingListener l : all(listener)) l.synchronizeMailboxFinished(account, folder, lf.getMessageCount(), 0);
                return;
            }
            Map<String, Set<Flag>> remoteUids = rf.listUids();
            List<String> localUids = lf.getUids();
            List<String> removed = new ArrayList<String>();
            for (String uid : localUids) if (!isLocalUid(uid) && !remoteUids.containsKey(uid)) removed.add(uid);
            for (String uid : removed) {
                LocalMessage m = lf.getMessage(uid);
                lf.destroyMessages(Collections.singletonList(uid));
                for (MessagingListener l : all(listener)) l.synchronizeMailboxRemovedMessage(account, folder, m);
            }
            List<String> fresh = new ArrayList<String>();
            for (String uid : remoteUids.keySet()) if (!localUids.contains(uid)) fresh.add(uid);
            int limit = visibleLimit(account, folder);
            if (limit > 0 && fresh.size() > limit) fresh = fresh.subList(fresh.size() - limit, fresh.size());
            Collections.reverse(fresh);
            int newCount = 0, previousUnread = lf.countUnread();
            AtomicInteger unread = new AtomicInteger();
            for (String uid : fresh) {
                // Each new message is fetched whole, one at a time. K-9 fetches new messages in
                // batches, envelopes first, and downloads messages above the account's size limit
                // only partially.
                MimeMessage mm = rf.fetchMessage(uid);
                if (mm == null) continue;
                LocalMessage lm = lf.storeMessage(mm, true);
                newCount++;
                for (MessagingListener l : all(listener)) l.synchronizeMailboxNewMessage(account, folder, lm);
                if (!lm.isSet(Flag.SEEN) && folder.equals(account.getInboxFolderName()) && account.isNotifyNewMail()) {
                    unread.incrementAndGet();
                    for (MessagingListener l : all(listener)) l.notifyAccount(application, account, lm, previousUnread, unread);
                }
            }
            for (Map.Entry<String, Set<Flag>> en : remoteUids.entrySet()) {
                LocalMessage lm = lf.getMessage(en.getKey());
                if (lm == null || PENDING_FLAGS.contains(account.getUuid() + "|" + folder + "|" + en.getKey())) continue;
                for (Flag f : new Flag[] {Flag.SEEN, Flag.FLAGGED, Flag.ANSWERED}) {
                    boolean remoteSet = en.getValue().contains(f);
                    if (rs.isImap() && lm.isSet(f) != remoteSet) lm.setFlag(f, remoteSet);
                }
            }
            lf.setLastUpdate(System.currentTimeMillis());
            final int total = remoteUids.size();
            for (MessagingListener l : all(listener)) l.synchronizeMailboxFinished(account, folder, total, newCount);
        } catch (Exception e) {
            reportAuth(account, e);
            for (MessagingListener l : all(listener)) l.synchronizeMailboxFailed(account, folder, e.getMessage(), e);
        } finally {
            if (rf != null) rf.close();
            for (MessagingListener l : all(listener)) l.notifyFetchingMailCancel(account);
        }
    }

    private static synchronized int visibleLimit(Account account, String folder) {
        Integer v = VISIBLE_LIMITS.get(account.getUuid() + "|" + folder);
        return v != null ? v : account.getDisplayCount();
    }

    /** Shows more of the folder: the limit grows by one page and the folder is synchronised again. */
    public void loadMoreMessages(Account account, String folder, MessagingListener listener) {
        synchronized (MessagingController.class) {
            VISIBLE_LIMITS.put(account.getUuid() + "|" + folder, visibleLimit(account, folder) + account.getDisplayCount());
        }
        synchronizeMailbox(account, folder, listener, null);
    }

    // ---- local lists and searches ----
    public void listLocalMessages(final Account account, final String folder, final MessagingListener listener) {
        listLocalMessages(account, folder, null, 0, listener);
    }

    /** Lists the folder's messages (those matching the text when given), at most limit of them when limit > 0. */
    public void listLocalMessages(final Account account, final String folder, final String query, final int limit, final MessagingListener listener) {
        run("listLocalMessages", new Runnable() { public void run() {
            for (MessagingListener l : all(listener)) l.listLocalMessagesStarted(account, folder);
            try {
                List<Message> msgs = new ArrayList<Message>();
                for (LocalMessage m : localFolder(account, folder).query(query, null, limit)) if (!m.isSet(Flag.DELETED)) msgs.add(m);
                for (MessagingListener l : all(listener)) l.listLocalMessagesAddMessages(account, folder, msgs);
                for (MessagingListener l : all(listener)) l.listLocalMessagesFinished(account, folder);
            } catch (MessagingException e) {
                for (MessagingListener l : all(listener)) l.listLocalMessagesFailed(account, folder, e.getMessage());
            }
        }});
    }

    /** Synchronises the folder with the server. */
    public void refreshMessageList(Account account, String folder, MessagingListener listener) { synchronizeMailbox(account, folder, listener, null); }

    public void searchLocalMessages(Account account, String folder, String query, int limit, MessagingListener listener) {
        listLocalMessages(account, folder, query, limit, listener);
    }
    /**
     * Continues a search on the server: the folder's messages matching the text (searchType as in
     * searchMessages) that are not stored yet are downloaded and flagged X_SEARCHED; the end is
     * reported through synchronizeMailboxFinishedBySearch (or FailedBySearch). Runs on the
     * caller's thread: the search page sums up its results when the call returns.
     */
    public void searchLocalMessages(final Account account, final String folder, final String query, final int searchType, String extra, final MessagingListener listener) {
        new Runnable() { public void run() {
            RemoteFolder rf = null;
            try {
                LocalFolder lf = localFolder(account, folder);
                rf = remote(account).getFolder(folder);
                List<String> local = lf.getUids();
                int found = 0;
                for (String uid : rf.search(query == null ? "" : query, searchType)) {
                    if (local.contains(uid)) continue;
                    MimeMessage mm = rf.fetchMessage(uid);
                    if (mm == null) continue;
                    lf.storeMessage(mm, true).setFlag(Flag.X_SEARCHED, true);
                    found++;
                }
                for (MessagingListener l : all(listener)) l.synchronizeMailboxFinishedBySearch(account, folder, lf.getMessageCount(), found);
            } catch (MessagingException e) {
                reportAuth(account, e);
                for (MessagingListener l : all(listener)) l.synchronizeMailboxFailedBySearch(account, folder, e.getMessage(), e);
            } finally { if (rf != null) rf.close(); }
        }}.run();
    }

    /**
     * Searches the named accounts (all when null) and folders (all when null) for the text;
     * searchType 2 matches subjects only, 3 senders only, 4 recipients only, anything else all of them.
     * Runs on the caller's thread, as the server search above.
     */
    public void searchMessages(final String[] accountUuids, final String[] folderNames, final Message[] messages, final int searchType,
                               final String query, final String query2, final boolean remote, final Flag[] requiredFlags,
                               final Flag[] forbiddenFlags, final MessagingListener listener) {
        new Runnable() { public void run() {
            Set<MessagingListener> asker = listener == null ? Collections.<MessagingListener>emptySet() : Collections.singleton(listener);
            AccountStats stats = new AccountStats();
            Preferences prefs = Preferences.getPreferences(application);
            List<Account> accounts = new ArrayList<Account>();
            if (accountUuids == null) accounts.addAll(Arrays.asList(prefs.getAccounts()));
            else for (String u : accountUuids) { Account a = prefs.getAccount(u); if (a != null) accounts.add(a); }
            String text = query != null ? query : query2;
            for (Account account : accounts) {
                try {
                    List<String> folders = new ArrayList<String>();
                    if (folderNames == null) { for (LocalFolder f : account.getLocalStore().getPersonalNamespaces(false)) folders.add(f.getName()); }
                    else for (String f : folderNames) if (f != null) folders.add(f);
                    for (String folder : folders) {
                        for (MessagingListener l : asker) l.listLocalMessagesStarted(account, folder);
                        List<Message> found = new ArrayList<Message>();
                        for (LocalMessage m : localFolder(account, folder).getMessages()) {
                            if (!matches(m, searchType, text, requiredFlags, forbiddenFlags)) continue;
                            found.add(m);
                            if (!m.isSet(Flag.SEEN)) stats.unreadMessageCount++;
                            if (m.isSet(Flag.FLAGGED)) stats.flaggedMessageCount++;
                        }
                        if (!found.isEmpty()) for (MessagingListener l : asker) l.listLocalMessagesAddMessagesBySearch(account, folder, found);
                        for (MessagingListener l : asker) l.listLocalMessagesFinished(account, folder);
                    }
                } catch (MessagingException e) {
                    for (MessagingListener l : asker) l.listLocalMessagesFailed(account, null, e.getMessage());
                }
            }
            for (MessagingListener l : asker) l.searchStats(stats);
        }}.run();
    }

    /** Same as searchMessages without a second text. */
    public void searchMessages(String[] accountUuids, String[] folderNames, Message[] messages, int searchType, String query, boolean remote,
                               Flag[] requiredFlags, Flag[] forbiddenFlags, MessagingListener listener) {
        searchMessages(accountUuids, folderNames, messages, searchType, query, null, remote, requiredFlags, forbiddenFlags, listener);
    }

    private static boolean matches(Message m, int type, String text, Flag[] required, Flag[] forbidden) {
        if (m.isSet(Flag.DELETED)) return false;
        if (required != null) for (Flag f : required) if (!m.isSet(f)) return false;
        if (forbidden != null) for (Flag f : forbidden) if (m.isSet(f)) return false;
        if (text == null || text.length() == 0) return true;
        String t = text.toLowerCase();
        String from = String.valueOf(com.fsck.k9.mail.Address.toString(m.getFrom())).toLowerCase();
        String to;
        try { to = (com.fsck.k9.mail.Address.toString(m.getRecipients(Message.RecipientType.TO)) + " " + com.fsck.k9.mail.Address.toString(m.getRecipients(Message.RecipientType.CC))).toLowerCase(); }
        catch (MessagingException e) { to = ""; }
        String subject = String.valueOf(m.getSubject()).toLowerCase();
        String preview = m instanceof LocalMessage ? ((LocalMessage) m).getPreview().toLowerCase() : "";
        switch (type) {
            case 2: return subject.contains(t);
            case 3: return from.contains(t);
            case 4: return to.contains(t);
            default: return from.contains(t) || to.contains(t) || subject.contains(t) || preview.contains(t);
        }
    }

    // ---- viewing ----
    /** The stored message, or null. */
    public Message loadMessage(Account account, String folder, String uid) throws MessagingException {
        return localFolder(account, folder).getMessage(uid);
    }

    public void loadMessageForView(final Account account, final String folder, final String uid, final MessagingListener listener) {
        run("loadMessageForView", new Runnable() { public void run() { loadForView(account, folder, uid, listener, false); } });
    }
    public void loadMessageForViewRemote(final Account account, final String folder, final String uid, final MessagingListener listener) {
        run("loadMessageForViewRemote", new Runnable() { public void run() { loadForView(account, folder, uid, listener, true); } });
    }

    private void loadForView(Account account, String folder, String uid, MessagingListener listener, boolean forceRemote) {
        for (MessagingListener l : all(listener)) l.loadMessageForViewStarted(account, folder, uid);
        try {
            LocalFolder lf = localFolder(account, folder);
            LocalMessage m = lf.getMessage(uid);
            if (m != null) for (MessagingListener l : all(listener)) l.loadMessageForViewHeadersAvailable(account, folder, uid, m);
            if ((m == null || forceRemote || !m.isSet(Flag.X_DOWNLOADED_FULL)) && !isLocalUid(uid)) {
                RemoteFolder rf = remote(account).getFolder(folder);
                try {
                    MimeMessage mm = rf.fetchMessage(uid);
                    if (mm != null) m = lf.storeMessage(mm, true);
                } finally { rf.close(); }
            }
            if (m == null) throw new MessagingException("Message " + uid + " not found in " + folder);
            m.loadBody();
            if (!m.isSet(Flag.SEEN)) {
                m.setFlag(Flag.SEEN, true);
                pushFlag(account, folder, Collections.singletonList(uid), Flag.SEEN, true);
            }
            for (MessagingListener l : all(listener)) l.loadMessageForViewBodyAvailable(account, folder, uid, m);
            for (MessagingListener l : all(listener)) l.loadMessageForViewFinished(account, folder, uid, m);
        } catch (Exception e) {
            reportAuth(account, e);
            for (MessagingListener l : all(listener)) l.loadMessageForViewFailed(account, folder, uid, e);
        }
    }

    // ---- flags ----
    public void setFlag(final Account account, final String folder, final Message[] messages, final Flag flag, final boolean value, MessagingListener listener) {
        try {
            localFolder(account, folder).setFlags(messages, new Flag[] {flag}, value);
            List<String> uids = new ArrayList<String>();
            for (Message m : messages) { m.setFlag(flag, value); if (!isLocalUid(m.getUid())) uids.add(m.getUid()); }
            if (!uids.isEmpty()) pushFlag(account, folder, uids, flag, value);
        } catch (MessagingException e) {
            android.util.Log.e("MessagingController", "setFlag failed", e);
        }
    }

    /** Sets the flag on messages that may belong to several folders and accounts. */
    public void setFlag(Message[] messages, Flag flag, boolean value, MessagingListener listener) {
        for (Message m : messages) {
            Account a = accountOf(m);
            if (a != null) setFlag(a, m.getFolder().getName(), new Message[] {m}, flag, value, listener);
        }
    }

    /**
     * A push that fails is logged and then dropped, and is never tried again, so the server keeps
     * its old flag until a later change. K-9 records each flag change as a pending command in the
     * local store and retries it until it reaches the server.
     */
    private void pushFlag(final Account account, final String folder, final List<String> uids, final Flag flag, final boolean value) {
        for (String uid : uids) PENDING_FLAGS.add(account.getUuid() + "|" + folder + "|" + uid);
        run("pushFlag", new Runnable() { public void run() {
            RemoteFolder rf = null;
            try { rf = remote(account).getFolder(folder); rf.setFlags(uids, new Flag[] {flag}, value); }
            catch (MessagingException e) { android.util.Log.w("MessagingController", "Flag not sent to server: " + e.getMessage()); }
            finally {
                if (rf != null) rf.close();
                for (String uid : uids) PENDING_FLAGS.remove(account.getUuid() + "|" + folder + "|" + uid);
            }
        }});
    }

    // ---- move, copy, delete ----
    public boolean isMoveCapable(Account account) {
        // Only a store URI that starts with "imap" counts as move capable in this stub. K-9 asks
        // the local and remote stores instead of reading the URI.
        String uri = account.getStoreUri();
        return uri != null && uri.toLowerCase().startsWith("imap");
    }
    public boolean isMoveCapable(Message message) { return !isLocalUid(message.getUid()); }

    public void moveMessage(Account account, String folder, Message message, String destFolder, MessagingListener listener) {
        moveOrCopy(account, folder, new Message[] {message}, destFolder, false, listener);
    }
    public void moveMessages(Account account, String folder, Message[] messages, String destFolder, MessagingListener listener) {
        moveOrCopy(account, folder, messages, destFolder, false, listener);
    }
    public void copyMessage(Account account, String folder, Message message, String destFolder, MessagingListener listener) {
        moveOrCopy(account, folder, new Message[] {message}, destFolder, true, listener);
    }

    private void moveOrCopy(final Account account, final String folder, final Message[] messages, final String dest, final boolean copy, final MessagingListener listener) {
        if (folder == null || folder.equals(dest)) return;
        run(copy ? "copyMessages" : "moveMessages", new Runnable() { public void run() {
            try {
                LocalFolder src = localFolder(account, folder), dst = localFolder(account, dest);
                List<String> remoteUids = new ArrayList<String>();
                for (Message m : messages) if (!isLocalUid(m.getUid())) remoteUids.add(m.getUid());
                List<LocalMessage> moved = src.moveMessages(Arrays.asList(messages), dst, copy);
                if (!copy) for (Message m : messages) for (MessagingListener l : all(listener)) l.messageDeleted(account, folder, m);
                if (!remoteUids.isEmpty() && isMoveCapable(account)) {
                    RemoteFolder rf = remote(account).getFolder(folder);
                    try { rf.copyMessages(remoteUids, dest, !copy); } finally { rf.close(); }
                }
                for (LocalMessage m : moved) for (MessagingListener l : all(listener)) l.synchronizeMailboxNewMessage(account, dest, m);
            } catch (MessagingException e) {
                reportAuth(account, e);
                for (MessagingListener l : all(listener)) l.synchronizeMailboxFailed(account, folder, e.getMessage(), e);
            }
        }});
    }

    /** Moves the messages to the trash; messages already in the trash are deleted for good. */
    public void deleteMessages(Message[] messages, MessagingListener listener) {
        for (final Message m : messages) {
            final Account account = accountOf(m);
            if (account == null) continue;
            final String folder = m.getFolder().getName();
            if (!folder.equals(account.getTrashFolderName())) {
                moveOrCopy(account, folder, new Message[] {m}, account.getTrashFolderName(), false, listener);
                continue;
            }
            final MessagingListener ls = listener;
            run("deleteMessage", new Runnable() { public void run() {
                try {
                    localFolder(account, folder).destroyMessages(Collections.singletonList(m.getUid()));
                    for (MessagingListener l : all(ls)) l.messageDeleted(account, folder, m);
                    if (!isLocalUid(m.getUid())) {
                        RemoteFolder rf = remote(account).getFolder(folder);
                        try { rf.deleteMessages(Collections.singletonList(m.getUid())); } finally { rf.close(); }
                    }
                } catch (MessagingException e) {
                    for (MessagingListener l : all(ls)) l.synchronizeMailboxFailed(account, folder, e.getMessage(), e);
                }
            }});
        }
    }

    /** Removes every stored message of the account. */
    public void clear(final Account account, final MessagingListener listener) {
        run("clear", new Runnable() { public void run() {
            try {
                for (LocalFolder f : account.getLocalStore().getPersonalNamespaces(false)) f.destroyMessages(f.getUids());
            } catch (MessagingException e) {
                android.util.Log.e("MessagingController", "clear failed", e);
            }
        }});
    }

    /** Drops the account's local store and loads folders and inbox again from the server. */
    public void recreate(final Account account, final MessagingListener listener) {
        run("recreate", new Runnable() { public void run() {
            try { account.getLocalStore().delete(); } catch (MessagingException e) { android.util.Log.e("MessagingController", "recreate failed", e); }
        }});
        listFolders(account, true, listener);
        synchronizeMailbox(account, account.getInboxFolderName(), listener, null);
    }

    // ---- sending ----
    /** Puts the message in the outbox and sends everything waiting there. */
    public void sendMessage(final Account account, final Message message, final MessagingListener listener) {
        try {
            message.setFlag(Flag.SEEN, true);
            localFolder(account, account.getOutboxFolderName()).storeMessage(message, true);
        } catch (MessagingException e) {
            for (MessagingListener l : all(listener)) l.notifySendFailed(account, e, message.getSubject());
            return;
        }
        for (MessagingListener l : all(listener)) l.notifyWhileSendingAdd(account);
        sendPendingMessages(account, listener);
    }

    public void sendPendingMessages(final Account account, final MessagingListener listener) {
        run("sendPendingMessages", new Runnable() { public void run() { sendPendingMessagesSynchronous(account, listener); } });
    }

    public void sendPendingMessagesSynchronous(Account account, MessagingListener listener) {
        for (MessagingListener l : all(listener)) l.sendPendingMessagesStarted(account);
        boolean failed = false;
        try {
            LocalFolder outbox = localFolder(account, account.getOutboxFolderName());
            List<LocalMessage> pending = outbox.getMessages();
            for (MessagingListener l : all(listener)) l.notifyWhileSending(account, 0);
            Transport transport = MailComponents.getInstance().getTransportFactory().createTransport(account);
            try {
                for (LocalMessage m : pending) {
                    com.cn21.android.k9ext.MailApp.maxRetries++;
                    try {
                        m.loadBody();
                        transport.sendMessage(m);
                        LocalFolder sent = localFolder(account, account.getSentFolderName());
                        outbox.moveMessages(Collections.singletonList(m), sent, false);
                        LocalMessage stored = sent.getMessage(m.getUid());
                        if (isMoveCapable(account) && stored != null) appendRemote(account, account.getSentFolderName(), stored);
                        for (MessagingListener l : all(listener)) l.sendMessageSucc(account);
                    } catch (MessagingException | RuntimeException e) {
                        failed = true;
                        reportAuth(account, e);
                        for (MessagingListener l : all(listener)) l.notifySendFailed(account, e, m.getSubject());
                    }
                    for (MessagingListener l : all(listener)) l.notifyWhileSending(account, 100 * (pending.indexOf(m) + 1) / pending.size());
                }
            } finally { transport.close(); }
        } catch (MessagingException e) {
            failed = true;
            for (MessagingListener l : all(listener)) l.notifySendFailed(account, e, null);
        }
        for (MessagingListener l : all(listener)) l.notifyWhileSendingDone(account);
        for (MessagingListener l : all(listener)) { if (failed) l.sendPendingMessagesFailed(account); else l.sendPendingMessagesCompleted(account); }
    }

    protected static void appendRemote(Account account, String folder, LocalMessage m) {
        RemoteFolder rf = null;
        try {
            m.loadBody();
            rf = remote(account).getFolder(folder);
            String uid = m.getUid();
            rf.appendMessages(new Message[] {m});
            // The local copy takes the server copy's UID, so deleting it deletes the server copy too.
            if (!uid.equals(m.getUid())) m.getLocalFolder().changeUid(uid, m.getUid());
        } catch (MessagingException e) {
            android.util.Log.w("MessagingController", "Copy to server folder failed: " + e.getMessage());
        } finally { if (rf != null) rf.close(); }
    }

    // ---- attachments ----
    /** Key of a part within its message: the attachment id of stored attachments. */
    public String getPartKey(Part part) {
        if (part instanceof LocalAttachmentBodyPart) return String.valueOf(((LocalAttachmentBodyPart) part).getAttachmentId());
        try {
            String cid = part.getContentId();
            if (cid != null) return cid;
            return Integer.toHexString((String.valueOf(part.getContentType()) + part.getDisposition()).hashCode());
        } catch (MessagingException e) { return String.valueOf(part.hashCode()); }
    }
    public static String getCacheKey(LocalAttachmentBodyPart part) { return String.valueOf(part.getAttachmentId()); }

    private static String key(String account, String folder, String uid, String partKey) { return account + "|" + folder + "|" + uid + "|" + partKey; }

    private PartFetch fetchOf(Account account, String folder, String uid, String partKey, boolean create) {
        synchronized (FETCH_STATES) {
            String k = key(account.getUuid(), folder, uid, partKey);
            PartFetch p = FETCH_STATES.get(k);
            if (p == null && create) { p = new PartFetch(account.getUuid(), folder, uid, partKey); FETCH_STATES.put(k, p); }
            return p;
        }
    }

    /**
     * Starts downloading the part (by fetching the whole message again); false when it is already
     * being fetched or the message is not on a server.
     */
    public boolean startPartFetch(final Account account, final Message message, final Part part) {
        if (message.getFolder() == null || isLocalUid(message.getUid())) return false;
        final String folder = message.getFolder().getName();
        final PartFetch pf = fetchOf(account, folder, message.getUid(), getPartKey(part), true);
        if (pf.state == 1 || pf.state == 2) return false;
        pf.state = 1;
        pf.downloaded = 0;
        try { pf.total = part instanceof com.fsck.k9.mail.internet.MimeBodyPart ? ((com.fsck.k9.mail.internet.MimeBodyPart) part).getSize() : part.getSize(); } catch (RuntimeException e) { pf.total = 0; }
        FETCHES.execute(new Runnable() { public void run() {
            if (pf.state == 3) return;
            pf.state = 2;
            for (MessagingListener l : all(null)) { firePartStart(l, message, part, pf); l.loadAttachmentStarted(account, message, part, null, true); }
            RemoteFolder rf = null;
            try {
                rf = remote(account).getFolder(folder);
                MimeMessage mm = rf.fetchMessage(message.getUid());
                if (mm == null) throw new MessagingException("Message no longer on the server");
                if (pf.state == 3) return;
                localFolder(account, folder).storeMessage(mm, true);
                pf.downloaded = pf.total;
                pf.state = 4;
                for (MessagingListener l : all(null)) { l.loadAttachmentFinished(account, message, part, null); firePartStop(l, message, part, pf, null); }
            } catch (MessagingException e) {
                pf.state = 5;
                reportAuth(account, e);
                for (MessagingListener l : all(null)) { l.loadAttachmentFailed(account, message, part, null, e.getMessage()); firePartStop(l, message, part, pf, e); }
            } finally { if (rf != null) rf.close(); }
        }});
        return true;
    }

    /** Stops a queued or running fetch; false when none runs. */
    public boolean cancelPartFetch(Account account, Message message, Part part) {
        if (message.getFolder() == null) return false;
        PartFetch pf = fetchOf(account, message.getFolder().getName(), message.getUid(), getPartKey(part), false);
        if (pf == null || (pf.state != 1 && pf.state != 2)) return false;
        pf.state = 3;
        for (MessagingListener l : all(null)) firePartStop(l, message, part, pf, new java.util.concurrent.CancellationException("cancelled"));
        return true;
    }

    private static void fill(com.cn21.android.k9ext.cache.AttachmentInfo ai, PartFetch pf) {
        ai.messageUid = pf.uid; ai.storeData = pf.partKey; ai.size = pf.total; ai.fetched = pf.downloaded;
        ai.state = pf.state; ai.status = pf.state == 4 ? 2 : pf.state == 2 || pf.state == 1 ? 1 : pf.state == 3 ? 3 : 0; ai.done = pf.state == 4;
    }
    static AttachmentInfo cacheInfo(PartFetch pf) { AttachmentInfo a = new AttachmentInfo(); fill(a, pf); return a; }
    static com.cn21.android.k9ext.fetch.AttachmentInfo fetchInfo(PartFetch pf) { com.cn21.android.k9ext.fetch.AttachmentInfo a = new com.cn21.android.k9ext.fetch.AttachmentInfo(); fill(a, pf); return a; }
    static FetchInfo plainInfo(PartFetch pf) { FetchInfo a = new FetchInfo(); fill(a, pf); return a; }
    static FetchAttachInfo attachInfo(PartFetch pf) {
        FetchAttachInfo f = new FetchAttachInfo();
        f.messageUid = pf.uid; f.partKey = pf.partKey; f.downloadedSize = pf.downloaded; f.totalSize = pf.total; f.state = pf.state;
        return f;
    }
    static FetchProgressInfo progressInfo(PartFetch pf) {
        FetchProgressInfo f = new FetchProgressInfo();
        f.mUid = pf.uid; f.partKey = pf.partKey; f.downloadedSize = pf.downloaded; f.totalSize = pf.total; f.state = pf.state;
        return f;
    }
    private static void firePartStart(MessagingListener l, Message m, Part p, PartFetch pf) {
        l.onPartFetchStart(m, p, cacheInfo(pf));
        l.onPartFetchStart(m, p, fetchInfo(pf));
        l.onPartFetchStart(m, p, plainInfo(pf));
        l.onPartFetchStart(m, p, attachInfo(pf));
        l.onPartFetchStart(m, p, progressInfo(pf));
    }
    private static void firePartStop(MessagingListener l, Message m, Part p, PartFetch pf, Throwable t) {
        l.onPartFetchStopped(m, p, cacheInfo(pf), t);
        l.onPartFetchStopped(m, p, fetchInfo(pf), t);
        l.onPartFetchStopped(m, p, plainInfo(pf), t);
        l.onPartFetchStopped(m, p, attachInfo(pf), t);
        l.onPartFetchStopped(m, p, progressInfo(pf), t);
    }

    /** Progress of a part's fetch, or null when it was never started. */
    public FetchProgressInfo getFetchState(Account account, String folder, String uid, String partKey) {
        PartFetch pf = fetchOf(account, folder, uid, partKey, false);
        return pf == null ? null : progressInfo(pf);
    }
    public FetchAttachInfo getFetchAttachInfo(Account account, String folder, String uid, String partKey) {
        PartFetch pf = fetchOf(account, folder, uid, partKey, false);
        return pf == null ? null : attachInfo(pf);
    }
    /** Fetch states of the parts of the folder's messages. */
    public List<FetchAttachInfo> getFetchAttachInfos(Account account, String folder) {
        List<FetchAttachInfo> out = new ArrayList<FetchAttachInfo>();
        synchronized (FETCH_STATES) {
            for (PartFetch pf : FETCH_STATES.values()) if (pf.accountUuid.equals(account.getUuid()) && pf.folder.equals(folder)) out.add(attachInfo(pf));
        }
        return out;
    }
    protected PartFetch state(Account account, String folder, String uid, String partKey) { return fetchOf(account, folder, uid, partKey, false); }

    /** Drops the cached file of a downloaded attachment. */
    public void removeCachedAttachment(Account account, String folder, String uid, long attachmentId) {
        File f = new File(application.getCacheDir(), "attachments/" + account.getUuid() + "/" + attachmentId);
        f.delete();
        synchronized (FETCH_STATES) { FETCH_STATES.remove(key(account.getUuid(), folder, uid, String.valueOf(attachmentId))); }
    }

    // ---- notifications ----
    public void notifyAccountCancel(Context context, Account account) {
        // This only forwards the call to the listeners. K-9 also cancels the account's status bar
        // notifications here.
        for (MessagingListener l : all(null)) l.notifyAccountCancel(context, account);
    }
}
