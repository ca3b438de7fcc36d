/*
 * Shows the free-SMS service agreement from a bundled HTML asset and lets the user open the
 * service for an account. The account is resolved from the "account" UUID extra, or from the saved
 * state after recreation, and the account's signature is looked up at creation. Ticking or
 * unticking the checkbox enables or disables the agree button. Agree runs SmsPermissionTask on the
 * app's task executor. It shows a progress dialog and calls FreeSmsClient.openService in
 * doInBackground. On answer code 0 it opens SendingSmsActivity and finishes; on any other result
 * it shows a toast with the server message or a generic error.
 */
package com.cyrovio.mailapp.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.cn21.android.service.FreeSmsClient;
import com.cn21.android.task.BackgroundTask;
import com.cn21.android.utils.AccountUtils;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.R;
import com.cyrovio.mailapp.view.NavigationActionBar;
import com.fsck.k9.Account;
import com.fsck.k9.Preferences;

import app.task.CancelRegistry;

public class SmsPermissionActivity extends K9Activity {
	private WebView webView;
	private CheckBox checkBox;
	private NavigationActionBar actionBar;
	Button agreeButton;
	LoadingDialog dialog;
	Account mAccount;
	String signature = null;
	private Account selectedAccount = null;

	// Registers the permission task with the activity's task manager and runs it
	static void startPermissionTask(SmsPermissionActivity activity) {
		// The task is added to the activity's task manager before execute, so the manager tracks
		// it from the start; the empty Void array matches doInBackground ignoring its parameters.
		BackgroundTask<Void, Void, Void> task = new SmsPermissionTask(activity, activity.getTaskManager());
		activity.getTaskManager().addTask(task);
		task.execute(((Mail189App) activity.getApplication()).getTaskExecutor(), new Void[0]);
	}

	public static void start(Context context, Account account) {
		Intent intent = new Intent(context, SmsPermissionActivity.class);
		intent.putExtra("account", account.getUuid());
        context.startActivity(intent);
    }
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On a new instance mAccount is still null here; onRestoreInstanceState runs after
		// onCreate and can replace it with the account saved under "account".
		if (mAccount == null) {
			String accountUuid = getIntent().getStringExtra("account");
			mAccount = Preferences.getPreferences(this).getAccount(accountUuid);
		}
		setContentView(R.layout.sms_permission);
		actionBar = (NavigationActionBar) findViewById(2131690799);
		actionBar.setTitle("");
		actionBar.getBackButton().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
		
		webView = (WebView) findViewById(2131690801);
		webView.loadUrl("file:///android_asset/Mail189_Sms_Agreement.HTML");
		checkBox = (CheckBox) findViewById(R.id.cb_check);
		agreeButton = (Button) findViewById(R.id.bt_agree);
		agreeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startPermissionTask(SmsPermissionActivity.this);
			}
		});
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				agreeButton.setEnabled(isChecked);
			}
		});
		// The same extra is read again for selectedAccount. If no account matches, signature stays
		// null and openService receives null.
		String accountUuid = getIntent().getStringExtra("account");
		selectedAccount = Preferences.getPreferences(this).getAccount(accountUuid);
		if (selectedAccount != null) {
			String currentAccount = selectedAccount.getEmail();
			signature = AccountUtils.getSignature(this, currentAccount);
		}
    }
	
	/**
	 * Does nothing when no dialog was created or it is already closed, so onPostExecute can call
	 * it unconditionally.
	 */
	protected final void dismissDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
	
	protected void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// Only the UUID is stored; onRestoreInstanceState looks the Account up again from
		// Preferences.
		if (mAccount != null) {
			state.putString("account", mAccount.getUuid());
		}
	}

	@Override
	protected final void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);
		String accountUuid = savedInstanceState.getString("account");
        if (accountUuid != null) mAccount = Preferences.getPreferences(this).getAccount(accountUuid);
	}

	/** Opens the free-SMS service for the account, then goes back to the sending screen. */
	static final class SmsPermissionTask extends BackgroundTask<Void, Void, Void> {
		private final SmsPermissionActivity activity;
		private FreeSmsClient.Answer answer;

		SmsPermissionTask(SmsPermissionActivity activity, CancelRegistry taskManager) {
			super(taskManager);
			this.activity = activity;
		}

		@Override
		protected void onPreExecute() {
			// The dialog is stored on the activity so that dismissDialog can close it when the
			// task completes.
			activity.dialog = DialogFactory.showProgressDialog(activity, activity.getString(R.string.loading));
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Every exception, including one from a null mAccount, becomes a null answer,
				// which onPostExecute reports as a failure.
				answer = new FreeSmsClient(activity.mAccount.getEmail()).openService(activity.signature);
			} catch (Exception e) {
				answer = null;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			activity.dismissDialog();
			// Only a non-null answer with code 0 counts as success; any other code falls through
			// to the toast.
			if (answer != null && answer.code == 0) {
				Intent intent = new Intent(activity, SendingSmsActivity.class);
				intent.putExtra("account", activity.mAccount.getUuid());
				// With CLEAR_TOP and SINGLE_TOP, an existing SendingSmsActivity in the back stack
				// is brought forward with this intent and the activities above it are closed,
				// instead of a second copy being created.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				activity.startActivity(intent);
				activity.finish();
			} else {
				// The server's msg is shown when present; a null answer or null msg falls back to
				// the sms_error string.
				AccountUtils.showToast(activity, answer == null || answer.msg == null ? activity.getString(R.string.sms_error)
						: answer.msg, 0, 17);
			}
		}
	}
}
