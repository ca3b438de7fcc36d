package cn.com.chinatelecom.account.lib.app.helper.listener;

import cn.com.chinatelecom.account.lib.base.entities.AuthResultModel;

/** Receives the outcome of a sign-in or fingerprint flow, exactly once. */
public interface AuthResultListener {

    void onSuccess(AuthResultModel model);

    void onFail(AuthResultModel model);

    /** The page asked the caller to deal with the step itself (code and message). */
    void onCustomDeal(int code, String msg);
}
