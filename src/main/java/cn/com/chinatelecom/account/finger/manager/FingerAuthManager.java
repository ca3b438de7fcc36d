package cn.com.chinatelecom.account.finger.manager;

import android.content.Context;

import cn.com.chinatelecom.account.finger.h5api.JSKitOnClientFinger;
import cn.com.chinatelecom.account.lib.utils.Logger;

/** FingerActivity's side of its pages: which page to open and how the flow ends. */
public class FingerAuthManager extends FingerWebPageManager {

    private String authUrl;

    public FingerAuthManager(Context context) {
        super(context);
    }

    /** The page for the flow: account, token, whether the token has run out, mode, fingerprint already on. */
    public String buildAuthUrl(Context context, FingerManager manager, String openId, String accessToken,
                               boolean tokenExpired, int mode, boolean fingerprintOpened) {
        return getPageUrl(context, manager, openId, accessToken, tokenExpired, mode, fingerprintOpened);
    }

    public void setAuthUrl(String url) {
        authUrl = url;
    }

    @Override
    public void onUrlLoading(String url) {
        Logger.d("FingerAuthManager", (url.equals(authUrl) ? "start page " : "page ") + url);
    }

    public void sendResultCode(int code) {
        onResult(code, null);
    }

    /** Ends the flow with code and the sign-in token the pages hold (and its lifetime). */
    public void sendTokenResult(int status, String message, String accessToken) {
        sendTokenResult(status, message, accessToken, JSKitOnClientFinger.authAtExpiresIn);
    }
}
