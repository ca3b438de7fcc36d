/*
 * Holds the result code and message of one JSON reply.
 */
package cn.com.chinatelecom.account.lib.apk;

import java.io.Serializable;

import org.json.JSONObject;

public class QrCodeloginResult extends JsonResult implements Serializable{
	
	private static final long serialVersionUID = -6078297861987614432L;
	public String errorDescription;
	public int result;
	@Override
	 public void parse(JSONObject rawObject){
		// The JSON key "msg" is stored under the field errorDescription.
		errorDescription = getJsonString(rawObject, "msg");
		result = getJsonInt(rawObject, "result");
	}
}
