/*
 * Limits the time picker to whole hours. The minute column offers only "00" entries, and change
 * reports and getTime both give the unpadded hour followed by ":00", e.g. "9:00".
 */
package com.cn21.calendar.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class HourPicker extends TimePicker {
    public HourPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onValueChanged(String text, View sender) {
        if (sender == hourPicker) {
            hour = Integer.valueOf(text);
        } else if (sender == minutePicker) {
            minute = Integer.valueOf(text);
        }
        // listener must be set before any value change arrives.
        listener.onTimeChanged(hour + ":00");
    }

    @Override
    public void setTime(int hour, int minute) {
        this.hour = hour;
        this.minute = minute;
        hourList.clear();
        minuteList.clear();
        // Hour entries run from "00" to "24", 25 in all, so an hour value is also its index.
        for (int i = 0; i <= 24; i++) {
            hourList.add(i < 10 ? "0" + i : "" + i);
        }
        for (int i = 0; i < 60; i++) {
            // only whole hours are offered, one "00" entry per five-minute step
            if (i % 5 == 0 || i == 0) {
                minuteList.add("00");
            }
        }
        hourPicker.setData(hourList, hour);
        // Twelve entries exist, so minute / 5 picks one of them; for example, 37 gives index 7.
        minutePicker.setData(minuteList, minute / 5);
    }

    @Override
    public String getTime() {
        return this.hour + ":00";
    }
}
