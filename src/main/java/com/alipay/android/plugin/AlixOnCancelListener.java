package com.alipay.android.plugin;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Cancelling the payment progress dialog counts as pressing back in the activity that shows it.
 */
public class AlixOnCancelListener implements DialogInterface.OnCancelListener {

	private final Activity activity;

	public AlixOnCancelListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		activity.onBackPressed();
	}
}
