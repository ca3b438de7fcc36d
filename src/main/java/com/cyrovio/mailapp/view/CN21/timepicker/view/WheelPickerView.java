/*
 * Builds six wheels into the parent in year, month, day, hour, minute, second order, and keeps
 * them consistent. A year or month change rebuilds the day wheel for that month's length, and a
 * range change rebuilds the year wheel. Item indices map to values by fixed offsets: year minus
 * startYear, month and day minus one, and time values as they are. The shortcut methods build a
 * Calendar and pass it to select.
 */
package com.cyrovio.mailapp.view.CN21.timepicker.view;

import android.widget.LinearLayout;

import com.cyrovio.mailapp.view.picker.wheel.adapter.NumberWheelAdapter;
import com.cyrovio.mailapp.view.picker.wheel.view.OnWheelChangedListener;
import com.cyrovio.mailapp.view.picker.wheel.view.WheelView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * The date and time wheels of a picker: year, month, day, hour, minute and second, each shown when
 * its entry of the type array is true. The day wheel follows the chosen month, and the years
 * follow the date range.
 */
public class WheelPickerView {
    /** The form getSelectedText returns. */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * One unit per wheel, in wheel order, used only by setLabelMode.
     */
    private static final String[] LABELS = {"年", "月", "日", "时", "分", "秒"};

    /**
     * All six always exist; type only sets visibility, so hidden wheels still feed
     * getSelectedCalendar.
     */
    private final WheelView[] wheels = new WheelView[6];
    private int startYear = 1900;
    private int endYear = 2100;
    private OnWheelChangedListener listener;

