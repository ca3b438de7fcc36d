package com.cn21.android.utils.task;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import app.task.AutoCancelTask;
import app.task.CancelRegistry;

import com.cn21.android.k9ext.factory.MailComponents;
import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mailapp.mailapi.MailApiClient;
import com.cyrovio.mailapp.mailapi.data.UserInfo;

// 获取用户信息的任务
public class LoginUserInfoTask extends AutoCancelTask<Void, Void, UserInfo> {

    private Context context;
    private MailApiClient mailApi;
    private String token;
    private long userId;
    private LoginCallback callback;

    /**
     * Both the failure path and the success path report through callback; it is called exactly
     * once unless the task is cancelled.
     */
    public LoginUserInfoTask(CancelRegistry controller, Activity activity, String token, long userId,
                             LoginCallback callback) {
        super(controller);
        this.context = activity;
        this.token = token;
        this.userId = userId;
        this.callback = callback;
        this.mailApi = MailApiClient.getInstance("");
    }

    @Override
    protected UserInfo doInBackground(Void... params) {
        UserInfo userInfo = null;
        try {
            // Exceptions are logged and swallowed, so onPostExecute receives null and reports
            // -7999.
            userInfo = mailApi.getUserInfo(this.token, this.userId, 0);
        } catch (Exception e) {
            MailComponents.getInstance().getServices().getLogger().log("", "Login", " getUserInfo Exception : " + e.getMessage());
        }
        return userInfo;
    }

    @Override
    protected void onPostExecute(UserInfo result) {
        super.onPostExecute(result);
        if (!isCancelled()) {
            // Failure when there is no response, a non-zero result code, or neither a mobile name
            // nor an email name. All cases report -7999 with null name, token and openId.
            if (result == null || result.ret == null || result.ret.result != 0
                    || (TextUtils.isEmpty(result.ret.mobileName) && TextUtils.isEmpty(result.ret.emailName))) {
                if (result != null && result.ret != null) {
                    MailComponents.getInstance().getServices().getLogger().log("", "Login", " getUserInfo fail code : " + result.ret.result);
                }
                callback.onLoginResult(-7999, null, null, null);
            } else {
                // Precedence is loginName over mobileName over emailName. A trailing "@189.cn" on
                // whichever is chosen goes through AccountUtils.stripDomain.
                String loginName = null;
                if (TextUtils.isEmpty(result.ret.mobileName)) {
                    if (!TextUtils.isEmpty(result.ret.emailName)) {
                        loginName = result.ret.emailName.endsWith("@189.cn") ? AccountUtils
                                .stripDomain(result.ret.emailName)
                                : result.ret.emailName;
                    }
                } else {
                    loginName = result.ret.mobileName.endsWith("@189.cn") ? AccountUtils
                            .stripDomain(result.ret.mobileName)
                            : result.ret.mobileName;
                }

                if (!TextUtils.isEmpty(result.ret.loginName)) {
                    loginName = result.ret.loginName.endsWith("@189.cn") ? AccountUtils
                            .stripDomain(result.ret.loginName)
                            : result.ret.loginName;
                }

                if (!TextUtils.isEmpty(loginName) && !loginName.endsWith("@189.cn")) {
                    final String emailAddress = loginName + "@189.cn";

                    CommonUtils.saveLoginAccount(context.getApplicationContext(), emailAddress, loginName);
                    // Only the token handed back carries the "$WGTK$" prefix; the token field
                    // itself stays unchanged.
                    callback.onLoginResult(0, loginName, "$WGTK$" + token, result.ret.openId);
                } else {
                    callback.onLoginResult(-7999, null, null, null);
                }
            }
        }
    }

    public interface LoginCallback {
        void onLoginResult(int resultCode, String accountName, String token, String openId);
    }
}
