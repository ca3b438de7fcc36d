/*
 * Callbacks for mail reports, mail errors, account results and account checks.
 */
package com.cn21.android.k9ext.socket;

import com.fsck.k9.Account;

public interface ReportListener {
	void onMailReport (String hostName,String ip,String msg);	
	void onMailError(String errorType,String errorMsg,String ip);
	void onAccountResult(Account acccount,String type,boolean success,Exception exception);
	void onAccountCheck(Account account,boolean success,Exception exception);

	/** Names callers use for onMailReport(account, tag, message). */
	default void report(String account, String tag, String message) {
		// The three defaults pass their arguments in order, so account goes to hostName, tag to ip
		// and message to msg.
		onMailReport(account, tag, message);
	}

	default void reportError(String account, String tag, String message) {
		onMailReport(account, tag, message);
	}

	default void log(String account, String tag, String message) {
		onMailReport(account, tag, message);
	}
}
