/*
 * Applies a login result to the owning MailSetCustomActivity on the UI thread. On success with
 * gestureLockLost set, it fills loginInfo and starts the account setup check; otherwise it fetches
 * user info. On failure it shows a toast, then either reopens the gesture lock panel or finishes
 * the activity.
 */
package com.cyrovio.mailapp.activity;

import android.view.View;

import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mailapp.StringRes;

class UiResultRunnable implements Runnable {
		final ResultCallback callback;
		final int resultCode;
		final String userName;
		final String sessionId;
		final String password;
		final long timestamp;

		UiResultRunnable(ResultCallback callback, int resultCode,
				String userName, String sessionId, String password, long timestamp) {
			this.callback = callback;
			this.resultCode = resultCode;
			this.userName = userName;
			this.sessionId = sessionId;
			this.password = password;
			this.timestamp = timestamp;
		}

		@Override
		public void run() {
			if (resultCode == 0) {
				if (callback.owner.gestureLockLost) {
					callback.owner.loginInfo[0] = callback.userName;
					// The reported user name is stored with the "$WGTK$" prefix.
					callback.owner.loginInfo[1] = "$WGTK$" + userName;
					callback.owner.loginInfo[2] = sessionId;
					callback.owner.loginInfo[3] = password;
					callback.owner.startAccountSetupCheck();
				} else {
					callback.owner.fetchUserInfo(userName, password, timestamp);
				}
			} else {
				// Code -7002 skips only the toast; the panel or finish below still runs.
				if (resultCode != -7002) {
					CommonUtils.showShortToast(callback.owner,
							callback.owner.getResources().getString(StringRes.login_failed));
				}
				if (callback.owner.gestureLockLost) {
					callback.owner.gestureLockPanel.setVisibility(View.VISIBLE);
					callback.owner.actionBar
							.setTitle(callback.owner.appContext.getResources()
									.getString(StringRes.gesture_lock_title));
				} else {
					callback.activity.finish();
				}
			}
		}
	}
