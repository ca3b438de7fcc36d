package com.cyrovio.mailapp.activity;

/** DialogUtils.ConfirmCallback under the name the calendar screens use. */
public interface DialogButtonListener extends DialogUtils.ConfirmCallback {
}
