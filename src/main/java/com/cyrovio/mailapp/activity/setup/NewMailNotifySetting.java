/*
 * Edits new-mail notification for the accounts: a list with one notify switch per account, plus
 * one ringtone and one vibrate switch shared by every account. The ringtone and vibrate values
 * start from the first account's notification settings. The ringtone is picked in
 * RemindRingSetting, which hands the uri back under "system_ring_selected". Both shared values are
 * written into every account and saved only in saveSettings, which runs on back press and on the
 * action bar's edit title. A per-account switch changes that account's notify flag at once and
 * binds or unbinds it with PushManager, registering with the push service first when no open id
 * exists yet.
 */
package com.cyrovio.mailapp.activity.setup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.cn21.android.utils.CommonUtils;
import com.cn21.android.utils.JsonUtils;
import com.cn21.push.NewPushServiceManager;
import com.cn21.push.inter.ResponseListener;
import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.MailAccount;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.activity.K9Activity;
import com.cyrovio.mailapp.push.data.SubscribePubData;
import com.cyrovio.mailapp.push.PushManager;
import com.cyrovio.mailapp.view.NavigationActionBar;
import com.fsck.k9.Account;
import com.fsck.k9.Preferences;

import java.util.ArrayList;

public class NewMailNotifySetting extends K9Activity {

