/*
 * Holds the reply to a lookup by IMSI: status, message, mobile, mdn and its update time, filled by
 * parse from one JSON object.
 */
package cn.com.chinatelecom.account.lib.apk;

import java.io.Serializable;

import org.json.JSONObject;

public class GetMobileByImsiResult  extends JsonResult implements Serializable {
    private static final long serialVersionUID = -5047174361015697807L;
    public String msg;
    public int result;
    public String mobile; //手机号
    public String mdn;
    public String lastUpdateTime; //mdn最后更新时间

    @Override
    public void parse(JSONObject rawObject){
        this.msg = getJsonString(rawObject, "msg");
        this.result = getJsonInt(rawObject, "result");
        // GetMdnByImsiUtil reads only mdn and result from this class; mobile is parsed from its
        // own key and left unused there.
        this.mdn = getJsonString(rawObject, "mdn");
        this.lastUpdateTime = getJsonString(rawObject, "lastUpdateTime");
        this.mobile = getJsonString(rawObject, "mobile");
    }

}
