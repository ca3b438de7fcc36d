/*
 * Turns JSON reply bodies into response objects, using optInt and optString so that missing keys
 * fall back to 0 and the empty string.
 */
package com.cn21.cn21log;

import android.text.TextUtils;

import org.json.JSONObject;

public final class CLogResponseParser {

    /**
     * Returns null for a null or empty body. If the body is not valid JSON, the exception is
     * printed and a response with code 0 and msg null is returned.
     */
    public static CLogBaseResponse parseResponse(String resBody) {
        CLogBaseResponse resp = new CLogBaseResponse();

        if (!TextUtils.isEmpty(resBody)) {
            try {
                JSONObject object = new JSONObject(resBody);
                resp.code = object.optInt("code");
                resp.msg = object.optString("msg");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            resp = null;
        }

        return resp;
    }

    /**
     * Never returns null: an empty body gives a default ClogStrategy. When result is absent,
     * optJSONObject yields null and the next call throws; that exception is caught, so only code
     * and msg are filled.
     */
    public static ClogStrategy parseUploadResponse(String resBody) {

        ClogStrategy resp = new ClogStrategy();

        if (!TextUtils.isEmpty(resBody)) {
            try {
                JSONObject object = new JSONObject(resBody);
                resp.code = object.optInt("code");
                resp.msg = object.optString("msg");

                JSONObject object1 = object.optJSONObject("result");
                resp.isUpload = object1.optString("isUpload");
                resp.logDates = object1.optString("logDates");
                resp.uploadDate = object1.optString("uploadDate");

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return resp;
    }
}
