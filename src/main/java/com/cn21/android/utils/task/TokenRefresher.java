/*
 * Loads an account by uuid when constructed; refreshToken then runs a background task that asks
 * the server for a new API token and saves it on the account.
 */
package com.cn21.android.utils.task;

import android.content.Context;

import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mailapp.mailapi.MailApiClient;
import com.fsck.k9.Account;
import com.fsck.k9.Preferences;
import app.task.BackgroundTask;

import java.io.IOException;
import java.util.concurrent.CancellationException;

/**
 * 刷新账号的 Token 并保存
 *
 */
public class TokenRefresher {
    private Context context;
    private Account account;
    
    public TokenRefresher(Context context, String accountUuid) {
        this.context = context;
        // An unknown uuid leaves account null, and the task then does nothing.
        this.account = Preferences.getPreferences(context).getAccount(accountUuid);
    }
    
    public void refreshToken() {
        new TokenRefreshTask().execute();
    }
    
    private class TokenRefreshTask extends BackgroundTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            if (account == null) return null;
            try {
                MailApiClient mailApiClient = MailApiClient.forAccount(account.getEmail(), CommonUtils.getAccountUserName(account));
                String apiToken = mailApiClient.refreshToken();
                // The token is kept only when non-null and the account is not inactive; saving
                // writes it through the account's preferences.
                if (apiToken != null && !AccountUtils.isAccountInactive(account)) {
                    account.setAccountToken(apiToken);
                    account.save(Preferences.getPreferences(context));
                }
            } catch (CancellationException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
        
    }
}
