/*
 * Finds an account whose email ends with the 189 domain suffix, trying the default account first
 * and then every stored account in order; the second method also requires the report info for the
 * address to pass a check, and both return null when nothing matches.
 */
package com.cyrovio.mailapp.helper;

import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.fsck.k9.Preferences;
import com.cn21.android.utils.CommonUtils;

public class Account189Helper {
	/*
	 * find default 189 account
	 */
	public static Account findDefault189Account(){
		Account account = Preferences.getPreferences(K9.app).getDefaultAccount();
		// The default account is accepted on the suffix alone, without the enabled and available
		// checks the fallback loop applies.
		if(account != null
				&& account.getEmail().endsWith("@189.cn")){
			return account;
		}
		Account[] accounts = Preferences.getPreferences(K9.app).getAccounts();
		for (Account mAccount : accounts) { 
			if(mAccount.isEnabled() && mAccount.isAvailable(K9.app)
					&& mAccount.getEmail().endsWith("@189.cn")){
				return mAccount;
			}
		}
		
		return null;
	}
	
	/*
	 * 查找通过isTelecomMobile校验的189账号，优先默认账号
	 */
	public static Account findUsable189Account(){
		Account account = Preferences.getPreferences(K9.app).getDefaultAccount();
		if(account != null
				&& account.getEmail().endsWith("@189.cn")){
			String reportInfo = CommonUtils.getReportInfo(K9.app, account.getEmail());
			// Report info is looked up per address, so each candidate with the suffix costs one
			// lookup until one passes.
			if(CommonUtils.isTelecomMobile(reportInfo)){
				return account;
			}
		}
		Account[] accounts = Preferences.getPreferences(K9.app).getAccounts();
		for (Account mAccount : accounts) { 
			if(mAccount.isEnabled() && mAccount.isAvailable(K9.app)
					&& mAccount.getEmail().endsWith("@189.cn")){
				String reportInfo = CommonUtils.getReportInfo(K9.app, mAccount.getEmail());
				if(CommonUtils.isTelecomMobile(reportInfo)){
					return mAccount;
				}
			}
		}
		
		return null;
	}
	
}
