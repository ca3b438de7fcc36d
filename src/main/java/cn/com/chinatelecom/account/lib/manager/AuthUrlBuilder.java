/*
 * Chooses and builds the sign-in page address from the login base URL, adding the account fields
 * only for a repeat sign-in.
 */
package cn.com.chinatelecom.account.lib.manager;

import android.net.Uri;
import android.text.TextUtils;

import cn.com.chinatelecom.account.lib.config.UrlConfig;

public class AuthUrlBuilder {

    /**
     * The sign-in page: login.html for signing in again to a known account (tokenAccount),
     * auto_login.html (one-step sign-in first) otherwise.
     */
    public static String buildAuthUrl(String loginMode, String tokenOpenid, String tokenAccount, boolean modifyAccount) {
        // Both the account and its openId are needed: with tokenAccount "abc" and tokenOpenid
        // null, auto_login.html is used and modifyAccount is not sent.
        boolean again = !TextUtils.isEmpty(tokenAccount) && !TextUtils.isEmpty(tokenOpenid);
        Uri.Builder b = Uri.parse(UrlConfig.getLoginBaseUrl() + (again ? "login.html" : "auto_login.html")).buildUpon()
                .appendQueryParameter("loginMode", loginMode == null ? "" : loginMode);
        if (again) {
            b.appendQueryParameter("tokenAccount", tokenAccount).appendQueryParameter("tokenOpenid", tokenOpenid)
                    .appendQueryParameter("modifyAccount", String.valueOf(modifyAccount));
        }
        return b.build().toString();
    }
}
