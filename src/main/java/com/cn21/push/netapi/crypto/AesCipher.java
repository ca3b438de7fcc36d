/*
 * Encrypts and decrypts strings with AES, using the password's bytes directly as the key. The
 * transformation passed as padding is used as given. The exact name "AES/CBC/Nopadding" gets an IV
 * and manual zero-fill; any other name is set up without an IV. A key that is not 16, 24 or 32
 * bytes makes init throw, so the method returns null.
 */
package com.cn21.push.netapi.crypto;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.cn21.push.util.Base64Util;

public class AesCipher {

	public static byte[] encrypt(String target ,String password , String iv,String padding) {

		try {

			Cipher cipher = Cipher.getInstance(padding);

			SecretKeySpec key = new SecretKeySpec(password.getBytes(), "AES");

			byte[] resultByte = null;
			if("AES/CBC/Nopadding".equals(padding)){
				// Without padding the input must be zero-filled up to a whole number of blocks
				int blockSize = cipher.getBlockSize();
				byte[] dataBytes = target.getBytes();
				int plaintextLength = dataBytes.length;
				if (plaintextLength % blockSize != 0) {
				    // Rounds up to the next block, e.g. 20 bytes with block size 16 gives 20 + 12
				    // = 32.
				    plaintextLength = plaintextLength + (blockSize - (plaintextLength % blockSize));
				 }

				byte[] plaintext = new byte[plaintextLength];
				System.arraycopy(dataBytes, 0, plaintext, 0, dataBytes.length);

				cipher.init(Cipher.ENCRYPT_MODE, key,new IvParameterSpec(iv.getBytes()));
				
				resultByte = plaintext;
		       }
			else{

				resultByte = target.getBytes();
			 	cipher.init(Cipher.ENCRYPT_MODE, key);
			}
			
			// Returns the raw ciphertext bytes, not Base64 text.
			return cipher.doFinal(resultByte);

		} catch (Exception e) {

			// Any failure is printed and the method returns null.
			e.printStackTrace();

		}
		return null;

	}

	public static byte[] decrypt(String target,String  password , String iv,String padding) {

		try {

			// Input must be Base64 text.
			byte[] targeByte = Base64Util.decode(target);

			Cipher cipher = Cipher.getInstance(padding);

			SecretKeySpec key = new SecretKeySpec(password.getBytes(), "AES");
			if("AES/CBC/Nopadding".equals(padding)){
		
				cipher.init(Cipher.DECRYPT_MODE, key,new IvParameterSpec(iv.getBytes()));
		    }
		    else{
				cipher.init(Cipher.DECRYPT_MODE, key);
			}

			return cipher.doFinal(targeByte);

		} catch (Exception e) {

			// Failures return null without logging.
			return null;

		}

	}

	
}
