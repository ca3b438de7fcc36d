/*
 * Posted when addDownload returns an id of 0 or less. It shows the download-failed message,
 * formatted with the cloud file's name.
 */
package com.cyrovio.mailapp.fragment;

import com.cyrovio.mailapp.StringRes;

class ShowDownloadStartFailedToast implements Runnable {

    final DownloadRunnable runnable;

    ShowDownloadStartFailedToast(DownloadRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        runnable.runner.fragment.showErrorToast(runnable.runner.fragment.mActivity.getResources().getString(StringRes.download_file_failed, runnable.runner.file.name));
    }
}
