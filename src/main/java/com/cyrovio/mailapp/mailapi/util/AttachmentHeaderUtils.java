package com.cyrovio.mailapp.mailapi.util;

import android.text.TextUtils;
import android.util.Base64;

import com.cyrovio.mailapp.mail.data.Mail189AttachmentIdHeader;
import com.cyrovio.mailapp.mailapi.data.ServerSideAttachmentsHeader;
import com.fsck.k9.mail.Message;
import com.google.gson.Gson;

import java.nio.charset.Charset;

/**
 * Reads and writes the app's private message headers. Object values are stored as Base64 of their
 * UTF-8 JSON, so they stay plain ASCII in the header. Header failures are swallowed: a message
 * that cannot take a header is left without it, and a header that cannot be read gives null.
 */
public class AttachmentHeaderUtils {

	private static final String HEADER_MAIL_TYPE = "X-MAILAPP-MAIL-TYPE";
	private static final String HEADER_ATTACH_REFS = "X-MAILAPP-ATTACH-REFS";
	private static final String HEADER_ATTACH_IDS = "ATTACHMENT_PARTID_MAP_HEADER";

	/** Mail type of an ordinary message; postcards carry "1". */
	private static final String MAIL_TYPE_NORMAL = "0";

	private static final Charset UTF8 = Charset.forName("UTF-8");

	/** Marks a newly built message as an ordinary mail. */
	public static void initHeaders(Message message) {
		setHeader(message, HEADER_MAIL_TYPE, MAIL_TYPE_NORMAL);
	}

	/** The first mail-type value, or null when the message has none. */
	public static String getMailType(Message message) {
		return firstHeader(message, HEADER_MAIL_TYPE);
	}

	public static ServerSideAttachmentsHeader getAttachmentsHeader(Message message) {
		return decode(firstHeader(message, HEADER_ATTACH_REFS), ServerSideAttachmentsHeader.class);
	}

	public static ServerSideAttachmentsHeader readAttachmentsHeader(Message message) {
		return getAttachmentsHeader(message);
	}

	/** Replaces any earlier attachment-reference header. */
	public static void writeAttachmentsHeader(Message message, ServerSideAttachmentsHeader header) {
		setHeader(message, HEADER_ATTACH_REFS, encode(header));
	}

	public static void attachHeader(Message message, ServerSideAttachmentsHeader header) {
		writeAttachmentsHeader(message, header);
	}

	/** Stores the part id to server attachment id map. */
	public static void writeAttachmentIdHeader(Message message, Mail189AttachmentIdHeader header) {
		setHeader(message, HEADER_ATTACH_IDS, encode(header));
	}

	private static String encode(Object value) {
		return Base64.encodeToString(new Gson().toJson(value).getBytes(UTF8), Base64.NO_WRAP);
	}

	private static <T> T decode(String value, Class<T> type) {
		if (TextUtils.isEmpty(value)) {
			return null;
		}
		try {
			return new Gson().fromJson(new String(Base64.decode(value, Base64.DEFAULT), UTF8), type);
		} catch (Exception e) {
			return null;
		}
	}

	private static void setHeader(Message message, String name, String value) {
		try {
			message.setHeader(name, value);
		} catch (Exception e) {
		}
	}

	private static String firstHeader(Message message, String name) {
		try {
			String[] values = message.getHeader(name);
			return values != null && values.length > 0 ? values[0] : null;
		} catch (Exception e) {
			return null;
		}
	}
}
