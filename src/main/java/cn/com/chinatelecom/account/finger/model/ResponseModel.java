package cn.com.chinatelecom.account.finger.model;

import cn.com.chinatelecom.account.lib.apk.JsonResult;

import org.json.JSONObject;

/** The server's answer to a reported registration. */
public class ResponseModel extends JsonResult {
    public int result;
    public String msg;
    /** The registration's token (ifaa token). */
    public String token;

    @Override
    public void parse(JSONObject o) {
        result = getJsonInt(o, "result");
        msg = getJsonString(o, "msg");
        token = getJsonString(o, "token");
    }
}
