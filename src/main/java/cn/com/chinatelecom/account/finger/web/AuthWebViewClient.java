/*
 * Reacts to page events for the authentication WebView. Each page start and each overridden
 * navigation is reported to the FingerWebPageManager. When a page finishes, the progress bar is
 * hidden and the container turns white. Load and SSL errors are redirected to FingerAuthHelper's
 * error page.
 */
package cn.com.chinatelecom.account.finger.web;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import cn.com.chinatelecom.account.finger.manager.FingerWebPageManager;
import cn.com.chinatelecom.account.finger.utils.FingerAuthHelper;

/**
 * 认证页WebView回调
 */
public class AuthWebViewClient extends WebViewClient {
    private final static String TAG = AuthWebViewClient.class
            .getCanonicalName();
    private ProgressBar progressBar;
    private AuthWebContainer container;
    private Context context;
    private FingerWebPageManager callback;

    public AuthWebViewClient(Context context, FingerWebPageManager callback,
                             AuthWebContainer container) {
        this.context = context;
        this.callback = callback;
        this.container = container;
        // Captured only once, so the container must have created its bar before this client is
        // built; otherwise this stays null and onPageFinished skips it.
        this.progressBar = this.container.getProgressBar();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        // The container stays transparent until the first page finishes, then it turns white.
        this.container.setBackgroundColor(Color.WHITE);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // A link followed in the page is usually reported twice: first by shouldOverrideUrlLoading
        // and again here when it starts.
        callback.onUrlLoading(url);
        super.onPageStarted(view, url, favicon);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request,
                                WebResourceError error) {
        // No error page is shown here; the framework's default forwards main-frame errors to the
        // older overload below, which shows it.
        super.onReceivedError(view, request, error);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode,
                                String description, String failingUrl) {
        FingerAuthHelper.loadErrorPage(view, context);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                   SslError error) {
        // Any certificate problem replaces the page with the local error page.
        FingerAuthHelper.loadErrorPage(view, context);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        callback.onUrlLoading(url);
        // Every navigation is loaded in this same WebView, and returning true stops the system
        // from handling it.
        view.loadUrl(url);
        return true;
    }

}
