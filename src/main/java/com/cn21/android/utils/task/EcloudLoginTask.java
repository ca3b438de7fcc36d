/*
 * Fetches the cloud drive login information for one mail address in the background and hands it to
 * an optional listener: onPreLogin before the request starts, onLoginResult with the result
 * afterwards.
 */
package com.cn21.android.utils.task;

import com.cyrovio.mailapp.mailapi.MailApiClient;
import com.cyrovio.mailapp.mailapi.data.AccountEcloudLoginInfo;
import app.task.AutoCancelTask;
import app.task.CancelRegistry;

/**
 * 查询账号的云盘登录信息
 */
public class EcloudLoginTask extends AutoCancelTask<Void, Void, AccountEcloudLoginInfo> {
    private String accountName;
    private EcloudLoginListener listener;
    
    public EcloudLoginTask(String accountName, CancelRegistry cancelRegistry, EcloudLoginListener l) {
        super(cancelRegistry);
        this.accountName = accountName;
        this.listener = l;
    }

    @Override
    protected void onPostExecute(AccountEcloudLoginInfo result) {
        // A null listener is allowed; the result is then dropped.
        if (listener != null) {
            listener.onLoginResult(result);
        }
    }

    @Override
    protected void onPreExecute() {
        if (listener != null) {
            listener.onPreLogin();
        }
    }

    @Override
    protected AccountEcloudLoginInfo doInBackground(Void... params) {
        // Any exception is printed and swallowed, so the listener receives null on failure and
        // must handle it.
        AccountEcloudLoginInfo rc = null;
        
        MailApiClient mailApiClient = MailApiClient.forAddress(accountName);
        try {
            rc = mailApiClient.getEcloudLoginInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return rc;
    }

    /**
     * 登录监听器
     */
    public interface EcloudLoginListener {
        public void onPreLogin();
        public void onLoginResult(AccountEcloudLoginInfo loginInfo);
    }
}
