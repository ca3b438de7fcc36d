package cn.com.chinatelecom.account.lib.app.utils;

import android.content.Context;
import android.webkit.WebView;

import cn.com.chinatelecom.account.lib.utils.AuthActivityUtils;

public class WebViewUtil {

    /** Runs the script in webView on the main thread after delay ms. */
    public static void evaluateJsDelayed(Context context, String js, WebView webView, long delay) {
        AuthActivityUtils.jsCallBack(context, js, webView, delay);
    }
}
