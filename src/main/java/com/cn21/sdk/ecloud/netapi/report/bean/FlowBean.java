package com.cn21.sdk.ecloud.netapi.report.bean;

/**
 * One row of the flow table: traffic the SDK counted for one account on one network.
 */
public class FlowBean {
	public int id;
	public String userAccount;
	public String appKey;
	public String networkAccessMode;
	public String telecomsOperator;
	public long uploadDataFlow;
	public long downloadDataFlow;
	public int uploadFileCount;
	public int downloadFileCount;
	public int retryTimes;
	public String insertTime;
}
