/*
 * Keeps a proxy flow-control state in step with device events that arrive as broadcasts: network
 * switches, a VPN exception code, traffic-usage lists and SIM state changes. Each action branch
 * hands off to a private handler. That handler starts, cancels or clears the task keyed
 * "DirectionalFlowToken", updates traffic counters, or closes or releases the proxy. The static
 * isUpdate flag records, across broadcasts, whether the token task was already started for the
 * current mobile connection.
 */
package com.cyrovio.mailapp.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import app.flowcontrol.ProxyFlowControl;

import com.cn21.android.k9ext.MailApp;
import com.cn21.android.utils.CommonUtils;
import com.cn21.android.utils.task.DirectionalFlowTask;
import com.fsck.k9.K9;

import java.util.ArrayList;

public class FlowControlReceiver extends BroadcastReceiver {
	/**
	 * Static so its value outlives each receiver instance; it is set on the first mobile switch
	 * and cleared by any other network type.
	 */
	private static boolean isUpdate = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			handleNetworkSwitch(CommonUtils.getNetworkType2(context));
		
		} else if (intent.getAction().equals("com.cn21.flowcon.vpn.exception.action")) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				String code = bundle.getString("vpn_data_code");
				// Only this code is acted on; any other code, or a missing one, is ignored, and
				// calling equals on the constant handles a null code.
				if ("10009".equals(code)) {
					handleTokenExpired();
				}
			}
		
		} else if (intent.getAction().equals("com.cn21.flowcon.vpn.flow.action")) {
			Bundle bundle = intent.getExtras();
			ProxyFlowControl.logDebug("-->广播接收--流量消耗广播... data " + bundle);
			if(bundle != null) {
				handleFlowList(bundle.getStringArrayList("vpn_data_flow_list"));
			}
		
		} else if (intent.getAction().equals("android.intent.action.SIM_STATE_CHANGED")) {
			 TelephonyManager tm = (TelephonyManager)context.getSystemService(context.TELEPHONY_SERVICE);
			 
			 int state = tm.getSimState();
			 // Only SIM_STATE_READY is handled: the token task is cancelled, its data cleared and
			 // then the task removed; other states do nothing.
			 switch (state) {
				 case TelephonyManager.SIM_STATE_READY:
					 ProxyFlowControl.logDebug("-->广播接收--SIM卡状态改变 SIM_STATE_READY state = " + state);
					// sim卡可用清除令牌..清除所有
					 DirectionalFlowTask.cancelTask("DirectionalFlowToken");
					 DirectionalFlowTask.clearTaskData("DirectionalFlowToken");
					 DirectionalFlowTask.removeTask("DirectionalFlowToken");
					 
	                 break;
			 }
		}
	}
	
	/**
	 * The first entry goes to setTraffic and the rest are added with addTraffic; for example
	 * "a|b|c|d|120|30" gives act 120, inact 30. Entries with fewer than six fields or bad numbers
	 * are skipped individually. release runs once, only for a non-empty list.
	 */
	private void handleFlowList(ArrayList<String> list) {
		if (list != null && list.size() > 0) {
			// Each entry is "|"-separated; fields 4 and 5 hold the flow values
			for (int i = 0; i < list.size(); i++) {
				String[] groupList = list.get(i).split("\\|");
				if (groupList.length >= 6) {
					try {
						int act = Integer.parseInt(groupList[4]);
						int inact = Integer.parseInt(groupList[5]);

						// The choice is by index, so if the first entry is skipped, setTraffic is
						// never called and later entries add onto the earlier totals.
						if (i == 0) {
							ProxyFlowControl.getState().setTraffic(act, inact);
						} else {
							ProxyFlowControl.getState().addTraffic(act, inact);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			((MailApp)K9.app).release();
		}
	}
	
	/**
	 * Cancels and removes the token task but, unlike the SIM-ready path, does not clear its data;
	 * the proxy is closed only when it reports as open.
	 */
	private void handleTokenExpired() {
		ProxyFlowControl.logDebug("-->广播接收--accessToken过期...");
		// accessToken过期
		DirectionalFlowTask.cancelTask("DirectionalFlowToken");
		DirectionalFlowTask.removeTask("DirectionalFlowToken");
		if (ProxyFlowControl.isProxyOpened2()) {
			ProxyFlowControl.closeProxy();
		}
	}
	
	private void handleNetworkSwitch(int switchNetwork) {
		ProxyFlowControl.logDebug("-->广播接收--切换网络，当前网络切换到：" + (switchNetwork == 0 ? "NETWORK_MOBILE" : 
			switchNetwork == 1 ? "NETWORK_WIFI" : "not network") + ", isUpdate = " + isUpdate);
		// 0 means mobile, 1 means WiFi, and anything else means no network. Example: WiFi, then
		// mobile, then mobile again starts the task once, because the second mobile broadcast
		// finds isUpdate already true. A later WiFi broadcast resets it.
		if(switchNetwork == 0) {
			// 切换到mobile
			if (!isUpdate) {
				DirectionalFlowTask.startTask(2);
				isUpdate = true;
			}	
		} else {
			// 切换到wifi or other
			isUpdate = false;
			// When the proxy is not open but is initialized, the application object's release is
			// called instead.
			if(ProxyFlowControl.isProxyOpened2()) {
				ProxyFlowControl.closeProxy();
			} else if(ProxyFlowControl.isInitialized()) {
				((MailApp)K9.app).release();
			}
		}
	}
}
