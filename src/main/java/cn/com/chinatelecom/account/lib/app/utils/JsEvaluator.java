package cn.com.chinatelecom.account.lib.app.utils;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebView;

import cn.com.chinatelecom.account.lib.base.response.AuthResponse;
import cn.com.chinatelecom.account.lib.utils.AuthActivityUtils;

import org.json.JSONObject;

/** Script calls and sign-in results of the fingerprint pages; see AuthActivityUtils. */
public class JsEvaluator {

    /** Loads url (a page or "javascript:...") in webView on the main thread after delay ms. */
    public static void loadUrl(Context context, String url, WebView webView, long delay) {
        AuthActivityUtils.jsCallBack(context, url, webView, delay);
    }

    /** The server's signed sign-in result, opened with key; null if it does not check out. */
    public static JSONObject decryptJson(String info, String key) {
        return AuthActivityUtils.parseDataString(info, key);
    }

    public static AuthResponse parseResponse(JSONObject data) {
        return data == null ? null : (AuthResponse) new AuthResponse().parse(data);
    }

    public static boolean isSameAccount(String openId, String otherOpenId) {
        return !TextUtils.isEmpty(openId) && openId.equals(otherOpenId);
    }
}
