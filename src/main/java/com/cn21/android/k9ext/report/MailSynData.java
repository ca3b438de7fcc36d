/*
 * A report record for a mail sync, laid out like MailSendData with folder and command fields
 * added. The current step, the last command and the timing and size counters are static, so every
 * instance shares them.
 */
package com.cn21.android.k9ext.report;

import java.util.Map;

public class MailSynData {
	public String acc;
	public long mal;
	public String ve;
	public long cts;
	public long dts;
	public String de;
	public int at;
	public int pt;
	public String ho;
	public String po;
	public int nt;
	public String ip;
	public String em;
	public String ec;
	public int ct;
	public String sip;
	public Map<String, Long> stm;
	public static int mailFetchStep = MailReportConstants.MAIL_SYS_STEP_SELECT_FOLDER;
	public static String command = "";
	public String com;
	public String fo;
	public static long dnsTimes = 0;
	public static long connectTimes = 0;
	public static long selectTimes = 0;
	public static long uidSearchTimes = 0;
	public static int uidSize = 0;
	public static long headerFetchTimes = 0;
	public int us;
	public int hms;
	public static int headerMailSize = 0;
	public static long structureFetchTimes = 0;
	public static long contentFetchTimes = 0;
	public static long attachmentFetchTimes = 0;
	public static long synsTimes =0;

	/**
	 * Resets only the static fields: the step goes back to select-folder, the command to empty and
	 * every counter to 0. Instance fields such as com and fo keep their values.
	 */
	public static void clear() {
		mailFetchStep = MailReportConstants.MAIL_SYS_STEP_SELECT_FOLDER;
		command = "";
		dnsTimes = 0;
		connectTimes = 0;
		selectTimes = 0;
		uidSearchTimes = 0;
		uidSize = 0;
		headerFetchTimes = 0;
		headerMailSize = 0;
		structureFetchTimes = 0;
		contentFetchTimes = 0;
		attachmentFetchTimes = 0;
		synsTimes=0;
	}

}
