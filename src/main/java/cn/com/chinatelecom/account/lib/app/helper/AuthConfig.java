package cn.com.chinatelecom.account.lib.app.helper;

import android.content.Context;

/**
 * The SDK's state: the app id and key it was initialised with, the account last signed in, and the
 * parameters of the fingerprint flow being run (set by FingerApi before FingerActivity starts).
 */
public class AuthConfig {

    /** Parameters of one fingerprint flow. appId is the account the caller runs it for. */
    public static class FingerStateListener {
        public String accessToken;
        /** The caller's sign-in has ended: its token is no longer good. */
        public boolean exitAuth;
        public String appId;
        public String appKey;
        /** 0: set up fingerprint sign-in; otherwise: sign in with the fingerprint. */
        public int mode;
        public boolean needRegister = false;
    }

    private static String appId, appKey, loginOpenId;
    private static FingerStateListener fingerState;
    static Context context;

    public static synchronized void init(Context c, String id, String key) {
        context = c.getApplicationContext();
        appId = id;
        appKey = key;
    }

    public static String getAppId() {
        return appId;
    }

    public static String getAppKey() {
        return appKey;
    }

    /** Key of the sign-in results the pages hand over (the app key). */
    public static String getDecryptKey() {
        return appKey;
    }

    public static synchronized void setFingerState(FingerStateListener state) {
        fingerState = state;
    }

    static synchronized FingerStateListener fingerState() {
        return fingerState != null ? fingerState : new FingerStateListener();
    }

    public static String getAccessToken() {
        return fingerState().accessToken;
    }

    /** The account the fingerprint flow runs for. */
    public static String getOpenId() {
        return fingerState().appId;
    }

    public static synchronized void setLoginOpenId(String openId) {
        loginOpenId = openId;
    }

    /** The account last signed in through the SDK's pages in this process. */
    public static synchronized String getLoginOpenId() {
        return loginOpenId;
    }
}
