package cn.com.chinatelecom.account.lib.app.helper;

import android.text.TextUtils;

import cn.com.chinatelecom.account.lib.app.helper.listener.AuthResultListener;
import cn.com.chinatelecom.account.lib.app.helper.result.AuthResultDispatcher;
import cn.com.chinatelecom.account.lib.app.storage.PreferenceStore;
import cn.com.chinatelecom.account.finger.manager.FingerManager;

/** The running fingerprint flow's parameters, as FingerActivity and its pages read them. */
public class AuthHelper extends AuthConfig {

    /** The account the flow runs for. */
    public static String getLoginParam() {
        return fingerState().appId;
    }

    /** The caller's access token. */
    public static String getDisplayParam() {
        return fingerState().accessToken;
    }

    /** Whether the caller's token is no longer good. */
    public static boolean getOptionParam() {
        return fingerState().exitAuth;
    }

    public static int getAuthMode() {
        return fingerState().mode;
    }

    public static boolean hasAccessToken() {
        String token = getAccessToken();
        return !TextUtils.isEmpty(token) && !"null".equals(token);
    }

    /** Fingerprint sign-in is registered on this device for the flow's account and not closed. */
    public static boolean isFingerprintOpened() {
        String openId = getOpenId();
        return context != null && !TextUtils.isEmpty(openId)
                && new FingerManager(context, getAppId(), getAppKey()).isRegisteredLocally(context, openId)
                && !PreferenceStore.getBoolean(context, openId + "FingerClosed", false);
    }

    public static void setResultListener(AuthResultListener listener) {
        AuthResultDispatcher.setListener(listener);
    }

    public static void setFingerListener(FingerStateListener state) {
        setFingerState(state);
    }
}
