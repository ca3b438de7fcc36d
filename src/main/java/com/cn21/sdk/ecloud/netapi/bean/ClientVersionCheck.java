package com.cn21.sdk.ecloud.netapi.bean;

/**
 * Newest client version the server offers and where to get it.
 */
public class ClientVersionCheck {
	public String version;
	public String downloadUrl;
}
