package com.cn21.sdk.ecloud.netapi.bean;

/**
 * Extra data of one user: the address of the head portrait.
 */
public class UserExt {
	public String loginName;
	public String headPortraitUrl;
}
