package com.cn21.push.task;

import android.content.Context;
import android.os.AsyncTask;

import com.cn21.push.model.BindResponse;
import com.cn21.push.netapi.AccountManager;

/**
 * Registers the device (or refreshes a cached registration) off the main thread and hands the
 * result, null on failure, to the callback on the main thread.
 */
public class RegisterTask extends AsyncTask<Void, Void, BindResponse> {

    public interface RegisterCallback {
        void onResult(BindResponse registerResponse);
    }

    private final Context context;
    private final long appId;
    private final String appSecret;
    private final RegisterCallback callback;

    public RegisterTask(Context context, long appId, String appSecret, RegisterCallback callback) {
        this.context = context.getApplicationContext();
        this.appId = appId;
        this.appSecret = appSecret;
        this.callback = callback;
    }

    @Override
    protected BindResponse doInBackground(Void... voids) {
        BindResponse result = AccountManager.getInstance().refreshRegisterInfo(context, appId, appSecret);
        if (result != null) {
            // The server's code and message, read into code/statusMessage, are what the caller reports.
            result.resultCode = result.code;
            result.resultMessage = result.statusMessage;
        }
        return result;
    }

    @Override
    protected void onPostExecute(BindResponse result) {
        if (callback != null) {
            callback.onResult(result);
        }
    }
}
