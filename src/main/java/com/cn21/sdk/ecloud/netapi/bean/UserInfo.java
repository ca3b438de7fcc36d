package com.cn21.sdk.ecloud.netapi.bean;

/**
 * The signed-in cloud user.
 */
public class UserInfo {
	public String loginName;
}
