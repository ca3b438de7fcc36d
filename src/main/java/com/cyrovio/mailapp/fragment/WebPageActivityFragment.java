/*
 * Hosts a JavaScript-enabled web page inside a navigation fragment, with a progress bar, a title
 * bar, an error panel with retry and feedback buttons, and a load timeout. onCreate reads the URL,
 * title and account from the arguments. createContentView then builds the views, configures the
 * DWebView through JSSDKManager and initWebSettings, attaches JavaScript bridge objects for
 * sharing, payment, notification settings and invoice insertion, and starts loading. WebViewClient
 * and ChromeClient callbacks drive the shared flags loadFailed, showingError and firstPage and the
 * loadTimer, and updateLoadState reads them to show either the page or the error panel. Results of
 * outside work come back through onActivityResult, a local broadcast receiver or async tasks. They
 * reach the page as "javascript:" URLs that call function names the page supplied.
 */
package com.cyrovio.mailapp.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.AvatarImageUtils;
import com.cn21.android.utils.Base64Util;
import com.cn21.android.utils.CommonUtils;
import com.cn21.android.utils.ThumbnailDownloader;
import com.cn21.android.utils.UriPathUtils;
import com.cn21.android.utils.task.MessageOpenTask;
import com.cn21.okjsbridge.DWebView;
import com.cyrovio.mail189.share.QqShareHelper;
import com.cyrovio.mail189.share.QqShareListener;
import com.cyrovio.mail189.wxapi.WXShareHelper;
import com.cyrovio.mail189.yxapi.YXShareHelper;
import com.cyrovio.mailapp.AppFlavor;
import com.cyrovio.mailapp.AppStorage;
import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.activity.K9Activity;
import com.cyrovio.mailapp.activity.MainFunctionActivity;
import com.cyrovio.mailapp.activity.PermissionResultHandler;
import com.cyrovio.mailapp.activity.PortalPageLauncher;
import com.cyrovio.mailapp.activity.ShareDialog;
import com.cyrovio.mailapp.alipay.PayResult;
import com.cyrovio.mailapp.jsapi.ShareResult;
import com.cyrovio.mailapp.jssdkapi.ImageAPI;
import com.cyrovio.mailapp.jssdkapi.JSSDKManager;
import com.cyrovio.mailapp.jssdkapi.SystemInfoAPI;
import com.cyrovio.mailapp.log.AppStatistic;
import com.cyrovio.mailapp.mail.data.Mail189SimpleInfo;
import com.cyrovio.mailapp.view.CN21.dialog.CN21BottomListDialog;
import com.cyrovio.mailapp.view.NavigationActionBar;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.fsck.k9.Preferences;
import com.google.gson.Gson;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import app.calendar.CalendarAccount;
import app.calendar.CalendarManager;
import app.task.AutoCancelTask;
import app.task.CancelRegistry;

import im.yixin.sdk.api.IYXAPI;
import im.yixin.sdk.api.YXAPIFactory;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects an arguments bundle like the one newInstance builds: onCreate reads getArguments()
 * without a null check.
 */
public class WebPageActivityFragment extends NavigationFragment {
    /**
     * Normalized email of the resolved account, or "" when there is none. The feedback button uses
     * it, and onSaveInstanceState stores it under "account".
     */
    private String accountName = null;
    /**
     * When true, the action bar starts in edit mode and onPageFinished leaves that mode alone.
     * When false, edit mode follows webView.canGoBack() after every finished page.
     */
    private boolean showBackBtn = false;
    /**
     * Defaults to true when the argument is missing. When false, createContentView hides the
     * action bar entirely.
     */
    private boolean showNavigationBar = false;
    private FrameLayout container;
    private DWebView webView;
    private String url;
    /**
     * URL of the first page that finished loading, set once. The download listener compares it
     * with currentUrl to decide whether to finish the activity.
     */
    private String firstPageUrl = null;
    /**
     * Updated both when a page starts and when it finishes, so during a redirect chain it holds
     * the latest URL seen.
     */
    private String currentUrl = null;
    /**
     * True until the first onPageFinished, which flips it so firstPageUrl is recorded only once.
     */
    private boolean firstPage = true;
    private View errorView = null;
    private Button retryButton;
    private Button feedbackButton;
    /**
     * Delay in milliseconds (35,000) from a page start until the timer posts the timeout message.
     */
    private int loadTimeout = 35 * 1000;
    /**
     * Set by onReceivedError or by the timeout handler. updateLoadState consumes it and resets it
     * to false.
     */
    private boolean loadFailed = false;
    /**
     * True while the error panel is showing. It keeps later progress and finish callbacks from
     * calling updateLoadState and hiding the panel; reloadPage and handleBackPressed clear it.
     */
    private boolean showingError = false;
    /**
     * Fixed title from the arguments. When it is non-blank, updateTitle puts it over any page
     * title or status tip.
     */
    String title = null;
    /**
     * A new Timer is created on every page start, and the previous one is cancelled first, so only
     * one countdown is active.
     */
    private Timer loadTimer;
    private ProgressBar progressBar;
    private IWXAPI wxApi;
    private String wxAppId;
    /**
     * Static, so one instance created on the first QQ-channel share is reused by every fragment
     * instance and by the activity-result path.
     */
    public static Tencent tencentApi;
    private String qqAppId;
    private IYXAPI yxApi;
    private String yxAppId;
    /**
     * Static. createContentView sets it to the host activity and onDestroy clears it, so it holds
     * the activity of the most recently created view.
     */
    public static Activity currentActivity;
    /**
     * Static. It records the scene of the share just launched, the receiver reports it back, and
     * it is nulled whenever a share result is non-zero.
     */
    public static String shareScene;
    private JSAppShare shareBridge;
    /**
     * Name of the page's JavaScript function that receives share results. shareWith sets it, and
     * notifyShareFailed and the share receiver call it.
     */
    private String shareCallback;
    /**
     * Decoded through Base64Util.decode from the page's argument, then echoed back as the second,
     * quoted argument of the share callback.
     */
    private String shareCallbackArg;
    private JSAppPay payBridge;
    private JSNotification notificationBridge;
    /**
     * Page function called with no arguments by callResumeJs after the invoice flow returns to
     * this fragment.
     */
    private String resumeCallback;
    private JSAppInsertInvoiceToWXAuth invoiceBridge;
    /**
     * Set only when the invoice flow opens its external page, and cleared after the next onResume
     * runs the callback, so the callback fires once per launch.
     */
    private boolean resumeInvoice = false;
    /**
     * This and the following tip, app-id and title strings stay null until initStrings runs in
     * createContentView.
     */
    private String errorTip;
    private String openedTip;
    private String callFailTip;
    private String openFailTip;
    /**
     * Static copy of the account resolved in onCreate. A later instance overwrites it.
     */
    public static Account currentAccount;
    private String feedbackTag;
    private String defaultTitle;

