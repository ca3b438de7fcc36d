/*
 * Process-wide singleton map from account name to MailAPIToken, shared by every BaseMailApiClient.
 * Each access to the map is synchronized on it, and expired tokens are dropped lazily when
 * getToken finds them.
 */
package com.cyrovio.mailapp.mailapi;

import com.cyrovio.mailapp.mailapi.data.MailAPIToken;

import java.util.HashMap;

public class TokenCache {

	private HashMap<String, MailAPIToken> tokens;
	
	private static TokenCache instance;
	
	private TokenCache() {
		tokens = new HashMap<String, MailAPIToken>();
	}
	
	public static synchronized TokenCache getInstance() {
		if (instance == null) {
			instance = new TokenCache();
		}
		
		return instance;
	}
	
	/**
	 * Removes the account's token and calls forceExpired on that object, which also reaches any
	 * reference a client still holds. Returns whether a token was present.
	 */
	public boolean invalidate(String account) {
		boolean ret = false;
		
		synchronized(tokens) {
			MailAPIToken token = tokens.remove(account);
			if (token != null) {
				ret = true;
				token.forceExpired();
			}
		}
		
		return ret;
	}
	
	/**
	 * Returns null both for an unknown account and for an expired token. The expired token is
	 * removed, so the next ensureToken fetches a new one.
	 */
	public MailAPIToken getToken(String account) {
		MailAPIToken result = null;
		
		synchronized (tokens) {
			if ((result = tokens.get(account)) != null) {
				if (result.isExpired()) {
					result = null;
					tokens.remove(account);
				}
			}
		}

		return result;
	}
	
	/**
	 * Keyed by token.account, so the caller must set that field first; a second token for the same
	 * account replaces the first.
	 */
	public void putToken(MailAPIToken token) {
		synchronized (tokens) {
			tokens.put(token.account, token);
		}
	}
}
