package com.cn21.sdk.ecloud.netapi.util;

import com.cn21.sdk.ecloud.utils.CodecUtil;

import java.io.UnsupportedEncodingException;

/**
 * Signatures of the cloud API: HMAC-SHA1 in upper-case hex.
 */
public final class HelperUtil {
	private HelperUtil() {
	}

	/**
	 * Signs a token request: "appKey=...&timestamp=..." with the application secret.
	 */
	public static String getAppSignature(String appKey, String appSecret, long timeStamp) {
		return sign("appKey=" + appKey + "&timestamp=" + timeStamp, appSecret);
	}

	/**
	 * Signs a session request: "SessionKey=...&Operate=METHOD&RequestURI=path&Date=date" with the
	 * session secret.
	 */
	public static String getSignatrue(String uriPath, String sessionKey, String sessionSecret, String method,
			String date) {
		return sign("SessionKey=" + sessionKey + "&Operate=" + method + "&RequestURI=" + uriPath + "&Date=" + date,
				sessionSecret);
	}

	private static String sign(String text, String secret) {
		try {
			return CodecUtil.hex(CodecUtil.hmacsha1(text.getBytes("UTF-8"),
					(secret == null ? "" : secret).getBytes("UTF-8")));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
