/*
 * Holds a full user profile plus the reply status (result and msg) in one object. parse copies
 * each field from its own JSON key through the JsonResult getters, so a failed reply still yields
 * an instance, with result and msg carrying the outcome.
 */
package cn.com.chinatelecom.account.lib.apk;

import java.io.Serializable;

import org.json.JSONObject;

public class QueryUserInfoResult extends JsonResult implements Serializable {
    private static final long serialVersionUID = -8379372767155393364L;

	public int userType;
	public String userName; 
	public int status;
	/**
	 * userId is the only field read as a long, via getJsonLong; the other numbers use getJsonInt.
	 */
	public long userId;
	public String address; // 地址
	public String aliasName; // 别称
	public String birthday; // 日期
	public String city; // 城市
	public String mail;
	public String nickName;
	public String emailName;
	public String position;
	public String intro;
	public int gender; // 性别
	public String province;
	public String qq;
	public String msg;
	public int result;
	/**
	 * emailList and mobileList stay as the raw strings from the reply; parse does not split them.
	 */
	public String emailList;
	public String mobileList;
	public String zhUserName;
	/**
	 * pUserId is kept as a string, separate from the numeric userId.
	 */
	public String pUserId;
	public String userIconUrl;
	public String userIconUrl2;
	public String userIconUrl3;
	public String productUid;
	public String mobileName;
	
    @Override
    public void parse(JSONObject rawObject){
    	userId = getJsonLong(rawObject, "userId");
    	userName = getJsonString(rawObject, "userName");
    	nickName = getJsonString(rawObject, "nickName");
    	aliasName = getJsonString(rawObject, "aliasName");
    	productUid = getJsonString(rawObject, "productUid");
    	zhUserName = getJsonString(rawObject, "zhUserName");
    	emailList = getJsonString(rawObject, "emailList");
    	emailName = getJsonString(rawObject, "emailName");
    	mobileList = getJsonString(rawObject, "mobileList");
    	gender = getJsonInt(rawObject, "gender");
    	province = getJsonString(rawObject, "province");
    	city = getJsonString(rawObject, "city");
    	address = getJsonString(rawObject, "address");
    	mail = getJsonString(rawObject, "mail");
    	qq = getJsonString(rawObject, "qq");
    	position = getJsonString(rawObject, "position");
    	intro = getJsonString(rawObject, "intro");
    	msg = getJsonString(rawObject, "msg");
    	result = getJsonInt(rawObject, "result");
    	birthday = getJsonString(rawObject, "birthday");
    	pUserId = getJsonString(rawObject, "pUserId");
    	status = getJsonInt(rawObject, "status");
    	userType = getJsonInt(rawObject, "userType");
    	userIconUrl = getJsonString(rawObject, "userIconUrl");
    	userIconUrl2 = getJsonString(rawObject, "userIconUrl2");
    	userIconUrl3 = getJsonString(rawObject, "userIconUrl3");
    	// Read from the JSON key spelled "moblieName", not from a key matching the field name.
    	mobileName = getJsonString(rawObject, "moblieName");
    }

}
