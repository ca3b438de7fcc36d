package app.calendar.util;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/**
 * The calendar service's two encodings: a one-way digest (MD5, lower-case hex) and Triple DES
 * (ECB, PKCS5 padding, the first 24 key bytes) in lower-case hex.
 */
public class Crypto {
	public static String encrypt(String text) {
		try {
			return toHex(MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static String encrypt(byte[] key, String text) {
		try {
			Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(key)));
			return toHex(cipher.doFinal(text.getBytes("UTF-8")));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}
}
