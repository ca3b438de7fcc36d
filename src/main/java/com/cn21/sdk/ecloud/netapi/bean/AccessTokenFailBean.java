package com.cn21.sdk.ecloud.netapi.bean;

/**
 * Error body (JSON) of a refused access-token request.
 */
public class AccessTokenFailBean {
	public boolean success;
	public String errormsg;
}
