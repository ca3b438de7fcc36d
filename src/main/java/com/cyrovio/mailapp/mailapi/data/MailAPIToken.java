/*
 * Holds an access token and account, and judges expiry from expiredSec, capped at 300 seconds and
 * shortened by a 30-second margin, counted from construction; a forced flag can also mark it
 * expired.
 */
package com.cyrovio.mailapp.mailapi.data;

public class MailAPIToken
{

    private static final long EXPIRE_THRESHOLD = 30 * 1000L;
    /** 本地保存获取access_token的系统时间 **/
    public long startTime;

    /** 过期时间(单位：秒)，最多按300秒计算; */
    public long expiredSec;
    /** 访问Token **/
    public String accessToken;

    /** 过期时间(单位：秒) */
    public long expiresIn;

    /** 账号 **/
    public String account;

    private boolean expireFlag = false;

    public MailAPIToken()
    {
        startTime = System.currentTimeMillis();
    }

    /**
     * Once set, the flag is never cleared in this class, so the token stays expired.
     */
    public synchronized void forceExpired()
    {
        expireFlag = true;
    }

    public synchronized String getAccessToken()
    {
        return accessToken;
    }

    public synchronized String getAccout()
    {
        return account;
    }

    public boolean isExpired()
    {
        if (expireFlag) {
            return true;
        }
        long expire = expiredSec * 1000;
        // 设置过期的阀值，到期时间和当前时间相差不足30s也认为过期
        final long maxAllowedExpire = 300 * 1000;
        expire = expire > maxAllowedExpire ? maxAllowedExpire : expire;
        // Example: expiredSec = 600 gives 600,000 ms, which is capped to 300,000, so this returns
        // true once 270,000 ms have passed; expiresIn plays no part.
        return System.currentTimeMillis() - startTime + EXPIRE_THRESHOLD >= expire ? true
                : false;
    }
}
