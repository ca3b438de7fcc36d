/*
 * Reacts to two kinds of broadcast: connectivity changes and the speed-up alarm set by
 * QosAlarmScheduler. On a connectivity change it tells the active account's status whether the
 * network is now LTE and refreshes the badge from the stored switch info. Any other action is
 * handled as the alarm and matched by its uuid extra.
 */
package com.cyrovio.mailapp.qos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.util.Log;

import app.calendar.CalendarAccount;
import app.calendar.CalendarManager;

import com.cn21.android.utils.CommonUtils;
import com.cn21.app.SdkProvider;

/**
 * Qos定时广播接收器
 * 
 */
public class QosSpeedupAlarmReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
    	Log.d("hong_test", "speed up time");
        String action = intent.getAction();
        CalendarAccount account = CalendarManager.getInstance().getActiveAccount();
        if(ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
        	if(CommonUtils.isLteNetwork(context)) {
        		Log.d("hong_test", "当前网络是4G");
        		if(account != null) {
        			account.getStatus().onLteNetwork();
        			// The badge is updated only when switch info has been saved for this account.
        			if (QosSpeedupManager.loadAccountSwitchInfo(account) != null) {
						SdkProvider.get().updateBadge(QosSpeedupManager.loadAccountSwitchInfo(account));
					}
        		}
        	}else{
        		Log.d("hong_test", "当前网络不是4G");
        		if(account != null) {
        			account.getStatus().onNonLteNetwork();
					if (QosSpeedupManager.loadAccountSwitchInfo(account) != null) {
						SdkProvider.get().updateBadge(QosSpeedupManager.loadAccountSwitchInfo(account));
					}
        		}
        	}
        } else {
        	String uuid = intent.getStringExtra("uuid");
        	if(TextUtils.isEmpty(uuid)) {
        		return;
        	}
        	// Only this account's alarm, its uuid plus "_qos" as getAlarmUuid builds it, reaches
        	// onLteNetwork; other uuids are ignored.
        	if(account != null && uuid.equals(account.getUuid()+"_qos")) {
            	account.getStatus().onLteNetwork();
			}
        }
        
    }

}
