/*
 * Keeps two records of sign-ins. uploadLog posts one step's outcome to the server log on a new
 * thread and does not wait for it. recordLoginResult stores the last successful sign-in in the SDK
 * preferences under LAST_LOGIN, AES-sealed with the app secret, and NetworkAuthEncoder.getUserInfo
 * opens it again with the same secret.
 */
package cn.com.chinatelecom.account.lib.manager;

import android.content.Context;

import cn.com.chinatelecom.account.lib.cache.CacheHelper;
import cn.com.chinatelecom.account.lib.config.UrlConfig;
import cn.com.chinatelecom.account.lib.model.AuthResultBean;
import cn.com.chinatelecom.account.lib.mulutils.MULUtils;
import cn.com.chinatelecom.account.lib.net.NetAccess;
import cn.com.chinatelecom.account.lib.utils.AuthActivityUtils;
import cn.com.chinatelecom.account.lib.utils.NetworkUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** The sign-in log sent to the server, and the record of the last sign-in on this device. */
public class AuthLogger {

    /**
     * Preference key shared with NetworkAuthEncoder.getUserInfo; renaming it loses the stored
     * record.
     */
    public static final String LAST_LOGIN = "ctaLastLogin";

    /** Sends one step of a sign-in to the server's log, on a worker thread. */
    public static void uploadLog(Context context, String appId, String appSecret, String apiPath, String authType,
                                 String resultCode, String desc, String phone, String prefetchCode, String prefetchTime,
                                 String businessInfo, String prefetchProvider, String prefetchCodeType, String authMode,
                                 String businessType) {
        final Map<String, String> log = new HashMap<String, String>();
        // values and names are parallel arrays: the i-th value goes under the i-th name, so a new
        // field must go into both at the same position. The phone is masked before it is put in
        // the log.
        String[] values = {appId, apiPath, authType, resultCode, desc, AuthActivityUtils.stringDesensitization(phone),
                prefetchCode, prefetchTime, businessInfo, prefetchProvider, prefetchCodeType, authMode, businessType,
                NetworkUtil.getNetworkType(context)};
        String[] names = {"appId", "apiPath", "authType", "result", "desc", "phone", "prefetchCode", "prefetchTime",
                "businessInfo", "prefetchProvider", "prefetchCodeType", "authMode", "businessType", "networkType"};
        for (int i = 0; i < names.length; i++) {
            log.put(names[i], values[i]);
        }
        // A new thread per call; the post's result is ignored, so a failed upload is neither
        // retried nor reported.
        new Thread(new Runnable() {
            public void run() {
                NetAccess.post(UrlConfig.api("log"), log);
            }
        }).start();
    }

    /** Keeps the successful sign-in (openId, partly hidden mobile, time), sealed with the app secret. */
    public static void recordLoginResult(Context context, AuthResultBean result, String appSecret) {
        // Only a successful result (0) is kept, and only when there is a secret to seal it with.
        if (result == null || result.result != 0 || appSecret == null) {
            return;
        }
        try {
            // The mobile is masked again before storing, and time is the device clock in
            // milliseconds.
            JSONObject last = new JSONObject().put("openId", result.openId)
                    .put("mobile", AuthActivityUtils.stringDesensitization(result.desenPhone))
                    .put("time", System.currentTimeMillis());
            // commit writes the record before this method returns.
            CacheHelper.getSharedPreferencePrivateEditor(context)
                    .putString(LAST_LOGIN, MULUtils.aesEncrypt(last.toString(), appSecret)).commit();
        } catch (Exception e) {
            // A failure only logs a warning, so storing the record never fails the sign-in.
            cn.com.chinatelecom.account.lib.utils.Logger.w("AuthLogger", "record", e);
        }
    }
}
