/*
 * Holds an access token, its account and a lifetime in seconds counted from when the object was
 * created; forceExpired makes it expired at once.
 */
package com.cyrovio.mailapp.integratedapi.data;

public class AccessToken
{
	public  String accessToken;
	public  long   expiresIn; //过期时间，自获取到accessToken起的秒数

	private boolean expireFlag = false; //是否已强制过期

	private long startTime = System.currentTimeMillis();

	public synchronized void forceExpired() {
		expireFlag = true;
	}

	public synchronized String getAccessToken() {
		return accessToken;
	}

	public synchronized String getAccout() {
		return account;
	}

	public boolean isExpired()
	{
		// For example, expiresIn 3600 expires 3,600,000 ms after construction; expiresIn 0 counts
		// as expired from the start.
		return (expireFlag || ((System.currentTimeMillis() - startTime) >= 1000 * expiresIn));
	}
	public  String account;
}
