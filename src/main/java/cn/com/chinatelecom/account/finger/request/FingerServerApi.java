package cn.com.chinatelecom.account.finger.request;

import android.content.Context;

import cn.com.chinatelecom.account.finger.model.AuthResponeModel;
import cn.com.chinatelecom.account.finger.model.CheckStatusModel;
import cn.com.chinatelecom.account.finger.model.DeRegModel;
import cn.com.chinatelecom.account.finger.model.GetOrderModel;
import cn.com.chinatelecom.account.finger.model.ResponseModel;
import cn.com.chinatelecom.account.lib.apk.JsonResult;
import cn.com.chinatelecom.account.lib.config.UrlConfig;
import cn.com.chinatelecom.account.lib.net.NetAccess;
import cn.com.chinatelecom.account.lib.utils.DeviceInfoUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The account server's fingerprint calls (form posts, JSON answers). openId names the account a
 * registration belongs to; accessToken is the caller's token (or the same id where it has none).
 * Each gives null when the call fails.
 */
public class FingerServerApi {

    private static <T extends JsonResult> T call(Context context, String name, T model, String appId, String accessToken,
                                                 String openId, String interFaceNo, String... more) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("appId", appId);
        params.put("accessToken", accessToken);
        params.put("openId", openId);
        params.put("interFaceNo", interFaceNo);
        params.put("deviceId", DeviceInfoUtil.getUserGUID(context));
        for (int i = 0; i + 1 < more.length; i += 2) {
            params.put(more[i], more[i + 1]);
        }
        String body = NetAccess.post(UrlConfig.fingerApi(name), params);
        try {
            if (body != null) {
                model.parse(new JSONObject(body));
                return model;
            }
        } catch (Exception e) {
            cn.com.chinatelecom.account.lib.utils.Logger.w("FingerServerApi", name, e);
        }
        return null;
    }

    /** Order (challenge) for registering the device's key for openId. */
    public static GetOrderModel getRegisterOrder(Context context, String accessToken, String openId, String appId,
                                                 String appKey, String interFaceNo) {
        return call(context, "registerOrder", new GetOrderModel(), appId, accessToken, openId, interFaceNo);
    }

    /** Reports the device's answer (Base64 JSON {challenge, key}) to the registration order. */
    public static ResponseModel reportRegister(Context context, String resultBase64, String accessToken, String appId,
                                               String appKey, String openId, String interFaceNo) {
        return call(context, "reportRegister", new ResponseModel(), appId, accessToken, openId, interFaceNo,
                "result", resultBase64);
    }

    public static CheckStatusModel checkStatus(Context context, String accessToken, String appId, String appKey,
                                               String interFaceNo, String openId) {
        return call(context, "status", new CheckStatusModel(), appId, accessToken, openId, interFaceNo);
    }

    /** Order (challenge) for a fingerprint sign-in of openId's registration (ifaaToken). */
    public static GetOrderModel getAuthOrder(Context context, String accessToken, String openId, String ifaaToken,
                                             String appId, String appKey, String interFaceNo) {
        return call(context, "authOrder", new GetOrderModel(), appId, accessToken, openId, interFaceNo,
                "ifaaToken", ifaaToken);
    }

    /**
     * Reports the device's answer (Base64 JSON {challenge, sign}) to the sign-in order; retry: the
     * report is sent again after the server asked for it (-40004).
     */
    public static AuthResponeModel reportAuth(Context context, String resultBase64, String accessToken, String appId,
                                              String appKey, boolean retry, String isReAuth, String interFaceNo,
                                              String openId) {
        return call(context, "reportAuth", new AuthResponeModel(), appId, accessToken, openId, interFaceNo,
                "result", resultBase64, "retry", String.valueOf(retry), "isReAuth", isReAuth);
    }

    /** Cancels openId's registration on the server. */
    public static DeRegModel cancelOrder(Context context, String accessToken, String openId, String appId, String appKey,
                                         String interFaceNo, String idMode) {
        return call(context, "cancelOrder", new DeRegModel(), appId, accessToken, openId, interFaceNo, "idMode", idMode);
    }
}
