package com.cn21.push.task;

import android.content.Context;
import android.os.AsyncTask;

import com.cn21.push.netapi.AccountManager;

/**
 * Unbinds an app account from this device off the main thread; the callback gets the server's
 * raw answer, or null, on the main thread.
 */
public class UnbindAccountTask extends AsyncTask<Void, Void, String> {

    public interface UnbindAccountCallback {
        void onResult(String unbindInfo);
    }

    private final Context context;
    private final long appId;
    private final String appSecret;
    private final String account;
    private final UnbindAccountCallback callback;

    public UnbindAccountTask(Context context, long appId, String appSecret, String account, UnbindAccountCallback callback) {
        this.context = context.getApplicationContext();
        this.appId = appId;
        this.appSecret = appSecret;
        this.account = account;
        this.callback = callback;
    }

    @Override
    protected String doInBackground(Void... voids) {
        return AccountManager.getInstance().unbindAppAccountOpenId(context, appId, appSecret, account);
    }

    @Override
    protected void onPostExecute(String result) {
        if (callback != null) {
            callback.onResult(result);
        }
    }
}
