package cn.com.chinatelecom.account.lib.app.helper.listener;

import org.json.JSONObject;

/** Receives the server's answer of a call as JSON ({result, msg, ...}). */
public interface CtListener {
    void onCallBack(JSONObject result);
}
