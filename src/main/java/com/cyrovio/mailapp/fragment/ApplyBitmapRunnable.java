/*
 * Runs on the UI thread and hands the callback's latest bitmap and URL to the list fragment,
 * skipping this once its list view is null.
 */
package com.cyrovio.mailapp.fragment;

class ApplyBitmapRunnable implements Runnable {

	final BitmapLoadCallback callback;

	ApplyBitmapRunnable(BitmapLoadCallback callback) {
		this.callback = callback;

	}

	@Override
	public void run() {
		if (callback.fragment.listView != null) {

			callback.fragment.setThumbnail(callback.bitmap,callback.url);
		}
	}
}
