/*
 * Holds one connection's proxy context: the order manager, the bound app and order, the ids used
 * to build credentials, and a retry counter capped at maxRetries.
 */
package com.cn21.flowcon.sdk;

/**
 * 每个连接过来的连上的会话
 * <p/>
 */
public final class ProxySession{

    /**
     * 重试次数
     */
    private int retryCount;

    /**
     * 最大重试次数
     */
    private final int maxRetries = 3;

    /**
     * 判断重试次数，未超过最大重试次数时计数加一并返回true
     */
    public boolean consumeRetry() {
        // Example: the first three calls return true and raise the count to 3, and every later
        // call returns false.
        if (retryCount >= maxRetries) {
            return false;
        }
        ++retryCount;
        return true;
    }

    /**
     * 所有的订单管理器
     */
    public ProxyOrderManager orderManager;

    /**
     * 当前绑定的应用
     */
    public ProxyOrderManager.ProxyApp boundApp;

    public ProxyOrderManager.ProxyOrder order;

    public String proxyId;

    public String sessionKey;
}
