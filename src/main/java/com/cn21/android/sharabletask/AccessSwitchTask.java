/*
 * Fetches server-side feature switches and applies them to the running app and to stored settings,
 * throttled by an hourly check. isRequestDue compares the current time with a timestamp kept in
 * its own private preferences file. doInBackground needs an active network, then turns each flag
 * in the AccessSwitchInfo into a boolean on Mail189App and persists it, rebuilds server URIs for
 * matching accounts when an ssl flag arrives, and stores K9's connection way and token check. The
 * timestamp is written only after a run that gets through every step.
 */
package com.cn21.android.sharabletask;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.NetworkInfo;

import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.mailapi.MailApiClient;
import com.cyrovio.mailapp.mailapi.data.AccessSwitchInfo;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.fsck.k9.Preferences;

import java.util.concurrent.Executor;

public class AccessSwitchTask extends ExecutorSharableTask<AccessSwitchInfo, Void>{

	public AccessSwitchTask(Executor executor) {
		super(executor);
	}

	@Override
	protected boolean shouldExecute() {
		// The task is gated only by the hourly throttle; no network or account state is consulted
		// here.
		return isRequestDue();
	}
	
	// due once an hour has passed, or when the clock went back
	public static boolean isRequestDue() {
		// Example: a stored time of 1,000,000 and a current time of 4,600,000 give a gap of
		// exactly 3,600,000 ms, so the request is due; at 4,599,999 it is not. A stored time in
		// the future gives a negative gap, which the second test treats as due.
		long ltime = System.currentTimeMillis();
		long lastReqTime = getLastTime();
		return (ltime - lastReqTime >= 3600000L) || 
					ltime < lastReqTime;
	}
	
	/**
	 * Returns 0 when nothing is stored yet, so the first isRequestDue call is true.
	 */
	public static long getLastTime(){
		SharedPreferences sharedPreferences =  K9.app.getSharedPreferences("ACCESS_SWTICH_DATA_INFO",
                Context.MODE_PRIVATE);
		// Android returns the same SharedPreferences object for a given file name within a
		// process, so this lock keeps the read from interleaving with setLastTime's write.
		synchronized(sharedPreferences){
			return sharedPreferences.getLong("request_switch_lastTime", 0);
		}
	}
	
	public static void setLastTime(long ltime) {
		SharedPreferences sharedPreferences = K9.app.getSharedPreferences("ACCESS_SWTICH_DATA_INFO",
                Context.MODE_PRIVATE);
		synchronized (sharedPreferences){
			// commit writes synchronously, so the time is stored before the lock is released.
			SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong("request_switch_lastTime", ltime);
            editor.commit();
		}
	}

