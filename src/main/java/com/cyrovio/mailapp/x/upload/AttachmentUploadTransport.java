/*
 * Sends a message through the mail API client, first uploading local attachments that are not yet
 * on the server. uploadAndSend opens a client, optionally sets the progress total, and reads any
 * server-side attachment references already in the message. It then walks the part tree, uploading
 * each local attachment and adding a reference to the shared mRefs list, writes the list back as a
 * header, calls sendMail and closes. close clears both the client and the account, so each
 * instance serves one send: open has no account afterwards.
 */
package com.cyrovio.mailapp.x.upload;

import com.cn21.android.k9ext.cache.DownloadProgress;
import com.cn21.android.k9ext.factory.MailComponents;
import com.cn21.android.k9ext.report.MailSendData;
import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mailapp.mailapi.MailApiClient;
import com.cyrovio.mailapp.mailapi.data.AttachmentUploadResponse;
import com.cyrovio.mailapp.mailapi.data.MailParams;
import com.cyrovio.mailapp.mailapi.data.ServerSideAttachmentRef;
import com.cyrovio.mailapp.mailapi.data.ServerSideAttachmentsHeader;
import com.cyrovio.mailapp.mailapi.data.SociaEmaillinfo;
import com.cyrovio.mailapp.mailapi.exception.MailApiException;
import com.cyrovio.mailapp.mailapi.util.AttachmentHeaderUtils;
import com.fsck.k9.Account;
import com.fsck.k9.mail.AuthenticationFailedException;
import com.fsck.k9.mail.Body;
import com.fsck.k9.mail.Message;
import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.mail.Multipart;
import com.fsck.k9.mail.Part;
import com.fsck.k9.mail.Transport;
import com.fsck.k9.mail.internet.MimeUtility;
import com.fsck.k9.mail.store.LocalStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CancellationException;

public class AttachmentUploadTransport extends Transport {

    /**
     * Set by open and cleared by close. It is used only for the final sendMail call.
     */
    MailApiClient mClient;

    /**
     * References to server-side attachments. The list is seeded from the message header in
     * uploadAndSend and appended to by uploadAttachment.
     */
    ArrayList<ServerSideAttachmentRef> mRefs = null;

    Account mAccount;

    public AttachmentUploadTransport(Account account) {
        super();
        mAccount = account;
    }

    /**
     * reqCount is passed through unchanged to sendMail. sendMessage passes 0.
     */
    public SociaEmaillinfo uploadAndSend(final Message message, final int reqCount,
                                         DownloadProgress progress)
            throws MessagingException {

        // open must run first, because sendMail below uses the client it sets.
        open();

        if (progress != null) {
            estimateUploadSize(message, progress);
        }

        ServerSideAttachmentsHeader refsHdr = null;
        // References already present in the message header are kept, and new uploads are appended
        // after them.
        refsHdr = AttachmentHeaderUtils.readAttachmentsHeader(message);
        if (refsHdr != null) {
            mRefs = refsHdr.attachmentRefs;
        }
        else {
            refsHdr = new ServerSideAttachmentsHeader();
        }

        if (mRefs == null) {
            mRefs = new ArrayList<ServerSideAttachmentRef>();
        }

        // Upload time is stored in MailSendData.attTimes whether the upload succeeds or fails.
        long uicStart = System.currentTimeMillis();

        try {
            // recursively upload attachment parts
            uploadParts(message, progress);
            MailSendData.attTimes = System.currentTimeMillis() - uicStart;
        } catch (Exception e) {
            // Any failure, including a missing or non-numeric size parameter, is reported and
            // rethrown as a MessagingException, so nothing is sent.
            MailSendData.attTimes = System.currentTimeMillis() - uicStart;
            MailComponents.getInstance().getReportProvider().getReportListener().onMailReport(
                    mAccount != null ? mAccount.getEmail() : "",
                    "SendMail", "upload unuploaded attachments Exception："+e.getMessage());
            e.printStackTrace();
            throw new MessagingException(e.getMessage());
        }

        // The header is rewritten only when there is at least one reference.
        if (mRefs != null && !mRefs.isEmpty()) {
            refsHdr.attachmentRefs = mRefs;
            AttachmentHeaderUtils.writeAttachmentsHeader(message, refsHdr);
        }

        // MailParams is built from the message only after the references header has been written.
        MailParams mm = new MailParams(message);
        try {
            SociaEmaillinfo res = mClient.sendMail(mm, false, false, reqCount);
            if (progress != null) {
                // On success the full total is added, so the progress reaches at least the total.
                progress.addDownloaded(progress.getTotal());
            }

            return res;
        } catch (MailApiException e) {
            // Error code 10 from the API becomes an AuthenticationFailedException. Every other API
            // error, and any other exception, becomes a plain MessagingException.
            if (e.getErrorCode() == 10) {
                throw new AuthenticationFailedException(e.getMessage());
            }
            else {
                throw new MessagingException(e.getMessage());
            }
        } catch (Exception e) {
            throw new MessagingException(e.getMessage());
        } finally {
            // close runs on both success and failure, leaving the instance without a client or
            // account.
            close();
        }
    }

    @Override
    public void close() {
        if (mClient != null) {
            mClient = null;
        }

        if (mAccount != null) {
            mAccount = null;
        }
    }

