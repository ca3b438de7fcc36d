/*
 * Turns byte ranges cut from a raw buffer into readable values: dotted IPv4 text, colon-grouped
 * hex text for 16-byte addresses, and unsigned integers read in big- or little-endian order. The
 * methods share no state. Each one checks the length or catches an index error and returns a fixed
 * fallback rather than throwing.
 */
package com.cn21.flowcon.sdk;

import com.cn21.flowcon.utils.HashUtil;
import com.cn21.flowcon.utils.LogUtil;

public class ByteParser {

	/**
	 * Only a length of exactly 4 is formatted; any other length, or an index error, gives the
	 * fallback string.
	 */
	public static String formatIpv4(byte[] payload, int start, int len) {
		String ip = "-1.-1.-1.-1";
		if (len == 4) {
			try {
				StringBuilder sb = new StringBuilder("");
				int end = start + len;
				for (int i = start; i < end; i++) {
					sb.append(payload[i] & 0xFF);

					if (i < end - 1) {
						sb.append(".");
					}
				}

				ip = sb.toString();
			} catch (Exception ex) {
				LogUtil.e("", ex);
				ip = "-1.-1.-1.-1";
			}
		}
		return ip;
	}

	public static String formatColonHex(byte[] payload, int start, int len) {
		String str = "";
		if (len == 16) {
			try {
				str = HashUtil.toHexString(payload, start, len);
				StringBuilder sb = new StringBuilder(str);
				// On the 32-character hex string of 16 bytes, j counts the colons already inserted
				// and shifts each position, so colons land at 4, 9, 14 … 34, giving eight groups
				// of four.
				for (int i = 4, j = 0; i < 32; i += 4, j++) {
					sb.insert(i + j, ":");
				}
				str = sb.toString();
			} catch (Exception ex) {
				LogUtil.e("", ex);
				str = "";
			}
		}

		return str;
	}

	/**
	 * Builds the value with the most significant byte first; bytes 01 02 with length 2 give 0x0102
	 * = 258. Int shifts use only the low five bits, so the length should be at most 4. An index
	 * error returns 0.
	 */
	public static int readIntBigEndian(byte[] byteBuffer, int start, int length) {
		int value = 0;
		int iOffset = start;
		for (int i = 0; i < length; i++) {
			int shift = length - 1 - i;
			try {
				value |= ((byteBuffer[iOffset] & 0xFF) << (shift * 8));
				iOffset++;
			} catch (Exception e) {
				LogUtil.e("字节数组转换成功数字（低位在后，高位在前）失败", e);
				value = 0;
				break;
			}
		}

		return value;
	}

	public static int readIntLittleEndian(byte[] byteBuffer, int start,
			int length) {
		int value = 0;
		int iOffset = start;
		for (int i = 0; i < length; i++) {
			// Byte i is shifted by i*8, so bytes 01 02 give 0x0201 = 513.
			int shift = i;
			try {
				value |= ((byteBuffer[iOffset] & 0xFF) << (shift * 8));
				iOffset++;
			} catch (Exception e) {
				LogUtil.e("字节数组转换成功数字（低位在前，高位在后）失败", e);
				value = 0;
				break;
			}
		}

		return value;
	}

	/**
	 * 按低位在前、高位在后转换成long型
	 */
	public static long readLongLittleEndian(byte[] byteBuffer, int start,
			int length) {
		long value = 0;
		int iOffset = start;
		for (int i = 0; i < length; i++) {
			int shift = i;
			try {
				// The cast to long happens before the shift, so bytes past the fourth reach the
				// high 32 bits; up to 8 bytes fit.
				value |= ((long) (byteBuffer[iOffset] & 0xFF) << (shift * 8));
				iOffset++;
			} catch (Exception e) {
				LogUtil.e("字节数组转换成功数字（低位在前，高位在后）失败", e);
				value = 0;
				break;
			}
		}

		return value;
	}
}
