/*
 * Holds the profile subset returned alongside an openId, plus result and msg. parse fills every
 * field from its own JSON key through the JsonResult getters.
 */
package cn.com.chinatelecom.account.lib.apk;

import java.io.Serializable;

import org.json.JSONObject;

public class QueryUserInfoResultForThird extends JsonResult implements Serializable {
    private static final long serialVersionUID = -1973429010273116474L;

    public int result;
    public String msg;
    public String userName;
    public String nickName;
    public String aliasName;
    public int gender;
    public String position;
    public String intro;
    public String userIconUrl;
    public String userIconUrl2;
    public String userIconUrl3;
    public String openId;

    /**
     * Unlike QueryUserInfoResult, this has no userId, contact or address fields; openId is the
     * only identifier it holds.
     */
    @Override
    public void parse(JSONObject rawObject) {
        this.userName = getJsonString(rawObject, "userName");
        this.nickName = getJsonString(rawObject, "nickName");
        this.aliasName = getJsonString(rawObject, "aliasName");
        this.gender = getJsonInt(rawObject, "gender");
        this.position = getJsonString(rawObject, "position");
        this.intro = getJsonString(rawObject, "intro");
        this.msg = getJsonString(rawObject, "msg");
        this.result = getJsonInt(rawObject, "result");
        this.userIconUrl = getJsonString(rawObject, "userIconUrl");
        this.userIconUrl2 = getJsonString(rawObject, "userIconUrl2");
        this.userIconUrl3 = getJsonString(rawObject, "userIconUrl3");
        this.openId = getJsonString(rawObject, "openId");
    }

}
