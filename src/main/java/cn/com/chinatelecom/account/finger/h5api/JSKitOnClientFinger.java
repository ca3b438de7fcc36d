/*
 * Bridges a web page in an AuthWebView to the fingerprint SDK. The page calls the
 * @JavascriptInterface methods to query support, check status, register, authenticate, deregister
 * or finish, and each request either answers at once or starts an asynchronous FingerManager call.
 * The listener fields turn SDK result codes into small page codes and send them back by loading
 * javascript: URLs through JsEvaluator with a 200 ms delay. Entry points and listeners share
 * state: isDeregistering picks whether an authentication result goes to the auth or the deregister
 * callback, static isCancel mutes callbacks after an interrupt, and other flags silence or
 * redirect later deregister results. endFinger closes the flow by reporting to the
 * FingerWebPageManager.
 */
package cn.com.chinatelecom.account.finger.h5api;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import cn.com.chinatelecom.account.finger.listener.FingerTokenListener;
import cn.com.chinatelecom.account.finger.listener.FingerCancelListener;
import cn.com.chinatelecom.account.finger.listener.FingerRegisterListener;
import cn.com.chinatelecom.account.finger.listener.FingerStatusListener;
import cn.com.chinatelecom.account.finger.manager.FingerManager;
import cn.com.chinatelecom.account.finger.manager.FingerWebPageManager;
import cn.com.chinatelecom.account.finger.ui.FingerActivity;
import cn.com.chinatelecom.account.finger.utils.FingerAuthHelper;
import cn.com.chinatelecom.account.finger.web.AuthWebView;
import cn.com.chinatelecom.account.lib.app.helper.AuthConfig;
import cn.com.chinatelecom.account.lib.app.prefs.PreferenceStore;
import cn.com.chinatelecom.account.lib.app.utils.JsEvaluator;
import cn.com.chinatelecom.account.lib.app.utils.NetworkStateUtil;
import cn.com.chinatelecom.account.lib.base.entities.AuthResultModel;
import cn.com.chinatelecom.account.lib.base.response.AuthResponse;
import cn.com.chinatelecom.account.lib.config.BaseUrlHolder;

import org.json.JSONException;
import org.json.JSONObject;

public class JSKitOnClientFinger {

    private Context context;

    private FingerWebPageManager resultCallback;
    private AuthWebView webView;
    private FingerManager fingerprintManager;

    /**
     * Static, so it outlives this bridge; set only by setSystemFingerprint(2) and never cleared
     * here.
     */
    public static boolean isSetFingerInopen = false;
    /**
     * Account used when isCurrentUser is false; when it is null, those paths report 1 to the page
     * instead of calling the SDK.
     */
    private AuthResultModel authResult = null;
    /**
     * Filled only by otherwayLoginSuccess for the current user when the returned openId matches;
     * endFinger passes it on for codes 9 and 17, where it may still be null.
     */
    private AuthResultModel otherAuthResult = null;

    private boolean isCurrentUser;//是否为当前使用用户
    /**
     * Token read from AuthConfig once at construction and used for current-user authentication,
     * even after a success stores a newer token in authAccessToken.
     */
    private String defaultToken;
    /**
     * True from deRegFinger until the next doAuthFingerprint; it routes authListener results to
     * callBackDeregFinger and makes a 60299 success start deregistration.
     */
    private boolean isDeregistering = false;
    /**
     * These two keep their last value between calls, so a listener code that matches no branch
     * resends the previous status.
     */
    private int registerStatus;
    private int fingerStatus;
    /**
     * Counts -60203 and -60204 errors for this instance and is reset only in the constructor.
     */
    private int failCount = 0;
    /**
     * Once cancelSettingFingerLogin sets this, every later deregListener result is dropped for
     * this instance.
     */
    private boolean isSettingCancelled = false;
    /**
     * Set only while a status check has turned into a deregistration, so deregListener answers
     * callBackFingerStatus instead of callBackDeregFinger.
     */
    private boolean isCallbackPending = false;
    /**
     * Exposed to the page through isFingerPrintLock; true only after register errors -60101 or
     * -60129.
     */
    private boolean isFingerPrintLocked = false;
    /**
     * Once degInCloseOtherLoginSuccess sets this, every later deregListener result is dropped for
     * this instance.
     */
    private boolean isOtherLoginClosed = false;

