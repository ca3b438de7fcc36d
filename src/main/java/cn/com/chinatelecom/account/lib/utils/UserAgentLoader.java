package cn.com.chinatelecom.account.lib.utils;

import android.content.Context;
import android.webkit.WebView;

/** Reads the web view's user agent on the main thread into DeviceInfoUtil's cache. */
class UserAgentLoader implements Runnable {

    private final Context context;

    UserAgentLoader(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        try {
            DeviceInfoUtil.userAgent = new WebView(context).getSettings().getUserAgentString();
        } catch (Exception e) {
            Logger.w("UserAgentLoader", "user agent", e);
        }
    }
}
