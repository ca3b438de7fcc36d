/*
 * Hosts a WebView login flow: onCreate reads the intent extras, loads device parameters, builds
 * the WebView and loads the URL from AuthUrlBuilder, or a bundled asset page when that URL is
 * empty. The page then drives the flow through the JSKitOnClient bridge: it asks for init data,
 * pre-fetches an access code through AccessCodeManager, has its parameters encrypted and the
 * server reply decrypted, and finally reports a login or a state code. Each finishing method calls
 * finish() and then hands one AuthResultModel to CtAuth.setLoginResult. Fields such as
 * pendingResult, decryptKey, uploadMessage and the static loginWay carry state between bridge
 * calls, so the page must call loginWay before loginSuccess, encryptParams before decryptResult,
 * and decryptResult before autoLoginSuccess.
 */
package cn.com.chinatelecom.account.lib.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import cn.com.chinatelecom.account.lib.R;
import cn.com.chinatelecom.account.lib.manager.AccessCodeManager;
import cn.com.chinatelecom.account.lib.manager.AuthLogger;
import cn.com.chinatelecom.account.lib.manager.AuthUrlBuilder;
import cn.com.chinatelecom.account.lib.manager.DomainListChecker;
import cn.com.chinatelecom.account.lib.auth.CtAuth;
import cn.com.chinatelecom.account.lib.crypto.SecretKeyUtil;
import cn.com.chinatelecom.account.lib.codec.DeviceParamsLoader;
import cn.com.chinatelecom.account.lib.codec.NetworkAuthEncoder;
import cn.com.chinatelecom.account.lib.codec.result.ResultDecryptor;
import cn.com.chinatelecom.account.lib.model.AuthResultBean;
import cn.com.chinatelecom.account.lib.model.AuthResultModel;
import cn.com.chinatelecom.account.lib.model.CodeResultModel;
import cn.com.chinatelecom.account.lib.model.DomailListModel;
import cn.com.chinatelecom.account.lib.model.PreGetMobileResModel;
import cn.com.chinatelecom.account.lib.model.UploadMessage;
import cn.com.chinatelecom.account.lib.utils.AuthActivityUtils;
import cn.com.chinatelecom.account.lib.utils.DefaultShared;
import cn.com.chinatelecom.account.lib.utils.DeviceInfoUtil;
import cn.com.chinatelecom.account.lib.utils.NetworkUtil;
import cn.com.chinatelecom.account.lib.utils.PhoneInfoUtil;
import cn.com.chinatelecom.account.lib.utils.ScreenUtil;
import cn.com.chinatelecom.account.lib.utils.StateCodeDescription;
import cn.com.chinatelecom.account.lib.utils.ToastUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthActivity extends Activity {
    private final static String TAG = AuthActivity.class.getSimpleName();

    private LinearLayout rootLayout = null;
    private FileChooserChromeClient chromeClient;
    /**
     * Package-private because the bridge methods and the WebViewClient read it; it is the target
     * of every JavaScript callback.
     */
    WebView webView = null;
    Context hostContext;
    /**
     * appSecret is used as key material for SecretKeyUtil and for verifying data in loginSuccess,
     * and is also passed positionally into the log uploads.
     */
    String appId = null, appSecret = null;//appId、appKey
    private String hasAt;
    /**
     * Filled in onCreate before setupWebView runs, because its entries are appended to the WebView
     * user agent.
     */
    private Map<String, String> deviceParams = null; //设备参数
    /**
     * The openIds checked by AuthActivityUtils.existToken to tell whether a logged-in account is
     * already known.
     */
    private ArrayList<String> loginList = null; //账户列表
    /**
     * After onCreate this holds "" for the extras "1", "2" and "3" and "mm" for anything else; it
     * stays null only when there is no intent.
     */
    private String loginMode = null;
    private boolean modifyAccount = true; //是否允许修改账号
    private String tokenAccount = null, tokenOpenid = null; //特定token和openid
    /**
     * Fixed value passed as the page-type argument of every logAuthEvent call.
     */
    String authType = "2";
    /**
     * Used as the log code when loginWay is "account"; being empty, that log entry carries an
     * empty code.
     */
    private String accountType = ""; //账号登录方式
    private String smsType = "4";
    private String oneKeyType = "1";
    private String quickLoginType = "2";
    /**
     * Static, so it is shared by every instance; onBackPressed, redirectJs and showErrorPage all
     * read it after onCreate sets it.
     */
    static String authUrl;  //登录的url
    /**
     * Written by encryptParams and read by decryptResult, so a decrypt only works with the key
     * from the most recent encrypt.
     */
    private String decryptKey;
    ProgressBar progressBar;
    /**
     * Static and set from the page through the loginWay bridge call; loginSuccess maps it to a log
     * code.
     */
    private static String loginWay = ""; //登录提交方式 sms || account
    String businessType = "3";//免密build类型
    /**
     * Replaced by onUploadMessage during a pre-fetch, so later logAuthEvent calls report the
     * latest pre-fetch stage data.
     */
    UploadMessage uploadMessage = new UploadMessage();
    /**
     * Set by decryptResult on a matching successful auth and consumed by autoLoginSuccess, which
     * finishes with it and clears it.
     */
    private AuthResultModel pendingResult = null;//免密自动认证成功，暂存认证结果等待js跳转
    /**
     * The URL trail is updated on page start and on in-app navigation; preGetMobile checks
     * currentUrl against the domain list.
     */
    String currentUrl = null, previousUrl = null; //当前及上一个加载的url

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootLayout = new LinearLayout(this);
        setContentView(rootLayout);
        hostContext = this;

        // 参数处理
        Intent intent = getIntent();
        // With no intent every extra keeps its default, and loginMode stays null instead of
        // becoming "mm".
        if (null != intent) {
            appId = intent.getStringExtra("appId");
            appSecret = intent.getStringExtra("appSecret");
            hasAt = intent.getStringExtra("hasat");
            loginList = intent.getStringArrayListExtra("loginList");

            try {
                loginMode = intent.getStringExtra("loginMode");

                // For example loginMode "2" becomes "", while a missing extra or "5" becomes "mm".
                if (null != loginMode && loginMode.equals("2")) {
                    loginMode = "";
                } else if (null != loginMode && loginMode.equals("1")) {
                    loginMode = "";
                } else if (null != loginMode && loginMode.equals("3")) {
                    loginMode = "";
                } else {
                    //如果不传或其他值作为默认处理
                    loginMode = "mm";
                }

                String isModifyAccount = intent.getStringExtra("modifyAccount");
                // Only the exact string "false" turns account editing off; any other value, or
                // none, keeps it on.
                if (!TextUtils.isEmpty(isModifyAccount) && isModifyAccount.equals("false")) {
                    modifyAccount = false;
                }

                tokenOpenid = intent.getStringExtra("tokenOpenid");
                tokenAccount = intent.getStringExtra("tokenAccount");

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Must run before setupWebView, which appends these parameters to the user agent.
        deviceParams = DeviceParamsLoader.getDeviceParams(hostContext);

        // Failures are only printed; loadAuthPage still checks webView for null before loading.
        try {
            setupWebView(rootLayout);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 根据不同的登录模式生成拉取的url地址
        authUrl = AuthUrlBuilder.buildAuthUrl(loginMode, tokenOpenid, tokenAccount, modifyAccount);
        loadAuthPage();
    }

    /**
     * Builds the WebView and its progress bar, applies the settings, installs the bridge and the
     * chrome client, and sets the client that tracks URLs, routes foreign hosts out and shows the
     * error page.
     */
    private void setupWebView(final LinearLayout rootlayout) {
        webView = new WebView(this);
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setVerticalScrollBarEnabled(false);

        //加载webview等待进度条
        progressBar = new ProgressBar(this, null,
                android.R.attr.progressBarStyleHorizontal);
        try {
            progressBar.setIndeterminate(false);
            progressBar.setBackgroundColor(getResources().getColor(
                    android.R.color.transparent));
            Drawable pd = getResources().getDrawable(
                    R.drawable.ctasdk_progress_bar_gradient);
            progressBar.setProgressDrawable(pd);
            ViewGroup.LayoutParams lpProgressBar = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 7);
            progressBar.setLayoutParams(lpProgressBar);
            // The progress bar goes into the parent of the root layout, the content frame set by
            // setContentView, so it is stacked over the WebView rather than placed in the
            // LinearLayout; its height is 7 pixels.
            ViewParent vParent = rootlayout.getParent();
            ((ViewGroup) vParent).addView(progressBar);

        } catch (Exception e) {
            e.printStackTrace();
        }


        rootlayout.addView(webView);

        WebSettings settings = webView.getSettings();
        // A fixed 100 percent text zoom keeps the page layout from following the system font
        // scale.
        if (Build.VERSION.SDK_INT >= 14) {
            settings.setTextZoom(100);
        }

        // The device parameters are appended to the default user agent string, so the server
        // receives them with every request.
        if (null != deviceParams && deviceParams.size() > 0) {
            String uaStr = settings.getUserAgentString();
            StringBuilder uaSB = new StringBuilder();
            uaSB.append(uaStr);
            uaSB.append(AuthActivityUtils.getUserAgentStringParams(deviceParams));

            settings.setUserAgentString(uaSB.toString());

        }
        // From Lollipop on, HTTP content is refused inside HTTPS pages.
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.LOLLIPOP){
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        // The setter exists as public API from Jelly Bean on; older releases are reached through
        // reflection, and every failure there, even an Error, is only printed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowUniversalAccessFromFileURLs(false);
        } else {
            try {
                Method m = settings.getClass().getMethod("setAllowUniversalAccessFromFileURLs", boolean.class);
                if (null != m) {
                    m.invoke(settings, false);
                }
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                if (null != e) {
                    e.printStackTrace();
                }
            }
        }

        settings.setBuiltInZoomControls(true);
        settings.setJavaScriptEnabled(true);
        //接口
        webView.addJavascriptInterface(new JSKitOnClient(), "");

        //处理上传图片
        chromeClient = new FileChooserChromeClient(this, progressBar);
        webView.setWebChromeClient(chromeClient);

        // These three names are objects some WebView builds inject on their own; removing them
        // leaves only this bridge exposed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.removeJavascriptInterface("searchBoxJavaBridge_");
            webView.removeJavascriptInterface("accessibility");
            webView.removeJavascriptInterface("accessibilityTraversal");
        }

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Shifts the trail so previousUrl holds the page that was showing before this
                // load.
                previousUrl = currentUrl;
                currentUrl = url;
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The bar is hidden on the first finished load and is not shown again here; the
                // white background is set only once a page has loaded.
                if (null != progressBar) {
                    progressBar.setVisibility(View.GONE);
                }
                rootlayout.setBackgroundColor(Color.WHITE);
            }


            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Pages of other hosts open in the browser, away from the page bridge.
                if (!isLocalUrl(url) && !DomainListChecker.isLegalDomain(url, DomainListChecker.getDomainList(hostContext), false)) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                // Listed or local URLs load in this WebView, and returning true stops the default
                // handling from loading them a second time.
                previousUrl = currentUrl;
                currentUrl = url;
                view.loadUrl(url);

                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                                        WebResourceError error) {
                // The framework's default forwards main-frame errors to the legacy overload below,
                // which shows the error page.
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                showErrorPage(view);
            }

            //加载出错时，加载本地错误页面
            private void showErrorPage(WebView view) {
                try {
                    String url = view.getUrl();
                    // Already on an error page, so no new load is started; without this check a
                    // failing error page would reload itself forever.
                    if (!TextUtils.isEmpty(url) && url.contains("/error.html")) {
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    boolean isLocal = authUrl.startsWith("file://" + hostContext.getFilesDir().getPath());
                    if (isLocal) {
                        // The stored path is joined straight to "error.html", so it must end with
                        // a separator; an empty value falls back to the asset copy.
                        String path = DefaultShared.getString(hostContext, "unZipPath_new32", "");
                        if (!TextUtils.isEmpty(path)) {
                            view.loadUrl("file://" + path + "error.html");
                        } else {
                            view.loadUrl("file:///android_asset/ctares/error.html");
                        }
                    } else {
                        view.loadUrl("file:///android_asset/ctares/error.html");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    view.loadUrl("file:///android_asset/ctares/error.html");
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // An SSL error shows the error page and does not tell the handler to proceed, so
                // the failing page is not shown.
                showErrorPage(view);
            }
        });
    }

    private void loadAuthPage() {
        if (null != webView) {
            if (!TextUtils.isEmpty(authUrl)) {
                // Both URL fields start at the first page, so the trail never begins with null.
                previousUrl = currentUrl = authUrl;
                webView.loadUrl(authUrl);

            } else {
                previousUrl = currentUrl = "file:///android_asset/ctares/auto_login.html";
                webView.loadUrl("file:///android_asset/ctares/auto_login.html");
            }

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Uri result = null;

        // The two request codes feed different receive methods of the chrome client; either one
        // gets null when the picker was cancelled or returned no intent.
        if (requestCode == 10000) {
            if (null != chromeClient) {
                if (null != intent && resultCode == Activity.RESULT_OK) {
                    result = intent.getData();
                }
                chromeClient.receiveData(result);
            }
        } else if (requestCode == 10001) {

            if (null != chromeClient) {
                if (null != intent && resultCode == Activity.RESULT_OK) {
                    result = intent.getData();
                }
                chromeClient.receiveDataFor5(result);
            }

        }

    }

    @Override
    public void onBackPressed() {

        // Without back history, or with a null WebView, Back ends the flow with -7002; with
        // history but a null current URL it does nothing.
        if (null != webView && webView.canGoBack()) {
            String viewUrl = webView.getUrl();
            if (null != viewUrl) {
                //快速登录
                if (!TextUtils.isEmpty(loginMode) && !loginMode.equals("mm")
                        && !TextUtils.isEmpty(tokenAccount) && !TextUtils.isEmpty(tokenOpenid)) {

                    if (viewUrl.contains("/error.html")) {
                        webView.loadUrl(authUrl);
                    } else if (viewUrl.contains(authUrl) || viewUrl.contains("/auto_login.html")) {
                        finishWithCode(-7002);
                    } else {
                        webView.goBack();
                    }
                }
                //普通一键登录
                else {
                    // On the error page and on the login and sms_login pages Back reloads authUrl
                    // instead of stepping back through history; only the auto-login page ends the
                    // flow.
                    if (viewUrl.contains("/error.html")) {
                        webView.loadUrl(authUrl);
                    } else if (viewUrl.contains("/login.html") || viewUrl.contains("/sms_login.html")) {
                        webView.loadUrl(authUrl);
                    } else if (viewUrl.contains("/auto_login.html")) {
                        finishWithCode(-7002);
                    } else {
                        webView.goBack();
                    }
                }

            }

        } else {
            finishWithCode(-7002);
        }
    }


    @Override
    protected void onDestroy() {
        // Views are detached and the WebView is hidden and destroyed before super.onDestroy;
        // failures are only printed.
        try {
            if (null != rootLayout) {
                rootLayout.removeAllViews();
            }
            if (null != webView) {
                webView.setVisibility(View.GONE);
                webView.removeAllViews();
                webView.destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    /**
     * Closes the activity and reports the given result with a false second flag;
     * basicLoginCallBack is the only caller that passes true.
     */
    private void finishWithResult(AuthResultModel model) {
        finish();
        CtAuth.setLoginResult(model, false);
    }

    private void finishWithCode(int code) {
        finish();
        // Builds a result holding just the code and the text that StateCodeDescription gives for
        // it.
        AuthResultModel model = new AuthResultModel();
        model.result = code;
        model.msg = StateCodeDescription.getCodeDescription(code);
        CtAuth.setLoginResult(model, false);
    }


    /**
     * 上报日志
     *
     * @param content     appId,appKey
     * @param apiPath     接口路径
     * @param authType    认证页面方式
     * @param authKey     认证返回值
     * @param desc        描述
     * @param phone       手机号
     * @param businessInf 业务信息
     * @param businessTyp 业务场景类型
     * @param uploadInf   预取号信息
     */
    public void logAuthEvent(Context context, String content, String appId, String apiPath, String authType
            , String authKey, String desc, String phone, String businessInf, String businessTyp, UploadMessage uploadInf) {
        String prefetchNumberServiceCode = "";
        String prefetchNumberServiceProv = "";
        String authMode = "";
        String prefetchNumberServiceTime = "";
        String prefetchNumberServiceCodeType = "";
        //业务参数
        if (uploadInf != null) {
            prefetchNumberServiceCode = uploadInf.isSwitch;
            prefetchNumberServiceProv = uploadInf.codeResult;
            prefetchNumberServiceCodeType = uploadInf.codeMsg;
            prefetchNumberServiceTime = uploadInf.time;
            authMode = uploadInf.code;
        }
        // The order differs from the unpacking: code, time, business info, codeResult, codeMsg,
        // auth mode and business type.
        AuthLogger.uploadLog(context, content, appId, apiPath, authType, authKey, desc, phone, prefetchNumberServiceCode, prefetchNumberServiceTime
                , businessInf, prefetchNumberServiceProv, prefetchNumberServiceCodeType, authMode, businessTyp);
    }

    //判断是否为空或本地文件
    private static boolean isLocalUrl(String url) {
        // An empty or null URL counts as local, so it passes both the navigation filter and the
        // pre-fetch domain check.
        return TextUtils.isEmpty(url) || url.startsWith("file://");
    }


    /**
     * Object exposed to page JavaScript; these methods run on the WebView's bridge thread, not the
     * main thread, and share state with the activity through its fields.
     */
    class JSKitOnClient {
        @JavascriptInterface
        public void methodWithJsonPara(
                String args) {
            try {
                JSONObject obj = new JSONObject(args);
                if (null != obj) {
                    // A missing "result" reads as 0; for example {"result":0} finishes the flow
                    // with code 0, while -5000 only shows msg as a toast and keeps the page open.
                    int stateCode = obj.optInt("result");
                    switch (stateCode) {
                        case -5000:
                            String msg = obj.optString("msg");
                            if (!TextUtils.isEmpty(msg)) {
                                ToastUtil.showToast(hostContext, obj.optString("msg"));
                            }
                            break;
                        default:
                            finishWithCode(obj.optInt("result"));
                            break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public String getClientInitData() {

            // User info is built from the app secret; the JSON also carries the current access
            // code, the login mode and modifyAccount as "true" or "false".
            String userInfo = NetworkAuthEncoder.getUserInfo(hostContext, appSecret);
            String clientInitJsonStr = null;
            CodeResultModel initModel = AccessCodeManager.currentCodeResult;
            clientInitJsonStr = AuthActivityUtils.initDataJsonObject(hostContext, appId, hasAt, userInfo, loginMode, Boolean.toString(modifyAccount), tokenAccount, initModel);

            return clientInitJsonStr;
        }

        @JavascriptInterface
        public void autoLoginSuccess() {
            // The pre-fetched access code is cleared first, whichever branch follows.
            AccessCodeManager.currentCodeResult = null;
            if (null != pendingResult) {
                finishWithResult(pendingResult);
            } else {
                JSONObject resultObject = new JSONObject();
                try {
                    resultObject.put("result", -8102);
                    resultObject.put("msg", StateCodeDescription.getCodeDescription(-8102));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The JSON is wrapped in single quotes inside a javascript: URL and handed with
                // the WebView to AuthActivityUtils.jsCallBack.
                String jsStr = "javascript:preGetMobileUtil.callBackGetMobile('" + (resultObject != null ? resultObject.toString() : "") + "'" + ")";
                AuthActivityUtils.jsCallBack(hostContext, jsStr, webView, 200);
            }
            pendingResult = null;
        }

        @JavascriptInterface
        public void loginWay(String info) {
            try {
                JSONObject obj = new JSONObject(info);
                if (null != obj) {
                    // A missing key makes loginWay empty, and loginSuccess then logs an empty
                    // code.
                    loginWay = obj.optString("loginWay");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public String getCurrTimeStamp() {
            String currTime = Long.toString(System.currentTimeMillis());
            return currTime;
        }

        @JavascriptInterface
        public void loginSuccess(String info) {
            String loginWayCode = "";
            // "sms" maps to smsType "4" and "account" to accountType; any other value leaves the
            // code empty.
            if (TextUtils.equals(loginWay, "sms")) {
                loginWayCode = smsType;
            }
            if (TextUtils.equals(loginWay, "account")) {
                loginWayCode = accountType;
            }

            boolean needLogin = true;
            AuthResultBean data = null;
            JSONObject dataJsonObject = null;
            if (!TextUtils.isEmpty(info)) {
                // Empty info skips parsing, so it ends in the -7005 branch below just as data that
                // fails the secret-based check does.
                dataJsonObject = AuthActivityUtils.parseDataString(info, appSecret);
            }

            if (null != dataJsonObject) {
                data = AuthActivityUtils.parse(dataJsonObject);
                if (null != data) {
                    if (data.result == 0) {

                        // A successful login whose openId is already in loginList only calls
                        // checkUserLogin('true') on the page and leaves the activity open.
                        if (AuthActivityUtils.existToken(loginList, data.openId)) {
                            //返回到页面
                            AuthActivityUtils.jsCallBack(hostContext, "javascript:checkUserLogin('true')", webView, 200);
                            needLogin = false;
                        }
                    }
                }
            } else {
                //验签失败
                AuthLogger.uploadLog(hostContext, appId, appSecret, "networkAuth.do?loginSuccess", loginWayCode, Integer.toString(-7005), "", "", "", "", "", "", "", "", "");
                finishWithCode(-7005);
                return;
            }

            if (needLogin) {
                final AuthResultBean loginResult = data;

                AuthLogger.uploadLog(hostContext, appId, appSecret, "networkAuth.do?loginSuccess", loginWayCode, "0", loginResult != null ? loginResult.msg : ""
                        , loginResult == null ? "" : loginResult.desenPhone, "", "", "", "", "", "", "");


                // When a secret is set, a result of 0 without an access token is turned into
                // -7005.
                if (null != loginResult && !TextUtils.isEmpty(appSecret) && loginResult.result == 0) {
                    if (TextUtils.isEmpty(loginResult.accessToken)) {
                        finishWithCode(-7005);
                        return;
                    }
                }

                // The result is recorded first and then reported through finishWithResult, which
                // closes the activity.
                AuthLogger.recordLoginResult(hostContext, loginResult, appSecret);
                finishWithResult(AuthResultBean.toAuthResultModel(loginResult));
            }
        }

        @JavascriptInterface
        public String isNetworkAvailable(String data) {
            // Returns a string because the page reads the answer as text; the data argument is not
            // used.
            return NetworkUtil.isNetworkAvailable(hostContext) ? "true" : "false";
        }

        @JavascriptInterface
        public void redirectJs(String info) {
            try {
                JSONObject json = new JSONObject(info);
                String toUrl = json.getString("toUrl");

                if (null != toUrl && !toUrl.startsWith("http") && !TextUtils.isEmpty(authUrl)) {
                    int lastIndex = authUrl.lastIndexOf('/');
                    toUrl = authUrl.substring(0, lastIndex + 1) + toUrl;
                }

                AuthActivityUtils.jsCallBack(hostContext, toUrl, webView, 200);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public String getClassName() {
            return "";
        }

        @JavascriptInterface
        public void callClientKeyBoard(String p) {
            // Bridge calls run off the main thread, so focusing the WebView and toggling the
            // keyboard are posted to the UI thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    webView.requestFocus(View.FOCUS_DOWN);
                    try {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                        imm.isActive();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @JavascriptInterface
        public void hideClientKeyBoard() {
            ScreenUtil.hideSoftKeyboard(hostContext);
        }

        @JavascriptInterface
        public int getScreenHeight() {
            // Screen height minus the status bar, converted to dp for the page; for example 1920 -
            // 60 = 1860 pixels is 620 dp at density 3.
            int h_px = ScreenUtil.getScreenHeight(AuthActivity.this) - ScreenUtil.getStatusBarHeight(AuthActivity.this);

            //界面上的实际高度
            int h = (int) ScreenUtil.pxToDp(hostContext, h_px);
            return h;
        }

        @JavascriptInterface
        public void basicLoginCallBack(String triggerType) {
            AuthResultModel resultModel = new AuthResultModel();
            // Only "triggerByClick" and "triggerByAuto" set a code; any other value reports a
            // model left at its defaults.
            if (!TextUtils.isEmpty(triggerType) && triggerType.equals("triggerByClick")) {
                resultModel.result = -8994014;
                resultModel.msg = StateCodeDescription.getCodeDescription(-8994014);

            } else if (!TextUtils.isEmpty(triggerType) && triggerType.equals("triggerByAuto")) {
                resultModel.result = -899405;
                resultModel.msg = StateCodeDescription.getCodeDescription(-899405);
            }

            // Unlike finishWithCode, this reports with the second flag true.
            finish();
            CtAuth.setLoginResult(resultModel, true);
        }

        @JavascriptInterface
        public String getAccessCodeData() {
            CodeResultModel model = AccessCodeManager.currentCodeResult;
            JSONObject codeJsonObject = new JSONObject();
            // With no stored access code the page gets "{}".
            if (model != null) {
                try {
                    codeJsonObject.put("accessCode", model.acode);
                    codeJsonObject.put("accessCodeVaildTime", model.mExpiredTime);
                    codeJsonObject.put("encryptMobile", model.number);
                    codeJsonObject.put("accessOperator", model.operatorType);
                    // The create time is the time of this call, not when the code was fetched.
                    codeJsonObject.put("accessCodeCreateTime", System.currentTimeMillis());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            String codeDataJsStr = codeJsonObject.toString();
            return codeDataJsStr;
        }

        @JavascriptInterface
        public void delAccessCodeData() {
            // Drops the stored access code, so later getAccessCodeData calls return "{}".
            AccessCodeManager.currentCodeResult = null;
        }

        @JavascriptInterface
        public void preGetMobile(final String dataStr) {
            //预取号域名检查
            DomailListModel domailListModel = DomainListChecker.getDomainList(hostContext);
            // Passes true as the last argument, while navigation filtering passes false; a local
            // current page is also allowed.
            boolean legalDomain = DomainListChecker.isLegalDomain(currentUrl, domailListModel, true);
            if (legalDomain || isLocalUrl(currentUrl)) {
                // The pre-fetch runs on a new thread; missing JSON keys throw inside it and are
                // only printed, so the page gets no callback in that case.
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            JSONObject dataObject = new JSONObject(dataStr);
                            if (dataObject != null) {
                                final String reqUrl = dataObject.getString("preGetMobileURL");
                                String reqParams = dataObject.getString("preGetMobileParams");
                                // Without a network the page receives -8100 at once and no request
                                // is made.
                                if (!NetworkUtil.isNetworkAvailable(hostContext)) {
                                    JSONObject resultObject = new JSONObject();
                                    try {
                                        resultObject.put("result", -8100);
                                        resultObject.put("msg", StateCodeDescription.getCodeDescription(-8100));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    String jsStr = "javascript:preGetMobileUtil.callBackGetMobile('" + (resultObject != null ? resultObject.toString() : "") + "'" + ")";
                                    AuthActivityUtils.jsCallBack(hostContext, jsStr, webView, 200);
                                    return;
                                }
                                AccessCodeManager accessCodeManager = new AccessCodeManager();
                                accessCodeManager.preGetMobile(AuthActivity.this, appId, appSecret, reqUrl, reqParams, new AccessCodeManager.PreGetMobileCallback() {
                                    @Override
                                    public void onPreGetMobileResult(PreGetMobileResModel o, CodeResultModel accessCodeModel) {
                                        // Success needs result 0 and a non-empty access code in
                                        // the response; the values sent to the page come from the
                                        // separate access code model.
                                        if (o != null && o.result == 0 && !TextUtils.isEmpty(o.accessCode)) {
                                            JSONObject resultObject = new JSONObject();
                                            try {
                                                resultObject.put("result", 0);
                                                resultObject.put("accessCode", accessCodeModel.acode);
                                                resultObject.put("accessCodeVaildTime", accessCodeModel.mExpiredTime);
                                                resultObject.put("encryptMobile", accessCodeModel.number);
                                                resultObject.put("accessOperator", accessCodeModel.operatorType);
                                                resultObject.put("accessCodeCreateTime", System.currentTimeMillis());
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            String jsStr = "javascript:preGetMobileUtil.callBackGetMobile('" + (resultObject != null ? resultObject.toString() : "") + "'" + ")";
                                            AuthActivityUtils.jsCallBack(hostContext, jsStr, webView, 200);
                                        } else {
                                            // The code is turned into text by concatenation; a
                                            // null response sends empty result and msg strings.
                                            String result = "";
                                            String msg = "";
                                            if (o != null) {
                                                result += o.result;
                                                msg = o.msg;
                                            }
                                            JSONObject resultObject = new JSONObject();
                                            try {
                                                resultObject.put("result", result);
                                                resultObject.put("msg", msg);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            String jsStr = "javascript:preGetMobileUtil.callBackGetMobile('" + (resultObject != null ? resultObject.toString() : "") + "'" + ")";
                                            AuthActivityUtils.jsCallBack(hostContext, jsStr, webView, 200);
                                            logAuthEvent(hostContext, appId, appSecret, "preGetMobile.do", authType, result, "", "", msg,
                                                    businessType, uploadMessage);
                                        }
                                    }

                                    @Override
                                    public void onPreGetMobileError(int errorCode, String errorMsg, int subErrorCode, String subErrorMsg) {
                                        JSONObject resultObject = new JSONObject();
                                        try {
                                            resultObject.put("result", errorCode);
                                            resultObject.put("msg", errorMsg);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        String jsStr = "javascript:preGetMobileUtil.callBackGetMobile('" + (resultObject != null ? resultObject.toString() : "") + "'" + ")";
                                        AuthActivityUtils.jsCallBack(hostContext, jsStr, webView, 200);

                                        String subErrorMsgTmp = "";
                                        // The sub error message is appended to the log only for
                                        // -720001; otherwise the log text ends with "::" and
                                        // nothing after it.
                                        if (errorCode == -720001) {
                                            subErrorMsgTmp = subErrorMsg;
                                        }
                                        logAuthEvent(hostContext, appId, appSecret, "preGetMobile.do", authType, errorCode + "", "", "", errorMsg + "::" + subErrorMsgTmp,
                                                businessType, uploadMessage);
                                    }

                                    /**
                                     * 预取号各阶段
                                     **/
                                    @Override
                                    public void onUploadMessage(UploadMessage message) {
                                        // Replaces the stage data that later logAuthEvent calls
                                        // send.
                                        uploadMessage = message;
                                    }
                                });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            } else {
                // A current page that is neither listed nor local gets -730001, and the log is
                // sent without stage data.
                JSONObject resultObject = new JSONObject();
                try {
                    resultObject.put("result", -730001);
                    resultObject.put("msg", StateCodeDescription.getCodeDescription(-730001));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String jsStr = "javascript:preGetMobileUtil.callBackGetMobile('" + (resultObject != null ? resultObject.toString() : "") + "'" + ")";
                AuthActivityUtils.jsCallBack(hostContext, jsStr, webView, 200);
                logAuthEvent(hostContext, appId, appSecret, "preGetMobile.do", authType, "", "", "", StateCodeDescription.getCodeDescription(-730001),
                        businessType, null);
            }

        }

        @JavascriptInterface
        public String encryptParams(String dataStr) {
            String authParams = "";
            try {
                String accessCode = "";
                String keyTmp = "";
                String contentTmp = "";

                // An empty string is not valid JSON, so this case throws below and returns "" as
                // well.
                if (TextUtils.isEmpty(dataStr)) {
                    dataStr = "";
                }

                JSONObject dataObject = new JSONObject(dataStr);
                accessCode = dataObject.getString("accessCode");
                contentTmp = dataObject.getString("networkAuthParams");
                keyTmp = SecretKeyUtil.generateKey(appSecret);
                // The key is kept so that decryptResult can open the server reply to these
                // parameters.
                decryptKey = keyTmp;
                authParams = NetworkAuthEncoder.encryptAuthParams(AuthActivity.this, appId, appSecret, accessCode, true, keyTmp, contentTmp);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return authParams;
        }

        @JavascriptInterface
        public String decryptResult(final String contentStr) {
            JSONObject resultJson = null;
            // Decrypts with the key from the last encryptParams call.
            AuthResultBean loginResult = ResultDecryptor.decrypt(contentStr, decryptKey);
            if (loginResult != null && loginResult.result == 0) {
                if (!TextUtils.isEmpty(loginResult.accessToken) && !TextUtils.isEmpty(loginResult.openId)) {
                    //免密切换账号判断
                    //tokenOpenId有效且根据token解密出的openId和TokenOpenId不一致则异常返回
                    if (!TextUtils.isEmpty(tokenAccount) && !TextUtils.isEmpty(tokenOpenid)
                            && !tokenOpenid.equals(loginResult.openId)) {
                        pendingResult = null;
                        //上报参数
                        logAuthEvent(hostContext, appId, appSecret, "networkWAuth.do", authType, ""
                                , "", "", "token失效的账号的openid与免密认证的不一致", businessType, uploadMessage);
                        resultJson = AuthActivityUtils.getJsCallbackObject(loginResult.result, "", ""
                                , StateCodeDescription.getCodeDescription(loginResult.result)
                                , NetworkUtil.getNetworkType(hostContext), false, PhoneInfoUtil.getPhoneInfo(hostContext)
                                , "false");
                    } else {
                        // The result is held until the page calls autoLoginSuccess; hasToken tells
                        // the page whether this openId is already in loginList.
                        pendingResult = AuthResultBean.toAuthResultModel(loginResult);
                        boolean hasToken = AuthActivityUtils.existToken(loginList, loginResult.openId);
                        resultJson = AuthActivityUtils.getJsCallbackObject(0, loginResult.status
                                , AuthActivityUtils.stringDesensitization(loginResult.desenPhone), StateCodeDescription.getCodeDescription(0)
                                , NetworkUtil.getNetworkType(hostContext), hasToken, PhoneInfoUtil.getPhoneInfo(hostContext), "");
                        String reqCode = "";
                        String msg = "";
                        if (loginResult != null) {
                            reqCode += loginResult.result;
                            msg = loginResult.msg;
                        }
                        logAuthEvent(hostContext, appId, appSecret, "networkWAuth.do", authType, reqCode,
                                msg, AuthActivityUtils.stringDesensitization(loginResult.desenPhone), msg, businessType, uploadMessage);
                        // The success is handed to AccessCodeManager only on this path.
                        AccessCodeManager.handleAuthSuccess(hostContext, appId, appSecret, loginResult);
                    }
                } else {
                    pendingResult = null;
                    String result = "";
                    String msg = "";
                    if (loginResult != null) {
                        result += loginResult.result;
                        msg = loginResult.msg;
                    }
                    logAuthEvent(hostContext, appId, appSecret, "networkWAuth.do", authType, result,
                            "", "", msg, businessType, uploadMessage);
                    // Result 0 with a missing token or openId is reported as -710001; a non-zero
                    // result keeps its own code.
                    int rc = loginResult.result;
                    if (loginResult.result == 0) {
                        rc = -710001;
                    }
                    resultJson = AuthActivityUtils.getJsCallbackObject(rc, "", ""
                            , StateCodeDescription.getCodeDescription(rc)
                            , NetworkUtil.getNetworkType(hostContext), false, PhoneInfoUtil.getPhoneInfo(hostContext)
                            , "");
                }
            } else {
                pendingResult = null;
                String result = "";
                String msg = "";
                if (loginResult != null) {
                    result += loginResult.result;
                    msg = loginResult.msg;
                }
                logAuthEvent(hostContext, appId, appSecret, "networkWAuth.do", authType
                        , result, "", "", msg, businessType, uploadMessage);
                // A null result is reported as -710001; a non-zero result, for example -5, is
                // passed through as -5.
                int rc = -710001;
                if (loginResult != null && loginResult.result != 0) {
                    rc = loginResult.result;
                }
                resultJson = AuthActivityUtils.getJsCallbackObject(rc, ""
                        , "", StateCodeDescription.getCodeDescription(rc)
                        , NetworkUtil.getNetworkType(hostContext), false, PhoneInfoUtil.getPhoneInfo(hostContext)
                        , "");
            }

            // Each branch above sets resultJson before this line.
            return resultJson.toString();
        }

        @JavascriptInterface
        public String getUserGUID() {
            // Returns the device GUID from DeviceInfoUtil.
            return DeviceInfoUtil.getUserGUID(hostContext);
        }

        @JavascriptInterface
        public String getDeviceData() {
            return NetworkAuthEncoder.getDeviceData(hostContext);
        }
    }

}
