/*
 * Uploads one day's log file for the queue thread and keeps a comma-terminated list of failed
 * dates in CLogPrefs. run needs params with logDate and filePath. It calls owner.normalUpload and
 * signals completion before it handles the result. On code 0 it deletes the file and drops the
 * date from the list; otherwise it deletes a ".copy" file, appends the date and, for -10008 or
 * -10003, deletes the original too.
 */
package com.cn21.cn21log;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;

/*
 * 文件上传
 */
public final class LogUploadTask extends CLogAsyncTask {

    interface UploadCallback {
        void onResult(boolean success);
    }

    UploadParams params;//封装请求参数
    UploadCallback callback;//回调接口
    private Context context;

    public LogUploadTask(Context context, CLogApi requestApi) {
        this.context = context;
        this.owner = requestApi;
    }

    @Override
    protected void execute() {
        // Removes "date," from the list, e.g. "A,B," with logDate A becomes "B,"; the list is only
        // rewritten when it contains a comma.
        String dates = CLogPrefs.getFailedDates(context);//前提上传不成功，否则应该被删除
        if (!TextUtils.isEmpty(dates) && dates.contains(","))
            CLogPrefs.saveFailedDates(context, dates.replace(params.logDate + ",", ""));
    }

    @Override
    public void run() {
        if (params != null && !TextUtils.isEmpty(params.logDate)) {
            if (TextUtils.isEmpty(params.filePath)) {//文件路径为空
                notifyComplete();
                return;
            }

            File logFile = new File(params.filePath);

            //上传
            CLogBaseResponse response = owner.normalUpload(params.logDate, logFile, params.appKey, params.appId,
                    params.appSecret, params.configVersion, params.logVersion, params.fileVersion, params.channel,
                    params.createTime, params.deviceId, params.uxid);
            // Completion is signalled before the result is handled, so the queue can move on while
            // files and the failed list are still being updated.
            notifyComplete();

            //返回结果处理
            String dates = CLogPrefs.getFailedDates(context);//前提上传不成功，否则应该被删除
            if (null != response && response.code == 0) {
                logFile.delete();//删除文件
                if (!TextUtils.isEmpty(dates) && dates.contains(","))//删除上传过的日期
                    CLogPrefs.saveFailedDates(context, dates.replace(params.logDate + ",", ""));
                //回调
                if (null != callback)
                    callback.onResult(true);
            } else {
                if (logFile.getName().contains(".copy")) {
                    logFile.delete();//删除临时复制文件
                }
                if (!dates.contains(params.logDate)) {
                    CLogPrefs.saveFailedDates(context, dates + params.logDate + ",");//如果不包含则加入到缓存中
                }
                // The original path is filePath with ".copy" removed, so for a non-copy path this
                // deletes the uploaded file itself.
                if (null != response && (response.code == -10008 || response.code == -10003) && !TextUtils.isEmpty(params.filePath)) {
                    File originFile = new File(params.filePath.replace(".copy", ""));
                    if (originFile.exists() && originFile.isFile()) {
                        originFile.delete();
                    }
                }
                //回调
                if (null != callback)
                    callback.onResult(false);
            }
        } else {
            notifyComplete();
        }
    }

}
