package com.cyrovio.mailapp.mailapi.data;

/**
 * 获取积分数
 *
 */

public class IntegralInfo {

    /**
     * errorCode : 0
     * message : 成功
     * currentIntegral : 0
     */

    public int errorCode;   // 0成功
    public String message;
    public int currentIntegral;
}
