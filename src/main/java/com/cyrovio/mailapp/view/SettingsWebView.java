/*
 * Configures a JavaScript-bridge WebView for settings pages. Setup registers it with JSSDKManager,
 * sets scrollbars and a custom user agent, enables JavaScript and DOM storage, disables caching,
 * zoom and file access, and picks a layout algorithm from K9 settings. Its client logs page
 * events, can send navigations to WebLinkHelper instead of loading them, and reports legacy-style
 * load errors to an ErrorListener. openUrl builds the address and loads it.
 */
package com.cyrovio.mailapp.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cn21.android.utils.CommonUtils;
import com.cn21.okjsbridge.DWebView;
import com.cyrovio.mailapp.AppFlavor;
import com.cyrovio.mailapp.image.WebLinkHelper;
import com.cyrovio.mailapp.jssdkapi.JSSDKManager;
import com.fsck.k9.Account;
import com.fsck.k9.K9;

/**
 * 设置界面的webView
 */
public class SettingsWebView extends DWebView {
    /**
     * Always this instance; passed to JSSDKManager and used by openUrl to load.
     */
    private DWebView self;
    private Context context;

    private ErrorListener errorListener;
    /**
     * True by default, so links load inside the view unless setOpenInside(false) is called.
     */
    private boolean openInside = true;

    public SettingsWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public SettingsWebView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    private void init(){
        self = this;
        JSSDKManager.config(self);
        JSSDKManager.register(context, self, null);
        setVerticalScrollBarEnabled(true);
        setVerticalScrollbarOverlay(true);

        setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        setHorizontalScrollBarEnabled(true);
        setHorizontalScrollbarOverlay(true);
        setFocusable(false);
        WebSettings webSettings = this.getSettings();

        // Built as a flavor-specific app name, "/" and the version name, then " AppChannel/" and
        // the channel id and a space, followed by the platform's default user agent.
        String userAgent = (AppFlavor.isMail189() ? "Mail189App" : "Mail21cnApp") + "/" + CommonUtils.getVersionName(context);
        userAgent += " AppChannel/" + CommonUtils.getApmChannelId() + " ";
        userAgent += getSettings().getUserAgentString();
        webSettings.setUserAgentString(userAgent);

        // The mixed-content and safe-browsing settings only exist from API 21 and API 26.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            webSettings.setSafeBrowsingEnabled(false);
        }

        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setSupportZoom(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setTextSize(WebSettings.TextSize.NORMAL);
        webSettings.setAllowFileAccess(false);
        // These per-URL file access flags only exist from API 16.
        if (Build.VERSION.SDK_INT >= 16) {
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }

        // SINGLE_COLUMN is used only when K9.useSingleColumnLayout() is true, and NARROW_COLUMNS otherwise.
        if(Integer.parseInt(android.os.Build.VERSION.SDK) > 7 && K9.useSingleColumnLayout()){
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        } else {
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        }

        this.setWebViewClient(new SettingsWebViewClient());
    }

    private class SettingsWebViewClient extends WebViewClient{

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Log.d("vip_test", "onPageFinished");
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Log.d("vip_test", "onPageStarted");
        }

        /**
         * Only logs; the platform's default implementation, reached through super, passes
         * main-frame errors on to the older overload below.
         */
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            Log.d("vip_test", "onReceivedError : WebResourceRequest");
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d("vip_test", "shouldOverrideUrlLoading : " + url);
            Log.d("vip_test", "mOpenInside : " + openInside);
            // With openInside false, every navigation is handed to WebLinkHelper with no account
            // and the WebView does not load it.
            if (!openInside) {
                WebLinkHelper.openWithAccount(context, url, (Account) null);
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Log.d("vip_test", "onReceivedError");
            // The older overload is the only path that notifies errorListener.
            if (errorListener != null) {
                errorListener.onError(SettingsWebView.this);
            }
        }
    }

    public void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public void setOpenInside(boolean openInside) {
        this.openInside = openInside;
    }

    /**
     * Normally loads the login-token form of url; when isVipUrl is true, the address is instead
     * url plus "?p=" and the built parameter, so the token form is not used.
     */
    public void openUrl(Account account, String url, boolean isVipUrl) {
        String openUrl = WebLinkHelper.appendLoginToken(context, url, account);
        if (isVipUrl) {
            openUrl = url + "?p=" + WebLinkHelper.buildVipParam(account);
        }
        Log.d("vip_test", "isVipUrl : " + isVipUrl);

        self.loadUrl(openUrl);
    }

    public static interface ErrorListener{
        public void onError(WebView webView);
    }
}
