/*
 * Handles the two buttons of the update prompt that UpgradeCheckRunnable shows, acting on its
 * owning AppUpgradeManager.
 */
package com.cn21.android.utils;

import android.app.Dialog;
import android.widget.TextView;

import com.cyrovio.mailapp.activity.DialogUtils;

class CheckDialogCallback implements DialogUtils.ConfirmCallback {
    final UpgradeCheckRunnable runnable;

    CheckDialogCallback(UpgradeCheckRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void cancelClicked(TextView negativeButton) {
        // Declining stops the framework; the activity finishes only with finishOnExit.
        runnable.owner.upgradeFramework.forceCancel();
        if (runnable.owner.finishOnExit) {
            runnable.owner.activity.finish();
        }
    }

    @Override
    public void yesClicked(TextView positiveButton, Dialog alertDialog) {
        // Accepting resumes the framework and opens the progress dialog that later polls fill in.
        runnable.owner.upgradeFramework.continueUpgrade();
        alertDialog.dismiss();

        runnable.owner.showProgressDialog();
    }
}
