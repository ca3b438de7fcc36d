package com.cn21.sdk.ecloud.netapi.bean;

/**
 * Token answered by the access-token request (JSON): the access token and its lifetime in seconds.
 */
public class AccessTokenBean {
	public String accessToken;
	public long expiresIn;
}
