/*
 * Runs the account binding on a background thread. The AsyncTask then returns the result through
 * onPostExecute to the optional callback.
 */
package com.cn21.push.task;

import android.content.Context;
import android.os.AsyncTask;

import com.cn21.push.model.BindAccountInfo;
import com.cn21.push.netapi.AccountManager;

/**
 * Binds an app account to this device's openId off the main thread; the callback gets the
 * binding, or null, on the main thread.
 */
public class BindAccountTask extends AsyncTask<Void, Void, BindAccountInfo> {

    /**
     * Receives the binding, or null when it failed.
     */
    public interface BindAccountCallback {
        void onResult(BindAccountInfo bindAccountInfo);
    }

    private final Context context;
    private final long appId;
    private final String appSecret;
    private final String account;
    private final BindAccountCallback callback;

    public BindAccountTask(Context context, long appId, String appSecret, String account, BindAccountCallback callback) {
        // Stores the application context so the task holds no Activity.
        this.context = context.getApplicationContext();
        this.appId = appId;
        this.appSecret = appSecret;
        this.account = account;
        this.callback = callback;
    }

    @Override
    protected BindAccountInfo doInBackground(Void... voids) {
        // Runs off the main thread because the binding makes a network call.
        return AccountManager.getInstance().bindAppAccountOpenId(context, appId, appSecret, account);
    }

    @Override
    protected void onPostExecute(BindAccountInfo result) {
        // A null callback means the result is simply discarded.
        if (callback != null) {
            callback.onResult(result);
        }
    }
}
