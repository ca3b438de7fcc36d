/*
 * Screen that uploads the device's contacts for one mail account and shows when that account was
 * last imported. The account comes from the intent's "account" uuid, then from the default helper
 * account, then from the default account. The last import time is stored per account in
 * preferences, with "noImport" as the marker for no import. The import button opens a dialog that
 * is built once and reused: confirm starts ContactImporter, and the result replaces the spinner in
 * the same dialog. Only a successful import updates the stored time and the visible row.
 */
package com.cyrovio.mailapp.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cn21.android.utils.CommonUtils;
import com.cn21.android.utils.task.ContactImporter;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.helper.Account189Helper;
import com.cyrovio.mailapp.view.NavigationActionBar;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.fsck.k9.Preferences;

import app.task.BackgroundTask;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LocalContactImportActivity extends K9Activity {

	/**
	 * Resolved in onCreate, and it must be non-null before initViews, because getLastImportTime
	 * reads its uuid.
	 */
	public Account account;// 对应的邮箱账户

	private Button importButton;// 导入联系人的按钮

	private View lastImportLayout;// 上次导入的显示

	private TextView lastImportText;// 导入时间

	/**
	 * Holds either "noImport" or a time formatted as "yyyy-MM-dd HH:mm".
	 */
	protected String lastImportTime;

	/**
	 * Resolved once at class load, so K9.app must already be set when this class is first used.
	 */
	private static final String importingMessage = K9.app.getResources()
			.getString(StringRes.contact_import_importing);

	static {
		K9.app.getResources().getString(StringRes.contact_import_success);
		K9.app.getResources().getString(StringRes.contact_import_fail);
		K9.app.getResources().getString(StringRes.contact_import_no_contacts);
		K9.app.getResources().getString(StringRes.contact_import_confirmation);
	}

	private AlertDialog importDialog;// 同步进度框

	private View dialogView;

	private ProgressBar progressBar;// 进度条

	private ImageView resultIcon;// 标识图片正确还是错误

	private TextView messageText;// 提示语

	private View progressContainer;// 正在同步的布局

	private View contentContainer;// (标题和按钮)的布局

	private Button confirmButton;// 确认是否同步联系人内容

	private Button cancelButton;// 取消是否同步联系人内容

	private Button closeButton;// 关闭 同步结果的 的按钮

	NavigationActionBar navigationActionBar;

	private void initViews() {
		navigationActionBar = (NavigationActionBar) findViewById(IdRes.navigation_action_bar);
		navigationActionBar.setTitle(getResources().getString(StringRes.local_contact_import_title));
		navigationActionBar.getEditTitleView().setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						finish();
					}

				});

		importButton = (Button) findViewById(IdRes.import_contacts_button);
		importButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				showImportProgress();

			}
		});

		lastImportLayout = findViewById(IdRes.last_import_layout);
		lastImportText = (TextView) findViewById(IdRes.last_import_time);
		lastImportTime = getLastImportTime();
		// "noImport" is the default that getLastImportTime returns when nothing is stored for this
		// account, so the row is hidden.
		if (lastImportTime.equals("noImport")) {
			lastImportLayout.setVisibility(View.GONE);
		} else {
			lastImportLayout.setVisibility(View.VISIBLE);
			lastImportText.setText(lastImportTime);
		}

		createImportDialog();
	}

	protected void dismissImportDialog() {
		if (importDialog != null && importDialog.isShowing()) {
			importDialog.dismiss();
		}
	}

	public String getLastImportTime() {
		// Stored per account under "lastImportTime" followed by the account uuid.
		return Preferences.getPreferences(this).getPreferences()
				.getString("lastImportTime" + account.getUuid(), "noImport");
	}

	/**
	 * Shared by the confirm (true) and cancel (false) buttons. Both first need an active connected
	 * network; without one they show a toast and leave the dialog open.
	 */
	class ImportClickListener implements View.OnClickListener {
		private final boolean isConfirmation;

		public ImportClickListener(boolean isConfirmation) {
			this.isConfirmation = isConfirmation;
		}

		@Override
		public void onClick(View v) {
			NetworkInfo info = CommonUtils
					.getActiveConnectedNetwork(LocalContactImportActivity.this);
			if (info == null) {
				CommonUtils.showShortToast(LocalContactImportActivity.this,
						getString(StringRes.network_unavailable));
				return;
			}

			if (isConfirmation) {
				importContacts();
			} else {
				dismissImportDialog();
			}
		}
	}

	/**
	 * Uploads the device's contacts (ContactImporter reads them from the contacts provider) and
	 * shows the result in the dialog; a successful import becomes the last import time.
	 */
	protected void importContacts() {
		// Hides the confirm and cancel area and shows the spinner; the outcome then replaces the
		// message inside the same dialog.
		contentContainer.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		// The import gets this activity's cancel registry from getLoader() and the default
		// BackgroundTask executor.
		new ContactImporter(this, getLoader(), account).startImport(new ContactImporter.ImportCallback() {
			@Override
			public void onImportResult(boolean success, String message) {
				// A result that arrives after finish() is ignored, and the views are left as they
				// were.
				if (isFinishing()) {
					return;
				}
				progressBar.setVisibility(View.GONE);
				resultIcon.setVisibility(View.VISIBLE);
				messageText.setText(message);
				closeButton.setVisibility(View.VISIBLE);
				if (success) {
					// Only a successful import records a new time, both under this account's
					// preference key and through ContactImporter.markImportTime.
					lastImportTime = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date());
					Preferences.getPreferences(LocalContactImportActivity.this).getPreferences().edit()
							.putString("lastImportTime" + account.getUuid(), lastImportTime).commit();
					ContactImporter.markImportTime(LocalContactImportActivity.this);
					lastImportLayout.setVisibility(View.VISIBLE);
					lastImportText.setText(lastImportTime);
				}
			}
		}, BackgroundTask.getDefaultExecutor());
	}

	protected void createImportDialog() {
		// Built once and reused; showImportProgress resets whatever state the previous run left in
		// its views.
		importDialog = new AlertDialog.Builder(this).create();
		dialogView = LayoutInflater.from(this).inflate(LayoutIds.local_contact_import_dialog, null);
		dialogView.findViewById(IdRes.import_dialog_title);

		progressBar = (ProgressBar) dialogView.findViewById(IdRes.import_dialog_progress);
		resultIcon = (ImageView) dialogView.findViewById(IdRes.import_dialog_result_icon);
		messageText = (TextView) dialogView.findViewById(IdRes.import_dialog_message);

		progressContainer = dialogView.findViewById(IdRes.import_dialog_progress_layout);
		contentContainer = dialogView.findViewById(IdRes.import_dialog_content_layout);

		confirmButton = (Button) dialogView.findViewById(IdRes.import_dialog_confirm);
		confirmButton
				.setOnClickListener(new ImportClickListener(true));
		cancelButton = (Button) dialogView.findViewById(IdRes.import_dialog_cancel);
		cancelButton
				.setOnClickListener(new ImportClickListener(false));
		closeButton = (Button) dialogView.findViewById(IdRes.import_dialog_close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissImportDialog();
			}
		});
		importDialog.setView(dialogView);
		importDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				dismissImportDialog();
			}
		});
		// Outside touches do not close the dialog; the close button, the cancel button or back
		// does.
		importDialog.setCanceledOnTouchOutside(false);
	}

	protected void showImportProgress() {
		// Restores the confirm state and hides the spinner, the result icon and the close button
		// left over from an earlier import.
		progressContainer.setVisibility(View.VISIBLE);
		contentContainer.setVisibility(View.VISIBLE);

		progressBar.setVisibility(View.GONE);
		resultIcon.setVisibility(View.GONE);
		closeButton.setVisibility(View.GONE);
		messageText.setText(importingMessage);
		importDialog.show();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(LayoutIds.local_contact_import);

		// --------------------------------------------- 获得邮箱账号对象
		String accountUuid = getIntent().getStringExtra("account");
		// With no uuid extra, the default helper account is used, and if there is none, the
		// default account is used.
		if (accountUuid != null) {
			account = Preferences.getPreferences(getApplicationContext()).getAccount(accountUuid);
		} else {
			account = Account189Helper.findDefault189Account();
			if (account == null)
				account = Preferences.getPreferences(getApplicationContext())
						.getDefaultAccount();
		}

		initViews();

	}

}
