/*
 * Registration response with server time, expiry, message, status and keepalive; register forwards
 * message when non-empty.
 */
package com.cn21.push.model;

public class BindResponse extends RegisterResponse {
    /**
     * 服务端时间戳
     */
    public long serverTime;
    public long expireTime;
    public String message;
    public int code;
    public String statusMessage;
    public int keepalive;
    public RegisterAppInfo urlServer;
}
