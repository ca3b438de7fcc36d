/*
 * Refreshes the grade level of the first given account from the mail API, at most once every five
 * minutes, and records when that level rises. shouldExecute gates each run on isStale, which
 * compares the clock with a per-address stamp kept in the ACCOUNT_GRADE_INFO preferences.
 * doInBackground fetches the grade, saves it on the account, raises a flag in
 * ACCOUNT_GRADE_CHANGE_STATUS when the level goes up, and then writes a new stamp. The static
 * helpers let other code read or write the stamp and the flag without running the task, and each
 * one locks on its SharedPreferences object.
 */
package com.cn21.android.sharabletask;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.cyrovio.mailapp.mailapi.MailApiClient;
import com.cyrovio.mailapp.mailapi.data.AccountGradeInfo;
import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.CommonUtils;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.fsck.k9.Preferences;

public class AccountGradeTask extends ExecutorSharableTask<Void, Void> {
	/**
	 * Five minutes in milliseconds: 5 * 60 * 1000 = 300000.
	 */
	private static final long REQUEST_STALE_TIME = 5*60*1000l;
	private Account[] accounts;

	/**
	 * @param accounts
	 *            accounts to check for updates; only the first one is used.
	 *            Must not be empty.
	 */
	public AccountGradeTask(Account[] accounts) {
		super(null);
		this.accounts = accounts;
	}

	/**
	 * Returns 0 when no stamp was saved, so the first isStale check always reports true.
	 */
	public static long getLastQueryTime(String accountUuid) {
		SharedPreferences accountGradeInfo = K9.app
				.getSharedPreferences("ACCOUNT_GRADE_INFO",
						Context.MODE_PRIVATE);
		long currentTime = 0;
		synchronized (accountGradeInfo) {
			currentTime = accountGradeInfo.getLong(
					"Query_Account_Grade_lastTime_" + accountUuid, 0);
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
		long queryTime = AccountGradeTask.getLastQueryTime(accounts[0].getEmail());
		long subTime = currentTime - queryTime;
		// A stamp of 1,000,000 with the clock at 1,200,000 gives 200,000, which is below 300,000,
		// so the result is false. A clock reading earlier than the stamp also counts as stale.
		if ((subTime >= REQUEST_STALE_TIME) || 
				(currentTime < queryTime)) {
			return true;
		}
		return false;
	}

	public static void saveLastQueryTime(long currentTime, String accountUuid){
		SharedPreferences accountGradeInfo = K9.app
				.getSharedPreferences("ACCOUNT_GRADE_INFO",
						Context.MODE_PRIVATE);
		synchronized (accountGradeInfo) {
			Editor editor = accountGradeInfo.edit();
			editor.putLong("Query_Account_Grade_lastTime_" + accountUuid, currentTime);
			editor.commit();
		}	
	}

	@Override
	protected Void doInBackground() throws Exception {
		// Building the client happens outside the try, so a failure here propagates out of
		// doInBackground. Failures inside the try are only printed and skip the stamp, so the next
		// staleness check retries.
		String userName = CommonUtils.getAccountUserName(accounts[0]);
		MailApiClient mailApiClient = MailApiClient.getInstance(accounts[0].getEmail(),userName);

        try {
			AccountGradeInfo accountGradeInfo = mailApiClient.getAccountGrade();
			
			if (accountGradeInfo != null && accountGradeInfo.errorCode == 0) {
				// 服务器返回信息有效
				if(accountGradeInfo.data !=null && !AccountUtils.isAccountInactive(accounts[0])){
					// A stored level of 0 is treated as unknown, so the first fetch saves the
					// level without raising the flag. For example, stored 2 and fetched 3 sets the
					// flag, while stored 3 and fetched 2 only saves 2.
					if (accounts[0].getGradeLevel() != 0
							&& accountGradeInfo.data.level > accounts[0].getGradeLevel()) {
						setChangeFlag(true, accounts[0].getEmail());
					}
		
					// 保存帐户等级
					accounts[0].setGradeLevel(accountGradeInfo.data.level);
					accounts[0].save(Preferences.getPreferences(K9.app));
				}
			}

        	//最后记录查询时间
        	saveLastQueryTime(System.currentTimeMillis(),accounts[0].getEmail());
        } catch (Exception e) {
        	e.printStackTrace();
        }
		
		return null;
	}
	
	/**
	 * 设置账户等级的变化标志，当账户等级发生变化时设置为true
	 */
	public static void setChangeFlag(boolean changed, String accountUuid){
		// The key is the account's address, getEmail(), in a preferences file separate from the query
		// stamps. This class only ever sets the flag to true.
		SharedPreferences changeStatus = K9.app
				.getSharedPreferences("ACCOUNT_GRADE_CHANGE_STATUS",
						Context.MODE_PRIVATE);
		synchronized (changeStatus) {
			Editor editor = changeStatus.edit();
			editor.putBoolean(accountUuid, changed);
			editor.commit();
		}
	}
	
	/**
	 * 获取账户等级的变化标志，当账户等级发生变化时时为true
	 */
	public static boolean getChangeFlag(String accountUuid){
		SharedPreferences changeStatus = K9.app
				.getSharedPreferences("ACCOUNT_GRADE_CHANGE_STATUS",
						Context.MODE_PRIVATE);
		synchronized (changeStatus) {
			return changeStatus.getBoolean(accountUuid, false);
		}
	}
}
