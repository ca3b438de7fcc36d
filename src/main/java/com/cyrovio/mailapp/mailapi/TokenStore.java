package com.cyrovio.mailapp.mailapi;

import com.cyrovio.mailapp.mailapi.data.MailAPIToken;

/**
 * The older agents' (MailAPIAbstractAgent's) view of the process-wide access tokens; it keeps
 * them in TokenCache, so both kinds of client share one token per account.
 */
public class TokenStore {

	private static final TokenStore instance = new TokenStore();

	public static TokenStore getInstance() {
		return instance;
	}

	public MailAPIToken getToken(String account) {
		return TokenCache.getInstance().getToken(account);
	}

	public void save(MailAPIToken token) {
		TokenCache.getInstance().putToken(token);
	}

	public void remove(String account) {
		TokenCache.getInstance().invalidate(account);
	}
}
