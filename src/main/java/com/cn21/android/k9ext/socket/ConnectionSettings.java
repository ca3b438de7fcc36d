/*
 * Gives a socket connector its target host, port, timeout, optional tunnel URI, socket type and
 * account.
 */
package com.cn21.android.k9ext.socket;

import com.fsck.k9.Account;

import java.net.URI;

public interface ConnectionSettings {
	URI getTunnelUri();
	
	String getHost();

	int getPort();

	int getConnectTimeout();
	
	String getSecketType();
	
	Account getAccount();
}
