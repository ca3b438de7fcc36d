/*
 * Holds a token, an order id and a phone, with an expiry in seconds that is judged against the
 * time the object was created.
 */
package com.cyrovio.mailapp.mailapi.data;

public class FlowconAccessTokenData
{

    private static final long EXPIRE_THRESHOLD = 30 * 1000L;
    /** 本地保存获取access_token的系统时间 **/
    public long startTime;

    /** 过期时间(单位：秒) */
    public int expired;
    /** 访问限流的Token **/
    public String flowconAccessToken;

    /** 商品订单id **/
    public String orderId;

    /** 描述手机号 **/
    public String phone;

    public FlowconAccessTokenData()
    {
        startTime = System.currentTimeMillis();
    }

    public String getAccessToken()
    {
        return flowconAccessToken;
    }

    public String getOrderId()
    {
        return orderId;
    }

    public String getPhone()
    {
        return phone;
    }

    public boolean isExpired()
    {
        // Multiplying by 1L widens the value to long before the times-1000, so large second counts
        // do not overflow int.
        long expire = expired * 1L * 1000;
        // 设置过期的阀值，到期时间和当前时间相差不足30s也认为过期
        final long maxAllowedExpire = 17280000L;
        expire = expire > maxAllowedExpire ? maxAllowedExpire : expire;
        // Example: expired = 3600 gives 3,600,000 ms, under the 17,280,000 ms cap, so this returns
        // true once 3,570,000 ms have passed since startTime. expired = 0 makes it true at once.
        return System.currentTimeMillis() - startTime + EXPIRE_THRESHOLD >= expire;
    }

    public void setPhone(String phone)
    {
        this.phone = phone;
    }
}
