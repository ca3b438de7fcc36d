/*
 * Lets the user pick a year, month and day from three scrolling PickerView columns, with two blank
 * columns at the sides. setDate fills the year and month columns and selects the given values.
 * Each pick updates the matching selected field, and a year or month change rebuilds the day
 * column for that month's length. The getters read the values back, with the month counted 1 to
 * 12.
 */
package com.cn21.calendar.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DatePicker extends LinearLayout implements PickerView.SelectListener {
    protected PickerView yearPicker;
    protected PickerView monthPicker;
    protected PickerView dayPicker;
    protected PickerView leftPaddingPicker;
    protected PickerView rightPaddingPicker;

    protected int selectedYear;
    protected int selectedMonth;
    protected int selectedDay;

    protected List<String> yearItems = new ArrayList<String>();
    protected List<String> monthItems = new ArrayList<String>();
    protected List<String> dayItems = new ArrayList<String>();
    /**
     * Blank entries shared by the two side columns.
     */
    protected List<String> paddingItems = new ArrayList<String>();

    protected SelectionListener listener;

    private View pickerLayout;
    private LayoutInflater inflater;

    public DatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void init(Context context) {
        inflater = LayoutInflater.from(context);
        pickerLayout = inflater.inflate(LayoutIds.wxcalendar_view_date_picker, null);
        addView(pickerLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        leftPaddingPicker = (PickerView) pickerLayout.findViewById(IdRes.left_padding_picker);
        rightPaddingPicker = (PickerView) pickerLayout.findViewById(IdRes.right_padding_picker);
        yearPicker = (PickerView) pickerLayout.findViewById(IdRes.year_picker);
        monthPicker = (PickerView) pickerLayout.findViewById(IdRes.month_picker);
        dayPicker = (PickerView) pickerLayout.findViewById(IdRes.day_picker);
        yearPicker.applyStyle();
        monthPicker.applyStyle();
        dayPicker.applyStyle();
        leftPaddingPicker.applyStyle();
        rightPaddingPicker.applyStyle();

        yearPicker.setOnSelectListener(this);
        monthPicker.setOnSelectListener(this);
        dayPicker.setOnSelectListener(this);
    }

    public int getSelectedDay() {
        return selectedDay;
    }

    public int getSelectedYear() {
        return selectedYear;
    }

    /**
     * month is 1 to 12. The day is set to 1 before the year and month, so a day such as 31 can't
     * roll the calendar into the next month and give the wrong length. Example: a 30-day month
     * with day 31 gives 30 items and a selected day of 30, at index 29.
     */
    public void updateDayItems(int year, int month, int day) {
        dayItems.clear();
        selectedDay = day;
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DATE, 1);
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month - 1);
        int maxDays = c.getActualMaximum(Calendar.DATE);
        for (int i = 1; i <= maxDays; i++) {
            dayItems.add(i + "日");
        }
        if (selectedDay > maxDays)
            selectedDay = maxDays;
        dayPicker.setData(dayItems, selectedDay - 1);
    }

    @Override
    public void onItemSelected(String text, View sender) {
        if (sender == yearPicker) {
            // Items carry a one-character suffix (年, 月 or 日) that is cut off before parsing, so
            // "12月" becomes 12.
            selectedYear = Integer.valueOf(text.substring(0, text.length() - 1));
            // The year decides February's length, so a year change rebuilds the day column just as
            // a month change does.
            updateDayItems(selectedYear, selectedMonth, selectedDay);
        } else if (sender == monthPicker) {
            selectedMonth = Integer.valueOf(text.substring(0, text.length() - 1));
            updateDayItems(selectedYear, selectedMonth, selectedDay);
        } else if (sender == dayPicker) {
            selectedDay = Integer.valueOf(text.substring(0, text.length() - 1));
        }
        // The listener gets an empty string and must call the getters to learn the new value.
        if (listener != null)
            listener.onSelectionChanged("");
    }

    public int getSelectedMonth() {
        return selectedMonth;
    }

    /**
     * Out-of-range input is corrected, not rejected: the year is clamped to 1900 through 2050, and
     * a month outside 1 to 12 becomes 1. The day is clamped later, by updateDayItems.
     */
    public void setDate(int year, int month, int day) {
        yearItems.clear();
        monthItems.clear();
        if (year < 1900)
            year = 1900;
        else if (year > 2050)
            year = 2050;
        if (month > 12 || month < 1)
            month = 1;
        selectedYear = year;
        selectedMonth = month;
        int i;
        for (i = 1900; i <= 2050; i++) {
            yearItems.add(i + "年");
        }
        for (i = 1; i <= 12; i++) {
            monthItems.add(i + "月");
        }
        for (i = 1; i <= 10; i++) {
            paddingItems.add(" ");
        }
        leftPaddingPicker.setData(paddingItems, 1);
        rightPaddingPicker.setData(paddingItems, 1);
        // The year list starts at 1900, so year 1900 + n sits at index n; month m sits at index m
        // - 1.
        yearPicker.setData(yearItems, year - 1900);
        monthPicker.setData(monthItems, month - 1);
        updateDayItems(year, month, day);
    }

    public interface SelectionListener {
        void onSelectionChanged(String text);
    }

    // The date dialog's names for the selected values (month 1 to 12).
    public int getYear() {
        return getSelectedYear();
    }

    public int getMonth() {
        return getSelectedMonth();
    }

    public int getDay() {
        return getSelectedDay();
    }
}
