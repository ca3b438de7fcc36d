/*
 * Holds the result code, message and port from one JSON reply; parse fills all three through the
 * JsonResult getters.
 */
package cn.com.chinatelecom.account.lib.apk;

import java.io.Serializable;

import org.json.JSONObject;

public class DynamicNoResult  extends JsonResult implements Serializable {
    private static final long serialVersionUID = -6065927720150426517L;

    public int result;
    public String msg;
    public String port;

    @Override
    public void parse(JSONObject rawObject){
        // The result code is read as an int, while msg and port stay strings.
        this.result = getJsonInt(rawObject, "result");
        this.msg = getJsonString(rawObject, "msg");
        this.port = getJsonString(rawObject, "port");
    }

}
