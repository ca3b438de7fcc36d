/*
 * Runs on the thread started by DownloadCancelListener and removes the cancelled item's transfer
 * from the fragment's transfer manager, using the id stored on the item.
 */
package com.cyrovio.mailapp.fragment;

class RemoveDownloadRunnable implements Runnable {

    final DownloadCancelListener listener;

    RemoveDownloadRunnable(DownloadCancelListener listener) {
        this.listener = listener; 
    }

    @Override
    public void run() {
    	listener.runner.fragment.transferManager.remove(listener.runner.item.transferId);
    }
}
