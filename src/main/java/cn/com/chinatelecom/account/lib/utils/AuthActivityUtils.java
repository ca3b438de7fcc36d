package cn.com.chinatelecom.account.lib.utils;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.WebView;

import cn.com.chinatelecom.account.lib.model.AuthResultBean;
import cn.com.chinatelecom.account.lib.model.CodeResultModel;
import cn.com.chinatelecom.account.lib.mulutils.MULUtils;
import cn.com.chinatelecom.account.lib.mulutils.StringUtil;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** Helpers of the sign-in page: its script calls, its data and the server's signed results. */
public class AuthActivityUtils {

    /** " CtaSdk(k1=v1;k2=v2)": the device parameters the pages read from the user agent. */
    public static String getUserAgentStringParams(Map params) {
        StringBuilder sb = new StringBuilder(" CtaSdk(");
        if (params != null) {
            for (Object key : params.keySet()) {
                sb.append(key).append('=').append(params.get(key)).append(';');
            }
        }
        return sb.append(')').toString();
    }

    /** Loads url (a page or "javascript:...") in webView on the main thread after delay ms. */
    public static void jsCallBack(Context context, final String url, final WebView webView, long delay) {
        if (context == null || webView == null || TextUtils.isEmpty(url)) {
            return;
        }
        new Handler(context.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                webView.loadUrl(url);
            }
        }, delay);
    }

    /** The object the page's callback receives about the one-step sign-in. */
    public static JSONObject getJsCallbackObject(int result, String status, String mobile, String msg, String networkType,
                                                 boolean isLogin, String phoneInfo, String accountMatch) {
        JSONObject o = new JSONObject();
        try {
            o.put("result", result).put("status", status).put("mobile", mobile).put("msg", msg)
                    .put("networktype", networkType).put("islogin", Boolean.toString(isLogin))
                    .put("phoneinfo", phoneInfo).put("accountmatch", accountMatch);
        } catch (Exception e) {
            Logger.w("AuthActivityUtils", "callback object", e);
        }
        return o;
    }

    /** Whether openId is among the accounts already signed in in the app. */
    public static boolean existToken(List<String> loginList, String openId) {
        return loginList != null && !TextUtils.isEmpty(openId) && loginList.contains(openId);
    }

    /** "13312345678" as "133****5678"; other text as it is. */
    public static String stringDesensitization(String phone) {
        if (phone == null || phone.length() != 11 || phone.contains("*")) {
            return phone == null ? "" : phone;
        }
        return phone.substring(0, 3) + "****" + phone.substring(7);
    }

    /** The data the sign-in page starts with. */
    public static String initDataJsonObject(Context context, String appId, String hasAt, String userInfo, String loginMode,
                                            String modifyAccount, String tokenAccount, CodeResultModel code) {
        JSONObject o = new JSONObject();
        try {
            o.put("appkey", appId).put("hasat", hasAt).put("userinfo", userInfo).put("loginmode", loginMode)
                    .put("modifyaccount", modifyAccount).put("tokenaccount", tokenAccount)
                    .put("networktype", NetworkUtil.getNetworkType(context))
                    .put("deviceid", DeviceInfoUtil.getUserGUID(context))
                    .put("operator", DeviceInfoUtil.getOperatorType(context));
            if (code != null) {
                o.put("accessCode", code.acode).put("encryptMobile", code.number).put("accessOperator", code.operatorType);
            }
        } catch (Exception e) {
            Logger.w("AuthActivityUtils", "init data", e);
        }
        return o.toString();
    }

    /**
     * Opens the server's sign-in result {result, msg, paras, sign}: sign must be MD5(paras + key),
     * paras the result's values in JSON, AES with key. A refusal comes without paras. Null when the
     * text is no such result or the check fails.
     */
    public static JSONObject parseDataString(String info, String key) {
        try {
            JSONObject o = new JSONObject(info);
            String paras = o.optString("paras");
            if (TextUtils.isEmpty(paras)) {
                return o.has("result") && o.optInt("result") != 0 ? o : null;
            }
            if (key == null || !StringUtil.getMD5Bit32(paras + key).equalsIgnoreCase(o.optString("sign"))) {
                return null;
            }
            String plain = MULUtils.aesDecrypt(paras, key);
            if (plain == null) {
                return null;
            }
            JSONObject data = new JSONObject(plain);
            data.put("result", o.optInt("result"));
            data.put("msg", o.optString("msg"));
            return data;
        } catch (Exception e) {
            Logger.w("AuthActivityUtils", "result", e);
            return null;
        }
    }

    public static AuthResultBean parse(JSONObject data) {
        return data == null ? null : new AuthResultBean().parse(data);
    }
}
