/*
 * Account binding data; NewPushServiceManager treats an empty openId as a failed binding; toString
 * prints every field.
 */
package com.cn21.push.model;

public class BindAccountInfo {
    public String openId;
    public String mobile;
    public String imsi;
    public long updateTime;

    @Override
    public String toString() {
        return "openId=" + openId + "--mobile=" + mobile + "--imsi=" + imsi + "--updateTime=" + updateTime;
    }

}
