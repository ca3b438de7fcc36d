package cn.com.chinatelecom.account.finger.model;

import cn.com.chinatelecom.account.lib.apk.JsonResult;

import org.json.JSONObject;

/** The server's answer with an order (registration or sign-in) for the device. */
public class GetOrderModel extends JsonResult {
    public int result;
    public String msg;
    /** The server's order for the device. */
    public String server_response;

    @Override
    public void parse(JSONObject o) {
        result = getJsonInt(o, "result");
        msg = getJsonString(o, "msg");
        server_response = getJsonString(o, "server_response");
    }
}
