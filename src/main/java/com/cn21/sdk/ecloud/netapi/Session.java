package com.cn21.sdk.ecloud.netapi;

/**
 * One signed-in cloud session: the account name, the session key (the access token) and the secret
 * that signs requests. expiresIn is in seconds; 0 or less means the server gave no lifetime.
 */
public class Session {
	private final String mName;
	private final String mSessionKey;
	private final String mSessionSecret;
	private final long mExpireTime;
	private volatile boolean mbExpired;

	public Session(String name, String sessionKey, String sessionSecret, int expiresIn) {
		mName = name;
		mSessionKey = sessionKey;
		mSessionSecret = sessionSecret;
		mExpireTime = expiresIn > 0 ? System.currentTimeMillis() + expiresIn * 1000L : 0L;
	}

	public String getName() {
		return mName;
	}

	public String getSessionKey() {
		return mSessionKey;
	}

	public String getSessionSecret() {
		return mSessionSecret;
	}

	/**
	 * False once setExpired ran, the lifetime passed, or there is no session key.
	 */
	public boolean isAvailable() {
		if (mbExpired || mSessionKey == null || mSessionKey.length() == 0) {
			return false;
		}
		return mExpireTime == 0L || System.currentTimeMillis() < mExpireTime;
	}

	public void setExpired() {
		mbExpired = true;
	}
}
