/*
 * Receives the fingerprint authentication result and reposts it to the UI thread as a
 * FingerprintResultRunnable, reaching the activity through the chained callback objects.
 */
package com.cyrovio.mailapp.activity;

class FingerprintCallback implements EAccountHelper.ResultCallback {

    final AccountResultRunnable accountResultRunnable;

    FingerprintCallback(AccountResultRunnable accountResultRunnable) {
        this.accountResultRunnable = accountResultRunnable;
    }

    @Override
    public void onResult(int res) {
        accountResultRunnable.accountCallback.startupCheck.mainActivity
                .runOnUiThread(new FingerprintResultRunnable(this, res));
    }

}
