package com.cn21.android.utils.task;

import android.content.Context;

import app.task.BackgroundTask;

import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.mailapi.MailApiClient;
import com.cn21.android.utils.CommonUtils;
import com.fsck.k9.Account;
import com.fsck.k9.Preferences;

public class AccountApiLoader {
    
    private Context context;
    private Account account;

    public AccountApiLoader(Context context, String accountId) {
        this.context = context;
        // The background task returns at once when this lookup gives null.
        this.account = Preferences.getPreferences(context).getAccount(accountId);
    }

    /**
     * Each call builds and runs a new task. Nothing registers it for cancellation.
     */
    public void start() {
        LoadApiTask task = new LoadApiTask();
        task.execute();
    }
    
    /**
     * Loads the legacy flag from the mail API in the background.
     */
    private class LoadApiTask extends BackgroundTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            if (account == null) {
                return null;
            }
            try {
                MailApiClient mailApiClient = MailApiClient.create(
                    CommonUtils.getApiAccount(context, account.getEmail()),
                    CommonUtils.getApiToken(account));
                // A static shared across the app is written from the background thread. On any
                // exception the previous value stays and only a stack trace is printed.
                Mail189App.legacyFlag = mailApiClient.getLegacyFlag();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

    }
}
