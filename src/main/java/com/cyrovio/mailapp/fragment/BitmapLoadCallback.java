/*
 * Receives avatar load results for the mail list fragment. A non-null bitmap is stored with its
 * URL and applied on the UI thread via ApplyBitmapRunnable; clears, failures and null bitmaps are
 * ignored.
 */
package com.cyrovio.mailapp.fragment;

import android.graphics.Bitmap;

import com.cyrovio.mailapp.avatar.AvatarLoader;

class BitmapLoadCallback implements AvatarLoader.AvatarCallback {

	final MailListFragment fragment;

	Bitmap bitmap;

	String url;

	BitmapLoadCallback(MailListFragment fragment) {
		this.fragment = fragment;

	}

	@Override
	public void onCleared() {
		// do nothing here
	}

	@Override
	public void onLoadFailed(String url, Throwable throwable) {
		// do nothing here
	}

	@Override
	public void onBitmapLoaded(String url, Bitmap bitmap) {

		if (bitmap != null) {
			// These fields are overwritten on each load, and the posted runnable reads them only
			// when it runs, so a quicker second load replaces the first.
			this.bitmap = bitmap;
			this.url = url;

			fragment.activity.runOnUiThread(new ApplyBitmapRunnable(this));
		}
	}

}
