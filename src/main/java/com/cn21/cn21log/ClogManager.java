/*
 * Sets up a stored key and one background queue thread, then hands that thread three kinds of
 * work: log lines from log(), a config request from checkAndHandleLog(), and per-date file uploads
 * from sendLogFile(). The constructor makes and saves a key only when none is stored, and then
 * starts the queue thread with that key. checkAndHandleLog lists the local log dates and sends
 * them in a CLogUploadTask request. Its callback calls sendLogFile for the dates the server names,
 * disables logging on two refusal messages, and saves the X-sp/X-sc header values. sendLogFile
 * does nothing unless logging is enabled and both userName and userId are set.
 */
package com.cn21.cn21log;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;

/**
 * Cn21Log 管理类
 * 使用生产者消费者模式
 *
 */
public class ClogManager extends Observable {
    String logTag = ClogManager.class.getSimpleName() + "->>";
    private final String clientVersion = "1.0";
    private final String configVersion = "0.1";
    private final String logVersion = "0.1";
    private final String fileVersion = "0.1";

    /**
     * Set once in the constructor; every job reaches it by add() followed by wakeUp(), and each
     * caller checks for null first.
     */
    CLogQueue logThread;// 子线程管理类
    Context context;
    private LogConfig config;
    String userName;
    String userId;
    boolean consoleLog;
    /**
     * Static and read directly by LogHttpClient as ClogManager.debug; it must be set before
     * construction for the constructor's traces to print.
     */
    static boolean debug;// 是否debug log
    boolean isInitialized;
    private CLogApi api;// 接口管理类

    /**
     * 构造函数
     *
     * @param context Context
     * @param config  LogConfig 参数配置类
     * @param api     CLogApi 接口管理类
     */
    ClogManager(Context context, LogConfig config, CLogApi api) {
        this.context = context;
        this.config = config;
        this.api = api;

        // 生成秘钥
        if (debug)
            Log.d("CLOG_DEBUG", logTag + "generateAndSaveKEYS>>>");
        // An empty stored key means first run: only then is a key generated, the log directory set
        // and the encrypted copy saved, so later constructions reuse the same key.
        String key = CLogPrefs.getKey(this.context);
        if (TextUtils.isEmpty(key)) {
            if (debug)
                Log.d("CLOG_DEBUG", logTag + "ask null");

            // Directory rule: the app's external files dir plus "logan_v1" when
            // getExternalFilesDir returns non-null, otherwise the internal files dir plus
            // "logan_v1"; the same rule is repeated for the queue thread and in getLocalLogDates,
            // so all three must change together or files get written where they are never listed.
            String a_tmp = this.context.getApplicationContext().getFilesDir().getAbsolutePath()
                    + File.separator + "logan_v1";
            String tempDir = a_tmp;

            File folder = this.context.getApplicationContext().getExternalFilesDir(null);
            if (folder != null)
                tempDir = folder.getAbsolutePath() + File.separator + "logan_v1";
            // 设置存储目录
            CLogPrefs.setLogDir(tempDir);

            // 生成桶密码，并生成RSA密文
            String brim = CLogPrefs.generateKey();
            CLogPrefs.saveKey(this.context, brim);
            // The RSA-encrypted copy is what LogHttpClient later sends as the X-k header, next to
            // X-tik, which is encrypted with the plain key.
            CLogPrefs.saveEncryptedKey(this.context, CLogJniHelper.clogpbrsa(brim));
        }
        if (debug)
            Log.d("CLOG_DEBUG", logTag + "generateAndSaveKEYS<<<");

        // 初始化LOG子线程及日志文件路径
        if (debug)
            Log.d("CLOG_DEBUG", logTag + "initCommonConfig>>>");
        // A new instance's field starts null and nothing before this sets it, so each construction
        // creates and starts its own thread.
        if (logThread == null) {
            if (debug)
                Log.d("CLOG_DEBUG", logTag + "cLogThread init");
            // The first argument is the bare internal files dir; the second is the log directory
            // chosen by the same external-or-internal rule as above.
            String a_tmp = this.context.getApplicationContext().getFilesDir().getAbsolutePath();
            String b_tmp = this.context.getApplicationContext().getFilesDir().getAbsolutePath()
                    + File.separator + "logan_v1";
            String t_tmpDir = b_tmp;
            File externalPath = this.context.getApplicationContext().getExternalFilesDir(null);
            if (externalPath != null)
                t_tmpDir = externalPath.getAbsolutePath() + File.separator + "logan_v1";

            // The key is read back from prefs, so on first run it is the one saved just above.
            logThread = new CLogQueue(
                    a_tmp,
                    t_tmpDir,
                    new String(CLogPrefs.getKey(this.context).getBytes()),
                    new String("0123456789876543"
                            .getBytes()));
            // The thread is named and started here, before any caller can queue work on it.
            logThread.setName("logan-thread");
            logThread.start();
        }
        if (debug)
            Log.d("CLOG_DEBUG", logTag + "initCommonConfig<<<");
    }

