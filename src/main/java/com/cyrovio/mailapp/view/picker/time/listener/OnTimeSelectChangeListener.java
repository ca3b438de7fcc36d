package com.cyrovio.mailapp.view.picker.time.listener;

import java.util.Date;

/**
 * Told the time the wheels show each time one of them settles.
 */
public interface OnTimeSelectChangeListener {
    void onTimeSelectChanged(Date date);

    /** The name the picker view calls it by. */
    default void onConfirm(Date date) {
        onTimeSelectChanged(date);
    }
}
