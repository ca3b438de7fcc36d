/*
 * Downloads the user agreement notice from the mail API and caches it as JSON under
 * USER_AGREEMENT_DATA_INFO. shouldExecute allows every run, but doInBackground returns early when
 * no network is connected. Otherwise it stamps the request time, fetches the notice and saves it.
 * getUserAgreement and isAgreed read only the cached copy, locking on the preferences object.
 */
package com.cn21.android.sharabletask;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;
import android.util.Log;

import com.cn21.android.utils.CommonUtils;
import com.cn21.android.utils.JsonUtils;
import com.cyrovio.mailapp.mailapi.MailApiClient;
import com.cyrovio.mailapp.mailapi.data.ShowUserAgreementInfo;
import com.fsck.k9.K9;
import com.google.gson.Gson;

import java.util.concurrent.Executor;

public class UserAgreementTask extends ExecutorSharableTask {

	/**
	 * @param executor
	 *            the Executor that will carry out our task.
	 */
	public UserAgreementTask(Executor executor) {
		super(executor);
	}

	public static void saveLastRequestTime(long time) {
		SharedPreferences userAgreementInfo = K9.app.getSharedPreferences(
				"USER_AGREEMENT_DATA_INFO", Context.MODE_PRIVATE);
		synchronized (userAgreementInfo) {
			Editor editor = userAgreementInfo.edit();
			editor.putLong("REQUEST_AGREEMENT_LASTTIME", time);
			editor.commit();
		}
	}

	/**
	 * 获取用户协议公告内容
	 */
	public static ShowUserAgreementInfo getUserAgreement() {
		Gson jsonParser = new Gson();
		SharedPreferences userAgreementInfo = K9.app.getSharedPreferences(
				"USER_AGREEMENT_DATA_INFO", Context.MODE_PRIVATE);
		String data = "";
		synchronized (userAgreementInfo) {
			data = userAgreementInfo.getString(
					"AGREEMENT_DATA", null);
		}
		ShowUserAgreementInfo userAgreementInfoData = null;
		if (!TextUtils.isEmpty(data)) {
			userAgreementInfoData = jsonParser.fromJson(data,
					ShowUserAgreementInfo.class);
		}
		return userAgreementInfoData;
	}

	/**
	 * 是否需要显示用户协议公告
	 */
	public static boolean isAgreed() {
		boolean isAgreementNeedShow = false;
		ShowUserAgreementInfo userAgreement = getUserAgreement();
		if (userAgreement != null) {
			String clientVersion = userAgreement.clientVersion;
			int result = userAgreement.result;
			String name = CommonUtils.getVersionName(K9.app);
			if (name.equals(clientVersion) && result == 0) {
				isAgreementNeedShow = true;
			}
		}
		Log.d("agreement_test", "isAgreementNeedShow : " + isAgreementNeedShow);
		return isAgreementNeedShow;
	}

	@Override
	protected Object doInBackground() {
		if (CommonUtils.getActiveConnectedNetwork(K9.app) == null) {
			return null;
		}
		// The stamp is written before the request, so it records every online attempt, including
		// failed ones.
		saveLastRequestTime(System.currentTimeMillis());
		MailApiClient mailApiClient = MailApiClient.getSimpleInstance(null);
		try {
			ShowUserAgreementInfo userAgreementInfo = mailApiClient
					.getUserAgreement(K9.app);
			Log.d("agreement_test", userAgreementInfo!=null?JsonUtils.toJson(userAgreementInfo):"");
			// A null response keeps the previously cached notice.
			if (userAgreementInfo != null) {
				saveUserAgreement(userAgreementInfo);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static void saveUserAgreement(ShowUserAgreementInfo data) {
		Gson jsonParser = new Gson();
		String dataStr = jsonParser.toJson(data);
		Log.d("agreement_test", "saveUserAgreementData : " + dataStr);
		SharedPreferences userAgreementInfo = K9.app.getSharedPreferences(
				"USER_AGREEMENT_DATA_INFO", Context.MODE_PRIVATE);
		synchronized (userAgreementInfo) {
			Editor editor = userAgreementInfo.edit();
			editor.putString("AGREEMENT_DATA", dataStr);
			editor.commit();
		}
	}

	/**
	 * There is no staleness check here: each scheduled run fetches again whenever a network is
	 * connected.
	 */
	@Override
	protected boolean shouldExecute() {
		return true;
	}
}
