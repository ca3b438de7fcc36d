/*
 * Holds a code and two size figures; capacity and available both start at -1 until set.
 */
package com.cyrovio.mailapp.mailapi.data;

/**
 * 获取网盘信息
 */
public class EcloudUserInfo {

    public int code;
    public long capacity = -1;
    public long available = -1;

}
