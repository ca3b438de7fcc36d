package com.cn21.cn21log;

/**
 * 上传策略请求参数, run on the log thread by its task.
 */
final class CLogUploadRequest {
    String appKey;
    String appId;
    String appSecret;
    String configVersion;
    String logVersion;
    String fileVersion;
    String channel;
    String logDates;
    CLogUploadTask task;
}
