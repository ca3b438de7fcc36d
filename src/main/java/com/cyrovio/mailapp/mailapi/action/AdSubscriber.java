/*
 * Lets the conversation screen mark or unmark an ad sender through AdMarkDialog with its own
 * Callback type, and send() runs the same flow as show().
 */
package com.cyrovio.mailapp.mailapi.action;

import android.app.Activity;

import app.task.CancelRegistry;

import com.cyrovio.mailapp.mailapi.task.AdMarkDialog;
import com.fsck.k9.Account;

/** AdMarkDialog under the name the conversation screen uses. */
public class AdSubscriber extends AdMarkDialog {

    public interface Callback {
        void onFinished(int result);
    }

    public AdSubscriber(Activity activity, Account account, int type, String sender, CancelRegistry registry,
            final Callback callback) {
        // A null callback is passed on as null so the parent skips it; wrapping it would throw
        // when the result is forwarded.
        super(activity, account, type, sender, registry, callback == null ? null : new MarkCallback() {
            @Override
            public void onMarked(int result) {
                callback.onFinished(result);
            }
        });
    }

    public void send() {
        show();
    }
}
