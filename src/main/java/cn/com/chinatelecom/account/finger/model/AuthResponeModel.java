package cn.com.chinatelecom.account.finger.model;

import cn.com.chinatelecom.account.lib.apk.JsonResult;

import org.json.JSONObject;

/** The server's answer to a reported fingerprint sign-in: with it, a new access token. */
public class AuthResponeModel extends JsonResult {
    public int result;
    public String msg;
    /** The fingerprint sign-in was accepted. */
    public boolean authResult;
    public String accessToken;
    public long expiresIn;
    public String openId;

    @Override
    public void parse(JSONObject o) {
        result = getJsonInt(o, "result");
        msg = getJsonString(o, "msg");
        authResult = o != null && o.optBoolean("authResult");
        accessToken = getJsonString(o, "accessToken");
        expiresIn = getJsonLong(o, "expiresIn");
        openId = getJsonString(o, "openId");
    }
}
