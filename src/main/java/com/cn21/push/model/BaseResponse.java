/*
 * Serializable base holding the result code and message for response types.
 */
package com.cn21.push.model;

import java.io.Serializable;

public class BaseResponse implements Serializable {
    public int resultCode;
    public String resultMessage;
}
