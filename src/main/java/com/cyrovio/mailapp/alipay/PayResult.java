package com.cyrovio.mailapp.alipay;

import java.util.Map;

/**
 * Outcome of an Alipay payment as the web page receives it (as JSON): the values of the SDK's
 * result map under resultStatus, result and memo. A null map leaves every field null.
 */
public class PayResult {

	private String resultStatus;
	private String result;
	private String memo;

	public PayResult(Map<String, String> rawResult) {
		if (rawResult == null) {
			return;
		}
		resultStatus = rawResult.get("resultStatus");
		result = rawResult.get("result");
		memo = rawResult.get("memo");
	}
}
