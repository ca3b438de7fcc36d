/*
 * Supplies proxy credentials on demand by asking GmailAuthCache on every call, so an expired cache
 * entry is refreshed the next time the tunnel asks.
 */
package com.cyrovio.mailapp.mailapi;

import com.cn21.android.k9ext.socket.HttpTunnelSocketFactory;

import java.net.PasswordAuthentication;

public class GmailPasswordAuthenticator implements HttpTunnelSocketFactory.CredentialsProvider2 {
	private String account;

	public GmailPasswordAuthenticator(String account) {
		this.account = account;
	}
	
	@Override
	public PasswordAuthentication getCredentials(){
		GmailAuthCache.GmailCredentials credentials = null;
		try {
			credentials = GmailAuthCache.getInstance().getCredentials(account);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		String user = credentials.user;
		String password =credentials.password;
		return new PasswordAuthentication(user, password.toCharArray());
	}

}
