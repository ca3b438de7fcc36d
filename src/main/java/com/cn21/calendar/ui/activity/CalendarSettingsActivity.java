/*
 * Calendar settings screen. It shows a Wi-Fi auto-sync switch, a label for the sync window, the
 * sync frequency, and the 189.cn mail account that matches the active calendar account. Rows open
 * CalendarAccountActivity for a result with codes 1, 2 or 3, or open the reminder screen. Any OK
 * result reloads every shown value through refreshSettings. The switch state is written to
 * CalendarManager and saved only when the action bar title is tapped. onCreate binds the views
 * first, then initTimeFormat loads the label and value arrays and calls refreshSettings, which
 * needs both.
 */
package com.cn21.calendar.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.calendar.CalendarAccount;
import app.calendar.CalendarManager;

import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mailapp.log.AppStatistic;
import com.cyrovio.mailapp.view.NavigationActionBar;
import com.fsck.k9.Account;
import com.fsck.k9.Preferences;

import java.util.ArrayList;

public class CalendarSettingsActivity extends CalendarAppActivity {
    private Context context;
    private LinearLayout accountLayout;
    private LinearLayout remindLayout;
    private LinearLayout syncLayout;
    private LinearLayout hiddenLayout;
    private LinearLayout extraLayout;
    private TextView accountText;
    private TextView remindText;
    private TextView syncText;
    private CheckBox switchBox;

    /**
     * These are parallel resource arrays. The label at index i is shown for the value string at
     * the same index, and indexOf finds that index.
     */
    private String[] remindLabels;
    private String[] remindValues;
    private String[] syncLabels;
    private String[] syncValues;
    /**
     * Holds null at index 0, followed by the calendarSynLongValues entries, so resource entry k
     * sits at index k+1.
     */
    private ArrayList<Integer> syncValueList = new ArrayList<Integer>();

    private CalendarAccount account;

    private NavigationActionBar actionBar = null;

    /**
     * Loads the label and value arrays and then calls refreshSettings. Because refreshSettings
     * writes into the views, bindViews must already have run.
     */
    private void initTimeFormat() {
        remindLabels = getApplicationContext().getResources().getStringArray(com.cyrovio.mailapp.R.array.settings_remind_type_labels);
        remindValues = getApplicationContext().getResources().getStringArray(com.cyrovio.mailapp.R.array.settings_remind_type_values);
        syncLabels = getApplicationContext().getResources().getStringArray(com.cyrovio.mailapp.R.array.settings_sync_frequency_labels);
        syncValues = getApplicationContext().getResources().getStringArray(com.cyrovio.mailapp.R.array.settings_sync_frequency_values);
        getApplicationContext().getResources().getStringArray(com.cyrovio.mailapp.R.array.settings_hidden_notification_labels);

        int[] synLongValues = getApplicationContext().getResources().getIntArray(com.cyrovio.mailapp.R.array.calendarSynLongValues);

        // Cleared first, so calling this method again does not append a second copy of the values.
        syncValueList.clear();
        syncValueList.add(null);
        for (int value : synLongValues) {
            syncValueList.add(value);
        }

        refreshSettings();
    }

