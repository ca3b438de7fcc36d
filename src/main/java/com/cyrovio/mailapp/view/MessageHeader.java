/*
 * Lays out five TextViews vertically in code and fills them from a k9 Message. setMessage only
 * stores the message and account, and refresh reads the subject, senders, sent date and TO
 * recipients into the lines. The recipients line follows the expanded flag, which setExpanded may
 * change before or after the lines exist. The attachment line is driven separately through
 * onProgress.
 */
package com.cyrovio.mailapp.view;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fsck.k9.Account;
import com.fsck.k9.mail.Address;
import com.fsck.k9.mail.Message;
import com.fsck.k9.mail.MessagingException;

import java.util.Date;

/**
 * The head of a shown message: subject, sender, date and, when expanded, the recipients; plus
 * how many attachments it has.
 */
public class MessageHeader extends LinearLayout {
    private TextView subjectView;
    private TextView fromView;
    private TextView dateView;
    private TextView toView;
    private TextView attachmentsView;
    private Activity activity;
    private Message message;
    private Account account;
    private boolean expanded;

    public MessageHeader(Context context) {
        super(context);
    }

    public MessageHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Builds the header's lines; call once before the other methods. */
    public void init(Activity activity) {
        this.activity = activity;
        setOrientation(VERTICAL);
        // Clearing the children first makes a repeated init rebuild the five lines instead of
        // stacking more.
        removeAllViews();
        subjectView = addLine();
        fromView = addLine();
        dateView = addLine();
        toView = addLine();
        attachmentsView = addLine();
        // These two lines start hidden until setExpanded or onProgress shows them.
        toView.setVisibility(GONE);
        attachmentsView.setVisibility(GONE);
    }

    private TextView addLine() {
        TextView t = new TextView(getContext());
        addView(t, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return t;
    }

    public void setMessage(Message message, Account account) {
        this.message = message;
        this.account = account;
    }

    /** Shows the current message's headers. */
    public void refresh() throws MessagingException {
        // Without a message, the lines keep whatever they showed before.
        if (message == null) {
            return;
        }
        subjectView.setText(message.getSubject() == null ? "" : message.getSubject());
        fromView.setText(names(message.getFrom()));
        Date sent = message.getSentDate();
        // Android's DateFormat reads kk as the hour of day from 01 to 24.
        dateView.setText(sent == null ? "" : DateFormat.format("yyyy-MM-dd kk:mm", sent));
        toView.setText(names(message.getRecipients(Message.RecipientType.TO)));
        // The flag is applied again here because setExpanded skips the view when it runs before
        // init.
        toView.setVisibility(expanded ? VISIBLE : GONE);
    }

    private static String names(Address[] addresses) {
        if (addresses == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Address a : addresses) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(TextUtils.isEmpty(a.getPersonal()) ? a.getAddress() : a.getPersonal());
        }
        return sb.toString();
    }

    /** Shows or hides the recipients. */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        if (toView != null) {
            toView.setVisibility(expanded ? VISIBLE : GONE);
        }
    }

    public void setClickListener(View.OnClickListener listener) {
        setOnClickListener(listener);
    }

    /** Shows how many attachments the message has (hidden for none). */
    public void onProgress(int attachmentCount) {
        if (attachmentsView == null) {
            return;
        }
        // A count of zero or below hides the line and blanks its text.
        attachmentsView.setVisibility(attachmentCount > 0 ? VISIBLE : GONE);
        attachmentsView.setText(attachmentCount > 0 ? String.valueOf(attachmentCount) : "");
    }
}
