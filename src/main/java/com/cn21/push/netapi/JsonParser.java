/*
 * Converts push records to and from JSON. The parsers read through org.json.JSONObject and log and
 * return null on any exception. The builders assemble the text by string concatenation.
 * AccountManager stores what buildRegisterJson writes and reads it back with parseRegisterJson,
 * and the two use the same key mapping: statusMessage to message, message to openId, expireTime to
 * openIdUpdateTime, serverTime to serverUpdateTime, and urlServer's appId, appKey, appSecret and
 * packageName to ip, port, user and password. The same pairing holds between buildBindAccountJson
 * and parseBindAppAccountOpenId.
 */
package com.cn21.push.netapi;

import com.cn21.push.model.BaseResponse;
import com.cn21.push.model.BindAccountInfo;
import com.cn21.push.model.BindResponse;
import com.cn21.push.model.PushMessage;
import com.cn21.push.model.RegisterResult;
import com.cn21.push.model.ServerConfig;
import com.cn21.push.util.LogUtil2;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

	/**
	 * Every value, the numeric code included, is written as a quoted string. For example, (5, "x",
	 * "o") gives {"errorCode":"5","errorMsg":"x","openId":"o"}. A null argument appears as the
	 * text null.
	 */
	public static String buildErrorJson(int errorId, String errorMessage, String openId) {
		return "{\"errorCode\":\"" + errorId + "\",\"errorMsg\":\"" + errorMessage + "\",\"openId\":\"" + openId + "\"}";
	}

	/** The callback answer: the same shape as buildErrorJson (errorCode, errorMsg, openId). */
	public static String buildResponse(int code, String message, String openId) {
		return buildErrorJson(code, message, openId);
	}

	/**
	 * Reads code into resultCode and message into resultMessage. A missing code reads as 0. Any
	 * exception, including the one thrown for null input, is logged and yields null.
	 */
	public static BaseResponse parseBaseResult(String resultJson) {
		try {
			JSONObject objResult = new JSONObject(resultJson);
			BaseResponse baseResult = new BaseResponse();
			baseResult.resultCode = objResult.optInt("code");
			baseResult.resultMessage = objResult.optString("message");
			return baseResult;
		} catch (JSONException e) {
			LogUtil2.logError("JsonParser", "parseBaseResultJson", e);
		} catch (Exception e) {
			LogUtil2.logError("JsonParser", "parseBaseResultJson", e);
		}
		return null;
	}

	/**
	 * A missing updateTime reads as 0, which isBindInfoExpired then treats as far past the
	 * seven-day limit.
	 */
	public static BindAccountInfo parseBindAppAccountOpenId(String accountInfoJson) {
		try {
			JSONObject jsonObject = new JSONObject(accountInfoJson);
			BindAccountInfo retBindAppAccountOpenIdInfo = new BindAccountInfo();
			retBindAppAccountOpenIdInfo.openId = jsonObject.optString("openId");
			retBindAppAccountOpenIdInfo.mobile = jsonObject.optString("mobile");
			retBindAppAccountOpenIdInfo.imsi = jsonObject.optString("imsi");
			retBindAppAccountOpenIdInfo.updateTime = jsonObject.optLong("updateTime");
			return retBindAppAccountOpenIdInfo;
		} catch (JSONException e) {
			LogUtil2.logError("JsonParser", "parseBindAppAccountOpenIdJson", e);
		} catch (Exception e) {
			LogUtil2.logError("JsonParser", "parseBindAppAccountOpenIdJson", e);
		}
		return null;
	}

	/**
	 * Maps the reply envelope into RegisterResult: code to code, message to token, data to alias
	 * and header to region. Failures are logged under the parseBindAppAccountOpenIdJson label.
	 */
	public static RegisterResult parseApiResponse(String responseData) {
		try {
			JSONObject jsonObject = new JSONObject(responseData);

			RegisterResult apiResponse = new RegisterResult();
			apiResponse.code = jsonObject.optInt("code");
			apiResponse.token = jsonObject.optString("message");
			apiResponse.alias = jsonObject.optString("data");
			apiResponse.region = jsonObject.optString("header");

			return apiResponse;
		} catch (JSONException e) {
			LogUtil2.logError("JsonParser", "parseBindAppAccountOpenIdJson", e);
		} catch (Exception e) {
			LogUtil2.logError("JsonParser", "parseBindAppAccountOpenIdJson", e);
		}
		return null;
	}

	/**
	 * Numbers are written as quoted strings, and parseRegisterJson's optInt and optLong convert
	 * them back. urlServer must not be null, because its four fields are read directly.
	 */
	public static String buildRegisterJson(BindResponse registerResult) {
		return "{\"code\":\"" + registerResult.code + "\",\"message\":\"" + registerResult.statusMessage + "\",\"openId\":\"" + registerResult.message
				+ "\",\"keepalive\":\"" + registerResult.keepalive
				+ "\",\"openIdUpdateTime\":\"" + 
				registerResult.expireTime + "\",\"serverUpdateTime\":\"" + registerResult.serverTime
				+ "\",\"urlServer\":{\"ip\":\"" + registerResult.urlServer.appId + "\",\"port\":\"" + registerResult.urlServer.appKey + "\",\"user\":\""
				+ registerResult.urlServer.appSecret + "\",\"password\":\"" + registerResult.urlServer.packageName + "\"}}";
	}

	/**
	 * openId, the two timestamps and urlServer are assigned only when their keys are present.
	 * Server replies lacking them leave those fields as BindResponse sets them. If urlServer is
	 * present but not an object, getJSONObject throws and the method returns null.
	 */
	public static BindResponse parseRegisterJson(String accountInfoJson) {
		try {
			JSONObject jsonObject = new JSONObject(accountInfoJson);

			BindResponse registerResult = new BindResponse();
			registerResult.code = jsonObject.optInt("code");
			registerResult.statusMessage = jsonObject.optString("message");

			if(jsonObject.has("openId")) {
				registerResult.message = jsonObject.optString("openId");
			}

			registerResult.keepalive = jsonObject.optInt("keepalive");

			if(jsonObject.has("openIdUpdateTime")) {
				registerResult.expireTime = jsonObject.optLong("openIdUpdateTime");
			}

			if(jsonObject.has("serverUpdateTime")) {
				registerResult.serverTime = jsonObject.optLong("serverUpdateTime");
			}

			if(jsonObject.has("urlServer")) {
				JSONObject jsonObjectServer = jsonObject.getJSONObject("urlServer");
				if (jsonObjectServer != null) {
					registerResult.urlServer = new ServerConfig.RegisterAppInfo();
					registerResult.urlServer.appId = jsonObjectServer.optString("ip");
					registerResult.urlServer.appKey = jsonObjectServer.optString("port");
					registerResult.urlServer.appSecret = jsonObjectServer.optString("user");
					registerResult.urlServer.packageName = jsonObjectServer.optString("password");
				}
			}
			return registerResult;
		} catch (JSONException e) {
			LogUtil2.logError("JsonParser", "parseRegisterJson", e);
		} catch (Exception e) {
			LogUtil2.logError("JsonParser", "parseRegisterJson", e);
		}
		return null;
	}

	/**
	 * updateTime is written as a bare number, unlike the quoted string values. Null info gives the
	 * empty string.
	 */
	public static String buildBindAccountJson(BindAccountInfo bindAccountInfo) {
		if (bindAccountInfo == null) {
			return "";
        } else {
			return "{\"openId\":\"" + bindAccountInfo.openId + "\",\"mobile\":\"" + bindAccountInfo.mobile + "\",\"imsi\":\"" + bindAccountInfo.imsi
					+ "\",\"updateTime\":" + bindAccountInfo.updateTime + "}";
		}
	}

	/**
	 * Maps title to url, content to method and url to contentType. params become the body object
	 * and extras the header object, with entries in the maps' iteration order. A null message
	 * gives the empty string.
	 */
	public static String buildRequestJson(PushMessage message) {
		if (message == null)
			return "";

		String paramsStr = "";
		StringBuilder builderParams = new StringBuilder();
		if (message.params != null && message.params.size() > 0) {
			for (Map.Entry<String, String> item : message.params.entrySet()) {
				builderParams.append("\"" + item.getKey() + "\":\"" + item.getValue() + "\",");
			}

			// Drops the comma after the last entry. For example, "k":"1","j":"2", becomes
			// "k":"1","j":"2". It is reached only when at least one entry was appended.
			paramsStr = builderParams.substring(0, builderParams.length() - 1);
		}

		StringBuilder builderHeaders = new StringBuilder();
		String headersStr = "";
		if (message.extras != null && message.extras.size() > 0) {
			for (Map.Entry<String, String> item : message.extras.entrySet()) {
				builderHeaders.append("\"" + item.getKey() + "\":\"" + item.getValue() + "\",");
			}

			// Same trailing-comma trim as for the params.
			headersStr = builderHeaders.substring(0, builderHeaders.length() - 1);
		}

		return "{\"url\":\"" + message.title + "\",\"method\":\"" + message.content + "\",\"contentType\":\"" + message.url + "\",\"body\":{"
				+ paramsStr + "},\"header\":{" + headersStr + "}}";
	}
}
