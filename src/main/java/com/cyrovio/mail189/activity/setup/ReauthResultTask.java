/*
 * Applies a login result on the UI thread. Code 0 stores the login name, prefixed token and
 * session id in M189AccountEdit and continues with onSwipeNext; any other code closes the
 * activity.
 */
package com.cyrovio.mail189.activity.setup;

import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mailapp.StringRes;

class ReauthResultTask implements Runnable {
	final ReauthCallback callback;
	final String sessionId;
	final int resultCode;
	final String token;

	ReauthResultTask(ReauthCallback callback, int resultCode, String token, String sessionId) {
		this.callback = callback;
		this.resultCode = resultCode;
		this.token = token;
		this.sessionId = sessionId;
	}

	@Override
	public void run() {
		// On success, onSwipeNext takes the is189Account path, which skips the empty-password
		// check and reads these three fields.
		if (resultCode == 0) {
			callback.accountEdit.mLoginName = AccountUtils.getPhoneNumber(callback.account.getEmail());
			// the token is passed on as the password, marked by this prefix
			callback.accountEdit.mAuthToken = "$WGTK$" + token;
			callback.accountEdit.mSessionId = sessionId;
			callback.accountEdit.onSwipeNext();
		} else if (resultCode != -7002){
			CommonUtils.showShortToast(callback.accountEdit, callback.accountEdit.getResources().getString(StringRes.login_failed));
			callback.activity.finish();
		} else {
			// -7002 closes the screen without a message
			callback.activity.finish();
		}
	}

}
