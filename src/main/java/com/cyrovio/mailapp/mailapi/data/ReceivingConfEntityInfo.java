/*
 * Holds an error code, a message and a nested ReceivingConfEntity carrying one int, receiveMethod.
 */
package com.cyrovio.mailapp.mailapi.data;

/**
 * 邮件提醒信息
 */
public class ReceivingConfEntityInfo {
    public int errorCode;
    public String message;
    public ReceivingConfEntity ret;

    public class ReceivingConfEntity {
        public int receiveMethod;
    }
}
