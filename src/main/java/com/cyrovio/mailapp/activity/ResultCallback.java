/*
 * Passes a login result from LoginHelper to the UI thread by wrapping it in UiResultRunnable,
 * which reads this object's fields.
 */
package com.cyrovio.mailapp.activity;

import android.app.Activity;

class ResultCallback implements LoginHelper.LoginCallback {

	final MailSetCustomActivity owner;
	final Activity activity;
	/**
	 * The name given here, not the one the login reports, becomes loginInfo[0].
	 */
	final String userName;

	ResultCallback(MailSetCustomActivity owner, Activity activity,
			String userName) {
		this.owner = owner;
		this.activity = activity;
		this.userName = userName;
	}

	@Override
	public void onLoginResult(int resultCode, String userName,
			long timestamp, String sessionId, String password) {
		activity.runOnUiThread(new UiResultRunnable(this, resultCode, userName, sessionId, password, timestamp));
	}

}
