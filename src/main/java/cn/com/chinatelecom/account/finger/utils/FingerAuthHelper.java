/*
 * Static helpers shared by the fingerprint screen and its page. They build the JSON parameter
 * string for the page, keep per-user tokens and a time-limited skip mark in PreferenceStore,
 * report fingerprint status as a code, and load an error page. Two static values keep state
 * between calls. firstLoginMode is set by the activity from the URL, and needRegister is read and
 * cleared by consumeNeedRegister. The storage and page-loading methods catch and log exceptions
 * and return a fallback value instead of throwing.
 */
package cn.com.chinatelecom.account.finger.utils;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebView;

import cn.com.chinatelecom.account.finger.manager.FingerManager;
import cn.com.chinatelecom.account.lib.app.helper.AuthHelper;
import cn.com.chinatelecom.account.lib.app.storage.PreferenceStore;
import cn.com.chinatelecom.account.lib.app.utils.AppInfoUtil;
import cn.com.chinatelecom.account.lib.app.utils.DeviceInfoUtil;
import cn.com.chinatelecom.account.lib.app.utils.H5ResourceUtil;
import cn.com.chinatelecom.account.lib.base.device.DeviceIdUtil;
import cn.com.chinatelecom.account.lib.base.ui.AuthActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class FingerAuthHelper {

    /**
     * Null until setFirstLoginMode is called; with a null value, org.json drops the firstLoginMode
     * key from the parameters.
     */
    private static String firstLoginMode;
    /**
     * Public, so other classes may set it. While it is true, the activity's register script is not
     * run.
     */
    public static boolean needRegister = false;

    public static void setFirstLoginMode(String mode) {
        firstLoginMode = mode;
    }

    private static String getFirstLoginMode() {
        return firstLoginMode;
    }

    /**
     * Returns 1 for a null context; otherwise 3 when FingerManager reports no support, 2 in auth
     * mode 2, and 1 in any other mode. For example, a supported device in auth mode 0 gives 1.
     */
    private static int getAuthIndex(Context context) {
        if (context == null) return 1;
        int index = 3;
        if (FingerManager.isSupported(context)) {
            if (AuthHelper.getAuthMode() == 2) {
                index = 2;
            } else {
                index = 1;
            }
        }
        return index;
    }

    /**
     * The context must not be null, since its package name is read first. The three boolean
     * arguments are stored as the strings "true" or "false", while hasat, authIndex and needDoReg
     * keep their own types. Building has a side effect: consumeNeedRegister may clear
     * needRegister, so only one build reports it as true. If a put fails, the error is logged and
     * the fields added so far are returned.
     */
    public static String buildAuthParams(Context context, String appId, String hideTop, boolean isSupportFingerprint, boolean isClickTip, boolean isDefaultOtherLogin) {
        String appName = AppInfoUtil.getAppName(context, context.getPackageName());
        JSONObject jsonObject = new JSONObject();
        String clientId = DeviceIdUtil.getDeviceId(context, AuthHelper.getAppId());
        String authActivityClassName = AuthActivity.class.getName();
        try {
            String accountType = (String) AppInfoUtil.getActivityMetaData(context, authActivityClassName, "CTA_AUTH_ACCOUNT_TYPE");
        } catch (Exception e4) {
            e4.printStackTrace();
        }
        try {
            jsonObject.put("appkey", appId);
            jsonObject.put("appname", appName);
            jsonObject.put("hidetop", hideTop);
            jsonObject.put("hasat", AuthHelper.hasAccessToken());
            jsonObject.put("isSupportFingerprint", Boolean.toString(isSupportFingerprint));
            jsonObject.put("isClickTip", Boolean.toString(isClickTip));
            jsonObject.put("isDefaultOtherLogin", Boolean.toString(isDefaultOtherLogin));
            jsonObject.put("firstLoginMode", getFirstLoginMode());
            jsonObject.put("authIndex", getAuthIndex(context));
            jsonObject.put("needDoReg", consumeNeedRegister());
            jsonObject.put("loginway", "1");
            // A null or empty device id is sent as an empty string, so the deviceid key is always
            // present.
            jsonObject.put("deviceid", TextUtils.isEmpty(clientId) ? "" : clientId);
            jsonObject.put("operator", DeviceInfoUtil.getOperatorType(context));
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e3) {
            e3.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * The key is ifaaToken followed by uid, so each user gets a separate entry, and a null uid
     * becomes the text null in the key. A null token is stored as an empty string, and a null
     * context stores nothing.
     */
    public static void saveIfaaToken(Context context, String token, String uid) {
        if (context == null) return;
        if (token == null) {
            token = "";
        }
        try {
            PreferenceStore.putString(context, "ifaaToken" + uid, token);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the key written by saveIfaaToken; a null context, a missing entry or a failure all
     * give an empty string.
     */
    public static String getIfaaToken(Context context, String uid) {
        if (context == null) return "";
        try {
            return PreferenceStore.getString(context, "ifaaToken" + uid, "");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Returns 0 when the manager is registered for clientId and a fingerprint is enrolled. It
     * returns 2 when registered with none enrolled, and 1 when not registered. It returns 3 for a
     * null manager or when either check throws before a status is chosen.
     */
    public static int checkFingerprintStatus(Context context, FingerManager fingerManager, String clientId) {
        int status = 3;
        try {
            if (fingerManager != null) {
                if (fingerManager.isRegistered(context, clientId)) {
                    status = fingerManager.isEnrolled(context) ? 0 : 2;
                } else {
                    status = 1;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }

    public static void skipFingerprint(Context context) {
        if (context == null) return;
        try {
            JSONObject jsonObject = new JSONObject();
            // Stores an expiry time of now plus 2592000000 ms, which is 30 days; a later call
            // replaces the earlier expiry.
            jsonObject.put("timestamp", System.currentTimeMillis() + 2592000000L);
            PreferenceStore.putString(context, "chinanet_finger_skipped", jsonObject.toString());
        } catch (Exception e4) {
            e4.printStackTrace();
        }
    }

    /**
     * Returns true only while the saved expiry lies in the future. For example, an expiry set 30
     * days ahead gives true today, and 30 days later gives false and clears the entry. Missing,
     * empty or unreadable data gives false.
     */
    public static boolean isFingerprintSkipped(Context context) {
        if (context == null) return false;
        try {
            String skippedData = PreferenceStore.getString(context, "chinanet_finger_skipped", "");
            if (TextUtils.isEmpty(skippedData)) return false;
            Long skipTimestamp = Long.valueOf(new JSONObject(skippedData).getLong("timestamp"));
            long currentTime = System.currentTimeMillis();
            if (currentTime >= skipTimestamp.longValue()) {
                clearFingerprintSkipped(context);
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static void clearFingerprintSkipped(Context context) {
        if (context == null) return;
        try {
            // Writes an empty string rather than removing the key; isFingerprintSkipped treats
            // that as not skipped.
            PreferenceStore.putString(context, "chinanet_finger_skipped", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // The flag is cleared only when it is reported as true.
    public static boolean consumeNeedRegister() {
        // Requires auth mode 0, the flag set, and fingerprint not yet opened; in any other case
        // needRegister keeps its value.
        if (AuthHelper.getAuthMode() == 0 && needRegister && !AuthHelper.isFingerprintOpened()) {
            needRegister = false;
            return true;
        }
        return false;
    }

    /**
     * Does nothing when the web view already shows error.html, so repeated errors do not reload
     * it. When the configured base URL points into the app's files directory and a local resource
     * path exists, the error page is loaded from that path. Otherwise, or when that step throws,
     * the copy under fingerres in the app's assets is loaded.
     */
    public static void loadErrorPage(WebView webView, Context context) {
        try {
            String currentUrl = webView.getUrl();
            if (!TextUtils.isEmpty(currentUrl) && currentUrl.contains("/error.html")) return;
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (cn.com.chinatelecom.account.lib.config.UrlConfig.getBaseUrl().startsWith("file://" + context.getFilesDir().getPath())) {
                String baseUrl = H5ResourceUtil.getLocalPath(context, "1");
                if (!TextUtils.isEmpty(baseUrl)) {
                    webView.loadUrl("file://" + baseUrl + "error.html");
                    return;
                }
            }
            webView.loadUrl("file:///android_asset/fingerres/error.html");
        } catch (Exception e3) {
            e3.printStackTrace();
            webView.loadUrl("file:///android_asset/fingerres/error.html");
        }
    }

    /** The user ended the flow for want of an enrolled fingerprint: the set-up is skipped for a while. */
    public static void handleNoEnrolledFingerprint(Context context) {
        // The skip lasts the 30 days set by skipFingerprint and can be checked with
        // isFingerprintSkipped.
        skipFingerprint(context);
    }

    public static boolean isFingerprintSupported() {
        return true;
    }

    public static String getUnsupportedStatus(Context context1, Class<?> cls) {
        return "false";
    }
}
