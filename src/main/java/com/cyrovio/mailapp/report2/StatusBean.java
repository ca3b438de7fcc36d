package com.cyrovio.mailapp.report2;

import android.text.TextUtils;

/**
 * One active-user (status) report, queued as JSON by ReportManager.reportUserStatus and sent by
 * StatusReportTask.
 */
public class StatusBean {
	public String aliasName;
	public String emailName;
	public String registType;
	public String defaultMail;
	public int emailType;
	public String version;
	public int clientFlag;
	public String machineFlag;
	public int clientFrom;

	/**
	 * A report needs the version and the login account.
	 */
	public boolean isValid() {
		return !TextUtils.isEmpty(version) && !TextUtils.isEmpty(aliasName);
	}
}
