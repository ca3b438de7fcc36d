/*
 * Posted when polling sees a state other than 1, 2 or 4. It shows the download-failed message with
 * the cloud file's name.
 */
package com.cyrovio.mailapp.fragment;

import com.cyrovio.mailapp.StringRes;

class ShowDownloadIncompleteMessage implements Runnable {

    final DownloadRunnable runnable;

    ShowDownloadIncompleteMessage(DownloadRunnable runnable) {
        this.runnable = runnable;

    }

    @Override
    public void run() {
    	runnable.runner.fragment.showErrorToast(runnable.runner.fragment.mActivity.getResources().getString(
				StringRes.download_file_failed, runnable.runner.file.name));
    }
}
