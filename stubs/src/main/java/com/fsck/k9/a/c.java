// Replacement of the mail engine's controller under a short name, written from the app's calls: the same engine as MessagingController.
package com.fsck.k9.a;

import android.app.Application;

import com.fsck.k9.Account;
import com.fsck.k9.controller.MessagingController;
import com.fsck.k9.controller.MessagingListener;
import com.fsck.k9.mail.Folder;

public class c extends MessagingController {
    private static c instance;
    private c(Application app) { super(app); }

    public static synchronized c a(Application app) {
        if (instance == null) instance = new c(app);
        MessagingController.getInstance(app);
        return instance;
    }
    public static c c(Application app) { return a(app); }

    public void a(MessagingListener l) { addListener(l); }
    public void c(MessagingListener l) { removeListener(l); }
    public void a(Account account, String folder, MessagingListener l, Folder remote) { synchronizeMailbox(account, folder, l, remote); }
    /** Lists the folders, refreshing them from the server when asked. */
    public void b(Account account, boolean refreshRemote, MessagingListener l) { listFolders(account, refreshRemote, l); }
}
