/*
 * Lets the conversation screen report a message through ReportDialog, and send() runs the same
 * flow as show().
 */
package com.cyrovio.mailapp.mailapi.action;

import android.app.Activity;

import app.task.CancelRegistry;

import com.cyrovio.mailapp.mailapi.task.ReportDialog;
import com.fsck.k9.Account;

/** ReportDialog under the name the conversation screen uses. */
public class ReportSender extends ReportDialog {

    /**
     * Extending ReportCallback lets an instance go straight to the parent constructor without a
     * wrapper.
     */
    public interface Callback extends ReportCallback {
    }

    public ReportSender(Activity activity, Account account, String messageId, CancelRegistry registry,
            Callback callback) {
        super(activity, account, messageId, registry, callback);
    }

    public void send() {
        show();
    }
}