    /**
     * Static mute flag, set by interruptFingerprintProcess and by a -60005 status error and
     * cleared when the page starts a new auth, status, register or deregister call; while it is
     * true, the listeners skip their page callbacks.
     */
    public static boolean isCancel;
    /**
     * Static results read by endFinger when it reports to resultCallback; authAccessToken starts
     * as the default token and is replaced when the current user authenticates successfully.
     */
    public static boolean authSuccess;
    public static String authAccessToken;
    public static long authAtExpiresIn = -1;

    /**
     * Static last auth or deregister code sent to the page; listener branches that match no code
     * leave it unchanged.
     */
    public static int codeAuth =0;

    public JSKitOnClientFinger(Context context, FingerWebPageManager resultCallback, AuthWebView webView, boolean isCurrentUser
            , FingerManager fingerprintManager, AuthResultModel authResult) {
        this.context = context;
        this.resultCallback = resultCallback;
        this.webView = webView;
        this.isCurrentUser = isCurrentUser;
        this.fingerprintManager = fingerprintManager;
        this.authResult = authResult;
        // Per-instance flags start cleared, and the static token is overwritten with the default
        // one, so a new bridge discards any token a previous instance stored.
        isCallbackPending = false;
        isSettingCancelled = false;
        isOtherLoginClosed = false;
        failCount = 0;
        defaultToken = AuthConfig.getAccessToken();
        authAccessToken = defaultToken;
    }

