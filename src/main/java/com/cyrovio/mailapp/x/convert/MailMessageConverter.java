/*
 * Turns one server mail record into a K-9 MimeMessage. buildMessage copies the uid, flags, dates,
 * preview, addresses and message id onto the message. When a structure is present, it then builds
 * a multipart body of one HTML text part followed by one SizedBodyPart per attachment.
 * applyAttachmentHeaders fills each attachment part's MIME headers and records its IMAP part id
 * against the server attachment id in a map. buildMessage shares that map across the loop and
 * finally writes it onto the message as an attachment-id header.
 */
package com.cyrovio.mailapp.x.convert;

import android.text.TextUtils;

import com.cyrovio.mailapp.mail.data.Mail189AttachmentIdHeader;
import com.cyrovio.mailapp.mail.data.Mail189AttachmentInfo;
import com.cyrovio.mailapp.mail.data.Mail189MailContentData;
import com.cyrovio.mailapp.mailapi.util.AttachmentHeaderUtils;
import com.cyrovio.mailapp.store.mail189.Mail189FolderSync.FlaggableMessage;
import com.cyrovio.mailapp.store.mail189.Mail189FolderSync.SizedBodyPart;
import com.fsck.k9.mail.Address;
import com.fsck.k9.mail.Flag;
import com.fsck.k9.mail.Message;
import com.fsck.k9.mail.Message.RecipientType;
import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.mail.Part;
import com.fsck.k9.mail.internet.MimeBodyPart;
import com.fsck.k9.mail.internet.MimeMessage;
import com.fsck.k9.mail.internet.MimeMultipart;
import com.fsck.k9.mail.internet.MimeUtility;
import com.fsck.k9.mail.internet.TextBody;

import java.util.Date;
import java.util.HashMap;

public class MailMessageConverter {

