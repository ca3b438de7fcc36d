/*
 * Plain holder for a shared mail card; sentDate is a long, and addresses are arrays of the inner
 * CardAddress class, which is not static, so creating one directly needs an enclosing MailCardInfo
 * instance.
 */
package com.cyrovio.mailapp.mail.data;

import java.util.List;

/**
 * 分享卡片详情
 */
public class MailCardInfo {
	public int msId;
	public String messageId;
	public long sentDate;
	public String subject;
	public String desc;
	public String displayMessage;
	public boolean star;
	public CardAddress[] from;
	public CardAddress[] to;
	public CardAddress[] cc;
	public CardAddress[] bcc;
	public String messageIdHtmlId;
	/**
	 * Separate from messageId above; the two fields differ only in letter case.
	 */
	public String messageID;
	public int size;
	public boolean vmail;
	public int code;
	public List<MailCardAttachmentInfo> attachmentList;
	public String realFrom;
	public class CardAddress{
		public String personal;
		public String address;
	}
}
