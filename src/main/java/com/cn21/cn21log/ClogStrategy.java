/*
 * Holds the parsed log-config reply: code and msg from the base response, the dates to upload, the
 * "1" upload flag and the X-sp/X-sc header values, with toString used for debug output.
 */
package com.cn21.cn21log;

/**
 * 日志拉取配置解析类
 *
 */
public final class ClogStrategy extends CLogBaseResponse {

    String logDates;
    String uploadDate;
    String isUpload;// 1 需要上传
    String extentXSp;// 扩展头 X-sp
    String extentXSc;// 扩展头 X-sc

    @Override
    public String toString() {
        return "CLogStrategy{" +
                "logDates='" + logDates + '\'' +
                ", uploadDate='" + uploadDate + '\'' +
                ", isUpload='" + isUpload + '\'' +
                ", extentXSp='" + extentXSp + '\'' +
                ", extentXSc='" + extentXSc + '\'' +
                ", code=" + code +
                ", msg='" + msg + '\'' +
                '}';
    }

}
