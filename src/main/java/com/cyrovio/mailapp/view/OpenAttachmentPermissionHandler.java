package com.cyrovio.mailapp.view;

import android.app.Activity;

import com.cyrovio.mailapp.activity.ECloudActivity;
import com.cyrovio.mailapp.activity.PermissionResultHandler;

/**
 * Once storage may be written, opens the attachment, or backs it up to the cloud disk.
 */
final class OpenAttachmentPermissionHandler extends PermissionResultHandler {
    private final SingleMessageView view;
    private final SingleMessageView.AttachmentInfo attachment;
    private final boolean saveToCloud;

    OpenAttachmentPermissionHandler(SingleMessageView view, SingleMessageView.AttachmentInfo attachment,
            boolean saveToCloud) {
        this.view = view;
        this.attachment = attachment;
        this.saveToCloud = saveToCloud;
    }

    @Override
    public void onPass() {
        if (saveToCloud) {
            ECloudActivity.launch((Activity) view.context, view.account, attachment);
        } else {
            view.openAttachment(attachment);
        }
    }
}
