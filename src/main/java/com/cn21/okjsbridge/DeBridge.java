// The app's JS bridge (the object a page sees as window.DEBridge), written from the app's calls.
package com.cn21.okjsbridge;

import android.webkit.JavascriptInterface;

public class DeBridge {
    private final DWebView webView;

    public DeBridge(DWebView webView) {
        this.webView = webView;
    }

    /**
     * The page calls DEBridge.call("Namespace.method", JSON argument, name of its callback
     * function); the answer reaches the callback. Returns whether the call was accepted.
     */
    @JavascriptInterface
    public boolean call(String method, String args, String callback) {
        return webView.dispatch(method, args, callback);
    }
}
