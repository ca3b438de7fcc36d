package com.cyrovio.mailapp.report2;

import android.text.TextUtils;

/**
 * One add-active (feature use) report, queued as JSON by ReportManager.reportAddActive and sent by
 * ActivateReportTask.
 */
public class ActivateBean {
	public String version;
	public String registType;
	public String emailName;
	public String aliasName;
	public String defaultMail;
	public int emailType;
	public int clientFlag;
	public String machineFlag;
	public String netType;
	public int clientFrom;
	public String code;

	/**
	 * A report needs the version, the login account and the action code.
	 */
	public boolean isValid() {
		return !TextUtils.isEmpty(version) && !TextUtils.isEmpty(aliasName) && !TextUtils.isEmpty(code);
	}
}
