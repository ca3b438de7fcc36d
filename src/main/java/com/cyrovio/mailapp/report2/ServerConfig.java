/*
 * Server settings holder; hasHost also returns true with an empty host when token is non-null.
 */
package com.cyrovio.mailapp.report2;

import android.text.TextUtils;

public class ServerConfig {
	public String host;
	public int port;
	public String token;
    public String path;
    public int protocol;

	public boolean hasHost() {
		return !TextUtils.isEmpty(host) || token != null;
	}
}
