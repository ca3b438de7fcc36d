package com.cn21.sdk.ecloud.netapi;

import android.content.Context;

import com.cn21.sdk.ecloud.netapi.bean.UserInfo;

/**
 * Process-wide state of the SDK: the application context given to ECloudServiceFactory.init and
 * the user the reports are made for.
 */
public final class SdkContext {
	public static Context mContext;
	public static UserInfo mCurrentUserInfo;

	private SdkContext() {
	}
}
