/*
 * A report record for a mail send. Instance fields hold the values of one report, while the static
 * counters for timings and attachment totals are shared by every instance, and clear() zeroes only
 * those statics.
 */
package com.cn21.android.k9ext.report;

import java.util.Map;

public class MailSendData {
	public String acc;
	public long atl;
	public String ve;
	public long cts;
	public long dts;
	public String de;
	public int at;
	public int pt;
	public String ho;
	public int as;
	public String po;
	public int nt;
	public String ip;
	public String em;
	public String ec;
	public int ct;
	public String sip;
	public Map<String, Long> stm;
	public static long dnsTimes = 0;
	public static int attSize = 0;
	public static long attLength = 0;
	public static long connectTimes = 0;
	public static long attTimes = 0;
	public static long sendTimes = 0;

	public static void clear() {
		dnsTimes = 0;
		attSize = 0;
		attLength = 0;
		connectTimes = 0;
		attTimes = 0;
		sendTimes = 0;
	}

}
