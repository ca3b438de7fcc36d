/*
 * Shows and edits three mail-fetch settings of one account: the automatic check interval, how many
 * days of mail are fetched, and the largest message size downloaded automatically. onCreate
 * resolves the account from the uuid extra, loads parallel name and value string arrays, binds the
 * three rows and fills their labels. Each row opens SettingSinglechoiceListActivity with its own
 * code, and an OK result rebuilds every label from the account. The account uuid is kept in the
 * instance state under the same "account" key that the launching intent uses.
 */
package com.cyrovio.mailapp.activity.setup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mailapp.ArrayIds;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.MailAccount;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.activity.K9Activity;
import com.cyrovio.mailapp.activity.SettingSinglechoiceListActivity;
import com.cyrovio.mailapp.view.NavigationActionBar;
import com.fsck.k9.Account;
import com.fsck.k9.Preferences;

/**
 * 获取邮件
 */
public class MailCheckAndFetchSetting extends K9Activity
implements View.OnClickListener{

    NavigationActionBar actionBar;
    private View refreshIntervalRow;
    private TextView refreshIntervalText;
    private View syncTimeRow;
    private TextView syncTimeText;
    private View fetchSizeRow;
    private TextView fetchSizeText;
    /**
     * Resolved from a uuid in onCreate and again in onRestoreInstanceState; every label is read
     * from it.
     */
    private Account account;
	
	/** 
	 * 邮件刷新频率 
	 */
	String[] refreshIntervalNames;
	/** 
	 * 邮件刷新频率（对应value） 
	 */
	String[] refreshIntervalValues;

	/** 
	 * 邮件同步时间 
	 */
	String[] syncTimeNames;
	/** 
	 * 邮件同步时间（对应value） 
	 */
	String[] syncTimeValues;
	
	/**
	 * 邮件大小
	 */
	String[] fetchSizeNames;
	
	/** 
	 * 邮件大小（对应value） 
	 */
	String[] fetchSizeValues;

    /**
     * account must not be null. Its getUuid() value travels under "account" and onCreate reads it back.
     */
    public static void start(Context context, Account account) {
        Intent intent = new Intent(context, MailCheckAndFetchSetting.class);
        intent.putExtra("account", account.getUuid());
        context.startActivity(intent);
    }
	
	/**
	 * Each names array labels the values array at the same position. The fetch-size pair depends
	 * on CommonUtils.isPopAccount(account), so this needs the account to be looked up already.
	 */
	private void loadChoiceArrays() {
		refreshIntervalNames = this.getApplicationContext().getResources().getStringArray(ArrayIds.refreshIntervalNames);
		refreshIntervalValues = this.getApplicationContext().getResources().getStringArray(ArrayIds.refreshIntervalValues);
		syncTimeNames = this.getApplicationContext().getResources().getStringArray(ArrayIds.syncTimeNames);
		syncTimeValues = this.getApplicationContext().getResources().getStringArray(ArrayIds.syncTimeValues);
		
		if (!CommonUtils.isPopAccount(this.account)) {
			fetchSizeNames = this.getApplicationContext().getResources().getStringArray(ArrayIds.popFetchSizeNames);
			fetchSizeValues = this.getApplicationContext().getResources().getStringArray(ArrayIds.popFetchSizeValues);
		} else {
			fetchSizeNames = this.getApplicationContext().getResources().getStringArray(ArrayIds.fetchSizeNames);
			fetchSizeValues = this.getApplicationContext().getResources().getStringArray(ArrayIds.fetchSizeValues);
		}
	}

	private void showSettingLabels() {
		// The arrays hold values as strings, so the account's number is turned into text before
		// matching.
		String interval = String.valueOf(account.getAutomaticCheckIntervalMinutes());
		int index = indexOf(refreshIntervalValues, interval);
		String intervalDesc = refreshIntervalNames[index];
		// The entry at index 0 is shown bare, and any other entry gets refreshIntervalSuffix
		// appended. For example, a match at index 2 shows refreshIntervalNames[2] followed by the
		// suffix.
		if (index == 0) {
			refreshIntervalText.setText(intervalDesc);
		} else {
			refreshIntervalText.setText(intervalDesc + getResources().getString(StringRes.refreshIntervalSuffix));
		}
		
		String mailDaysFetch = String.valueOf(account.getMailDaysFetch());
		// Like the interval, the days value is expected to be listed, and the index is used
		// without a -1 check.
		index = indexOf(syncTimeValues,mailDaysFetch);
		String daysFetchDesc = syncTimeNames[index];
		// The chosen name is inserted into the syncTimeFormat string.
		syncTimeText.setText(getResources().getString(StringRes.syncTimeFormat,daysFetchDesc));
		
		int sizeFetch = account.getMaximumAutoDownloadMessageSize();
		index = indexOf(fetchSizeValues,String.valueOf(sizeFetch));
		// A size not listed in fetchSizeValues, for which indexOf returns -1, falls back to the
		// first name.
		String sizeFetchDesc = index == -1 ? fetchSizeNames[0] : fetchSizeNames[index];
		fetchSizeText.setText(sizeFetchDesc);
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode is not checked, so an OK result from any of the three choosers rebuilds all
        // three labels; other results leave them as they were.
        if (resultCode == RESULT_OK) {
            showSettingLabels();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // The third argument tells the chooser which setting to edit: 1 for the interval, 2 for
        // sync time, 3 for size.
        if (v == this.refreshIntervalRow) {// 邮件刷新频率
            SettingSinglechoiceListActivity.start(this, this.account, 1);
        } else if(v == this.syncTimeRow) {// 邮件同步时间
            SettingSinglechoiceListActivity.start(this, this.account, 2);
        } else if(v == this.fetchSizeRow){// 邮件大小
            SettingSinglechoiceListActivity.start(this, this.account, 3);
        }
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.mailCheckAndFetchSetting);
		actionBar = (NavigationActionBar) findViewById(IdRes.navigationBar);
		actionBar.setTitle(getResources().getString(StringRes.mailCheckAndFetchTitle));
		actionBar.setEditMode(true);
		actionBar.getEditTitleView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
        String accountUuid = getIntent().getStringExtra("account");
        this.account = Preferences.getPreferences(this).getAccount(accountUuid);
		// loadChoiceArrays() must follow the account lookup, because it checks the account type.
		loadChoiceArrays();

		refreshIntervalRow = findViewById(IdRes.refreshIntervalRow); // 邮件刷新频率
		refreshIntervalText = (TextView) findViewById(IdRes.refreshIntervalText);
		// The refresh-interval row is hidden when isMailBoxEnabled() is true.
		refreshIntervalRow.setVisibility(((MailAccount)account).isMailBoxEnabled() ? View.GONE : View.VISIBLE);

		syncTimeRow = findViewById(IdRes.syncTimeRow);// 邮件同步时间
		syncTimeText = (TextView) findViewById(IdRes.syncTimeText);

		fetchSizeRow = findViewById(IdRes.fetchSizeRow);// 邮件大小
		fetchSizeText = (TextView) findViewById(IdRes.fetchSizeText);

		refreshIntervalRow.setOnClickListener(this);
		syncTimeRow.setOnClickListener(this);
		fetchSizeRow.setOnClickListener(this);
		// showSettingLabels() comes last, since it needs both the arrays and the text views.
		showSettingLabels();
	}

	
	  @Override
	    protected void onSaveInstanceState(Bundle outState) {
	        outState.putString("account", account.getUuid());
	        super.onSaveInstanceState(outState);
	    }
	    
	    @Override
	    protected void onRestoreInstanceState(Bundle savedInstanceState) {
	        // Android calls this after onCreate, so a non-empty saved uuid replaces the account
	        // found from the intent. The labels already shown are not rebuilt here.
	        if (savedInstanceState != null) {
	            String accountUuid = savedInstanceState.getString("account");
	            if (!TextUtils.isEmpty(accountUuid)) {
	                this.account = Preferences.getPreferences(this).getAccount(accountUuid);
	            }
	        }
	        super.onRestoreInstanceState(savedInstanceState);
	    }
	    
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
	    super.onPause();
	}

    /**
     * Linear search for the first element that equals itemInfo, returning its index or -1. For
     * {"0","15","30"} and "15" it returns 1, and a null itemInfo never matches and gives -1.
     */
    public static int indexOf(String[] resources, String itemInfo) {
        int count = resources.length;
        for (int i = 0; i < count; i++) {
            if (resources[i].equals(itemInfo)) {
                return i;
            }
        }
        return -1;
    }
}
