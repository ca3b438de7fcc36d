/*
 * Lets the user choose one of three SMS reminder modes (off, keep with contacts, shield) and a
 * whole-hour time window. On start it loads the current setting from the server, and on save it
 * sends the edited one back. The selected mode is held only in which of the three check icons is
 * visible: the click handlers set it, and saveSettings, applySetting and onActivityResult read it.
 * Times exist only as "H:00" text; saveSettings turns them into two-digit hour strings and
 * applySetting turns them back. Both network calls run as SmsNotifyTask on one single-thread
 * executor and report to handleResult.
 */
package com.cyrovio.mailapp.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cn21.android.utils.CommonUtils;
import com.cn21.android.utils.task.SmsNotifyTask;
import com.cn21.calendar.ui.activity.CalendarAddContactActivity;
import com.cn21.calendar.ui.view.HourPickerDialog;
import com.cyrovio.mailapp.ColorRes;
import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.MailAccount;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.log.AppStatistic;
import com.cyrovio.mailapp.mailapi.data.SmsNotifyInfo;
import com.cyrovio.mailapp.mailapi.data.SmsNotifyInfo.SmsNotifySetting;
import com.cyrovio.mailapp.view.NavigationActionBar;
import com.fsck.k9.Account;
import com.fsck.k9.Preferences;

