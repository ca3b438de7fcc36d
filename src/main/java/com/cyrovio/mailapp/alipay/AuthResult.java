package com.cyrovio.mailapp.alipay;

import java.util.Map;

/**
 * Outcome of an Alipay payment or authorisation, read from the result map the SDK returns
 * (keys resultStatus, result and memo).
 */
public class AuthResult {

	private String resultStatus;
	private String result;
	private String memo;

	/**
	 * With removeBrackets, the braces the SDK may put around a value are dropped: "{6001}" becomes
	 * "6001". A null map leaves every field null.
	 */
	public AuthResult(Map<String, String> rawResult, boolean removeBrackets) {
		if (rawResult == null) {
			return;
		}
		resultStatus = valueOf(rawResult.get("resultStatus"), removeBrackets);
		result = valueOf(rawResult.get("result"), removeBrackets);
		memo = valueOf(rawResult.get("memo"), removeBrackets);
	}

	private static String valueOf(String value, boolean removeBrackets) {
		if (removeBrackets && value != null && value.startsWith("{") && value.endsWith("}")) {
			return value.substring(1, value.length() - 1);
		}
		return value;
	}

	/**
	 * The status code of the outcome, which the web page is given as its result: "9000" is paid
	 * or authorised, "6001" cancelled by the user.
	 */
	public String getResult() {
		return resultStatus;
	}
}
