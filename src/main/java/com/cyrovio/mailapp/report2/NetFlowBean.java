package com.cyrovio.mailapp.report2;

import android.text.TextUtils;

/**
 * One account's traffic on one network kind (networkType 0 wifi, 1 mobile), queued as JSON by
 * ReportManager.reportNetFlow and sent by FlowStatReportAction. versionCode carries the channel id.
 */
public class NetFlowBean {
	public String email;
	public String clientIp;
	public String versionCode;
	public String userId;
	public String networkName;
	public String networkIp;
	public String wifiSsid;
	public int accountType;
	public int networkType;
	public String clientVersion;
	public int appType;
	public String deviceModel;
	public int clientFlag;

	/**
	 * A report needs the account and the client version.
	 */
	public boolean isValid() {
		return !TextUtils.isEmpty(email) && !TextUtils.isEmpty(clientVersion);
	}
}