    /**
     * Looks up the client by the account's email and account number. mAccount must be non-null, so
     * open cannot follow close.
     */
    @Override
    public void open() throws MessagingException {
        String acno = CommonUtils.getAccountNumber(mAccount);
        mClient = MailApiClient.getInstance(mAccount.getEmail(), acno);
    }

    @Override
    public void sendMessage(Message message, DownloadProgress progress) throws MessagingException {
        uploadAndSend(message, 0, progress);
    }

    /**
     * Only the top-level parts of a multipart body are examined, unlike uploadParts, which
     * recurses. A part counts only if it is a LocalAttachmentBodyPart whose body has a content
     * URI.
     */
    private void estimateUploadSize(Message message, DownloadProgress progress)
            throws
            MessagingException {
        Body body = message.getBody();
        long attachmentSize = 0;

        if (body instanceof Multipart) {
            Multipart mp = (Multipart) body;
            for (int i = 0; i < mp.getCount(); i++) {
                Part part = mp.getBodyPart(i);

                if (part instanceof LocalStore.LocalAttachmentBodyPart) {
                    LocalStore.LocalAttachmentBody lab =
                            (LocalStore.LocalAttachmentBody) part.getBody();
                    if (lab.getContentUri() == null) {
                        continue;
                    }

                    String disposition = MimeUtility.unfoldAndDecode(part.getDisposition());
                    String size = MimeUtility.getHeaderParameter(disposition, "size");
                    // The size parameter of Content-Disposition is taken as the byte count. Each
                    // counted attachment also increments MailSendData.attSize.
                    attachmentSize += Long.parseLong(size);
                    MailSendData.attSize++;
                }
            }
        }

        MailParams mailParams = new MailParams(message);
        long totalSize = attachmentSize;
        totalSize += mailParams.getSubject().getBytes().length;
        totalSize += mailParams.getContent().getBytes().length;

        // The total is the attachment bytes plus the subject and content bytes plus a fixed 2 KiB.
        // For example, 1000 + 10 + 500 + 2048 = 3558.
        totalSize += 2 * 1024;

        MailSendData.attLength = attachmentSize;
        progress.setTotal(totalSize);
    }

    /**
     * Walks the tree depth-first. A multipart recurses into every child in order, and leaves that
     * are local attachment parts or carry a local attachment body are uploaded.
     */
    private void uploadParts(Part part, DownloadProgress progress)
            throws
            MessagingException,
            CancellationException,
            MailApiException,
            IOException {

        if (part.getBody() instanceof Multipart) {
            // consider all parts in the multipart
            Multipart mp = (Multipart) part.getBody();
            for (int i = 0; i < mp.getCount(); i++) {
                uploadParts(mp.getBodyPart(i), progress);
            }
        }
        else if (part instanceof LocalStore.LocalAttachmentBodyPart ||
                part.getBody() instanceof LocalStore.LocalAttachmentBody) {
            String disposition = MimeUtility.unfoldAndDecode(part.getDisposition());
            String contentId = MimeUtility.unfoldAndDecode(part.getContentId());
            LocalStore.LocalAttachmentBody lab =
                    (LocalStore.LocalAttachmentBody) part.getBody();
            if (lab == null) {
                return;
            }

            if (lab.getContentUri() == null) {       // not a local unuploaded attachment
                return;
            }

            // The byte count comes from the disposition's size parameter, as in
            // estimateUploadSize.
            String size = MimeUtility.getHeaderParameter(disposition, "size");

            String disposition1 = MimeUtility.unfold(part.getContentType());
            // The file name is the decoded name parameter of Content-Type, and it also helps
            // choose the MIME type for viewing.
            String name = MimeUtility.decode(MimeUtility.getHeaderParameter(disposition1, "name"));
            String mime = MimeUtility.getMimeTypeForViewing(
                    part.getMimeType(), name);

            uploadAttachment(lab, Long.parseLong(size), name, mime, contentId, progress);
        }
    }

    /**
     * 上传附件
     */
    private void uploadAttachment(Body body,
                                  long size,
                                  String name,
                                  String mime,
                                  String contentId,
                                  DownloadProgress progress)
            throws
            CancellationException,
            MailApiException,
            IOException, MessagingException {

        // The client is looked up again from mAccount, which is still set here because close only
        // runs after the upload loop.
        String accountNumber = CommonUtils.getAccountNumber(mAccount);
        MailApiClient client = MailApiClient.getInstance(mAccount.getEmail(), accountNumber);
        AttachmentUploadResponse res = client.uploadAttachment(
            body.getInputStream(),
            size, name, mime, progress);
        // Each successful upload adds one reference of type upload. It carries the server id, file
        // name, content type, size, and the part's Content-ID when it has one.
        if (res != null) {
            ServerSideAttachmentRef refItem = new ServerSideAttachmentRef();
            refItem.contentType = res.contentType;
            refItem.fileName = res.fileName;
            refItem.id = res.attachmentId;
            refItem.size = res.size;
            refItem.type = "upload";

            if (contentId != null) {
                refItem.contentId = contentId;
            }

            mRefs.add(refItem);
        }
        else {
            // A null response aborts the whole send through the catch in uploadAndSend.
            throw new MessagingException("Upload attachment responses NULL!");
        }
    }
}
