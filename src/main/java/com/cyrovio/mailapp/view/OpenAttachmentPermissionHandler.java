package com.cyrovio.mailapp.view;

import com.cn21.android.k9ext.MailMessageFetcher;
import com.cn21.android.utils.AttachmentFinder;
import com.cyrovio.mailapp.activity.PermissionResultHandler;
import com.fsck.k9.mail.Message;
import com.fsck.k9.mail.Part;

/**
 * Once storage may be written, hands a stored attachment to the view (saved into its chosen
 * directory, unpacked, or opened), or fetches it first; save marks a save into a chosen directory.
 */
final class OpenAttachmentPermissionHandler extends PermissionResultHandler {
    private final SingleMessageView view;
    private final SingleMessageView.AttachmentInfo attachment;
    private final boolean save;

    OpenAttachmentPermissionHandler(SingleMessageView view, SingleMessageView.AttachmentInfo attachment,
            boolean save) {
        this.view = view;
        this.attachment = attachment;
        this.save = save;
    }

    @Override
    public void onPass() {
        Message message;
        try {
            message = MailMessageFetcher.create().fetchMessage(view.account, attachment.folderName, attachment.uid);
        } catch (Exception e) {
            return;
        }
        Part part = AttachmentFinder.findAttachmentPart(message, attachment.attachmentId);
        if (part == null) {
            return;
        }
        if (part.getBody() != null) {
            view.handleAttachment(part, attachment);
        } else {
            attachment.action = save ? 1 : 2;
            view.downloadAttachment(attachment, message, part);
        }
    }
}
