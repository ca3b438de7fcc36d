package com.cyrovio.mailapp.fragment;

import com.cyrovio.mailapp.StringRes;

class ShowNoViewerMessage implements Runnable {

    final DownloadRunnable runnable;

    ShowNoViewerMessage(DownloadRunnable runnable) {
        this.runnable = runnable;

    }

    @Override
    public void run() {
        runnable.runner.fragment.showErrorToast(runnable.runner.fragment.mActivity.getResources().getString(StringRes.open_file_failed));
    }
}
