package com.cyrovio.mailapp.view.picker.time.listener;

import android.view.View;

import java.util.Date;

/**
 * Told the chosen time when the picker's submit button is pressed.
 */
public interface OnTimeSelectListener {
    void onTimeSelect(Date date, View v);

    /** The name the picker view calls it by. */
    default void onDateChanged(Date date, View v) {
        onTimeSelect(date, v);
    }
}
