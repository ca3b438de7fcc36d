/*
 * Wraps javax.crypto AES for string inputs. decrypt Base64-decodes its input, while encrypt
 * returns raw ciphertext bytes. Both build the key from the secret string's default-charset bytes,
 * and both return null if any step throws.
 */
package app.crypto;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

	public static byte[] decrypt(String src, String secret, String iv, String type){
		try{
			byte[] result = null;

			byte[] clearBytes = Base64Codec.decode(src);
			Cipher cipher = Cipher.getInstance(type);
			SecretKeySpec keySpec = new SecretKeySpec(secret.getBytes(), "AES");
			// Only this exact transformation string gets an IV, built from the iv string's bytes;
			// any other transformation is initialised without one.
			if("AES/CBC/Nopadding".equals(type))
				cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv.getBytes()));
			else
				cipher.init(Cipher.DECRYPT_MODE, keySpec);
			result = cipher.doFinal(clearBytes);

			return result;
		}catch (Exception e){
		}
		return null;
	}

	public static byte[] encrypt(String src, String secret, String iv, String type){
		try{
			byte[] clearBytes = null;
			byte[] encrypted = null;
			Cipher cipher = Cipher.getInstance(type);
			SecretKeySpec keySpec = new SecretKeySpec(secret.getBytes(), "AES");

			if("AES/CBC/Nopadding".equals(type)){
				int blockSize = cipher.getBlockSize();
				byte[] srcByte = src.getBytes();

				// NoPadding needs whole blocks, so zero-fill up to the block size
				int plaintextLength = srcByte.length;
				if (plaintextLength % blockSize != 0){
					// Example: with a 16-byte block and a 20-byte input, 20 % 16 = 4, so the
					// length grows by 12 to 32; a 16-byte input stays at 16.
					plaintextLength = plaintextLength + (blockSize - (plaintextLength % blockSize));
				}
				clearBytes = new byte[plaintextLength];
				System.arraycopy(srcByte, 0, clearBytes, 0, srcByte.length);
				cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv.getBytes()));
			}else{
				clearBytes = src.getBytes();
				cipher.init(Cipher.ENCRYPT_MODE, keySpec);
			}
			encrypted = cipher.doFinal(clearBytes);

			return encrypted;
		}catch (Exception e){
			// Unlike decrypt, a failure here prints its stack trace before null is returned.
			e.printStackTrace();
		}
		return null;
	}
}
