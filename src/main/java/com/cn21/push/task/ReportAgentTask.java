/*
 * Looks up this device's push registration through AccountManager on a background thread and, if
 * one exists, sends a receipt for msgId carrying the app's result through PushApi. The server's
 * answer, or null, is the task's result.
 */
package com.cn21.push.task;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.cn21.push.model.BindResponse;
import com.cn21.push.netapi.AccountManager;
import com.cn21.push.netapi.client.PushApi;

/**
 * Sends a message receipt (msgId and the app's result) for this device's openId.
 */
public class ReportAgentTask extends AsyncTask<Void, Void, String> {

    private final Context context;
    private final long appId;
    private final String appSecret;
    private final String msgId;
    private final String result;

    public ReportAgentTask(Context context, long appId, String appSecret, String msgId, String result) {
        // Keeps the application context, so an Activity passed in is not held while the task runs.
        this.context = context.getApplicationContext();
        this.appId = appId;
        this.appSecret = appSecret;
        this.msgId = msgId;
        this.result = result;
    }

    @Override
    protected String doInBackground(Void... voids) {
        BindResponse register = AccountManager.getInstance().getRegisterInfo(context, appId, appSecret);
        // Without a registration, or with an empty message, no request is made.
        if (register == null || TextUtils.isEmpty(register.message)) {
            return null;
        }
        return new PushApi().reportAgent(context, appId, register.message, appSecret, msgId, result);
    }
}
