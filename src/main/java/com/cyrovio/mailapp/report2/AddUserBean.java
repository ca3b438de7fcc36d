package com.cyrovio.mailapp.report2;

import android.text.TextUtils;

/**
 * One added-account report, queued as JSON by ReportManager.reportAddUser and sent by
 * AddUserReportAction. versionCode carries the channel id.
 */
public class AddUserBean {
	public String emailAddress;
	public String emailName;
	public String versionCode;
	public String registType;
	public int netType;
	public int emailType;
	public String version;
	public int clientFlag;
	public String machineFlag;
	public int clientFrom;

	/**
	 * A report needs the version and the added address.
	 */
	public boolean isValid() {
		return !TextUtils.isEmpty(version) && !TextUtils.isEmpty(emailAddress);
	}
}
