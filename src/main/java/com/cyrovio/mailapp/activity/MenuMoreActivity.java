/*
 * Shows and edits the settings of one mail account, picked either by UUID or by email address, and
 * offers logout, disable and removal of that account. onCreate reads the intent extras, resolves
 * targetAccount, binds every row and wires its click handler. onResume reloads the account list,
 * matches the target by email when needed and refreshes all rows through reloadAccount. Removal
 * actions pass through showActionDialogFor, which stores pendingAccount before showActionDialog,
 * and every confirmed removal ends in deleteAccount, which tears down stores, preferences,
 * calendar and session state and closes the screen.
 */
package com.cyrovio.mailapp.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.calendar.CalendarAccount;
import app.calendar.CalendarAccountFactory;
import app.calendar.CalendarManager;
import app.calendar.CalendarSyncManager;
import app.calendar.cache.CalendarReminder;
import app.calendar.core.error.CalendarException;

import com.cn21.android.sharabletask.AccountGradeTask;
import com.cn21.android.sharabletask.AdActivityTask;
import com.cn21.android.sharabletask.ChinaTelecomAccountTask;
import com.cn21.android.sharabletask.EcloudUserInfoTask;
import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.AvatarUtils;
import com.cn21.android.utils.CommonUtils;
import com.cn21.android.utils.HashUtils;
import com.cn21.android.utils.task.RelatedEmailLoader;
import com.cyrovio.mailapp.ArrayIds;
import com.cyrovio.mailapp.AppStorage;
import com.cyrovio.mailapp.ColorRes;
import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.MailAccount;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.activity.setup.MailCheckAndFetchSetting;
import com.cyrovio.mailapp.avatar.AvatarLoader2;
import com.cyrovio.mailapp.businessvo.db.BusinessStore;
import com.cyrovio.mailapp.gesturelock.GesturePasswordStore;
import com.cyrovio.mailapp.helper.PushNotifier;
import com.cyrovio.mailapp.log.AppStatistic;
import com.cyrovio.mailapp.mailapi.data.EcloudUserInfo;
import com.cyrovio.mailapp.mailapi.data.LoginGuideInfo;
import com.cyrovio.mailapp.mailapi.data.QosAccountSwitchInfo;
import com.cyrovio.mailapp.mailcontact.db.MailContactDatabase;
import com.cyrovio.mailapp.push.PushManager;
import com.cyrovio.mailapp.qos.QosSpeedupManager;
import com.cyrovio.mailapp.service.TransferManagerHolder;
import com.cyrovio.mailapp.view.NavigationActionBar;
import com.fsck.k9.Account;
import com.fsck.k9.BaseAccount;
import com.fsck.k9.K9;
import com.fsck.k9.Preferences;
import com.fsck.k9.controller.MessagingController;

import java.io.File;
import java.util.ArrayList;

public class MenuMoreActivity extends K9Activity {
	/**
	 * Intent extra keys; EXTRA_ACCOUNT carries a UUID and EXTRA_EMAIL an address, and onCreate
	 * reads all four.
	 */
	private static final String EXTRA_ACCOUNT = "account";
	private static final String EXTRA_EMAIL = "email";
	private static final String EXTRA_FROM_SETTING = "from_setting";
	private static final String EXTRA_FROM_PUSH = "from_push";

	// 对话框类型
	private static final int DIALOG_LOG_OUT = 1;
	private static final int DIALOG_REMOVE_ACCOUNT = 2;
	private static final int DIALOG_DELETE_ACCOUNT = 3;
	private static final int DIALOG_REMOVE_ALL_ACCOUNTS = 4;
	private static final int DIALOG_REMOVE_ACCOUNTS = 5;
	private static final int DIALOG_REMOVE_ACCOUNTS_2 = 6;
	/**
	 * The retry dialog is reached only from the two-step removal when the related-mail lookup
	 * returns a nonzero code.
	 */
	private static final int DIALOG_REMOVE_ACCOUNTS_2_RETRY = 7;
	private static final int DIALOG_REMOVE_ACCOUNTS_3 = 8;

	/**
	 * UUID from the intent; Preferences.getAccount resolves it to targetAccount in onCreate.
	 */
	private String accountUuid;
	private boolean fromPushFlag;
	private boolean fromSettingFlag;
	/**
	 * Address from the intent in email mode; onResume matches it against each account's
	 * getEmail(), and the enable and close layouts pass it on.
	 */
	private String accountEmail;
	private boolean accountsRemoved;
	private Context activityContext;
	/**
	 * The account this screen shows; it stays null in email mode until onResume finds a matching
	 * account, so handlers that dereference it assume a match was found.
	 */
	private Account targetAccount;
	/**
	 * Account the open dialog acts on; showActionDialogFor sets it, and deleteAccount and the
	 * dialog callbacks read it.
	 */
	private Account pendingAccount;
	/**
	 * Snapshot taken in each onResume; the remove row reads its length, so that row is used only
	 * after a resume has run.
	 */
	private Account[] allAccounts;
	/**
	 * Reread in reloadAccount; most row rules compare it with targetAccount by getEmail().
	 */
	private Account currentAccount = null;
	private View receivingConfRow;
	/**
	 * Parallel resource arrays of interval values and labels, loaded in onCreate and indexed
	 * together by refreshSingleChoiceText.
	 */
	private String[] singleChoiceValues;
	private String[] singleChoiceLabels;
	private View smsRemindRow;
	private View customSettingRow;
	private View avatarRow;
	private View senderNameRow;
	private TextView senderNameValue;
	private View personalInfoRow;
	private LinearLayout speedLayout;
	private CheckBox speedCheckBox;
	private LinearLayout calendarLayout;
	private LinearLayout recordLayout;
	private View passwordRow;
	private View receivingRecordRow;
	private View switchAccountRow;
	private View removeAccountRow;
	private View exitAccountRow;   //账户退出
	private View agencyRow;
	private View checkFetchRow;
	private TextView removeAccountLabel;
	private LinearLayout accountLayout;
	private LinearLayout emptyLayout;
	private LinearLayout closeAccountLayout;    //关掉本地邮箱布局
	private LinearLayout enableEmailLayout;     //开通邮箱布局
	NavigationActionBar actionBar;
	private ImageView avatarImage;
	private TextView singleChoiceValue;
	private TextView calendarStatusText;
	private View singleChoiceRow;
	private AvatarLoader2 avatarLoader = null;
	private Account selectedAccount = null;
	/**
	 * One loading dialog shared by the close-mailbox flow and the removal flows; onDestroy
	 * dismisses it if still showing.
	 */
	private DialogUtils.LoadingDialog progressDialog;

	/**
	 * fromSetting decides how deleteAccount ends: true opens the default account or the guide,
	 * false sends a local delete broadcast.
	 */
	public static void startWithAccount(Context context, String accountUuid, boolean fromSetting) {
		Intent intent = new Intent(context, MenuMoreActivity.class);
		intent.putExtra(EXTRA_ACCOUNT, accountUuid);
		intent.putExtra(EXTRA_FROM_SETTING, fromSetting);
		context.startActivity(intent);
	}

