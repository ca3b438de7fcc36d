/*
 * Shows the calendar and schedule switches and the calendar sync interval for the current account.
 * onCreate fetches the account, starts a ScheduleSwitchChecker query, wires two rows that open
 * other calendar activities, and attaches listeners to four switches. Three switches write
 * straight into static flags on Mail189App and into shared preferences. The invoice switch instead
 * calls InvoiceSyncManager.startSync, and its flag, ScheduleSwitchChecker.scheduleEnabled, changes
 * only when a SyncResult with code 0 reaches onEventMainThread. onResume redraws the switches from
 * those flags and reads the sync interval from CalendarManager, so values changed elsewhere show
 * each time the screen returns.
 */
package com.cyrovio.mailapp.activity.setup;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.calendar.CalendarManager;
import app.calendar.cache.CalendarReminder;
import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.CommonUtils;
import com.cn21.android.utils.task.InvoiceSyncManager;
import com.cn21.android.utils.task.ScheduleSwitchChecker;
import com.cn21.calendar.ui.activity.CalendarAccountActivity;
import com.cn21.calendar.ui.activity.CalendarRemindTypeChooseActivity;
import com.cyrovio.mailapp.ArrayIds;
import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.activity.K9Activity;
import com.cyrovio.mailapp.log.AppStatistic;
import com.cyrovio.mailapp.view.NavigationActionBar;
import com.fsck.k9.Account;
import com.fsck.k9.Preferences;

/**
 * 日历提醒
 */
public class CalendarReminderSetting extends K9Activity {
	private NavigationActionBar actionBar;
	private LinearLayout remindTimeLayout;
	private LinearLayout syncTimeLayout;

	private TextView syncTimeText;
	private LinearLayout scheduleNotifyLayout;
	private CheckBox scheduleNotifyCheckBox;
	private LinearLayout mailToTelLayout;
	private CheckBox mailToTelCheckBox;
	private LinearLayout telToMailLayout;
	private CheckBox telToMailCheckBox;
	private CheckBox invoiceSyncCheckBox;

