/*
 * Shows an inline date-and-time picker: a LunarView month pager for the day and a TimePicker for
 * the time. They appear either as two tabs or, in date-only form, as a header with the date panel.
 * The static show sets the result listener, mode, starting time and tab layout, then makes the
 * view visible. Day picks and time changes update the labels and the stored date text as they
 * happen. The confirm button joins that date text with the picker's time, parses it to
 * milliseconds, passes it to the listener with the mode, and hides the view.
 */
package com.cn21.calendar.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.calendar.base.util.DateUtils;

import com.cyrovio.mailapp.ColorRes;
import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.StringRes;

import java.util.Calendar;

public class CalendarPickerDialog extends RelativeLayout implements OnClickListener, TimePicker.OnTimeChangedListener{
    private Context context;
    private LayoutInflater inflater;
    private OnDateTimeSetListener resultListener;
    private LunarView lunarView;
    private TimePicker timePicker;

    private TextView summaryLabel;
    private RelativeLayout headerLayout, firstTab, secondTab;
    private LinearLayout firstPanel, secondPanel;
    private TextView dateLabel, firstTabLabel, timeLabel, confirmButton;

    /**
     * Working calendar, set to the current time at construction and replaced by setTimeMillis. Day
     * picks in the LunarView update dateString but not this field.
     */
    private Calendar calendar;

    /**
     * Not final, but these hold the same values as PICK_START and PICK_END, and onClick compares
     * against them.
     */
    public static int MODE_FIRST = 1;
    public static int MODE_SECOND = 2;
    /** The event editor's names for the two modes: picking the start or the end. */
    public static final int PICK_START = 1;
    public static final int PICK_END = 2;
    /**
     * Stays 0 until setMode is called; any value other than 1 or 2 is reported to the listener as
     * 0.
     */
    private int mode = 0;

    /**
     * dateString is the year-month-day text joined to the time on confirm; displayDate is the
     * label text built from the string-resource suffixes.
     */
    private String dateString, displayDate, lunarText;
    private String selectedTime;

    public CalendarPickerDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    @Override
	public void onClick(View v) {
        if(v == confirmButton){
            selectedTime = timePicker.getTime();
            // The day comes from dateString, so the result reflects the last day picked in the
            // LunarView rather than the calendar field.
            long result = DateUtils.parseDateWithPattern("yyyy-MM-dd HH:mm", dateString + " " + selectedTime);
            // resultListener must already be set, as show does. The mode is passed back so one
            // listener can tell a start pick from an end pick.
            if(mode == MODE_FIRST){
                resultListener.onResult(MODE_FIRST, result);
            }
            else if(mode == MODE_SECOND){
                resultListener.onResult(MODE_SECOND, result);
            }
            else{
                resultListener.onResult(0, result);
            }
            // The picker hides itself after reporting and shows again only through show or
            // setVisibility.
            this.setVisibility(View.GONE);
        }
        else if(v == firstTab){
            firstPanel.setVisibility(View.VISIBLE);
            firstTab.setBackgroundDrawable(context.getResources().getDrawable(DrawableRes.wxcalendar_picker_selected_tab));
            firstTabLabel.setTextColor(context.getResources().getColor(ColorRes.wxcalendar_repeat_text_selected));
            secondPanel.setVisibility(View.GONE);
            secondTab.setBackgroundDrawable(context.getResources().getDrawable(DrawableRes.wxcalendar_picker_unselected_tab));
            timeLabel.setTextColor(context.getResources().getColor(ColorRes.wxcalendar_dialog_green_text));
        }
        else if(v == secondTab){
            secondPanel.setVisibility(View.VISIBLE);
            secondTab.setBackgroundDrawable(context.getResources().getDrawable(DrawableRes.wxcalendar_picker_selected_tab_2));
            timeLabel.setTextColor(context.getResources().getColor(ColorRes.wxcalendar_repeat_text_selected));
            firstPanel.setVisibility(View.GONE);
            firstTab.setBackgroundDrawable(context.getResources().getDrawable(DrawableRes.wxcalendar_picker_unselected_tab_2));
            firstTabLabel.setTextColor(context.getResources().getColor(ColorRes.wxcalendar_dialog_green_text));
        }
    }

