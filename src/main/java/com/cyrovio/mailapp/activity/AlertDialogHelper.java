/*
 * Wraps the DialogUtils dialogs so callers can listen with DialogInterface.OnClickListener or
 * View.OnClickListener instead of the ConfirmCallback family. Each wrapper builds an adapter
 * callback that turns a button press into a fixed index (0, 1 or 2) and calls the listener only
 * when it is not null. Where the callback does not receive the dialog, the adapter reads it from a
 * one-element array holding the dialog the show call returned. showDialog instead builds its
 * CN21CustomDialog directly, with forward making each button's listener.
 */
package com.cyrovio.mailapp.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.cyrovio.mailapp.ColorRes;
import com.cyrovio.mailapp.view.CN21.dialog.CN21CustomDialog;

/**
 * The app's dialogs ({@link DialogUtils}) for callers that listen with
 * DialogInterface.OnClickListener. The listener gets the button index: 0 for the first
 * (positive) button, 1 for the second, 2 for the third.
 */
public class AlertDialogHelper extends DialogUtils {

    /** A loading dialog with the message; back cancels it. */
    public static LoadingDialog showProgressDialog(Context context, String message) {
        return showLoadingDialog(context, message);
    }

    /**
     * A dialog with one or two buttons (a button whose label is empty is left out); the listener
     * hears either button.
     */
    public static Dialog showDialog(Context context, String title, String message, String left, String right,
            final DialogInterface.OnClickListener listener, boolean cancelable) {
        CN21CustomDialog.Builder b = new CN21CustomDialog.Builder(context).setTitle(title).setShowTitle(true)
                .setMessage(message);
        // TextUtils.isEmpty is true for null and for "", so a null label drops that button; when
        // both labels are empty, no button is added here.
        if (!TextUtils.isEmpty(left)) {
            b.setPositiveButton(left, context.getResources().getColor(ColorRes.dialog_positive_text_color),
                    forward(listener, 0));
        }
        if (!TextUtils.isEmpty(right)) {
            // The negative button reports index 1, not its place on screen; with left empty it is
            // the only button yet still reports 1.
            b.setNegativeButton(right, context.getResources().getColor(ColorRes.dialog_negative_text_color),
                    forward(listener, 1));
        }
        Dialog dialog = b.show();
        // Set after show, for both the back key and a touch outside; false keeps either from
        // closing the dialog.
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);
        return dialog;
    }

    public static Dialog showTipDialog(Context context, String title, String message, String ok, String cancel,
            DialogInterface.OnClickListener listener, boolean cancelable) {
        return showDialog(context, title, message, ok, cancel, listener, cancelable);
    }

    public static Dialog showTipsDialog(Context context, String title, String message, String ok, String cancel,
            DialogInterface.OnClickListener listener, boolean cancelable) {
        return showDialog(context, title, message, ok, cancel, listener, cancelable);
    }

    /** A confirm dialog; the listener hears only the positive button. */
    public static Dialog showConfirmDialog(Context context, String title, String message, String positive,
            String negative, final DialogInterface.OnClickListener listener) {
        // Only yesClicked reaches the listener, with index 0; the negative button makes no call to
        // it.
        return showConfirmDialog(context, title, message, positive, negative, new ConfirmCallback() {
            @Override
            public void yesClicked(TextView input, Dialog dialog) {
                if (listener != null) {
                    listener.onClick(dialog, 0);
                }
            }

            @Override
            public void cancelClicked(TextView input) {
            }
        });
    }

    /** The folder-creation yes/no dialog; the listener hears both buttons. */
    public static Dialog showConfirmDialog(Context context, boolean showRisk, boolean showTitle,
            final DialogInterface.OnClickListener listener) {
        // The callback is built before the dialog exists and cancelClicked gets no dialog, so the
        // returned dialog is kept in this one-element array for it. shown[0] stays null until
        // showYesNoDialog returns.
        final Dialog[] shown = new Dialog[1];
        shown[0] = showYesNoDialog(context, showRisk, showTitle, new ConfirmCallback() {
            @Override
            public void yesClicked(TextView input, Dialog dialog) {
                if (listener != null) {
                    listener.onClick(dialog, 0);
                }
            }

            @Override
            public void cancelClicked(TextView input) {
                if (listener != null) {
                    listener.onClick(shown[0], 1);
                }
            }
        });
        return shown[0];
    }

    /** The folder-creation yes/no dialog whose buttons only close it; closing reaches the cancel listener. */
    public static Dialog showBlockingDialog(Context context, boolean showRisk, boolean showTitle,
            DialogInterface.OnCancelListener cancelListener) {
        Dialog dialog = showYesNoDialog(context, showRisk, showTitle, null);
        // Attached after showYesNoDialog returns, so it hears cancels from then on.
        dialog.setOnCancelListener(cancelListener);
        return dialog;
    }

    public static Dialog showThreeButtonDialog(Context context, String title, String message, String one,
            String two, String three, final DialogInterface.OnClickListener listener) {
        // Uses the same array scheme as the yes/no dialog: yes gives index 0 with the callback's
        // dialog, while cancel gives 1 and neutral gives 2 with the stored one.
        final Dialog[] shown = new Dialog[1];
        shown[0] = showThreeButtonDialog(context, title, message, one, two, three, new ThreeButtonCallback() {
            @Override
            public void yesClicked(TextView input, Dialog dialog) {
                if (listener != null) {
                    listener.onClick(dialog, 0);
                }
            }

            @Override
            public void cancelClicked(TextView input) {
                if (listener != null) {
                    listener.onClick(shown[0], 1);
                }
            }

            @Override
            public void onNeutral(TextView input) {
                if (listener != null) {
                    listener.onClick(shown[0], 2);
                }
            }
        });
        return shown[0];
    }

    /**
     * An input dialog holding text; confirming passes the input view to the listener. Null labels
     * keep the dialog's own; maxLength of 0 or less means no limit.
     */
    public static Dialog showEditDialog(Context context, String title, String text, int maxLength, String left,
            String right, final View.OnClickListener listener) {
        // The callback forwards the input view, not the dialog, so the caller reads the entered
        // text from it; cancel makes no call.
        Dialog dialog = showInputDialog(context, title, text, maxLength, left, right, new ConfirmCallback() {
            @Override
            public void yesClicked(TextView input, Dialog d) {
                if (listener != null) {
                    listener.onClick(input);
                }
            }

            @Override
            public void cancelClicked(TextView input) {
            }
        });
        // The dialog is shown here, after showInputDialog has returned it with the callback
        // attached.
        dialog.show();
        return dialog;
    }

    /**
     * The dialog's own which value is dropped and the fixed index is passed instead, so listeners
     * see 0 or 1 rather than constants such as DialogInterface.BUTTON_POSITIVE (-1).
     */
    private static DialogInterface.OnClickListener forward(final DialogInterface.OnClickListener listener,
            final int index) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onClick(dialog, index);
                }
            }
        };
    }
}
