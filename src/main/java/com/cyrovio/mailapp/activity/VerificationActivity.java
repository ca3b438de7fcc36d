/*
 * Shows the verification-code step of an SMS send, with a description text taken from the intent
 * extras under SendingSmsActivity's Description key. The close action, the back button and system
 * back all call cleanupSmsSession. cleanupSmsSession marks the matching SMS history record with
 * send status -1 and stops FreeSmsService. The close action cleans up without finishing the
 * activity.
 */
package com.cyrovio.mailapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cn21.android.service.FreeSmsService;
import com.cyrovio.mailapp.R;
import com.cyrovio.mailapp.smsrecord.bean.SMSHistoryItemBean;
import com.cyrovio.mailapp.smsrecord.dao.SmsHistoryDao;
import com.cyrovio.mailapp.smsrecord.dao.impl.SMSHistoryDbDaoImpl;
import com.cyrovio.mailapp.view.NavigationActionBar;

public class VerificationActivity extends K9Activity {

	private NavigationActionBar actionBar = null;

	EditText codeInput = null;

	private TextView descriptionView = null;

	ImageView iconView = null;

	Bundle mBundle = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sms_verification);

		// The whole extras bundle is kept because cleanupSmsSession reads the HistoryID from it
		// later.
		mBundle = getIntent().getExtras();

		actionBar = (NavigationActionBar) findViewById(R.id.sms_verification_header_actionbar);
		actionBar.setTitle("发短信");
		actionBar.addActionItem(new NavigationActionBar.ActionItem(this, R.drawable.actionbar_close_icon) {
            @Override
            public void onItemClick() {
                cleanupSmsSession();
            }
		});
		actionBar.getBackButton().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Routing the back button through onBackPressed makes it clean up once and then
				// close, the same as system back.
				onBackPressed();
			}
		});

		codeInput = (EditText) findViewById(R.id.codeInput);
		codeInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			}
		});

		iconView = (ImageView) findViewById(R.id.icon);

		descriptionView = (TextView) findViewById(R.id.description2);
		String desc = mBundle.getString(SendingSmsActivity.IntentExtraKey.Description.toString());
		descriptionView.setText(desc);
	}

	@Override
	public void onBackPressed() {
		cleanupSmsSession();
		super.onBackPressed();
	}

	final void cleanupSmsSession() {
		// A missing HistoryID extra yields -1; only positive IDs touch the database.
		int id = mBundle.getInt(SendingSmsActivity.IntentExtraKey.HistoryID.toString(), -1);
		if (id > 0) {
			// 更新数据库中该条记录的发送状态
			SmsHistoryDao dao = new SMSHistoryDbDaoImpl(getApplicationContext());
			SMSHistoryItemBean sms = dao.getItemById(id);
			// mId is set to the looked-up ID so that saveItem(sms, true) writes back the same row
			// with the new status.
			sms.mId = id;
			sms.sendStatus = -1;
			dao.saveItem(sms, true);
		}

		// 停止发短信服务
		Intent intent = new Intent(getApplicationContext(), FreeSmsService.class);
		stopService(intent);
	}
}