    /**
     * Dispatches by request code. Code 10103 goes to the Tencent SDK, code 10 answers the WebView
     * file chooser, code 100 reports a scan result, and codes 1 and 2 report an image pick.
     * JSSDKManager results carry a module name and a method name, such as "Media"/"chooseImage",
     * along with the handler stored statically on the API class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands the result to the Tencent SDK, which reports to QqShareListener.
        if (requestCode == 10103) {
            Tencent.onActivityResultData(requestCode, resultCode, data, new QqShareListener(activity));
        }
        // 10 is the request code onShowFileChooser starts its chooser with. From API 21 the array
        // callback is pending; below that, the single-Uri one. With no pending callback there is
        // nothing to answer.
        if (requestCode == 10) {
            Uri result;
            if (Build.VERSION.SDK_INT >= 21) {
                if (uploadCallbackLollipop == null) {
                    return;
                }
            } else {
                if (uploadCallback == null) {
                    return;
                }
            }
            // Becomes null for a cancelled pick, a missing intent or any non-OK result. The
            // pending callback is still answered with null and cleared so the page is not left
            // waiting.
            result = data == null || resultCode != Activity.RESULT_OK ? null : data.getData();
            if (result == null) {
                if (Build.VERSION.SDK_INT >= 21) {
                    uploadCallbackLollipop.onReceiveValue(null);
                    uploadCallbackLollipop = null;
                } else {
                    uploadCallback.onReceiveValue(null);
                    uploadCallback = null;
                }
                return;
            }

            // Converts the returned content Uri to a filesystem path. When no path can be
            // resolved, the callback gets null just as in a cancel.
            String imagePath = UriPathUtils.getPath(activity, result);
            if (TextUtils.isEmpty(imagePath)) {
                if (Build.VERSION.SDK_INT >= 21) {
                    uploadCallbackLollipop.onReceiveValue(null);
                    uploadCallbackLollipop = null;
                } else {
                    uploadCallback.onReceiveValue(null);
                    uploadCallback = null;
                }
                return;
            }
            File file = new File(imagePath);
            try {
                result = Uri.fromFile(file);
                if (!result.getPath().equals(result.getEncodedPath())) {
                    result = Uri.fromFile(file);
                }
                try {
                    if (Build.VERSION.SDK_INT >= 21) {
                        uploadCallbackLollipop.onReceiveValue(new Uri[]{result});
                        uploadCallbackLollipop = null;
                    } else {
                        uploadCallback.onReceiveValue(result);
                        uploadCallback = null;
                    }
                } catch (Exception e) {
                }
            } catch (Exception e) {
            }
        }
        // Reads the "result" extra, wraps it as {"result": value} and reports success to the
        // SystemInfo/scanCode handler. A null intent or null extras reports nothing.
        if (requestCode == 100) {
            if (data != null && data.getExtras() != null) {
                String scanResult = data.getExtras().getString("result");
                try {
                    JSONObject object = new JSONObject();
                    object.put("result", scanResult);
                    JSSDKManager.doSuccess("SystemInfo", "scanCode", object, SystemInfoAPI.mCompletionHandler);
                } catch (JSONException e) {
                    e.printStackTrace();
                    JSSDKManager.doFail("SystemInfo", "scanCode", SystemInfoAPI.mCompletionHandler);
                }
            }

        }
        // A non-OK result reports failure. Otherwise the file from AvatarImageUtils.getAvatarFile
        // is reported with "path" as its file Uri and "size" as its length in bytes, a long.
        if (requestCode == 1) {
            if (resultCode != Activity.RESULT_OK) {
                JSSDKManager.doFail("Media", "chooseImage", ImageAPI.mCompletionHandler);
                return;
            }
            File file = AvatarImageUtils.getAvatarFile();
            Uri uri = Uri.fromFile(file);
            long size = file.length();
            try {
                JSONObject object = new JSONObject();
                object.put("path", uri);
                object.put("size", size);
                JSSDKManager.doSuccess("Media", "chooseImage", object, ImageAPI.mCompletionHandler);
            } catch (JSONException e) {
                e.printStackTrace();
                JSSDKManager.doFail("Media", "chooseImage", ImageAPI.mCompletionHandler);
            }

        } else if (requestCode == 2 && data != null) {
            String albumImagePath = UriPathUtils.getPath(activity, data.getData());
            if (TextUtils.isEmpty(albumImagePath)) {
                JSSDKManager.doFail("Media", "chooseImage", ImageAPI.mCompletionHandler);
                return;
            }
            File file = new File(albumImagePath);
            // Size goes out as a decimal string here, unlike the long in the code-1 branch; for
            // example a 2048-byte file gives "2048".
            String size = String.valueOf(file.length());
            try {
                JSONObject object = new JSONObject();
                object.put("path", albumImagePath);
                object.put("size", size);
                JSSDKManager.doSuccess("Media", "chooseImage", object, ImageAPI.mCompletionHandler);
            } catch (JSONException e) {
                e.printStackTrace();
                JSSDKManager.doFail("Media", "chooseImage", ImageAPI.mCompletionHandler);
            }
        }
    }

    /**
     * Reads the arguments before any view exists. The account must be resolved before
     * resolveAccountName runs, because that method reads the account field.
     */
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        url = args.getString("url2beOpened");
        title = args.getString("title");
        if (!TextUtils.isEmpty(url) && !url.startsWith("http://")
                && !url.startsWith("https://")) {
            url = "http://" + url;
        }
        // The "account" argument is looked up as an account UUID through Preferences. When it is
        // empty, the account field is left as it was.
        String accountUuid = args.getString("account","");
        if (!TextUtils.isEmpty(accountUuid)){
            account = Preferences
                .getPreferences(getActivity()).getAccount(accountUuid);
        }
        // Depends on the lookup above, so these two steps must stay in this order.
        accountName = resolveAccountName();
        currentAccount = account;
        showBackBtn = args.getBoolean("isShowBackBtn", false);
        showNavigationBar = args.getBoolean("isShowNavigationBar", true);
    }

    /**
     * Tears down in a fixed order. It stops loading, clears history and cache only when progress
     * had reached 100, and detaches the WebView from its container before destroy(). It then
     * unregisters the share receiver, shuts down the private executor and clears the static
     * activity reference, all before the base class finishes.
     */
    @Override
    public void onDestroy() {
        if (webView != null) {
            webView.stopLoading();
            if(webView.getProgress() == 100) {
                webView.clearHistory();
                webView.clearCache(true);
            }
            container.removeView(webView);
            webView.removeAllViews();
            webView.destroy();
        }
        if (shareReceiver != null) {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(shareReceiver);
        }
        // Nulling the field after shutdown means a later getExecutor call builds a fresh pool
        // instead of returning a terminated one.
        if (mExecutor != null){
            Log.d("executor_test","WebPageActivityFragment mExecutor shutdown");
            mExecutor.shutdown();
            mExecutor = null;
        }
        currentActivity = null;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    protected boolean needsEventBus() {
        return true;
    }

    /**
     * Opens the message described by the event with the fragment's account, running the task on
     * this fragment's single-thread executor from getExecutor.
     */
    public void onEventMainThread(Mail189SimpleInfo info) {
        MessageOpenTask task = new MessageOpenTask(activity, getTaskManager(), account, info.folder, info.businessId, info.messageid, info.msid);
        task.executeOnExecutor(getExecutor());
    }

    @Override
    public void onResume() {
        // resumeInvoice is set only when insertInvoiceToWXAuth has handed off to the external
        // page. Returning to the fragment calls the page's resume callback once and clears the
        // flag.
        super.onResume();
        if (resumeInvoice){
            callResumeJs();
            resumeInvoice = false;
        }
    }

    private void callResumeJs() {
        // Does nothing when no callback name was stored. Otherwise it calls the named function
        // with no arguments, for example "javascript:done()".
        if (!TextUtils.isEmpty(resumeCallback)){
            webView.loadUrl("javascript:"+ resumeCallback+"()");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the URL and account name under the argument keys only when they are non-empty.
        if (!TextUtils.isEmpty(url)){
            outState.putString("url2beOpened",url);
        }
        if (!TextUtils.isEmpty(accountName)){
            outState.putString("account", accountName);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Returns "" when no account was resolved. Otherwise the account email is passed through
     * CommonUtils.ensure189Address.
     */
    private String resolveAccountName() {
        if (account == null) {
            return "";
        }
        return CommonUtils.ensure189Address(getActivity(), account.getEmail());
    }

    /**
     * The most recent save task. Its saving flag decides whether SaveImageListener may start
     * another.
     */
    private SaveImageTask saveImageTask;
    ValueCallback<Uri> uploadCallback;

    /**
     * Drives the progress bar and title from page progress and answers file-input requests from
     * the page.
     */
    class ChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Below 100 the bar is shown. At 100 the load state is resolved, unless the error
            // panel is already up, and the bar is hidden. onPageFinished may resolve it again, but
            // by then loadFailed has been reset.
            if (newProgress < 100) {
                showLoading(true);
            } else if (newProgress >= 100) {
                if (!showingError) {
                    updateLoadState();
                }
                showLoading(false);
            }
            progressBar.setProgress(newProgress);
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            // A page title is used only when the load has not failed and the title is not blank.
            // updateTitle then puts the fixed title on top when one exists.
            if (!loadFailed && !com.fsck.k9.helper.StringHelper.isBlank(title)) {
                actionBar.setTitle(title);
            }
            updateTitle();
            super.onReceivedTitle(view, title);
        }

        // For Android Ver 5.0 >= 21
        @Override
        @SuppressLint("NewApi")
        public boolean onShowFileChooser(
                WebView webView, ValueCallback<Uri[]> filePathCallback,
                WebChromeClient.FileChooserParams fileChooserParams) {
            // A chooser still pending is answered with null before being replaced, so at most one
            // callback waits at a time.
            if (uploadCallbackLollipop != null)
                uploadCallbackLollipop.onReceiveValue(null);
            uploadCallbackLollipop = filePathCallback;
            final Intent chooserIntent = new Intent(Intent.ACTION_GET_CONTENT);
            chooserIntent.addCategory(Intent.CATEGORY_OPENABLE);
            if (fileChooserParams != null && fileChooserParams.getAcceptTypes() != null &&
                    fileChooserParams.getAcceptTypes().length > 0) {
                chooserIntent.setType(fileChooserParams.getAcceptTypes()[0]);
            } else {
                chooserIntent.setType("*/*");
            }
            ((K9Activity) getActivity()).requestPermissionsWithCallback(new String[]{
                    "android.permission.WRITE_EXTERNAL_STORAGE"
            }, 0, new PermissionResultHandler() {
                @Override
                public void onPass() {
                    startActivityForResult(Intent.createChooser(chooserIntent, "File Chooser"), 10);
                }
            });
            // Returning true tells the WebView this code owns the callback and will answer it.
            return true;
        }
    }

    /**
     * Pending API-21+ file chooser callback. onShowFileChooser sets it, and onActivityResult
     * answers and clears it.
     */
    ValueCallback<Uri[]> uploadCallbackLollipop;

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that
     * constructs the fragment. This lets the loadTimer thread hand the timeout back to that
     * thread.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // -6 is the message the load timer sends. It acts only if the page has not reached
            // progress 100. It stops and blanks the page and marks loadFailed, so the next
            // updateLoadState shows the error panel.
            if (msg.what == -6) {
                if (webView.getProgress() < 100) {
                    webView.stopLoading();
                    webView.clearView();
                    loadFailed = true;
                    if (loadTimer != null) {
                        loadTimer.cancel();
                    }
                }
            }

            super.handleMessage(msg);
        }

    };

    /**
     * Reports a failed share to the page with ShareResult(-1, null, null) serialized by Gson. For
     * callback "cb" and argument "a" the script is javascript:cb({...},"a"). It does nothing when
     * the page gave no callback name.
     */
    private void notifyShareFailed() {
        if (!TextUtils.isEmpty(shareCallback)) {
            Gson jp = new Gson();
            ShareResult shareResult = new ShareResult(-1, null, null);
            String mShareResultJson = jp.toJson(shareResult);
            final String script = "javascript:" + shareCallback + "(" + mShareResultJson + ",\"" + shareCallbackArg + "\")";
            // Posted to the WebView because shareWith, the caller, runs on the JavaScript bridge
            // thread, not the UI thread.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(script);
                }
            });
        }
    }

    /**
     * Needs an attached activity. createContentView calls it before initWebSettings, whose
     * listeners read these tips, and before the bridges, which read the app ids.
     */
    private void initStrings() {
        errorTip = activity.getResources().getString(StringRes.error_network);
        openedTip = activity.getResources().getString(StringRes.webview_opened);
        callFailTip = activity.getResources().getString(StringRes.webview_call_failed);
        openFailTip = activity.getResources().getString(StringRes.webview_no_app_error);
        wxAppId = activity.getResources().getString(StringRes.wechat_account_id);
        qqAppId = activity.getResources().getString(StringRes.qq_app_id);
        yxAppId = activity.getResources().getString(StringRes.yixin_share_id);
        feedbackTag = activity.getResources().getString(StringRes.feedback_tag);
        defaultTitle = activity.getResources().getString(StringRes.app_name_189);
    }

    /**
     * Applies user agent, cache, JavaScript, zoom, storage and file-access settings, then installs
     * the WebViewClient, the DownloadListener and the ChromeClient.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebSettings() {
        WebSettings webSettings = webView.getSettings();
        // The user agent becomes "<keyword>/<version name> AppChannel/<channel id> <original
        // agent>", where the keyword depends on AppFlavor.isMail189().
        String keyword = AppFlavor.isMail189() ? "Mail189App" : "Mail21cnApp";
        String userAgent = keyword + "/" + CommonUtils.getVersionName(activity);
        String originalUserAgent = webView.getSettings().getUserAgentString();
        webView.getSettings().setUserAgentString(userAgent + " AppChannel/" + CommonUtils.getApmChannelId() + " " + originalUserAgent);

        webSettings.setDefaultTextEncodingName("utf-8");
        // LOAD_NO_CACHE makes every load go to the network instead of using cached copies.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE); // 设置 缓存模式
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setTextSize(WebSettings.TextSize.NORMAL);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // 设置不允许访问文件
        webSettings.setAllowFileAccess(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }
        // Wide viewport and overview mode are applied only below Lollipop. From Lollipop on, the
        // mixed-content mode is set instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 仅以兼容模式处理不同模式的网络请求
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webSettings.setSafeBrowsingEnabled(false);
        }
        // Read once here so the client's onPageStarted can show it as a placeholder title.
        final String loading = activity.getResources().getString(StringRes.loading);
        webView.setWebViewClient(new WebViewClient() {
            // 网页加载完成后隐藏加载进度，并处理超时与加载失败

            @Override
            public void onPageFinished(WebView view, String pageUrl) {
                showLoading(false);
                if (firstPage) {
                    firstPageUrl = pageUrl;
                    firstPage = !firstPage;
                }
                if (!showingError) {
                    updateLoadState();
                }
                currentUrl = pageUrl;

                if (loadTimer != null) {
                    loadTimer.cancel();
                }
                if (!showBackBtn) {
                    actionBar.setEditMode(webView.canGoBack());
                }
                super.onPageFinished(view, pageUrl);
            }

            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            @Override
            public void onPageStarted(WebView view, String pageUrl, Bitmap favicon) {
                if (!updateTitle()) {
                    actionBar.setTitle(loading);
                }
                currentUrl = pageUrl;
                URI uri = null;
                try {
                    uri = new URI(pageUrl);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                // The host is lowercased before the suffix test. An unparsable URL, or one with no
                // host such as about:blank, falls to the branch that withdraws the bridge.
                if (uri != null && uri.getHost() != null
                        && uri.getHost().toLowerCase().endsWith(".189.cn")) {
                    // One bridge object is kept and re-added for every matching page, so its
                    // parsed share fields carry over between calls.
                    if (shareBridge == null) {
                        shareBridge = new JSAppShare(activity);
                    }
                    webView.addJavascriptInterface(shareBridge, "appShare");
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                        webView.removeJavascriptInterface("appShare");
                    }
                }
                super.onPageStarted(view, pageUrl, favicon);
                // Cancels any earlier countdown first, so a page started during another load gets
                // its own full timeout.
                if (loadTimer != null) {
                    loadTimer.cancel();
                }
                loadTimer = new Timer();
                TimerTask task = new TimerTask() {

                    @Override
                    public void run() {
                        timeoutHandler.sendEmptyMessage(-6);
                        loadTimer.cancel();
                    }
                };
                // The first run comes loadTimeout milliseconds after the start. run() sends the
                // timeout message and cancels the timer, so it fires only once.
                loadTimer.schedule(task, loadTimeout, 1);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                showLoading(false);
                loadFailed = true;
                webView.stopLoading();
                webView.clearView();
                if (loadTimer != null) {
                    loadTimer.cancel();
                }
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (TextUtils.isEmpty(url)) {
                    return super.shouldOverrideUrlLoading(view, url);
                }
                Matcher loadMatcher = Base64Util.URL_PATTERN.matcher(url);

                if (url.startsWith("wtai://wp/mc;")) {
                    // 电话 形如 wtai://wp/mc;号码
                    try {
                        Uri uri = Uri.parse("tel:"
                                + url.replaceFirst("wtai://wp/mc;", ""));
                        Intent it = new Intent(Intent.ACTION_DIAL, uri);
                        startActivity(it);
                        if (!updateTitle()) {
                            actionBar.setTitle(openedTip);
                        }
                    } catch (Exception e2) {
                        // Reached when startActivity throws, for example when no app handles the
                        // intent. The fixed title, or else the call-failed tip, is shown.
                        showLoading(false);
                        if (!updateTitle()) {
                            actionBar.setTitle(callFailTip);
                        }
                    }

                } else if (!loadMatcher.matches()) {
                    // 其他
                    try {
                        Uri uri = Uri.parse(url);
                        Intent it = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(it);
                        if (!updateTitle()) {
                            actionBar.setTitle(openedTip);
                        }
                    } catch (Exception e) {
                        showLoading(false);
                    }

                } else {
                    return super.shouldOverrideUrlLoading(view, url);
                }
                return true;
            }
        });

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                // Ignores downloads that arrive after the fragment is marked destroyed.
                if (destroyed) {
                    return;
                }
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // Downloads are not done in-app; the URL is handed to any activity that can view
                // it, and a toast is shown when none can.
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    CommonUtils.showLongToast(activity, openFailTip);
                }
                // When the download came from the first page that finished loading (compared
                // case-insensitively), the host activity is finished after the hand-off.
                if (firstPageUrl != null && currentUrl != null
                        && firstPageUrl.equalsIgnoreCase(currentUrl)) {
                    activity.finish();
                }
            }
        });
        webView.setWebChromeClient(new ChromeClient());
    }

    private void reloadPage() {
        if (webView != null) {
            webView.stopLoading();
            showingError = false;
            String curUrl = webView.getUrl();
            if (!TextUtils.isEmpty(curUrl) && curUrl.contains(url)) {
                webView.loadUrl(url);
            } else if (TextUtils.isEmpty(curUrl)){
                webView.loadUrl(url);
            } else {
                webView.reload();
            }
        }
    }

    /**
     * On failure it shows the error tip (unless a fixed title exists) and the error panel with the
     * feedback button hidden. Otherwise it hides the panel and shows the page title, overridden by
     * any fixed title. Either way loadFailed is reset and the timer cancelled, so each failure is
     * shown once.
     */
    private void updateLoadState() {
        if (loadFailed) {
            showingError = true;
            if (!updateTitle()) {
                actionBar.setTitle(errorTip);
            }
            errorView.setVisibility(View.VISIBLE);
            feedbackButton.setVisibility(View.GONE);
        } else {
            errorView.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(webView.getTitle())) {
                actionBar.setTitle(webView.getTitle());
            }
            updateTitle();
        }
        loadFailed = false;
        if (loadTimer != null) {
            loadTimer.cancel();
        }
    }

    /**
     * Returns whether the fixed title was applied. Callers use false to fall back to a status text
     * such as the loading, opened or error tip.
     */
    private boolean updateTitle() {
        boolean update = !com.fsck.k9.helper.StringHelper.isBlank(title);
        if (update) {
            actionBar.setTitle(title);
        }
        return update;
    }

    private ExecutorService mExecutor;
    /**
     * Synchronized so that concurrent first calls create a single one-thread pool; tasks submitted
     * to it run one at a time in order.
     */
    public synchronized Executor getExecutor() {
        if (mExecutor == null) {
            mExecutor = Executors.newFixedThreadPool(1);
        }
        return mExecutor;
    }

    /**
     * Returns true only when the WebView has no history, telling the caller to leave. Otherwise it
     * steps back one page and clears showingError so that page's load state can resolve.
     */
    public boolean handleBackPressed() {
        boolean exit = false;
        showingError = false;
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            exit = true;
        }
        return exit;
    }

    /**
     * Downloads an image into the app image directory, then registers it with the media store and
     * requests a media scan. SaveImageListener sets saving before execution, and onPostExecute
     * clears it at the end.
     */
    class SaveImageTask extends AutoCancelTask<Void, Void, Void> {
        private String imageUrl;
        private File imageFile;
        private boolean saving;

        public SaveImageTask(CancelRegistry registry, String url) {
            super(registry);
            imageUrl = url;
            // Runs on the calling thread. It creates the directory if it is missing and names the
            // file "img_cache_<current millis>.jpg".
            File fileDir = AppStorage.getImageDir();
            if (!fileDir.exists()) {
                fileDir.mkdirs();
            }
            String fileName = "img_cache_" + System.currentTimeMillis() + ".jpg";
            this.imageFile = new File(fileDir, fileName);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Passes 15 * 1024 * 1024 = 15,728,640 as the size argument to the downloader.
            new ThumbnailDownloader().downloadThumbnail(activity, imageUrl, imageFile, 15 * 1024 * 1024);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Skips the media-store work when the task was cancelled or the fragment is destroyed.
            if (isCancelled() || destroyed) {
                return;
            }

            try {
                MediaStore.Images.Media.insertImage(activity.getContentResolver(),
                        imageFile.getAbsolutePath(), imageFile.getName(), null);
                Uri uri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri = FileProvider.getUriForFile(activity,"com.cyrovio.mail189.fileprovider",imageFile);
                }else {
                    uri = Uri.fromFile(imageFile);
                }
                activity.sendBroadcast(new Intent(
                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));

                // Any exception from the insert, the Uri building or the broadcast shows the
                // save-error toast instead.
                CommonUtils.showShortToast(activity, activity.getResources().getString(
                        StringRes.save_sucess));
            } catch (Exception e) {
                CommonUtils.showShortToast(activity, activity.getResources().getString(
                        StringRes.save_error));
            }

            saving = false;
        }
    }

    /**
     * Listens on the local broadcast bus for the "err_code" action that carries share results.
     * createContentView registers it and onDestroy unregisters it.
     */
    public void registerShareReceiver(){
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("err_code");

        LocalBroadcastManager.getInstance(activity).registerReceiver(shareReceiver,intentFilter);
    }

    /**
     * The first parameter is stored under "account", which onCreate looks up as an account UUID.
     * An empty title is left out, so updateTitle returns false and page titles are used.
     */
    public static WebPageActivityFragment newInstance(String accountName, String url, boolean isShowBackBtn, String title, boolean isShowNavigationBar) {
        WebPageActivityFragment instance = new WebPageActivityFragment();
        Bundle bundle = new Bundle();
        bundle.putString("account", accountName);
        bundle.putString("url2beOpened", url);
        if(!TextUtils.isEmpty(title)) {
            bundle.putString("title", title);
        }
        bundle.putBoolean("isShowBackBtn", isShowBackBtn);
        bundle.putBoolean("isShowNavigationBar", isShowNavigationBar);
        instance.setArguments(bundle);
        return instance;
    }

    /**
     * Order matters here. The action bar is set up before it is used, strings are loaded before
     * initWebSettings installs the listeners that read them, and JSSDKManager is configured before
     * the settings. The bridges are added before loadUrl so the first page can reach them, and the
     * receiver is registered last.
     */
    @Override
    protected View createContentView(LayoutInflater inflater,
                                     ViewGroup container, Bundle savedInstanceState) {
        currentActivity = getActivity();
        View rootView = inflater.inflate(LayoutIds.common_webview, container, false);

        // The error panel starts hidden; updateLoadState is the only code that shows it.
        errorView = rootView.findViewById(IdRes.error_layout);
        errorView.setVisibility(View.GONE);
        ImageView imgView = (ImageView) rootView
                .findViewById(IdRes.error_icon);
        // This local TextView shadows the errorTip string field only inside this method.
        TextView errorTip = (TextView) rootView.findViewById(IdRes.error_tip);
        imgView.setImageResource(DrawableRes.no_response_on_the_web_web);
        errorTip.setText(getResources().getString(StringRes.webview_response_error));

        retryButton = (Button) rootView.findViewById(IdRes.error_retry);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                reloadPage();
            }
        });
        feedbackButton = (Button) rootView.findViewById(IdRes.wb_detection_feedback);
        feedbackButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Acts only for a non-empty URL that java.net.URL accepts. It opens the feedback
                // page with accountName when there is one, or else with the active calendar
                // account's email. When there is neither, nothing opens. A parse or launch
                // exception shows a toast.
                AppStatistic.trackEvent(activity, "Feedback");
                if (!TextUtils.isEmpty(url)) {
                    try {
                        new URL(url);
                        if (!TextUtils.isEmpty(accountName)) {
                            new PortalPageLauncher(activity, accountName, feedbackTag).openPage();
                        } else {
                            CalendarAccount account = CalendarManager.getInstance().getActiveAccount();
                            if (account != null) {
                                new PortalPageLauncher(activity, account.getAccountEmail(), feedbackTag).openPage();
                            }
                        }
                    } catch (Exception e) {
                        CommonUtils.showLongToast(activity, "无法获取相关检测配置信息");
                    }
                }
            }
        });
        setupActionBar(rootView);
        actionBar.setVisibility(showNavigationBar ? View.VISIBLE : View.GONE);
        if (!updateTitle()) {
            actionBar.setTitle(defaultTitle);
        }
        actionBar.setEditMode(showBackBtn);
        // Tapping the title steps back through page history. With no history it finishes the
        // activity, unless the host is MainFunctionActivity.
        actionBar.getEditTitleView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else if (!(activity instanceof MainFunctionActivity)) {
                    activity.finish();
                }
            }
        });
        // Adds a refresh icon to the action bar that runs the same reloadPage used by the retry
        // button.
        actionBar.addItem(new NavigationActionBar.ActionItem() {

            @Override
            public void onItemClick() {
                reloadPage();
            }

            @Override
            public int getIconResource() {
                return DrawableRes.common_refresh;
            }
        });
        initStrings();
        progressBar = (ProgressBar) rootView.findViewById(IdRes.progressbar_content);

        this.container = (FrameLayout) rootView
                .findViewById(IdRes.common_webview_container);
        webView = (DWebView) rootView.findViewById(IdRes.common_webview);
        // Registers the JS SDK against this WebView and action bar. The ImageAPI and SystemInfoAPI
        // handlers that onActivityResult answers come from these calls.
        JSSDKManager.config(webView);
        JSSDKManager.register(activity, webView, actionBar);
        webView.setVisibility(View.VISIBLE);
        initWebSettings();
        // Created here but exposed as "appShare" only by onPageStarted for matching hosts. The
        // three bridges below are added for every page.
        shareBridge = new JSAppShare(activity);
        payBridge = new JSAppPay();
        webView.addJavascriptInterface(payBridge, "JSKitOnClient");
        notificationBridge = new JSNotification();
        webView.addJavascriptInterface(notificationBridge,"appNotify");
        invoiceBridge = new JSAppInsertInvoiceToWXAuth();
        webView.addJavascriptInterface(invoiceBridge,"JSInsertInvoiceAuth");
        webView.loadUrl(this.url);
        // On a long press over an image, or an image inside a link, it offers a single save item.
        // The label depends on whether the image URL contains a fixed download path, but both
        // labels save the same way. Returning false lets the WebView's default long-press handling
        // continue.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                WebView.HitTestResult result = webView.getHitTestResult();
                if (null != result) {
                    Log.d("hong_test", "type : " + result.getType());
                    if (result.getType() == WebView.HitTestResult.IMAGE_TYPE ||
                            result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                        String url = result.getExtra();
                        Log.d("hong_test", "extra : " + url);
                        if (url != null && !url.equals("")){
                            ArrayList<String> content = new ArrayList<String>();
                            if (url.contains("webmail29.189.cn/tinyProject/download")){
                                content.add("保存发票");
                            }else {
                                content.add("保存图片");
                            }
                            showSaveDialog(url,content);
                        }

                    }
                }
                return false;
            }
        });
        registerShareReceiver();
        return rootView;
    }

    /**
     * Switches only between VISIBLE and GONE; a bar that is INVISIBLE is left as it is.
     */
    private void showLoading(boolean show) {
        if (show) {
            if (progressBar.getVisibility() == View.GONE) {
                progressBar.setVisibility(View.VISIBLE);
            }
        } else {
            if (progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SaveImageListener ignores the tapped position, so every item in the list saves the given
     * URL. Dismissing does nothing.
     */
    private void showSaveDialog(String url, ArrayList<String> content) {

        new CN21BottomListDialog.Builder(activity).
                setItems(content).
                setItemClickListener(new SaveImageListener(url)).
                setDismissListener(new CN21BottomListDialog.DismissListener() {
                    @Override
                    public void onCancel() {
                    }
                }).create();

    }

    /**
     * Bridge exposed as "appShare". shareWith stores the page's callback and argument on the
     * fragment for later results, parses the share JSON, then dispatches by channel and scene.
     */
    private class JSAppShare {
        private static final String SHARE_TITLE = "title";
        private static final String SHARE_DESCRIPTION = "description";
        private static final String SHARE_URL = "url";
        private static final String SHARE_SCENE = "scene";
        private String mTitle;
        private String mDescription;
        private String mUrl;
        private String mShareScene;
        private Context mContext;

        public JSAppShare(Context mContext) {
            this.mContext = mContext;
        }

        @JavascriptInterface
        public void shareWith(String shareChannel, String shareJson,
                              final String callback, String callbackArg) {
            WebPageActivityFragment.this.shareCallback = callback;
            WebPageActivityFragment.this.shareCallbackArg = Base64Util.decode(callbackArg,true);
            // 解析JSON
            try {
                // "title" is read with getString, which throws when the key is missing. The fields
                // after it are then not updated and keep values from the previous call on this
                // reused object.
                JSONObject jsonObject = new JSONObject(shareJson);
                mTitle = jsonObject.getString(SHARE_TITLE);
                mDescription = jsonObject.optString(SHARE_DESCRIPTION);
                mUrl = jsonObject.optString(SHARE_URL);
                mShareScene = jsonObject.optString(SHARE_SCENE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // With an empty url nothing is shared and no callback is made.
            if (!TextUtils.isEmpty(mUrl)) {
                if (shareChannel != null) {
                    // Each channel lazily creates its API object, then acts only when its app is
                    // installed. Scene friend shares with the last argument false, scene public
                    // with true, and a blank scene opens the generic ShareDialog. Any other scene
                    // reports failure. When the app is not installed no callback is made here.
                    if (shareChannel.equals(ShareDialog.SHARE_WECHAT)) {
                        if (wxApi == null) {
                            wxApi = WXAPIFactory.createWXAPI(mContext, wxAppId);
                            wxApi.registerApp(wxAppId);
                        }
                        if (WXShareHelper.checkWXInstalled(mContext, wxApi)) {
                            // 分享到微信好友
                            if (mShareScene.equals(ShareDialog.TYPE_FRIEND)) {
                                WebPageActivityFragment.shareScene = ShareDialog.TYPE_FRIEND;
                                WXShareHelper.shareWebpage(wxApi, mContext,
                                        mUrl, mDescription, mTitle, null,
                                        false);
                                // 分享到微信朋友圈
                            } else if (mShareScene.equals(ShareDialog.TYPE_PUBLIC)) {
                                WebPageActivityFragment.shareScene = ShareDialog.TYPE_PUBLIC;
                                WXShareHelper.shareWebpage(wxApi, mContext,
                                        mUrl, mDescription, mTitle, null,
                                        true);
                            } else if (mShareScene.trim().equals("")) {
                                // The dialog is passed 4 and a per-channel value: 3 here, 6 for
                                // QQ, 4 for Yixin and 5 when no channel is given.
                                ShareDialog.showShareDialog(activity, mUrl,
                                        mDescription, mTitle, mShareScene, 4,
                                        3);
                            } else {
                                notifyShareFailed();
                            }
                        }
                    } else if (shareChannel.equals(ShareDialog.SHARE_QQ)) {
                        if (tencentApi == null) {
                            tencentApi = Tencent.createInstance(qqAppId, mContext);
                        }
                        if (QqShareHelper.ensureQqInstalled(mContext, tencentApi)) {
                            if (mShareScene.equals(ShareDialog.TYPE_FRIEND)) {
                                WebPageActivityFragment.shareScene = ShareDialog.TYPE_FRIEND;
                                QqShareHelper.shareWebPage(tencentApi, activity, mUrl,
                                        mDescription, mTitle, null, false);
                            } else if (mShareScene.equals(ShareDialog.TYPE_PUBLIC)) {
                                WebPageActivityFragment.shareScene = ShareDialog.TYPE_PUBLIC;
                                QqShareHelper.shareWebPage(tencentApi, activity, mUrl,
                                        mDescription, mTitle, null, true);
                            } else if (mShareScene.trim().equals("")) {
                                ShareDialog.showShareDialog(activity, mUrl,
                                        mDescription, mTitle, mShareScene, 4,
                                        6);
                            } else {
                                notifyShareFailed();
                            }
                        }
                    } else if (shareChannel.equals(ShareDialog.SHARE_YIXIN)) {
                        if (yxApi == null) {
                            yxApi = YXAPIFactory.createYXAPI(mContext, yxAppId);
                            yxApi.registerApp();
                        }
                        if (YXShareHelper.checkYXInstalled(mContext, yxApi)) {
                            if (mShareScene.equals(ShareDialog.TYPE_FRIEND)) {
                                WebPageActivityFragment.shareScene = ShareDialog.TYPE_FRIEND;
                                YXShareHelper.shareWebpage(yxApi, mContext,
                                        mUrl, mDescription, mTitle, null, false);
                            } else if (mShareScene.equals(ShareDialog.TYPE_PUBLIC)) {
                                WebPageActivityFragment.shareScene = ShareDialog.TYPE_PUBLIC;
                                YXShareHelper.shareWebpage(yxApi, mContext,
                                        mUrl, mDescription, mTitle, null, true);
                            } else if (mShareScene.trim().equals("")) {
                                ShareDialog.showShareDialog(activity, mUrl,
                                        mDescription, mTitle, mShareScene, 4,
                                        4);
                            } else {
                                notifyShareFailed();
                            }
                        }
                    } else if (shareChannel.trim().equals("")) {
                        if (mShareScene.equals(ShareDialog.TYPE_FRIEND)
                                || mShareScene.equals(ShareDialog.TYPE_PUBLIC)
                                || mShareScene.trim().equals("")) {
                            // 未指定分享平台，弹出通用分享
                            ShareDialog.showShareDialog(activity, mUrl,
                                    mDescription, mTitle, mShareScene, 4,
                                    5);
                        } else {
                            notifyShareFailed();
                        }
                    } else {
                        // Unknown channel names and a null channel both report failure through the
                        // page callback.
                        notifyShareFailed();
                    }
                } else {
                    notifyShareFailed();
                }

            }
        }
    }

    /**
     * Delivers share results to the page. Codes are remapped: -4→-2, -3→-1, -2→1, -1→-4, 0→0,
     * 1→-3, and any other value passes through unchanged. For example -2 reaches the page as 1. A
     * missing error extra reads as 0.
     */
    private BroadcastReceiver shareReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("err_code")) {
                int errorCode = intent.getIntExtra(ShareDialog.ERR_NUMBER, 0);
                String channel = intent.getStringExtra("client");
                // 将分享回调的错误码转换为页面使用的错误码，其余值原样返回
                switch (errorCode) {
                    case -4:
                        errorCode = -2;
                        break;
                    case -3:
                        errorCode = -1;
                        break;
                    case -2:
                        errorCode = 1;
                        break;
                    case -1:
                        errorCode = -4;
                        break;
                    case 0:
                        errorCode = 0;
                        break;
                    case 1:
                        errorCode = -3;
                        break;
                }
                // Any non-zero result drops the channel and clears the static scene, so only a
                // success reports where the share went.
                if (errorCode != 0) {
                    channel = null;
                    shareScene = null;
                }
                Gson jp = new Gson();
                ShareResult shareResult = new ShareResult(errorCode, channel,
                        shareScene);
                String mShareResultJson = jp.toJson(shareResult);
                // LocalBroadcastManager delivers on the main thread, so the WebView is called
                // directly here without posting.
                webView.loadUrl("javascript:"+shareCallback+"(" + mShareResultJson + ",\"" + shareCallbackArg
                        + "\")");
            }

        }
    };

    private class SaveImageListener implements CN21BottomListDialog.ItemClickListener {
        private String url;
        public SaveImageListener(String url) {
            this.url = url;
        }
        @Override
        public void onItemClick2(int position) {
            // Starts a new task only when none exists or the last one has finished. Setting saving
            // before execution keeps a second tap from starting a parallel save. The host's loader
            // serves as the cancel registry, and the app's default executor runs the task.
            if (saveImageTask == null || !saveImageTask.saving) {
                AppStatistic.trackEvent(activity, "BrowserLongPressSave");
                saveImageTask = new SaveImageTask(((K9Activity)getActivity()).getLoader(), url);
                saveImageTask.saving = true;
                saveImageTask.executeOnExecutor(((Mail189App) K9.app).getDefaultExecutor());
            }
        }
    }

    /**
     * Bridge exposed as "JSKitOnClient". Only the exact type "alipay" is supported; other types
     * return false or are ignored without any callback.
     */
    private class JSAppPay {
        @JavascriptInterface
        public boolean containsPayType(String type) {
            return type != null && type.equals("alipay");
        }

        @JavascriptInterface
        public void pay(String type, String url) {
            if (type != null && type.equals("alipay")) {
                new AlipayTask(getTaskManager(), url).executeOnExecutor(((Mail189App) K9.app).getDefaultExecutor(), (Void[])null);
            }
        }
    }

    /**
     * Runs PayTask.payV2 on a background thread with the page-supplied string and true. The
     * returned map is wrapped in PayResult and passed as JSON to the page's global onPayCallback
     * function. Nothing is reported when the task was cancelled or the fragment destroyed.
     */
    class AlipayTask extends AutoCancelTask<Void, Void, Object> {
        private String payUrl;
        public AlipayTask(CancelRegistry info, String url) {
            super(info);
            this.payUrl = url;
        }
        @Override
        protected Object doInBackground(Void... params) {
            PayTask task = new PayTask(activity);
            // 调用支付接口，获取支付结果
            Map<String, String> result = task.payV2(this.payUrl, true);
            return result;
        }
        @Override
        protected void onPostExecute(Object result) {
            if (isCancelled() || destroyed) {
                return;
            }
            @SuppressWarnings("unchecked")
            PayResult payResult = new PayResult((Map<String, String>)result);
            String json = new Gson().toJson(payResult);
            webView.loadUrl("javascript:onPayCallback("+json+")");
        }
    }

    /**
     * Bridge exposed as "appNotify". isNotifyOpen answers 0 when posting notifications is allowed
     * and 1 when not. It posts to the WebView 100 ms later because the bridge call arrives off the
     * UI thread.
     */
    private class JSNotification{
        @JavascriptInterface
        public void isNotifyOpen(final String callback) {
            boolean enable = CommonUtils
                .isPostNotificationAllowed(activity);
            final int settiongStatus = enable?0:1;

            webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("javascript:"+callback+"("+settiongStatus+")");
                }
            },100);

        }

        @JavascriptInterface
        public void openNotifySet() {
            CommonUtils.openNotificationSettings(activity);
        }
    }

    /**
     * Bridge exposed as "JSInsertInvoiceAuth". Both arguments must be non-empty and card_list must
     * pass CommonUtils.isUrl, otherwise a toast is shown. With no active network, a different
     * toast is shown.
     */
    private class JSAppInsertInvoiceToWXAuth{
        @JavascriptInterface
        public void insertInvoiceToWXAuth(String card_list, String callBack){
            boolean authParamIsEmpty = TextUtils.isEmpty(card_list)
                    || TextUtils.isEmpty(callBack);
            boolean isUrl = !authParamIsEmpty && CommonUtils.isUrl(card_list);
            if (authParamIsEmpty || !isUrl) {
                CommonUtils.showShortToast(activity, activity.getResources().getString(
                        StringRes.error_auth_param));
                return;
            }

            if (CommonUtils.getActiveConnectedNetwork(activity) == null) {
                CommonUtils.showShortToast(activity,
                        getString(StringRes.cannot_connect_network));
            } else {
                // The callback name is stored before the install check. Only the installed path
                // sets resumeInvoice, though, so onResume calls it only after the external page
                // was opened.
                resumeCallback = callBack;
                if(wxApi ==null)
                {
                    wxApi = WXAPIFactory.createWXAPI(activity, activity.getResources().getString(StringRes.wechat_account_id));
                    wxApi.registerApp(activity.getResources().getString(StringRes.wechat_account_id));
                }
                if (!wxApi.isWXAppInstalled()){
                    CommonUtils.showShortToast(activity,activity
                        .getResources().getString(StringRes.no_wechat));
                }else {
                    // Requests a "card" sync for the current account, arms the resume callback and
                    // then opens card_list through WXShareHelper.openWebview.
                    Account tempAccount = AccountUtils.getCurrentAccount(K9.app);
                    Mail189App.cloudManager.requestSync(tempAccount,"card");
                    resumeInvoice = true;
                    WXShareHelper.openWebview(wxApi,card_list);
                }
            }
        }
    }

}
