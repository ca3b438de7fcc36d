/*
 * Shows a date-time picker: date and time wheels, four quick-choice buttons, and submit and cancel
 * buttons, all driven by a PickerConfig. The constructor stores the config, then builds either the
 * built-in layout or a custom layout passed to config.customLayoutListener, then builds and
 * validates the wheels. Clicks are routed by each button's String tag. Quick buttons act as a
 * single-choice group and forward to their config listeners. Submit parses the wheel's selected
 * text with WheelPickerView.dateFormat and passes the Date to config.dateListener. The config
 * object is shared state: the range checks rewrite config.selectedDate before the wheels read it.
 */
package com.cyrovio.mailapp.view.CN21.timepicker.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.view.picker.wheel.config.PickerConfig;
import com.cyrovio.mailapp.view.picker.wheel.view.OnLayoutInflatedListener;
import com.cyrovio.mailapp.view.picker.wheel.view.OnWheelChangedListener;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public class QuickTimePickerView extends BasePickerView implements View.OnClickListener{

    /**
     * Created in initWheelView; the submit path and the wheel-change listener both read their date
     * from its selected text.
     */
    public WheelPickerView pickerWheels;

    private Button laterButton;
    private Button nextMorningButton;
    private Button nextNoonButton;
    private Button nextMondayButton;

    public QuickTimePickerView(PickerConfig config){
        super(config.context);
        // The config must be stored before initView runs, because every step of initView reads it.
        this.config = config;
        initView(config.context);
    }

    private void initView(Context context){
        applyCancelable();
        initDialogView();
        OnLayoutInflatedListener customLayoutListener = config.customLayoutListener;
        // The four quick-button fields are assigned only on this branch, so they stay null when a
        // custom layout is used.
        if (customLayoutListener == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            layoutInflater.inflate(LayoutIds.pickerview_quick_time, pickerContainer);

            TextView txt_Title = (TextView) findViewById(IdRes.pickerview_quick_time_txt_title);
            RelativeLayout rv_Top =  (RelativeLayout) findViewById(IdRes.pickerview_quick_time_rl_top);
            Button btnSubmit = (Button) findViewById(IdRes.pickerview_quick_time_btn_submit);
            Button btnCancel = (Button) findViewById(IdRes.pickerview_quick_time_btn_cancel);
            laterButton = (Button)findViewById(IdRes.pickerview_quick_time_later);
            nextMorningButton = (Button)findViewById(IdRes.pickerview_quick_time_next_morning);
            nextNoonButton = (Button)findViewById(IdRes.pickerview_quick_time_next_noon);
            nextMondayButton = (Button)findViewById(IdRes.pickerview_quick_time_next_monday);

            // These tags are the keys onClick compares against, so renaming one means changing the
            // matching equals check there.
            btnSubmit.setTag("submit");
            btnCancel.setTag("cancel");
            laterButton.setTag("later");
            nextMorningButton.setTag("next morning");
            nextNoonButton.setTag("next noon");
            nextMondayButton.setTag("next monday");

            btnSubmit.setOnClickListener(this);
            btnCancel.setOnClickListener(this);
            laterButton.setOnClickListener(this);
            nextMorningButton.setOnClickListener(this);
            nextNoonButton.setOnClickListener(this);
            nextMondayButton.setOnClickListener(this);

            // TextUtils.isEmpty treats null and "" alike, so a missing submit or cancel text falls
            // back to the built-in label and a missing title shows blank.
            btnSubmit.setText(TextUtils.isEmpty(config.submitText) ? "添加" : config.submitText);
            btnCancel.setText(TextUtils.isEmpty(config.cancelText) ? "取消" : config.cancelText);
            txt_Title.setText(TextUtils.isEmpty(config.titleText) ? "" : config.titleText);

            btnSubmit.setTextColor(config.submitTextColor);
            btnCancel.setTextColor(config.cancelTextColor);
            txt_Title.setTextColor(config.titleTextColor);
            rv_Top.setBackgroundColor(config.topBackgroundColor);
            btnSubmit.setTextSize(config.buttonTextSize);
            btnCancel.setTextSize(config.buttonTextSize);
            txt_Title.setTextSize(config.titleTextSize);

        } else {
            customLayoutListener.onLayoutInflated(LayoutInflater.from(context).inflate(config.layoutResId, pickerContainer));
        }

        // This lookup runs after both branches, so a custom layout must also contain a
        // LinearLayout with this id, or setBackgroundColor fails on null.
        LinearLayout layout_wheel = (LinearLayout) findViewById(IdRes.linearlayout_wheels);
        layout_wheel.setBackgroundColor(config.wheelBackgroundColor);
        initWheelView(layout_wheel);
    }


    /**
     * Despite its name, this only adjusts config.selectedDate to fit the range. With one bound
     * set, selectedDate is replaced by that bound even if it was already set. With neither bound
     * set, it is left alone. With both set, it resets to startDate when it is null or out of
     * range. For example, with start 1000 ms, end 5000 ms and selected 6000 ms, selected becomes
     * the start.
     */
    private void showDialog() {
        if (config.startDate == null || config.endDate == null) {
            if (config.startDate != null) {
                config.selectedDate = config.startDate;
            } else if (config.endDate != null) {
                config.selectedDate = config.endDate;
            }
        } else {
            if (config.selectedDate == null || config.selectedDate.getTimeInMillis() < config.startDate.getTimeInMillis() || config.selectedDate.getTimeInMillis() > config.endDate.getTimeInMillis()) {
                config.selectedDate = config.startDate;
            }
        }
    }

    /**
     * Applies the range to the wheels, then adjusts selectedDate, so initSelectedTime later reads
     * a value that fits the range.
     */
    private void updateWheelRange() {
        pickerWheels.setDateRange(config.startDate, config.endDate);
        showDialog();
    }

    /**
     * Called only after initWheelView checks that both values are nonzero and heightFactor does
     * not exceed visibleItemCount.
     */
    private void setItemOffsets() {
        pickerWheels.setHeightFactor(config.heightFactor);
        pickerWheels.setVisibleItemCount(config.visibleItemCount);
    }

    /**
     * Takes each field from config.selectedDate, or from the clock when that is null, and moves
     * the wheels there. Calendar.MONTH is zero-based and is passed on unchanged.
     */
    private void initSelectedTime() {
        Calendar now = Calendar.getInstance();
        int year;
        int month;
        int day_of_month;
        int hour;
        int minute;
        int second;
        if (config.selectedDate == null) {
            now.setTimeInMillis(System.currentTimeMillis());
            year = now.get(Calendar.YEAR);
            month = now.get(Calendar.MONTH);
            day_of_month = now.get(Calendar.DAY_OF_MONTH);
            hour = now.get(Calendar.HOUR_OF_DAY);
            minute = now.get(Calendar.MINUTE);
            second = now.get(Calendar.SECOND);
        } else {
            year = config.selectedDate.get(Calendar.YEAR);
            month = config.selectedDate.get(Calendar.MONTH);
            day_of_month = config.selectedDate.get(Calendar.DAY_OF_MONTH);
            hour = config.selectedDate.get(Calendar.HOUR_OF_DAY);
            minute = config.selectedDate.get(Calendar.MINUTE);
            second = config.selectedDate.get(Calendar.SECOND);
        }
        // Next noon is offered only before 14:00. At hour 13 it is enabled; at 14 or later it is
        // disabled. onClick checks this state to decide whether to restyle it.
        if (nextNoonButton == null) {
            // custom layouts provide no quick buttons
        } else if (hour < 14) {
            nextNoonButton.setEnabled(true);
        }
        else {
            nextNoonButton.setEnabled(false);
        }
        pickerWheels.setCurrentDate(year, month, day_of_month, hour, minute, second);
    }

    /**
     * Despite its name, this does not close anything. It parses the wheel text into a Date and
     * notifies dateListener. If parsing fails, the stack trace is printed and the listener is not
     * called.
     */
    public void dismissDialog() {
        if (config.dateListener != null) {
            try {
                Date date = WheelPickerView.dateFormat.parse(pickerWheels.getSelectedText());
                config.dateListener.onDateChanged(date, contentView);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Every view registered with this listener was given a String tag in initView, so the cast
        // holds for those views.
        String tag =  (String)v.getTag();
        if (tag.equals("submit")) {
            // The listener is notified before the dialog closes.
            dismissDialog();
            dismiss();
        } else if (tag.equals("cancel")) {
            if (config.cancelListener != null) {
                config.cancelListener.onClick(v);
            }
            dismiss();
        } else if (tag.equals("later")) {
            // Quick buttons act as a single-choice group: the clicked one gets the selected
            // background and selectedTextColor, and the others get the normal ones.
            laterButton.setBackgroundResource(DrawableRes.pickerview_quick_button_bg_selected);
            nextMorningButton.setBackgroundResource(DrawableRes.pickerview_quick_button_bg);
            nextMondayButton.setBackgroundResource(DrawableRes.pickerview_quick_button_bg);
            laterButton.setTextColor(config.selectedTextColor);
            nextMorningButton.setTextColor(config.normalTextColor);
            nextMondayButton.setTextColor(config.normalTextColor);

            // Next noon is restyled only while enabled, so a disabled one keeps its current look.
            if (nextNoonButton.isEnabled()) {
                nextNoonButton.setBackgroundResource(DrawableRes.pickerview_quick_button_bg);
                nextNoonButton.setTextColor(config.normalTextColor);
            }
            if (config.laterListener != null) {
                config.laterListener.onClick(v);
            }
        } else if (tag.equals("next morning")) {
            laterButton.setBackgroundResource(DrawableRes.pickerview_quick_button_bg);
            nextMorningButton.setBackgroundResource(DrawableRes.pickerview_quick_button_bg_selected);
            nextMondayButton.setBackgroundResource(DrawableRes.pickerview_quick_button_bg);
            laterButton.setTextColor(config.normalTextColor);
            nextMorningButton.setTextColor(config.selectedTextColor);
            nextMondayButton.setTextColor(config.normalTextColor);

            if (nextNoonButton.isEnabled()) {
                nextNoonButton.setBackgroundResource(DrawableRes.pickerview_quick_button_bg);
                nextNoonButton.setTextColor(config.normalTextColor);
            }
            if (config.nextMorningListener != null) {
                config.nextMorningListener.onClick(v);
            }
        } else if (tag.equals("next noon")) {
            // No isEnabled check is needed here: Android does not deliver clicks to a disabled
            // view, so this branch runs only while next noon is enabled.
            laterButton.setBackgroundResource(DrawableRes.pickerview_quick_button_bg);
            nextMorningButton.setBackgroundResource(DrawableRes.pickerview_quick_button_bg);
            nextNoonButton.setBackgroundResource(DrawableRes.pickerview_quick_button_bg_selected);
            nextMondayButton.setBackgroundResource(DrawableRes.pickerview_quick_button_bg);
            laterButton.setTextColor(config.normalTextColor);
            nextMorningButton.setTextColor(config.normalTextColor);
            nextNoonButton.setTextColor(config.selectedTextColor);
            nextMondayButton.setTextColor(config.normalTextColor);

            if (config.nextNoonListener != null) {
                config.nextNoonListener.onClick(v);
            }
        } else if (tag.equals("next monday")) {
            laterButton.setBackgroundResource(DrawableRes.pickerview_quick_button_bg);
            nextMorningButton.setBackgroundResource(DrawableRes.pickerview_quick_button_bg);
            nextMondayButton.setBackgroundResource(DrawableRes.pickerview_quick_button_bg_selected);
            laterButton.setTextColor(config.normalTextColor);
            nextMorningButton.setTextColor(config.normalTextColor);
            nextMondayButton.setTextColor(config.selectedTextColor);

            if (nextNoonButton.isEnabled()) {
                nextNoonButton.setBackgroundResource(DrawableRes.pickerview_quick_button_bg);
                nextNoonButton.setTextColor(config.normalTextColor);
            }

            if (config.nextMondayListener != null) {
                config.nextMondayListener.onClick(v);
            }
        }
    }

    private void initWheelView(LinearLayout layout_wheel) {
        // Order matters here: the change listener and item offsets are set first, then the range
        // is validated and applied, and only then is the selected time set from the adjusted
        // config.selectedDate.
        pickerWheels = new WheelPickerView(layout_wheel, config.wheelType, config.textGravity, config.textSize);

        // The listener is attached only if confirmListener is set at construction time. It then
        // reports a parsed Date on every wheel change and skips the call when parsing fails.
        if (config.confirmListener != null) {
            pickerWheels.setOnWheelChangedListener(new OnWheelChangedListener() {
                @Override
                public void onChanged() {
                    try {
                        Date date = WheelPickerView.dateFormat.parse(pickerWheels.getSelectedText());
                        config.confirmListener.onConfirm(date);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        // For example, a heightFactor of 3 with 5 visible items is applied, while 7 with 5 is
        // skipped and leaves the wheel defaults.
        if (config.heightFactor != 0 &&
                config.visibleItemCount != 0 &&
                config.heightFactor <= config.visibleItemCount) {
            setItemOffsets();
        }
        // Both bounds set: a start after the end throws. Only start set: a year before 1900
        // throws. Only end set: a year after 2100 throws. The year limits are checked only when
        // the other bound is absent. Every path that does not throw calls updateWheelRange.
        if (config.startDate != null && config.endDate != null) {
            if (config.startDate.getTimeInMillis() > config.endDate.getTimeInMillis()) {
                throw new IllegalArgumentException("startDate can't be later than endDate");
            } else {
                updateWheelRange();
            }
        } else if (config.startDate != null) {
            if (config.startDate.get(Calendar.YEAR) < 1900) {
                throw new IllegalArgumentException("The startDate can not as early as 1900");
            } else {
                updateWheelRange();
            }
        } else if (config.endDate != null) {
            if (config.endDate.get(Calendar.YEAR) > 2100) {
                throw new IllegalArgumentException("The endDate should not be later than 2100");
            } else {
                updateWheelRange();
            }
        } else {
            updateWheelRange();
        }
        // This runs after updateWheelRange so that it reads the selectedDate produced by the range
        // adjustment.
        initSelectedTime();
        pickerWheels.setDefaultDate(config.defaultYear, config.defaultMonth, config.defaultDay, config.defaultHour, config.defaultMinute, config.defaultSecond);
        pickerWheels.setCyclic(config.cyclic);
        pickerWheels.setDividerColor(config.dividerColor);
        pickerWheels.setCenterTextColor(config.centerTextColor);
        pickerWheels.setOuterTextColor(config.outerTextColor);
        pickerWheels.setItemSpacing(config.itemSpacing);
        pickerWheels.setLabelMode(2);
    }

}
