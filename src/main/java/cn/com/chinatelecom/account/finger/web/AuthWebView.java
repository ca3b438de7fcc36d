/*
 * Sets up the WebView that shows the fingerprint pages. init turns on scripts and DOM storage,
 * fixes text zoom at 100%, blocks mixed content where the platform allows it, adds the device
 * parameters to the user agent and removes three named script bridges.
 */
package cn.com.chinatelecom.account.finger.web;

import android.content.Context;
import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

import cn.com.chinatelecom.account.lib.codec.DeviceParamsLoader;
import cn.com.chinatelecom.account.lib.utils.AuthActivityUtils;

/** The web view of the fingerprint pages. */
public class AuthWebView extends WebView {

    public AuthWebView(Context context) {
        super(context);
    }

    /** Scripts and storage on, text at 100%, the device parameters in the user agent. */
    public void init() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setTextZoom(100);
        // setMixedContentMode exists only from API 21. With it set, pages loaded over https cannot
        // load any http resources.
        if (Build.VERSION.SDK_INT >= 21) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        // The parameters go after the platform's own user agent string, so that string is kept as
        // it is.
        settings.setUserAgentString(settings.getUserAgentString()
                + AuthActivityUtils.getUserAgentStringParams(DeviceParamsLoader.getDeviceParams(getContext())));
        // Removing these names means the loaded pages' scripts cannot reach any objects the
        // platform registered under them.
        removeJavascriptInterface("searchBoxJavaBridge_");
        removeJavascriptInterface("accessibility");
        removeJavascriptInterface("accessibilityTraversal");
    }
}
