/*
 * Hosts the fingerprint login and set-up web page in a WebView and passes its outcome on through
 * FingerAuthManager. onCreate builds the page view and managers, then loadPage builds the auth
 * URL, records the page type in FingerAuthHelper and loads the URL if the network is up. The
 * activity and the page share state through static flags on JSKitOnClientFinger (isCancel,
 * isSetFingerInopen, authSuccess, codeAuth). It also calls JavaScript functions on the page after
 * a 200 ms delay. onPause sets a pending fingerprint open when the user leaves the register page.
 * onResume uses that mark and the set-finger flag and clears both, so a resume sends each of the
 * two scripts at most once.
 */
package cn.com.chinatelecom.account.finger.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import cn.com.chinatelecom.account.finger.h5api.JSKitOnClientFinger;
import cn.com.chinatelecom.account.finger.manager.FingerAuthManager;
import cn.com.chinatelecom.account.finger.manager.FingerManager;
import cn.com.chinatelecom.account.finger.utils.FingerAuthHelper;
import cn.com.chinatelecom.account.finger.web.AuthWebView;
import cn.com.chinatelecom.account.finger.widget.FingerPageView;
import cn.com.chinatelecom.account.lib.app.helper.AuthHelper;
import cn.com.chinatelecom.account.lib.app.utils.NetworkUtil;
import cn.com.chinatelecom.account.lib.app.utils.WebViewUtil;

public class FingerActivity extends Activity {

    private final static String TAG = FingerActivity.class.getSimpleName();
    private RelativeLayout loadingLayout;
    private AuthWebView webView = null;
    private ProgressBar progressBar;
    private Context context;
    private FingerAuthManager authManager;
    private String loginUrl;
    private FingerManager fingerManager;
    private FingerPageView pageView = null;
    /**
     * Set in onPause only while the register page is showing; read and cleared on the next resume
     * by openFingerprintAfterRegister.
     */
    private boolean pendingFingerprintOpen = false;
    /**
     * Overwritten by updatePageType before it is ever passed on, so this starting value is not
     * sent anywhere.
     */
    private String pageType = "autoLogin";

    /**
     * Must run before loadPage, because it creates authManager and fingerManager and takes the web
     * view, loading layout and progress bar from the page view it sets as content. It also resets
     * the shared cancel and set-finger flags, which may still hold values from an earlier run.
     */
    private void initViews() {
        this.context = this;
        this.authManager = new FingerAuthManager(this.context);
        this.fingerManager = new FingerManager(this.context, AuthHelper.getAppId(), AuthHelper.getAppKey());
        this.pageView = new FingerPageView(this.context, true, this.fingerManager, null);
        setContentView(this.pageView);
        this.pageView.setAuthManager(this.authManager);
        this.loadingLayout = this.pageView.getRl_loading();
        this.webView = this.pageView.getAuthWebView();
        this.progressBar = this.pageView.getProgressBar();
        this.loadingLayout.setVisibility(View.GONE);
        this.webView.setVisibility(View.VISIBLE);
        this.progressBar.setVisibility(View.VISIBLE);
        JSKitOnClientFinger.isCancel = false;
        JSKitOnClientFinger.isSetFingerInopen = false;
    }

    private void loadPage() {
        // The URL comes from the parameters held by AuthHelper; updatePageType reads loginUrl, so
        // it must be assigned first.
        this.loginUrl = this.authManager.buildAuthUrl(this.context, this.fingerManager, AuthHelper.getLoginParam(), AuthHelper.getDisplayParam(), AuthHelper.getOptionParam(), AuthHelper.getAuthMode(), AuthHelper.isFingerprintOpened());
        updatePageType();
        this.authManager.setAuthUrl(this.loginUrl);
        // With no network nothing is loaded, and the manager gets result code 9 with an error
        // message instead.
        if (NetworkUtil.isNetworkAvailable(this.context)) {
            this.webView.loadUrl(this.loginUrl);
            return;
        }
        this.authManager.onResult(9, "网络不可用");
    }

    /**
     * A URL containing /fingerprint_login.html gives fingerPrintLogin; any other URL, including
     * one with /fingerprint_set.html, gives fingerPrintSet. FingerAuthHelper later sends this
     * value to the page as firstLoginMode.
     */
    private void updatePageType() {
        this.pageType = "fingerPrintSet";
        if (this.loginUrl.contains("/fingerprint_login.html")) {
            this.pageType = "fingerPrintLogin";
        } else if (this.loginUrl.contains("/fingerprint_set.html")) {
            this.pageType = "fingerPrintSet";
        }
        FingerAuthHelper.setFirstLoginMode(this.pageType);
    }

