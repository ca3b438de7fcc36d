/*
 * Listens for mailbox sync starts and turns a sync of an account's inbox into a user-status
 * report. ReportManager.runLoop registers the single instance with MessagingController, and
 * stopReporting removes it. Each qualifying call gathers the login email, the default account's
 * email and a report name, and passes them to reportUserStatus on Mail189App.cloudManager.
 */
package com.cyrovio.mailapp.report;

import android.text.TextUtils;

import com.cyrovio.mailapp.Mail189App;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.fsck.k9.Preferences;
import com.fsck.k9.controller.MessagingListener;

/**
 * @Description:　报行为 邮箱开启监听器
 * 
 */
public class SyncStartReporter extends MessagingListener {

    private static SyncStartReporter instance;
 
    /**
     * 单例模式（双重校验）
     */
    public static SyncStartReporter getInstance() {
         if( null == instance ) {
            synchronized ( SyncStartReporter.class ) {
                if( null == instance ) {
                    instance =  new SyncStartReporter();
                }
            }
        }
        return instance;
    }
	
    private SyncStartReporter(){
    }
    
	/**
	 * Reports only when the synced folder equals the account's getInboxFolderName() value. A null account or
	 * folder, or an empty getInboxFolderName() value, sends nothing.
	 */
	@Override
	public void synchronizeMailboxStarted(Account account, String folder) {
		if(account == null || folder == null)
		    return;
		String accountUuid = account.getInboxFolderName();
		
		// 如果同步的文件夹是首页文件夹的话就发送报活
		if(!(!TextUtils.isEmpty(accountUuid) && accountUuid.equals(folder)))
			return;
		
		String loginEmail = account.getEmail();
		String defaultMail;
		// Falls back to an empty default mail when the default account cannot be read.
		try {
	        defaultMail = Preferences.getPreferences(K9.app).getDefaultAccount().getEmail();
	    } catch (Exception e) {
	        defaultMail = "";
	    }
		// This getReportInfo result is passed as the emailName argument of reportUserStatus.
		String clientFlag = com.cn21.android.utils.CommonUtils.getReportInfo(K9.app, loginEmail);
		Mail189App.cloudManager.reportUserStatus(loginEmail, defaultMail, clientFlag);
	}
}
