/*
 * Holds a result code and message, a mobile number, and a nested record of balance, flow and
 * call-time figures.
 */
package com.cyrovio.mailapp.mailapi.data;

/*result和msg字段代表请求结果
 *result为200表示有值
 * 其他情况为错误信息，请提示*/

public class BalanceInfo {
    /**
     * Non-static inner class, so direct construction needs a BalanceInfo instance.
     */
    public class CurrentCallsReturn{
        public double balanceAvailable;//bs计费可用余额
        public double balanceUsed;//bs计费已使用余额
        public int flowAvailable;//bs流量可用流量，单位：MB
        public int flowUsed;//bs开户流量已使用流量，单位：MB
        public int callTimeAvailable;//bs计费可用时长，单位：秒
    }
    public int result;
    public String msg;
    public String mobile;
    public CurrentCallsReturn data;

}
