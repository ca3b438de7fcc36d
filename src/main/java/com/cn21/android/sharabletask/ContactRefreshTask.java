/*
 * Runs a contact sync for the current account at most once per calendar day, and keeps the time of
 * the last attempt in private shared preferences. shouldExecute compares that stored time with
 * today. doInBackground stores the new time before syncing, so a sync that throws still counts as
 * that day's attempt.
 */
package com.cn21.android.sharabletask;

import android.content.Context;
import android.content.SharedPreferences;

import com.cn21.android.utils.AccountUtils;
import com.cyrovio.mailapp.mailcontact.ContactManager;
import com.fsck.k9.Account;
import com.fsck.k9.K9;

import app.calendar.cache.DateUtils;

import java.util.Calendar;
import java.util.concurrent.Executor;

public class ContactRefreshTask extends ExecutorSharableTask {

	private Context context = K9.app;

	public ContactRefreshTask(Executor executor) {
		super(executor);
	}  
	
	//判断今天是否还未进行过地址刷新
	public static boolean isContactRefreshDue()
    {  
        long lastRefreshTime = getLastRefreshTime();
        // When nothing has been stored, the default 0 is compared with today.
        return !DateUtils.isSameDayAsMillis(Calendar.getInstance(), lastRefreshTime);
    }
	
    //读取上次定时刷新地址的刷新时间  
    public static long getLastRefreshTime()
    {  
       SharedPreferences sp = K9.app.getSharedPreferences("CONTACT_REFRESH_INFO", Context.MODE_PRIVATE);  
       synchronized(sp)  
       {  
           return sp.getLong("contact_refresh_lasttime", 0);  
       }  
    } 

	@Override
	protected boolean shouldExecute() {
        //判断当天是否需要触发地址拉取动作
        return isContactRefreshDue();
	}

	@Override
	protected Object doInBackground() throws Exception {
		Account account = AccountUtils.getCurrentAccount(context);
		// With no current account nothing is stored, so the refresh stays due and the next start
		// tries again.
		if (account == null) return null;
		// Saved before syncContacts, so an exception thrown by the sync does not make the task run
		// again the same day.
		setLastRefreshTime(System.currentTimeMillis());
		new ContactManager(context, account).syncContacts();
		return null;
	}
	
	//存储本次定时新地址刷新的时间  
    public static void setLastRefreshTime(long time)
    {  
       SharedPreferences sp = K9.app.getSharedPreferences("CONTACT_REFRESH_INFO", Context.MODE_PRIVATE);  
       synchronized(sp)  
       {  
           SharedPreferences.Editor editor = sp.edit();  
           editor.putLong("contact_refresh_lasttime",time);  
           // commit writes synchronously, so the time is stored before the sync starts.
           editor.commit();  
       }  
    } 

}
