/*
 * Decrypts Base64 text with DES in ECB mode and PKCS5 padding, keyed by the UTF-8 bytes of a
 * string. createDesKey turns those bytes into a DES key, whose spec needs at least 8 bytes and
 * uses only the first 8; every failure propagates to the caller. The plaintext bytes become a
 * String in the platform default charset.
 */
package com.cn21.android.utils;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import app.crypto.Base64Codec;

/**
 * 加解密工具类
 *
 */
public class DesUtils {
	
	private static Key createDesKey(byte[] key) throws Exception {
		DESKeySpec desKey = new DESKeySpec(key);
    	SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
    	Key secretKey = keyFactory.generateSecret(desKey);
    	return secretKey;
	}
	
	public static String decryptDes(String cipherText, String key) throws Exception {
    	Key secretKey = createDesKey(key.getBytes("UTF-8"));
    	
       	Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");	
       	cipher.init(Cipher.DECRYPT_MODE, secretKey);  

       	byte[] cipherContent = Base64Codec.decode(cipherText);
       	byte[] content = cipher.doFinal(cipherContent);
       	return new String(content);
    }
	
}
