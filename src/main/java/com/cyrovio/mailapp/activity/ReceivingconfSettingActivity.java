/*
 * Lets the user pick one of two mail receiving modes (1 or 2) for an account, loads the account's
 * current mode from the mail API and saves the chosen one back. onCreate finds the account from
 * the uuid in the "account" extra, creates a single-thread executor and builds the views from the
 * account's locally stored mode. Each onResume queues GetReceivingConfTask, which writes the
 * server's mode into the MailAccount and then refreshes the checkmarks and receiveType. The save
 * button queues SetReceivingConfTask with receiveType; on success it stores the mode, returns
 * RESULT_OK and finishes. Both tasks share progressDialog and the one-thread executor, so they run
 * one at a time in the order they were queued.
 */
package com.cyrovio.mailapp.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.MailAccount;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.log.AppStatistic;
import com.cyrovio.mailapp.mailapi.MailApiClient;
import com.cyrovio.mailapp.mailapi.data.ReceivingConfEntityInfo;
import com.cyrovio.mailapp.view.NavigationActionBar;
import com.fsck.k9.Account;
import com.fsck.k9.Preferences;

import app.task.AutoCancelTask;
import app.task.CancelRegistry;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ReceivingconfSettingActivity extends K9Activity {

	private Context context;
	protected boolean destroyed;
	private Account account;
	private NavigationActionBar actionBar;
	
	private LinearLayout type1Layout;
	private LinearLayout type2Layout;
	private ImageView type1Check;
	private ImageView type2Check;
	
	/**
	 * Holds the mode currently selected on screen. The click handlers and GetReceivingConfTask
	 * write it, and SetReceivingConfTask reads it on the background thread. initViews replaces the
	 * initial 2 with the account's stored mode.
	 */
	private int receiveType = 2;
	
	/**
	 * A pool with one thread is created in onCreate, so a load and a save never overlap. onDestroy
	 * shuts it down and sets it to null.
	 */
	private ExecutorService executor = null;
	/**
	 * Shared by both tasks. showProgressDialog either re-shows this instance or replaces it, and
	 * dismissProgressDialog closes it.
	 */
	protected DialogUtils.LoadingDialog progressDialog = null;

	/**
	 * 隐藏对话框
	 */
	private void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	
	private void initViews() {
		actionBar = (NavigationActionBar) findViewById(IdRes.receiving_conf_action_bar);
		actionBar.setTitle(getResources().getString(StringRes.receiving_conf_title));
		actionBar.setActionText(getResources().getString(StringRes.receiving_conf_save));
		actionBar.getActionButton().setVisibility(View.VISIBLE);
		actionBar.setActionEnabled(true);
		actionBar.getActionButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startSetTask();
			}
		});
		actionBar.getBackButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		type1Layout = (LinearLayout)findViewById(IdRes.receiving_type1_layout);
		type1Layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Exactly one checkmark is visible at a time. The choice stays local until the
				// action button runs SetReceivingConfTask.
				type1Check.setVisibility(View.VISIBLE);
				type2Check.setVisibility(View.GONE);
				receiveType = 1;
			}
		});
		
		type2Layout = (LinearLayout)findViewById(IdRes.receiving_type2_layout);
		type2Layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				type1Check.setVisibility(View.GONE);
				type2Check.setVisibility(View.VISIBLE);
				receiveType = 2;
			}
		});

		type1Check = (ImageView)findViewById(IdRes.receiving_type1_check);
		type2Check = (ImageView)findViewById(IdRes.receiving_type2_check);
		
		// Assumes the account is a MailAccount. Any mode other than 1 shows the type 2 checkmark.
		receiveType = ((MailAccount)account).getMode();
		if (receiveType == 1) {
			type1Check.setVisibility(View.VISIBLE);
			type2Check.setVisibility(View.GONE);
		} else {
			type1Check.setVisibility(View.GONE);
			type2Check.setVisibility(View.VISIBLE);
		}
		
	}

	private void startSetTask() {
		// A new task is built for each save click, and the CancelRegistry from getLoader() is
		// passed to it.
		new SetReceivingConfTask(getLoader()).executeOnExecutor(executor, new Void[0]);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(LayoutIds.receiving_conf_setting);
		// The uuid is the one put into the extra by start(). If it is missing or unknown, account
		// is null and the activity finishes before the executor or the views are created.
		final String accountUuid = getIntent().getStringExtra("account");
		account = Preferences.getPreferences(this).getAccount(accountUuid);
		if (account == null) {
			finish();
			return;
		}
		executor = Executors.newFixedThreadPool(1);
		initViews();
		AppStatistic.trackEvent(context, "ImapReceivingConfiguration");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		destroyed = true;
		if (executor != null) {
			executor.shutdown();
			executor = null;
		}
    }

	
	@Override
    public void onResume() {
		super.onResume();
		// 开始加载数据
		if (account != null) {
			// Runs on the first resume after onCreate and on every later return. The server's mode
			// therefore overwrites both the stored mode and any selection the user has not saved.
			new GetReceivingConfTask(getLoader()).executeOnExecutor(executor, new Void[0]);
		}
    }
	
	/**
	 * Callers get RESULT_OK for requestCode only after a successful save. In every other case no
	 * result is set.
	 */
	public static void start(Activity context, Account account, int requestCode) {
		Intent receivingconfIntent = new Intent(context, ReceivingconfSettingActivity.class);
		receivingconfIntent.putExtra("account", account.getUuid());
		context.startActivityForResult(receivingconfIntent, requestCode);
	}

	/**
	 * 设置收信方式
	 */
	private class SetReceivingConfTask extends AutoCancelTask<Void, Void, ReceivingConfEntityInfo> {
		
		public SetReceivingConfTask(CancelRegistry cancelReg) {
			super(cancelReg);
		}
		
		@Override
		protected ReceivingConfEntityInfo doInBackground(Void... params) {
			// A null result makes onPostExecute show the failure toast.
			if (account == null) {
				return null;
			}
			ReceivingConfEntityInfo info = null;
			try {
				// Any exception is only printed. info stays null, which leads to the failure
				// toast.
				info = MailApiClient.getInstance(account.getEmail(),
						CommonUtils.getAccountUserName(account)).setReceivingConf(receiveType);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			return info;
		}
		
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog(context.getResources().getString(StringRes.saving_receiving_conf));
		}

		protected void onPostExecute(ReceivingConfEntityInfo result) {
            if (result != null) {
                // An errorCode of 0 counts as success. Only then are the local mode and the
                // receive-conf flag updated and the screen closed. Any other code keeps the screen
                // open so the user can retry.
                if (result.errorCode == 0) {
                	((MailAccount)account).setMode(receiveType);
                	Log.d("receiving_test", "SetReceiingConfTask account : " + account.getEmail() + " type ： " + receiveType);
                	dismissProgressDialog();
                 	CommonUtils.showShortToast(context, context.getResources().getString(StringRes.receiving_conf_set_success));
                 	account.setReceiveConfSet(true);
                 	setResult(Activity.RESULT_OK, new Intent());
                 	finish();
                } else {
                	dismissProgressDialog();
                	CommonUtils.showShortToast(context, context.getResources().getString(StringRes.receiving_conf_set_failed));
                }
			} else {
				dismissProgressDialog();
				CommonUtils.showShortToast(context, context.getResources().getString(StringRes.receiving_conf_set_failed));
			}
		}
	}
	
	private void showProgressDialog(final String msg) {
		// Once onDestroy has run, no dialog is shown.
		if (destroyed)
			return;
		// An existing hidden dialog is shown again and keeps its earlier message. If there is no
		// dialog, or one is already showing, a new dialog with msg is created and replaces the
		// reference.
		if (progressDialog != null && progressDialog.isShowing() == false) {
			progressDialog.show();
		} else {
			progressDialog = DialogUtils.showLoadingDialog(
					ReceivingconfSettingActivity.this, msg);
		}
	}
	
	protected class GetReceivingConfTask extends AutoCancelTask<Void, Void, Void> {
		public GetReceivingConfTask(CancelRegistry cancelReg) {
			super(cancelReg);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				ReceivingConfEntityInfo info = MailApiClient.getInstance(account.getEmail(),
						CommonUtils.getAccountUserName(account)).getReceivingConf();
				// The local mode is updated only by a successful response that carries a ret body.
				// Otherwise the stored mode is left unchanged.
				if (info != null && info.errorCode == 0 && info.ret != null) {
					Log.d("receiving_test", "GetReceivingConfSharableTask doTask account type ： " + info.ret.receiveMethod);
					((MailAccount)account).setMode(info.ret.receiveMethod);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
    	protected void onPreExecute() {
			super.onPreExecute();

			showProgressDialog(context.getResources().getString(StringRes.loading_receiving_conf));
    	}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The dismiss is skipped when the activity is already finishing.
			if (!isFinishing()) {
				dismissProgressDialog();
			}
			// The mode is read back from the account whether or not the fetch succeeded. After a
			// failed fetch the screen shows the stored mode. For example, a stored mode of 1 shows
			// the type 1 checkmark and sets receiveType to 1.
			int type = ((MailAccount)account).getMode();
			receiveType = type;
			Log.d("receiving_test", "type ： " + type);
			if (type == 1) {
				type1Check.setVisibility(View.VISIBLE);
				type2Check.setVisibility(View.GONE);
			} else {
				type1Check.setVisibility(View.GONE);
				type2Check.setVisibility(View.VISIBLE);
			}		
		}
		
	}

}
