/*
 * Gathers quick time picker settings into one PickerConfig through chained setters, each of which
 * returns this. build() passes the same config object to a new QuickTimePickerView each time it is
 * called. Setters called after build() change the object that the built view was given.
 */
package com.cyrovio.mailapp.view.picker.time.builder;

import android.content.Context;
import android.view.View;

import com.cyrovio.mailapp.view.CN21.timepicker.view.QuickTimePickerView;
import com.cyrovio.mailapp.view.picker.time.listener.OnTimeSelectChangeListener;
import com.cyrovio.mailapp.view.picker.time.listener.OnTimeSelectListener;
import com.cyrovio.mailapp.view.picker.wheel.config.PickerConfig;

/**
 * Collects the settings of a quick time picker and builds it. The four quick buttons of the picker
 * (later, next morning, next noon, next Monday) get the shortcut, next, previous and reset
 * listeners in that order.
 */
public class TimePickerBuilder {
    /**
     * Created in the constructor and filled by every setter. All views this builder builds receive
     * this same object.
     */
    private final PickerConfig config;

    public TimePickerBuilder(Context context, OnTimeSelectListener listener) {
        config = new PickerConfig(context);
        // The listener for the submit button goes into dateListener. It is the only required
        // setting, so the constructor takes it.
        config.dateListener = listener;
    }

    public TimePickerBuilder setTimeSelectChangeListener(OnTimeSelectChangeListener listener) {
        config.confirmListener = listener;
        return this;
    }

    /**
     * Flags in the order year, month, day, hour, minute, second. The array itself is stored, so
     * later writes to it reach the config.
     */
    public TimePickerBuilder setType(boolean[] type) {
        config.wheelType = type;
        return this;
    }

    public TimePickerBuilder setTitleText(String text) {
        config.titleText = text;
        return this;
    }

    public TimePickerBuilder setCancelListener(View.OnClickListener listener) {
        config.cancelListener = listener;
        return this;
    }

    public TimePickerBuilder setShortcutListener(View.OnClickListener listener) {
        config.laterListener = listener;
        return this;
    }

    public TimePickerBuilder setNextListener(View.OnClickListener listener) {
        config.nextMorningListener = listener;
        return this;
    }

    public TimePickerBuilder setPreviousListener(View.OnClickListener listener) {
        config.nextNoonListener = listener;
        return this;
    }

    public TimePickerBuilder setResetListener(View.OnClickListener listener) {
        config.nextMondayListener = listener;
        return this;
    }

    public TimePickerBuilder setItemVisibleCount(int count) {
        config.visibleItemCount = count;
        // Keeps the measured rows no more than the drawn rows. From the default 5, a count of 3
        // gives a heightFactor of 3, while a count of 7 leaves it at 5 because min(5, 7) is 5.
        config.heightFactor = Math.min(config.heightFactor, count);
        return this;
    }

    public TimePickerBuilder setLineSpacingMultiplier(float multiplier) {
        config.itemSpacing = multiplier;
        return this;
    }

    public QuickTimePickerView build() {
        return new QuickTimePickerView(config);
    }
}
