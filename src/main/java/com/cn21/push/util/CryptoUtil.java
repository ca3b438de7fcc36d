/*
 * Encrypts and decrypts strings with the XXTEA block cipher and exchanges the ciphertext as
 * lowercase hex. On encryption, text becomes UTF-8 bytes. bytesToInts packs those bytes
 * little-endian into 32-bit words and appends the byte length as an extra word. encryptWords mixes
 * the words in place, then intsToBytes unpacks every word and bytesToHex renders the result.
 * Decryption runs the same path backwards and reads the trailing length word to cut off padding.
 */
package com.cn21.push.util;

import java.io.UnsupportedEncodingException;

public final class CryptoUtil {
	/**
	 * Lowercase table indexed by a nibble value from 0 to 15; bytesToHex takes two entries per
	 * byte.
	 */
	private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	public static String encrypt(String s, String key) {
		// Starts empty so that a failed UTF-8 encoding yields an empty string rather than an
		// exception.
		byte[] bytes = new byte[0];
		try {
			bytes = encryptBytes(s.getBytes("UTF-8"), key.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			LogUtil2.logException("XXTea", "encrypt", e);
		}
		return new String(bytesToHex(bytes));
	}

	/**
	 * Returns null instead of throwing when the hex is malformed or when the stored length word is
	 * larger than the data, because intsToBytes then yields null and building the String fails
	 * inside the RuntimeException catch.
	 */
	public static String decrypt(String s, String key) {
		try {
			byte[] bytes = hexToBytes(s.toCharArray());
			return new String(decryptBytes(bytes, key.getBytes()), "UTF-8");
		} catch (RuntimeException e) {
			LogUtil2.logException("XXTea", "decrypt", e);
		} catch (UnsupportedEncodingException e) {
			LogUtil2.logException("XXTea", "decrypt", e);
		}
		return null;
	}

	/**
	 * Empty input is returned as is. Otherwise a length word is appended: 5 bytes become 2 data
	 * words plus a word holding 5, and all 12 resulting bytes are kept.
	 */
	public static byte[] encryptBytes(byte[] data, byte[] key) {
		if (data.length == 0) {
			return data;
		}
		return intsToBytes(encryptWords(bytesToInts(data, true),
				bytesToInts(key, false)), false);
	}

	/**
	 * Expects output of encryptBytes: no length word is added when packing, but the last decrypted
	 * word is read as the original byte count.
	 */
	public static byte[] decryptBytes(byte[] data, byte[] key) {
		if (data.length == 0) {
			return data;
		}
		return intsToBytes(decryptWords(bytesToInts(data, false),
				bytesToInts(key, false)), true);
	}

	/**
	 * Encrypts the words in place and returns the same array; fewer than two words come back
	 * unchanged. Short keys are zero-padded to four words, and m & 3 ^ e only ever indexes the
	 * first four.
	 */
	public static int[] encryptWords(int[] v, int[] k) {
		int n = v.length - 1;
		if (n < 1) {
			return v;
		}
		if (k.length < 4) {
			int[] key = new int[4];
			System.arraycopy(k, 0, key, 0, k.length);
			k = key;
		}
		int z = v[n], y = v[0], sum = 0, e;
		int DELTA = 0x9e3779b9;
		int m, q;
		// The round count falls as the block grows: 3 words (n = 2) give 6 + 52 / 3 = 23 rounds,
		// while 2 words give 32.
		q = 6 + 52 / (n + 1);
		while (q-- > 0) {
			sum = sum + DELTA;
			// Two bits of the running sum pick which key words are used in this round.
			e = (sum >>> 2) & 3;
			for (m = 0; m < n; m++) {
				y = v[m + 1];
				z = v[m] += ((z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4))
						^ ((sum ^ y) + (k[m & 3 ^ e] ^ z));
			}
			// After the loop m equals n, so the last word wraps around to mix with v[0] and uses
			// key index n & 3 ^ e.
			y = v[0];
			z = v[n] += ((z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4))
					^ ((sum ^ y) + (k[m & 3 ^ e] ^ z));
		}
		return v;
	}

	/**
	 * Reverses encryptWords in place with the same round count and key padding, walking the words
	 * from last to first.
	 */
	public static int[] decryptWords(int[] v, int[] k) {
		int n = v.length - 1;
		if (n < 1) {
			return v;
		}
		if (k.length < 4) {
			int[] key = new int[4];
			System.arraycopy(k, 0, key, 0, k.length);
			k = key;
		}
		int z = v[n], y = v[0], sum, e;
		int DELTA = 0x9e3779b9;
		int m, q;
		q = 6 + 52 / (n + 1);
		// Starts from the sum the encryptor reached; the product wraps in int arithmetic exactly
		// as the repeated additions did. Because the delta is odd, sum returns to 0 only after
		// exactly q subtractions.
		sum = q * DELTA;
		while (sum != 0) {
			e = (sum >>> 2) & 3;
			for (m = n; m > 0; m--) {
				z = v[m - 1];
				y = v[m] -= ((z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4))
						^ ((sum ^ y) + (k[m & 3 ^ e] ^ z));
			}
			z = v[n];
			y = v[0] -= ((z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4))
					^ ((sum ^ y) + (k[m & 3 ^ e] ^ z));
			sum = sum - DELTA;
		}
		return v;
	}

	/**
	 * Packs four bytes per int, little-endian: byte i goes to int i / 4 at shift 8 * (i % 4). Five
	 * bytes need 2 ints, and with includeLength a third int holds 5.
	 */
	private static int[] bytesToInts(byte[] bytes, boolean includeLength) {
		int n;
		if ((bytes.length & 3) == 0) {
			n = (bytes.length >>> 2);
		} else {
			n = (bytes.length >>> 2) + 1;
		}
		int[] ints;

		if (includeLength) {
			ints = new int[n + 1];
			ints[n] = bytes.length;
		} else {
			ints = new int[n];
		}

		int len = bytes.length;
		for (int i = 0; i < len; ++i) {
			ints[i >>> 2] |= (bytes[i] & 0xff) << ((i & 3) << 3);
		}

		return ints;
	}

	/**
	 * Unpacks each int into four little-endian bytes. With includeLength, the last int gives the
	 * byte count: a count above the array's total byte capacity yields null, and a smaller count
	 * truncates the padding.
	 */
	private static byte[] intsToBytes(int[] ints, boolean includeLength) {
		int n = ints.length << 2;

		if (includeLength) {
			int m = ints[ints.length - 1];
			if (m > n) {
				return null;
			} else {
				n = m;
			}
		}

		byte[] bytes = new byte[n];
		for (int i = 0; i < n; ++i) {
			bytes[i] = (byte) ((ints[i >>> 2] >>> ((i & 3) << 3)) & 0xff);
		}

		return bytes;
	}

	/**
	 * Reads two digits per byte, high nibble first, so "0aff" gives bytes 10 and -1. An odd length
	 * or a non-hex character throws, and uppercase digits are accepted too.
	 */
	public static byte[] hexToBytes(char[] cs) throws RuntimeException {
		int len = cs.length;

		if ((len & 1) != 0) {
			throw new RuntimeException("Odd number of characters.");
		}

		byte[] ba = new byte[len >> 1];
		for (int i = 0, j = 0; i < len;) {
			int x = (hexDigitValue(cs[i], i) << 4);
			i++;
			x |= hexDigitValue(cs[i], i);
			i++;
			ba[j++] = (byte) (x & 0xff);
		}

		return ba;
	}

	public static char[] bytesToHex(byte[] bytes) {
		final int len = bytes.length;
		char[] cs = new char[len << 1];

		int index = 0;
		for (int i = 0; i < len; i++) {
			int x = bytes[i] & 0xff;
			cs[index++] = HEX_DIGITS[x >>> 4];
			cs[index++] = HEX_DIGITS[x & 0x0f];
		}
		return cs;
	}

	/**
	 * The offset is used only in the error message.
	 */
	protected static int hexDigitValue(char c, int offset)
			throws RuntimeException {
		int val = Character.digit(c, 16);
		if (val == -1) {
			throw new RuntimeException("Illegal hexadecimal charcter " + c
					+ " at index " + offset);
		}
		return val;
	}
}
