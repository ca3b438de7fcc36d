package com.cn21.flowcon.utils;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the open API's request parameters: AES/CBC (zero IV, as the client's other AES calls)
 * under the MD5 of the key, as upper-case hex.
 */
public class ParamEncryptor {
    public String encrypt(String params, String charset, String key) throws Exception {
        byte[] keyBytes = MessageDigest.getInstance("MD5").digest(key.getBytes(charset));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(new byte[16]));
        return HashUtil.toHexString(cipher.doFinal(params.getBytes(charset))).toUpperCase();
    }
}
