/*
 * Fills a MessageSummary from a locally stored message so list views can show it: trimmed subject
 * and preview, flags, the first sender and, in sent or drafts folders, the first To address, plus
 * a business record looked up from the message's label list. One shared instance serves the
 * process and keeps the first context it was given, used only to read localized folder names. A
 * second method reports whether an address appears among a message's To or Cc recipients.
 */
package com.cyrovio.mailapp.helper;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.activity.MessageFolderContext;
import com.cyrovio.mailapp.activity.MessageSummary;
import com.cyrovio.mailapp.business.BusinessVoCenter;
import com.cyrovio.mailapp.mailapi.data.BusinessListInfo;
import com.cn21.android.utils.CommonUtils;
import com.fsck.k9.Account;
import com.fsck.k9.mail.Address;
import com.fsck.k9.mail.Flag;
import com.fsck.k9.mail.Message;
import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.mail.store.LocalStore;

public class MessageInfoLoader {
    private Context context;
    /**
     * Created on the first getInstance call; later calls return it and ignore their context
     * argument.
     */
    private static MessageInfoLoader instance;

    private MessageInfoLoader(Context context) {
        this.context = context;
    }

    public static synchronized MessageInfoLoader getInstance(Context context) {
        if (instance == null) {
            instance = new MessageInfoLoader(context);
        }
        return instance;
    }

    /**
     * The message must be a LocalStore.LocalMessage, since any other type fails the cast, which is
     * not caught here. A MessagingException stops filling partway, leaving fields set before it in
     * place.
     */
    public void loadMessageInfo(MessageSummary messageSummary, Message message, MessageFolderContext mfc, Account account) {
        // 由于要获取邮件的uid，必须转自LocalStore.LocalMessage
        try {
            LocalStore.LocalMessage lm = (LocalStore.LocalMessage) message;
            LocalStore.LocalMessage localMessage = lm;
            messageSummary.messageUid = localMessage.getUid();

            // An already set date is kept; the sent date only fills a missing one.
            if (messageSummary.date == null)
                messageSummary.date = localMessage.getSentDate();

            String tempSubject = localMessage.getSubject();
            if (TextUtils.isEmpty(tempSubject)) {
                messageSummary.threadId = "";
            } else if (tempSubject.length() > 80) {
                messageSummary.threadId = tempSubject.substring(0, 80);
            } else {
                messageSummary.threadId = tempSubject;
            }

            // 去前缀
            tempSubject = CommonUtils.stripReplyPrefix(messageSummary.threadId);
            messageSummary.subject = tempSubject;

            String tempPreview = localMessage.getPreview();
            if (TextUtils.isEmpty(tempPreview)) {
                messageSummary.preview = "";
            } else if (tempPreview.length() > 40) {
                messageSummary.preview = tempPreview.substring(0, 40) + "...";
            } else {
                messageSummary.preview = tempPreview;
            }

            messageSummary.folderName = mfc.folderName;
            messageSummary.read = localMessage.isSet(Flag.SEEN);
            messageSummary.answered = localMessage.isSet(Flag.ANSWERED);
            messageSummary.starred = localMessage.isSet(Flag.FLAGGED);
            messageSummary.deleted = localMessage.isSet(Flag.X_DOWNLOADED_FULL);
            messageSummary.draft = localMessage.isSet(Flag.X_DOWNLOADED_PARTIAL);

            Address[] senders = localMessage.getFrom();
            // Only the first From address is used, and it goes into the recipient field.
            if (senders.length > 0) {
                messageSummary.recipient = senders[0];
                String recipientStr = senders[0].getAddress();
            } else {
                // 给个默认值防止空指针
                messageSummary.recipient = new Address("email@email.com", "发件人");
            }

            // Folder names are compared case-insensitively with the localized sent and drafts
            // names; in other folders the sender field is not assigned here.
            if (context.getResources().getString(StringRes.sent_folder_name).equalsIgnoreCase(mfc.folderName)
            		|| context.getResources().getString(StringRes.drafts_folder_name).equalsIgnoreCase(mfc.folderName)) {
                Address[] recipients = localMessage.getRecipients(Message.RecipientType.TO);
                if (recipients.length > 0) {
                    messageSummary.sender = recipients[0];
                    String senderStr = recipients[0].getAddress();
                } else {
                    // With no To address, the account's own email fills the sender field.
                    messageSummary.sender = new Address(account.getEmail(), "");
                }
            }
            // The label list, an '&'-separated string of numeric ids, is kept in body; the loop
            // below takes the first id strictly inside the range.
            messageSummary.body = localMessage.getLabelList();
            int labelID = -1;
            try {
				if (!TextUtils.isEmpty(messageSummary.body)) {
					String[] labelIDStrs = messageSummary.body.split("&");
					if (labelIDStrs != null) {
						for (String takeShipItem : labelIDStrs) {
							// A non-numeric entry throws and ends the scan with labelID still -1:
							// '7&1090000005' gives 1090000005, while 'x&1090000005' leaves -1.
							int labelIDint = Integer.parseInt(takeShipItem);
							if(labelIDint > 1080000000 && labelIDint < 1110000000){
								labelID = labelIDint;
								break;
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
            // The lookup is keyed by account email and label id, -1 when none matched; a hit sets
            // the business flag and stores the business id and text in the cc and bcc list fields.
            BusinessListInfo.BusinessVo businessVo = BusinessVoCenter.getInstance().findBusinessVoByLabelId(account.getEmail(), labelID);
            if(businessVo != null){
            	messageSummary.forwarded = true; //messageSummary.forwarded现用于标记邮件是否有取件业务
            	messageSummary.ccList = businessVo.id;
            	messageSummary.bccList = businessVo.text;
            }else{
            	messageSummary.forwarded = false;
            }
            
            messageSummary.receivedTime = localMessage.getId();
            messageSummary.attachmentCount = localMessage.getAttachmentCount();
            messageSummary.accountUuid = account.getUuid();
            messageSummary.messageId = localMessage.getMessageId();
        } catch (MessagingException e) {
            Log.w("k9", "Unable to load message info", e);
        }
    }
    
    /**
     * Compares addresses exactly and case-sensitively, To first and then Cc; Bcc is not checked.
     * Any exception is printed and yields false.
     */
    public boolean isRecipient(Message message, String email){
    	try {
    		Address[] tos = message.getRecipients(Message.RecipientType.TO);
    		if(tos != null && tos.length > 0){
    			for(Address address : tos){
    				String string = address.getAddress();
    				if(!TextUtils.isEmpty(string) && string.equals(email)){
    					return true;
    				}
    			}
    		}
    		
    		tos = message.getRecipients(Message.RecipientType.CC);
    		if(tos != null && tos.length > 0){
    			for(Address address : tos){
    				String string = address.getAddress();
    				if(!TextUtils.isEmpty(string) && string.equals(email)){
    					return true;
    				}
    			}
    		}
    		
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return false;
    }
}
