/*
 * Provides one lazily created shared instance through getInstance, exposing syncAccount, which
 * takes a context, an account and background and force flags.
 */
package com.cn21.android.utils.task;

import android.content.Context;

import com.fsck.k9.Account;

public class MailSyncScheduler {
    
    private static MailSyncScheduler instance;
    
    private MailSyncScheduler() {}
    
    public static MailSyncScheduler getInstance() {
        if (instance == null) instance = new MailSyncScheduler();
        return instance;
    }
    
    public void syncAccount(Context context, Account account, boolean background, boolean force) {
    }
}
