/*
 * When the download progress dialog is cancelled, resets the item's transfer state to 0 and calls
 * cancelAll on the fragment's controller. It then removes the transfer on a new thread.
 */
package com.cyrovio.mailapp.fragment;

import android.content.DialogInterface;

class DownloadCancelListener implements DialogInterface.OnCancelListener {

    final DownloadTaskRunner runner;

    DownloadCancelListener(DownloadTaskRunner runner) {
        this.runner = runner;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
    	runner.item.transferState = 0;
    	runner.fragment.getController().cancelAll();
        new Thread(new RemoveDownloadRunnable(this)).start();
    }

}
