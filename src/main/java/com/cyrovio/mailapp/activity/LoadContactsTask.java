package com.cyrovio.mailapp.activity;

import android.text.TextUtils;

import com.cn21.android.utils.AppUtils;
import com.cyrovio.mailapp.mailcontact.MailContact;
import com.cyrovio.mailapp.mailcontact.RecentContact;
import com.cyrovio.mailapp.mailcontact.db.RecentContactDb;

import app.task.AutoCancelTask;
import app.task.BackgroundTask;
import app.task.CancelRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Loads the recent SMS contacts of the screen's account (kept under the key
 * AppUtils.getRecentContactDbName gives it) into the recent contacts list. With replace the list
 * is emptied first; otherwise entries already listed are kept and only new ones are added.
 */
public class LoadContactsTask extends AutoCancelTask<Void, Void, List<MailContact>> {
	private final RecentContactsActivity activity;
	private final boolean replace;

	public LoadContactsTask(RecentContactsActivity activity, CancelRegistry registry, boolean replace) {
		super(registry);
		this.activity = activity;
		this.replace = replace;
	}

	public BackgroundTask<Void, Void, List<MailContact>> executeOn(Executor executor, Void... params) {
		return executeOnExecutor(executor, params);
	}

	@Override
	protected List<MailContact> doInBackground(Void... params) {
		List<MailContact> result = new ArrayList<MailContact>();
		if (activity.mAccount == null) {
			return result;
		}
		String key = AppUtils.getRecentContactDbName(activity, activity.mAccount.getUuid());
		List<RecentContact> recents = new RecentContactDb(activity, key).query("Sms_RecentContacts_Table");
		for (RecentContact recent : recents) {
			if (!TextUtils.isEmpty(recent.getNumber())) {
				result.add(new MailContact(recent.getName(), recent.getNumber()));
			}
		}
		return result;
	}

	@Override
	protected void onPostExecute(List<MailContact> result) {
		if (activity.isFinishing()) {
			return;
		}
		if (replace) {
			activity.contacts.clear();
		}
		for (MailContact contact : result) {
			if (!activity.contacts.contains(contact)) {
				activity.contacts.add(contact);
			}
		}
		activity.adapter.notifyDataSetChanged();
	}
}
