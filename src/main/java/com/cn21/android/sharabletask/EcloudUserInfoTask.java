/*
 * Refreshes the first given account's cloud user info and folder data from the mail API, at most
 * once every five minutes per account UUID. shouldExecute defers to isStale, which reads the stamp
 * kept in ECLOUD_USERINFO_INFO. doInBackground fetches the user info, compares its available value
 * with the one stored on the account, and raises a per-UUID flag in ECLOUD_USERINFO_CHANGE_STATUS
 * on any difference. It then saves the info, stamps the time, and fetches and saves folder data.
 * MainTabRefresher reads that flag through getChangeFlag.
 */
package com.cn21.android.sharabletask;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.cyrovio.mailapp.MailAccount;
import com.cyrovio.mailapp.mailapi.MailApiClient;
import com.cyrovio.mailapp.mailapi.data.AccountEcloudFolderIData;
import com.cyrovio.mailapp.mailapi.data.EcloudUserInfo;
import com.cn21.android.utils.CommonUtils;
import com.fsck.k9.K9;
import com.fsck.k9.Preferences;

public class EcloudUserInfoTask extends ExecutorSharableTask<Void, Void> {
	/**
	 * 300000 ms, which is five minutes.
	 */
	private static final long REQUEST_STALE_TIME = 5*60*1000l;
	private MailAccount[] accounts;

	/**
	 * @param mAccounts
	 *            accounts to check for updates; only the first one is used.
	 *            Must not be empty.
	 */
	public EcloudUserInfoTask(MailAccount[] mAccounts ) {
		super(null);
		this.accounts = mAccounts;
	}

	/**
	 * Returns 0 when the account was never stamped, so the first isStale call returns true.
	 */
	public static long getLastQueryTime(String accountUuid) {
		SharedPreferences ecloudUserInfo = K9.app
				.getSharedPreferences("ECLOUD_USERINFO_INFO",
						Context.MODE_PRIVATE);
		long currentTime = 0;
		synchronized (ecloudUserInfo) {
			currentTime = ecloudUserInfo.getLong(
					"Get_Ecloud_UserInfo_lastTime_" + accountUuid, 0);
		}
		return currentTime;
	}

	@Override
	protected boolean shouldExecute() {
		if (isStale()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Indicates whether the data backing this task is stale
	 * enough to refresh.
	 * @return true if data should be refreshed
	 */
	public boolean isStale() {
		long currentTime = System.currentTimeMillis();
		long queryTime = EcloudUserInfoTask.getLastQueryTime(accounts[0]
				.getUuid());
		long subTime = currentTime - queryTime;
		// A stamp of 600,000 with the clock at 850,000 gives 250,000, which is not yet stale. A
		// clock reading earlier than the stamp counts as stale.
		if ((subTime >= REQUEST_STALE_TIME) || (currentTime < queryTime)) {
			return true;
		}
		return false;
	}

	public static void saveLastQueryTime(long currentTime, String accountUuid) {
		SharedPreferences ecloudUserInfo = K9.app
				.getSharedPreferences("ECLOUD_USERINFO_INFO",
						Context.MODE_PRIVATE);
		synchronized (ecloudUserInfo) {
			Editor editor = ecloudUserInfo.edit();
			editor.putLong("Get_Ecloud_UserInfo_lastTime_" + accountUuid,
					currentTime);
			editor.commit();
		}
	}

	@Override
	protected Void doInBackground() throws Exception {
		// Building the client happens outside the try, so its exceptions leave doInBackground.
		// Errors inside the try are only printed.
		String userName = CommonUtils.getAccountUserName(accounts[0]);
		MailApiClient mailApiClient = MailApiClient.getInstance(accounts[0].getEmail(),
				userName);
		try {
			EcloudUserInfo userInfo = mailApiClient.getEcloudUserInfo();

			if (userInfo != null && userInfo.code == 0) {
				EcloudUserInfo oldUserInfo = accounts[0]
						.getEcloudUserInfo(Preferences.getPreferences(K9.app));
				// Any change in available, up or down, sets the flag. Nothing in this class clears
				// it.
				if (userInfo.available != oldUserInfo.available) {
					setChangeFlag(true, accounts[0].getUuid());
				}
				accounts[0].saveEcloudUserInfo(
						Preferences.getPreferences(K9.app), userInfo);
			}

			// 最后记录查询时间
			saveLastQueryTime(System.currentTimeMillis(),
					accounts[0].getUuid());

			// The stamp is already written before this second request, so a failure here waits
			// five minutes. An exception in the user info fetch skips both the stamp and this
			// fetch.
			AccountEcloudFolderIData accountEcloudFolderIData = mailApiClient
					.getEcloudFolderData();
			if (accountEcloudFolderIData != null
					&& accountEcloudFolderIData.code == 0) {
				accounts[0].saveEcloudFolderData(
						Preferences.getPreferences(K9.app),
						accountEcloudFolderIData);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * 设置用户信息的变化标志，当个人空间大小发生变化时设置为true
	 */
	public static void setChangeFlag(boolean changed, String accountUuid) {
		SharedPreferences changeStatus = K9.app.getSharedPreferences(
				"ECLOUD_USERINFO_CHANGE_STATUS", Context.MODE_PRIVATE);
		synchronized (changeStatus) {
			Editor editor = changeStatus.edit();
			editor.putBoolean(accountUuid, changed);
			editor.commit();
		}
	}

	/**
	 * 获取用户信息的变化标志，当个人空间大小发生变化时时为true
	 */
	public static boolean getChangeFlag(String accountUuid) {
		SharedPreferences changeStatus = K9.app.getSharedPreferences(
				"ECLOUD_USERINFO_CHANGE_STATUS", Context.MODE_PRIVATE);
		synchronized (changeStatus) {
			return changeStatus.getBoolean(accountUuid, false);
		}
	}
}
