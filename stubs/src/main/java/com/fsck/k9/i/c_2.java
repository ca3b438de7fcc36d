// Replacement of the mail engine's controller under a short name, written from the app's calls: the same engine as MessagingController.
package com.fsck.k9.i;

import android.app.Application;

import com.fsck.k9.Account;
import com.fsck.k9.controller.MessagingController;
import com.fsck.k9.controller.MessagingListener;
import com.fsck.k9.mail.Folder;
import com.fsck.k9.mail.Message;
import com.fsck.k9.mail.MessagingException;

public class c_2 extends MessagingController {
    private static c_2 instance;
    private c_2(Application app) { super(app); }

    public static synchronized c_2 a(Application app) {
        if (instance == null) instance = new c_2(app);
        MessagingController.getInstance(app);
        return instance;
    }

    public void a(MessagingListener l) { addListener(l); }
    public void d(MessagingListener l) { removeListener(l); }
    /** Whether messages of the account can be moved on the server. */
    public boolean a(Account account) { return isMoveCapable(account); }
    /** Tells the listener the folder's unread count (folderStatusChanged), in the background. */
    public void a(final Account account, final String folder, final MessagingListener l) {
        run("getFolderUnreadMessageCount", new Runnable() { public void run() {
            try {
                int unread = account.getLocalStore().getFolder(folder).countUnread();
                for (MessagingListener each : all(l)) each.folderStatusChanged(account, folder, unread);
            } catch (MessagingException e) {
                android.util.Log.w("MessagingController", "Unread count of " + folder + " failed", e);
            }
        }});
    }
    public void a(Account account, String folder, MessagingListener l, Folder remote) { synchronizeMailbox(account, folder, l, remote); }
    /** Synchronises the folder with the server. */
    public void b(Account account, String folder, MessagingListener l) { synchronizeMailbox(account, folder, l, null); }
    /** Lists the folders, refreshing them from the server when asked. */
    public void b(Account account, boolean refreshRemote, MessagingListener l) { listFolders(account, refreshRemote, l); }
    public Message b(Account account, String folder, String uid) throws MessagingException { return loadMessage(account, folder, uid); }
    /** Lists the stored messages of the folder. */
    public void c(Account account, String folder, MessagingListener l) { listLocalMessages(account, folder, l); }
    /** Shows one more page of the folder (the list's load-more). */
    public void d(Account account, String folder, MessagingListener l) { loadMoreMessages(account, folder, l); }
    /** Checks the outgoing server's login. */
    public void d(Account account, MessagingListener l) throws MessagingException { checkOutgoingSettings(account, l); }
}
