/*
 * Receives the fingerprint registration query result and reposts it to the UI thread as an
 * AccountResultRunnable, carrying the startup runnable and the account to open.
 */
package com.cyrovio.mailapp.activity;

import com.fsck.k9.Account;

class AccountCallback implements EAccountHelper.ResultCallback {

    final Account account;
    final StartupCheckRunnable startupCheck;

    AccountCallback(StartupCheckRunnable startupCheck, Account account) {
        this.startupCheck = startupCheck;
        this.account = account;
    }

    @Override
    public void onResult(int resultCode) {
        startupCheck.mainActivity
                .runOnUiThread(new AccountResultRunnable(this, resultCode));
    }
}
