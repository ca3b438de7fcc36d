/*
 * Posted when starting the viewer activity for a finished download throws. It shows the same
 * open-failed message as the no-viewer case.
 */
package com.cyrovio.mailapp.fragment;

import com.cyrovio.mailapp.StringRes;

class ShowOpenFailedMessage implements Runnable {

    final DownloadRunnable runnable;

    ShowOpenFailedMessage(DownloadRunnable runnable) {
        this.runnable = runnable;

    }

    @Override
    public void run() {
        runnable.runner.fragment.showErrorToast(runnable.runner.fragment.mActivity.getResources().getString(StringRes.open_file_failed));
    }
}
