package com.cyrovio.mailapp.mailapi.data;

/**
 * Plain MailAPI result: errorCode 0 is success; ret carries the call's value, if any.
 */
public class RetInfo {
    public int errorCode;
    public String message;
    public String ret;
}
