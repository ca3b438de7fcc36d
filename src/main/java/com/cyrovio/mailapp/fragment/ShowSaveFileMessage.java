/*
 * Posted when the transfer reports finished but the local file does not exist. It shows the
 * download-failed message with the cloud file's name.
 */
package com.cyrovio.mailapp.fragment;

import com.cyrovio.mailapp.StringRes;

class ShowSaveFileMessage implements Runnable {

    final DownloadRunnable runnable;

    ShowSaveFileMessage(DownloadRunnable runnable) {
        this.runnable = runnable;

    }

    @Override
    public void run() {
    	runnable.runner.fragment.showErrorToast(runnable.runner.fragment.mActivity.getResources().getString(
				StringRes.download_file_failed, runnable.runner.file.name));
    }
}
