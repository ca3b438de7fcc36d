/*
 * Gateway response envelope; data is decrypted only when code is 200.
 */
package com.cn21.android.agent.data;

public class GateWayData {

    public int code;
    public String message;
    public String header;
    public String data; // 加密后的请求结果
}
