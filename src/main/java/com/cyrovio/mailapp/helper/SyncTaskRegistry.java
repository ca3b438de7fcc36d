/*
 * Keeps one pending folder sync task per account and folder pair. createSyncTask builds a task and
 * records it under that pair, removeSyncTask takes it back out, and the caller decides whether to
 * run or cancel it. Running a task synchronizes the folder's mailbox and then passes the account
 * email, the default account's email and looked-up report info to the app's cloud manager.
 */
package com.cyrovio.mailapp.helper;

import android.text.TextUtils;

import com.cyrovio.mailapp.Mail189App;
import com.cn21.android.utils.CommonUtils;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.fsck.k9.Preferences;
import com.fsck.k9.controller.MessageController;
import com.fsck.k9.controller.MessagingListener;
import com.fsck.k9.mail.Folder;

import java.util.HashMap;

public class SyncTaskRegistry {
    private HashMap<SyncKey, SyncTask> syncTasks = new HashMap<SyncKey, SyncTask>();

    public SyncTask createSyncTask(Account account, String folderName) {
        SyncKey key = new SyncKey(account, folderName);
        SyncTask syncTask = new SyncTask(account, folderName);
        // A second task for the same pair replaces the first in the map without cancelling it, so
        // an earlier task that was already handed off can still run.
        syncTasks.put(key, syncTask);
        return syncTask;
    }

    public SyncTask removeSyncTask(Account account, String folderName) {
        SyncKey key = new SyncKey(account, folderName);
        // Returns null when no task is recorded for the pair.
        SyncTask syncTask = syncTasks.remove(key);
        return syncTask;
    }

    class SyncKey {
        Account account;
        String folderName;

        public SyncKey(Account account, String folderName) {
            this.account = account;
            this.folderName = folderName;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            SyncKey syncKey = (SyncKey) o;

            if (account != null ? !account.equals(syncKey.account) : syncKey.account != null) return false;
            if (folderName != null ? !folderName.equals(syncKey.folderName) : syncKey.folderName != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Sums the two hashes, with null counting as 0, so keys that are equal by equals
            // always share a hash.
            int result = folderName != null ? folderName.hashCode() : 0;
            result = result + (account != null ? account.hashCode() : 0);
            return result;
        }
    }

    class SyncTask implements Runnable {
        Account account;
        String folderName;
        boolean cancelled = false;

        public SyncTask(Account account, String folderName) {
            this.account = account;
            this.folderName = folderName;
        }

        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            // cancel only takes effect before run starts; a sync already under way is not stopped.
            if (!cancelled) {
                MessageController.getInstance(K9.app).synchronizeMailbox(account, folderName, (MessagingListener) null, (Folder) null);
                
                // 文件夹名不为空时，同步后通知cloudManager
                try{
                	// The follow-up notification needs an account and a non-empty folder name; any
                	// exception in it, such as from a missing default account, is swallowed, so
                	// run returns normally.
                	if(account != null && !TextUtils.isEmpty(folderName)) {
                		String accoutName = account.getEmail();
            			String activountAccount = Preferences.getPreferences(K9.app).getDefaultAccount().getEmail();
            			
            			String actorTel = CommonUtils.getReportInfo(K9.app, accoutName);
            			Mail189App.cloudManager.syncAccount(accoutName, activountAccount, actorTel);
                	}
                }catch(Exception e){}                
            }

        }

        
    }
}