    public WheelPickerView(LinearLayout parent, boolean[] type, int gravity, int textSize) {
        for (int i = 0; i < wheels.length; i++) {
            WheelView wheel = new WheelView(parent.getContext());
            wheel.setGravity(gravity);
            wheel.setTextSize(textSize);
            // Time wheels (index 3 up) pass true, and date wheels pass false; setLabelMode keeps
            // the same split.
            wheel.setLabel("", i >= 3);
            // A null or short type array leaves the uncovered wheels GONE.
            wheel.setVisibility(type != null && i < type.length && type[i] ? android.view.View.VISIBLE : android.view.View.GONE);
            final int index = i;
            wheel.setOnWheelChangedListener(new OnWheelChangedListener() {
                @Override
                public void onChanged() {
                    // The year and month wheels decide the month's length, for example February in
                    // a leap year, so only they rebuild the days.
                    if (index < 2) {
                        updateDays();
                    }
                    if (listener != null) {
                        listener.onChanged();
                    }
                }
            });
            parent.addView(wheel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            wheels[i] = wheel;
        }
        // Starting at 1 makes the item index equal the 0-based Calendar month used by
        // setCurrentDate.
        wheels[1].setAdapter(new NumberWheelAdapter(1, 12));
        wheels[3].setAdapter(new NumberWheelAdapter(0, 23));
        wheels[4].setAdapter(new NumberWheelAdapter(0, 59));
        wheels[5].setAdapter(new NumberWheelAdapter(0, 59));
        // Gives the 1900 to 2100 years and the first day wheel; it comes after the month adapter
        // because updateDays reads the month.
        setDateRange(null, null);
    }

    public void setOnWheelChangedListener(OnWheelChangedListener listener) {
        this.listener = listener;
    }

    /** Years run from the start to the end date's year (1900 to 2100 when not given). */
    public void setDateRange(Calendar startDate, Calendar endDate) {
        // Read before the adapter is replaced, so the same year stays selected. Example: 2024 in a
        // range starting 2000 becomes item 24. A wheel with no Integer value falls back to the
        // current year.
        int year = getValue(0, Calendar.getInstance().get(Calendar.YEAR));
        startYear = startDate != null ? startDate.get(Calendar.YEAR) : 1900;
        endYear = endDate != null ? endDate.get(Calendar.YEAR) : 2100;
        wheels[0].setAdapter(new NumberWheelAdapter(startYear, endYear));
        wheels[0].setCurrentItem(year - startYear);
        updateDays();
    }

    /** month is 0-based, as in Calendar. */
    public void setCurrentDate(int year, int month, int day, int hour, int minute, int second) {
        wheels[0].setCurrentItem(year - startYear);
        wheels[1].setCurrentItem(month);
        // Rebuilds the days for the new year and month before the day is chosen.
        updateDays();
        wheels[2].setCurrentItem(day - 1);
        wheels[3].setCurrentItem(hour);
        wheels[4].setCurrentItem(minute);
        wheels[5].setCurrentItem(second);
    }

    /** Shows the given date when one is set (a year above 0). */
    public void setDefaultDate(int year, int month, int day, int hour, int minute, int second) {
        if (year > 0) {
            setCurrentDate(year, month, day, hour, minute, second);
        }
    }

    private int getValue(int wheel, int fallback) {
        Object value = wheels[wheel].getCurrentValue();
        return value instanceof Integer ? (Integer) value : fallback;
    }

    private void updateDays() {
        Calendar c = Calendar.getInstance();
        c.clear();
        // Day 1 of the selected month. getActualMaximum then gives its length, for example 29 for
        // February 2024, so the wheel runs from 1 to 29.
        c.set(getValue(0, startYear), getValue(1, 1) - 1, 1);
        // Keeps the day's index, not its value, across the rebuild.
        int day = wheels[2].getCurrentItem();
        wheels[2].setAdapter(new NumberWheelAdapter(1, c.getActualMaximum(Calendar.DAY_OF_MONTH)));
        wheels[2].setCurrentItem(day);
    }

    public Calendar getSelectedCalendar() {
        Calendar c = Calendar.getInstance();
        c.clear();
        // clear() leaves milliseconds at zero; wheels without a value fall back to the range
        // start, January, day 1 and 00:00:00.
        c.set(getValue(0, startYear), getValue(1, 1) - 1, getValue(2, 1), getValue(3, 0), getValue(4, 0), getValue(5, 0));
        return c;
    }

    /** The selected date and time in dateFormat's form. */
    public String getSelectedText() {
        // Example: 8:00 on 5 March 2024 gives "2024-03-05 08:00:00".
        return dateFormat.format(getSelectedCalendar().getTime());
    }

    private void select(Calendar c) {
        // Seconds are always set to 0.
        setCurrentDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), 0);
        // The listener hears one change after all wheels have moved.
        if (listener != null) {
            listener.onChanged();
        }
    }

    private static Calendar today(int hour) {
        Calendar c = Calendar.getInstance();
        // Keeps today's date and sets only the time fields.
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        return c;
    }

    /** Selects the time the given number of hours from now. */
    public void applyShortcut(int hours) {
        Calendar c = Calendar.getInstance();
        // Calendar carries over into the next day, month or year: 23:30 plus 2 gives 01:30 the
        // next day.
        c.add(Calendar.HOUR_OF_DAY, hours);
        select(c);
    }

    /** Selects the next morning, tomorrow at 8:00. */
    public void selectNext() {
        Calendar c = today(8);
        c.add(Calendar.DAY_OF_MONTH, 1);
        select(c);
    }

    /** Selects noon of today. */
    public void selectPrevious() {
        select(today(12));
    }

    /** Selects next Monday at 8:00. */
    public void resetSelection() {
        Calendar c = today(8);
        // The do-while always advances at least one day, so starting on a Monday selects the
        // Monday seven days later.
        do {
            c.add(Calendar.DAY_OF_MONTH, 1);
        } while (c.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY);
        select(c);
    }

    public void setHeightFactor(int rows) {
        for (WheelView wheel : wheels) wheel.setHeightRows(rows);
    }

    public void setVisibleItemCount(int count) {
        for (WheelView wheel : wheels) wheel.setVisibleItemCount(count);
    }

    public void setCyclic(boolean cyclic) {
        for (WheelView wheel : wheels) wheel.setCyclic(cyclic);
    }

    public void setDividerColor(int color) {
        for (WheelView wheel : wheels) wheel.setDividerColor(color);
    }

    public void setCenterTextColor(int color) {
        for (WheelView wheel : wheels) wheel.setCenterTextColor(color);
    }

    public void setOuterTextColor(int color) {
        for (WheelView wheel : wheels) wheel.setOuterTextColor(color);
    }

    public void setItemSpacing(float multiplier) {
        for (WheelView wheel : wheels) wheel.setLineSpacingMultiplier(multiplier);
    }

    /** Mode 0 shows bare numbers; any other mode puts the unit after each value. */
    public void setLabelMode(int mode) {
        // Mode 0 clears every label.
        for (int i = 0; i < wheels.length; i++) wheels[i].setLabel(mode == 0 ? "" : LABELS[i], i >= 3);
    }
}
