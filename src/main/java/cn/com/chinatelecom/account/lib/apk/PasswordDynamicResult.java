/*
 * Holds the result code, message and detail text from one JSON reply, filled by parse through the
 * JsonResult getters.
 */
package cn.com.chinatelecom.account.lib.apk;

import java.io.Serializable;

import org.json.JSONObject;

public class PasswordDynamicResult extends JsonResult implements Serializable {
    private static final long serialVersionUID = 1782097432836851567L;

    public int result;
    public String msg;
    public String detail;

    @Override
    public void parse(JSONObject rawObject){
        result = getJsonInt(rawObject, "result");
        msg = getJsonString(rawObject, "msg");
        detail = getJsonString(rawObject, "detail");

    }
}
