/*
 * Hosts the authentication web page inside a RelativeLayout, together with a thin progress bar and
 * a loading overlay. The constructor only stores its arguments; initView builds everything and
 * must run after the container has a ViewGroup parent, because the progress bar is added to that
 * parent rather than to this container. initView creates the progress bar before the view client,
 * since the client reads it through getProgressBar() in its constructor. Until initView runs,
 * every getter returns null.
 */
package cn.com.chinatelecom.account.finger.web;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import app.res.finger.ids.Drawables;
import app.res.finger.ids.Layouts;
import cn.com.chinatelecom.account.finger.h5api.JSKitOnClientFinger;
import cn.com.chinatelecom.account.finger.manager.FingerManager;
import cn.com.chinatelecom.account.finger.manager.FingerWebPageManager;
import cn.com.chinatelecom.account.lib.base.entities.AuthResultModel;

/**
 * 认证页面和加载动画的容器，用于加载H5
 */
public class AuthWebContainer extends RelativeLayout {
    private Context context;
    private AuthWebView webView;
    private ProgressChromeClient chromeClient;
    private AuthWebViewClient viewClient;
    private ProgressBar progressBar;
    private FingerManager session;
    private AuthResultModel authResult;
    private FingerWebPageManager callback;
    private RelativeLayout loadingLayout;
    private boolean fingerEnabled = false;

    public AuthWebContainer(Context context,boolean fingerEnabled, FingerManager session, AuthResultModel authResult) {
        super(context);
        this.context = context;
        this.fingerEnabled = fingerEnabled;
        this.session = session;
        this.authResult = authResult;
    }

    /**
     * The container must already be attached: getParent() is cast to ViewGroup, so a missing or
     * non-ViewGroup parent throws here.
     */
    public void initView(FingerWebPageManager callback) {
        this.callback = callback;
        // The horizontal style with indeterminate off lets ProgressChromeClient set real
        // percentages, for example 45 out of the default maximum of 100.
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setIndeterminate(false);
        progressBar.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        progressBar.setProgressDrawable(getResources().getDrawable(Drawables.progressDrawable));
        // The height of 7 is in pixels, so the bar's thickness varies with screen density.
        progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 7));

        ((ViewGroup) (getParent())).addView(progressBar);
        webView = new AuthWebView(context);
        webView.init();
        webView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A colour of 0 is fully transparent, so the container's own background shows until the
        // page loads.
        webView.setBackgroundColor(0);
        webView.setVerticalScrollBarEnabled(false);
        // 设置加载进度订阅类
        this.chromeClient = new ProgressChromeClient((Activity) context, progressBar);
        // This must come after the progress bar is created, because AuthWebViewClient stores
        // getProgressBar() once in its constructor.
        this.viewClient = new AuthWebViewClient(context, this.callback, this);
        JSKitOnClientFinger jsKitOnClientFinger = new JSKitOnClientFinger(context, this.callback, webView,fingerEnabled,session,authResult);
        // 设置WebView参数
        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(viewClient);
        // 添加指纹sdk事件监听
        webView.addJavascriptInterface(jsKitOnClientFinger, "JSKitOnClient");
        addView(webView);
        // The layout is inflated with no root, so it has no layout params of its own; they are set
        // on the next line.
        loadingLayout = (RelativeLayout) LayoutInflater.from(context).inflate(Layouts.loadingLayout, null);
        loadingLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // It is added after the web view, so it is drawn on top of it.
        addView(loadingLayout);
    }

    /**
     * 获取webview的加载进度订阅类
     */
    public ProgressChromeClient getAuthWebChromeClient() {
        return chromeClient;
    }

    /**
     * 获取webview view
     */
    public AuthWebView getAuthWebView() {
        return webView;
    }

    /**
     * 获取webview pageclient
     */
    public AuthWebViewClient getAuthWebViewClient() {
        return viewClient;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public RelativeLayout getRl_loading() {
        return loadingLayout;
    }
}
