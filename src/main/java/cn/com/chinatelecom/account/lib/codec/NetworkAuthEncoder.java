package cn.com.chinatelecom.account.lib.codec;

import android.content.Context;
import android.text.TextUtils;

import cn.com.chinatelecom.account.lib.manager.AuthLogger;
import cn.com.chinatelecom.account.lib.mulutils.MULUtils;
import cn.com.chinatelecom.account.lib.utils.DefaultShared;

import org.json.JSONObject;

/** What the one-step sign-in page sends to the server, sealed for it. */
public class NetworkAuthEncoder {

    /**
     * {"appId", "key": key sealed with the app secret, "paras": {accessCode, content[, device]}
     * sealed with key}. The server answers sealed with key (ResultDecryptor).
     */
    public static String encryptAuthParams(Context context, String appId, String appSecret, String accessCode,
                                           boolean withDevice, String key, String content) throws Exception {
        JSONObject paras = new JSONObject().put("accessCode", accessCode).put("content", content);
        if (withDevice) {
            paras.put("device", new JSONObject(getDeviceData(context)));
        }
        return new JSONObject().put("appId", appId).put("key", MULUtils.aesEncrypt(key, appSecret))
                .put("paras", MULUtils.aesEncrypt(paras.toString(), key)).toString();
    }

    /** The account last signed in on this device ({openId, mobile, time}), "" if none. */
    public static String getUserInfo(Context context, String appSecret) {
        String sealed = DefaultShared.getString(context, AuthLogger.LAST_LOGIN, "");
        String plain = TextUtils.isEmpty(sealed) || appSecret == null ? null : MULUtils.aesDecrypt(sealed, appSecret);
        return plain == null ? "" : plain;
    }

    public static String getDeviceData(Context context) {
        return new JSONObject(DeviceParamsLoader.getDeviceParams(context)).toString();
    }
}
