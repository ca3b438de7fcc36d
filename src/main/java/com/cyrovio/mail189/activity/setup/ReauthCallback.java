/*
 * Carries the edit screen, activity and account into the login callback and moves its result onto
 * the UI thread. deviceId and nick are dropped; ticket becomes the token and ssKey becomes the
 * session id.
 */
package com.cyrovio.mail189.activity.setup;

import android.app.Activity;

import com.cyrovio.mailapp.activity.EAccountHelper;
import com.fsck.k9.Account;

class ReauthCallback implements EAccountHelper.LoginCallback {
	final M189AccountEdit accountEdit;
	final Activity activity;
	final Account account;

	ReauthCallback(M189AccountEdit accountEdit, Activity activity, Account account) {
		this.accountEdit = accountEdit;
		this.activity = activity;
		this.account = account;
	}

	@Override
	public void onLoginResult(final int retCode, final String ticket, long deviceId, final String ssKey,
							  String nick) {
		activity.runOnUiThread(new ReauthResultTask(this, retCode, ticket, ssKey));
	}
}
