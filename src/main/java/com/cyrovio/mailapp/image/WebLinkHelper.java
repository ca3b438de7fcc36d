/*
 * Opens in-app web pages and builds the encrypted account parameter that some links carry.
 * openUrlByType decides by link type whether to add that parameter, and appendLoginToken decides
 * by whether the url's host is in WhitelistHostTask's list. withParam attaches the parameter with
 * "?" or "&". The build methods assemble a query from the account's email local part, plus a token
 * from AccountUtils in most of them, and pass it through Crypto.encrypt. loadImage loads an image
 * into an ImageView with Glide and does not use the other methods.
 */
package com.cyrovio.mailapp.image;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import app.calendar.cache.DateUtils;

import app.calendar.util.Crypto;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.StringSignature;
import com.cn21.android.sharabletask.WhitelistHostTask;
import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mailapp.activity.WebPageActivity;
import com.fsck.k9.Account;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

public class WebLinkHelper {

    /**
     * Type picks what is appended to url: 0 and unknown types open it as is, 1 adds the part of
     * account.getEmail() before "@", 2 to 5 add an encrypted p value. Any exception, including a null
     * account for types 2 to 5, ends in the toast instead of a crash.
     */
    public static void openUrlByType(Context context, int type, String url, Account account) {
        try {
            if (type == 0) {
                WebPageActivity.start(context, url, true);
            } else if (type == 1) {
                // Type 1 does nothing when the account or its email is missing or has no "@": no
                // page opens and no toast shows.
                if (account != null && !TextUtils.isEmpty(account.getEmail()) && account.getEmail().contains("@")) {
                    WebPageActivity.startWithAccount(context, account.getUuid(), withParam(url, "account=" + account.getEmail().substring(0, account.getEmail().indexOf("@"))), true);
                }
            } else if (type == 2) {
                WebPageActivity.startWithAccount(context, account.getUuid(), withParam(url, "p=" + buildAccountParam(account)),true);
            } else if (type == 3) {
                WebPageActivity.startWithAccount(context, account.getUuid(), withParam(url, "p=" + buildEncryptedParam(account)),true);
            } else if (type == 4) {
                WebPageActivity.startWithAccount(context, account.getUuid(), withParam(url, "p=" + buildRedirectParam(account, "act")), true);
            } else if (type == 5) {
                WebPageActivity.startWithAccount(context, account.getUuid(), withParam(url, "p=" + buildRedirectParam(account, "bill")), true);
            } else {
                WebPageActivity.start(context, url, true);
            }
        } catch (Exception e) {
            CommonUtils.showShortToast(context, "链接异常，请稍后再试");
        }
    }


    /** Appends param with "&" when url already has a query, else with "?". */
    private static String withParam(String url, String param) {
        // For example, "x?a=1" with "p=v" gives "x?a=1&p=v", while "x" with "p=v" gives "x?p=v".
        return url + (url.contains("?") ? "&" : "?") + param;
    }

    /**
     * 链接域名在白名单中时附加加密的账号参数
     */
    public static String appendLoginToken(Context gCtx, String url, Account account) {
        // A null account falls back to AccountUtils.getCurrentAccount. If that is also null, the
        // url comes back unchanged.
        if (account==null) {
            account = AccountUtils.getCurrentAccount(gCtx);
        }
        if (account  == null) {
            return url;
        }

        // Empty urls, and urls containing the text p=" with a quote character, are returned
        // unchanged.
        if (!TextUtils.isEmpty(url) && !url.contains("p=\"")) {
            URI uri = null;
            String host="";
            try {
                uri = new URI(url);
                host = uri.getHost();
            } catch (URISyntaxException e) {
                e.printStackTrace();
                return url;
            }

            ArrayList<String> whiteHosts = WhitelistHostTask.getWhiteHosts();

            if (whiteHosts == null || whiteHosts.size() == 0) {
                return url;
            }
            // The host must equal a whitelist entry exactly, so a subdomain of a listed host does
            // not match. A url without a host gives null, which equals no entry.
            for (String whiteHost : whiteHosts) {
                if (whiteHost.equals(host)) {
                    return withParam(url, "p="+buildEncryptedParam(account));
                }
            }
        }
        return url;
    }


