package cn.com.chinatelecom.account.lib.auth;

import android.app.Activity;
import android.content.Intent;
import android.content.Context;
import android.text.TextUtils;

import cn.com.chinatelecom.account.lib.apk.QrCodeloginResult;
import cn.com.chinatelecom.account.lib.app.helper.AuthConfig;
import cn.com.chinatelecom.account.lib.app.helper.listener.AuthResultListener;
import cn.com.chinatelecom.account.lib.app.helper.listener.CtListener;
import cn.com.chinatelecom.account.lib.app.helper.result.AuthResultDispatcher;
import cn.com.chinatelecom.account.lib.base.entities.AuthResultModel;
import cn.com.chinatelecom.account.lib.config.UrlConfig;
import cn.com.chinatelecom.account.lib.net.NetAccess;
import cn.com.chinatelecom.account.lib.ui.AuthActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** Entry of the account SDK: set up once with the app's id and key, then open the sign-in page. */
public class CtAuth {

    private static CtAuth instance;

    public static synchronized CtAuth getInstance() {
        if (instance == null) {
            instance = new CtAuth();
        }
        return instance;
    }

    public void init(Context context, String appId, String appKey) {
        if (context == null || TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
            throw new IllegalArgumentException("appId and appKey are required");
        }
        AuthConfig.init(context, appId, appKey);
    }

    /**
     * Opens the sign-in page. loginList: openIds already signed in in the app; loginParams:
     * loginMode, modifyAccount, tokenAccount, tokenOpenid. The result reaches listener once.
     */
    public void openAuthActivity(Activity activity, String hasAt, ArrayList loginList,
                                 HashMap<String, String> loginParams, AuthResultListener listener) {
        if (TextUtils.isEmpty(AuthConfig.getAppId())) {
            throw new IllegalStateException("CtAuth.init was not called");
        }
        AuthResultDispatcher.setListener(listener);
        Intent intent = new Intent(activity, AuthActivity.class);
        intent.putExtra("appId", AuthConfig.getAppId());
        intent.putExtra("appSecret", AuthConfig.getAppKey());
        intent.putExtra("hasat", hasAt);
        if (loginList != null) {
            intent.putStringArrayListExtra("loginList", loginList);
        }
        if (loginParams != null) {
            for (Map.Entry<String, String> e : loginParams.entrySet()) {
                intent.putExtra(e.getKey(), e.getValue());
            }
        }
        activity.startActivity(intent);
    }

    /**
     * Confirms the sign-in of the page that shows the QR code (qrCode: its content) for the
     * account of accessToken. The server's answer ({result, msg}) reaches listener on a worker thread.
     */
    public void openQrCodeLoginActivity(Activity activity, final String accessToken, final String qrCode,
                                        final CtListener listener) {
        new Thread(new Runnable() {
            public void run() {
                JSONObject answer = new JSONObject();
                try {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("appId", AuthConfig.getAppId());
                    params.put("accessToken", accessToken);
                    params.put("qrCode", qrCode);
                    String body = NetAccess.post(UrlConfig.api("qrCodeLogin"), params);
                    QrCodeloginResult result = new QrCodeloginResult();
                    result.parse(body == null ? null : new JSONObject(body));
                    answer.put("result", body == null ? -8100 : result.result);
                    answer.put("msg", result.errorDescription);
                } catch (Exception e) {
                    try {
                        answer.put("result", -8100).put("msg", String.valueOf(e));
                    } catch (Exception ignored) {
                    }
                }
                if (listener != null) {
                    listener.onCallBack(answer);
                }
            }
        }).start();
    }

    /** Hands the login page's result to the caller; customDeal: the page handed the step back. */
    public static void setLoginResult(AuthResultModel model, boolean customDeal) {
        AuthResultDispatcher.dispatch(model, customDeal);
    }
}
