/*
 * Fetches one card mail from the remote store through Mail189StoreAgent, rebuilds it as a
 * MimeMessage and appends it to the local "%X-MAIL_BUS" folder. downloadCardMail first checks that
 * folder and stops if the message is already flagged as fully downloaded. Otherwise buildMessage
 * copies the subject, dates, addresses, an optional HTML part and each attachment, using
 * applyAttachmentHeaders for attachment headers. Store data for each attachment is mapped to its
 * id and written into the message as an attachment-id header.
 */
package com.cyrovio.mailapp.mailcard;

import android.text.TextUtils;

import com.cyrovio.mailapp.mail.data.Mail189AttachmentIdHeader;
import com.cyrovio.mailapp.mail.data.MailCardAttachmentInfo;
import com.cyrovio.mailapp.mail.data.MailCardInfo;
import com.cyrovio.mailapp.mailapi.Mail189StoreAgent;
import com.cyrovio.mailapp.mailapi.util.AttachmentHeaderUtils;
import com.cyrovio.mailapp.store.mail189.Mail189FolderSync;
import com.fsck.k9.Account;
import com.fsck.k9.mail.Address;
import com.fsck.k9.mail.Flag;
import com.fsck.k9.mail.Folder;
import com.fsck.k9.mail.Message;
import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.mail.Multipart;
import com.fsck.k9.mail.Part;
import com.fsck.k9.mail.internet.MimeBodyPart;
import com.fsck.k9.mail.internet.MimeMessage;
import com.fsck.k9.mail.internet.MimeMultipart;
import com.fsck.k9.mail.internet.MimeUtility;
import com.fsck.k9.mail.internet.TextBody;
import com.fsck.k9.mail.store.LocalStore;

import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * 
 * 名片邮件下载类
 */
public class MailCardDownloader {
    
    /**
     * Created on the first getInstance call; the object keeps no per-call state, so every caller
     * can share it.
     */
    private static MailCardDownloader instance = null;
    
    private MailCardDownloader(){}
    
    public static MailCardDownloader getInstance() {
        if(instance == null) {
            instance = new MailCardDownloader();
        }
        return instance;
    }
    
    /** The same as downloadCardMail. */
    public boolean download(Account account, String cloudFolderId, String msgId, int nCatalogId) {
        return downloadCardMail(account, cloudFolderId, msgId, nCatalogId);
    }

    /**
     * 下载名片邮件并保存到本地文件夹
     */
    public boolean downloadCardMail(Account account,String cloudFolderId, final String msgId,int nCatalogId) {
        LocalStore.LocalFolder mCardBusFolder = null;
        try {
            if(account == null) {
                return false;
            }
            mCardBusFolder = account.getLocalStore().getFolder("%X-MAIL_BUS");
            mCardBusFolder.open(Folder.OpenMode.READ_WRITE);
            Message msg = mCardBusFolder.getMessage(msgId);
            // A message that exists locally without X_DOWNLOADED_FULL is fetched again rather than
            // skipped.
            if (msg != null && msg.isSet(Flag.X_DOWNLOADED_FULL)) {
                // Message has already been fully downloaded, don't bother
                // loading again
                return true;
            }
            
            Mail189StoreAgent mAgent = Mail189StoreAgent.forAccount(account);
            
            // readMail supplies the structured fields and getDisplayMessage the HTML text; null
            // for localMsg makes buildMessage start from a new MimeMessage.
            Message remoteMessage = buildMessage(mAgent.readMail(msgId, nCatalogId), mAgent.getDisplayMessage(msgId, nCatalogId), null, msgId, nCatalogId, mAgent);
            
            // Setting this flag makes the next call for the same msgId return early at the check
            // above.
            remoteMessage.setFlag(Flag.X_DOWNLOADED_FULL, true);
            remoteMessage.setFlag(Flag.SEEN, true);
            Message[] messages = {remoteMessage};
            mCardBusFolder.appendMessages(messages);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            if (mCardBusFolder != null) {
                mCardBusFolder.close();
            }
        }
        return false;
    }
    
