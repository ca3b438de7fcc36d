/*
 * Holds a code and a description, plus three int versions for ad, business and bill data.
 */
package com.cyrovio.mailapp.mailapi.data;

public class DataVersionInfo {
    /**
     * 200:有数据
     * 501:数据无更新
     * 其他:异常,获取数据失败
     */
    public int code;

    /**
     * 失败时返回的描述信息
     */
    public String desc;

    /**
     * 广告版本
     */
    public int adVersion;

    /**
     * 商务信息版本
     */
    public int businessVersion;

    /**
     * 账单信息版本
     */
    public int billVersion;
}
