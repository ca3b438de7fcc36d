package cn.com.chinatelecom.account.finger.model;

import cn.com.chinatelecom.account.lib.apk.JsonResult;

import org.json.JSONObject;

/** The server's answer to cancelling a fingerprint registration. */
public class DeRegModel extends JsonResult {
    public int result;
    public String msg;
    public String server_response;
    /** 1: the registration is cancelled on the server. */
    public int cancleState;

    @Override
    public void parse(JSONObject o) {
        result = getJsonInt(o, "result");
        msg = getJsonString(o, "msg");
        server_response = getJsonString(o, "server_response");
        cancleState = getJsonInt(o, "cancleState");
    }
}
