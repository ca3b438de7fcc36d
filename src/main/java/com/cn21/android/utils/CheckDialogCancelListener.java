/*
 * Runs when the update prompt is cancelled rather than answered: it stops the framework, closes
 * the prompt and decides whether the activity stays.
 */
package com.cn21.android.utils;

import android.content.DialogInterface;

import com.cyrovio.mailapp.Mail189App;

class CheckDialogCancelListener implements DialogInterface.OnCancelListener {
    final UpgradeCheckRunnable runnable;

    CheckDialogCancelListener(UpgradeCheckRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onCancel(DialogInterface arg0) {
        if (runnable.owner.upgradeFramework != null) {
            runnable.owner.upgradeFramework.forceCancel();
        }
        arg0.dismiss();
        // forceUpdate 0 logs out and finishes whatever finishOnExit says; 1 finishes only with
        // finishOnExit; other values leave the activity open.
        if (runnable.forceUpdate == 0) {
            ((Mail189App) runnable.owner.activity.getApplication()).logout();
            runnable.owner.activity.finish();
        } else if (runnable.forceUpdate == 1) {
            if (runnable.owner.finishOnExit) {
                runnable.owner.activity.finish();
            }
        }
    }
}
