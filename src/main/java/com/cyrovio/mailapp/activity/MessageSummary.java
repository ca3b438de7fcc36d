/*
 * Holds one message's list data as public fields and derives display strings from the sender and
 * recipient addresses. A summary's identity is its account uuid, folder name and uid: equals
 * compares those three, and hashCode uses the uid alone, which stays consistent because equal
 * summaries share a uid. toMessageReference copies the same three, plus the thread id, into a
 * MessageReference, and matchesReference compares through that reference.
 */
package com.cyrovio.mailapp.activity;

import android.text.TextUtils;

import com.cn21.android.utils.Base64Util;
import com.fsck.k9.activity.MessageReference;
import com.fsck.k9.mail.Address;

import java.util.Date;

public class MessageSummary {
	public String accountUuid;//邮件所属账户uuid
	public String folderName;//邮件所属文件夹名字
	public String messageUid;//邮件的uid
	public String threadId;//邮件的线程ID

	public String subject;//主题
	public Date date;//邮件收到时间
	public String formattedDate;//邮件接收时间的格式化时间
	public Address sender;//发件人
	public Address recipient;//收件人
	public int attachmentCount;//附件总数
	public boolean read;//是否已读
	public boolean answered;//是否已回复
	public boolean forwarded;//是否已转发
	public String messageId;//邮件id
	public String preview;
	public boolean deleted;//是否已删除
	public boolean hasAttachments;//是否有附件
	public boolean draft;//是否是草稿
	public boolean flagged;

	public long receivedTime;
	public String senderAddress;
	public String recipientAddress;

	public boolean encrypted;
	public String ccList;//抄送
	public String bccList;//取件业务的文字
	public boolean starred;//是否星标(FLAGGED)
	public String body;//标签id, 以&分隔


    //格式化后的日期
	public String getFormattedDate() {
		// Formatted once and cached. Later changes to date are not reflected unless formattedDate
		// is reset to null.
		if (formattedDate == null) {
			formattedDate = Base64Util.formatDate(date);
		}

		return formattedDate;
	}

	public String getSenderName() {//发件人名字
		// Falls back from the display name to the address. With no sender the result is the empty
		// string, and "发件人" appears only when the chosen value is null.
		String personal = "";
		if (sender != null) {
			personal = sender.getPersonal();
			if (TextUtils.isEmpty(personal)) {
				personal = sender.getAddress();
			}
		}

		return personal == null ? "发件人" : personal;
	}

	public String getSender() {//发件人地址
		String address = sender != null ? sender.getAddress() : null;
		return address == null ? "" : address;
	}

	public String getRecipientAddress() {
		String address = "";
		if (recipient != null) {
			address = recipient.getAddress();
		}
		// With no recipient the result is the empty string. A recipient with a null address gives
		// a fixed placeholder address.
		return address == null ? "email@email.com" : address;
	}

	public String getRecipientName() {	
		String personal = "";
		if (recipient != null) {
			personal = recipient.getPersonal();
			if (TextUtils.isEmpty(personal)) {
				personal = recipient.getAddress();
			}
		}
		// Uses the same "发件人" fallback as getSenderName.
		return personal == null ? "发件人" : personal;
	}
	

	public MessageReference toMessageReference() {
		MessageReference ref = new MessageReference();

		// Each identity value goes into both the named field and the one-letter field.
		ref.accountUuid = ref.a = accountUuid;
		ref.folderName = ref.b = folderName;
		ref.uid = ref.c = messageUid;
		ref.threadId = threadId;
		return ref;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof MessageSummary) {
			MessageSummary other = (MessageSummary) o;
			// folderName, accountUuid and messageUid must be non-null on this object, or this
			// comparison throws.
			return (folderName.equals(other.folderName) && accountUuid.equals(other.accountUuid) && messageUid
					.equals(other.messageUid));
		}
		return false;
	}

	@Override
	public int hashCode() {
		return messageUid.hashCode();
	}

	public boolean matchesReference(MessageReference ref) {
		// The match is decided by MessageReference.equals on the newly built reference.
		return toMessageReference().equals(ref);
	}
}