import app.calendar.SyncFolder;
import app.calendar.cache.EventIntents;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SMSRemindSettingActivity extends K9Activity {
	
	private Context context;
	private Account account;
	private NavigationActionBar actionBar;
	//关 免 开
	private LinearLayout offLayout, shieldModeLayout, keepModeLayout;
	/**
	 * Each mode handler makes one of these icons visible and hides the other two.
	 */
	private ImageView offCheck, shieldModeCheck, keepModeCheck;
	//全天
	private CheckBox allDaySwitch;
	//开始 结束
	private LinearLayout startTimeLayout, endTimeLayout;
	private TextView startTimeText, endTimeText;
	//全天开始结束临时时间
	private String tempStartTime, tempEndTime;
	//开 模式
	private LinearLayout keepContactsLayout;
	//保持联系人
	private RelativeLayout addKeepContactsLayout;
	private TextView keepContactsText;
	/**
	 * Keep-mode contacts, held as SyncFolder entries whose path carries the text that joinContacts
	 * sends; the picker result replaces the whole list.
	 */
	private List<SyncFolder> keepContacts = new ArrayList<SyncFolder>();
	//屏蔽联系人
	private LinearLayout shieldContactsLayout;
	private RelativeLayout addShieldContactsLayout;
	private TextView shieldContactsText;
	/**
	 * The shield-mode counterpart of keepContacts.
	 */
	private List<SyncFolder> shieldContacts = new ArrayList<SyncFolder>();

	/**
	 * Created lazily by getExecutor, then shut down and cleared in onDestroy.
	 */
	private ExecutorService executor;
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		// A cancelled picker leaves both contact lists as they were.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		
		// Request code 100 is taken as the contact picker result. The visible mode icon decides
		// which list it fills, and keep mode is tested first.
		if (requestCode == 100) {
			if (keepModeCheck.getVisibility() == View.VISIBLE) {
				keepContacts = EventIntents.getAttendeesFromIntent(intent);
				keepContactsText.setText(EventIntents.getAttendeeSummary(keepContacts));
			} else if (shieldModeCheck.getVisibility() == View.VISIBLE) {
				shieldContacts = EventIntents.getAttendeesFromIntent(intent);
				shieldContactsText.setText(EventIntents.getAttendeeSummary(shieldContacts));
			}
		}

		
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(LayoutIds.sms_remind_setting);
		context = this;
		 
		 
		// The UUID comes from the "account" extra that open puts in. An unknown UUID closes the
		// screen before any views are wired.
		String accountUuid = getIntent().getStringExtra("account");
		account = Preferences.getPreferences(this).getAccount(accountUuid);
		if(account == null)
		{
			finish();
			return;
		}

		// Views must be wired before the query starts, because its result reaches applySetting,
		// which writes into them. The query passes true and no setting, while saveSettings passes
		// false and the new setting.
		initViews();
		// 获取用户的提醒设置
		new SmsNotifyTask(getLoader(), account, true, this, new SmsNotifyTask.SmsNotifyListener() {

			@Override
			public void onResult(boolean isQuery, SmsNotifyInfo info) {
				handleResult(isQuery, info);				
			}
		}, true).executeOnExecutor(getExecutor(), (SmsNotifySetting[])null);
	}
	
	


   @Override
    protected void onDestroy() {
        super.onDestroy(); 
        // shutdown lets queued tasks finish but refuses new ones. Nulling the field makes any
        // later getExecutor call build a fresh pool.
        HourPickerDialog.releaseInstance();
        // shutdown executor
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
    }



	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	//初始化线程池
    private synchronized Executor getExecutor() {
        // With one thread, the initial query and any save run one at a time in submission order.
        // The method is synchronized so two callers cannot create two pools.
        if (executor == null) {
        	executor = Executors.newFixedThreadPool(1);
        }
        return executor;
    }

	/**
	 * Listeners set up early refer to fields such as offCheck that are assigned further down. This
	 * works because they only run on user events, after the method returns.
	 */
	private void initViews() {
		
		actionBar = (NavigationActionBar) findViewById(IdRes.sms_remind_action_bar);
		actionBar.setTitle(getResources().getString(StringRes.sms_remind_setting_title));
		actionBar.setActionText(getResources().getString(StringRes.action_save));
        actionBar.getActionButton().setVisibility(View.VISIBLE);
        actionBar.setActionEnabled(true);
        actionBar.getActionButton().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				saveSettings();
			}
		});
        actionBar.getBackButton().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
			
		//关
		offLayout = (LinearLayout) findViewById(IdRes.sms_remind_off_layout);
		// Off mode hides both contact sections and, unlike the other two modes, reports no feature
		// usage.
		offLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				offCheck.setVisibility(View.VISIBLE);
				shieldModeCheck.setVisibility(View.GONE);
				keepModeCheck.setVisibility(View.GONE);
				
				shieldContactsLayout.setVisibility(View.GONE);
				keepContactsLayout.setVisibility(View.GONE);
				
			}
		});
		//开
		keepModeLayout = (LinearLayout) findViewById(IdRes.sms_remind_keep_mode_layout);
		keepModeLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				offCheck.setVisibility(View.GONE);
				shieldModeCheck.setVisibility(View.GONE);
				keepModeCheck.setVisibility(View.VISIBLE);
				
				shieldContactsLayout.setVisibility(View.GONE);
				keepContactsLayout.setVisibility(View.VISIBLE);
				
				// Both on modes report usage under the same key.
				Mail189App.cloudManager.reportFeatureUsage(account, "SMSreminder");
			}
		});
		//免
		shieldModeLayout = (LinearLayout) findViewById(IdRes.sms_remind_shield_mode_layout);
		shieldModeLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				offCheck.setVisibility(View.GONE);
				shieldModeCheck.setVisibility(View.VISIBLE);
				keepModeCheck.setVisibility(View.GONE);
				
				shieldContactsLayout.setVisibility(View.VISIBLE);
				keepContactsLayout.setVisibility(View.GONE);
				
				Mail189App.cloudManager.reportFeatureUsage(account, "SMSreminder");

			}
		});
		offCheck = (ImageView) findViewById(IdRes.sms_remind_off_check);
		shieldModeCheck = (ImageView) findViewById(IdRes.sms_remind_shield_mode_check);
		keepModeCheck = (ImageView) findViewById(IdRes.sms_remind_keep_mode_check);
		
		//全天
		allDaySwitch = (CheckBox) findViewById(IdRes.sms_remind_all_day_switch);
		// The checkbox shows its state by swapping its background; setAllDay then locks or unlocks
		// the time rows.
		allDaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				allDaySwitch.setBackgroundResource(isChecked ? DrawableRes.more_setting_switch_on : DrawableRes.more_setting_switch_off);
				setAllDay(isChecked);
			}
		});
		//时间
		startTimeLayout = (LinearLayout) findViewById(IdRes.sms_remind_start_time_layout);
		startTimeLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String startTime = startTimeText.getText().toString();
				// Takes the hour before the colon to preselect the picker, e.g. "9:00" gives 9.
				int hour = Integer.parseInt(startTime.substring(0, startTime.indexOf(":")));
				HourPickerDialog.showDialog(SMSRemindSettingActivity.this, new HourPickerDialog.OnHourSelectedListener() {
					
					@Override
					public void onHourSelected(String formatHour) {
						startTimeText.setText(formatHour);
	                    // Picking 0:00 to 24:00 by hand ticks the all-day switch. Its listener
	                    // then runs setAllDay, which stores 0:00 and 24:00 as the temporary times.
	                    if(startTimeText.getText().toString().equals("0:00") && endTimeText.getText().toString().equals("24:00"))
	                    {
	                        allDaySwitch.setBackgroundResource(DrawableRes.more_setting_switch_on);
	                        allDaySwitch.setChecked(true);
	                    }
					}
				}, hour);
			}
		});
		endTimeLayout = (LinearLayout) findViewById(IdRes.sms_remind_end_time_layout);
		endTimeLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String endTime = endTimeText.getText().toString();
				int hour = Integer.parseInt(endTime.substring(0, endTime.indexOf(":")));
				HourPickerDialog.showDialog(SMSRemindSettingActivity.this, new HourPickerDialog.OnHourSelectedListener() {
					
					@Override
					public void onHourSelected(String formatHour) {
						endTimeText.setText(formatHour);
	                    if(startTimeText.getText().toString().equals("0:00") && endTimeText.getText().toString().equals("24:00"))
	                    {
	                        allDaySwitch.setBackgroundResource(DrawableRes.more_setting_switch_on);
	                        allDaySwitch.setChecked(true);
	                    }
					}
				}, hour);
			}
		});
		startTimeText = (TextView) findViewById(IdRes.sms_remind_start_time);
		// These defaults stay unless applySetting replaces them.
		startTimeText.setText("9:00");
		endTimeText = (TextView) findViewById(IdRes.sms_remind_end_time);
		endTimeText.setText("22:00");
		
		//保持联系人
		keepContactsLayout = (LinearLayout) findViewById(IdRes.sms_remind_keep_contacts_layout);
		addKeepContactsLayout = (RelativeLayout) findViewById(IdRes.sms_remind_add_keep_contacts);
		addKeepContactsLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AppStatistic.trackEvent(context, "AddDisturbanceFreeContacts");
				// Opens the picker with the current list; the chosen list comes back through
				// onActivityResult.
				CalendarAddContactActivity.start(SMSRemindSettingActivity.this, false, keepContacts);
			}
		});
		keepContactsText = (TextView) findViewById(IdRes.sms_remind_keep_contacts);
		TextView contactsLabel = (TextView) findViewById(IdRes.sms_remind_keep_contacts_label);
		//屏蔽联系人
		shieldContactsLayout = (LinearLayout) findViewById(IdRes.sms_remind_shield_contacts_layout);
		addShieldContactsLayout = (RelativeLayout) findViewById(IdRes.sms_remind_add_shield_contacts);
		addShieldContactsLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AppStatistic.trackEvent(context, "AddShieldContacts");
				CalendarAddContactActivity.start(SMSRemindSettingActivity.this, false, shieldContacts);
			}
		});
		shieldContactsText = (TextView) findViewById(IdRes.sms_remind_shield_contacts);
		TextView contactsLabel2 = (TextView) findViewById(IdRes.sms_remind_shield_contacts_label);
	}
	
	/**
	 * 保存设置提醒时间
	 */
	private void saveSettings()
	{
		//开始时间 XX:00
		String startTime = startTimeText.getText().toString();
		// start keeps the hour text for the saved string and startHour the number for the range
		// check, e.g. "9:00" gives "9" and 9.
		String start = startTime.substring(0, startTime.indexOf(":"));
		int startHour = Integer.parseInt(startTime.substring(0, startTime.indexOf(":")));
		
		//结束时间
		String endTime = endTimeText.getText().toString();		
		String end = endTime.substring(0, endTime.indexOf(":"));
		int endHour = Integer.parseInt(endTime.substring(0, endTime.indexOf(":")));
		
		
		//校验开始/结束时间
		if(endHour <= startHour)
		{
			// The end must come after the start. For example, 22:00 to 9:00, or 9:00 to 9:00, is
			// refused with a toast and nothing is saved.
			CommonUtils.showShortToast(this, getResources().getString(StringRes.sms_remind_time_error));
			return;
		}
		
		// SmsNotifySetting is an inner class, so it is built from a fresh SmsNotifyInfo.
		SmsNotifySetting setting = new SmsNotifyInfo().new SmsNotifySetting();
		//关 
		if(offCheck.getVisibility() == View.VISIBLE)
		{
			// Codes written: "-1" for off, "13" for keep with contacts, "12" for shield with
			// contacts, "11" for shield with none.
			setting.notifyMethod = "-1";
			setting.sendList = "";
			AppStatistic.trackEvent(context, "CloseSMSAlert");
		}
		else if(keepModeCheck.getVisibility() == View.VISIBLE)
		{//开
			setting.notifyMethod = "13";
			setting.sendList = joinContacts(keepContacts);
			
			// Keep mode with no contacts is refused before anything is stored on the account.
			if (TextUtils.isEmpty(setting.sendList)) {
				CommonUtils.showShortToast(this, getResources().getString(StringRes.sms_remind_contacts_empty));
				return;
			}
			AppStatistic.trackEvent(context, "DisturbancefreemodeOpen");
		}
		else
		{//免
			if(shieldContacts != null && shieldContacts.size() > 0)
			{	
				// Any state in which neither the off icon nor the keep icon is visible is saved as
				// shield mode.
				setting.notifyMethod = "12";
				setting.sendList = joinContacts(shieldContacts);
				
				AppStatistic.trackEvent(context, "DisturbancefreemodeOpen");
			}
			else
			{
				setting.notifyMethod = "11";
				setting.sendList = "";
				AppStatistic.trackEvent(context, "SetSMSAlert");
			}
		}
		
		// Pads hours to two digits, e.g. "9" becomes "09" and "22" stays "22"; all day gives "00"
		// and "24". The setting is stored on the account before the request is sent.
		setting.startTime = (startHour < 10) ? "0"+start : start;
		setting.endTime = (endHour < 10) ? "0"+end : end;
		
		//设置设置最近一次保存
		((MailAccount)account).setSmsNotifySetting(setting);
		
		// 更新提醒设置
		new SmsNotifyTask(getLoader(), account, false, this, new SmsNotifyTask.SmsNotifyListener() {

			// If the save fails, handleResult clears the setting just stored on the account.
			@Override
			public void onResult(boolean isQuery, SmsNotifyInfo info) {
				handleResult(isQuery, info);
			}
		}, true).executeOnExecutor(getExecutor(), setting);

	}
	
	/**
	 * 设置页面信息
	 * @param account
	 */
	public static  void open(Activity context,Account account){
		// Passes only the UUID, under the key that onCreate reads.
		Intent intent = new Intent(context,SMSRemindSettingActivity.class);
		intent.putExtra("account", account.getUuid());
		context.startActivity(intent);
	}

	/**
	 * 根据 SmsNotifySetting 设置界面状态
	 * @param setting
	 */
	private void applySetting(SmsNotifySetting setting){
		// Any exception is printed, and the screen stays as it was from that step on.
		try{
			// Only "-1" and "13" have their own branches; any other code, such as "11" or "12",
			// shows shield mode.
			if(setting.notifyMethod.equals("-1"))
			{
				offCheck.setVisibility(View.VISIBLE);
				shieldModeCheck.setVisibility(View.GONE);
				keepModeCheck.setVisibility(View.GONE);
				
				shieldContactsLayout.setVisibility(View.GONE);
				keepContactsLayout.setVisibility(View.GONE);

			}else if(setting.notifyMethod.equals("13")){
				offCheck.setVisibility(View.GONE);
				shieldModeCheck.setVisibility(View.GONE);
				keepModeCheck.setVisibility(View.VISIBLE);
				
				shieldContactsLayout.setVisibility(View.GONE);
				keepContactsLayout.setVisibility(View.VISIBLE);
				// parseContacts appends the comma-separated entries, and the summary is rebuilt
				// from the list.
				parseContacts(keepContacts, setting.sendList);
				keepContactsText.setText(EventIntents.getAttendeeSummary(keepContacts));
			}else{
				offCheck.setVisibility(View.GONE);
				shieldModeCheck.setVisibility(View.VISIBLE);
				keepModeCheck.setVisibility(View.GONE);
				
				shieldContactsLayout.setVisibility(View.VISIBLE);
				keepContactsLayout.setVisibility(View.GONE);
				parseContacts(shieldContacts, setting.sendList);
				shieldContactsText.setText(EventIntents.getAttendeeSummary(shieldContacts));
			}
			
			//是否全天
			if(setting.startTime.equals("00") && setting.endTime.equals("24"))
			{
				// All day means exactly "00" to "24". setChecked fires the listener only on a real
				// change, so setAllDay runs before the time texts below are set.
				allDaySwitch.setBackgroundResource(DrawableRes.more_setting_switch_on);
				allDaySwitch.setChecked(true);
			}else{
				allDaySwitch.setBackgroundResource(DrawableRes.more_setting_switch_off);
				allDaySwitch.setChecked(false);
			}
			
            String startTime = setting.startTime;
            if( TextUtils.isEmpty(setting.startTime))
                startTimeText.setText("9:00");
            else
            {
                if(startTime.startsWith("0"))
                    startTime = startTime.substring(1,2);
                // Drops a leading zero by keeping the second character, e.g. "09" shows as "9:00"
                // and "00" as "0:00". This undoes the padding done in saveSettings.
                startTimeText.setText(startTime+":00");
            }
            
            String endTime = setting.endTime;
            if(TextUtils.isEmpty(endTime))
                endTimeText.setText("22:00");
            else
            {
                if(endTime.startsWith("0"))
                    endTime = endTime.substring(1,2);
                endTimeText.setText(endTime+":00");
            }
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * A query fills the screen only when errorCode is 0 and a setting came back; otherwise the
	 * defaults stay. A successful save shows a toast and closes. A failed save clears the setting
	 * stored on the account and keeps the screen open.
	 */
	private void handleResult(boolean isQuery, SmsNotifyInfo info){
		if (isQuery)
		{
			if(info != null && info.errorCode == 0 && info.ret != null)
				applySetting(info.ret);
		}
		else 
		{
            if (info != null && info.errorCode == 0) 
            {
                CommonUtils.showShortToast(this, getResources().getString(StringRes.sms_remind_save_success));
                finish();
            } else
            {
                ((MailAccount) account).setSmsNotifySetting((SmsNotifySetting) null);
                CommonUtils.showShortToast(this, getResources().getString(StringRes.sms_remind_save_failed));
            }
		}
	}
	
	/**
	 * Checking disables both time rows, greys them and shows 0:00 to 24:00, after first saving the
	 * shown times. Unchecking re-enables the rows and restores the saved times.
	 */
	private void setAllDay(boolean checked){
		if(checked)
		{//全天
			
            startTimeLayout.setEnabled(false);
            endTimeLayout.setEnabled(false);
            
            //临时存放开始、结束时间
            tempStartTime = startTimeText.getText().toString();
            tempEndTime = endTimeText.getText().toString();
            
            startTimeText.setText("0:00");
            endTimeText.setText("24:00");
            
            startTimeText.setTextColor(getResources().getColor(ColorRes.text_disabled));
            endTimeText.setTextColor(getResources().getColor(ColorRes.text_disabled));
		}
		else
		{			
			startTimeLayout.setEnabled(true);
            endTimeLayout.setEnabled(true);
            startTimeText.setTextColor(getResources().getColor(ColorRes.text_normal));
            endTimeText.setTextColor(getResources().getColor(ColorRes.text_normal));
            // Nothing is restored if no times were saved yet. Saved times of 0:00 and 24:00, as
            // when the picker or applySetting ticked the switch, fall back to 9:00 to 22:00, so
            // unchecking never leaves an all-day window.
            if(!TextUtils.isEmpty(tempStartTime) && !TextUtils.isEmpty(tempEndTime))
            {
                if(tempStartTime.equals("0:00") && tempEndTime.equals("24:00"))
                {
                    startTimeText.setText("9:00");
                    endTimeText.setText("22:00");
                }
                else
                {
                    startTimeText.setText(tempStartTime);
                    endTimeText.setText(tempEndTime);
                }
            }
		}

	}
	
	
	/**
	 * Joins each contact's path with commas and no spaces, e.g. paths a and b give "a,b". A null
	 * or empty list gives "".
	 */
	private String joinContacts(List<SyncFolder> contacts) {
		StringBuilder result = new StringBuilder();
		
		if (contacts == null || contacts.size() <= 0)
			return "";
		
		int i = 0;
		for (; i < contacts.size(); ++i) {
			result.append(contacts.get(i).getPath());
			if (i < contacts.size() - 1) {
				result.append(",");
			}
		}
		
		return result.toString();
	}
	
	/**
	 * Splits on commas and skips empty pieces, so "a,,b" adds two entries. Each piece becomes a
	 * SyncFolder with both name and path set to it, appended to the given list.
	 */
	private void parseContacts(List<SyncFolder> contacts,
			String contactsStr) {
		if (contacts == null)
			contacts = new ArrayList<SyncFolder>();
		
		if (TextUtils.isEmpty(contactsStr))
			return ;
		
		String[] contactsList = contactsStr.split(",");
		if (contactsList != null && contactsList.length > 0) {
			for (String contact : contactsList) {
				if (!TextUtils.isEmpty(contact)) {
					SyncFolder f = new SyncFolder();
					f.setName(contact);
					f.setPath(contact);
					contacts.add(f);
				}
			}
		}
		
	}
	
}
