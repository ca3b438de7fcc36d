/*
 * Plain account settings holder; hasUserName is false when userName is null or empty.
 */
package com.cyrovio.mailapp.report2;

import android.text.TextUtils;

public class AccountConfig {
	public String password;
	public String userName;
	public int id;
	public String server;
	public int type;
	public int port;

	public boolean hasUserName() {
		return !TextUtils.isEmpty(userName);
	}
}
