/*
 * Groups the original mail's internal date, subject and message id with its attachment refs;
 * MailParams caches the first three fields and reads the refs.
 */
package com.cyrovio.mailapp.mailapi.data;

import java.util.ArrayList;

public final class ServerSideAttachmentsHeader {

	/**
	 * 原始邮件的内部时间戳
	 */
	public long orgInternalDate;

	/**
	 * 原始邮件的标题
	 */
	public String orgSubject;
	
	/**
	 * 原始邮件的messageId
	 */
	public String orgMailMessageID;

	/**
	 * 原始邮件的附件引用列表
	 */
	public ArrayList<ServerSideAttachmentRef> attachmentRefs;

}
