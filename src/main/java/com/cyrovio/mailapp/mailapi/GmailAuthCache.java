/*
 * Lazily created singleton that holds tunnel credentials fetched from the mail API and hands them
 * out as fresh GmailCredentials objects. Reads and writes of the map happen under its lock, but
 * the network fetch runs outside the lock. Two callers that both miss may therefore each fetch,
 * and the later put wins.
 */
package com.cyrovio.mailapp.mailapi;

import com.cyrovio.mailapp.mailapi.data.GmailAuthInfo;

import java.util.HashMap;

public class GmailAuthCache {
	/**
	 * Keyed by account string, though getCredentials uses a single fixed key whatever account is
	 * passed.
	 */
	private HashMap<String, GmailAuthInfo> credentialsCache;
	private static GmailAuthCache instance;
	
	public static class GmailCredentials {
		public String user;
		public String password;
	}
	
	private GmailAuthCache() {
		credentialsCache = new HashMap<String, GmailAuthInfo>();
	}
	
	public static GmailAuthCache getInstance() {
		if (instance == null) {
			synchronized (GmailAuthCache.class) {
				if (instance == null) {
					instance = new GmailAuthCache();
				}
			}
		}
		
		return instance;
	}
	
	// all accounts share the credentials cached under one fixed key
	public GmailCredentials getCredentials(String account) throws Exception {
		GmailAuthInfo credentials = null;
		
		// An expired entry is removed here, so the branch below refetches and replaces it.
		synchronized(credentialsCache) {
			credentials = credentialsCache.get("tunnel.user@mail.example");
			if (credentials != null && credentials.isExpired()) {
				credentials = null;
				credentialsCache.remove("tunnel.user@mail.example");
			}
		}
		
		GmailCredentials result = new GmailCredentials();
		
		if (credentials != null) {
			result.user = credentials.user;
			result.password = credentials.password;
		} else {
			// The fetch uses the same fixed account as the cache key; if it throws, the exception
			// reaches the caller and nothing is cached.
			credentials = MailApiClient.forAccount("tunnel.user@mail.example").fetchGmailAuthInfo();
			
			synchronized(credentialsCache) {
				credentialsCache.put("tunnel.user@mail.example", credentials);
			}
			
			result.user = credentials.user;
			result.password = credentials.password;
		}
		
		return result;
	}
}
