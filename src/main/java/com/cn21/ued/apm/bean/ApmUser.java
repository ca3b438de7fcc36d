package com.cn21.ued.apm.bean;

/**
 * A row of the APM agent's user table: the install's id, its creation time and the device ids.
 */
public class ApmUser {
    private String apmId;
    private String createTime;
    private String imei;
    private String mac;

    public String getApmId() {
        return apmId;
    }

    public void setApmId(String apmId) {
        this.apmId = apmId;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }
}
