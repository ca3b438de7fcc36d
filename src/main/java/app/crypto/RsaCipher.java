/*
 * Performs RSA encryption and decryption with a public key supplied as Base64 text of an
 * X.509-encoded key. The caller chooses the cipher transformation string, and both operations
 * return null if decoding, key parsing or the cipher step throws.
 */
package app.crypto;

import java.io.UnsupportedEncodingException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RsaCipher {

	/**
	 * Only Base64-decodes the key text; encrypt and decrypt both use it before parsing the X.509
	 * key spec.
	 */
	public static byte[] decodeKey(String sKey) throws UnsupportedEncodingException {
		byte[] key = Base64Codec.decode(sKey);
		return key;
	}

	public static byte[] encrypt(byte[] data, String key, String transform) {
		try {
			byte[] keyBytes = decodeKey(key);
			X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(keyBytes);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");

			PublicKey pubKey = keyFactory.generatePublic(x509KeySpec);
			Cipher cipher = Cipher.getInstance(transform);
			cipher.init(Cipher.ENCRYPT_MODE, pubKey);
			return cipher.doFinal(data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static byte[] decrypt(byte[] data, String key, String algorithm) {
		try {
			byte[] keyBytes = decodeKey(key);
			X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(keyBytes);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			PublicKey pubKey = keyFactory.generatePublic(x509KeySpec);

			Cipher cipher = Cipher.getInstance(algorithm);
			cipher.init(Cipher.DECRYPT_MODE, pubKey);
			return cipher.doFinal(data);
		} catch (Exception e) {
		}
		return null;
	}
}
