/*
 * Checks one account's SMS notification status through MailApiClient; on error code 0 for an
 * account that is not inactive, it marks the account as a confirmed operator account, saves it and
 * stores the returned setting. Each check finishing without an exception records a per-account
 * timestamp in a private preferences file.
 */
package com.cn21.android.sharabletask;

import android.content.Context;
import android.content.SharedPreferences;

import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mailapp.MailAccount;
import com.cyrovio.mailapp.mailapi.MailApiClient;
import com.cyrovio.mailapp.mailapi.data.SmsNotifyInfo;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.fsck.k9.Preferences;

public class ChinaTelecomAccountTask extends ExecutorSharableTask<Void, Void> {

	private Account account;
	
	public ChinaTelecomAccountTask(Account account) {
		super(null);
		this.account = account;
	}

	@Override
	protected boolean shouldExecute() {
		// Unlike AccessSwitchTask, no throttle applies; the stored time is not consulted here.
		return true;
	}

	@Override
	protected Void doInBackground() throws Exception {
		String accountName = CommonUtils.getAccountUserName(account);
		MailApiClient client = MailApiClient.newAccountInstance(account.getEmail(), accountName);
		try {
			SmsNotifyInfo info = client.getSmsNotifyInfo();
			if (info != null && info.errorCode == 0) {
				if (!AccountUtils.isAccountInactive(account)) {
					account.setOperatorAccountConfirmed(true);
					account.save(Preferences.getPreferences(K9.app));
					((MailAccount)account).setSmsNotifySetting(info.ret);
				}
			}
			// Recorded even when errorCode is non-zero or the account is inactive; only an
			// exception skips it.
			setLastTime(System.currentTimeMillis(), account.getEmail());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static void setLastTime(long ltime, final String accountName) {
		SharedPreferences sharedPreferences = K9.app.getSharedPreferences("ACCOUNT_CHINA_TELECOM_INFO",
				Context.MODE_PRIVATE);
		synchronized (sharedPreferences) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			// The key ends with the string passed in, which doInBackground supplies as the
			// account's email, so each address has its own entry; getLastTime returns 0 for one
			// never stored.
			editor.putLong("Account_is_chinaTelecom_lastTime_" + accountName,
					ltime);
			editor.commit();
		}

	}

	public static long getLastTime(String accountName) {
		SharedPreferences sharedPreferences = K9.app.getSharedPreferences("ACCOUNT_CHINA_TELECOM_INFO",
				Context.MODE_PRIVATE);
		synchronized (sharedPreferences) {
			return sharedPreferences.getLong("Account_is_chinaTelecom_lastTime_" + accountName, 0);
		}
	}

}
