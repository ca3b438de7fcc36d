/*
 * Lets the user pick one value for a mail account from a single-choice list and saves it when the
 * screen closes. The integer "opentype" extra picks the setting: 1 is the automatic check
 * interval, 2 is the display count (written to every account and to shared preferences), and 3 is
 * the collect mode. onCreate loads a value array to find the current index, then swaps in a
 * parallel label array for the adapter; initTimeFormat reloads the value array and maps
 * selectedIndex back to a value. Tapping a new row, the system back key and the action-bar back
 * button all go through onBackPressed, which saves, returns RESULT_OK and finishes.
 */
package com.cyrovio.mailapp.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mailapp.R;
import com.cyrovio.mailapp.activity.setup.MailCheckAndFetchSetting;
import com.cyrovio.mailapp.view.NavigationActionBar;
import com.fsck.k9.Account;
import com.fsck.k9.Preferences;
import com.fsck.k9.service.MailService;

/**
 * 邮箱单选的设置页面
 */
public class SettingSinglechoiceListActivity extends K9Activity {
    
    /**
     * Set in onCreate before super.onCreate and used only to read the title strings.
     */
    private Context activityContext;
    
    NavigationActionBar actionBar;
    
    private ListView listView;
    
    private Account account;
    
    BaseAdapter adapter;
    
    /**
     * Shared by both adapters, which check this row, and by initTimeFormat, which saves the value
     * at this index; -1 means nothing is chosen.
     */
    private int selectedIndex = -1;
    
    /**
     * Holds 1, 2 or 3 from the "opentype" extra; any other value leaves the adapter null and the
     * title unset.
     */
    int openType;
    
    /**
     * restartPushers below becomes true only when this is true and the account's folder push mode
     * is not NONE.
     */
    private boolean needsPushRestart = false;
    
    /**
     * Holds either the value array or the label array, depending on the step; see onCreate and
     * initTimeFormat.
     */
    String[] entries;
    
    /**
     * Maps selectedIndex back to a stored value and writes it to the account. The value array is
     * reloaded here because entries holds labels after onCreate, so the value and label arrays
     * must list items in the same order for one index to mean the same choice.
     */
    private void initTimeFormat() {
        // Returning here also skips the final save, so closing with no matched or tapped row
        // leaves the account untouched.
        if (selectedIndex < 0) {
            return;
        }
        if (openType == 1) {
            entries = getApplicationContext().getResources().getStringArray(R.array.k9_account_timeing_values);
            // Integer.parseInt needs a numeric entry in the value array; fetch is what
            // setAutomaticCheckIntervalMinutes returns, and it decides whether polling is
            // rescheduled.
            boolean fetch = account.setAutomaticCheckIntervalMinutes(Integer.parseInt(entries[selectedIndex]));
            boolean restartPushers = false;
            if (account.getFolderPushMode() != Account.FolderMode.NONE) {
                restartPushers |= needsPushRestart;
            }
            // There are four outcomes: both flags true resets the scheduler, fetch alone
            // reschedules polling, restartPushers alone restarts the pushers, and neither flag
            // calls MailService at all.
            if (fetch && restartPushers) {
                // Reset the whole polling scheduler
                MailService.actionReset(this, null);
            } else if (fetch) {
                MailService.actionReschedulePoll(this, null);
            } else if (restartPushers) {
                MailService.actionRestartPushers(this, null);
            }
        } else if (openType == 2) {
            entries = getApplicationContext().getResources().getStringArray(R.array.k9_mail_display_counts);
            Account[] allAccounts = Preferences.getPreferences(this).getAccounts();
            // This loop variable hides the account field, so every configured account gets the
            // display count, not just the one opened, and each is saved.
            for (Account account : allAccounts) {
                account.setDisplayCount(Integer.parseInt(entries[selectedIndex]));
                account.save(Preferences.getPreferences(this));
            }
            // The count is also stored as a global default under "mailDisplayCount"; commit writes
            // synchronously.
            Preferences.getPreferences(this).getSharedPreferences().edit().putInt("mailDisplayCount", Integer.parseInt(entries[selectedIndex]))
                    .commit();
        } else if (openType == 3) {
            // When isPopAccount is false the pop arrays are used, otherwise the imap arrays, which
            // matches the choice onCreate made for the same index.
            if (!CommonUtils.isPopAccount(account)) {
                entries = getApplicationContext().getResources().getStringArray(R.array.k9_pop_timeing_values);
            } else {
                entries = getApplicationContext().getResources().getStringArray(R.array.k9_imap_timeing_values);
            }
            String value = entries[selectedIndex];
            account.setMailCollectMode(Integer.parseInt(value));
            // Example: a mode value of "2" stores flag 0, and any other value, such as "1", stores
            // flag 1.
            if (Integer.parseInt(value) == 2) {
                account.setAutoCollectFlag(0);
            } else {
                account.setAutoCollectFlag(1);
            }
        }
        
        // The account passed in by uuid is saved here; type 2 saved every account above.
        account.save(Preferences.getPreferences(this));
    }
    
