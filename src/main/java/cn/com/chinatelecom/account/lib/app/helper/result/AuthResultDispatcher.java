package cn.com.chinatelecom.account.lib.app.helper.result;

import cn.com.chinatelecom.account.lib.app.helper.AuthConfig;
import cn.com.chinatelecom.account.lib.app.helper.listener.AuthResultListener;
import cn.com.chinatelecom.account.lib.base.entities.AuthResultModel;

/**
 * Hands a flow's result to the listener its caller registered. The listener is dropped after one
 * result, so a flow reports at most once.
 */
public class AuthResultDispatcher {

    private static AuthResultListener listener;

    public static synchronized void setListener(AuthResultListener resultListener) {
        listener = resultListener;
    }

    /** customDeal: the page handed the step back to the caller (onCustomDeal). */
    public static void dispatch(AuthResultModel model, boolean customDeal) {
        AuthResultListener l;
        synchronized (AuthResultDispatcher.class) {
            l = listener;
            listener = null;
        }
        if (l == null || model == null) {
            return;
        }
        if (customDeal) {
            l.onCustomDeal(model.result, model.msg);
        } else if (model.result == 0 || model.result == 8) {
            if (model.result == 0) {
                AuthConfig.setLoginOpenId(model.openId);
            }
            l.onSuccess(model);
        } else {
            l.onFail(model);
        }
    }
}
