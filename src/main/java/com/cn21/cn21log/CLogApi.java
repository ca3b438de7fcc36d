/*
 * Defines the two log-server calls: normalUpload sends one log file with app, device and version
 * fields, and getLogConfig fetches the upload strategy for the given log dates.
 */
package com.cn21.cn21log;

import java.io.File;

/**
 * 接口管理类: the two calls of the log server.
 */
public interface CLogApi {
    CLogBaseResponse normalUpload(String fName, File logFile, String appKey, String phone, String userId,
                                  String appVer, String sdkVer, String osVer, String channel, String logDate,
                                  String machine, String uxId);

    ClogStrategy getLogConfig(String appKey, String phone, String userId, String appVer, String sdkVer,
                              String osVer, String channel, String logDates);
}
