/*
 * Posted when the transfer info disappears during polling; calls showErrorToast with an empty
 * string.
 */
package com.cyrovio.mailapp.fragment;

class ClearMessage implements Runnable {

    final DownloadRunnable runnable;

    ClearMessage(DownloadRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        runnable.runner.fragment.showErrorToast("");
    }
}
