// Replacement of the mail engine's MessageController, written from the app's calls: the same engine as MessagingController under the names the newer screens call, plus drafts and part progress.
package com.fsck.k9.controller;

import android.app.Application;
import android.content.Context;

import com.cn21.android.k9ext.fetch.FetchInfo;
import com.cn21.android.k9ext.fetch.PartFetchProgress;
import com.fsck.k9.Account;
import com.fsck.k9.mail.Flag;
import com.fsck.k9.mail.Message;
import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.mail.Part;
import com.fsck.k9.mail.store.LocalStore.LocalFolder;
import com.fsck.k9.mail.store.LocalStore.LocalMessage;

import java.util.Collections;

public class MessageController extends MessagingController {
    private static MessageController instance;

    private MessageController(Application app) { super(app); }

    public static synchronized MessageController getInstance(Context context) {
        Application app = (Application) context.getApplicationContext();
        if (instance == null) instance = new MessageController(app);
        MessagingController.getInstance(context);
        return instance;
    }

    public boolean fetchPart(Account account, Message message, Part part) { return startPartFetch(account, message, part); }
    public boolean requestAttachment(Account account, Message message, Part part) { return startPartFetch(account, message, part); }
    public boolean startAttachmentLoad(Account account, Message message, Part part) { return startPartFetch(account, message, part); }
    public boolean cancelFetchPart(Account account, Message message, Part part) { return cancelPartFetch(account, message, part); }
    public boolean cancelAttachmentLoad(Account account, Message message, Part part) { return cancelPartFetch(account, message, part); }

    public void loadMessage(Account account, String folder, String uid, MessagingListener listener) { loadMessageForView(account, folder, uid, listener); }

    /** Fetch state of a part as the e-cloud screens read it, or null. */
    public FetchInfo fetchAttachment(Account account, String folder, String uid, String partKey) {
        PartFetch pf = state(account, folder, uid, partKey);
        return pf == null ? null : plainInfo(pf);
    }

    /** Progress of a part's fetch; an idle progress when none was started. */
    public PartFetchProgress getPartFetchProgress(Account account, String folder, String uid, String partKey) {
        PartFetch pf = state(account, folder, uid, partKey);
        PartFetchProgress p = new PartFetchProgress();
        if (pf != null) { p.loadedSize = pf.downloaded; p.totalSize = pf.total; p.fetchState = pf.state; p.requestState = pf.state; }
        return p;
    }

    /** Database id of a stored message, or -1. */
    public long getMessageId(Message message) { return message instanceof LocalMessage ? ((LocalMessage) message).getId() : -1; }
    public long getDatabaseId(Message message) { return getMessageId(message); }

    /** Makes sure the part's content is stored locally, downloading the message when needed. */
    public boolean storeAttachment(Account account, Message message, Part part) {
        if (message instanceof LocalMessage && message.isSet(Flag.X_DOWNLOADED_FULL)) return false;
        return startPartFetch(account, message, part);
    }

    /** Takes the part out of the message and stores the message again. */
    public void deleteAttachmentPart(Account account, Message message, Part part) {
        if (!(part instanceof com.fsck.k9.mail.BodyPart)) return;
        com.fsck.k9.mail.Multipart parent = ((com.fsck.k9.mail.BodyPart) part).getParent();
        if (parent == null || !parent.getBodyParts().remove(part)) return;
        if (message instanceof LocalMessage) {
            try { ((LocalMessage) message).getLocalFolder().storeMessage(message, true); }
            catch (MessagingException e) { android.util.Log.e("MessageController", "deleteAttachmentPart failed", e); }
        }
    }

    /**
     * Stores the message in the drafts folder, replacing the draft with the given id (when not -1),
     * and copies it to the server's drafts folder; returns the stored draft.
     */
    public Message saveDraft(final Account account, Message message, long existingDraftId) {
        try {
            LocalFolder drafts = account.getLocalStore().getFolder(account.getDraftsFolderName());
            drafts.open(com.fsck.k9.mail.Folder.OpenMode.READ_WRITE);
            if (existingDraftId != -1) deleteDraft(account, existingDraftId);
            message.setFlag(Flag.DRAFT, true);
            message.setFlag(Flag.SEEN, true);
            message.setUid(null);
            final LocalMessage stored = drafts.storeMessage(message, true);
            if (isMoveCapable(account)) run("saveDraft", new Runnable() { public void run() { appendRemote(account, account.getDraftsFolderName(), stored); } });
            return stored;
        } catch (MessagingException e) {
            android.util.Log.e("MessageController", "saveDraft failed", e);
            return null;
        }
    }

    /** Deletes the draft with this database id, here and on the server. */
    public void deleteDraft(final Account account, final long draftId) {
        // Queued, so the UID is read after an earlier save's copy to the server has taken the server's UID.
        run("deleteDraft", new Runnable() { public void run() {
            try {
                LocalFolder drafts = account.getLocalStore().getFolder(account.getDraftsFolderName());
                for (LocalMessage m : drafts.getMessages()) if (m.getId() == draftId) deleteDraft(account, drafts.getName(), m.getUid(), null);
            } catch (MessagingException e) {
                android.util.Log.e("MessageController", "deleteDraft failed", e);
            }
        }});
    }

    /** Deletes a draft by folder and UID, here and on the server. */
    public void deleteDraft(final Account account, final String folder, final String uid, final MessagingListener listener) {
        run("deleteDraft", new Runnable() { public void run() {
            try {
                LocalFolder f = account.getLocalStore().getFolder(folder);
                LocalMessage m = f.getMessage(uid);
                f.destroyMessages(Collections.singletonList(uid));
                if (m != null) for (MessagingListener l : all(listener)) l.messageDeleted(account, folder, m);
                if (!uid.startsWith("Local") && isMoveCapable(account)) {
                    com.fsck.k9.mail.store.RemoteFolder rf = remote(account).getFolder(folder);
                    try { rf.deleteMessages(Collections.singletonList(uid)); } finally { rf.close(); }
                }
            } catch (MessagingException e) {
                android.util.Log.e("MessageController", "deleteDraft failed", e);
            }
        }});
    }

    /** Same as searchMessages, with the flag lists in the order the search screens give them. */
    public void search(String[] accountUuids, String[] folderNames, Message[] messages, int searchType, String query, String query2,
                       boolean remote, Flag[] requiredFlags, Flag[] forbiddenFlags, MessagingListener listener) {
        searchMessages(accountUuids, folderNames, messages, searchType, query, query2, remote, requiredFlags, forbiddenFlags, listener);
    }
}
