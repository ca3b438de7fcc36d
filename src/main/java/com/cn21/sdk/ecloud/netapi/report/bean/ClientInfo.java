package com.cn21.sdk.ecloud.netapi.report.bean;

/**
 * The client a report comes from (see ClientInfoHelper).
 */
public class ClientInfo {
	public String userAccount;
	public String appKey;
	public String clientType;
	public String clientVersion;
	public String osVersion;
	public String deviceModel;
	public String networkAccessMode;
	public String telecomsOperator;
}