    /**
     * Fills a MimeMessage from the remote fields. A failure on one attachment is printed and that
     * attachment is left out while the rest are still added; other failures propagate to
     * downloadCardMail.
     */
    private Message buildMessage(MailCardInfo mailItem, String msgOptionalHeaders,
            MimeMessage localMsg,String uid,int nCatalogId,Mail189StoreAgent mailStoreAgent) throws Exception {

        MimeMessage m = localMsg != null ? localMsg : new MimeMessage();
        
        m.setUid(uid);

        // A sentDate of 0 or less counts as absent, so neither the internal nor the sent date is
        // set.
        if (mailItem.sentDate > 0) {
            m.setInternalDate(new Date(mailItem.sentDate));
        }
        //messageID
        m.setMessageId(mailItem.messageID);
        m.setSubject(mailItem.subject);
        
        if (!TextUtils.isEmpty(mailItem.displayMessage)) {
            m.addHeader("X-MAILAPP-MSG-PREVIEW", mailItem.displayMessage);
        }

        if (mailItem.sentDate > 0) {
            m.addSentDate(new Date(mailItem.sentDate));
        }
        if (mailItem.star) {
            m.setFlag(Flag.FLAGGED, true);
        }
        
        Address[] fromAdds = null;
        if(mailItem.from != null && mailItem.from.length > 0){
            fromAdds = new Address[mailItem.from.length];
            for(int i=0; i<mailItem.from.length; i++){
                fromAdds[i] = new Address(mailItem.from[i].address, mailItem.from[i].personal);
            }
        }
        // Only the first sender is kept even when several are given.
        if(fromAdds != null && fromAdds.length > 0)
            m.setFrom(fromAdds[0]); //发件人暂时只获取有效邮件地址的第一个地址
        
        Address[] toAdds = null;
        if(mailItem.to != null && mailItem.to.length >0 ) {
            toAdds = new Address[mailItem.to.length];
            for(int i=0; i<mailItem.to.length; i++){
                toAdds[i] = new Address(mailItem.to[i].address, mailItem.to[i].personal);
            }
        }
        if(toAdds != null && toAdds.length > 0)
            m.setRecipients(Message.RecipientType.TO, toAdds);
        
        Address[] ccAdds = null;
        if(mailItem.cc != null && mailItem.cc.length >0 ) {
            ccAdds = new Address[mailItem.cc.length];
            for(int i=0; i<mailItem.cc.length; i++){
                ccAdds[i] = new Address(mailItem.cc[i].address, mailItem.cc[i].personal);
            }
        }
        if(ccAdds != null && ccAdds.length > 0)
            m.setRecipients(Message.RecipientType.CC, ccAdds);
        
        Address[] bccAdds = null;
        if(mailItem.bcc != null && mailItem.bcc.length >0 ) {
            bccAdds = new Address[mailItem.bcc.length];
            for(int i=0; i<mailItem.bcc.length; i++){
                bccAdds[i] = new Address(mailItem.bcc[i].address, mailItem.bcc[i].personal);
            }
        }
        if(bccAdds != null && bccAdds.length > 0)
            m.setRecipients(Message.RecipientType.BCC, bccAdds);
        
        Multipart mp = new MimeMultipart();
        
        // With an empty display message the multipart has no text part and may hold only
        // attachments, or nothing at all.
        if(!TextUtils.isEmpty(msgOptionalHeaders)) {
            MimeBodyPart bp = new MimeBodyPart(new TextBody(msgOptionalHeaders), "text/html");

            MimeUtility.setCharset("UTF-8", bp);
            
            mp.addBodyPart(bp);
        }
        
        if (mailItem.attachmentList != null && mailItem.attachmentList.size() > 0) {
            final HashMap<String, String> attachmentHeaderMap = new HashMap<String, String>();
            final Mail189AttachmentIdHeader attachmentIdHeader = new Mail189AttachmentIdHeader();
            for (MailCardAttachmentInfo attachmentInfo : mailItem.attachmentList) {
                InputStream input = null;
                try {
                    // Must be a SizedBodyPart, because applyAttachmentHeaders casts the part to
                    // that type and would fail on a plain MimeBodyPart.
                    MimeBodyPart attachment = new Mail189FolderSync.SizedBodyPart();

                    applyAttachmentHeaders(attachment, attachmentInfo, attachmentHeaderMap);

                    // decode
                    input = mailStoreAgent.openAttachment(uid, nCatalogId, attachmentInfo.id);
                    attachment.setBody(MimeUtility.decodeBody(input, null));

                    mp.addBodyPart(attachment);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The attachment stream is closed here whether decoding succeeded or not.
                    if (input != null) {
                        input.close();
                    }
                }
            }
            // The map has an entry for each attachment whose headers were applied, including one
            // whose body later failed to load.
            attachmentIdHeader.attachmentIdMap = attachmentHeaderMap;
            AttachmentHeaderUtils.writeAttachmentIdHeader(m, attachmentIdHeader);
        }

        m.setBody(mp);
        return m;
    }
    
    /** Set attachment headers */
    public static void applyAttachmentHeaders(Part part,MailCardAttachmentInfo attachment,HashMap<String, String> map) throws MessagingException {
        part.setHeader("Content-Type", attachment.contentType);
        String cid = attachment.contentId;
        if(!TextUtils.isEmpty(cid)) {
            int start = cid.indexOf('<');
            int end = cid.lastIndexOf('>');
            // Only the presence of both brackets is checked, so "<abc>" is kept as is and "abc"
            // becomes "<abc>".
            if(start != -1 && end !=-1) {
                part.setHeader("Content-ID", cid);
            }else {
                part.setHeader("Content-ID", "<" + cid + ">");
            }
        }

        StringBuilder contentDisposition = new StringBuilder();
        final int attachmentSize = attachment.size;
        contentDisposition.append(attachment.contentDisposition);
        final String contentDispositionString = MimeUtility.getHeaderParameter(contentDisposition.toString(), "size");
        String sizeParameter = null;
        // An existing size parameter is kept; otherwise one is appended, so "attachment;
        // filename=a.png" with size 2048 becomes "attachment; filename=a.png;\n size=2048".
        if (contentDispositionString == null) {
            sizeParameter = String.format(";\n size=%d", attachmentSize);
            contentDisposition.append(sizeParameter);
        }
        part.setHeader("Content-Disposition", contentDisposition.toString());
        part.setHeader("Content-Transfer-Encoding", attachment.contentTransferEncoding);
        
        final Mail189FolderSync.SizedBodyPart sizedPart = (Mail189FolderSync.SizedBodyPart)part;
        sizedPart.setSize(attachmentSize);
        String storeData = attachment.imapPartId;
        // imapPartId is preferred; when it is empty, the attachment id as a string is used, so an
        // id of 7 gives "7", and that value also becomes the map key.
        if (TextUtils.isEmpty(storeData)) {
            storeData = attachment.id + "";
        }
        part.setHeader("X-Android-Attachment-StoreData", storeData);

        //attachmentid 和 attachment第一个store的内容（就是imapId）的对应关系
        map.put(storeData, attachment.id + "");
    }
}
