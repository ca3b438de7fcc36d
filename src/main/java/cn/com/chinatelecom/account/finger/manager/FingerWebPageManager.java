/*
 * Chooses which fingerprint HTML page to show and delivers AuthResultModel results through the
 * inherited deliverResult. The page URL is BaseUrlHolder's base URL plus a page name picked from
 * the mode, token expiry and FingerManager.isRegisterMode; it is computed once and then cached.
 * The four result methods share one pattern: set the code, fall back to FingerStateCodeDescription
 * when the message is empty, then deliver.
 */
package cn.com.chinatelecom.account.finger.manager;

import android.content.Context;
import android.text.TextUtils;

import cn.com.chinatelecom.account.finger.utils.FingerAuthHelper;
import cn.com.chinatelecom.account.finger.utils.FingerStateCodeDescription;
import cn.com.chinatelecom.account.lib.base.entities.AuthResultModel;
import cn.com.chinatelecom.account.lib.base.manager.BaseManager;
import cn.com.chinatelecom.account.lib.config.BaseUrlHolder;

public class FingerWebPageManager extends BaseManager {

    private Context mContext;
    /**
     * Cached page URL; it stays null until getPageUrl first runs.
     */
    private String mUrl;

    public FingerWebPageManager(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * 功能描述: 获取当前应该展示的页面名称
     */
    private String getPageName(Context context, FingerManager manager, String appId, String accessToken, boolean isTokenExpire, int mode, boolean isSetFingerPay) {
        // The default page, returned unchanged when isSetFingerPay is true and also when the token
        // has expired.
        String pageName = "fingerprint_set.html";
        try {
            // Mode 0 is setup; every other mode shows fingerprint_login.html without looking at
            // token expiry.
            if (mode == 0) {
                // In mode 0 an expired token sends result 4 with the given token, yet the default
                // page name is still returned.
                if (isTokenExpire) {
                    // AccessToken 已经过期
                    sendResult(4, "accessToken失效又没有开通指纹,请重新登录", accessToken);
                } else {
                    if (isSetFingerPay) {
                        // do nothing
                    } else if (FingerManager.isRegisterMode(context)) {
                        pageName = "fingerprint_set_register.html";
                        FingerAuthHelper.needRegister = true;
                    } else {
                        pageName = "fingerprint_set_system.html";
                        FingerAuthHelper.needRegister = false;
                    }
                }
            } else {
                // 验证
                pageName = "fingerprint_login.html";
            }
        } catch (Exception e) {
            // Any exception is only printed, and whatever pageName held at that moment is
            // returned.
            e.printStackTrace();
        }
        return pageName;
    }

    /**
     * 功能描述:获取Url
     *
     * @return java.lang.String
     */
    public String getPageUrl(Context context, FingerManager manager, String appId, String accessToken, boolean isTokenExpire, int mode, boolean isSetFingerPay) {
        // Only the first call computes the URL. As a result, getPageName's side effects (the
        // result 4 or needRegister) happen at most once per instance, and the arguments of later
        // calls are ignored.
        if (null == mUrl) {
            mUrl = BaseUrlHolder.getBaseUrl() + getPageName(context, manager, appId, accessToken, isTokenExpire, mode, isSetFingerPay);
        }
        return mUrl;
    }

    /**
     * An empty or null message is replaced by the code's description; for example, sendResult(4,
     * "", token) delivers the msg from getCodeDescription(4).
     */
    public void sendResult(int status, String message, String authResultData) {
        AuthResultModel data = new AuthResultModel();
        data.result = status;
        if (TextUtils.isEmpty(message)) {
            message = FingerStateCodeDescription.getCodeDescription(status);
        }
        data.msg = message;
        data.accessToken = authResultData;
        deliverResult(data);
    }

    /**
     * Works like sendResult but leaves accessToken unset.
     */
    @Override
    public void onResult(int status, String message) {
        AuthResultModel data = new AuthResultModel();
        data.result = status;
        if (TextUtils.isEmpty(message)) {
            message = FingerStateCodeDescription.getCodeDescription(status);
        }
        data.msg = message;
        deliverResult(data);
    }

    /**
     * Also carries expireIn in atExpiresIn.
     */
    public void sendTokenResult(int status, String message, String authResultData, long expireIn) {
        AuthResultModel data = new AuthResultModel();
        data.result = status;
        if (TextUtils.isEmpty(message)) {
            message = FingerStateCodeDescription.getCodeDescription(status);
        }
        data.msg = message;
        data.accessToken = authResultData;
        data.atExpiresIn = expireIn;
        deliverResult(data);
    }

    public void sendModelResult(int status, String message, AuthResultModel model) {
        // The caller's model is reused and its result and msg are overwritten; a new model is made
        // only when it is null.
        if (model == null) {
            model = new AuthResultModel();
        }
        model.result = status;
        if (TextUtils.isEmpty(message)) {
            message = FingerStateCodeDescription.getCodeDescription(status);
        }
        model.msg = message;
        deliverResult(model);
    }
}