    //调用指纹识别信息
    @JavascriptInterface
    public String getFingerInitData() {
        // Looks up the AuthActivity class by name; if it can't be loaded, clazz stays null and
        // FingerActivity.class is passed instead. The helper's result string goes back to the page
        // unchanged.
        Class<?> clazz = null;
        try {
            clazz = Class.forName("cn.com.chinatelecom.account.lib.base.ui.AuthActivity");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return FingerAuthHelper.buildAuthParams(context, AuthConfig.getAppId(),
                FingerAuthHelper.getUnsupportedStatus(context, clazz != null ? clazz : FingerActivity.class),
                FingerManager.isSupported(context),
                FingerAuthHelper.isFingerprintSkipped(context), true);
    }

    //调用指纹识别
    @JavascriptInterface
    public void doAuthFingerprint() {
        // Clearing isDeregistering sends the authentication result to callBackAuthFinger, and
        // clearing isCancel turns page callbacks back on after an earlier interrupt.
        isDeregistering = false;
        isCancel = false;
        // The current user authenticates with the token and openId from AuthConfig; with no
        // enrolled fingerprints the page gets 2 right away.
        if (isCurrentUser) {
            try {
                if (fingerprintManager.hasEnrolledFingerprints(context)) {
                    fingerprintManager.authenticate(context, authListener, defaultToken, AuthConfig.getOpenId());

                } else {
                    codeAuth = 2;
                    String js = "javascript:fingerprintLogin.callBackAuthFinger('" + codeAuth + "')";
                    JsEvaluator.loadUrl(context, js, webView, 200L);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                // Another account needs both enrolled fingerprints and authResult: enrolled but no
                // account gives 1, and no enrolled fingerprints gives 2 whatever authResult is.
                if (fingerprintManager.hasEnrolledFingerprints(context) && authResult != null) {
                    fingerprintManager.authenticate(context, authListener, authResult.accessToken, authResult.openId);

                } else if (fingerprintManager.hasEnrolledFingerprints(context) && authResult == null) {
                    codeAuth = 1;
                    String js = "javascript:fingerprintLogin.callBackAuthFinger('" + codeAuth + "')";
                    JsEvaluator.loadUrl(context, js, webView, 200L);
                } else {
                    codeAuth = 2;
                    String js = "javascript:fingerprintLogin.callBackAuthFinger('" + codeAuth + "')";
                    JsEvaluator.loadUrl(context, js, webView, 200L);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Shared by doAuthFingerprint and deRegFinger; both callbacks set codeAuth and then send it to
     * whichever page function isDeregistering selects, unless isCancel is set.
     */
    FingerTokenListener authListener = new FingerTokenListener() {

        @Override
        public void onSuccess(int code, String msg, String token, long expTime) {
            // In an auth flow, 60299 sets 0 and, for the current user, keeps the new token and
            // expiry for endFinger. In a deregister flow it starts deregistration and returns, so
            // the page hears from deregListener instead; only a missing authResult reports 1 here.
            if (code == 60299) {
                if (!isDeregistering) {
                    codeAuth = 0;
                    if (isCurrentUser) {
                        authAccessToken = token;
                        authAtExpiresIn = expTime;
                    }
                } else {
                    if (isCurrentUser) {
                        fingerprintManager.deregister(context, deregListener, AuthConfig.getOpenId());
                        return;
                    }else {
                        if (authResult != null) {
                            fingerprintManager.deregister(context, deregListener, authResult.openId);
                            return;
                        }else {
                            codeAuth = 1;
                        }
                    }
                }
            }
            if (code == 60200) {
                codeAuth = 4;
            }
            // Success codes not matched here keep the previous codeAuth; for example, after a
            // 60200 an unmatched code would resend 4.
            if (code == 60298 || code == 60202) {
                codeAuth = 5;
            }
            if (!isCancel){
                if (isDeregistering) {
                    String js = "javascript:fingerprintLogin.callBackDeregFinger('" + codeAuth + "')";
                    JsEvaluator.loadUrl(context, js, webView, 200L);
                } else {
                    String js = "javascript:fingerprintLogin.callBackAuthFinger('" + codeAuth + "')";
                    JsEvaluator.loadUrl(context, js, webView, 200L);
                }
            }



        }

        @Override
        public void onError(int code, String msg) {
            // These five codes all send 1; error codes matched by no branch resend the previous
            // codeAuth.
            if (code == -60213 || code == -60205 || code == -60299
                    || code == -60400 || code == -60401) {
                codeAuth = 1;
            }
            // Only the fourth counted failure maps to 6. For example, -60203 three times sends 3,
            // 3, 3 and the fourth sends 6; a -60204 also counts, so it shortens that run.
            if (code == -60203) {
                codeAuth = 3;
                failCount++;
                if (failCount == 4) {
                    codeAuth = 6;
                }
            }
            if (code == -60204) {
                codeAuth = 6;
                failCount++;
            }
            if (code == -60201 || code == -60229) {
                codeAuth = 7;
            }
            if (!isCancel){
                if (isDeregistering) {
                    String js = "javascript:fingerprintLogin.callBackDeregFinger('" + codeAuth + "')";
                    JsEvaluator.loadUrl(context, js, webView, 200L);
                } else {
                    String js = "javascript:fingerprintLogin.callBackAuthFinger('" + codeAuth + "')";
                    JsEvaluator.loadUrl(context, js, webView, 200L);
                }
            }


        }
    };

    //interruptFingerprintProcess  中断注册、认证、注销进程
    @JavascriptInterface
    public void interruptFingerprintProcess() {
        // Sets the static mute flag before cancelling, so any listener result that still arrives
        // from the cancelled operation reaches no page callback.
        try {
            isCancel = true;
            fingerprintManager.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //checkFingerStatus -- 检查指纹状态
    @JavascriptInterface
    public void CheckFingerStatus() {
        // The current user is checked synchronously through FingerAuthHelper; another account goes
        // through statusListener, or gets 3 at once when authResult is null.
        isCancel = false;
        if (isCurrentUser) {
            fingerStatus = FingerAuthHelper.checkFingerprintStatus(context, fingerprintManager, AuthConfig.getOpenId());
            String js = "javascript:callBackFingerStatus('" + fingerStatus + "')";
            JsEvaluator.loadUrl(context, js, webView, 200L);
        } else {
            try {
                if (authResult != null) {
                    fingerprintManager.checkStatus(context, statusListener, authResult.openId);
                }else {
                    fingerStatus = 3;
                    String js = "javascript:callBackFingerStatus('" + fingerStatus + "')";
                    JsEvaluator.loadUrl(context, js, webView, 200L);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    FingerStatusListener statusListener = new FingerStatusListener() {
        @Override
        public void onSuccess(int code, String desc) {

            isCallbackPending = false;

            // Only 60000 sets a value: 0 with enrolled fingerprints and 2 without. Any other
            // success code resends the previous fingerStatus.
            if (code == 60000) {
                if (fingerprintManager.hasEnrolledFingerprints(context)) {
                    fingerStatus = 0;
                } else {
                    fingerStatus = 2;
                }
            }
            String js = "javascript:callBackFingerStatus('" + fingerStatus + "')";
            JsEvaluator.loadUrl(context, js, webView, 200L);
        }

        @Override
        public void onError(int code, String desc) {

            isCallbackPending = false;

            if (code == -60001 || code == -60002 || code == -60003) {
                fingerStatus = 1;
            }
            if (code == -60004 || code == -60400) {
                fingerStatus = 3;
            }
            // -60005 turns the check into a deregistration. isCallbackPending makes deregListener
            // answer callBackFingerStatus with 1 on success or 3 on error, and isCancel keeps it
            // from also calling callBackDeregFinger; isCancel also stays set until the page's next
            // entry call.
            if (code == -60005) {
                isCallbackPending = true;
                isCancel = true;
                if (isCurrentUser) {
                    fingerprintManager.deregister(context, deregListener, AuthConfig.getOpenId());
                } else {
                    if (authResult != null) {
                        fingerprintManager.deregister(context, deregListener, authResult.openId);
                    } else {
                        fingerStatus = 3;
                        String js = "javascript:callBackFingerStatus('" + fingerStatus + "')";
                        JsEvaluator.loadUrl(context, js, webView, 200L);
                    }
                }
            } else {
                String js = "javascript:callBackFingerStatus('" + fingerStatus + "')";
                JsEvaluator.loadUrl(context, js, webView, 200L);
            }
        }
    };

    //注册指纹
    @JavascriptInterface
    public void registerFingerprint() {
        // Same gating as doAuthFingerprint: the current user needs enrolled fingerprints (else 2);
        // another account also needs authResult (else 1), with 2 whenever nothing is enrolled.
        isCancel = false;
        if (isCurrentUser) {
            try {
                if (fingerprintManager.hasEnrolledFingerprints(context)) {
                    fingerprintManager.register(context, registerListener, AuthConfig.getOpenId());

                } else {
                    registerStatus = 2;
                    String js = "javascript:callBackRegisterFinger('" + registerStatus + "')";
                    JsEvaluator.loadUrl(context, js, webView, 200L);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                if (fingerprintManager.hasEnrolledFingerprints(context) && authResult != null) {
                    fingerprintManager.register(context, registerListener, authResult.openId);

                } else if (fingerprintManager.hasEnrolledFingerprints(context) && authResult == null) {
                    registerStatus = 1;
                    String js = "javascript:callBackRegisterFinger('" + registerStatus + "')";
                    JsEvaluator.loadUrl(context, js, webView, 200L);
                } else {
                    registerStatus = 2;
                    String js = "javascript:callBackRegisterFinger('" + registerStatus + "')";
                    JsEvaluator.loadUrl(context, js, webView, 200L);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    FingerRegisterListener registerListener = new FingerRegisterListener() {
        @Override
        public void onSuccess(int code, String desc) {

            // The lock flag is cleared on every register result and set again only by the
            // -60101/-60129 error below, so it reflects the latest registration only.
            isFingerPrintLocked = false;

            // A 60199 success clears the per-account "<openId>FingerClosed" preference that
            // endFinger can set to true.
            if (code == 60199) {
                registerStatus = 0;
                if (isCurrentUser) {
                    PreferenceStore.putBoolean(context, AuthConfig.getOpenId() + "FingerClosed", false);
                } else if (authResult != null) {
                    PreferenceStore.putBoolean(context, authResult.openId + "FingerClosed", false);
                }
            }
            if (code == 60100) {
                registerStatus = 4;
            }
            if (code == 60198 || code == 60102) {
                registerStatus = 5;
            }
            if (!isCancel) {
                String js = "javascript:callBackRegisterFinger('" + registerStatus + "')";
                JsEvaluator.loadUrl(context, js, webView, 200L);
            }

        }

        @Override
        public void onError(int code, String desc) {

            isFingerPrintLocked = false;

            // Errors map to 1, 3, 6 or 7; an unlisted code resends the previous registerStatus.
            if (code == -60100 || code == -60113
                    || code == -60400 || code == -60401
                    || code == -60199) {
                registerStatus = 1;
            }
            if (code == -60103) {
                registerStatus = 3;
            }
            if (code == -60104) {
                registerStatus = 6;
            }
            if (code == -60101 || code == -60129) {
                registerStatus = 7;
                isFingerPrintLocked = true;
            }
            if (!isCancel) {
                String js = "javascript:callBackRegisterFinger('" + registerStatus + "')";
                JsEvaluator.loadUrl(context, js, webView, 200L);
            }

        }

    };

    //取消指纹绑定
    @JavascriptInterface
    public void deRegFinger() {
        // Deregistration first authenticates. isDeregistering makes authListener call deregister
        // on a 60299 success and route every other result to callBackDeregFinger; the early exits
        // mirror doAuthFingerprint (2 without enrolled fingerprints, 1 without authResult).
        isDeregistering = true;
        isCancel = false;
        if (isCurrentUser) {
            try {
                if (fingerprintManager.hasEnrolledFingerprints(context)) {
                    isCancel = false;
                    fingerprintManager.authenticate(context, authListener, defaultToken, AuthConfig.getOpenId());
                } else {
                    codeAuth = 2;
                    String js = "javascript:fingerprintLogin.callBackDeregFinger('" + codeAuth + "')";
                    JsEvaluator.loadUrl(context, js, webView, 200L);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                if (fingerprintManager.hasEnrolledFingerprints(context) && authResult != null) {
                    isCancel = false;
                    fingerprintManager.authenticate(context, authListener, authResult.accessToken, authResult.openId);

                } else if (fingerprintManager.hasEnrolledFingerprints(context) && authResult == null) {
                    codeAuth = 1;
                    String js = "javascript:fingerprintLogin.callBackDeregFinger('" + codeAuth + "')";
                    JsEvaluator.loadUrl(context, js, webView, 200L);
                } else {
                    codeAuth = 2;
                    String js = "javascript:fingerprintLogin.callBackDeregFinger('" + codeAuth + "')";
                    JsEvaluator.loadUrl(context, js, webView, 200L);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Receives every deregister result in this class: after a deregister-flow authentication, a
     * -60005 status error, cancelSettingFingerLogin and degInCloseOtherLoginSuccess. Its flags
     * decide whether and where to report.
     */
    FingerCancelListener deregListener = new FingerCancelListener() {
        // Kept across calls and assigned only 0 on 60398 or 9 on -60400; other codes send the last
        // value, which is 0 before any assignment because int fields start at 0.
        int deregCode;

        @Override
        public void onSuccess(int code, String desc) {

            if (code == 60398) {
                deregCode = 0;
            }

            // Flows started by cancelSettingFingerLogin or degInCloseOtherLoginSuccess end here
            // silently; those flags are never cleared, so later deregister results of this
            // instance are dropped too.
            if (isSettingCancelled) {
                return;
            }

            if (isOtherLoginClosed) {
                return;
            }

            if (!isCancel) {
                String js = "javascript:fingerprintLogin.callBackDeregFinger('" + deregCode + "')";
                JsEvaluator.loadUrl(context, js, webView, 200L);
            } else {
                // isCancel together with isCallbackPending means the deregistration came from a
                // -60005 status check, so the page gets status 1; a plain interrupt sends nothing.
                if (isCallbackPending) {
                    JsEvaluator.loadUrl(context, "javascript:callBackFingerStatus('1')", webView, 200L);
                }
            }

        }

        @Override
        public void onError(int code, String desc) {

            if (code == -60400) {
                deregCode = 9;
            }

            if (isSettingCancelled) {
                return;
            }

            if (isOtherLoginClosed) {
                return;
            }

            if (!isCancel) {
                String js = "javascript:fingerprintLogin.callBackDeregFinger('" + deregCode + "')";
                JsEvaluator.loadUrl(context, js, webView, 200L);
            } else {
                if (isCallbackPending) {
                    JsEvaluator.loadUrl(context, "javascript:callBackFingerStatus('3')", webView, 200L);
                }
            }
        }
    };

    /**
     * Deregisters the current user with no page callback, because isSettingCancelled is set first;
     * for another account it does nothing.
     */
    @JavascriptInterface
    public void cancelSettingFingerLogin() {
        if (isCurrentUser) {
            try {
                isSettingCancelled = true;
                fingerprintManager.deregister(context, deregListener, AuthConfig.getOpenId());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The flag is set before deregister so that the result is not reported to the page; another
     * account without authResult is left untouched.
     */
    @JavascriptInterface
    public void degInCloseOtherLoginSuccess() {
        if (isCurrentUser) {
            try {
                isOtherLoginClosed = true;
                fingerprintManager.deregister(context, deregListener, AuthConfig.getOpenId());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (authResult != null) {
                try {
                    isOtherLoginClosed = true;
                    fingerprintManager.deregister(context, deregListener, authResult.openId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Ends the page flow: cancels any running SDK operation, starts enrollment handling on 2, then
     * maps the page code to a FingerWebPageManager.onFinish overload.
     */
    @JavascriptInterface
    public void endFinger(int errorCode) {
        //停止指纹识别功能
        fingerprintManager.cancel();
        if (errorCode == 2) {
            FingerAuthHelper.handleNoEnrolledFingerprint(context);
        }

        // For the current user, 6 and 9 mark success and pass the stored token or otherAuthResult
        // with 8. Codes 8, 17 and 14 store "<openId>FingerClosed" as true and report 2; 7 reports
        // 8, 11 and 15 report 1, and the listed error codes report 3. Any other code reports
        // nothing.
        if (isCurrentUser) {
            if (errorCode == 6) {
                authSuccess = true;
                resultCallback.onFinish(8, "", authAccessToken, authAtExpiresIn);
            } else if (errorCode == 8) {
                PreferenceStore.putBoolean(context, AuthConfig.getOpenId() + "FingerClosed", true);
                resultCallback.onFinish(2, "", authAccessToken, authAtExpiresIn);
            } else if (errorCode == 9) {
                authSuccess = true;
                resultCallback.onFinish(8, "", otherAuthResult);
            } else if (errorCode == 17) {
                PreferenceStore.putBoolean(context, AuthConfig.getOpenId() + "FingerClosed", true);
                resultCallback.onFinish(2, "", otherAuthResult);
            } else if (errorCode == 7) {
                resultCallback.onFinish(8, "", authAccessToken);
            } else if (errorCode == 11 || errorCode == 15) {
                resultCallback.onFinish(1, "", authAccessToken);
            } else if (errorCode == 14) {
                PreferenceStore.putBoolean(context, AuthConfig.getOpenId() + "FingerClosed", true);
                resultCallback.onFinish(2, "", authAccessToken);
            } else if (errorCode == 1 || errorCode == 2 || errorCode == 3 || errorCode == 4
                    || errorCode == 5 || errorCode == 10 || errorCode == 12
                    || errorCode == 13 || errorCode == 16) {
                resultCallback.onFinish(3, "", authAccessToken);
            }
        } else {
            // For another account, 11, 14 and 15 finish with -1; any other code returns authResult
            // (after marking it closed on 8), or -1 when there is none.
            if (errorCode == 11
                    || errorCode == 14
                    || errorCode == 15
            ) {
                resultCallback.onFinish(-1);
            } else {
                if (authResult != null) {
                    if (errorCode == 8) {
                        PreferenceStore.putBoolean(context, authResult.openId + "FingerClosed", true);
                    }
                    resultCallback.onFinish(authResult);
                } else {
                    resultCallback.onFinish(-1);
                }
            }
        }
    }

    /**
     * Answers the page with the strings "true" or "false" from the current network state.
     */
    @JavascriptInterface
    public String isNetworkAvailable(String js) {
        if (NetworkStateUtil.isNetworkAvailable(context)) {
            return "true";
        } else {
            return "false";
        }
    }

    //setSystemFingerprint 未设置指纹时，进行指纹引导页面的展示
    @JavascriptInterface
    public void setSystemFingerprint(int systemCloseFingerprint) {
        // Value 2 also raises the static isSetFingerInopen flag; settings are opened for any
        // value, and failures are only logged.
        if (systemCloseFingerprint == 2) {
            isSetFingerInopen = true;
        }
        try {
            fingerprintManager.openFingerprintSettings(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports the lock flag from the latest registration result.
     */
    @JavascriptInterface
    public boolean isFingerPrintLock() {
        return isFingerPrintLocked;
    }

    //相对地址时拼接基础地址后加载
    @JavascriptInterface
    public void redirectJs(String js) {
        // Expects JSON with a toUrl field. A value not starting with "http" gets the base URL
        // prefixed by plain concatenation, e.g. base "B/" and toUrl "page.html" load
        // "B/page.html". An empty base leaves it relative, and bad JSON or a missing field is only
        // logged.
        JSONObject obj = null;
        try {
            obj = new JSONObject(js);
            String toUrl = obj.getString("toUrl");
            String startUrlPrefix = BaseUrlHolder.getBaseUrl();
            if (toUrl != null && !toUrl.startsWith("http")) {
                if (!TextUtils.isEmpty(startUrlPrefix)) {
                    toUrl = startUrlPrefix + toUrl;
                }
            }
            JsEvaluator.loadUrl(context, toUrl, webView, 200L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles an encrypted result from another login method: decrypts it with the configured key,
     * parses it, and reports 0 for a matching account, 1 for a mismatch, and -1 when nothing could
     * be decrypted or the token is missing.
     */
    @JavascriptInterface
    public void otherwayLoginSuccess(String js) {

        JSONObject jsonObject = null;
        if (!TextUtils.isEmpty(js)) {
            jsonObject = JsEvaluator.decryptJson(js, AuthConfig.getDecryptKey());
        }

        if (jsonObject != null) {
            boolean automaticAuthSuccess = true;
            AuthResponse result = JsEvaluator.parseResponse(jsonObject);
            if (result != null && result.result == 0) {
                // When the returned account is the one already logged in, the page is only told
                // checkUserLogin('true') and no otherway result is sent.
                boolean isSamePhone = JsEvaluator.isSameAccount(AuthConfig.getLoginOpenId(), result.openId);
                if (isSamePhone) {
                    JsEvaluator.loadUrl(context, "javascript:checkUserLogin('true')", webView, 200L);
                    automaticAuthSuccess = false;
                }
            }

            if (automaticAuthSuccess) {

                // A result code of 0 with no access token is rejected as -1, but only when a
                // decrypt key is configured.
                if (result != null && !TextUtils.isEmpty(AuthConfig.getDecryptKey())) {
                    if (result.result == 0 && TextUtils.isEmpty(result.accessToken)) {
                        notifyOtherwayLoginResult(-1);
                        return;
                    }
                }
                boolean fr = true; //失败
                // The current user succeeds only when the returned openId equals AuthConfig's;
                // that result is kept in otherAuthResult for endFinger codes 9 and 17.
                if (isCurrentUser) {
                    if (result != null && !TextUtils.isEmpty(result.openId) && result.openId.equals(AuthConfig.getOpenId())) {
                        fr = false;
                        otherAuthResult = AuthResponse.toAuthResultModel(result);
                    } else {
                        fr = true;
                    }
                } else {
                    // For another account, fr stays true and 1 is sent unless both results exist
                    // and carry the same non-empty openId.
                    if (result != null && authResult != null) {
                        if (TextUtils.isEmpty(result.openId) || TextUtils.isEmpty(authResult.openId) || !result.openId.equals(authResult.openId)) {
                            fr = true;
                        } else {
                            fr = false;
                        }
                    }
                }

                notifyOtherwayLoginResult(fr ? 1 : 0);
            }
        } else {
            notifyOtherwayLoginResult(-1);
        }
    }


    /**
     * Wraps the code as {"code":n} inside single quotes for callbackOtherwayLoginSuccess; e.g.
     * code 1 loads callbackOtherwayLoginSuccess('{"code":1}').
     */
    private void notifyOtherwayLoginResult(int code) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("code", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String js = "javascript:callbackOtherwayLoginSuccess('" + obj + "')";
        JsEvaluator.loadUrl(context, js, webView, 200L);
    }
}
