/*
 * Turns one stored mail Message into flat string and number values. The constructor reads the mail
 * type and the server-side attachments header once, and caches the original date, subject and
 * message id from that header. Every other getter reads the message again on each call. getContent
 * builds display HTML and rewrites local and server attachment URIs into cid: references.
 * Recipient lists are joined with semicolons, while attachment refs and extra headers are
 * serialized with JsonUtils.
 */
package com.cyrovio.mailapp.mailapi.data;

import android.net.Uri;
import android.text.TextUtils;

import com.cn21.android.utils.JsonUtils;
import com.cyrovio.mailapp.mailapi.util.AttachmentHeaderUtils;
import com.fsck.k9.helper.MessageTextHelper;
import com.fsck.k9.mail.Address;
import com.fsck.k9.mail.Message;
import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.mail.Multipart;
import com.fsck.k9.mail.Part;
import com.fsck.k9.mail.internet.MimeUtility;
import com.fsck.k9.mail.internet.TextBody;
import com.fsck.k9.mail.store.LocalStore;
import com.fsck.k9.mail.store.UnavailableStorageException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MailParams {

	private Message mMessage;
	
	private String mMailType;
	
	/**
	 * Null when the message carries no attachments header; then getAttachmentListInfo returns null
	 * and replaceFwdCID leaves content untouched.
	 */
	private ServerSideAttachmentsHeader mAttahmentsHeader;
	
	private long mOrgInternalDate;
	
	private String mOrgSubject;
	
	private String mOrgMailMessageId;

	public MailParams(Message msg) {

		mMessage = msg;

		mMailType = AttachmentHeaderUtils.getMailType(mMessage);

		mAttahmentsHeader = AttachmentHeaderUtils.getAttachmentsHeader(mMessage);

		if (mAttahmentsHeader != null) {

			mOrgInternalDate = mAttahmentsHeader.orgInternalDate;

			mOrgSubject = mAttahmentsHeader.orgSubject;
			
			mOrgMailMessageId = mAttahmentsHeader.orgMailMessageID;

		}
		else {

			// Without a header the subject is null and the date is -1, while mOrgMailMessageId
			// keeps its default of null.
			mOrgSubject = null;

			mOrgInternalDate = -1;

		}

	}

	/**
	 * Uses the first text/html part, and falls back to the first text/plain part only when no HTML
	 * part exists; a plain part counts only if its body is a TextBody. Returns null when neither
	 * yields text.
	 */
	private String getTextForDisplay() throws MessagingException {

		String searchText = null;
		
		Part part = MimeUtility.findFirstPartByMimeType(mMessage, "text/html");
		if (part != null) {
			searchText = MimeUtility.getTextFromPart(part);
		} else {
			part = MimeUtility.findFirstPartByMimeType(mMessage, "text/plain");
			if (part != null && part.getBody() instanceof TextBody) {
				searchText = ((TextBody) part.getBody()).getText();
			}
		}
		
		// Text that is not a full HTML document gets wrapped in the HTML head and foot
		if (searchText != null && !searchText.startsWith("<html")) {
			// The startsWith check is case-sensitive, so text beginning with <HTML is wrapped as
			// well; the extra 64 is only an initial capacity guess.
			StringBuilder sb = new StringBuilder(searchText.length() + 64);
			sb.append(MessageTextHelper.prefix()).append(searchText).append(MessageTextHelper.suffix());
			searchText = sb.toString();
		}
		return searchText;

	}

	/**
	 * Joins each address's string form with semicolons and skips empty ones, so [a@x, "", b@y]
	 * gives "a@x;b@y". Returns null for a null or empty array, or when every address renders
	 * empty.
	 */
	private String makeFromAddress(Address[] recipients) {

		String result = null;

		if (recipients != null && recipients.length > 0) {

			StringBuilder _sb = new StringBuilder();

			for (int i = 0; i < recipients.length; i++) {

				String r = recipients[i].toString();

				if (!TextUtils.isEmpty(r)) {
					_sb.append(r);
					_sb.append(";");
				}

			}

			String address = _sb.toString();
			
			if (address.length() > 0) {
				// Drops the semicolon the loop appends after the last kept address.
				result = address.substring(0, address.length() - 1);
			}

		}

		return result;

	}

	/**
	 * Walks the MIME tree depth-first and threads content through each recursive call. For each
	 * local attachment part with a Content-ID, it replaces every literal occurrence of that
	 * attachment's content URI with cid:<id>.
	 */
	private String replaceAllCID(String content, Part part, Message message) {

		if (part.getBody() instanceof Multipart) {

			Multipart mp = (Multipart) part.getBody();

			for (int i = 0, count = mp.getCount(); i < count; i++) {

				content = replaceAllCID(content, mp.getBodyPart(i), message);

			}

		}
		else if (part instanceof LocalStore.LocalAttachmentBodyPart) {

			// A failure in one part is swallowed, including one from a null content string; that
			// part is skipped and content passes on unchanged.
			try {

				String contentId = MimeUtility.unfoldAndDecode(part.getContentId());

				if (!TextUtils.isEmpty(contentId)) {

					LocalStore.LocalAttachmentBody lab = (LocalStore.LocalAttachmentBody) ((LocalStore.LocalAttachmentBodyPart) part).getBody();

					if (lab != null) {

						Uri contentUri = lab.getContentUri();

						if (contentUri != null) {

							content = content.replaceAll(Pattern.quote(contentUri.toString()), "cid:" + contentId);

						}

					}

				}

			}
			catch (Exception e) {

			}

		}

		return content;

	}

	/**
	 * For each internal attachment ref that has both a URI and a content ID, replaces every
	 * literal occurrence of that server URI with cid:<contentId>. Refs of other types are left
	 * alone.
	 */
	private String replaceFwdCID(String content) {

		if (mAttahmentsHeader != null) {

			ArrayList<ServerSideAttachmentRef> attachmentRefs = mAttahmentsHeader.attachmentRefs;

			if (attachmentRefs != null) {

				for (ServerSideAttachmentRef ssar : attachmentRefs) {

					if (ssar.type.equals(ServerSideAttachmentRef.TYPE_INTERNAL) && !TextUtils.isEmpty(ssar.uri) && !TextUtils.isEmpty(ssar.contentId)) {

						content = content.replaceAll(Pattern.quote(ssar.uri), Matcher.quoteReplacement("cid:" + ssar.contentId));

					}

				}

			}

		}

		return content;
		
	}

	/**
	 * Copies id, type, contentType and, when present, contentId of each attachment ref into beans
	 * and serializes the list. Returns null when there is no header or the ref list is null or
	 * empty.
	 */
	public String getAttachmentListInfo() {

		if (mAttahmentsHeader != null) {

			ArrayList<ServerSideAttachmentRef> attachmentRefs = mAttahmentsHeader.attachmentRefs;

			if (attachmentRefs != null && !attachmentRefs.isEmpty()) {

				ArrayList<AttachmentInfoBean> infoList = new ArrayList<AttachmentInfoBean>();

				for (ServerSideAttachmentRef ssar : attachmentRefs) {

					AttachmentInfoBean a = new AttachmentInfoBean();

					a.id = ssar.id;

					a.type = ssar.type;

					a.contentType = ssar.contentType;

					if (ssar.contentId != null) {
						a.contentId = ssar.contentId;
					}

					infoList.add(a);

				}

				return JsonUtils.toJson(infoList);

			}

		}

		return null;

	}

	/**
	 * Returns the BCC addresses joined by makeFromAddress, or null when there are none or the
	 * lookup throws MessagingException; getCc and getTo follow the same steps.
	 */
	public String getBcc() {

		Address[] bccRecipients = null;

		try {
			bccRecipients = mMessage.getRecipients(Message.RecipientType.BCC);
		}
		catch (MessagingException e) {
		}

		return (bccRecipients != null && bccRecipients.length > 0) ? makeFromAddress(bccRecipients) : null;

	}

	public String getCc() {

		Address[] ccRecipients = null;

		try {
			ccRecipients = mMessage.getRecipients(Message.RecipientType.CC);
		}
		catch (MessagingException e) {
		}

		return (ccRecipients != null && ccRecipients.length > 0) ? makeFromAddress(ccRecipients) : null;

	}
	
	/**
	 * Builds the display HTML, then rewrites local attachment URIs, then server attachment URIs.
	 * Any exception prints its stack trace and yields null, and a message with no usable text part
	 * also ends as null.
	 */
	public String getContent() {

		try {
			String content = getTextForDisplay();

			content = replaceAllCID(content, mMessage, mMessage);

			content = replaceFwdCID(content);

			return content;

		}
		catch (Exception e) {

			e.printStackTrace();

		}

		return null;

	}
	
	/**
	 * Serializes non-standard headers as a map from name to first value. Returns null when the
	 * names cannot be read or there are none. When only the removed standard headers exist, an
	 * empty map is still serialized.
	 */
	public String getExtHeaders() {

		String ext_headers = null;

		Set<String> headers = null;

		try {
			// Copying into a new set keeps the removals below away from the message's own
			// collection; names must match exactly, since HashSet compares case-sensitively.
			headers = new HashSet<String>(mMessage.getHeaderNames());
		}
		catch (UnavailableStorageException e) {
			e.printStackTrace();
		}

		if (headers != null && !headers.isEmpty()) {
			headers.remove("From");
			headers.remove("Sender");
			headers.remove("To");
			headers.remove("CC");
			headers.remove("BCC");
			headers.remove("Subject");
			headers.remove("Date");
			headers.remove("Content-Type");
			headers.remove("SIGNET_SIGN");
			headers.remove("X-MAILAPP-ATTACH-REFS");

			Map<String, String> _ext_headers = new HashMap<String, String>();

			for (String header : headers) {

				try {

					String[] _values = mMessage.getHeader(header);

					if (_values != null && _values.length > 0) {

						_ext_headers.put(header, _values[0]);

					}

				}
				catch (MessagingException e) {

				}

			}

			ext_headers = JsonUtils.toJson(_ext_headers);

		}

		return ext_headers;

	}
	
	public String getFrom() {

		// Only the first From address is returned, or null when there is none.
		Address[] tmpFromList = mMessage.getFrom();
		
		if(tmpFromList != null && tmpFromList.length > 0) {
			return tmpFromList[0].toString();
		}
		
		return null;
		
	}
	
	public String getMailType() {

		return mMailType;

	}
	
	public long getOrgInternalDate() {

		return mOrgInternalDate;

	}
	
	public String getOrgMailMessageId() {

		return mOrgMailMessageId;

	}
	
	public String getOrgSubject() {

		return mOrgSubject;

	}

	public long getSendDate() {

		// Milliseconds since the epoch, as given by Date.getTime.
		return mMessage.getSentDate().getTime();

	}

	public String getSignetId() {

		return mMessage.getSignetId();

	}

	public String getSubject() {

		return mMessage.getSubject();

	}
	
	public String getTo() {

		Address[] toRecipients = null;

		try {
			toRecipients = mMessage.getRecipients(Message.RecipientType.TO);
		}
		catch (MessagingException e) {
		}

		return (toRecipients != null && toRecipients.length > 0) ? makeFromAddress(toRecipients) : null;
		
	}
	
}
