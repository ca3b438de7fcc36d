/*
 * Holds the four strings a caller sets and the log SDK reads back: app key, channel, device id and
 * uxid. No values are checked, so any of them may stay null until set.
 */
package com.cn21.cn21log;

/**
 * 日志参数配置：app key, channel, device id and uxid sent with every upload.
 */
public class LogConfig {
    private String appKey;
    private String channel;
    private String deviceId;
    private String uxid;

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getUxid() {
        return uxid;
    }

    public void setUxid(String uxid) {
        this.uxid = uxid;
    }
}