    /**
     * 检测并发送本地已存在的文件
     */
    final void checkAndHandleLog() {
        if (debug)
            Log.d("CLOG_DEBUG", logTag + "checkAndHandleLog>>>");

        // Each date key is followed by a comma, so keys A and B give "A,B,"; getLogConfig later
        // strips the final comma.
        StringBuilder result = new StringBuilder();
        Map<String, Long> logDates = getLocalLogDates();
        if (logDates != null && !logDates.isEmpty()) {
            for (String date : logDates.keySet())
                result.append(date).append(",");
            if (debug)
                Log.d("CLOG_DEBUG", logTag + "logDates | " + result);

            CLogUploadTask clogUploadTask = new CLogUploadTask(api);
            CLogUploadRequest clogUploadRequest = new CLogUploadRequest();
            clogUploadRequest.appKey = config.getAppKey();
            // The request carries userName in appId and userId in appSecret; sendLogFile fills
            // UploadParams the same way.
            clogUploadRequest.appId = userName;
            clogUploadRequest.appSecret = userId;
            clogUploadRequest.configVersion = configVersion;
            clogUploadRequest.logVersion = logVersion;
            clogUploadRequest.fileVersion = fileVersion;
            clogUploadRequest.channel = config.getChannel();
            clogUploadRequest.logDates = result.toString();
            clogUploadRequest.task = clogUploadTask;
            clogUploadTask.request = clogUploadRequest;
            clogUploadTask.callback = new CLogUploadTask.UploadCallback() {
                @Override
                public void onResult(ClogStrategy resultSummary) {
                    // An upload happens only when code is 0 and isUpload is the string "1"; the
                    // server's logDates is split on commas into one upload per date.
                    if (null != resultSummary
                            && resultSummary.code == 0
                            && "1".equals(resultSummary.isUpload)) {// is need to submit log to server
                        if (debug)
                            Log.d("CLOG_DEBUG", logTag + "CLogConfigAction | " + resultSummary.toString());

                        if (!TextUtils.isEmpty(resultSummary.logDates))
                            sendLogFile(Arrays.asList(resultSummary.logDates.split(",")), null);
                    }
                    // Forbidden 或 imcompatable 时禁用
                    if (null != resultSummary
                            && resultSummary.code == -1
                            && ("Forbidden".equals(resultSummary.msg) || "imcompatable".equals(resultSummary.msg)))
                        CLogPrefs.disableLog(context);
                    // 接受 Sp、Sc头信息
                    if (null != resultSummary) {
                        // Saved for any non-null reply, even on failure codes, so a reply without
                        // these headers stores whatever the parser left in the fields.
                        CLogPrefs.saveExtentXSp(context, resultSummary.extentXSp);
                        CLogPrefs.saveExtentXSc(context, resultSummary.extentXSc);
                    }
                }
            };

            /** run */
            if (null != logThread) {
                logThread.add(clogUploadRequest);
                logThread.wakeUp();
            }

            if (debug)
                Log.d("CLOG_DEBUG", logTag + "checkAndHandleLog<<<");
        } else if (debug) {
            Log.d("CLOG_DEBUG", logTag + "local file is null>>>");
        }
    }