	/**
	 * Parallel arrays: syncIntervalNames[i] is the label for syncIntervalValues[i], so both must
	 * keep the same length and order.
	 */
	private String[] syncIntervalNames;
	private String[] syncIntervalValues;
	/**
	 * Set in onCreate and fetched again in the invoice switch listener just before each sync
	 * request.
	 */
	private Account account = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.calendarReminderSetting);
		
		account = AccountUtils.getCurrentAccount(this);
		// Runs after the account lookup because the query is given that account.
		ScheduleSwitchChecker.getInstance().startQuery(this, account);

		actionBar = (NavigationActionBar) findViewById(IdRes.calendarReminderActionBar);
		actionBar.setTitle(getResources().getString(StringRes.calendarReminderTitle));
		actionBar.setEditMode(true);
		actionBar.getEditTitleView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		remindTimeLayout = (LinearLayout) findViewById(IdRes.calendarRemindTimeLayout);
		remindTimeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppStatistic.trackEvent(CalendarReminderSetting.this, "CalendarRemindTime");
				CalendarRemindTypeChooseActivity.start(CalendarReminderSetting.this);
			}
		});

		syncTimeLayout = (LinearLayout) findViewById(IdRes.calendarSyncTimeLayout); 
		syncTimeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppStatistic.trackEvent(CalendarReminderSetting.this, "CalendarSynTime");
				// No result is handled for request code 2 here; the interval label is refreshed by
				// showSyncInterval in onResume when the screen comes back.
				CalendarAccountActivity.startForResult(CalendarReminderSetting.this,2);
			}
		});
		syncTimeText = (TextView) findViewById(IdRes.calendarSyncTimeText);
		// This default text stays when there is no calendar account, because showSyncInterval then
		// returns early.
		syncTimeText.setText( getResources().getString(StringRes.calendarSyncTimeDefault));

		syncIntervalNames = getApplicationContext().getResources().getStringArray(ArrayIds.calendarSyncIntervalNames);

		syncIntervalValues = getApplicationContext().getResources().getStringArray(ArrayIds.calendarSyncIntervalValues);

		scheduleNotifyLayout = (LinearLayout) findViewById(IdRes.scheduleNotifyLayout);
		scheduleNotifyCheckBox = (CheckBox) findViewById(IdRes.scheduleNotifyCheckBox);
		scheduleNotifyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Acts only when the new state differs from the stored flag. refreshSwitches calls
				// setChecked with the flag's own value. For example, with the flag true and the
				// box unchecked, the listener gets isChecked true, which equals the flag, so
				// nothing is saved or tracked again.
				if(Mail189App.showCalendarNotify != isChecked){
					AppStatistic.trackEvent(CalendarReminderSetting.this, isChecked?"ScheduleFrontOpen":"ScheduleFrontClose");
					scheduleNotifyCheckBox.setBackgroundResource(isChecked ? DrawableRes.switchOn
							: DrawableRes.switchOff);
					Mail189App.showCalendarNotify = isChecked;
					// Writes the flag under the key isShowCalendlarNotify with a synchronous
					// commit. That spelling is the stored key, so changing it would lose the saved
					// value.
					Preferences.getPreferences(CalendarReminderSetting.this).getPreferences().edit()
							.putBoolean("isShowCalendlarNotify", Mail189App.showCalendarNotify)
							.commit();
					// Called only after both the static flag and the preference hold the new
					// value.
					CalendarReminder.refresh();

				}
			}
		});
		
		mailToTelLayout = (LinearLayout) findViewById(IdRes.mailToTelLayout);
		mailToTelCheckBox = (CheckBox) findViewById(IdRes.mailToTelCheckBox);
		mailToTelCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Same guard as the schedule switch, so no write happens when the box is only
				// being synced to calSynMailToTel.
				if (Mail189App.calSynMailToTel != isChecked) {
					mailToTelCheckBox.setBackgroundResource(isChecked ? DrawableRes.switchOn
							: DrawableRes.switchOff);
					Mail189App.calSynMailToTel = isChecked;
					Preferences.getPreferences(CalendarReminderSetting.this).getPreferences().edit()
							.putBoolean("isCalSynMailToTel", Mail189App.calSynMailToTel)
							.commit();
				}
			}
		});

		telToMailLayout = (LinearLayout) findViewById(IdRes.telToMailLayout);
		telToMailCheckBox = (CheckBox) findViewById(IdRes.telToMailCheckBox);
		telToMailCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (Mail189App.calSynTelToMail != isChecked) {
					telToMailCheckBox.setBackgroundResource(isChecked ? DrawableRes.switchOn
							: DrawableRes.switchOff);
					Mail189App.calSynTelToMail = isChecked;
					Preferences.getPreferences(CalendarReminderSetting.this).getPreferences().edit()
							.putBoolean("isCalSynTelToMail", Mail189App.calSynTelToMail)
							.commit();
				}
			}
		});

		LinearLayout invoiceLayout = (LinearLayout) findViewById(IdRes.invoiceSyncLayout);
		
		invoiceSyncCheckBox = (CheckBox) findViewById(IdRes.invoiceSyncCheckBox);
		invoiceSyncCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// scheduleEnabled is not changed here; the request is sent, and the flag flips
				// only on a successful SyncResult. For example, with scheduleEnabled false,
				// checking the box sends "1", and a result with code 0 then sets the flag true.
				if (ScheduleSwitchChecker.scheduleEnabled != isChecked) {
					account = AccountUtils.getCurrentAccount(CalendarReminderSetting.this);
				
					// "1" asks to turn the sync on and "0" to turn it off.
					InvoiceSyncManager.getInstance().startSync(CalendarReminderSetting.this, account, isChecked ? "1" : "0");
				}
			}
		});
	}
	
	/**
	 * Sets both the checked state and the switch drawable of the invoice switch from the Boolean
	 * it receives.
	 */
	public void onEventMainThread(Boolean b){
		invoiceSyncCheckBox.setChecked(b);
		invoiceSyncCheckBox.setBackgroundResource(b ? DrawableRes.switchOn
				: DrawableRes.switchOff);
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshSwitches();
		showSyncInterval();
	}

	private void showSyncInterval() {
		// Without a calendar account the label keeps its default text.
		if (CalendarManager.getInstance().getCalendarAccount() == null) {
			return;
		}
		String calAccountId = String.valueOf(CalendarManager.getInstance().getSyncInterval());
		// The current interval is expected to be one of syncIntervalValues; the returned index is
		// used directly to pick the matching name.
		int index = CalendarAccountActivity.indexOf(syncIntervalValues, calAccountId);
		String interval = syncIntervalNames[index];
		syncTimeText.setText(interval);
	}

	private void refreshSwitches() {
		// Without a calendar account the three calendar rows are hidden and the invoice switch is
		// left as it is.
		if (CalendarManager.getInstance().getCalendarAccount() == null) {
			mailToTelLayout.setVisibility(View.GONE);
			telToMailLayout.setVisibility(View.GONE);
			scheduleNotifyLayout.setVisibility(View.GONE);
		} else {
			mailToTelLayout.setVisibility(View.VISIBLE);
			mailToTelCheckBox.setChecked(Mail189App.calSynMailToTel);
			mailToTelCheckBox.setBackgroundResource(
					Mail189App.calSynMailToTel ? DrawableRes.switchOn : DrawableRes.switchOff);
			telToMailLayout.setVisibility(View.VISIBLE);
			telToMailCheckBox.setChecked(Mail189App.calSynTelToMail);
			telToMailCheckBox.setBackgroundResource(
					Mail189App.calSynTelToMail ? DrawableRes.switchOn : DrawableRes.switchOff);
			scheduleNotifyLayout.setVisibility(View.VISIBLE);
			scheduleNotifyCheckBox.setChecked(Mail189App.showCalendarNotify);
			scheduleNotifyCheckBox.setBackgroundResource(Mail189App.showCalendarNotify ? DrawableRes.switchOn
					: DrawableRes.switchOff);
			
			// The invoice switch follows ScheduleSwitchChecker.scheduleEnabled rather than a
			// Mail189App flag.
			invoiceSyncCheckBox.setChecked(ScheduleSwitchChecker.scheduleEnabled);
			invoiceSyncCheckBox.setBackgroundResource(ScheduleSwitchChecker.scheduleEnabled ? DrawableRes.switchOn : DrawableRes.switchOff);
		}
	}

	@Override
	protected boolean shouldRegisterEvents() {
		return true;
	}
	
	public void onEventMainThread(InvoiceSyncManager.SyncResult result) {
		// 0 means the switch change succeeded on the server
		if (result.code == 0) {
			// The drawable is picked from the old flag inverted, and then the flag is flipped, so
			// both end on the new state. For example, true gives switchOff and then the flag
			// becomes false.
			invoiceSyncCheckBox.setBackgroundResource(ScheduleSwitchChecker.scheduleEnabled ? DrawableRes.switchOff : DrawableRes.switchOn);
			ScheduleSwitchChecker.scheduleEnabled = !ScheduleSwitchChecker.scheduleEnabled;
		} else {
			// Any nonzero code leaves scheduleEnabled unchanged and only shows a short toast.
			CommonUtils.showShortToast(this, "票据邮件同步管理失败");
		}
	}

}