    /**
     * Only in auth mode 0, with an open left pending by onPause and with fingerprint already
     * opened, does this ask the page to open the fingerprint. The pending mark is cleared on every
     * path, so a later resume does not repeat the call.
     */
    private void openFingerprintAfterRegister() {
        try {
            if (AuthHelper.getAuthMode() == 0 && this.pendingFingerprintOpen && AuthHelper.isFingerprintOpened()) {
                WebViewUtil.evaluateJsDelayed(this.context, "javascript:sdkPrintToOpenFingerprint()", this.webView, 200);
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.pendingFingerprintOpen = false;
        }
        this.pendingFingerprintOpen = false;
    }

    /**
     * In auth mode 0, asks the page to register a fingerprint when the page has set the set-finger
     * flag or fingerprint is not opened. This is skipped while FingerAuthHelper.needRegister is
     * still true. The set-finger flag is cleared on every path.
     */
    private void registerFingerprintIfNeeded() {
        try {
            if (AuthHelper.getAuthMode() == 0 && ((JSKitOnClientFinger.isSetFingerInopen || !AuthHelper.isFingerprintOpened()) && !FingerAuthHelper.needRegister)) {
                WebViewUtil.evaluateJsDelayed(this.context, "javascript:sdkRegisterFingerprint()", this.webView, 200);
            }
        } catch (Exception e) {
            e.printStackTrace();
            JSKitOnClientFinger.isSetFingerInopen = false;
        }
        JSKitOnClientFinger.isSetFingerInopen = false;
    }

    /**
     * Used by the back key on the register page; a failure to run the script is only logged.
     */
    private void triggerFingerprintOpen() {
        try {
            WebViewUtil.evaluateJsDelayed(this.context, "javascript:sdkPrintToOpenFingerprint()", this.webView, 200);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Detaches the web view from the page view before destroying it; the null checks let this run
     * even if initViews did not finish.
     */
    private void releaseWebView() {
        if (this.pageView != null) {
            this.pageView.removeAllViews();
        }
        if (this.webView != null) {
            this.webView.setVisibility(View.GONE);
            this.webView.removeAllViews();
            this.webView.destroy();
        }
    }

    /**
     * Every back press first marks the flow cancelled and stops the fingerprint reader. With no
     * web history the flow ends with code -7002. Otherwise the current URL decides the result. The
     * login and set pages report token results 1 and 3 with the stored access token, and the
     * register page runs the open script. The error page reloads loginUrl, and any other page goes
     * back one step. An empty URL does nothing more.
     */
    @Override
    public void onBackPressed() {
        JSKitOnClientFinger.isCancel = true;
        this.fingerManager.cancel();
        if (this.webView == null || !this.webView.canGoBack()) {
            this.authManager.sendResultCode(-7002);
            return;
        }
        String url = this.webView.getUrl();
        if (!TextUtils.isEmpty(url)) {
            if (url.contains("/fingerprint_login.html")) {
                this.authManager.sendTokenResult(1, "", JSKitOnClientFinger.authAccessToken);
            } else if (url.contains("/fingerprint_set.html")) {
                this.authManager.sendTokenResult(3, "", JSKitOnClientFinger.authAccessToken);
            } else if (url.contains("/fingerprint_set_register.html")) {
                triggerFingerprintOpen();
            } else if (url.contains("/error.html")) {
                this.webView.loadUrl(this.loginUrl);
            } else {
                this.webView.goBack();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        loadPage();
    }

    @Override
    protected void onDestroy() {
        // Releases the web view first, then detaches the result and finger listeners from
        // AuthHelper.
        releaseWebView();
        AuthHelper.setResultListener(null);
        AuthHelper.setFingerListener(null);
        super.onDestroy();
    }

    /**
     * Leaving the screen cancels any fingerprint read. On the register page this sets a pending
     * open for onResume. On the login page without a success, it sets codeAuth to 10 and runs
     * fingerprintLogin.callBackAuthFinger('10') on the page.
     */
    @Override
    protected void onPause() {
        JSKitOnClientFinger.isCancel = true;
        if (this.fingerManager != null) {
            this.fingerManager.cancel();
        }
        if (this.webView != null && JSKitOnClientFinger.isCancel) {
            String url = this.webView.getUrl();
            if (!TextUtils.isEmpty(url) && url.contains("/fingerprint_set_register.html")) {
                this.pendingFingerprintOpen = true;
            } else if (!TextUtils.isEmpty(url) && url.contains("/fingerprint_login.html") && !JSKitOnClientFinger.authSuccess) {
                JSKitOnClientFinger.codeAuth = 10;
                WebViewUtil.evaluateJsDelayed(this.context, "javascript:fingerprintLogin.callBackAuthFinger('" + JSKitOnClientFinger.codeAuth + "')", this.webView, 200);
            }
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reset on each return so that a success from an earlier visit does not suppress the
        // login-page callback in the next onPause.
        JSKitOnClientFinger.authSuccess = false;
        openFingerprintAfterRegister();
        registerFingerprintIfNeeded();
    }
}