    /**
     * 文件上传接口
     *
     * @param logDates ：日志日期列表
     */
    final void sendLogFile(final List<String> logDates, final CLogCallback<Boolean> callback) {
        // When logging is disabled the callback is never called.
        if (!CLogPrefs.isLogEnabled(context)) {
            if (debug)
                Log.d("CLOG_DEBUG", logTag + "stop clog ability");
        } else {
            if (debug)
                Log.d("CLOG_DEBUG", logTag + "sendLogFile>>>");

            // Without both userName and userId nothing is queued and the callback is never called.
            if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(userId)) {
                if (logDates != null && !logDates.isEmpty()) {
                    for (String logDate : logDates) {
                        if (!TextUtils.isEmpty(logDate)) {
                            long logDateL;
                            // Two date forms are accepted: text with "-" goes through
                            // CLogPrefs.parseLogDate, anything else through Long.valueOf, which
                            // throws NumberFormatException on non-numeric text; only results above
                            // 0 are uploaded.
                            if (logDate.contains("-")) {
                                logDateL = CLogPrefs.parseLogDate(logDate);
                            } else {
                                logDateL = Long.valueOf(logDate);
                            }
                            if (logDateL > 0) {
                                if (debug)
                                    Log.d("CLOG_DEBUG", logTag + "sendLogFile | " + logDateL);
                                // Only a dashed date equal to CLogPrefs.getCurrentDate() is
                                // recorded through recordLogDate before its upload is queued.
                                if (logDate.contains("-")
                                        && logDate.equals(CLogPrefs.getCurrentDate())) {
                                    CLogPrefs.recordLogDate(context, CLogPrefs.getCurrentDate());
                                }
                                final LogUploadTask mLogUploadTask = new LogUploadTask(context,
                                        api);
                                UploadParams uploadParams = new UploadParams();
                                // The upload always carries the numeric form, whichever form the
                                // caller gave.
                                uploadParams.logDate = String.valueOf(logDateL);
                                uploadParams.clientVersion = clientVersion;
                                uploadParams.createTime = String.valueOf(System.currentTimeMillis());
                                uploadParams.deviceId = config.getDeviceId();
                                uploadParams.uxid = config.getUxid();
                                uploadParams.appKey = config.getAppKey();
                                uploadParams.appId = userName;
                                uploadParams.appSecret = userId;
                                uploadParams.configVersion = configVersion;
                                uploadParams.logVersion = logVersion;
                                uploadParams.fileVersion = fileVersion;
                                uploadParams.channel = config.getChannel();
                                uploadParams.task = mLogUploadTask;

                                mLogUploadTask.params = uploadParams;
                                // There is one task and one callback per date, so a list of three
                                // valid dates can call the caller's callback three times.
                                mLogUploadTask.callback = new LogUploadTask.UploadCallback() {
                                    @Override
                                    public void onResult(boolean success) {
                                        if (null != callback)
                                            callback.onCallBack(success);
                                    }
                                };

                                /* run */
                                if (null != logThread) {
                                    logThread.add(uploadParams);
                                    logThread.wakeUp();
                                }

                            }
                        }
                    }
                }

                if (debug)
                    Log.d("CLOG_DEBUG", logTag + "sendLogFile<<<");
            }
        }
    }

    /**
     * 写一条日志：levels 1..6 go to logcat as DEBUG..ASSERT when console output is on, and to
     * today's log file through the log thread.
     */
    final void log(int level, String tag, String msg) {
        // Maps level to a Log priority by adding 2 and clamping to DEBUG..ASSERT: 1 gives DEBUG, 4
        // gives ERROR, and 6 gives 8, which is clamped to ASSERT; 0 or less gives DEBUG. Console
        // output happens even when file logging is disabled.
        if (consoleLog)
            Log.println(Math.min(Log.ASSERT, Math.max(Log.DEBUG, level + 2)), tag, msg);
        if (!CLogPrefs.isLogEnabled(context) || logThread == null)
            return;
        // The queued line is "millis|level|tag|msg", with no escaping of "|" inside tag or msg.
        logThread.add(System.currentTimeMillis() + "|" + level + "|" + tag + "|" + msg);
        logThread.wakeUp();
    }

    /**
     * 计算目录下已保存的日志文件
     */
    final Map<String, Long> getLocalLogDates() {
        if (!CLogPrefs.isLogEnabled(context)) {
            if (debug)
                Log.d("CLOG_DEBUG", logTag + "stop clog ability");
            // An empty map makes checkAndHandleLog skip the config request.
            return new HashMap<>();
        }

        // Uses the same directory rule as the constructor, so it lists the files the queue thread
        // writes.
        String t_tmpDir = context.getApplicationContext().getFilesDir().getAbsolutePath()
                + File.separator + "logan_v1";
        File externalPath = context.getApplicationContext().getExternalFilesDir(null);
        if (externalPath != null)
            t_tmpDir = externalPath.getAbsolutePath() + File.separator + "logan_v1";
        return CLogPrefs.getLogFiles(t_tmpDir);
    }

}
