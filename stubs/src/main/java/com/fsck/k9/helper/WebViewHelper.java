// Replacement of the mail engine's WebViewHelper, written from the app's calls.
package com.fsck.k9.helper;

import android.app.Activity;
import android.webkit.CookieManager;

public class WebViewHelper {
    /** Prepares web views of the activity: cookies are accepted. */
    public static void init(Activity activity) { CookieManager.getInstance().setAcceptCookie(true); }
}
