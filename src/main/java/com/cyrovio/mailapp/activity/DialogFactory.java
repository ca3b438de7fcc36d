/*
 * Static helpers for the dialogs used by the SMS and attachment screens. Progress dialogs come
 * from LoadingDialog. Confirm and check dialogs are built with CN21CustomDialog.Builder, with
 * button colours taken from ColorRes. The list dialog is delegated to
 * DialogUtils.showSingleChoiceDialog. Every callback argument may be null, in which case a tap
 * reports nothing. Each show method returns the dialog it displayed, so the caller can dismiss it
 * later.
 */
package com.cyrovio.mailapp.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;

import com.cyrovio.mailapp.ColorRes;
import com.cyrovio.mailapp.view.CN21.dialog.CN21CustomDialog;

import java.util.List;

/**
 * Dialogs of the SMS and attachment screens: progress, confirm, confirm with a check box, and a
 * list of actions.
 */
public final class DialogFactory {

    /** The answer to a confirm dialog. */
    public interface IDialogClick {
        void onPositive();

        void onNegative();
    }

    /** The row picked in a list dialog. */
    public interface IDialogCallback {
        void onSelected(int which);
    }

    /** The answer to a confirm dialog with a check box, with the box's state. */
    public interface IDialogCheckClick {
        void onPositive(boolean checked);

        void onNegative(boolean checked);
    }

    /**
     * The private constructor prevents instances; the class is used only through its static
     * methods.
     */
    private DialogFactory() {
    }

    /** A loading dialog with the message, not shown yet; back cancels it. */
    public static LoadingDialog createProgressDialog(Context context, String message) {
        // Passing true makes the dialog cancelable with back; an outside touch still does not
        // close it.
        return LoadingDialog.create(context, message, true);
    }

    /**
     * Builds the dialog like createProgressDialog, shows it at once, and returns it so the caller
     * can dismiss it when the work ends.
     */
    public static LoadingDialog showProgressDialog(Context context, String message) {
        LoadingDialog dialog = createProgressDialog(context, message);
        dialog.show();
        return dialog;
    }

    public static Dialog showConfirmDialog(Context context, String title, String message, String positive,
            String negative, final IDialogClick click) {
        // The title is always shown. The positive and negative labels get their colours from
        // resources looked up through the given context.
        return new CN21CustomDialog.Builder(context).setTitle(title).setShowTitle(true).setMessage(message)
                .setPositiveButton(positive, context.getResources().getColor(ColorRes.dialog_positive_text_color),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A null click leaves the button without a report.
                                if (click != null) {
                                    click.onPositive();
                                }
                            }
                        })
                .setNegativeButton(negative, context.getResources().getColor(ColorRes.dialog_negative_text_color),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (click != null) {
                                    click.onNegative();
                                }
                            }
                        })
                .show();
    }

    /** A confirm dialog with one check box (e.g. "don't ask again"), unchecked at first. */
    public static Dialog showCheckDialog(Context context, String title, String message, String positive,
            String negative, String checkText, final IDialogCheckClick click) {
        // The box state is kept in a one-element array so the anonymous listeners can read it. It
        // is also passed to setMultiChoiceItems as the initial state, false. The listeners read
        // checked[0] when a button is tapped, not when the dialog is built, so they report
        // whatever the array holds at that moment.
        final boolean[] checked = new boolean[1];
        return new CN21CustomDialog.Builder(context).setTitle(title).setShowTitle(true).setMessage(message)
                .setMultiChoiceItems(new CharSequence[] {checkText}, checked, null)
                .setPositiveButton(positive, context.getResources().getColor(ColorRes.dialog_positive_text_color),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (click != null) {
                                    // The current box state is passed with the answer, so the
                                    // caller can act on it; for example, it can store a "don't ask
                                    // again" choice only on the positive button.
                                    click.onPositive(checked[0]);
                                }
                            }
                        })
                .setNegativeButton(negative, context.getResources().getColor(ColorRes.dialog_negative_text_color),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (click != null) {
                                    click.onNegative(checked[0]);
                                }
                            }
                        })
                .show();
    }

    /** Shows a list of actions; tapping a row reports it and closes the dialog. */
    public static Dialog showListDialog(Context context, String title, List<String> items,
            final IDialogCallback callback) {
        // The row index is passed straight through as which. For example, with items ["Copy",
        // "Delete"], tapping Delete reports 1. The dialog argument d is not used.
        return DialogUtils.showSingleChoiceDialog(context, title, false, items,
                new DialogUtils.ItemChosenCallback() {
                    @Override
                    public void onItemChosen(AdapterView<?> parent, View view, int position, long id, Dialog d) {
                        if (callback != null) {
                            callback.onSelected(position);
                        }
                    }
                });
    }
}
