/*
 * Plain report record; getStatusCodes builds a new array on every call, so callers may change it
 * freely.
 */
package com.cyrovio.mailapp.report2;

public class ReportInfo {
	public long timestamp;
	public String extraData;
	public String deviceId;
	public String clientVersion;
	public int resultCode;
    public int appType;
	
	public static int[] getStatusCodes() {
		return new int[] { 101, 100
				, 103, 102
				, 104, 105};
	}

    public String userId;

    public String errorMessage;
    public int netType;

}
