/*
 * Shows the recent contacts of the account named by the "account" extra and returns a selection to
 * the caller. LoadContactsTask loads the contacts on the application's executor for the list the
 * adapter displays. The center add button returns selectedContacts as the result.
 */
package com.cyrovio.mailapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.cloudapm.agent.android.instrumentation.UiEventCollector;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.R;
import com.cyrovio.mailapp.mailcontact.MailContact;
import com.cyrovio.mailapp.view.ContactBottomActionBar;
import com.cyrovio.mailapp.view.NavigationActionBar;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.fsck.k9.Preferences;

import java.util.ArrayList;

public class RecentContactsActivity extends K9Activity implements View.OnClickListener {

	private ListView mListView = null;
	RecentContactsAdapter adapter = null;
	ArrayList<MailContact> contacts = null;
	private NavigationActionBar actionBar;
	private ContactBottomActionBar bottomActionBar;
	ArrayList<MailContact> selectedContacts = null;
	Account mAccount = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.recent_contact_list);
		mListView = (ListView) findViewById(android.R.id.list);
		contacts = new ArrayList<MailContact>();
		// contacts starts empty and is the list handed to the adapter.
		adapter = new RecentContactsAdapter(this, contacts);
		
		mListView.setAdapter(adapter);
		String uid = getIntent().getStringExtra("account");

		mAccount = Preferences.getPreferences(getApplicationContext())
				.getAccount(uid);
		
		actionBar = (NavigationActionBar) findViewById(R.id.action_bar);
		actionBar.setTitle("最近联系人");

		actionBar.getBackButton().setOnClickListener(new NavBackListener(this));
		bottomActionBar = (ContactBottomActionBar) findViewById(R.id.bottom_actionbar);
		bottomActionBar.setCenterButton("添加", true);
		bottomActionBar.getCenterButton().setOnClickListener(this);
		LoadContactsTask task = new LoadContactsTask(this, getTaskManager(), true);
		// Started once from onCreate on the executor supplied by the application object, with the
		// activity's task manager.
		task.executeOn(((Mail189App) K9.app).getExecutor(), new Void[0]);
	}

	@Override
	public void onClick(View v) {
		UiEventCollector.callOnClick(v);
		// The add button sets RESULT_OK with selectedContacts under "resultContact", then runs on
		// into default and finishes. Any other clicked view finishes without setting a result.
		switch (v.getId()) {
		case R.id.contact_action_center:
			
			// 返回数据
			Intent data = new Intent();
			data.putExtra("resultContact", selectedContacts);
			setResult(RESULT_OK, data);
		default:
			finish();
			break;
		}

	}

}
