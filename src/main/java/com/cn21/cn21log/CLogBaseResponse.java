/*
 * Plain holder for the code and msg values parsed from a service reply, with a toString that
 * prints both.
 */
package com.cn21.cn21log;

public class CLogBaseResponse {

    public int code;

    public String msg;

    @Override
    public String toString() {
        return "CLogBaseResponse{" +
                "code=" + code +
                ", msg='" + msg + '\'' +
                '}';
    }
}