    // 刷新日期
    private void refreshDate(){
        // Moves the month pager to this date before the labels are rebuilt.
        lunarView.setDate(calendar);
        // Calendar months are 0-based, hence the +1. Calendar.DATE is the same field as the
        // DAY_OF_MONTH used in initViews.
        dateString = calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1)
                + "-" + calendar.get(Calendar.DATE);
        displayDate = calendar.get(Calendar.YEAR)
                + context.getResources().getString(StringRes.wxcalendar_date_picker_year)
                + (calendar.get(Calendar.MONTH) + 1)
                + context.getResources().getString(StringRes.wxcalendar_date_picker_month)
                + calendar.get(Calendar.DATE)
                + context.getResources().getString(StringRes.wxcalendar_date_picker_day);
        firstTabLabel.setText(displayDate);
        dateLabel.setText(displayDate);
    }

    // 刷新时间
    private void refreshTime(){
        timePicker.setTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
        // Only the minute is zero-padded: hour 9 and minute 5 give "9:05", while hour 14 and
        // minute 30 give "14:30".
        timeLabel.setText((calendar.get(Calendar.MINUTE) < 10) ? calendar.get(Calendar.HOUR_OF_DAY) + ":0"
                + calendar.get(Calendar.MINUTE) : calendar.get(Calendar.HOUR_OF_DAY) + ":"
                + calendar.get(Calendar.MINUTE));
    }

    /**
     * Delegates unchanged to show.
     */
    public static void showPicker(CalendarPickerDialog picker, OnDateTimeSetListener resultListener, int mode, long calendar, boolean firstTab){
        show(picker, resultListener, mode, calendar, firstTab);
    }

    /**
     * The listener and mode are stored first, and then the time refreshes both panels and labels.
     * showTab picks the layout, and only then does the view become visible. Pass true for the
     * date-only layout and false for the two tabs.
     */
    public static void show(CalendarPickerDialog picker, OnDateTimeSetListener resultListener, int mode, long calendar, boolean firstTab){
        picker.setResultListener(resultListener);
        picker.setMode(mode);
        picker.setTimeMillis(calendar);
        picker.showTab(firstTab);
        picker.setVisibility(View.VISIBLE);
    }

    /**
     * Must run after the layout is inflated and calendar is set, since it looks up the views and
     * builds the first labels from calendar.
     */
    private void initViews() {
        lunarView = (LunarView) findViewById(IdRes.lunar_view);
        timePicker = (TimePicker) findViewById(IdRes.time_picker);
        timePicker.setListener(this);
        summaryLabel = (TextView) findViewById(IdRes.summary_label);
        headerLayout = (RelativeLayout) findViewById(IdRes.header_layout);
        firstTab = (RelativeLayout) findViewById(IdRes.date_tab);
        firstTab.setOnClickListener(this);
        dateLabel = (TextView) findViewById(IdRes.date_label);
        firstTabLabel = (TextView) findViewById(IdRes.date_tab_label);
        secondTab = (RelativeLayout) findViewById(IdRes.time_tab);
        secondTab.setOnClickListener(this);
        timeLabel = (TextView) findViewById(IdRes.time_tab_label);
        firstPanel = (LinearLayout) findViewById(IdRes.date_panel);
        secondPanel = (LinearLayout) findViewById(IdRes.time_panel);
        confirmButton = (TextView) findViewById(IdRes.confirm_button);
        confirmButton.setOnClickListener(this);

        dateString = calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1)
                + "-" + calendar.get(Calendar.DAY_OF_MONTH);
        // If the weekday lookup throws, the stack trace is printed and weekday stays 0, which is
        // then passed to getChineseWeekday.
        int weekday = 0;
        try {
            weekday = DateUtils.getDayOfWeek(dateString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        displayDate = calendar.get(Calendar.YEAR)
                + context.getResources().getString(StringRes.wxcalendar_date_picker_year)
                + (calendar.get(Calendar.MONTH) + 1)
                + context.getResources().getString(StringRes.wxcalendar_date_picker_month)
                + calendar.get(Calendar.DAY_OF_MONTH)
                + context.getResources().getString(StringRes.wxcalendar_date_picker_day);
        lunarText = context.getResources().getString(StringRes.wxcalendar_dialog_datepicker_week)
                + DateUtils.getChineseWeekday(weekday);
        // yyyy年MM月dd日 星期几
        summaryLabel.setText(displayDate + "   " + lunarText);
        // A tapped day updates dateString and both date labels but not calendar, so a later
        // setTimeMillis still starts from its own value.
        lunarView.setDateSelectListener(new LunarView.DateSelectListener() {
            @Override
            public void onDateSelected(LunarView view, Calendar date) {
                int year = date.get(Calendar.YEAR);
                int month = date.get(Calendar.MONTH);
                int day = date.get(Calendar.DAY_OF_MONTH);
                dateString = year + "-" + (month + 1) + "-" + day;
                displayDate = year
                        + context.getResources().getString(StringRes.wxcalendar_date_picker_year)
                        + (month + 1)
                        + context.getResources().getString(StringRes.wxcalendar_date_picker_month)
                        + day
                        + context.getResources().getString(StringRes.wxcalendar_date_picker_day);

                firstTabLabel.setText(displayDate);
                dateLabel.setText(displayDate);
            }
        });
    }

    @Override
	public void onTimeChanged(String time) {
        // Keeps the time tab's label in step with the picker; the value reported on confirm is
        // read separately from timePicker.getTime.
        timeLabel.setText(time);
    }

    public void setResultListener(OnDateTimeSetListener resultListener){
        this.resultListener = resultListener;
    }

    /**
     * Inflates the layout into this view itself, then sets calendar to now before initViews, which
     * reads it.
     */
    protected void init(){
        inflater = LayoutInflater.from(context);
        inflater.inflate(LayoutIds.wxcalendar_picker_dialog, this);
        calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        initViews();
    }

    public void setMode(int mode){
        this.mode = mode;
    }

    /**
     * refreshTime sets the picker and the time label. refreshDate then scrolls the month pager and
     * rewrites both date labels.
     */
    public void setTimeMillis(long timeMillis){
        calendar.setTimeInMillis(timeMillis);
        refreshTime();
        refreshDate();
    }

    /**
     * true hides both tabs and the time panel and shows the header with the date panel, so only a
     * day can be chosen. false shows both tabs with the date tab selected, using the same
     * drawables and colours as a tap on that tab.
     */
    public void showTab(boolean flag){
        if(flag){
            secondTab.setVisibility(View.GONE);
            firstTab.setVisibility(View.GONE);
            headerLayout.setVisibility(View.VISIBLE);
            firstPanel.setVisibility(View.VISIBLE);
            secondPanel.setVisibility(View.GONE);
        }
        else{
            secondTab.setVisibility(View.VISIBLE);
            firstTab.setVisibility(View.VISIBLE);
            headerLayout.setVisibility(View.GONE);
            firstPanel.setVisibility(View.VISIBLE);
            firstTab.setBackgroundDrawable(context.getResources().getDrawable(
                    DrawableRes.wxcalendar_picker_selected_tab));
            firstTabLabel.setTextColor(context.getResources().getColor(
                    ColorRes.wxcalendar_repeat_text_selected));
            secondPanel.setVisibility(View.GONE);
            secondTab.setBackgroundDrawable(context.getResources().getDrawable(
                    DrawableRes.wxcalendar_picker_unselected_tab));
            timeLabel.setTextColor(context.getResources().getColor(
                    ColorRes.wxcalendar_dialog_green_text));
        }
    }

    /**
     * mode is 1, 2 or 0, as described for the mode field; result is the milliseconds parsed from
     * the joined date and time.
     */
    public interface OnDateTimeSetListener{
        void onResult(int mode, long result);
    }
}