    /**
     * The query is account=<part of the email before the fixed domain
     * suffix>&token=<AccountUtils.getWgtkToken>. An email without that suffix makes substring
     * throw. This method catches it and returns "", so a whitelisted link then gets an empty p
     * value.
     */
    public static String buildEncryptedParam(Account account) {
        if (account  == null) {
            return "";
        }
        String query = "";
        try {
            query = "account="+account.getEmail().substring(0,account.getEmail().indexOf("@189.cn"))+"&token="+ AccountUtils.getWgtkToken(account);
            return Crypto.encrypt("PLACEHOLDER_ENCRYPTION_KEY".getBytes(), query);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * A null account still gets the current account's parameter from appendLoginToken, but "" is
     * passed in place of account.getUuid().
     */
    public static void openWithAccount(Context gCtx, String url, Account account){
        url = appendLoginToken(gCtx, url, account);
        WebPageActivity.startWithAccount(gCtx, account!=null?account.getUuid():"", url, true);
    }

    /**
     * Builds the same query as buildEncryptedParam and adds atExp=3600000 and clientType=1. It has
     * no try, so an email lacking the suffix throws to the caller instead of giving "".
     */
    public static String buildVipParam (Account account) {
        if (account  == null) {
            return "";
        }
        String query = "account="+account.getEmail().substring(0,account.getEmail().indexOf("@189.cn"))+"&token="+ AccountUtils.getWgtkToken(account)+"&atExp="+"3600000"+"&clientType=1";
        return Crypto.encrypt("PLACEHOLDER_ENCRYPTION_KEY".getBytes(), query);
    }

    public static void openWithAccountForResult(Activity activity, String url, Account account, int requestCode) {
        url = appendLoginToken(activity, url, account);
        WebPageActivity.startForResultWithAccount(activity, account!=null?account.getUuid():"", url, true,requestCode);
    }


    /**
     * Adds redirectPage=type; openUrlByType passes "act" for type 4 and "bill" for type 5.
     * Exceptions reach the caller, where openUrlByType turns them into its toast.
     */
    public static String buildRedirectParam(Account account, String type) {
        if (account  == null) {
            return "";
        }
        String query = "account="+account.getEmail().substring(0,account.getEmail().indexOf("@189.cn"))+"&token="+ AccountUtils.getWgtkToken(account)+"&redirectPage="+type;
        return Crypto.encrypt("PLACEHOLDER_ENCRYPTION_KEY".getBytes(), query);
    }




    /**
     * Cuts at the first "@" rather than a fixed suffix and adds no token. An email with no "@"
     * makes substring throw, which ends in openUrlByType's toast.
     */
    private static String buildAccountParam(Account account) {
        if (account  == null) {
            return "";
        }
        String query = "account="+account.getEmail().substring(0,account.getEmail().indexOf("@"));
        return Crypto.encrypt("PLACEHOLDER_ENCRYPTION_KEY".getBytes(), query);
    }


    public static void loadImage(Activity activity, String url, ImageView imageView) {
        // Nothing is loaded for an empty url or a null view. Exceptions from Glide are printed and
        // swallowed.
        if(TextUtils.isEmpty(url) || null==imageView){
            return;
        }
        try{
            //缓存以天为单位
            int julian = (int)DateUtils.toJulianDay(System.currentTimeMillis());

            DrawableTypeRequest<String> requestbuilder = Glide.with(activity)
                    .load(url);

            requestbuilder.diskCacheStrategy(DiskCacheStrategy.SOURCE);
            // Glide treats a different signature as a different cache key. When the value from
            // DateUtils.toJulianDay changes, the image is fetched again instead of reusing the
            // original kept on disk under DiskCacheStrategy.SOURCE.
            requestbuilder.signature(new StringSignature("" + julian));
            requestbuilder.into(imageView);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
