/*
 * Hash and HMAC helpers that return hex strings built by HexDigits. md5Hex encodes the text in the
 * given charset and md5 routes through digest. Failure paths return empty values: blank text or an
 * unknown charset give "", and a null input or unknown algorithm gives an empty byte array.
 */
package com.cn21.android.utils;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.fsck.k9.helper.StringHelper;

public class HashUtils {
	/**
	 * hmac签名
	 * @param data 数据
	 * @param key 密钥
	 * @return 签名
	 */
	public static String hmacSha1(String data, String key) {
		byte[] hmacData = null;
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			// Key and data are encoded with the platform default charset, so non-ASCII input can
			// sign differently on devices with different defaults.
			Key macKey = new SecretKeySpec(key.getBytes(), "HmacSHA1");
			mac.init(macKey);
			hmacData = mac.doFinal(data.getBytes());
			return HexDigits.toHex(hmacData);
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
		}
		return HexDigits.toHex(hmacData);
	}
	
	/**
	 * 计算md5
	 * @param source  源数据
	 * @param charset 编码
	 */
	public static String md5Hex(String source, String charset) {
	    if (StringHelper.isBlank(source)) {
	        return "";
	    }
	    try {
	        return HexDigits.toHex(md5(source.getBytes(charset)));
	    } catch (UnsupportedEncodingException e) {
	        return "";
	    }
	}
	
	/**
	 * 计算md5
	 * @param data
	 */
	public static byte[] md5(byte[] data) {
	    return digest(data, "MD5");
	}
	
	public static String toHex(byte[] bytes) {
	    if (bytes == null) {
	      return "";
	    }
	    return HexDigits.toHex(bytes);
	}
	
	private static byte[] digest(byte[] bytes, String algorithm) {
	    if (bytes == null) {
	        return new byte[0];
	    }
	    try {
	        MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
	        messageDigest.update(bytes);
	        return messageDigest.digest();
	    } catch (NoSuchAlgorithmException e) {
	        return new byte[0];
	    }
	}
}