	/**
	 * Starts in email mode with no UUID; if no account has this address, the screen keeps the
	 * layout chosen for a missing account.
	 */
	public static void startWithEmail(Context context, String email) {
		Intent intent = new Intent(context, MenuMoreActivity.class);
		intent.putExtra(EXTRA_EMAIL, email);
		context.startActivity(intent);
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK lets the intent be started from a non-activity context; no
	 * from_setting extra is set, so deleteAccount takes the broadcast branch.
	 */
	public static Intent createIntent(Context context, String accountUuid) {
		Intent intent = new Intent(context, MenuMoreActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(EXTRA_ACCOUNT, accountUuid);
		return intent;
	}

	/**
	 * from_setting is always true here. When the push flag is set and the account has isOperatorAccountConfirmed(),
	 * onCreate opens the SMS remind screen at once.
	 */
	public static void startFromPush(Context context, String accountUuid, boolean fromPush) {
		Intent intent = new Intent(context, MenuMoreActivity.class);
		intent.putExtra(EXTRA_ACCOUNT, accountUuid);
		// Uses the same literal as EXTRA_FROM_PUSH, which onCreate reads.
		intent.putExtra("from_push", fromPush);
		intent.putExtra(EXTRA_FROM_SETTING, true);
		context.startActivity(intent);
	}

	/**
	 * Rows and labels depend on whether the target is the current account, compared by getEmail(). For
	 * the current account the switch row is hidden and the label depends on whether more than one
	 * account exists. For another account, while a current one exists, the switch row is shown.
	 * With no current account, the switch row is shown only when more than one account exists.
	 */
	private void refreshAccountViews() {
		// The interval label is refreshed first, so it uses the same targetAccount as the rows
		// below.
		refreshSingleChoiceText();
		// 设置名称
		senderNameValue.setText(targetAccount.getName() == null ? "" : targetAccount.getName().trim());
		// 显示移除账户还是退出账户
		if (currentAccount != null && currentAccount.getEmail().equals(this.targetAccount.getEmail())) {
			// 是当前账户
			this.switchAccountRow.setVisibility(View.GONE);
			// Counts accounts straight from Preferences rather than allAccounts; with exactly one
			// account the plain remove label is used.
			if (Preferences.getPreferences(this).getAccounts().length > 1)
				this.removeAccountLabel.setText(StringRes.remove_account_current);
			else
				this.removeAccountLabel.setText(StringRes.remove_account);

		} else {
			// 不是当前账户
			if (currentAccount != null && !currentAccount.getEmail().equals(this.targetAccount.getEmail())) {
				this.switchAccountRow.setVisibility(View.VISIBLE);
				this.removeAccountLabel.setText(StringRes.remove_account_other);
			} else {
				if (Preferences.getPreferences(this).getAccounts().length > 1)
					this.switchAccountRow.setVisibility(View.VISIBLE);
				else
					this.switchAccountRow.setVisibility(View.GONE);
				this.removeAccountLabel.setText(StringRes.remove_account);
			}
		}
	}

	/**
	 * The calendar row exists only for addresses in the fixed mail domain; when the target is the
	 * current account the row is greyed and not clickable, otherwise a click runs initTimeFormat.
	 */
	private void refreshCalendarRow() {
		// 日历账户设置
		if (this.targetAccount != null && !TextUtils.isEmpty(this.targetAccount.getEmail())
				&& this.targetAccount.getEmail().contains("@mail.example")) {
			this.calendarLayout.setVisibility(View.VISIBLE);
			if (null != currentAccount && !TextUtils.isEmpty(currentAccount.getEmail())
					&& currentAccount.getEmail().equals(this.targetAccount.getEmail())) {
				this.calendarStatusText.setText(getResources().getText(StringRes.calendar_account_current));
				this.calendarStatusText.setTextColor(getResources().getColor(ColorRes.disabled_text));
				this.calendarLayout.setClickable(false);
			} else {
				this.calendarStatusText.setText(getResources().getText(StringRes.calendar_account_set));
				this.calendarStatusText.setTextColor(getResources().getColor(ColorRes.highlight_text));
				this.calendarLayout.setClickable(true);
			}
		} else {
			this.calendarLayout.setVisibility(View.GONE);
		}
	}

	private void refreshRecordRow() {
		// The record row is visible only when both accounts exist and their getEmail() values
		// match.
		if (currentAccount != null && targetAccount != null && currentAccount.getEmail().equals(this.targetAccount.getEmail()))
			this.recordLayout.setVisibility(View.VISIBLE);
		else
			this.recordLayout.setVisibility(View.GONE);
	}

	/**
	 * 刷新加速引擎选项
	 */
	private void refreshSpeedRow() {
		// Hidden at the start of each refresh and shown only if every later check passes, so a
		// refresh on Wi-Fi always leaves the row hidden.
		speedLayout.setVisibility(View.GONE);
		if (CommonUtils.isWifiConnected(activityContext))
			return;
		if (currentAccount == null || targetAccount == null
				|| !currentAccount.getEmail().equals(this.targetAccount.getEmail()))
			return;

		CalendarAccount calendarAccount = CalendarManager.getInstance().getActiveAccount();
		if (calendarAccount == null)
			return;

		// Switch info is read for the active calendar account; the row shows only when visible is
		// 1, and the box is checked only when turnOn is 1.
		QosAccountSwitchInfo.SwitchInfo info = QosSpeedupManager.loadAccountSwitchInfo(calendarAccount);
		if (info != null && info.visible == 1) {
			speedLayout.setVisibility(View.VISIBLE);
			speedCheckBox.setChecked(info.turnOn == 1 ? true : false);
			// The background follows the checked state so the switch image matches whatever state
			// was loaded.
			speedCheckBox.setBackgroundResource(speedCheckBox.isChecked() ? DrawableRes.switch_on : DrawableRes.switch_off);
		}
	}

	/**
	 * The value of getAutomaticCheckIntervalMinutes() is looked up in singleChoiceValues and its label is taken from
	 * singleChoiceLabels, so the two resource arrays are read as parallel. Index 0 shows its label
	 * alone; any other index gets the interval suffix appended. For example, a match at index 2
	 * shows label 2 followed by the suffix.
	 */
	private void refreshSingleChoiceText() {
		String autoCheckValue = String.valueOf(targetAccount.getAutomaticCheckIntervalMinutes());
		int index = indexOf(singleChoiceValues, autoCheckValue);
		String autoCheckText = singleChoiceLabels[index];
		if (index == 0) {
			singleChoiceValue.setText(autoCheckText);
		} else {
			singleChoiceValue.setText(
					autoCheckText + getResources().getString(StringRes.interval_suffix));
		}
	}

	/**
	 * 重新加载账户信息
	 */
	private void reloadAccount() {
		// currentAccount must be reread before the four refreshers because each one compares it
		// against targetAccount.
		currentAccount = AccountUtils.getCurrentAccount(MenuMoreActivity.this);
		refreshAccountViews();
		refreshCalendarRow();
		refreshRecordRow();
		refreshSpeedRow();
	}

	/**
	 * Removes pendingAccount and returns the value of getEmail() read at the start. Store, contact and
	 * business cleanup share one try block whose exceptions are dropped, so the account is still
	 * removed from the controller and preferences if any of those steps throws. The method always
	 * ends in finish(), so the screen closes on every path.
	 */
	private String deleteAccount() {
		AppStatistic.trackEvent(activityContext, "DeleteAccount");
		Account account = pendingAccount;
		String email = account.getEmail();
		try {
			// Push binding is dropped before the local store is deleted.
			PushManager.getInstance(this).unbindAccount(account);
			if (account != null)
				PushNotifier.getInstance(this).clearPushCache(account.getAccountNumber());
			account.getLocalStore().delete(); // 删 db
			MailContactDatabase mailContactDatabase = new MailContactDatabase(
					getApplicationContext(), email); // 删除通讯录表
			mailContactDatabase.hasAccountData();
			BusinessStore businessStore = new BusinessStore(getApplicationContext(), account); // 删除业务营销表
			businessStore.hasBusinessVos();
		} catch (Exception e) {

		}
		// The transfer manager is released only when its key matches the removed account's getEmail(), so
		// a transfer bound to another account keeps running.
		String sTransferManagerAccount = TransferManagerHolder.getInstance().getAccountKey();
		if (sTransferManagerAccount != null)
			if (sTransferManagerAccount.equals(account.getEmail())) {
				TransferManagerHolder.getInstance().release();
			}

		// The controller is told about the cancel before the account leaves Preferences.
		MessagingController.getInstance(this.getApplication()).notifyAccountCancel(this, account);
		Preferences.getPreferences(this).deleteAccount(account);

		// The application's active account is cleared only when it was the removed one.
		String active189AccountUuid = ((Mail189App) getApplication()).getActiveAccountUuid();
		if (active189AccountUuid != null && active189AccountUuid.equals(account.getUuid())) {
			((Mail189App) getApplication()).setActiveAccount(null);
		}

		// Runs after deleteAccount, so it sees the account list without the removed account.
		K9.setServicesEnabled(this);
		Account[] accns = Preferences.getPreferences(this).getAccounts();

		// The remaining accounts are read after deletion and passed along; clearAccountCache runs
		// for the removed account only when switchAccount returns true.
		if (CalendarManager.getInstance().switchAccount(account, accns))
			clearAccountCache(account);
		// For addresses in the fixed domain, each stored query time is reset to 0 only when it is
		// positive, and a MailAccount gets an empty EcloudUserInfo saved in place of its stored
		// one.
		if (email.contains("@mail.example")) {
			if (AccountGradeTask.getLastQueryTime(email) > 0) {
				AccountGradeTask.saveLastQueryTime(0L, email);
				AccountGradeTask.setChangeFlag(false, email);
			}
			// 清除账户查询时间
			if (ChinaTelecomAccountTask.getLastTime(email) > 0) {
				ChinaTelecomAccountTask.setLastTime(0, email);
			}
			if (EcloudUserInfoTask.getLastQueryTime(account.getUuid()) > 0) {
				EcloudUserInfoTask.saveLastQueryTime(0L, account.getUuid());
			}
			if (account instanceof MailAccount) {
				((MailAccount) account)
						.saveEcloudUserInfo(Preferences.getPreferences(this), new EcloudUserInfo());
			}
		}

		// 清除当前账户
		if (!TextUtils.isEmpty(Mail189App.defaultSenderUuid)) {
			if (Mail189App.defaultSenderUuid.equals(account.getUuid())) {
				Mail189App.defaultSenderUuid = "";
				Account defAccount = Preferences.getPreferences(activityContext).getDefaultAccount();
				if (defAccount != null)
					Mail189App.defaultSenderUuid = defAccount.getUuid();
				SharedPreferences.Editor editor =
						Preferences.getPreferences(activityContext).getPreferences().edit();
				Mail189App.savePreferences(editor);
			}
		}

		AccountUtils.clearSession(email);

		// The showActionDialogFor calls in this class always pass targetAccount, so targetAccount
		// and pendingAccount are the same account here. With no accounts left, the gesture
		// password is cleared and the guide opens; otherwise the default account opens.
		if (fromSettingFlag) {
			SharedPreferences sharedPreferences = Preferences.getPreferences(this).getPreferences();
			String currentAcountUUID = Mail189App.getCurrentAccountUuid(sharedPreferences);
			if (!TextUtils.isEmpty(targetAccount.getUuid())) {
				if (targetAccount.getUuid().equals(currentAcountUUID)) {
					Mail189App.saveCurrentAccount("", sharedPreferences.edit());
				}
			}
			Account[] accounts = Preferences.getPreferences(this).getAccounts();
			if (accounts == null || accounts.length <= 0) {
				GesturePasswordStore.clearPassword(this);
				MailAccountGuideActivity.start(this);
			} else {
				selectedAccount = Preferences.getPreferences(this).getDefaultAccount();
				openAccount(selectedAccount);
			}
		} else {
			// In the non-setting mode, a local broadcast carries the removed UUID under
			// account_uuid instead of navigating.
			Intent i = new Intent("account_delete_action");
			i.putExtra("account_uuid", targetAccount.getUuid());
			LocalBroadcastManager.getInstance(this).sendBroadcast(i);
		}

		CalendarReminder.refresh();
		finish();
		return email;
	}

	@Override
	public void onBackPressed() {
		// In email mode targetAccount can still be null here, and saveAccountSettings dereferences
		// it.
		if (targetAccount != null) {
			saveAccountSettings();
		}
		super.onBackPressed();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any OK result refreshes the interval label, whatever the request code, so the value
		// chosen on the single-choice screen shows at once.
		if (resultCode == Activity.RESULT_OK) {
			refreshSingleChoiceText();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the field is ready for anything that runs during creation.
		activityContext = this;
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.activity_menu_more);
		Mail189App app = (Mail189App) getApplication();
		if (null != app) {
			app.setAppSuspended(false);
		}
		accountUuid = getIntent().getStringExtra(EXTRA_ACCOUNT);
		accountEmail = getIntent().getStringExtra(EXTRA_EMAIL);
		fromSettingFlag = getIntent().getBooleanExtra(EXTRA_FROM_SETTING, false);
		fromPushFlag = getIntent().getBooleanExtra(EXTRA_FROM_PUSH, false);

		// Null when the UUID is missing or unknown; the email branch below covers that case.
		targetAccount = Preferences.getPreferences(this).getAccount(accountUuid);

		accountLayout = (LinearLayout) findViewById(IdRes.account_layout);
		emptyLayout = (LinearLayout) findViewById(IdRes.empty_layout);
		// These three layouts must be found before updateLayoutVisibility runs below, because it
		// changes all three.
		closeAccountLayout = (LinearLayout) findViewById(IdRes.close_account_layout);

		// With no account for the UUID and no email given, there is nothing to show and the screen
		// closes. An email alone keeps it open so onResume can match an account by getEmail().
		if (targetAccount == null) {
			if (TextUtils.isEmpty(accountEmail)) {
				finish();
				return;
			} else {
				// Any nonzero status shows accountLayout and hides emptyLayout; it also hides
				// closeAccountLayout when there is no current account.
				updateLayoutVisibility(-1);
			}
		}
		enableEmailLayout = (LinearLayout) findViewById(IdRes.enable_email_layout);
		enableEmailLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppStatistic.trackEvent(MenuMoreActivity.this, "EnableEmailAccount");
				// Only the first argument of openLoginChild differs between addresses in the fixed
				// domain and other addresses; 6 is passed in both cases.
				if (accountEmail.endsWith("@mail.example")) {
					MailSetCustomActivity.openLoginChild(MenuMoreActivity.this, 0, 6, accountEmail);
				} else {
					MailSetCustomActivity.openLoginChild(MenuMoreActivity.this, 7, 6, accountEmail);
				}
			}
		});
		// Shows a blocking dialog and looks up related mail for accountEmail. A code of 0 enables
		// the account and closes the screen; any other code only shows a failure toast and leaves
		// the screen open.
		closeAccountLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 关掉本地邮箱
				progressDialog = DialogUtils.showBlockingLoadingDialog(
						MenuMoreActivity.this,
						MenuMoreActivity.this.getString(StringRes.loading_text));
				progressDialog.show();
				RelatedEmailLoader.getInstance(MenuMoreActivity.this).fetchByEmail(
						accountEmail, new RelatedEmailLoader.RelatedEmailCallback() {
							@Override
							public void onRelatedLoaded(int rspCode,
							                            ArrayList<LoginGuideInfo> relatedAccountList) {
								if ((null != progressDialog) && progressDialog.isShowing()) {
									progressDialog.dismiss();
								}
								if (0 == rspCode) {
									CommonUtils.showShortToast(
											MenuMoreActivity.this,
											getResources().getString(StringRes.close_success));
									AccountUtils.enableAccount(
											MenuMoreActivity.this,
											accountEmail);
									finish();
								} else {
									CommonUtils.showShortToast(
											MenuMoreActivity.this,
											getResources().getString(StringRes.close_failed));
								}
							}
						});
			}
		});
		// Only a push launch for an account with isOperatorAccountConfirmed() set jumps straight into the SMS remind
		// settings.
		if (targetAccount != null && fromPushFlag && targetAccount.isOperatorAccountConfirmed()) {
			SMSRemindSettingActivity.open(this, targetAccount);
		}
		actionBar = (NavigationActionBar) findViewById(IdRes.navigation_action_bar);
		// In edit mode, tapping the title acts as back, so onBackPressed saves the settings.
		actionBar.setEditMode(true);
		actionBar.getEditTitleView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// The raw address is shown until onResume sets the normalized address of the matched
		// account.
		if (!TextUtils.isEmpty(accountEmail)) {
			actionBar.setTitle(accountEmail);
		}

		// This statistic reads the separate key extra_from_push, not from_push.
		if (getIntent().getBooleanExtra("extra_from_push", false)) {
			AppStatistic.trackEvent(K9.app, "PushClick");
		}

		// Created once here; onResume configures it for the target and onDestroy stops it.
		avatarLoader = new AvatarLoader2();

		receivingConfRow = findViewById(IdRes.receiving_conf_row);
		receivingConfRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Request code 0; onActivityResult refreshes the interval label on any OK result.
				ReceivingconfSettingActivity.start(MenuMoreActivity.this, targetAccount, 0);
			}
		});

		smsRemindRow = findViewById(IdRes.sms_remind_row);
		smsRemindRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SMSRemindSettingActivity.open(MenuMoreActivity.this, targetAccount);
			}
		});

		checkFetchRow = findViewById(IdRes.check_fetch_row);
		checkFetchRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MailCheckAndFetchSetting.start(MenuMoreActivity.this, targetAccount);
			}
		});

		// Both arrays are loaded before onResume, whose reloadAccount reads them through
		// refreshSingleChoiceText.
		singleChoiceLabels =
				getApplicationContext().getResources().getStringArray(ArrayIds.single_choice_labels);
		singleChoiceValues =
				getApplicationContext().getResources().getStringArray(ArrayIds.single_choice_values);
		singleChoiceRow = findViewById(IdRes.single_choice_row);
		singleChoiceValue = (TextView) findViewById(IdRes.single_choice_value);
		singleChoiceRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Request code 1; the value chosen there is shown again through onActivityResult.
				SettingSinglechoiceListActivity.start(MenuMoreActivity.this, targetAccount, 1);
			}
		});

		customSettingRow = findViewById(IdRes.custom_setting_row);
		customSettingRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MailSetCustomActivity.openAccount(MenuMoreActivity.this, targetAccount.getUuid(), true);
			}
		});

		// 头像
		avatarRow = findViewById(IdRes.avatar_row);
		avatarImage = (ImageView) findViewById(IdRes.avatar_image);
		avatarRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The avatar chooser opens only from onPass, once the storage permission has been
				// granted.
				MenuMoreActivity.this.requestPermissionsWithCallback(
						new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 0,
						new PermissionResultHandler() {
							@Override
							public void onPass() {
								Mail189App.cloudManager.record(targetAccount, "setting");
								AppStatistic.trackEvent(MenuMoreActivity.this.getApplicationContext(), "Account");
								Intent avatarIntent = new Intent(MenuMoreActivity.this, MailSetCustomerAvatarChooseActivity.class);
								avatarIntent.putExtra("account_uuid", targetAccount.getUuid());
								MenuMoreActivity.this.startActivity(avatarIntent);
							}
						});
			}
		});

		// 邮箱名称(发件人名字)
		senderNameRow = findViewById(IdRes.sender_name_row);
		senderNameValue = (TextView) findViewById(IdRes.sender_name_value);
		senderNameRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Mail189App.cloudManager.record(targetAccount, "setting");
				SenderNameActivity.open(MenuMoreActivity.this, targetAccount.getUuid(), true);
			}
		});

		// 个人资料
		personalInfoRow = findViewById(IdRes.personal_info_row);
		personalInfoRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppStatistic.trackEvent(MenuMoreActivity.this, "SettingPersonalInformation");
				PersonalInfoActivity.start(activityContext, targetAccount.getUuid());
			}
		});

		/*
		 * 加速引擎
		 */
		speedLayout = (LinearLayout) findViewById(IdRes.speed_layout);
		speedCheckBox = (CheckBox) findViewById(IdRes.speed_checkbox);
		// The change listener only keeps the switch image in step with the state; the click
		// listener below saves the state.
		speedCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				speedCheckBox.setBackgroundResource(
						isChecked ? DrawableRes.switch_on : DrawableRes.switch_off);
			}
		});

		speedCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The box has already toggled when onClick runs, so this is the new state. The row
				// is shown only when refreshSpeedRow found an active calendar account, which
				// getActiveAccount is assumed to return here.
				boolean checked = speedCheckBox.isChecked();
				QosSpeedupManager.saveAccountTurnOn(checked);

				CalendarAccount account = CalendarManager.getInstance().getActiveAccount();
				CalendarSyncManager status = account.getStatus();
				// Turning on calls isQosReady and ignores its result; turning off calls stopQos.
				if (checked) {
					status.isQosReady();
					AppStatistic.trackEvent(activityContext, "OpenTheSpeedway");
				} else {
					status.stopQos();
					AppStatistic.trackEvent(activityContext, "CloseTheSpeedway");
				}
			}
		});

		// 日历账户设置
		calendarLayout = (LinearLayout) findViewById(IdRes.calendar_layout);
		calendarLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppStatistic.trackEvent(MenuMoreActivity.this, "CalendarAccount");
				// Asks for confirmation before making the target the calendar account.
				initTimeFormat();
			}
		});
		calendarStatusText = (TextView) findViewById(IdRes.calendar_status_text);

		// 空间消息记录
		recordLayout = (LinearLayout) findViewById(IdRes.record_layout);

		// 密码重置
		passwordRow = findViewById(IdRes.password_row);
		passwordRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppStatistic.trackEvent(activityContext, "RetrievePassword");
				// 找回密码
				WebPageActivity.start(MenuMoreActivity.this,
						"https://account.mail.example/wap/findPwd.do?appKey=APP_KEY&hideTop=true ",
						true);
			}
		});

		// 收发记录
		receivingRecordRow = findViewById(IdRes.receiving_record_row);
		receivingRecordRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppStatistic.trackEvent(activityContext, "eceivingrecord");
				MessageHistoryActivity.start(activityContext, targetAccount);
			}
		});

		switchAccountRow = findViewById(IdRes.switch_account_row);
		switchAccountRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Confirming this dialog deletes the account and adds its address to the disabled
				// list.
				showActionDialogFor(targetAccount, DIALOG_REMOVE_ACCOUNTS);
			}
		});

		// 移除账户
		removeAccountRow = findViewById(IdRes.remove_account_row);
		removeAccountRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With a current account and more than one account, the two-step dialog checks
				// related mail first; otherwise the single confirmation for the last account is
				// used.
				if (currentAccount != null && allAccounts.length > 1) {
					showActionDialogFor(targetAccount, DIALOG_REMOVE_ACCOUNTS_2);
				} else {
					showActionDialogFor(targetAccount, DIALOG_REMOVE_ACCOUNTS_3);
				}
			}
		});
		removeAccountLabel = (TextView) findViewById(IdRes.remove_account_label);

		// 退出账户
		exitAccountRow = findViewById(IdRes.exit_account_row);
		exitAccountRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showActionDialogFor(targetAccount, DIALOG_LOG_OUT);
			}
		});

		agencyRow = findViewById(IdRes.agency_row);
		TextView tvAgencyManagment = (TextView) findViewById(IdRes.agency_management_text);
		agencyRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Does nothing when there is no network; checkNetworkAndNotify is also expected to
				// tell the user.
				if (!CommonUtils.checkNetworkAndNotify(MenuMoreActivity.this))
					return;
				Intent intent = new Intent(MenuMoreActivity.this, MailSetAgencyManagmentActivity.class);
				intent.putExtra("account", targetAccount.getUuid());
				intent.putExtra("start_list", true);
				startActivity(intent);
			}
		});

	}

	@Override
	protected void onDestroy() {
		// The loader is stopped and dropped so later callbacks find nothing to update; a dialog
		// still showing is dismissed before the window goes away.
		if (null != avatarLoader) {
			avatarLoader.stop();
			avatarLoader = null;
		}
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The list is reread on every resume, so accounts added or removed on other screens are
		// picked up.
		allAccounts = Preferences.getPreferences(this).getAccounts();
		// In email mode the first account whose getEmail() equals accountEmail becomes the target.
		if (!TextUtils.isEmpty(accountEmail)) {
			for (Account account : allAccounts) {
				if (account.getEmail().equals(accountEmail)) {
					// The first account whose address matches becomes the target; status 0 hides
					// accountLayout and shows emptyLayout.
					updateLayoutVisibility(0);
					targetAccount = account;
					break;
				}
			}
		}
		// In email mode with no match, the rows are left as they are.
		if (null == targetAccount) {
			return;
		}
		actionBar.setTitle(CommonUtils.normalizeAddress(targetAccount.getEmail(), true));
		reloadAccount();
		updateLayoutVisibility(0);

		// 是否开启短信提醒
		if (targetAccount.isOperatorAccountConfirmed()) {
			this.smsRemindRow.setVisibility(View.VISIBLE);
		} else {
			this.smsRemindRow.setVisibility(View.GONE);
		}
		// The cast assumes every target is a MailAccount; an enabled mailbox hides the
		// check-interval row.
		if (((MailAccount) targetAccount).isMailBoxEnabled()) {
			singleChoiceRow.setVisibility(View.GONE);
		} else {
			singleChoiceRow.setVisibility(View.VISIBLE);
		}
		// Password, record and receiving-setting rows are shown only for addresses in the fixed
		// domain.
		if (!TextUtils.isEmpty(targetAccount.getEmail())
				&& targetAccount.getEmail().contains("@mail.example")) {
			// 显示三个设置选项
			passwordRow.setVisibility(View.VISIBLE);
			receivingRecordRow.setVisibility(View.VISIBLE);
			receivingConfRow.setVisibility(View.VISIBLE);
		} else {
			passwordRow.setVisibility(View.GONE);
			receivingRecordRow.setVisibility(View.GONE);
			receivingConfRow.setVisibility(View.GONE);
		}

		String email = this.targetAccount.getEmail();
		// The address returned here is the key for the cache lookup, the default icon and the
		// avatar request.
		String range = CommonUtils.ensure189Address(this, email);

		// Addresses in the fixed domain use the avatar cache. A cached bitmap is shown rounded at
		// 50 dp; a cache entry without a bitmap shows the default icon and requests nothing; no
		// entry shows the default icon and calls requestAvatar.
		if (email.contains("@mail.example")) {
			String senderName = CommonUtils.getAccountUserName(targetAccount);
			try {
				avatarLoader.configure(targetAccount.getEmail(),
						senderName,
						((Mail189App) K9.app).getTaskExecutor());
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (null != avatarLoader) {
				avatarLoader.setListener(new AvatarLoader2.AvatarListener() {
					@Override
					public void onAvatarLoaded(String email, final Bitmap bitmap) {
						if (bitmap != null) {
							// The loader may call back off the main thread, so the bitmap is set
							// through runOnUiThread.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (MenuMoreActivity.this.avatarImage != null) {
										Bitmap bmp =
												AvatarUtils.toRoundedBitmap(bitmap,
														CommonUtils.dpToPx(MenuMoreActivity.this,
																50));
										avatarImage.setImageBitmap(bmp);
									}
								}
							});
						}
					}

					@Override
					public void onFinished() {
					}

					@Override
					public void onAvatarFailed(String email, Throwable e) {
					}
				});
				AvatarUtils.CachedAvatar cachedAvatar =
						AvatarUtils.loadAvatar(this, range);
				if (cachedAvatar != null && cachedAvatar.bitmap != null) {
					Bitmap avatar = cachedAvatar.bitmap;
					Bitmap bmp =
							AvatarUtils.toRoundedBitmap(avatar,
									CommonUtils.dpToPx(this, 50));
					avatarImage.setImageBitmap(bmp);
				} else if (cachedAvatar != null) {
					Bitmap avatar =
							BitmapFactory.decodeResource(getResources(),
									AvatarUtils.getIconForEmail(range));
					Bitmap bmp =
							AvatarUtils.toRoundedBitmap(avatar,
									CommonUtils.dpToPx(this, 50));
					avatarImage.setImageBitmap(bmp);
				} else {
					Bitmap avatar = BitmapFactory.decodeResource(getResources(),
							AvatarUtils.getIconForEmail(range));
					Bitmap bmp =
							AvatarUtils.toRoundedBitmap(avatar,
									CommonUtils.dpToPx(this, 50));
					avatarImage.setImageBitmap(bmp);
					avatarLoader.requestAvatar(range);
				}
			} else {
				Bitmap avatar = BitmapFactory.decodeResource(getResources(),
						AvatarUtils.getIconForEmail(range));
				Bitmap bmp = AvatarUtils.toRoundedBitmap(avatar,
						CommonUtils.dpToPx(this, 50));
				avatarImage.setImageBitmap(bmp);
			}
		} else {
			// 从SD卡获取自定义的头像
			File avatarFile =
					new File(AppStorage.getAvatarDir(), HashUtils.md5Hex(targetAccount.getEmail(), "UTF-8"));
			if (avatarFile.exists() && avatarFile.length() > 0) {
				Bitmap avatar = BitmapFactory.decodeFile(avatarFile.getPath());
				if (avatar != null) {
					Bitmap bmp = AvatarUtils.toRoundedBitmap(avatar,
							CommonUtils.dpToPx(this, 50));
					avatarImage.setImageBitmap(bmp);
				} else {
					Bitmap defAvatar = BitmapFactory.decodeResource(getResources(),
							AvatarUtils.getIconForEmail(range));
					Bitmap bmp = AvatarUtils.toRoundedBitmap(defAvatar,
							CommonUtils.dpToPx(this, 50));
					avatarImage.setImageBitmap(bmp);
				}

			} else {
				Bitmap defAvatar = BitmapFactory.decodeResource(getResources(),
						AvatarUtils.getIconForEmail(range));
				Bitmap bmp = AvatarUtils.toRoundedBitmap(defAvatar,
						CommonUtils.dpToPx(this, 50));
				avatarImage.setImageBitmap(bmp);
			}
		}
		// The name is set again because screens opened from here can change it before the next
		// resume.
		senderNameValue.setText(targetAccount.getName() == null ? ""
				: targetAccount.getName().trim());
	}

	/**
	 * Application-level preferences are written first, then the target account saves itself into
	 * the same Preferences.
	 */
	private void saveAccountSettings() {
		SharedPreferences.Editor editor = Preferences.getPreferences(this).getPreferences().edit();
		Mail189App.savePreferences(editor);

		Account saveAccount = targetAccount;
		saveAccount.save(Preferences.getPreferences(this));
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * The confirmation text depends on fingerprint support. Confirming makes targetAccount the
	 * calendar account, clears cache for the account that was current, stamps the window start
	 * with the current time and refreshes the rows.
	 */
	public void initTimeFormat() {
		DialogUtils.showConfirmDialog(this,
				this.getResources().getString(StringRes.calendar_account_title),
				EAccountHelper.isFingerprintSupported(this) ?
						this.getResources().getString(StringRes.calendar_account_message_fingerprint) :
						this.getResources().getString(StringRes.calendar_account_message),
				this.getResources().getString(StringRes.ok),
				this.getResources().getString(StringRes.cancel),
				new DialogUtils.ConfirmCallback() {
					@Override
					public void yesClicked(TextView titleTV, Dialog dialog) {
						AppStatistic.trackEvent(MenuMoreActivity.this, "ClickMainAccount");
						// Read before the calendar account changes, so clearAccountCache gets the
						// account that was current before the change.
						Account account = AccountUtils.getCurrentAccount(MenuMoreActivity.this);
						CalendarAccountFactory factory =
								new CalendarAccountFactory(targetAccount);
						CalendarManager manager = CalendarManager.getInstance();
						// A CalendarException is dropped, and the steps after the try still run.
						try {
							manager.addAccount(factory.createCalendarAccount());
							Intent intent = new Intent("com.calendaraccount.modify");
							LocalBroadcastManager.getInstance(MenuMoreActivity.this)
									.sendBroadcast(intent);
						} catch (CalendarException e) {
						}
						clearAccountCache(account);
						dialog.dismiss();
						// getActiveAccount is dereferenced right away, so this path relies on an
						// active calendar account existing once addAccount has run.
						CalendarManager.getInstance().getActiveAccount()
								.setWindowFromTime(System.currentTimeMillis());
						CalendarManager.getInstance().getActiveAccount().save();
						reloadAccount();
					}

					@Override
					public void cancelClicked(TextView titleTV) {
					}
				});
	}

	/**
	 * Status 0 shows the empty layout; any other value shows the account layout and hides the
	 * close option when no current account exists.
	 */
	private void updateLayoutVisibility(int status) {
		if (status == 0) {
			accountLayout.setVisibility(View.GONE);
			emptyLayout.setVisibility(View.VISIBLE);
		} else {
			accountLayout.setVisibility(View.VISIBLE);
			emptyLayout.setVisibility(View.GONE);
			if (AccountUtils.getCurrentAccount(this) == null) {
				closeAccountLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Linear scan with equals. For example, values {"0","15","30"} with "15" give 1; a value not
	 * present gives -1.
	 */
	public static int indexOf(String[] array, String s) {
		for (int i = 0, len = array.length; i < len; i++) {
			if (array[i].equals(s)) {
				return i;
			}
		}
		return -1;
	}

	private void showActionDialogFor(Account account, final int dialog) {
		// Every dialog callback reads pendingAccount, so it is stored before the dialog opens.
		pendingAccount = account;
		showActionDialog(dialog);
	}

	/**
	 * Each case opens one dialog and returns; a value with no case does nothing.
	 */
	private void showActionDialog(final int dialog) {
		switch (dialog) {
			case DIALOG_REMOVE_ACCOUNT: {
				DialogUtils.showCharSequenceConfirmDialog(this,
						getString(StringRes.clear_account_title),
						getString(StringRes.clear_account_message, pendingAccount.getDescription()),
						getString(StringRes.ok),
						getString(StringRes.cancel),
						new DialogUtils.ConfirmCallback() {
							@Override
							public void yesClicked(TextView titleTV, Dialog dialog) {
								// Only clears the account's messages through the controller; the
								// account itself is kept.
								MessagingController
										.getInstance(getApplication())
										.clear(pendingAccount, null);
								dialog.dismiss();
							}

							@Override
							public void cancelClicked(TextView titleTV) {
							}
						});
				return;
			}
			case DIALOG_DELETE_ACCOUNT: {
				DialogUtils.showCharSequenceConfirmDialog(this,
						getString(StringRes.recreate_account_title),
						getString(StringRes.recreate_account_message, pendingAccount.getDescription()),
						getString(StringRes.ok),
						getString(StringRes.cancel),
						new DialogUtils.ConfirmCallback() {
							@Override
							public void yesClicked(TextView titleTV, Dialog dialog) {
								Account account = pendingAccount;
								MessagingController.getInstance(getApplication())
										.recreate(account, null);
								dialog.dismiss();
							}

							@Override
							public void cancelClicked(TextView titleTV) {
							}
						});
				return;
			}
			// The logout message names the current account only when that account has isFingerprintLoginEnabled() set and
			// matches the pending account by getEmail().
			case DIALOG_LOG_OUT: {
				AppStatistic.trackEvent(this, "ExitEmailAccount");
				Account currentAccount = AccountUtils.getCurrentAccount(this);
				int msgId = StringRes.logout_message;
				if (currentAccount != null
						&& currentAccount.isFingerprintLoginEnabled()
						&&
						pendingAccount.getEmail().equals(currentAccount.getEmail())) {
					msgId = StringRes.logout_current_message;
				}
				DialogUtils.showCharSequenceConfirmDialog(
						this,
						getString(StringRes.logout_title),
						getString(msgId, pendingAccount.getDescription()),
						getString(StringRes.ok),
						getString(StringRes.cancel),
						new DialogUtils.ConfirmCallback() {
							@Override
							public void yesClicked(TextView titleTV, Dialog dialog) {
								// The dialog is closed before deleteAccount, which finishes the
								// activity.
								dialog.dismiss();
								deleteAccount();
							}

							@Override
							public void cancelClicked(TextView titleTV) {
							}
						});

				return;
			}
			// Each account's cleanup sits in its own try, so one failure does not stop the loop;
			// controller notice and preference removal run for every account. Afterwards the
			// active account is cleared, the transfer manager is released whatever account it
			// held, and the screen closes.
			case DIALOG_REMOVE_ALL_ACCOUNTS: {
				DialogUtils.showCharSequenceConfirmDialog(this,
						getString(StringRes.logout_title),
						getString(StringRes.remove_all_accounts_message),
						getString(StringRes.ok),
						getString(StringRes.cancel),
						new DialogUtils.ConfirmCallback() {
							@Override
							public void yesClicked(TextView titleTV, Dialog dialog) {
								for (Account account : Preferences.getPreferences(MenuMoreActivity.this)
										.getAccounts()) {
									try {
										String email = account.getEmail();
										CommonUtils.clearAccountData(MenuMoreActivity.this, email);
										PushManager.getInstance(MenuMoreActivity.this)
												.unbindAccount(account);
										AccountUtils.clearSession(email);
										account.getLocalStore().delete();
										MailContactDatabase mailContactDatabase = new MailContactDatabase(getApplicationContext(), account.getEmail());
										mailContactDatabase.hasAccountData();
									} catch (Exception e) {

									}
									MessagingController
											.getInstance(getApplication())
											.notifyAccountCancel(MenuMoreActivity.this, account);
									Preferences.getPreferences(MenuMoreActivity.this).deleteAccount(account);
									K9.setServicesEnabled(MenuMoreActivity.this);
								}
								((Mail189App) getApplication()).setActiveAccount(null);
								accountsRemoved = true;
								TransferManagerHolder.getInstance().release();
								dialog.dismiss();
								finish();
							}

							@Override
							public void cancelClicked(TextView titleTV) {
							}
						});
				return;
			}
			case DIALOG_REMOVE_ACCOUNTS: {
				DialogUtils.showColorButtonDialog(this,
						getString(StringRes.prompt_title),
						getResources().getColor(ColorRes.highlight_text),
						getString(StringRes.disable_account_message),
						getString(StringRes.disable_account_confirm),
						getString(StringRes.cancel),
						getResources().getColor(ColorRes.dialog_button_text),
						getResources().getColor(ColorRes.dialog_confirm_text),
						true,
						new DialogUtils.ConfirmCallback() {
							@Override
							public void yesClicked(TextView titleTV, Dialog dialog) {
								dialog.dismiss();
								// The returned address is appended to the stored disabled list
								// only when it is non-empty.
								String email = deleteAccount();
								if (!TextUtils.isEmpty(email)) {
									AppStatistic.trackEvent(MenuMoreActivity.this,
											"DisableEmailAccount");
									// 存入屏蔽账户
									ArrayList<String> list =
											AccountUtils
													.getDisabledAccounts(MenuMoreActivity.this);
									list.add(email);
									AccountUtils.saveDisabledAccounts(
											MenuMoreActivity.this, list);
								}
							}

							@Override
							public void cancelClicked(TextView titleTV) {
							}
						});
				return;
			}
			case DIALOG_REMOVE_ACCOUNTS_2: {
				int first = StringRes.remove_account_message;
				int second = StringRes.remove_account_confirm;
				// The current-account wording is used only when pendingAccount's address equals
				// the current account's.
				if (currentAccount != null && currentAccount.getEmail().equals(pendingAccount.getEmail())) {
					first = StringRes.remove_current_account_message;
					second = StringRes.remove_current_account_confirm;
				}
				DialogUtils.ConfirmCallback confirmCallback =
						new DialogUtils.ConfirmCallback() {
							@Override
							public void yesClicked(TextView titleTV, Dialog dialog) {
								dialog.dismiss();
								progressDialog =
										DialogUtils.showBlockingLoadingDialog(
												MenuMoreActivity.this,
												MenuMoreActivity.this
														.getString(
																StringRes.loading_text));
								progressDialog.show();
								AppStatistic.trackEvent(MenuMoreActivity.this,
										"ExitEmailAccount");
								// A code of 0 deletes at once; any other code offers the retry
								// dialog, but not once the activity is finishing.
								RelatedEmailLoader.getInstance(MenuMoreActivity.this)
										.fetchByEmail(pendingAccount.getEmail(),
												new RelatedEmailLoader.RelatedEmailCallback() {
													@Override
													public void onRelatedLoaded(int rspCode,
													                            ArrayList<LoginGuideInfo> relatedAccountList) {
														if ((progressDialog != null)
																&&
																progressDialog
																		.isShowing()) {
															progressDialog.dismiss();
														}
														if (0 == rspCode) {
															deleteAccount();
														} else {
															if (!isFinishing()) {
																showActionDialog(
																		DIALOG_REMOVE_ACCOUNTS_2_RETRY);
															}
														}
													}
												});
							}

							@Override
							public void cancelClicked(TextView titleTV) {
							}
						};
				DialogUtils.showColorButtonDialog(
						this,
						getString(StringRes.prompt_title),
						getResources().getColor(ColorRes.highlight_text),
						getString(first),
						getString(second),
						getString(StringRes.not_now),
						getResources().getColor(ColorRes.dialog_button_text),
						getResources().getColor(ColorRes.dialog_confirm_text),
						true,
						confirmCallback);
				return;
			}
			case DIALOG_REMOVE_ACCOUNTS_2_RETRY: {
				DialogUtils.ConfirmCallback confirmCallback2 =
						new DialogUtils.ConfirmCallback() {
							// The remove-only button deletes without any lookup.
							@Override
							public void yesClicked(TextView titleTV, Dialog dialog) {
								dialog.dismiss();
								deleteAccount();
							}

							@Override
							public void cancelClicked(TextView titleTV) {
								// The close-and-remove button reuses a loading dialog left from
								// the earlier step, or creates one.
								if (progressDialog == null) {
									progressDialog =
											DialogUtils.showBlockingLoadingDialog(
													MenuMoreActivity.this,
													MenuMoreActivity.this
															.getString(StringRes.loading_text));
								}
								progressDialog.show();
								RelatedEmailLoader.getInstance(
										MenuMoreActivity.this).fetchByEmail(
										pendingAccount.getEmail(),
										new RelatedEmailLoader.RelatedEmailCallback() {
									@Override
									public void onRelatedLoaded(int rspCode,
									                            ArrayList<LoginGuideInfo> relatedAccountList) {
										if ((progressDialog != null)
												&&
												progressDialog.isShowing()) {
											progressDialog.dismiss();
										}
										// The account is deleted whatever the code; the code only
										// chooses the success or failure toast.
										deleteAccount();
										if (0 == rspCode) {
											CommonUtils
													.showShortToast(
															MenuMoreActivity.this,
															getResources()
																	.getString(StringRes.close_success));
										} else {
											CommonUtils
													.showShortToast(
															MenuMoreActivity.this,
															getResources()
																	.getString(StringRes.close_failed));
										}
									}
								});
							}
						};
				DialogUtils.showColorButtonDialog(this,
						getString(StringRes.close_mailbox_title),
						getResources().getColor(ColorRes.highlight_text),
						getString(StringRes.close_mailbox_message),
						getString(StringRes.remove_only),
						getString(StringRes.close_and_remove),
						getResources().getColor(ColorRes.dialog_button_text),
						getResources().getColor(ColorRes.dialog_warning_text), true,
						confirmCallback2);
				return;
			}
			case DIALOG_REMOVE_ACCOUNTS_3: {
				DialogUtils.showColorButtonDialog(
						this,
						getString(StringRes.prompt_title),
						getResources().getColor(ColorRes.highlight_text),
						getString(StringRes.remove_last_account_message),
						getString(StringRes.remove_account),
						getString(StringRes.not_now),
						getResources().getColor(ColorRes.dialog_button_text),
						getResources().getColor(ColorRes.dialog_confirm_text),
						true,
						new DialogUtils.ConfirmCallback() {
							@Override
							public void yesClicked(TextView titleTV, Dialog dialog) {
								dialog.dismiss();
								// Removing the last account goes straight to deleteAccount, where
								// fromSettingFlag decides what opens next.
								deleteAccount();
							}

							@Override
							public void cancelClicked(TextView titleTV) {
							}
						});
				return;
			}
		}
	}

	private void clearAccountCache(Account account) {
		// Remote steps run only with an active connection: for an account with fingerprint login
		// and an openId, the fingerprint is closed only if the registration query returns 0, and
		// related mail is fetched for the other account UUIDs when there are any.
		if (CommonUtils
				.getActiveConnectedNetwork(MenuMoreActivity.this) != null) {
			if ((account != null) &&
					account.isFingerprintLoginEnabled() &&
					!TextUtils.isEmpty(account
							.getOpenId())) {
				EAccountHelper.queryRegStatus(this, account.getOpenId(),
						new EAccountHelper.ResultCallback() {
					@Override
					public void onResult(int rspCode) {
						if (0 == rspCode) {
							EAccountHelper.closeFingerprint(MenuMoreActivity.this,
									account.getOpenId(),
									new EAccountHelper.ResultCallback() {
										@Override
										public void onResult(int rspCode) {
										}
									});
						}
					}
				});
			}
			String otherAccount =
					AccountUtils.getOtherAccountUuids(MenuMoreActivity.this);
			if (null != otherAccount) {
				RelatedEmailLoader.getInstance(MenuMoreActivity.this).fetchByAddress(otherAccount, null);
			}
		}
		// From here on the steps run even without network: bill state is cleared for the account's
		// address, and the VIP flag and request time are reset in memory and committed to
		// preferences.
		if (null != account) {
			AdActivityTask.clearBillState(MenuMoreActivity.this, account.getEmail(), true);
		}
		Mail189App.showVipIcon = false;
		Preferences.getPreferences(MenuMoreActivity.this).getPreferences().edit()
				.putBoolean("isShowVipIcon", Mail189App.showVipIcon)
				.commit();
		Mail189App.requestAccountStatusTime = 0L;
		Preferences.getPreferences(MenuMoreActivity.this).getPreferences().edit()
				.putLong("requestAccountStatusTime", 0L)
				.commit();
	}

	/**
	 * An account that fails b(this) is refused with a toast. Otherwise it becomes the active
	 * account, and a folder screen opens with getAutoExpandFolderName() unless getAutoExpandFolderName() is the literal "-NONE-".
	 */
	private boolean openAccount(BaseAccount account) {
		// The cast assumes the account passed in is an Account.
		Account realAccount = (Account) account;
		if (!realAccount.isAvailable(this)) {
			CommonUtils.showShortToast(getApplication(),
					getString(StringRes.account_unavailable, account.getDescription()));
			Log.i("k9", "refusing to open account that is not available");
			// An unavailable account leaves the active account unchanged.
			return false;
		}
		((Mail189App) getApplication()).setActiveAccount(realAccount.getUuid());

		if (!"-NONE-".equals(realAccount.getAutoExpandFolderName())) {
			MainFunctionActivity.startFolder(this, realAccount, realAccount.getAutoExpandFolderName());
		}
		return true;
	}
}