	NavigationActionBar actionBar;
	View ringRow;
	CheckBox vibrateCheckBox;
	private ListView accountList;
	private Context context;
	private AccountAdapter adapter;
	/**
	 * Ringtone uri held in memory until saveSettings copies it into every account.
	 */
	String ringUri;
	Vibrator vibrator;
	private ArrayList<Account> accounts;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result changes ringUri. An OK result without data clears it to an empty
		// string, and any other result keeps the old value.
		if (resultCode == RESULT_OK) {
			if (data != null) {
				ringUri = data.getStringExtra("system_ring_selected");
			} else {
				ringUri = "";
			}
		}

	}

	@Override
	public void onBackPressed() {
		// Settings are saved before super, which closes the activity.
		saveSettings();
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(LayoutIds.newMailNotifySetting);

		actionBar = (NavigationActionBar) findViewById(IdRes.navigationBar);
		actionBar.setTitle(getResources().getString(StringRes.newMailNotifyTitle));
		actionBar.setEditMode(true);
		actionBar.getEditTitleView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveSettings();
				finish();
			}
		});
		loadAccounts();
		initViews();
	}

	private void loadAccounts() {
		Account[] allAccounts = Preferences.getPreferences(this).getAccounts();
		accounts = new ArrayList<Account>();
		for (int i = 0; i < allAccounts.length; i++) {
			// Each account is fetched again by uuid rather than taking the array entry itself.
			accounts.add(Preferences.getPreferences(context).getAccount(allAccounts[i].getUuid()));
		}
		// The first account's ringtone seeds the shared value; with no accounts it starts empty.
		if (accounts != null && accounts.size() > 0) {
			ringUri = accounts.get(0).getNotificationSetting().getRingtone();
		} else
			ringUri = "";

	}

	private void initViews() {
		accountList = (ListView) findViewById(IdRes.accountList);
		adapter = new AccountAdapter();
		accountList.setAdapter(adapter);
		ringRow = findViewById(IdRes.ringRow);
		ringRow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), RemindRingSetting.class);
				// The current uri is passed so the ring list opens with it selected.
				intent.putExtra("system_ring_selected", ringUri);
				// Request code 0 is not checked in onActivityResult.
				startActivityForResult(intent, 0);
			}
		});

		vibrateCheckBox = (CheckBox) findViewById(IdRes.vibrateCheckBox);

		// Vibrate starts from the first account's setting; with no accounts it defaults to on.
		if (accounts != null && accounts.size() > 0) {
			vibrateCheckBox.setChecked(accounts.get(0).getNotificationSetting().shouldVibrate());
			vibrateCheckBox.setBackgroundResource(accounts.get(0).getNotificationSetting().shouldVibrate() ? DrawableRes.switchOn : DrawableRes.switchOff);
		} else {
			vibrateCheckBox.setChecked(true);
			vibrateCheckBox.setBackgroundResource(DrawableRes.switchOn);
		}
		// The listener is attached after the initial setChecked, so loading the saved state does
		// not vibrate.
		vibrateCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					// Turning vibrate on gives a 100 ms sample vibration; turning it off does not.
					vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					vibrator.vibrate(100);
				}
				vibrateCheckBox.setBackgroundResource(isChecked? DrawableRes.switchOn : DrawableRes.switchOff);

			}
		});
	}

	/**
	 * Writes the same ringUri and vibrate state into every account, then calls save(Preferences) on
	 * each one.
	 */
	private void saveSettings() {
		if (accounts != null && accounts.size() > 0) {

			for (int i = 0; i < accounts.size(); i++) {
				accounts.get(i).getNotificationSetting().setRingtone(ringUri);
				// Vibrate is read from the switch at save time, so only its final state counts.
				accounts.get(i).getNotificationSetting().setVibrate(vibrateCheckBox.isChecked());
				accounts.get(i).save(Preferences.getPreferences(this));
			}

		}
	}

	class AccountAdapter extends BaseAdapter {
		/**
		 * Scratch value shared by all rows; each getView and each click sets it before use.
		 */
		boolean checked;

		@Override
		public int getCount() {
			return accounts.size();
		}

		@Override
		public Object getItem(int position) {
			return accounts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Rows are reused: a new row stores its views in a ViewHolder tag, and a recycled row
			// reads them back.
			if (convertView == null) {
				convertView = View.inflate(context, LayoutIds.accountCheckItem, null);
				holder = new ViewHolder();
				holder.titleText = (TextView) convertView.findViewById(IdRes.accountItemTitle);
				holder.checkBox = (CheckBox) convertView.findViewById(IdRes.accountItemCheckBox);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			checked = accounts.get(position).isNotifyNewMail();
			holder.titleText.setText(CommonUtils.normalizeAddress(accounts.get(position).getEmail(), true));
			// The state is shown only through the background drawable, which is taken from
			// isNotifyNewMail().
			holder.checkBox.setBackgroundResource(checked ? DrawableRes.switchOn : DrawableRes.switchOff);


			final ViewHolder holder1 = holder;
			// A new listener is attached on every bind, so it always refers to the row's current
			// position.
			holder.checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (accounts.size() > 0) {
						if (accounts.get(position) == null)
							return;
						// The toggle is based on the account's own isNotifyNewMail() value, not on the shared
						// checked field.
						checked = !accounts.get(position).isNotifyNewMail();
						holder1.checkBox.setBackgroundResource(checked ? DrawableRes.switchOn : DrawableRes.switchOff);
						// This changes only the Account object; it is written to storage when
						// saveSettings calls save.
						accounts.get(position).setNotifyNewMail(checked);
						setPushSubscribed(accounts.get(position), checked);
					}
				}
			});
			return convertView;
		}
	}

	static class ViewHolder {
		private TextView titleText;
		private CheckBox checkBox;

	}

	private void setPushSubscribed(final Account account, final boolean subscribe) {
		// Accounts whose isMailBoxEnabled() is false skip push binding entirely.
		if (!((MailAccount) account).isMailBoxEnabled()) {
			return;
		}

		if (!TextUtils.isEmpty(PushManager.getOpenId())) {
			if (subscribe) {
				PushManager.getInstance(this).bindAccount(account);
			} else {
				PushManager.getInstance(this).unbindAccount(account);
			}
		} else {
			// no open id yet: register with the push service first, then bind or unbind
			NewPushServiceManager.getInstance().register(this, new ResponseListener() {

				@Override
				public void onCallBack(String response) {
					SubscribePubData resultData = JsonUtils.fromJson(response, SubscribePubData.class);
					// The open id is stored only when parsing succeeds and errorCode is 0, but
					// bind or unbind is attempted either way.
					if (resultData != null && resultData.errorCode == 0) {
						PushManager.setOpenId(resultData.openId);
					}
					if (subscribe) {
						PushManager.getInstance(NewMailNotifySetting.this).bindAccount(account);
					} else {
						PushManager.getInstance(NewMailNotifySetting.this).unbindAccount(account);
					}

				}

			});
		}

	}
}
