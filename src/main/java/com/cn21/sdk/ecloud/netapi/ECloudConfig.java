package com.cn21.sdk.ecloud.netapi;

/**
 * Settings of the cloud SDK that the app fills in at start: the application key and secret that
 * sign token requests, and the name of the header that carries the session key.
 */
public final class ECloudConfig {
	public static String msAppKey;
	public static String msAppSecret;
	public static String msSessionKeyName = "SessionKey";

	private ECloudConfig() {
	}
}
