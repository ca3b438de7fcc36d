/*
 * Shows the update prompt on the UI thread for AppUpgradeManager and carries the check result and
 * forceUpdate to the prompt's button and cancel handlers.
 */
package com.cn21.android.utils;

import com.cn21.android.frameworks.upgrade.CheckResult;
import com.cyrovio.mailapp.activity.DialogUtils;

class UpgradeCheckRunnable implements Runnable {
    final AppUpgradeManager owner;
    final int forceUpdate;
    final CheckResult result;

    UpgradeCheckRunnable(AppUpgradeManager owner, int forceUpdate, CheckResult result) {
        this.owner = owner;
        this.forceUpdate = forceUpdate;
        this.result = result;
    }

    @Override
    public void run() {
        // Only forceUpdate 1 gets a non-empty decline label.
        String no = forceUpdate == 1 ? "暂不更新" : "";

        owner.checkDialog = DialogUtils.showCharSequenceConfirmDialog(owner.activity, "是否需要更新", result.mTipsContent, "更新", no, new CheckDialogCallback(this));

        // Cancelling the prompt goes to CheckDialogCancelListener, which logs out the user when
        // forceUpdate is 0.
        owner.checkDialog.setOnCancelListener(new CheckDialogCancelListener(this));
    }
}
