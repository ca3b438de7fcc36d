package com.cyrovio.mailapp.activity;

import android.app.Activity;

import java.util.ArrayList;

/**
 * Opens the eAccount sign-in for the 189 account picker and hands its result on. mode is
 * EAccountHelper's loginMode (1, 2 or 3); accounts is passed to it as the scope list.
 */
class LoginHelper {

	interface LoginCallback {
		void onLoginResult(int resultCode, String userName, long timestamp, String sessionId, String password);
	}

	/**
	 * The SDK's token arrives as userName, its login mode as sessionId and its openId as password,
	 * which is where UiResultRunnable and the user-info lookup read them.
	 */
	void startLogin(Activity activity, ArrayList accounts, String loginName, String token, int mode,
			final LoginCallback callback) {
		new EAccountHelper().openAuthLogin(activity, accounts, loginName, token, mode,
				new EAccountHelper.LoginCallback() {
					@Override
					public void onLoginResult(int result, String ssoToken, long time, String openId, String loginMode) {
						callback.onLoginResult(result, ssoToken, time, loginMode, openId);
					}
				});
	}
}
