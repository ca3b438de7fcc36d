/*
 * Computes an HMAC-SHA1 signature of a string and returns it hex-encoded through HexEncoder.
 */
package com.cn21.push.util;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 签名计算
 */
public class Signer {

	public Signer() {
	}

	/**
	 * hmac-sha1算法，结果以十六进制字符串返回
	 */
	public static String hmacSha1(String data, String key) {
		// Key and data use the platform default charset, and the 20-byte digest is hex-encoded. If
		// the algorithm or key is rejected, result stays null and that null is what gets encoded.
		byte[] result = null;
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			SecretKeySpec keyspec = new SecretKeySpec(key.getBytes(),
					"HmacSHA1");
			mac.init(keyspec);
			result = mac.doFinal(data.getBytes());
		} catch (InvalidKeyException e) {
		} catch (NoSuchAlgorithmException e) {
		}
		return HexEncoder.bytesToHex(result);
	}
}
