/*
 * Shows the current default reminder settings for timed and all-day events, read from the
 * CalendarManager singleton, and lets the user change them. Tapping either row opens
 * CalendarAccountActivity for a result, with request code 4 or 5. When a RESULT_OK comes back,
 * onActivityResult re-reads the settings and refreshes both labels. In onCreate, the layout must
 * be set before initTimeFormat binds the views, and refreshRemindLabels writes into those bound
 * views, so that order must hold.
 */
package com.cn21.calendar.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.calendar.CalendarAccount;
import app.calendar.CalendarManager;
import app.calendar.cache.EventIntents;

import com.cyrovio.mailapp.log.AppStatistic;
import com.cyrovio.mailapp.view.NavigationActionBar;

public class CalendarRemindTypeChooseActivity extends CalendarAppActivity {
    private Context context;
    private LinearLayout remindTimeLayout;
    private TextView remindTimeText;
    private LinearLayout remindTypeLayout;
    private TextView remindTypeText;
    private NavigationActionBar actionBar = null;

    /**
     * Launches this screen with a plain intent and no extras. It uses startActivity, not
     * startActivityForResult, so the caller gets no result back when a setting changes here.
     */
    public static void start(Activity act) {
        Intent intent = new Intent(act,CalendarRemindTypeChooseActivity.class);
        act.startActivity(intent);
    }

    /**
     * Binds the two rows and their labels, so it must run after setContentView. Both rows log the
     * same statistics event name and differ only in the request code they pass to
     * CalendarAccountActivity.
     */
    private void initTimeFormat() {
        remindTimeLayout = (LinearLayout) findViewById(com.cyrovio.mailapp.R.id.remindTimeLayout);
        remindTimeText = (TextView) findViewById(com.cyrovio.mailapp.R.id.remindTimeText);
        remindTypeLayout = (LinearLayout) findViewById(com.cyrovio.mailapp.R.id.remindTypeLayout);
        remindTypeText = (TextView) findViewById(com.cyrovio.mailapp.R.id.remindTypeText);
        remindTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppStatistic.trackEvent(CalendarRemindTypeChooseActivity.this,"CalendarRemindTime");
                CalendarAccountActivity.startForResult(CalendarRemindTypeChooseActivity.this, 4);
            }
        });
        remindTypeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppStatistic.trackEvent(CalendarRemindTypeChooseActivity.this,"CalendarRemindTime");
                CalendarAccountActivity.startForResult(CalendarRemindTypeChooseActivity.this, 5);
            }
        });
    }

    /**
     * With no active account it returns early and neither label is touched. Otherwise each label
     * shows either a formatted reminder time or a fixed text when that kind of reminder is turned
     * off.
     */
    private void refreshRemindLabels() {
        CalendarManager calendarManager = CalendarManager.getInstance();

        CalendarAccount account = calendarManager.getActiveAccount();
        if (account == null) return;
        account = calendarManager.getActiveAccount();

        if(CalendarManager.getInstance().isReminders()) {
            // Timed reminders: describeReminder is called with 0 and null, and only the default
            // remind time varies.
            remindTimeText.setText(EventIntents.describeReminder(0, null, CalendarManager.getInstance().getDefaultRemindTime()));
        }else {
            remindTimeText.setText("不提醒");
        }

        if(CalendarManager.getInstance().isAllDayReminders()) {
            long allDayRemindTime = CalendarManager.getInstance().getAllDayRemindTime();
            // The describeReminder text is only a fallback. It is replaced when the stored all-day
            // time equals an entry of the values resource array.
            String remindExplainText = EventIntents.describeReminder(0, null, allDayRemindTime);
            int[] remindValues = getApplicationContext().getResources().getIntArray(com.cyrovio.mailapp.R.array.calendar_allday_remind_time_values);
            String[] remindLabels = getApplicationContext().getResources().getStringArray(com.cyrovio.mailapp.R.array.calendar_allday_remind_time_labels);

            int index = 0;
            while (index < remindValues.length) {
                // The int array entry is widened to long for this comparison. The match reads
                // labels[index+1], so a match at values[2] shows labels[3]. The labels array must
                // therefore have an entry one past each matchable value index.
                if (remindValues[index] == allDayRemindTime) {
                    remindExplainText = remindLabels[index+1];
                    break;
                }
                index += 1;
            }

            remindTypeText.setText(remindExplainText);
        }else {
            remindTypeText.setText("不提醒");
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK refreshes; a cancelled result leaves the labels as they were. The request
        // code is not checked, so both rows share this same refresh.
        if (resultCode == Activity.RESULT_OK) refreshRemindLabels();
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // context is kept so the action bar title can be read from its resources further down.
        context = this;
        super.onCreate(savedInstanceState);

        setContentView(com.cyrovio.mailapp.R.layout.calendar_remind_type_choose_activity);
        actionBar = (NavigationActionBar)findViewById(com.cyrovio.mailapp.R.id.remindTypeActionBar);
        actionBar.setTitle(context.getResources().getString(com.cyrovio.mailapp.R.string.main_calendar_settings_remind));
        // Tapping the action bar's title view behaves like the back key.
        actionBar.getEditTitleView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        CalendarManager calendarManager = CalendarManager.getInstance();

        CalendarAccount account = calendarManager.getActiveAccount();
        if (account != null) account = calendarManager.getActiveAccount();

        // initTimeFormat must come before refreshRemindLabels, which sets text on the views that
        // initTimeFormat binds.
        initTimeFormat();
        refreshRemindLabels();

    }
}