    @Override
    public void onBackPressed() {
        initTimeFormat();
        setResult(Activity.RESULT_OK);
        finish();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        activityContext = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.timeing_setting_list);
        
        // 打开设置页面的类型
        String accountUuid = getIntent().getStringExtra("account");
        // Defaults to 1, the check interval, when the extra is absent.
        openType = getIntent().getIntExtra("opentype", 1);
        // The account must resolve, because every branch below and initTimeFormat dereference it.
        account = Preferences.getPreferences(this).getAccount(accountUuid);
        
        actionBar = (NavigationActionBar) findViewById(R.id.actionBar);
        if (openType == 2)
            actionBar.setTitleText(activityContext.getResources().getString(R.string.k9_default_display_count));
        else if (openType == 1)
            actionBar.setTitleText(activityContext.getResources().getString(R.string.k9_check_mail_title));
        else if (openType == 3)
            actionBar.setTitleText(activityContext.getResources().getString(R.string.k9_collect_setting));
        actionBar.setBackButtonVisible(true);
        // Routed through onBackPressed so the toolbar button saves exactly as the system back key
        // does.
        actionBar.getBackButton().setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
            
        });
        
        listView = (ListView) findViewById(R.id.lv_timinglist);
        
        if (openType == 2) {
            entries = getApplicationContext().getResources().getStringArray(R.array.k9_mail_display_counts);
            // Example: if the display count is found at index 2 of the value array, selectedIndex
            // becomes 2 and the label at index 2 is the checked row.
            selectedIndex = MailCheckAndFetchSetting.indexOf(entries, String.valueOf(account.getDisplayCount()));
            entries = getApplicationContext().getResources().getStringArray(R.array.k9_mail_display_counts_entries);
            
            adapter = new IconChoiceAdapter(entries);
        } else if (openType == 1) {
            entries = getApplicationContext().getResources().getStringArray(R.array.k9_account_timeing_values);
            selectedIndex = MailCheckAndFetchSetting.indexOf(entries, String.valueOf(account.getAutomaticCheckIntervalMinutes()));
            entries = getApplicationContext().getResources().getStringArray(R.array.k9_account_timeing_entries);
            adapter = new IconChoiceAdapter(entries);
        } else if (openType == 3) {
            if (!CommonUtils.isPopAccount(account)) {
                entries = getApplicationContext().getResources().getStringArray(R.array.k9_pop_timeing_values);
                selectedIndex = MailCheckAndFetchSetting.indexOf(entries, String.valueOf(account.getMailCollectMode()));
                entries = getApplicationContext().getResources().getStringArray(R.array.k9_pop_timeing_entries);
            } else {
                entries = getApplicationContext().getResources().getStringArray(R.array.k9_imap_timeing_values);
                selectedIndex = MailCheckAndFetchSetting.indexOf(entries, String.valueOf(account.getMailCollectMode()));
                entries = getApplicationContext().getResources().getStringArray(R.array.k9_imap_timeing_entries);
            }
            adapter = new TwoLineChoiceAdapter(entries);
        }
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the row that is already checked does nothing, so the screen stays open
                // and nothing is rewritten.
                if (selectedIndex != position) {
                    selectedIndex = position;
                    // 选中新的一项后刷新列表并保存返回
                    SettingSinglechoiceListActivity.this.adapter.notifyDataSetChanged();
                    // Saves and closes right after the tap, so each visit changes at most one
                    // value.
                    onBackPressed();
                }
            }
            
        });
        
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // onCreate has already loaded the account from the intent; this replaces it with the saved
        // uuid, and an empty or missing uuid keeps the account from onCreate.
        if (savedInstanceState != null) {
            String accountUuid = savedInstanceState.getString("account");
            if (!TextUtils.isEmpty(accountUuid)) {
                account = Preferences.getPreferences(this).getAccount(accountUuid);
            }
        }
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Pairs with onRestoreInstanceState; account must be non-null at this point.
        outState.putString("account", account.getUuid());
        super.onSaveInstanceState(outState);
    }
    
    /**
     * Request code 99 is what the caller's onActivityResult receives, with RESULT_OK from
     * onBackPressed.
     */
    public static void start(Activity context, Account account, int opettype) {
        Intent intent = new Intent(context, SettingSinglechoiceListActivity.class);
        intent.putExtra("account", account.getUuid());
        intent.putExtra("opentype", opettype);
        context.startActivityForResult(intent, 99);
    }
    
    /**
     * 包含详细时间的适配器  
     */
    class TwoLineChoiceAdapter extends ArrayAdapter<String> {
        
        /**
         * Default summary array, replaced in the constructor when isPopAccount returns true.
         */
        String[] summaries = getApplicationContext().getResources().getStringArray(
                R.array.k9_imap_pop_timeing_entries_summary);
        
        private LayoutInflater inflater = LayoutInflater.from(SettingSinglechoiceListActivity.this);
        
        public TwoLineChoiceAdapter(String[] items) {
            super(SettingSinglechoiceListActivity.this, 0, items);
            if (CommonUtils.isPopAccount(account)) {// IMAP 账户使用单独的说明数组
                summaries = getApplicationContext().getResources().getStringArray(
                        R.array.k9_two_imap_timeing_entries_summary);
            }
            
        }
        
        @Override
        public View getView(int position, View convertView, android.view.ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_setting_singlechoice, parent, false);
            }
            
            String item = getItem(position);
            // Indexed by the same position as the labels, so this array needs at least as many
            // entries as the label array.
            String summary = summaries[position];
            
            TwoLineViewHolder holder = (TwoLineViewHolder) convertView.getTag();
            if (holder == null) {
                holder = new TwoLineViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.tv_item_title);
                holder.summary = (TextView) convertView.findViewById(R.id.tv_item_summary);
                holder.detail = (TextView) convertView.findViewById(R.id.tv_item_detail);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.cb_item_select);
                convertView.setTag(holder);
            }
            holder.title.setText(item);
            
            String summaryIn;
            String detailIn;
            // A ';' splits the summary into two lines: text before it goes to the summary view and
            // text after it to the detail view, so the summary needs text after the first ';'.
            // Anything after a second ';' is not shown.
            if (summary.contains(";")) {
                String[] summarys = summary.split(";");
                summaryIn = summarys[0];
                detailIn = summarys[1];
                holder.summary.setText(summaryIn);
                holder.detail.setText(detailIn);
                holder.detail.setVisibility(View.VISIBLE);
            } else {
                holder.summary.setText(summary);
                // Hidden explicitly because a recycled row may have shown a detail line before.
                holder.detail.setVisibility(View.GONE);
            }
            
            // checkbox stuff
            holder.checkBox.setClickable(false);
            // The checkbox is neither clickable nor focusable, so the row click reaches the list's
            // OnItemClickListener instead of the checkbox.
            holder.checkBox.setFocusable(false);
            // Set button state
            if (position == selectedIndex) {
                // The checked state is set on every bind because convertView may be reused from
                // another position.
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }
            
            return convertView;
        }
        
        /**
         * The view holder pattern
         * 
         */
        class TwoLineViewHolder {
            
            public TextView title;
            
            public TextView summary;
            
            public TextView detail;
            
            public CheckBox checkBox;
            
        }
        
    }
    
    /**
     * 只有一个主旨详细时间的适配器
     */
    class IconChoiceAdapter extends ArrayAdapter<String> {
        
        private LayoutInflater inflater = LayoutInflater.from(SettingSinglechoiceListActivity.this);
        
        public IconChoiceAdapter(String[] items) {
            super(SettingSinglechoiceListActivity.this, 0, items);
            int i = items.length;
            
        }
        
        @Override
        public View getView(int position, View convertView, android.view.ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_setting_singlechoice_icon, parent, false);
            }
            
            String item = getItem(position);
            
            IconViewHolder holder = (IconViewHolder) convertView.getTag();
            if (holder == null) {
                holder = new IconViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.tv_item_title);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.cb_item_select);
                holder.icon = (ImageView) convertView.findViewById(R.id.iv_singlechoice_icon);
                convertView.setTag(holder);
            }
            holder.title.setText(item);
            
            // checkbox stuff
            holder.checkBox.setClickable(false);
            holder.checkBox.setFocusable(false);
            // Set button state
            if (position == selectedIndex) {
                holder.checkBox.setChecked(true);
                // The icon is shown only on the selected row and hidden on every other row.
                holder.icon.setVisibility(View.VISIBLE);
            } else {
                holder.checkBox.setChecked(false);
                holder.icon.setVisibility(View.GONE);
            }
            
            return convertView;
        }
        
        /**
         * The view holder pattern
         * 
         */
        class IconViewHolder {
            
            public TextView title;
            
            public CheckBox checkBox;
            
            public ImageView icon;
            
        }
        
    }
    
}
