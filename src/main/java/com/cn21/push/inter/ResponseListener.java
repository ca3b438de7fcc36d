package com.cn21.push.inter;

/**
 * Answer of register, bind and unbind: a JSON string (errorCode, errorMsg, openId).
 */
public interface ResponseListener {
    void onCallBack(String response);
}
