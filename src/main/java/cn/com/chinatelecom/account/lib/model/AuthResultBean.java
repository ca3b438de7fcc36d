package cn.com.chinatelecom.account.lib.model;

import org.json.JSONObject;

/** A sign-in result as the account server sends it. */
public class AuthResultBean {
    public int result;
    public String msg;
    public String accessToken;
    public String openId;
    /** Whether the account is a new one ("0" existing). */
    public String status;
    /** The account's mobile number, as far as the server shows it. */
    public String desenPhone;
    public long expiresIn;
    public long timeStamp;
    public String loginMode;

    /** Fills this from the server's JSON; a missing result reads as -7005. */
    public AuthResultBean parse(JSONObject o) {
        result = o.optInt("result", -7005);
        msg = o.optString("msg");
        accessToken = o.optString("accessToken", null);
        openId = o.optString("openId", null);
        status = o.optString("status");
        desenPhone = o.optString("desenPhone");
        expiresIn = o.optLong("expiresIn");
        timeStamp = o.optLong("timeStamp");
        loginMode = o.optString("loginMode", null);
        return this;
    }

    /** The result handed to the caller; null for null. */
    public static AuthResultModel toAuthResultModel(AuthResultBean bean) {
        if (bean == null) {
            return null;
        }
        AuthResultModel model = new AuthResultModel();
        model.result = bean.result;
        model.msg = bean.msg;
        model.accessToken = bean.accessToken;
        model.openId = bean.openId;
        model.atExpiresIn = bean.expiresIn;
        model.timeStamp = bean.timeStamp;
        model.loginMode = bean.loginMode;
        return model;
    }
}
