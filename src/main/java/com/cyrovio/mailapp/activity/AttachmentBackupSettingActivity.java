/*
 * Lists the user's accounts, minus those that AccountUtils.is189Account accepts, and gives each a
 * switch-style check box for attachment backup. Tapping a box flips the flag on the in-memory
 * Account only. Every listed account is then written through Account.save, but only when the user
 * leaves with the back key or with the action bar's edit-title view. The adapter and the save step
 * both read the accounts list that onCreate builds.
 */
package com.cyrovio.mailapp.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.cn21.android.utils.AccountUtils;
import com.cyrovio.mailapp.ColorRes;
import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.view.NavigationActionBar;
import com.fsck.k9.Account;
import com.fsck.k9.Preferences;

import java.util.ArrayList;
import java.util.List;

/**
 * 附件备份设置 Activity
 */
public class AttachmentBackupSettingActivity extends K9Activity {
	private ListView listView;
	private AccountAdapter adapter;
	/**
	 * Holds only the accounts that passed the filter in onCreate. It stays null if onCreate
	 * finished early, and getCount then reports 0.
	 */
	private List<Account> accounts;
	private Context hostContext;
	NavigationActionBar actionBar;

	/**
	 * 初始化设置视图
	 */
	private void initTimeFormat() {
		// Runs at the end of onCreate, so the layout is inflated and accounts is filled before the
		// adapter first asks for rows.
		listView = (ListView) findViewById(IdRes.attachmentBackupList);
		adapter = new AccountAdapter();
		listView.setAdapter(adapter);
	}

	/**
	 * 遍历账户信息保存到DB
	 */
	private void saveBackupSettings() {
		// Saves every listed account, changed or not; until this runs, toggles exist only on the
		// Account objects.
		if(accounts != null) {
			int count = accounts.size();
			if(count > 0) {
				for(int i = 0; i < accounts.size(); i ++)
					accounts.get(i).save(Preferences.getPreferences(this));
			}
		}
	}

	/**
	 * 返回保存数据
	 */
	@Override
	public void onBackPressed() {
		// Saving before super.onBackPressed persists the flags before the activity finishes.
		saveBackupSettings();
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hostContext = this;
		setContentView(LayoutIds.attachmentBackupSetting);
		actionBar = (NavigationActionBar) findViewById(IdRes.attachmentBackupActionBar);
		actionBar.setTitle(getResources().getString(StringRes.attachmentBackupTitle));
		actionBar.setEditMode(true);
		actionBar.getEditTitleView().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveBackupSettings();
				finish();
			}
		});
		// With no accounts the activity closes at once, before the list or adapter is created.
		Account[] accounts = Preferences.getPreferences(this).getAccounts();
		if (accounts == null || accounts.length == 0) {
			finish();
			return;
		}
		this.accounts = new ArrayList<Account>();
		for (Account a : accounts) {
			// Accounts that is189Account accepts are dropped here and never reach the adapter.
			if(!AccountUtils.is189Account(a)) {
				this.accounts.add(a);
			}
		}
		initTimeFormat();
	}

	/**
	 * 各个item实体类
	 */
	static class AccountViewHolder{
		private TextView nameView;
		private CheckBox checkBox;
	}

	class AccountAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return accounts != null? accounts.size(): 0;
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
			AccountViewHolder holder;
			if(convertView == null) {
				convertView = View.inflate(hostContext, LayoutIds.attachmentBackupItem, null);
				holder = new AccountViewHolder();
				holder.nameView = (TextView) convertView.findViewById(IdRes.backupAccountName);
				holder.checkBox = (CheckBox) convertView.findViewById(IdRes.backupAccountCheck);
				convertView.setTag(holder);
			} else {
				holder = (AccountViewHolder) convertView.getTag();
			}
			final Account account = accounts.get(position);
			final AccountViewHolder finalHolder = holder;

			holder.nameView.setText(account.getDescription());
			// The background drawable, not the check state, shows the switch position, taken from
			// the account's flag on every bind.
			holder.checkBox.setBackgroundResource(account.isAttachmentBackupEnabled() ? DrawableRes.switchOn : DrawableRes.switchOff);
			if(AccountUtils.is189Account(account)) {
				holder.nameView.setTextColor(hostContext.getResources().getColor(ColorRes.disabledText));
				holder.checkBox.setEnabled(false);
			} else {
				holder.nameView.setTextColor(hostContext.getResources().getColor(ColorRes.normalText));
				holder.checkBox.setEnabled(true);
			}

			// 只更新视图
			finalHolder.checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The drawable is picked from the flag before it flips, hence the inverted
					// choice: an enabled account gets switchOff, then its flag becomes false.
					finalHolder.checkBox.setBackgroundResource(account.isAttachmentBackupEnabled() ? DrawableRes.switchOff : DrawableRes.switchOn);
					account.setAttachmentBackupEnabled(!account.isAttachmentBackupEnabled());
				}
			});
			return convertView;
		}
	}
}
