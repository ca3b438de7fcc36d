/*
 * Shows a single-choice list for one calendar setting, picked by the "open_type" extra: 1 lists
 * mail accounts whose address contains "@189.cn" so one can become the main calendar account, 2
 * sets the time range, 3 the display mode, 4 the timed-event reminder and 5 the all-day reminder.
 * setupViews builds the labels and the starting selectedIndex, and OptionAdapter draws them with a
 * check mark. A tap goes through selectItem to saveSelection, which writes the value to
 * CalendarManager, persists the current calendar account and finishes with RESULT_OK. An account
 * switch first needs confirmation in initTimeFormat and is saved only once the user accepts.
 */
package com.cn21.calendar.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.calendar.CalendarAccount;
import app.calendar.CalendarAccountFactory;
import app.calendar.CalendarManager;
import app.calendar.CalendarSyncManager;
import app.calendar.cache.EventIntents;
import app.calendar.core.exception.CalendarException;

import com.cn21.android.sharabletask.AdActivityTask;
import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.CommonUtils;
import com.cn21.android.utils.task.RelatedEmailLoader;
import com.cn21.calendar.ui.fragment.MonthlyCalendarFragment;
import com.cyrovio.mailapp.ArrayIds;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.activity.DialogUtils;
import com.cyrovio.mailapp.activity.EAccountHelper;
import com.cyrovio.mailapp.log.AppStatistic;
import com.cyrovio.mailapp.view.NavigationActionBar;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.fsck.k9.Preferences;

import java.util.ArrayList;
import java.util.TimeZone;

import net.fortuna.ical4j.util.Strings;

public class CalendarAccountActivity extends CalendarAppActivity {

    /**
     * Which setting the screen edits, 1 to 5, as read from the "open_type" extra in onCreate;
     * every branch below switches on this value.
     */
    private int openType = 1;
    /**
     * selectedIndex is the checked row, or -1 when the stored value matches no row;
     * pendingPosition holds a tapped account row until the switch is confirmed.
     */
    private int selectedIndex = -1, pendingPosition;
    private NavigationActionBar navigationBar;
    private ListView listView;
    private BaseAdapter adapter;
    /**
     * Mail accounts shown for type 1, in the same order as accountNames, so one row position
     * indexes both.
     */
    ArrayList<Account> accounts;
    private String[] accountNames;
    /**
     * Sync manager of the current calendar account, fetched at the end of onCreate; it is reset
     * before a new time range is saved and refreshed after the range changes.
     */
    CalendarSyncManager calendarSyncer;

    // 选择
    private String[] options = null;
    /**
     * Reminder values behind each row for types 4 and 5; entry 0 is null and stands for no
     * reminder, so row 0 turns the reminder off.
     */
    private ArrayList<Integer> optionValues = new ArrayList<Integer>();
    /**
     * Whether the edited reminder is on; it is set false whenever row 0 is picked or the stored
     * value matches no row.
     */
    private boolean customEnabled;

    /**
     * Stored reminder value read in setupViews, used only to find the starting row.
     */
    private long customValue;

    /**
     * Single-choice adapter over plain labels; it reads selectedIndex from the activity, so
     * calling notifyDataSetChanged after that field changes moves the check mark.
     */
    private class OptionAdapter extends ArrayAdapter<String> {
        private LayoutInflater inflater;

        public OptionAdapter(String[] data) {
            super(CalendarAccountActivity.this, 0, data);
            inflater = LayoutInflater.from(CalendarAccountActivity.this);
        }

        /**
         * Populate new items in the list.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows keep their ViewHolder in the view tag, so findViewById runs only once
            // per inflated row.
            View view;
            if (convertView != null) {
                view = convertView;
            } else {
                view = inflater.inflate(LayoutIds.calendarOptionItem, parent, false);
            }

            String label = getItem(position);

            ViewHolder holder = (ViewHolder) view.getTag();
            if (holder == null) {
                holder = new ViewHolder();
                holder.label = (TextView) view.findViewById(IdRes.optionItemLabel);
                holder.checkMark = (ImageView) view.findViewById(IdRes.optionItemCheck);

                view.setTag(holder);
            }
            holder.label.setText(label);

            // Only the row at selectedIndex shows the check mark; with -1 no row is checked.
            holder.checkMark.setVisibility((position == selectedIndex) ? View.VISIBLE : View.GONE);

            return view;
        }

        class ViewHolder {
            private TextView label;
            private ImageView checkMark;
        }
    }

    /**
     * Same result as indexOfString.
     */
    public static int indexOf(String[] strs, String s) {
        return indexOfString(strs, s);
    }

