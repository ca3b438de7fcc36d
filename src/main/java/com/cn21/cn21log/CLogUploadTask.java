/*
 * Runnable that fetches the upload strategy through its owning CLogApi, using the fields of
 * request, then hands the result to the optional callback and signals completion.
 */
package com.cn21.cn21log;

/**
 * 请求日志上传策略的API.
 */
public final class CLogUploadTask extends CLogAsyncTask {

    CLogUploadRequest request;

    UploadCallback callback;

    interface UploadCallback {

        void onResult(ClogStrategy strategy);
    }

    public CLogUploadTask(CLogApi owner) {
        this.owner = owner;
    }

    @Override
    protected final void execute() {

    }

    /**
     * request must be assigned before run, because its fields are read with no null check. The
     * callback fires before notifyComplete, so the completion listener runs after the strategy has
     * been delivered.
     */
    @Override
    public final void run() {
        ClogStrategy strategy = owner.getLogConfig(request.appKey, request.appId, request.appSecret, request.configVersion,
                request.logVersion, request.fileVersion, request.channel, request.logDates);
        if (callback != null){
            callback.onResult(strategy);
        }

        notifyComplete();
    }

}
