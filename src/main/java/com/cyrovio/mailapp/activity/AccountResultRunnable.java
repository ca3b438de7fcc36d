/*
 * Acts on the registration query result on the UI thread. Result 0 enables fingerprint login and
 * starts fingerprint authentication. Result -600005 disables it and opens the account's mail
 * directly. Any other result shows a toast and finishes the activity. The MainActivity account is
 * saved after every branch.
 */
package com.cyrovio.mailapp.activity;

import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.CommonUtils;
import com.fsck.k9.K9;
import com.fsck.k9.Preferences;

class AccountResultRunnable implements Runnable {

    final AccountCallback accountCallback;
    final int resultCode;

    AccountResultRunnable(AccountCallback accountCallback, int resultCode) {
        this.accountCallback = accountCallback;
        this.resultCode = resultCode;
    }

    @Override
    public void run() {
        if (resultCode == 0) {
            accountCallback.startupCheck.mainActivity.account
                    .setFingerprintLoginEnabled(true);
            // Authentication runs for the current account. Its result arrives through
            // FingerprintCallback, and the activity stays open until then.
            EAccountHelper.authFingerprint(
                    accountCallback.startupCheck.mainActivity,
                    AccountUtils
                            .getCurrentAccount(accountCallback.startupCheck.mainActivity),
                    1, new FingerprintCallback(this));

        } else if (resultCode == -600005) {
            accountCallback.startupCheck.mainActivity.account
                    .setFingerprintLoginEnabled(false);
            // Opens the auto-expand folder of the account carried by AccountCallback, then
            // finishes the splash.
            MainFunctionActivity.startMessageDetail(
                    accountCallback.startupCheck.mainActivity,
                    accountCallback.account,
                    accountCallback.account.getAutoExpandFolderName(), null, null,
                    null);
            accountCallback.startupCheck.mainActivity.finish();
        } else if (resultCode == -600007) {// 指纹功能异常
            CommonUtils.showLongToast(
                    accountCallback.startupCheck.mainActivity,
                    "指纹功能异常，稍后重新尝试");
            accountCallback.startupCheck.mainActivity.finish();
        } else {
            CommonUtils.showLongToast(
                    accountCallback.startupCheck.mainActivity,
                    "您的网络异常，请检查网络，稍后重新尝试");
            accountCallback.startupCheck.mainActivity.finish();
        }
        // Runs for every result and persists the fingerprint flag changed above through the
        // app-wide preferences.
        accountCallback.startupCheck.mainActivity.account
                .save(Preferences.getPreferences(K9.app));
    }
}
