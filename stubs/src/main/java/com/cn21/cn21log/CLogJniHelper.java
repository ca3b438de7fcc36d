// Replacement of the log SDK's native crypto helper (a JNI library no registry serves), written
// from the app's calls: AES for the request fields, RSA for the log-file key.
package com.cn21.cn21log;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class CLogJniHelper {
    private static final String IV = "0123456789876543";

    /** AES/CBC of text with the 16-character key, Base64; null on a missing key or text. */
    static String clogpbaes(String text, String key) {
        if (text == null || key == null || key.length() != 16)
            return null;
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"),
                    new IvParameterSpec(IV.getBytes("UTF-8")));
            return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * RSA of the key with the log server's public key (Base64 X.509, from the system property
     * "clog.rsa.public.key" of the run), Base64; null when no server key is set.
     */
    static String clogpbrsa(String key) {
        String serverKey = System.getProperty("clog.rsa.public.key");
        if (key == null || serverKey == null || serverKey.isEmpty())
            return null;
        try {
            PublicKey pub = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(serverKey, Base64.DEFAULT)));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, pub);
            return Base64.encodeToString(cipher.doFinal(key.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }
}
