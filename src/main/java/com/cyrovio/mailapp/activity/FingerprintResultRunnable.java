/*
 * Ends the fingerprint flow on the UI thread, and every result finishes the splash activity.
 * Result 8 first opens the auto-expand folder of the account carried by AccountCallback. Results
 * -7002, 1 and 2 finish silently, and any other result first shows a fingerprint authentication
 * error toast.
 */
package com.cyrovio.mailapp.activity;

import com.cn21.android.utils.CommonUtils;

class FingerprintResultRunnable implements Runnable {

    final FingerprintCallback fingerprintCallback;
    final int resultCode;

    FingerprintResultRunnable(FingerprintCallback fingerprintCallback,
                              int resultCode) {
        this.fingerprintCallback = fingerprintCallback;
        this.resultCode = resultCode;
    }

    @Override
    public void run() {
        // The account comes from AccountCallback, which StartupCheckRunnable built from the
        // default account rather than the current one.
        if (resultCode == 8) {
            MainFunctionActivity.startMessageDetail(
                    fingerprintCallback.accountResultRunnable.accountCallback.startupCheck.mainActivity,
                    fingerprintCallback.accountResultRunnable.accountCallback.account,
                    fingerprintCallback.accountResultRunnable.accountCallback.account.getAutoExpandFolderName(), null, null,
                    null);
            fingerprintCallback.accountResultRunnable.accountCallback.startupCheck.mainActivity.finish();
        } else if (resultCode == -7002 || resultCode == 1
                || resultCode == 2) {
            fingerprintCallback.accountResultRunnable.accountCallback.startupCheck.mainActivity.finish();
        } else {
            CommonUtils.showLongToast(
                    fingerprintCallback.accountResultRunnable.accountCallback.startupCheck.mainActivity,
                    "指纹认证异常");
            fingerprintCallback.accountResultRunnable.accountCallback.startupCheck.mainActivity.finish();
        }
    }
}
