/*
 * Posted when the target path check or addDownload throws. It shows the download-failed message,
 * formatted with the cloud file's name.
 */
package com.cyrovio.mailapp.fragment;

import com.cyrovio.mailapp.StringRes;

class ShowDownloadFailedToast implements Runnable {

    final DownloadRunnable runnable;

    ShowDownloadFailedToast(DownloadRunnable runnable) {
        this.runnable = runnable;

    }

    @Override
    public void run() {
        runnable.runner.fragment.showErrorToast(runnable.runner.fragment.mActivity.getResources().getString(StringRes.download_file_failed, runnable.runner.file.name));
    }

}
