/*
 * Static shortcut that returns SdkClient.getInstance().
 */
package com.cn21.app;

import sdk.client.core.SdkClient;

public class SdkProvider {
	public static SdkClient get() {
		return SdkClient.getInstance();
	}
}
