package com.cyrovio.mailapp.view.picker.wheel.config;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;

import com.cyrovio.mailapp.view.picker.time.listener.OnTimeSelectChangeListener;
import com.cyrovio.mailapp.view.picker.time.listener.OnTimeSelectListener;
import com.cyrovio.mailapp.view.picker.wheel.view.OnLayoutInflatedListener;

import java.util.Calendar;

/**
 * Everything a time picker is built from: texts, colours, wheel sizes, the date range and the
 * listeners. The builder fills it and the picker view reads it.
 */
public class PickerConfig {
    public Context context;
    public boolean cancelable = true;

    /** Year, month, day, hour, minute and second: which wheels are shown. */
    public boolean[] wheelType = new boolean[] {true, true, true, false, false, false};
    public OnLayoutInflatedListener customLayoutListener;
    public int layoutResId;

    public OnTimeSelectListener dateListener;
    public OnTimeSelectChangeListener confirmListener;
    public View.OnClickListener cancelListener;
    public View.OnClickListener laterListener;
    public View.OnClickListener nextMorningListener;
    public View.OnClickListener nextNoonListener;
    public View.OnClickListener nextMondayListener;

    public String submitText;
    public String cancelText;
    public String titleText;
    public int submitTextColor = 0xFF057DFF;
    public int cancelTextColor = 0xFF057DFF;
    public int titleTextColor = Color.BLACK;
    public int topBackgroundColor = 0xFFF5F5F5;
    public int wheelBackgroundColor = Color.WHITE;
    public int buttonTextSize = 17;
    public int titleTextSize = 18;
    public int selectedTextColor = Color.WHITE;
    public int normalTextColor = 0xFF333333;

    public Calendar startDate;
    public Calendar endDate;
    public Calendar selectedDate;
    public int defaultYear, defaultMonth, defaultDay, defaultHour, defaultMinute, defaultSecond;

    public int textGravity = Gravity.CENTER;
    public int textSize = 18;
    public int centerTextColor = 0xFF2A2A2A;
    public int outerTextColor = 0xFFA8A8A8;
    public int dividerColor = 0xFFD5D5D5;
    public boolean cyclic = false;
    /** Rows drawn by each wheel, and rows its height is measured for (not more than drawn). */
    public int visibleItemCount = 5;
    public int heightFactor = 5;
    /** Row height as a multiple of the text size. */
    public float itemSpacing = 2.0f;

    public PickerConfig(Context context) {
        this.context = context;
    }
}
