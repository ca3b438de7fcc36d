package com.cn21.cn21log;

/**
 * 文件上传参数. The log thread fills in filePath (the file of logDate) before it runs the task.
 */
final class UploadParams {
    String logDate;
    String filePath;
    String clientVersion;
    String createTime;
    String deviceId;
    String uxid;
    String appKey;
    String appId;
    String appSecret;
    String configVersion;
    String logVersion;
    String fileVersion;
    String channel;
    LogUploadTask task;
}
