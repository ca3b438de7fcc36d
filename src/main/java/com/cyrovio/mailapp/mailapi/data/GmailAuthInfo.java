/*
 * Holds a user and password with a lifetime in seconds counted from construction, plus a flag that
 * forces expiry.
 */
package com.cyrovio.mailapp.mailapi.data;

public class GmailAuthInfo {

    private boolean expireFlag = false;

    /** 本地保存获取认证信息的系统时间 **/
    public long startTime;

    /** 过期时间(单位：秒); */
    public long expiredTime;
    public String password;

    public String user;

    public GmailAuthInfo()
    {
        startTime = System.currentTimeMillis();
    }

    public synchronized void forceExpired()
    {
        expireFlag = true;
    }

    public boolean isExpired()
    {
        if (expireFlag) {
            return true;
        }
        long expire = expiredTime * 1000;
        // Example: expiredTime = 60 reads as expired from 60,000 ms after startTime, and
        // expiredTime = 0 reads as expired at once; no early margin applies.
        return System.currentTimeMillis() - startTime < expire ? false : true;
    }
}
