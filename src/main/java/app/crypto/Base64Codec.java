package app.crypto;

import java.nio.charset.Charset;

/**
 * Standard Base64 (RFC 4648, with padding, no line breaks).
 */
public final class Base64Codec {
	private static final Charset ASCII = Charset.forName("US-ASCII");

	private Base64Codec() {
	}

	public static String encode(byte[] data) {
		if (data == null) {
			return null;
		}
		return new String(org.apache.commons.codec.binary.Base64.encodeBase64(data), ASCII);
	}

	/** Decodes Base64 text; characters outside the alphabet (line breaks, spaces) are skipped. */
	public static byte[] decode(String text) {
		if (text == null) {
			return null;
		}
		return org.apache.commons.codec.binary.Base64.decodeBase64(text.getBytes(ASCII));
	}
}
