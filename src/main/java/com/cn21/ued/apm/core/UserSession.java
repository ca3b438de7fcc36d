package com.cn21.ued.apm.core;

/**
 * The APM user of this install (id, creation time, device ids) and the product's id and public
 * key, as loaded from or saved to the agent's database (SqlStore).
 */
public final class UserSession {
    private static volatile String apmId;
    private static volatile long createTime;
    private static volatile String imei;
    private static volatile String mac;
    private static volatile String productId;
    private static volatile String publicKey;

    private UserSession() {
    }

    public static void setApmId(String value) {
        apmId = value;
    }

    public static String getApmId() {
        return apmId;
    }

    public static void setCreateTime(long value) {
        createTime = value;
    }

    public static long getCreateTime() {
        return createTime;
    }

    public static void setImei(String value) {
        imei = value;
    }

    public static void setMac(String value) {
        mac = value;
    }

    public static String getProductId() {
        return productId;
    }

    public static void setProductId(String value) {
        productId = value;
    }

    public static String getPublicKey() {
        return publicKey;
    }

    public static void setPublicKey(String value) {
        publicKey = value;
    }
}
