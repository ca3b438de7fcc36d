package cn.com.chinatelecom.account.finger.model;

import cn.com.chinatelecom.account.lib.apk.JsonResult;

import org.json.JSONObject;

/** The server's registration state of an account. */
public class CheckStatusModel extends JsonResult {
    public int result;
    public String msg;
    /** 1: registered on the server, 0: not. */
    public int applyState;
    public String ifaaToken;

    @Override
    public void parse(JSONObject o) {
        result = getJsonInt(o, "result");
        msg = getJsonString(o, "msg");
        applyState = getJsonInt(o, "applyState");
        ifaaToken = getJsonString(o, "ifaaToken");
    }
}