    /**
     * Linear search with equals that returns the first matching index or -1; the array and each
     * element it reaches must be non-null.
     */
    public static int indexOfString(String[] strs, String s) {
        int cnt = strs.length;
        for (int i = 0; i < cnt; i++) {
            if (strs[i].equals(s)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the index of the first non-null entry equal to value, or -1; null entries such as
     * the no-reminder slot never match. The Integer is unboxed and widened to long for the
     * comparison, so for [null, 0, 5, 15] and 15 the result is 3.
     */
    public static int indexOfValue(ArrayList<Integer> values, long value) {
        int i = 0;
        for (Integer v : values) {
            if (v != null && v == value) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * Fills the navigation bar and the list for the current openType; it must run after openType
     * is read from the intent, and it leaves selectedIndex pointing at the stored value.
     */
    private void setupViews() {
        RelativeLayout root = (RelativeLayout) findViewById(IdRes.calendarAccountRoot);
        findViewById(IdRes.calendarAccountContent);

        navigationBar = (NavigationActionBar) findViewById(IdRes.calendarAccountNavigation);
        listView = (ListView) findViewById(IdRes.calendarAccountList);

        // The edit-mode title acts as a back button.
        navigationBar.setEditMode(true);
        navigationBar.getEditTitleView().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        if (openType == 1) {
            navigationBar.setTitle("\u4e3b\u8d26\u53f7\u7ba1\u7406");
            // Only accounts whose address contains "@189.cn" are offered, keeping their order from
            // Preferences.
            Account[] newAccounts = Preferences.getPreferences(this).getAccounts();
            accounts = new ArrayList<Account>(newAccounts.length);
            for (int i = 0; i < newAccounts.length; i++) {
                if(newAccounts[i].getEmail().contains("@189.cn")){
                    accounts.add(newAccounts[i]);
                }
            }
            CalendarAccount currentAccount = CalendarManager.getInstance()
                    .getCurrentAccount();
            accountNames = new String[accounts.size()];
            for (int i = 0; i < accounts.size(); i++) {
                accountNames[i] = accounts.get(i).getEmail();
                // The current calendar account is matched by the name from
                // CommonUtils.getAccountName plus "@189.cn"; if no account matches, selectedIndex
                // stays -1 and no row is checked.
                if ((CommonUtils.getAccountName(this, accounts.get(i).getEmail()) + "@189.cn").equals(currentAccount
                        .getAccountEmail())) {
                    selectedIndex = i;
                }
            }
            adapter = new OptionAdapter(accountNames);
        } else if (openType == 2) {
            navigationBar.setTitle(getResources().getString(StringRes.calendarTimeRangeTitle));
            options = getApplicationContext().getResources()
                    .getStringArray(ArrayIds.timeRangeValues);
            // The row is found in the value array, and then options is replaced by the label
            // array, so the two resources must list their entries in the same order; a stored
            // range missing from the values leaves the index at -1.
            selectedIndex = indexOfString(options, Strings.valueOf(CalendarManager.getInstance().getTimeRange()));
            options = getApplicationContext().getResources()
                    .getStringArray(ArrayIds.timeRangeLabels);
            adapter = new OptionAdapter(options);
        } else if (openType == 3) {
            navigationBar.setTitle(getResources().getString(StringRes.calendarDisplayModeTitle));
            options = getApplicationContext().getResources().getStringArray(ArrayIds.displayModeValues);
            // Same value-then-label lookup as for the time range.
            selectedIndex = indexOfString(options, Strings.valueOf(CalendarManager.getInstance().getDisplayMode()));
            options = getApplicationContext().getResources().getStringArray(ArrayIds.displayModeLabels);
            adapter = new OptionAdapter(options);
        } else if (openType == 4 || openType == 5) {
            navigationBar.setTitle(getResources().getString(StringRes.calendarReminderTitle));
            int[] values = getApplicationContext().getResources().getIntArray(ArrayIds.reminderValues);
            if ((openType == 5)) {
                values = getApplicationContext().getResources().getIntArray(ArrayIds.allDayReminderValues);
            }
            // Row 0 is the null no-reminder entry, so the resource values start at row 1.
            optionValues.clear();
            optionValues.add(null);
            for (int value : values) {
                optionValues.add(value);
            }

            customEnabled = CalendarManager.getInstance()
                    .isReminderEnabled();
            customValue = CalendarManager.getInstance()
                    .getReminder();
            // The all-day variant reads its own switch and value instead of the timed ones.
            if (openType == 5) {
                customEnabled = CalendarManager.getInstance()
                        .isAllDayReminderEnabled();
                customValue = CalendarManager.getInstance()
                        .getAllDayReminder();
            }

            // A disabled reminder selects row 0. An enabled value that is missing from the list
            // also falls back to row 0 and is treated as off: indexOfValue returns -1, which
            // becomes row 0 with customEnabled false.
            selectedIndex = customEnabled ? indexOfValue(optionValues, customValue) : 0;
            if (customEnabled && selectedIndex < 0) {
                selectedIndex = 0;
                customEnabled = false;
            }

            String[] options2 = getApplicationContext().getResources().getStringArray(
                    ArrayIds.allDayReminderLabels);
            options = new String[optionValues.size()];
            int i = 0;
            for (Integer value : optionValues) {
                if (value == null) {
                    options[i] = getResources().getString(StringRes.reminderNone);
                } else {
                    // All-day labels come from the label resource by row position, while timed
                    // labels are formatted from the value by EventIntents.formatReminder.
                    if (openType == 5) {
                        options[i] = options2[i];
                    } else {
                        options[i] = EventIntents.formatReminder(0,
                                null, value.intValue());
                    }
                }
                i++;
            }

            adapter = new OptionAdapter(options);
        }

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });

    }

    /**
     * A tap on the row that is already checked does nothing. Account rows only remember the
     * position and open the confirmation dialog; every other type updates selectedIndex and saves
     * at once, which also closes the screen.
     */
    private void selectItem(int position) {
        if (selectedIndex != position) {
            if (openType == 1) {
                pendingPosition = position;
                initTimeFormat();
            } else if (openType == 3) {
                selectedIndex = position;
                saveSelection();
            } else if (openType == 4 || openType == 5) {
                selectedIndex = position;
                // Row 0 is the null entry, so it switches the reminder off; any other row turns it
                // on with that row's value.
                customEnabled = (position == 0) ? false : true;
                saveSelection();
            } else if (openType == 2) {
                selectedIndex = position;
                // The sync manager is reset before saveSelection stores the new range and calls
                // refresh.
                calendarSyncer.reset();
                saveSelection();
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 重置日历显示时间范围
     */
    private void resetCalendarRange() {
        // Sets the static month bounds of MonthlyCalendarFragment to the current account's start
        // and end times, each cut to midnight in the device's default time zone; normalize
        // recomputes the other fields after hour, minute and second are cleared.
        long start = CalendarManager.getInstance().getCurrentAccount().getStartTime();
        MonthlyCalendarFragment.monthStartTime = new Time();
        MonthlyCalendarFragment.monthStartTime.timezone = TimeZone.getDefault().getID();
        MonthlyCalendarFragment.monthStartTime.set(start);
        MonthlyCalendarFragment.monthStartTime.hour = 0;
        MonthlyCalendarFragment.monthStartTime.minute = 0;
        MonthlyCalendarFragment.monthStartTime.second = 0;
        MonthlyCalendarFragment.monthStartTime.normalize(false);

        long end = CalendarManager.getInstance().getCurrentAccount().getEndTime();
        MonthlyCalendarFragment.monthEndTime = new Time();
        MonthlyCalendarFragment.monthEndTime.timezone = TimeZone.getDefault().getID();
        MonthlyCalendarFragment.monthEndTime.set(end);
        MonthlyCalendarFragment.monthEndTime.hour = 0;
        MonthlyCalendarFragment.monthEndTime.minute = 0;
        MonthlyCalendarFragment.monthEndTime.second = 0;
        MonthlyCalendarFragment.monthEndTime.normalize(false);
    }

    /**
     * Writes the selection for the current type into CalendarManager, then saves the settings,
     * stamps and persists the current calendar account, and finishes with RESULT_OK; it runs for
     * every type, including after an account switch.
     */
    private void saveSelection() {
        if (openType == 2) {
            // options holds labels at this point, so the value array is reloaded before the
            // selected entry is parsed.
            options = getApplicationContext().getResources()
                    .getStringArray(ArrayIds.timeRangeValues);
            // The refresh and the "com.calendar.time.modify" local broadcast happen only when the
            // stored range actually changes.
            if (CalendarManager.getInstance().getTimeRange() != Long
                    .parseLong(options[selectedIndex])) {
                CalendarManager.getInstance().setTimeRange(Long.parseLong(options[selectedIndex]));
                calendarSyncer.refresh();
                Intent intent = new Intent("com.calendar.time.modify");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
        } else if (openType == 3) {
            options = getApplicationContext().getResources()
                    .getStringArray(ArrayIds.displayModeValues);
            CalendarManager.getInstance().setDisplayMode(
                    Integer.parseInt(options[selectedIndex]));
        } else if (openType == 4) {
            // When the reminder is off, only the switch is stored and the previous value is kept.
            if (customEnabled) {
                CalendarManager.getInstance().setReminderEnabled(customEnabled);
                CalendarManager.getInstance()
                        .setReminder(optionValues.get(selectedIndex).intValue());
            } else {
                CalendarManager.getInstance().setReminderEnabled(customEnabled);
            }
        } else if (openType == 5) {
            if (customEnabled) {
                CalendarManager.getInstance().setAllDayReminderEnabled(customEnabled);
                CalendarManager.getInstance()
                        .setAllDayReminder((long) optionValues.get(selectedIndex).intValue());
            } else {
                CalendarManager.getInstance().setAllDayReminderEnabled(customEnabled);
            }
        }
        
        CalendarManager.getInstance().saveSettings();
        CalendarManager.getInstance().getCurrentAccount().setLastModifiedTime(System.currentTimeMillis());
        CalendarManager.getInstance().getCurrentAccount().persist();

        // Only a time-range change resets the month bounds, and this happens after the account has
        // been persisted.
        if (openType == 2) {
            resetCalendarRange();
        }

        setResult(RESULT_OK);
        finish();
    }

    /**
     * Same as start.
     */
    public static void startForResult(Activity context, int type) {
        start(context, type);
    }

    /**
     * Opens the screen for one setting type with request code 99; the caller gets RESULT_OK only
     * after a value was saved, because back finishes without a result.
     */
    public static void start(Activity context, int type) {
        Intent intent = new Intent(context, CalendarAccountActivity.class);
        intent.putExtra("open_type", type);
        context.startActivityForResult(intent, 99);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.calendarAccountActivity);
        // A missing extra means type 1, the account list.
        openType = this.getIntent().getIntExtra("open_type", 1);
        this.getIntent().getStringExtra("account");

        CalendarManager manager = CalendarManager.getInstance();
        if (manager.getCurrentAccount() != null) {
            manager.getCurrentAccount();
        }
        setupViews();
        // Fetched after setupViews; this dereferences the current calendar account, so onCreate
        // needs one to exist.
        calendarSyncer = CalendarManager.getInstance().getCurrentAccount().getSyncManager();
    }

    /**
     * Shows the confirmation dialog for switching the main account and is called only from
     * selectItem for type 1; all the work happens in yesClicked, while cancel leaves the selection
     * unchanged.
     */
    public void initTimeFormat() {

        /** Title for the ok/cancel dialog. **/
        String title = this.getResources().getString(StringRes.confirmDialogTitle);

        /** Message to be displayed on the dialog. **/
        String content = this.getResources().getString(StringRes.switchAccountMessage);
        // A logged-in E-account gets a different warning message.
        if(EAccountHelper.isLoggedIn(this)&&openType==1 ){
            content = this.getResources().getString(StringRes.switchAccountEAccountMessage);
        }
        // Ok button label.
        String ok = this.getResources().getString(StringRes.ok);

        // Cancel button label.
        String cancel = this.getResources().getString(StringRes.cancel);
        DialogUtils.showConfirmDialog(this, title, content, ok, cancel,
                new DialogUtils.ConfirmCallback() {

                    @Override
                    public void yesClicked(TextView editText, Dialog dialog) {
                        if (openType == 1) {
                            AppStatistic.onEvent(CalendarAccountActivity.this,
                                    "ClickMainAccount");
                            // The pending row becomes the selection only now, so a cancelled
                            // dialog keeps the old check mark.
                            selectedIndex = pendingPosition;
                            Account acct = accounts.get(selectedIndex);
                            // The previous mail account is captured before the calendar account is
                            // replaced, so the cleanup below acts on the old account.
                            final Account currentAccount = AccountUtils
                                    .getCurrentAccount(CalendarAccountActivity.this);
                            CalendarAccountFactory helper = new CalendarAccountFactory(acct);
                            CalendarManager manager = CalendarManager.getInstance();
                            try {
                                // If createAccount throws CalendarException, the current account
                                // is left as it was and the "com.calendaraccount.modify" broadcast
                                // is not sent, but the cleanup below still runs.
                                manager.setCurrentAccount(helper.createAccount());
                                Intent intent = new Intent(
                                        "com.calendaraccount.modify");
                                LocalBroadcastManager.getInstance(CalendarAccountActivity.this).sendBroadcast(intent);
                            } catch (CalendarException e) {
                            }

                            // With login info present, the old account's E-account session is
                            // ended: a logout result of 0 leads to clearLogin, and only a 0 from
                            // that clears the flag and saves the account; a logout result of
                            // -600005 clears the flag and saves directly.
                            if (CommonUtils.getLoginInfo(CalendarAccountActivity.this) != null) {
                                if (currentAccount != null && currentAccount.isEAccountLogin()) {
                                    if (!TextUtils.isEmpty(currentAccount.getEAccountName())) {
                                            EAccountHelper.logout(
                                                    CalendarAccountActivity.this,
                                                    currentAccount.getEAccountName(),
                                                    new EAccountHelper.ResultCallback() {
                                                        @Override
                                                        public void onResult(int resultCode) {
                                                            if(resultCode==0){
                                                                EAccountHelper
                                                                        .clearLogin(
                                                                                (Context) CalendarAccountActivity.this,
                                                                                currentAccount.getEAccountName(),new EAccountHelper.ResultCallback() {
                                                                                    @Override
                                                                                    public void onResult(int resultCode) {
                                                                                        if(resultCode==0){
                                                                                            currentAccount.setEAccountLogin(false);
                                                                                            currentAccount.save(Preferences.getPreferences(K9.app));
                                                                                        }
                                                                                    }
                                                                                });
                                                            }else if(-600005==resultCode){
                                                                currentAccount.setEAccountLogin(false);
                                                                currentAccount.save(Preferences.getPreferences(K9.app));
                                                            }
                                                        }
                                                    });
                                    }
                                }
                                // Related mail is reloaded for the local uuid when one exists.
                                String localUuid = AccountUtils
                                        .getLocalUuid(CalendarAccountActivity.this);
                                if (localUuid != null) {
                                    RelatedEmailLoader loader = RelatedEmailLoader
                                            .getInstance(CalendarAccountActivity.this);
                                    loader.load(localUuid, null);
                                }
                            }
                            if (currentAccount != null) {
                                // Bill state is cleared for the old account's address.
                                AdActivityTask.clearBillState(CalendarAccountActivity.this,
                                        currentAccount.getEmail(), true);
                            }
                            // The VIP icon flag and the account status request time are reset both
                            // in memory and in shared preferences, each written with commit.
                            Mail189App.showVipIcon = false;
                            Preferences.getPreferences(CalendarAccountActivity.this).getSharedPreferences()
                                    .edit()
                                    .putBoolean("isShowVipIcon", Mail189App.showVipIcon)
                                    .commit();
                            Mail189App.requestAccountStatusTime = 0;
                            Preferences
                                    .getPreferences(CalendarAccountActivity.this)
                                    .getSharedPreferences()
                                    .edit()
                                    .putLong(
                                            "requestAccountStatusTime",
                                            0L).commit();
                        } else if (openType == 2) {
                            selectedIndex = pendingPosition;
                            calendarSyncer.reset();
                        }

                        adapter.notifyDataSetChanged();
                        dialog.dismiss();
                        // saveSelection persists the new current account and closes the screen.
                        saveSelection();
                    }

                    @Override
                    public void cancelClicked(TextView editText) {

                    }
                });
    }

    @Override
    public void onBackPressed() {
        // Finishes without calling setResult, so the caller receives RESULT_CANCELED.
        finish();
    }
}
