/*
 * Holds a result code, an IP address string and an int IP type.
 */
package com.cyrovio.mailapp.mailapi.data;

public class IPTypeData {

    public int code; //  200请求成功，500请求失败
    public String ip; //  IP地址
    public int ipType; //1:双栈2:单IPV6(IPV6暂不接入)3:单IPV4
}