	@Override
	protected AccessSwitchInfo doInBackground() {
		// With no active connection the run returns null without a timestamp, so the next check
		// stays due.
		NetworkInfo netInfo = CommonUtils.getActiveConnectedNetwork(K9.app);
		if(netInfo == null) {
			return null;
		}
		
		AccessSwitchInfo info = null;
		
		MailApiClient client = MailApiClient.newInstance("");

		try {
			// info is assigned before processing, so an exception part way through still returns
			// it, with only the earlier switches applied and no timestamp stored.
			info = client.getAccessSwitchInfo();
                if(info != null) {
                    // Every flag follows one rule: null keeps the previous value in memory and in
                    // preferences, exactly "1" means true, and any other string, such as "0",
                    // means false. Each is committed on its own.
                    if(info.freeFlow != null) {
                    	Mail189App.freeFlow = info.freeFlow.equals("1")?true:false;
                    	Preferences.getPreferences(K9.app).getPreferences().edit().putBoolean("freeFlow", 
                    			Mail189App.freeFlow).commit();
                    }
                    
                    if(info.scan != null) {
                    	Mail189App.scanEnabled = info.scan.equals("1")?true:false;
                    	Preferences.getPreferences(K9.app).getPreferences().edit().putBoolean("scan", 
                    			Mail189App.scanEnabled).commit();
                    }
                    
                    if(info.ky != null) {
                    	Mail189App.kyEnabled = info.ky.equals("1")?true:false;
                    	Preferences.getPreferences(K9.app).getPreferences().edit().putBoolean("ky", 
                    			Mail189App.kyEnabled).commit();
                    	
                    }
                    
                    if(info.pushWindow != null) {
                    	Mail189App.pushWindowEnabled = info.pushWindow.equals("1")?true:false;
                    	Preferences.getPreferences(K9.app).getPreferences().edit().putBoolean("pushWindow", 
                    			Mail189App.pushWindowEnabled).commit();
                    }
                    
                    if(info.marketingAdsWindow != null) {
                    	Mail189App.marketingAdsWindowEnabled = info.marketingAdsWindow.equals("1")?true:false;
                    	Preferences.getPreferences(K9.app).getPreferences().edit().putBoolean("marketingAdsWindow", 
                    			Mail189App.marketingAdsWindowEnabled).commit();
                    }
                    
                    if(info.qos != null) {
                    	Mail189App.qosSpeedup = info.qos.equals("1")?true:false;
                    	Preferences.getPreferences(K9.app).getPreferences().edit().putBoolean("qos_speedup", 
                    			Mail189App.qosSpeedup).commit();
                    }
                    
                    if(info.badge != null){
                    	Mail189App.badgeEnabled = info.badge.equals("1")?true:false;
                    	Preferences.getPreferences(K9.app).getPreferences().edit().putBoolean("badge",
                    			Mail189App.badgeEnabled).commit();
                    }
                    
                    if(info.signet != null){
                    	Mail189App.signetEnabled = info.signet.equals("1")?true:false;
                    	Preferences.getPreferences(K9.app).getPreferences().edit().putBoolean("signet",
                    			Mail189App.signetEnabled).commit();
                    }
                    
                    if(info.superVIP != null){
                    	Mail189App.superVipEnabled = info.superVIP.equals("1")?true:false;
                    	Preferences.getPreferences(K9.app).getPreferences().edit().putBoolean("superVip", 
                    			Mail189App.superVipEnabled).commit();
                    }
                    
                    if(info.enterpriseSwitch != null) {
                    	Mail189App.enterpriseSwitchEnabled = info.enterpriseSwitch.equals("1")?true:false;
                    	Preferences.getPreferences(K9.app).getPreferences().edit().putBoolean("enterpriseSwitch", 
                    			Mail189App.enterpriseSwitchEnabled).commit();
                    }
                    
                    if(info.gateway != null) {
                    	Mail189App.gatewayEnabled = info.gateway.equals("1")?true:false;
                    	Preferences.getPreferences(K9.app).getPreferences().edit().putBoolean("gateway", 
                    			Mail189App.gatewayEnabled).commit();
                    }
                    
                    if(info.subjectMode != null) {
                    	Mail189App.subjectModeEnabled = info.subjectMode.equals("1")?true:false;
                    	Preferences.getPreferences(K9.app).getPreferences().edit().putBoolean("subjectMode", 
                    			Mail189App.subjectModeEnabled).commit();
                    }
                    
                    if(info.personMore != null) {
                    	Mail189App.personMoreEnabled = info.personMore.equals("1")?true:false;
                    	Preferences.getPreferences(K9.app).getPreferences().edit().putBoolean("personMore", 
                    			Mail189App.personMoreEnabled).commit();
                    }
                    
                    if(info.ssl != null) {
                    	// The ssl flag is not persisted itself; it only drives the URI rebuild
                    	// below.
                    	boolean ssl = info.ssl.equals("1")?true:false;
                    	
                    	Account[] accounts = Preferences.getPreferences(K9.app).getAccounts();
                    	if(accounts != null && accounts.length > 0) {
                    		for(int i = 0; i < accounts.length; i++) {
                    			// Only accounts AccountUtils recognises as 189 accounts get both
                    			// IMAP and SMTP URIs rebuilt with the same ssl setting, are
                    			// enabled and are saved.
                    			if(AccountUtils.is189Account(accounts[i])) {
                    				String imapuri = AccountUtils.buildImapUri(accounts[i], ssl);
                    				String smtpuri = AccountUtils.buildSmtpUri(accounts[i], ssl);
                    					
                    				accounts[i].setStoreUri(imapuri);
                    				accounts[i].setTransportUri(smtpuri);
                    				
                    				accounts[i].setEnabled(true);
                    				accounts[i].save(Preferences.getPreferences(K9.app));
                    			}
                    		}
                    	}
                    }
                    
                    // One editor serves both K9 settings and is committed once after them.
                    SharedPreferences.Editor editor = Preferences.getPreferences(K9.app).getPreferences().edit();
                    if(info.socketConntectionWay != null) {
                    	K9.setConnectWay(info.socketConntectionWay);
                    	K9.save(editor);
                    }
                    
                    if(info.tokenCheck != null) {
                    	K9.setTokenCheck(info.tokenCheck);
                    	K9.save(editor);
                    }
                    
                    editor.commit();
                    
                    // Reached only for a non-null response with no exception, so a failed run
                    // leaves the next request due.
                    setLastTime(System.currentTimeMillis());
                }
		} catch (Exception e) {
		}
		
		// Null means no network, a null response, or an exception from the client call, which the
		// empty catch hides from the caller.
		return info;
	}

}