    /**
     * Fills _message when one is given, otherwise a new FlaggableMessage. Setting flags casts to
     * FlaggableMessage, so a given message must be one whenever flags is null or holds a
     * recognised flag.
     */
    public static Message buildMessage(Mail189MailContentData msg, String defEnc, MimeMessage _message) throws MessagingException {
        
        MimeMessage message = _message;
        if (_message == null)
            message = new FlaggableMessage();
        
        // The server message id becomes the uid, and below it is also the Message-ID fallback.
        message.setUid(msg.messageId);
        
        // A null list marks the flags as unknown with X_UNDEFINE. An empty list sets nothing, and
        // names other than Answered, Seen or Flagged (matched case-insensitively) are ignored.
        if (msg.flags != null) {
            if(!msg.flags.isEmpty()) {
                for (int i = 0; i<msg.flags.size(); i++) {
                    String flag = msg.flags.get(i);
                    if(flag.equalsIgnoreCase("Answered")) {
                        ((FlaggableMessage)message).setFlagInternal(Flag.ANSWERED, true);
                    } else  if(flag.equalsIgnoreCase("Seen")) {
                        ((FlaggableMessage)message).setFlagInternal(Flag.SEEN, true);
                    } else  if(flag.equalsIgnoreCase("Flagged")) {
                        ((FlaggableMessage)message).setFlagInternal(Flag.FLAGGED, true);
                    }
                }
            } 
        } else {
             ((FlaggableMessage)message).setFlagInternal(Flag.X_UNDEFINE, true);
        }
        
        // The date string goes through the lenient Date(String) parser. An unparsable value throws
        // and is swallowed, leaving the internal date unset.
        try {
            if (!TextUtils.isEmpty(msg.date)) {
                Date receivedDate = new Date(msg.date);
                message.setInternalDate(receivedDate);
            }
        } catch (Exception ex) {
        }
        
        if (!TextUtils.isEmpty(msg.mailabstract)) {
            message.addHeader("X-MAILAPP-MSG-PREVIEW", msg.mailabstract);
        }
        
        Mail189MailContentData.Mail189MailHeader headerinfo = msg.headers;
        if (headerinfo != null) {
            try {
                // If sendDate cannot be turned into a Date, the received date string is tried as
                // the sent date instead. If both fail, no sent date is added.
                Date sendDate = new Date(headerinfo.sendDate);
                message.addSentDate(sendDate);
            } catch (Exception ex) {
                try {
                    message.addSentDate(new Date(msg.date));
                } catch (Exception eex) {
                }
            }
            
            if (!TextUtils.isEmpty(msg.headers.mailMessageId))
                message.setMessageId(msg.headers.mailMessageId);
            else
                message.setMessageId(msg.messageId);
                                        
            // Only the first parsed address is used as the sender.
            Address[] sender = Address.parse(msg.headers.from);
            if (sender != null && sender.length > 0) {
                message.setFrom(sender[0]);
            }
            message.setSubject(msg.headers.subject);
            
            if (!TextUtils.isEmpty(msg.headers.to))
                message.setRecipients(RecipientType.TO, Address.parse(msg.headers.to));
            
            // A failing CC list is logged and skipped so the rest of the message is still built.
            // TO has no such guard.
            try {
                if (!TextUtils.isEmpty(msg.headers.cc))
                    message.setRecipients(RecipientType.CC, Address.parse(msg.headers.cc));
            
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        
        }

        // Without a structure the message gets no body at all. With one, the content becomes the
        // first part of a multipart.
        if (msg.structure != null) {
            TextBody body = null;
            MimeMultipart mp = new MimeMultipart();

            body = new TextBody(msg.content);

            // The content is always labelled text/html. defEnc sets its charset only when it is
            // non-empty.
            MimeBodyPart bp = new MimeBodyPart(body, "text/html");
            if (!TextUtils.isEmpty(defEnc))
                MimeUtility.setCharset(defEnc, bp);
            mp.addBodyPart(bp);
            
            // The id map and its header are written only when at least one attachment exists.
            if (msg.structure.attachments != null && msg.structure.attachments.isEmpty() == false) {
                HashMap<String, String> attMap = new HashMap<String, String>();
                Mail189AttachmentIdHeader attIds = new Mail189AttachmentIdHeader();
                
                for (int i=0; i<msg.structure.attachments.size(); i++) {
                    Mail189AttachmentInfo attinfo = msg.structure.attachments.get(i);
                    SizedBodyPart  sizedBodyPart = new SizedBodyPart();
                    applyAttachmentHeaders(sizedBodyPart, attinfo, attMap);
                    
                    mp.addBodyPart(sizedBodyPart);
                    
                }
                
                attIds.attachmentIdMap = attMap;
                // The header is written once, after the loop, so it holds every attachment's
                // entry.
                AttachmentHeaderUtils.writeAttachmentIdHeader(message, attIds);
            }
            message.setBody(mp);
        }
        
        return message;
    }
    
    public static void applyAttachmentHeaders(Part part, Mail189AttachmentInfo attachment, HashMap<String, String> attMap) throws MessagingException {
    	part.setHeader("Content-Type", attachment.contentType);
   
    	// Content-ID is wrapped in angle brackets unless it already holds both '<' and '>'. For
    	// example, abc becomes <abc>, while <abc> is kept as is.
    	String contentId = attachment.contentId;
        if (!TextUtils.isEmpty(contentId)) {
            int lidx = contentId.indexOf('<');
            int ridx = contentId.lastIndexOf('>');
            if ( ! (lidx == -1 || ridx == -1)) {
            	part.setHeader("Content-ID", contentId);
            } else
                part.setHeader("Content-ID", new StringBuilder().append('<').append(contentId).append('>').toString());
        }
        
        StringBuilder disposition = new StringBuilder();
    	int size = attachment.size;
    	disposition.append(attachment.contentDisposition);
        // A size parameter is appended only when the disposition lacks one. For example,
        // "attachment; filename=a.txt" with size 1024 becomes "attachment; filename=a.txt;
        // size=1024".
        if (MimeUtility.getHeaderParameter(disposition.toString(), "size") == null) {
            disposition.append(String.format("; size=%d", size));
        }
    	part.setHeader("Content-Disposition", disposition.toString());
    	
        // The SizedBodyPart cast that follows means the part passed in must be a SizedBodyPart, as
        // buildMessage supplies.
        part.setHeader("Content-Transfer-Encoding", attachment.contentTransferEncoding);
        
    	((SizedBodyPart)part).setSize(size);

    	// The IMAP part id is stored as a header on the part and is also the map key, with the
    	// server attachment id as the value. A repeated part id overwrites the earlier entry.
    	int __imapPartId = attachment.imapPartId;
    	part.setHeader("X-Android-Attachment-StoreData", String.valueOf(__imapPartId));

        String __id = String.valueOf(__imapPartId);
        String reId = String.valueOf(attachment.id);
        attMap.put(__id, reId);
    }
}
