/*
 * Gives the app's dialog and theme styles names outside R: each field holds the id of its R.style
 * field, the kind of id a Dialog constructor or setTheme takes.
 */
package com.cyrovio.mailapp;

/** Resource ids the code names through MiscRes: each is its R field. */
public final class MiscRes {
    public static final int DatePickerDialog = R.style.DatePickerDialog;
    public static final int action_dialog_theme = R.style.action_dialog_theme;
    public static final int attachment_dialog_style = R.style.attachment_dialog_style;
    public static final int bottomDialog = R.style.bottomDialog;
    /**
     * StyleRes.bottomDialogTheme is set from this same R field, so both names hold one id.
     */
    public static final int bottomDialogTheme = R.style.bottomDialogTheme;
    public static final int bottom_dialog_style = R.style.bottom_dialog_style;
    public static final int compose_theme = R.style.compose_theme;
    public static final int confirm_dialog_theme = R.style.confirm_dialog_theme;
    public static final int dialogTheme = R.style.dialogTheme;
    public static final int dialog_style = R.style.dialog_style;
    public static final int hourpicker_theme = R.style.hourpicker_theme;
    public static final int loading_dialog_style = R.style.loading_dialog_style;
    public static final int popupDialog = R.style.popupDialog;
    public static final int progress_dialog_theme = R.style.progress_dialog_theme;
    /**
     * shareDialogTheme and share_dialog_theme come from two different R.style fields. They are not
     * aliases, and switching a caller from one to the other can change its look.
     */
    public static final int shareDialogTheme = R.style.shareDialogTheme;
    public static final int share_dialog_theme = R.style.share_dialog_theme;
    public static final int tips_dialog_theme = R.style.tips_dialog_theme;
    public static final int toastDialogStyle = R.style.toastDialogStyle;
    public static final int upgrade_dialog_theme = R.style.upgrade_dialog_theme;
}