    private void bindViews() {
        accountLayout = (LinearLayout) findViewById(com.cyrovio.mailapp.R.id.choose_cal_account_layout);
        accountText = (TextView) findViewById(com.cyrovio.mailapp.R.id.choose_cal_account_text);

        remindLayout = (LinearLayout) findViewById(com.cyrovio.mailapp.R.id.calendar_remind_type);
        TextView remindTitle = (TextView) findViewById(com.cyrovio.mailapp.R.id.calendar_remind_type_title);

        syncLayout = (LinearLayout) findViewById(com.cyrovio.mailapp.R.id.choose_sync_time_layout);
        // remindText is bound to the sync-time label. The resource string set here is overwritten
        // by refreshSettings whenever an active account exists.
        remindText = (TextView) findViewById(com.cyrovio.mailapp.R.id.choose_sync_time_text);
        remindText.setText(getResources().getString(com.cyrovio.mailapp.R.string.settings_item7_title));

        hiddenLayout = (LinearLayout) findViewById(com.cyrovio.mailapp.R.id.calendar_hidden_notification_layout);
        hiddenLayout.setVisibility(View.GONE);

        switchBox = (CheckBox) findViewById(com.cyrovio.mailapp.R.id.choose_notification_time_layout_switch);
        // The listener only swaps the checkbox background to match its state. The checked value
        // reaches CalendarManager only through saveSettings.
        switchBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                switchBox.setBackgroundResource(isChecked? com.cyrovio.mailapp.R.drawable.checkbox_on:com.cyrovio.mailapp.R.drawable.checkbox_off);
            }
        });

        extraLayout = (LinearLayout) findViewById(com.cyrovio.mailapp.R.id.choose_sync_account_layout);
        syncText = (TextView) findViewById(com.cyrovio.mailapp.R.id.choose_sync_account_text);

        accountLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppStatistic.trackEvent(CalendarSettingsActivity.this,"CalendarAccount");
                CalendarAccountActivity.startForResult(CalendarSettingsActivity.this, 1);
            }
        });
        remindLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppStatistic.trackEvent(CalendarSettingsActivity.this,"CalendarRemindTime");
                // The reminder screen is started without asking for a result, so coming back from
                // it does not trigger refreshSettings here.
                CalendarRemindTypeChooseActivity.start(CalendarSettingsActivity.this);
            }
        });
        syncLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppStatistic.trackEvent(CalendarSettingsActivity.this,"CalendarSynTime");
                CalendarAccountActivity.startForResult(CalendarSettingsActivity.this, 2);
            }
        });
        // The row is hidden, but its listener with request code 3 is still registered.
        extraLayout.setVisibility(View.GONE);
        extraLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            CalendarAccountActivity.startForResult(CalendarSettingsActivity.this, 3);
            }
        });
    }

    /**
     * With no active account it returns without changes, and the account field keeps its earlier
     * value. Otherwise it rereads every value from CalendarManager, so it is safe to call again
     * after each result.
     */
    private void refreshSettings() {
        CalendarManager calendarManager = CalendarManager.getInstance();
        if (calendarManager.getActiveAccount() == null) return;
        account = calendarManager.getActiveAccount();

        switchBox.setChecked(CalendarManager.getInstance().getAutoSyncOnWifi());
        switchBox.setBackgroundResource(CalendarManager.getInstance().getAutoSyncOnWifi()?com.cyrovio.mailapp.R.drawable.checkbox_on:com.cyrovio.mailapp.R.drawable.checkbox_off);

        // The sync window in milliseconds is turned into a decimal string and matched exactly
        // against remindValues. The label at the same index is shown; for example, a value equal
        // to remindValues[2] shows remindLabels[2]. The stored value must appear in the array,
        // because the index from indexOf is used without a check.
        String defRemind = String.valueOf(CalendarManager.getInstance().getSyncWindowMs());
        int defRemindIndex = indexOf(remindValues, defRemind);
        String defRemindText = remindLabels[defRemindIndex];
        remindText.setText(defRemindText);

        String defSync = String.valueOf(CalendarManager.getInstance().getSyncFrequency());
        // Follows the same rule as above: the stored frequency, as a string, must be one of
        // syncValues, and its matching syncLabels entry is shown.
        int defSyncFrequencyIndex = indexOf(syncValues, defSync);
        String defSyncFrequencyText = syncLabels[defSyncFrequencyIndex];
        syncText.setText(defSyncFrequencyText);

        // 加载账户
        Account[] accounts = Preferences.getPreferences(this).getAccounts();
        for (int i=0; i<accounts.length; i++) {
            // Only accounts whose getEmail() contains "@189.cn" are considered. The first one whose
            // getReportInfo result plus "@189.cn" equals the active account email is shown. With
            // no match, accountText keeps its previous text.
            if (accounts[i].getEmail().contains("@189.cn") && (CommonUtils.getReportInfo(this, accounts[i].getEmail()) + "@189.cn").equals(account.getAccountEmail())) {
                accountText.setText(accounts[i].getEmail());
                break;
            }
        }
    }

    /**
     * The switch is the only value this screen writes itself. saveSettings on CalendarManager then
     * stores it.
     */
    private void saveSettings() {
        CalendarManager.getInstance().setAutoSyncOnWifi(switchBox.isChecked());
        CalendarManager.getInstance().saveSettings();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any OK result refreshes the screen, whatever its request code, since the rows differ
        // only in that code.
        if (resultCode == Activity.RESULT_OK) refreshSettings();
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        context = this;
        super.onCreate(savedInstanceState);
        
        setContentView(com.cyrovio.mailapp.R.layout.calendar_settings_activity);
        actionBar = (NavigationActionBar)findViewById(com.cyrovio.mailapp.R.id.calendarSettingsActionBar);
        actionBar.setTitle(context.getResources().getString(com.cyrovio.mailapp.R.string.main_frame_drawer_layout_item3));
        actionBar.getEditTitleView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In this class, the switch is saved only here, before going back.
                saveSettings();
                onBackPressed();
            }
        });
        CalendarManager calendarManager = CalendarManager.getInstance();
        // This only fills account early. refreshSettings assigns it again from the same source.
        if (calendarManager.getActiveAccount() != null) account = calendarManager.getActiveAccount();

        // bindViews must come before initTimeFormat, because initTimeFormat ends in
        // refreshSettings, which uses the bound views.
        bindViews();
        initTimeFormat();
    }

    /**
     * A linear search using equals that returns the first matching index, or -1 when nothing
     * matches. Each array element must be non-null, because equals is called on it; a null value
     * argument simply never matches.
     */
    public static int indexOf(String[] values, String value)
    {
        for (int i = 0, n = values.length; i < n; i += 1)
        {
            if (values[i].equals(value)) return i;
        }
        return -1;
    }

}
