/*
 * Runs one activity that adds a mail account, edits an existing account's server settings, or
 * re-verifies an account, and switches its panels by setupMode. readIntentExtras picks the mode
 * and loads the provider configs, bindViews wires the widgets, and applySetupMode shows the
 * matching panel. A confirm action goes to onNext for a new account or to startAccountSetupCheck
 * for an existing one. Both build the incoming and outgoing server URIs through configureIncoming
 * and configureOutgoing, then run an AccountSetupCheckSettings task. That task's listener replays
 * its outcome into onActivityResult, which saves or deletes the account and picks the next screen;
 * orgStoreUri and orgTransportUri let saveAccountEdits put back the previous URIs when a change is
 * not kept.
 */
package com.cyrovio.mailapp.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.calendar.CalendarManager;

import com.cn21.android.k9ext.factory.MailComponents;
import com.cn21.android.sharabletask.ChinaTelecomAccountTask;
import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.CommonUtils;
import com.cn21.android.utils.MailBoxManager;
import com.cn21.android.utils.MailboxConfig;
import com.cn21.android.utils.TextViewHelper;
import com.cn21.android.utils.task.AccountApiLoader;
import com.cn21.android.utils.task.LoginUserInfoTask;
import com.cn21.android.utils.task.RelatedEmailLoader;
import com.cn21.android.utils.task.TokenRefresher;
import com.cyrovio.mailapp.AppFlavor;
import com.cyrovio.mailapp.ArrayIds;
import com.cyrovio.mailapp.ColorRes;
import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.MailAccount;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.activity.setup.AccountSetupCheckSettings;
import com.cyrovio.mailapp.log.AppStatistic;
import com.cyrovio.mailapp.mailapi.data.LoginGuideInfo;
import com.cyrovio.mailapp.push.PushManager;
import com.cyrovio.mailapp.view.NavigationActionBar;
import com.cyrovio.mailapp.view.ToastView;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.fsck.k9.Preferences;
import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.service.MailService;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Registered as the focus listener of the email, password and server fields so that focus can
 * recolour the email and password rows and show or hide the clear button.
 */
public class MailSetCustomActivity extends K9Activity implements View.OnFocusChangeListener {
  /**
   * Values for setupMode. applySetupMode accepts only 0 to 3 and, for any other value, re-applies
   * the mode already stored.
   */
  private static final int SETUPMODE_CUSTOM = 0;
  private static final int SETUPMODE_INPUT = 1;
  private static final int SETUPMODE_SERVER = 2;
  private static final int SETUPMODE_GESTURELOCK = 3;
  /**
   * REQUEST_GESTURE_LOCK serves two purposes: actionRecertify passes it to startActivityForResult,
   * and setupListener passes it to onActivityResult during recertification.
   * REQUEST_ACCOUNT_SYNCHRONOUS is produced only by setupListener.
   */
  private static final int REQUEST_GESTURE_LOCK = 10;
  private static final int REQUEST_ACCOUNT_SYNCHRONOUS = 11;
  /**
   * Like REQUEST_OPEN_EMAIL, this code only makes onActivityResult finish on RESULT_OK; neither
   * code sets up an account.
   */
  private static final int REQUEST_OPEN_CLOUDDISK = 12;
  private static final int REQUEST_OPEN_EMAIL = 1001;

  private TextView manualSetupLink;
  private EditText accountNameInput;
  private EditText accountPasswordInput;
  private EditText serverHostInput;
  private EditText incomingPortInput;
  private TextView serverAddressLabel;//服务器 地址
  private TextView serverPortLabel;//端口
  private TextView accountLabel;
  private EditText outgoingHostInput;
  private EditText outgoingPortInput;
  private EditText emailAddressInput;//邮箱
  private EditText passwordInput;//密码
  private View emailRow;
  private View passwordRow;
  private View synchronizeRow;
  private CheckBox synchronizeCheck;
  String oldUsername;
  /**
   * One dialog slot is shared by startAccountSetupCheck, onNext and fetchUserInfo. Each of them
   * may replace it, and setupListener dismisses whichever dialog is current.
   */
  private DialogUtils.LoadingDialog progressDialog;
  NavigationActionBar actionBar;
  private ImageButton clearButton;
  private CheckBox showPasswordCheck;
  /**
   * The compose request that opened this screen. After a successful add, its extras are copied
   * into a new MessageCompose intent.
   */
  private Intent composeIntent;
  private boolean fromMessageCompose;
  /**
   * Read with a default of true. When it is false, setupSuggestions gives the suggestion list
   * fixed margins instead of its layout defaults.
   */
  private boolean addByAccount;
  private View suggestionPanel;
  private ListView suggestionList;
  private SuggestionAdapter suggestionAdapter;
  /**
   * Indexed by mailboxId through isPresetProvider. Names in provider_groups that providerMap lacks
   * are skipped, so an index counts only the entries that were found.
   */
  private ArrayList<MailboxConfig> presetProviders;
  /**
   * When set, collectLoginParams takes hosts, ports and security from this config instead of the
   * manual server form, and onNext copies its check flags to the task.
   */
  private MailboxConfig selectedProvider;
  /**
   * Keyed by mail domain, meaning the text after '@'. The lookups in applyDefaultSettings,
   * autofillServerFields, selectProviderForEmail and initTimeFormat all use that key form.
   */
  private HashMap<String, MailboxConfig> providerMap;
  /**
   * Feeds SuggestionAdapter. A suffix that has no entry in providerMap still gets a bare config
   * holding only mailSuffix, so it can be suggested but carries no servers.
   */
  private ArrayList<MailboxConfig> customProviders;
  private TextView tlsLabel;
  private String gestureLockEmail;
  private CheckBox sslCheck;
  private String gestureLockPassword;
  Context appContext;
  private View inputPanel;
  private View serverPanel;
  private View optionPanel;
  private View optionsRow;
  View gestureLockPanel;
  private View guidePanel;
  /**
   * Set by onNext once the check task exists. onBackPressed calls it to cancel the task and delete
   * the account that was just created.
   */
  private CancelCallback cancelCallback;
  private ToastView toastView;
  /**
   * Entry source taken from the intent, -1 when absent. After a successful new login,
   * onActivityResult routes on 1, 2, 4, 5 and 6, and onDestroy checks 3.
   */
  private int mailboxFrom;
  private View bottomBar;
  private String ecloudOpenAccount;  //电信sdk返回账号
  //邮箱服务器类型Tab
  private TextView imapTab;
  private String loginChildAccount;  //某账号状态登录某个子账号
  private TextView popTab;
  private ExecutorService executor;
  private TextView mailSuffixLabel;
  private Button nextButton;
  private Button verifyButton;
  /**
   * Value 2 comes only from a provider's smtpTls flag or from an existing transport scheme that
   * contains "tls". The SSL checkbox switches only between 0 and 1.
   */
  int securityType = 0;     // 0 - 无 1 - ssl 2 - tls
  int protocolType = 0;     // 0 - imap 1 - pop3
  /**
   * readIntentExtras overrides this in ascending priority: an account uuid gives SERVER, a mailbox
   * id gives CUSTOM, and gestureLockLost gives GESTURELOCK.
   */
  int setupMode = SETUPMODE_CUSTOM;
  /**
   * -1 means none. 0 selects the 189 login path when the flavor allows it, sets a special hint,
   * and makes handleSetupError finish. Other values index presetProviders.
   */
  private int mailboxId = -1;
  String accountUuid = null;
  Account account = null;
  private boolean passwordHidden = true;
  /**
   * Recertification flag. When it is set, the next button, the back key, the header, the gesture
   * lock and the routing of check results all behave differently.
   */
  boolean gestureLockLost = false;
  private boolean gestureLockComebackSetting = false;
  /**
   * Entered from the email watcher or from a preset. exitSpecialMode clears both flags together,
   * and the next button branches on them before the normal flow.
   */
  private boolean gmailMode = false;
  private boolean account189Mode = false;
  /**
   * Each holds the URI that configureIncoming or configureOutgoing replaced. saveAccountEdits
   * writes these back unless a successful save has cleared them, which makes an unkept edit roll
   * back.
   */
  private String orgStoreUri = null;
  private String orgTransportUri = null;
  // 189账号登录信息: 用户名, 密码, 及两项登录凭证
  String[] loginInfo = new String[4];
  /**
   * Set when a caller used actionAddAccountForResult. A successful check then returns through
   * REQUEST_ACCOUNT_SYNCHRONOUS, so the caller gets RESULT_OK and the screen closes.
   */
  private boolean addAccountForAction = false;

  /**
   * Feeds each check outcome back into onActivityResult as if a child activity had returned. The
   * request code is REQUEST_ACCOUNT_SYNCHRONOUS for a success when addAccountForAction is set,
   * REQUEST_GESTURE_LOCK during recertification, and 0 otherwise. Both callbacks hop to the UI
   * thread before touching views.
   */
  AccountSetupCheckSettings.CheckListener setupListener = new AccountSetupCheckSettings.CheckListener() {

    @Override
    public void onFailure() {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          dismissProgress();
          setLoading(false);

          // Only a free-typed address in custom mode that matched no provider falls back to the
          // manual server form. The form keeps the guessed hosts so the user can correct them.
          if (!isPresetProvider() && selectedProvider == null && setupMode == SETUPMODE_CUSTOM) {
            toastView.showMessage("\u767b\u9646\u5931\u8d25\uff0c\u8bf7\u8be6\u7ec6\u8bbe\u7f6e\u670d\u52a1\u5668\u5730\u5740\uff01");
            applySetupMode(SETUPMODE_INPUT);
          }

          // This returns before the gestureLockLost test, so a failed check here always takes the
          // code-0 path: it deletes a new account or rolls back an edited one.
          if (addAccountForAction) {
            onActivityResult(0, RESULT_CANCELED, null);
            return;
          }
          int requestCode = 0;
          // In recertification the REQUEST_GESTURE_LOCK branch ignores RESULT_CANCELED, so the
          // screen stays open for another try and the rollback waits for onDestroy.
          if (gestureLockLost) {
            requestCode = REQUEST_GESTURE_LOCK;
          }
          onActivityResult(requestCode, RESULT_CANCELED, null);
        }
      });
    }

    @Override
    public void onSuccess() {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          dismissProgress();
          // setLoading(false) is skipped here because the activity is about to finish.
          if (addAccountForAction) {
            onActivityResult(REQUEST_ACCOUNT_SYNCHRONOUS, RESULT_OK, null);
            return;
          }
          setLoading(false);
          int requestCode = 0;
          if (gestureLockLost) {
            requestCode = REQUEST_GESTURE_LOCK;
          }
          onActivityResult(requestCode, RESULT_OK, null);
        }
      });
    }

    // Posts the dismissal to the UI thread again, so it can be called from either callback or from
    // outside the runnables.
    public void dismissProgress() {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
          }
        }
      });
    }
  };

  /**
   * A single-button notice, used for gmailMode and for restricted accounts. Confirm only closes
   * the dialog and nothing else changes.
   */
  private void showConfirmDialog() {
    String message = appContext.getResources().getString(StringRes.account_not_supported_tip);
    String confirmText = appContext.getResources().getString(StringRes.dialog_confirm);
    DialogUtils.showCustomConfirmDialog(appContext, "", message, confirmText, "", new DialogUtils.ConfirmCallback() {
      @Override
      public void yesClicked(TextView view, Dialog dialog) {
        dialog.dismiss();
      }

      @Override
      public void cancelClicked(TextView view) {
      }
    }, false);
  }

  /**
   * Handles real child results and the results that setupListener replays. The four fixed request
   * codes act only on RESULT_OK and return; code 0 carries the main add and edit flow.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
    case REQUEST_GESTURE_LOCK:
      if (resultCode == RESULT_OK) {
        if (account != null) {
          // The org URIs are cleared after the save so that onDestroy's saveAccountEdits does not
          // overwrite the verified URIs with the old ones.
          account.save(Preferences.getPreferences(MailSetCustomActivity.this));
          orgStoreUri = null;
          orgTransportUri = null;
          CalendarManager.getInstance().updateAccount(account);
        }
        Intent intent = new Intent();
        intent.putExtra("gesture_lock_comeback_setting", gestureLockComebackSetting);
        setResult(RESULT_OK, intent);
        finish();
      }
      return;
    case REQUEST_ACCOUNT_SYNCHRONOUS:
      if (resultCode == RESULT_OK) {
        if (account != null) {
          account.save(Preferences.getPreferences(MailSetCustomActivity.this));
          // A newly added account goes through ensureAccount, while the recertify path uses
          // updateAccount for an account that already exists.
          CalendarManager.getInstance().ensureAccount(account);
        }
        setResult(RESULT_OK);
        finish();
      }
      return;
    case REQUEST_OPEN_CLOUDDISK:
      if (resultCode == RESULT_OK) {
        finish();
      }
      return;
    case REQUEST_OPEN_EMAIL:
      if (resultCode == RESULT_OK) {
        setResult(RESULT_OK);
        finish();
      }
      return;
    default:
      break;
    }

    // Any other unlisted request code falls through to here and does nothing.
    if (requestCode == 0) {
      // Editing an existing account. On success the account is enabled, saved, and bound to or
      // unbound from push by its notify setting. On failure only the in-memory URIs are restored.
      if (accountUuid != null) {
        if (resultCode == RESULT_OK) {
          if (account != null) {
            account.setEnabled(true);
            account.save(Preferences.getPreferences(MailSetCustomActivity.this));
            orgStoreUri = null;
            orgTransportUri = null;
            if (account.isNotifyNewMail()) {
              PushManager.getInstance(this).bindAccount(account);
            } else {
              PushManager.getInstance(this).unbindAccount(account);
            }
          }
          finish();
        } else {
          saveAccountEdits();
        }
      } else {
        // A new account passed its check. The statistics, polling reschedule and reporting steps
        // below all run before any navigation.
        if (resultCode == RESULT_OK) {
          AppStatistic.trackEvent(MailSetCustomActivity.this, "MailLogin");

          MailService.actionReschedulePoll(MailSetCustomActivity.this, null);

          String emailAddr = "";
          if (account != null) {
            emailAddr = account.getEmail();
          }

          String defaultAccountEmail = "";
          // Any exception from reading the default account leaves defaultAccountEmail empty rather
          // than aborting the success path.
          try {
            defaultAccountEmail = Preferences.getPreferences(getApplicationContext()).getDefaultAccount().getEmail();
          } catch (Exception e) {
          }

          // This phone number feeds the three reports and, further down, the address used for push
          // syncing.
          String phoneNum = CommonUtils.getReportInfo(this, emailAddr);
          Mail189App.cloudManager.reportAddUser(emailAddr, defaultAccountEmail, phoneNum);

          Mail189App.cloudManager.reportUserStatus(emailAddr, defaultAccountEmail, phoneNum);

          // Report source type from account.getAccountSource(): "0" gives 4, "1" gives 6, "2" gives 5, and
          // anything else, including null, gives 2.
          int accountFromType = 0;
          if ("0".equals(account.getAccountSource())) {
            accountFromType = 4;
          } else if ("1".equals(account.getAccountSource())) {
            accountFromType = 6;
          } else if ("2".equals(account.getAccountSource())) {
            accountFromType = 5;
          } else {
            accountFromType = 2;
          }
          Mail189App.cloudManager.reportSmsToClient(Mail189App.pendingText, emailAddr, accountFromType);

          // The current account is read before and after ensureAccount. When the first read is
          // null and the second is not, this login created the first current account, which
          // enables the related-email guide below.
          Account beforeAccount = null;
          Account curOfficialAccount = null;
          if (account != null) {
            AccountUtils.enableAccount(this, account.getEmail());
            account.setEnabled(true);
            // Contact syncing is turned on only when the box is ticked and the account is not a
            // 189 account.
            if (synchronizeCheck.isChecked() && !AccountUtils.is189Account(account)) {
              account.setSyncContacts(true);
            }
            account.save(Preferences.getPreferences(MailSetCustomActivity.this));
            beforeAccount = AccountUtils.getCurrentAccount(this);
            CalendarManager.getInstance().ensureAccount(account);
            curOfficialAccount = AccountUtils.getCurrentAccount(this);
            // For 189 addresses an optional account API loader runs, then the token is refreshed
            // and the telecom account task starts, all in the background.
            if (account.getEmail().endsWith("@189.cn")) {
              if (Mail189App.marketingAdsWindowEnabled) {
                AccountApiLoader accountApiLoader = new AccountApiLoader(K9.app, account.getUuid());
                accountApiLoader.start();
              }

              TokenRefresher tokenRefresher = new TokenRefresher(K9.app, account.getUuid());
              tokenRefresher.refreshToken();

              ChinaTelecomAccountTask chinaTelecomAccountTask = new ChinaTelecomAccountTask(account);
              chinaTelecomAccountTask.start(null);
            }
          }

          // With a known phone number, push is keyed to phone plus the 189 suffix; otherwise it is
          // keyed to the raw email address.
          String pushEmailAddr = TextUtils.isEmpty(phoneNum) ? emailAddr : phoneNum + "@189.cn";
          PushManager.getInstance(this).syncAccount(pushEmailAddr);
          PushManager.getInstance(this).bindAccount(account);

          // The last-account uuid is written only when none is stored yet, so the first account
          // added keeps that slot.
          if (TextUtils.isEmpty(Mail189App.getLastAccountUuid(Preferences.getPreferences(this).getPreferences()))) {
            Mail189App.saveLastAccountUuid(account.getUuid(), Preferences.getPreferences(this).getPreferences().edit());
          }

          // Forwards to MessageCompose only when the original compose intent is present. Without
          // it, the flow continues to the normal routing below.
          if (fromMessageCompose) {
            Intent intent = new Intent(this, MessageCompose.class);
            if (composeIntent != null) {
              String action = composeIntent.getStringExtra("action_extra_str");
              if (!TextUtils.isEmpty(action)) {
                intent.putExtra("action_extra_str", action);
              }

              if (Intent.ACTION_SEND.equals(action)) {
                intent.putExtra(Intent.EXTRA_STREAM,
                    (Parcelable) composeIntent.getParcelableExtra(Intent.EXTRA_STREAM));
              } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                    composeIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
              } else if ("com.cyrovio.mailapp.ecloud.compose".equals(action)) {
                intent.putExtra("ecloud_file_url", composeIntent.getStringExtra("ecloud_file_url"));
                intent.putExtra("ecloud_file_name", composeIntent.getStringExtra("ecloud_file_name"));
                intent.putExtra("ecloud_file_size", composeIntent.getStringExtra("ecloud_file_size"));
              }
              intent.putExtra(Intent.EXTRA_TEXT, composeIntent.getCharSequenceExtra(Intent.EXTRA_TEXT));
              intent.putExtra(Intent.EXTRA_SUBJECT, composeIntent.getStringExtra(Intent.EXTRA_SUBJECT));
              intent.putExtra(Intent.EXTRA_EMAIL, composeIntent.getStringArrayExtra(Intent.EXTRA_EMAIL));
              intent.putExtra(Intent.EXTRA_CC, composeIntent.getStringArrayExtra(Intent.EXTRA_CC));
              intent.putExtra(Intent.EXTRA_BCC, composeIntent.getStringArrayExtra(Intent.EXTRA_BCC));

              intent.setData(composeIntent.getData());

              try {
                startActivity(intent);
              } catch (Exception activityNotFoundException) {
                Log.i("k9", activityNotFoundException.getMessage());
              }

              // Finishes even when starting the compose screen failed, because that exception is
              // only logged.
              finish();
              return;
            }

          }
          // The login credentials are wiped after a successful add. loginInfo is null from here
          // on, and fetchUserInfo treats a null array the same as a failed lookup.
          for (int i = 0; i < loginInfo.length - 1; i++) {
            loginInfo[i] = "";
          }
          loginInfo = null;
          // 1 opens the calendar and 2 opens contacts. Every other source goes through the
          // related-email and message-list logic below.
          if (mailboxFrom == 1) {
            MainFunctionActivity.startCalendar(this, account.getUuid());
          } else if (mailboxFrom == 2) {
            MainFunctionActivity.startContact(MailSetCustomActivity.this, account.getUuid());
          } else {
            // The related-email guide is offered only for a 189 address that became the first
            // current account.
            boolean shouldShowRelatedEmail = (beforeAccount == null && curOfficialAccount != null
                && account.getEmail().endsWith("@189.cn"));
            if (shouldShowRelatedEmail) {
              // When another account exists, related emails are looked up by that value; otherwise
              // the default lookup runs. Both callbacks open the guide when results exist, else
              // the message list, and then finish.
              String firstOtherAccountUuid = AccountUtils.getOtherAccountUuids(MailSetCustomActivity.this);
              if (firstOtherAccountUuid != null) {
                RelatedEmailLoader.getInstance(MailSetCustomActivity.this).fetchByAddress(firstOtherAccountUuid,
                    new RelatedEmailLoader.RelatedEmailCallback() {
                  @Override
                  public void onRelatedLoaded(int resultCode, ArrayList<LoginGuideInfo> emails) {
                    if (resultCode == 0 && emails != null && emails.size() > 0) {
                      MailAccountsLoginGuideActivity.start(MailSetCustomActivity.this, emails);
                    } else {
                      MainFunctionActivity.startMessageList(MailSetCustomActivity.this, account, account.getAutoExpandFolderName());
                    }
                    finish();
                  }
                });
              } else {
                RelatedEmailLoader.getInstance(MailSetCustomActivity.this).fetchDefault(
                    new RelatedEmailLoader.RelatedEmailCallback() {
                  @Override
                  public void onRelatedLoaded(int resultCode, ArrayList<LoginGuideInfo> emails) {
                    if (resultCode == 0 && emails != null && emails.size() > 0) {
                      MailAccountsLoginGuideActivity.start(MailSetCustomActivity.this, emails);
                    } else {
                      MainFunctionActivity.startMessageList(MailSetCustomActivity.this, account, account.getAutoExpandFolderName());
                    }
                    finish();
                  }
                });
              }
              // Returns without the finish call below, because the asynchronous callbacks finish
              // the activity themselves.
              return;
            } else if (mailboxFrom == 4) {
              // The loading state stays until the callback, which shows the guide or an error
              // toast, clears loading and finishes.
              setLoading(true);
              String otherAccUuid = AccountUtils.getOtherAccountUuids(MailSetCustomActivity.this);
              // With no other account, the lookup falls back to account.getEmail(), so it always gets an
              // argument.
              if (TextUtils.isEmpty(otherAccUuid)) {
                otherAccUuid = account.getEmail();
              }
              RelatedEmailLoader.getInstance(MailSetCustomActivity.this).fetchByAddress(otherAccUuid,
                  new RelatedEmailLoader.RelatedEmailCallback() {
                @Override
                public void onRelatedLoaded(int resultCode, ArrayList<LoginGuideInfo> emails) {
                  if (resultCode == 0 && emails != null && emails.size() > 0) {
                    MailAccountsLoginGuideActivity.start(MailSetCustomActivity.this, emails);
                  } else {
                    CommonUtils.showShortToast(MailSetCustomActivity.this,
                        appContext.getResources().getString(StringRes._login_mail_error));
                  }
                  setLoading(false);
                  finish();
                }
              });
              return;
            } else if (mailboxFrom == 5) {
              // Source 5 reuses the guide list already held by RelatedEmailLoader instead of
              // fetching it again.
              MailAccountsLoginGuideActivity.start(this, RelatedEmailLoader.guideList);
              finish();
              return;
            } else if (mailboxFrom == 6) {
              finish();
              return;
            }
            // The default route: with a current account, a lookup by this address starts with an
            // empty callback, and the message list opens at once.
            Account curAccount = AccountUtils.getCurrentAccount(this);
            if (curAccount != null) {
              RelatedEmailLoader.getInstance(MailSetCustomActivity.this).fetchByAddress(account.getEmail(),
                  new RelatedEmailLoader.RelatedEmailCallback() {
                @Override
                public void onRelatedLoaded(int resultCode, ArrayList<LoginGuideInfo> emails) {
                }
              });
            }
            MainFunctionActivity.startMessageList(MailSetCustomActivity.this, account, account.getAutoExpandFolderName());
          }

          finish();
        } else {
          // A failed new account is removed entirely: its session is cleared, its local store
          // deleted and its preferences entry dropped. A MessagingException during this is
          // ignored.
          try {
            if (account != null) {
              AccountUtils.clearSession(account.getEmail());
              account.getLocalStore().delete();
              Preferences.getPreferences(MailSetCustomActivity.this).deleteAccount(account);
            }
          } catch (MessagingException e) {
          }
        }
      }
    }
  }

  /**
   * Priority order: recertification sends the user to the home screen without finishing, then an
   * open suggestion panel closes, then the manual form returns to the custom form, and only then
   * does the activity finish.
   */
  @Override
  public void onBackPressed() {
    if (gestureLockLost) {
      goHome();
      return;
    }
    if (suggestionPanel != null && suggestionPanel.getVisibility() == View.VISIBLE) {
      suggestionPanel.setVisibility(View.GONE);
    } else if (setupMode == SETUPMODE_INPUT) {
      applySetupMode(SETUPMODE_CUSTOM);
    } else if (cancelCallback != null) {
      cancelCallback.onCancel();
      finish();
    } else {
      finish();
    }
  }

  /**
   * readIntentExtras must run before bindViews, which reads accountUuid, mailboxId and the
   * provider lists. Views must exist before applySetupMode shows panels.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    appContext = this;
    super.onCreate(savedInstanceState);
    setContentView(LayoutIds.activity_mailset_custom_v2);

    readIntentExtras();
    setupActionBar();
    bindViews();

    applySetupMode(setupMode);
  }

  /**
   * Shuts down the single-thread executor from getExecutor and nulls it so a later getExecutor
   * would make a new one.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();

    if (executor != null) {
      Log.d("executor_test", "MailSetCustomActivity mExecutor shutdown");
      executor.shutdown();
      executor = null;
    }

    Mail189App app = (Mail189App) getApplication();
    Account[] accounts = Preferences.getPreferences(MailSetCustomActivity.this).getAccounts();
    // A login from source 3 that is left with no accounts marks the app suspended.
    if (mailboxFrom == 3 && accounts.length <= 0 && app != null) {
      app.setAppSuspended(true);
    }
    // Rolls back any server URIs that were replaced but never confirmed by a successful save.
    saveAccountEdits();
  }

  /**
   * Only the email and password inputs change the row backgrounds. When the email field loses
   * focus its clear button hides; focus changes on the other registered views have no effect.
   */
  @Override
  public void onFocusChange(View v, boolean hasFocus) {
    if (hasFocus) {
      if (v == emailAddressInput) {
        if (!TextUtils.isEmpty(emailAddressInput.getText())) {
          clearButton.setVisibility(View.VISIBLE);
        }
        emailRow.setBackgroundResource(ColorRes.account_setup_focused_bg);
        passwordRow.setBackgroundResource(ColorRes.account_setup_unfocused_bg);
      } else if (v == passwordInput) {
        emailRow.setBackgroundResource(ColorRes.account_setup_unfocused_bg);
        passwordRow.setBackgroundResource(ColorRes.account_setup_focused_bg);
        if (suggestionPanel != null && suggestionPanel.getVisibility() == View.VISIBLE) {
          suggestionPanel.setVisibility(View.GONE);
        }
      }
    } else if (v == emailAddressInput) {
      clearButton.setVisibility(View.GONE);
    }
  }

  /**
   * Android calls this after onCreate, so the panels were already built from intent extras. The
   * restored fields only affect later actions.
   */
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    if (savedInstanceState != null) {
      String uuid = savedInstanceState.getString("uuid");
      if (!TextUtils.isEmpty(uuid)) {
        account = Preferences.getPreferences(getApplicationContext()).getAccount(uuid);
      }

      oldUsername = savedInstanceState.getString("OLD_USERNAME");
      gestureLockLost = savedInstanceState.getBoolean("gesture_lock_lost", false);
      gestureLockEmail = savedInstanceState.getString("gesture_lock_email");
      gestureLockPassword = savedInstanceState.getString("gesture_lock_password");
      gestureLockComebackSetting = savedInstanceState.getBoolean("gesture_lock_comeback_setting", false);

      orgStoreUri = savedInstanceState.getString("ORG_STORE_URI");
      orgTransportUri = savedInstanceState.getString("ORG_TRANSPORT_URI");
    }

    // The fields are read before super restores the view state.
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Focuses the email field and opens the keyboard after 200 ms, but only when the input panel is
   * shown, recertification is off and no child account is being logged in.
   */
  @Override
  public void onResume() {
    super.onResume();
    if (emailAddressInput != null) {
      if (inputPanel != null && inputPanel.getVisibility() != View.GONE && !gestureLockLost
          && TextUtils.isEmpty(loginChildAccount)) {
        emailAddressInput.postDelayed(new Runnable() {

          @Override
          public void run() {
            emailAddressInput.requestFocus();
            CommonUtils.showSoftInput2((Context) MailSetCustomActivity.this, (View) emailAddressInput);
          }
        }, 200L);
      }
    }
  }

  /**
   * The gesture-lock fields are stored only in recertification. Empty original URIs are left out,
   * so a restore leaves them null.
   */
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    if (account != null) {
      outState.putString("uuid", account.getUuid());
    }
    if (!TextUtils.isEmpty(oldUsername)) {
      outState.putString("OLD_USERNAME", oldUsername);
    }
    if (gestureLockLost) {
      outState.putBoolean("gesture_lock_lost", gestureLockLost);
      outState.putString("gesture_lock_email", gestureLockEmail);
      outState.putString("gesture_lock_password", gestureLockPassword);
      outState.putBoolean("gesture_lock_comeback_setting", gestureLockComebackSetting);
    }

    if (!TextUtils.isEmpty(orgStoreUri)) {
      outState.putString("ORG_STORE_URI", orgStoreUri);
    }
    if (!TextUtils.isEmpty(orgTransportUri)) {
      outState.putString("ORG_TRANSPORT_URI", orgTransportUri);
    }
    super.onSaveInstanceState(outState);
  }

  /**
   * Hides the password row because 189 credentials come from the login picker through loginInfo,
   * and relabels the next button as a sync action.
   */
  private void enter189Mode() {
    account189Mode = true;
    bottomBar.setVisibility(View.GONE);
    passwordRow.setVisibility(View.GONE);
    nextButton.setText(getResources().getString(StringRes.syncAccount));
    manualSetupLink.setVisibility(View.GONE);
  }

  private void enterGmailMode() {
    gmailMode = true;
    bottomBar.setVisibility(View.GONE);
    passwordRow.setVisibility(View.GONE);
    nextButton.setText(getResources().getString(StringRes.syncAccount));
    manualSetupLink.setVisibility(View.GONE);
  }

  /**
   * The ports depend only on protocolType and whether securityType is zero. For example, POP with
   * SSL gives 995 and 465, and IMAP without security gives 143 and 25; value 2 also gets the
   * secure ports.
   */
  private void updateDefaultPorts() {
    String smtpPort = securityType == 0 ? "25" : "465";

    String incomingPort;
    if (protocolType == 0) {
      incomingPort = securityType == 0 ? "143" : "993";
    } else {
      incomingPort = securityType == 0 ? "110" : "995";
    }

    incomingPortInput.setText(incomingPort);
    outgoingPortInput.setText(smtpPort);
  }

  /**
   * Called before the login picker opens. It hides the gesture panel in recertification or the
   * input panel otherwise, and closes the keyboard.
   */
  private void updateHeader() {
    if (gestureLockLost) {
      gestureLockPanel.setVisibility(View.GONE);
      actionBar.setTitle(appContext.getResources().getString(StringRes.mailset_recere_login));
    } else {
      inputPanel.setVisibility(View.GONE);
      actionBar.setTitle(appContext.getResources().getString(StringRes.mailset_input));
    }
    actionBar.getEditTitleView().setVisibility(View.GONE);
    CommonUtils.hideSoftInput(this, emailAddressInput);
  }

  /**
   * A non-empty domain re-runs autofillServerFields so the manual fields get guessed hosts such as
   * "imap." plus the domain.
   */
  private void clearSelectedProvider(String domain) {
    selectedProvider = null;

    if (!TextUtils.isEmpty(domain)) {
      autofillServerFields();
    }
  }

  private void exitSpecialMode() {
    gmailMode = false;
    account189Mode = false;
    bottomBar.setVisibility(View.VISIBLE);
    passwordRow.setVisibility(View.VISIBLE);
    nextButton.setText(getResources().getString(StringRes.mailset_next));
    manualSetupLink.setVisibility(View.VISIBLE);
  }

  /**
   * The first empty field, in the order incoming host, incoming port, outgoing host, outgoing
   * port, gets the message and focus. Only emptiness is checked here; a non-numeric port fails
   * later in configureIncoming or configureOutgoing.
   */
  private boolean validateServerFields() {
    if ("".equals(serverHostInput.getText().toString().trim())) {
      if (protocolType == 1) {
        CommonUtils.showShortToast(this, appContext.getResources().getString(StringRes.mailset_pop_address_error));
        toastView.showMessage(appContext.getResources().getString(StringRes.mailset_pop_address_error));
      } else {
        toastView.showMessage(appContext.getResources().getString(StringRes.mailset_input_imap_address_error));
      }
      serverHostInput.requestFocus();
      return false;
    }
    if ("".equals(incomingPortInput.getText().toString().trim())) {
      if (protocolType == 1) {
        toastView.showMessage(appContext.getResources().getString(StringRes.mailset_input_pop_port_error));
      } else {
        toastView.showMessage(appContext.getResources().getString(StringRes.mailset_input_imap_port_error));
      }
      incomingPortInput.requestFocus();
      return false;
    }
    if ("".equals(outgoingHostInput.getText().toString().trim())) {
      toastView.showMessage(appContext.getResources().getString(StringRes.mailset_input_smtp_address_error));
      outgoingHostInput.requestFocus();
      return false;
    }

    if ("".equals(outgoingPortInput.getText().toString().trim())) {
      toastView.showMessage(appContext.getResources().getString(StringRes.mailset_input_smtp_port_error));
      outgoingPortInput.requestFocus();
      return false;
    }

    return true;
  }

  /**
   * Sizes the list to its first five rows at most. For example, at density 2 with three 40 px rows
   * the height is 34 + 120 plus two divider heights.
   */
  private void fitSuggestionListHeight() {
    int itemCount = suggestionAdapter.getCount();
    itemCount = itemCount > 5 ? 5 : itemCount;
    DisplayMetrics metrics = new DisplayMetrics();
    metrics = getResources().getDisplayMetrics();
    // A fixed 17 dp of padding, converted to pixels with the screen density, starts the sum.
    int height = Math.round(metrics.density * 17.0F);
    for (int i = 0; i < itemCount; i++) {
      View item = suggestionAdapter.getView(i, null, suggestionList);
      item.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
          ViewGroup.LayoutParams.FILL_PARENT));
      item.measure(0, 0);
      height += item.getMeasuredHeight();
    }
    ViewGroup.LayoutParams listParams = suggestionList.getLayoutParams();

    listParams.height = height + suggestionList.getDividerHeight() * (itemCount - 1);
    suggestionList.setLayoutParams(listParams);
  }

  /**
   * Created lazily as one worker thread, so user-info lookups and new-account checks queue in
   * order. onDestroy shuts it down.
   */
  private synchronized Executor getExecutor() {
    if (executor == null) {
      executor = Executors.newFixedThreadPool(1);
    }

    return executor;
  }

  /**
   * Opens the launcher as a new task without finishing, so recertification cannot be left with the
   * back key.
   */
  private void goHome() {
    Intent intent = new Intent(Intent.ACTION_MAIN);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.addCategory(Intent.CATEGORY_HOME);
    startActivity(intent);
  }

  /**
   * Loads the account's saved server settings into the manual form. If the store URI fails to
   * parse, both URIs are treated as missing; if only the transport fails, the store values are
   * kept.
   */
  private void fillFieldsFromAccount() {
    String addr = account.getEmail().toLowerCase();
    accountNameInput.setText(addr);
    emailAddressInput.setEnabled(false);
    accountPasswordInput.setText(CommonUtils.getAccountUserName(account));
    URI store = null;
    URI transport;
    try {
      store = new URI(account.getStoreUri());
      transport = new URI(account.getTransportUri());
    } catch (URISyntaxException e) {
      transport = null;
    }
    String serverAddress = null;
    if (store != null) {
      serverAddress = store.getHost();
    }

    // The whole store URI text is searched for "imap"; any other store is treated as POP and
    // relabelled to match.
    if (store != null && store.toString().toLowerCase().contains("imap")) {
      protocolType = 0;
      serverPortLabel.setText("IMAP\u670d\u52a1\u5668\u7aef\u53e3");
      serverAddressLabel.setText("IMAP\u670d\u52a1\u5668\u5730\u5740");
    } else {
      protocolType = 1;
      serverPortLabel.setText("POP\u670d\u52a1\u5668\u7aef\u53e3");
      serverAddressLabel.setText("POP\u670d\u52a1\u5668\u5730\u5740");
    }
    serverHostInput.setText(serverAddress);

    // With no transport, the outgoing host is blank and the outgoing port falls back to 25.
    String outgoingAddress = transport != null ? transport.getHost() : "";
    outgoingHostInput.setText(outgoingAddress);
    int outgoingPort = transport != null ? transport.getPort() : 25;

    // Security is read from the transport scheme alone. A TLS scheme also disables the SSL
    // checkbox and greys its label, because that checkbox can express only 0 or 1.
    if (transport != null) {
      String tScheme = transport.getScheme();
      if (tScheme.contains("tls")) {
        securityType = 2;
        sslCheck.setEnabled(false);
        tlsLabel.setTextColor(appContext.getResources().getColor(ColorRes.account_setup_tls_disabled_color));
      } else if (tScheme.contains("ssl")) {
        securityType = 1;
      } else {
        securityType = 0;
      }
    }
    sslCheck.setChecked(securityType == 1);
    sslCheck.setBackgroundResource(securityType == 1 ?
        DrawableRes.ic_setting_enable : DrawableRes.ic_setting_disable);
    if (store != null) {
      incomingPortInput.setText("" + store.getPort());
    }
    outgoingPortInput.setText("" + outgoingPort);
  }

  /**
   * Looks up every view and attaches its listeners. It also builds the suggestion list, which
   * needs the provider lists that readIntentExtras prepared.
   */
  private void bindViews() {
    toastView = (ToastView) findViewById(IdRes.toast_view);

    guidePanel = findViewById(IdRes.guidePanel);
    inputPanel = findViewById(IdRes.inputLayout);
    serverPanel = findViewById(IdRes.serverLayout);
    optionPanel = findViewById(IdRes.optionLayout);
    gestureLockPanel = findViewById(IdRes.gesture_lock_layout);
    bottomBar = findViewById(IdRes.bottomBar);

    verifyButton = (Button) findViewById(IdRes.server_verify_btn);
    accountLabel = (TextView) findViewById(IdRes.server_account_label);
    optionsRow = findViewById(IdRes.serverOptionRow);

    imapTab = (TextView) findViewById(IdRes.server_tab_imap);
    popTab = (TextView) findViewById(IdRes.server_tab_pop);
    // The tabs call selectProtocol, which resets the ports and the host guess for the chosen
    // protocol.
    imapTab.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        selectProtocol(0);
      }
    });
    popTab.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        selectProtocol(1);
      }
    });

    sslCheck = (CheckBox) findViewById(IdRes.server_tls_checklist);
    tlsLabel = (TextView) findViewById(IdRes.server_tls);
    // Ticking sets security 1 and unticking sets 0, and both then reset the ports through
    // updateDefaultPorts. Any value 2 is lost once this fires.
    sslCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        AppStatistic.trackEvent(appContext, "MailSerVerSsl");

        sslCheck.setBackgroundResource(isChecked ? DrawableRes.ic_setting_enable : DrawableRes.ic_setting_disable);
        if (isChecked) {//选中
          securityType = 1;
        } else {
          securityType = 0;
        }

        updateDefaultPorts();
      }
    });
    serverHostInput = (EditText) findViewById(IdRes.server_incoming_host);
    incomingPortInput = (EditText) findViewById(IdRes.server_incoming_port);

    serverAddressLabel = (TextView) findViewById(IdRes.server_incoming_host_label);
    serverPortLabel = (TextView) findViewById(IdRes.server_incoming_port_label);

    outgoingHostInput = (EditText) findViewById(IdRes.server_outgoing_host);
    outgoingPortInput = (EditText) findViewById(IdRes.server_outgoing_port);

    //邮箱地址栏
    emailAddressInput = ((EditText) findViewById(IdRes.mailset_input_email_account));
    //输入框获取焦点
    emailAddressInput.setFocusable(true);
    emailAddressInput.setFocusableInTouchMode(true);
    emailAddressInput.requestFocus();
    //邮箱密码栏
    passwordInput = ((EditText) findViewById(IdRes.mailset_input_email_password));
    // The focus highlighting of the email and password rows is wired only when adding a new
    // account.
    if (accountUuid == null) {
      passwordInput.setOnFocusChangeListener(this);
      emailAddressInput.setOnFocusChangeListener(this);
    }

    // Both inputs are limited to 50 characters.
    TextViewHelper.setInputLimit(this, emailAddressInput, 50);
    TextViewHelper.setInputLimit(this, passwordInput, 50);

    emailRow = findViewById(IdRes.email_account_edit);
    passwordRow = findViewById(IdRes.email_password_edit);

    accountNameInput = (EditText) findViewById(IdRes.server_account_input);
    accountPasswordInput = (EditText) findViewById(IdRes.server_password_input);

    serverHostInput.setOnFocusChangeListener(this);
    incomingPortInput.setOnFocusChangeListener(this);
    outgoingHostInput.setOnFocusChangeListener(this);
    outgoingPortInput.setOnFocusChangeListener(this);
    outgoingPortInput.setOnFocusChangeListener(this);
    sslCheck.setOnFocusChangeListener(this);

    // 账户输入框的删除按钮
    clearButton = ((ImageButton) findViewById(IdRes.ib_delete_email));
    // Clearing the address also leaves gmail or 189 mode, which restores the password row and the
    // normal button label.
    clearButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        emailAddressInput.setText("");
        if (gmailMode || account189Mode) {
          exitSpecialMode();
        }
      }
    });

    //显示密码
    showPasswordCheck = (CheckBox) findViewById(IdRes.show_pwd);
    showPasswordCheck.setBackgroundResource(passwordHidden ? DrawableRes.ic_password_hidden : DrawableRes.ic_password_shown);
    // Uses the previous passwordHidden state to pick the transformation and then records the new
    // state. setSelection moves the cursor to the end, since changing the transformation resets
    // it.
    showPasswordCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (passwordHidden) {
          passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
          showPasswordCheck.setBackgroundResource(DrawableRes.ic_password_hidden);
        } else {
          passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
          showPasswordCheck.setBackgroundResource(DrawableRes.ic_password_shown);
        }
        passwordHidden = !isChecked;
        try {
          passwordInput.setSelection(passwordInput.getText().length());
        } catch (Exception e) {
        }
      }
    });
    //自定义 @邮箱 后缀文本
    mailSuffixLabel = (TextView) findViewById(IdRes.account_label);
    // Mailbox 0 shows the hint that accepts an account name or phone number.
    if (mailboxId == 0) {
      emailAddressInput.setHint(StringRes.use_account_or_phone_number);
    }
    setupSuggestions();

    nextButton = (Button) findViewById(IdRes.next);
    // Routing order: recertification validates the password, gmail mode shows the unsupported
    // notice, 189 mode opens the picker, a new account runs onNext, and an existing one runs the
    // check.
    nextButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (gestureLockLost) {
          validateAndContinue();
        } else {
          if (gmailMode) {
            showConfirmDialog();
            return;
          }
          if (account189Mode) {
            showAccountPicker(MailSetCustomActivity.this, collectSuggestedAccounts(), null, null, 1);
          } else if (accountUuid == null) {
            setLoading(true);
            onNext();
          } else {
            startAccountSetupCheck();
          }
        }
      }
    });

    // 手动设置
    manualSetupLink = (TextView) findViewById(IdRes.server_setup_manual_link);
    // Guesses the server fields from the typed address first, then switches to the manual form, so
    // the user starts from filled values.
    manualSetupLink.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AppStatistic.trackEvent(appContext, "MailServerSet");

        autofillServerFields();
        applySetupMode(SETUPMODE_INPUT);
      }
    });

    synchronizeRow = findViewById(IdRes.synchronize_account_layout);
    synchronizeCheck = (CheckBox) findViewById(IdRes.synchronize_account_checkbox);
    synchronizeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (!isChecked) {
          AppStatistic.trackEvent(appContext, "CloseSynchronousAccessories");
        }
      }
    });
    // The contact-sync option is shown only when a current account already exists.
    Account currentAccount = AccountUtils.getCurrentAccount(appContext);
    synchronizeRow.setVisibility(currentAccount != null ? View.VISIBLE : View.GONE);
  }

  /**
   * Reads every extra that selects the mode and the post-login routing, then builds the preset and
   * custom provider lists from resource arrays looked up in providerMap.
   */
  private void readIntentExtras() {
    this.composeIntent = (Intent) getIntent().getParcelableExtra("FromMessageComposeIntent");
    Intent intent = getIntent();
    this.fromMessageCompose = intent.getBooleanExtra("FromMessageCompose", false);
    this.addByAccount = getIntent().getBooleanExtra("ADD_BY_ACCOUNT", true);

    accountUuid = getIntent().getStringExtra("account");
    mailboxId = getIntent().getIntExtra("mailbox_id", -1);
    mailboxFrom = getIntent().getIntExtra("mailbox_from", -1);
    ecloudOpenAccount = getIntent().getStringExtra("ecloud_open_account");
    loginChildAccount = getIntent().getStringExtra("login_child_account");
    addAccountForAction = getIntent().getBooleanExtra("add_account_for_action", false);
    gestureLockLost = getIntent().getBooleanExtra("gesture_lock_lost", false);
    gestureLockComebackSetting = getIntent().getBooleanExtra("gesture_lock_comeback_setting", false);
    gestureLockEmail = getIntent().getStringExtra("gesture_lock_email");
    gestureLockPassword = getIntent().getStringExtra("gesture_lock_password");

    // Later checks override earlier ones, so a recertification intent that also carries an account
    // uuid ends in GESTURELOCK.
    if (accountUuid != null) {
      setupMode = SETUPMODE_SERVER;
    }
    if (mailboxId != -1) {
      setupMode = SETUPMODE_CUSTOM;
    }
    if (gestureLockLost) {
      setupMode = SETUPMODE_GESTURELOCK;
    }

    // The provider lists must exist before bindViews, because SuggestionAdapter's constructor
    // reads customProviders.
    providerMap = MailBoxManager.getInstance(getApplicationContext()).getMailBoxes();
    String[] presets = getApplicationContext().getResources().getStringArray(ArrayIds.provider_groups);
    String[] customs = getApplicationContext().getResources().getStringArray(ArrayIds.self_mail_suffix);
    if (presets != null && presets.length > 0) {
      presetProviders = new ArrayList<MailboxConfig>();
      for (String p : presets) {
        MailboxConfig provider = providerMap.get(p);
        if (provider != null) {
          presetProviders.add(provider);
        }
      }
    }
    if (customs != null && customs.length > 0) {
      customProviders = new ArrayList<MailboxConfig>();
      for (String c : customs) {
        MailboxConfig provider = providerMap.get(c);
        if (provider != null) {
          customProviders.add(provider);
        } else {
          provider = new MailboxConfig();
          provider.mailSuffix = c;
          customProviders.add(provider);
        }
      }
    }
  }

  /**
   * The edit-title view acts as a back button by calling onBackPressed.
   */
  private void setupActionBar() {
    actionBar = (NavigationActionBar) findViewById(IdRes.mailset_custom_nab);
    actionBar.setTitle(appContext.getResources().getString(StringRes.mailset_custom));
    actionBar.setEditMode(true);
    actionBar.getEditTitleView().setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        onBackPressed();
      }
    });
  }

  /**
   * Tapping the panel's background dismisses it. A touch-down on the list hides the keyboard but
   * returns false, so scrolling and item clicks still work.
   */
  private void setupSuggestions() {
    suggestionPanel = findViewById(IdRes.suggestion_panel);
    suggestionPanel.setVisibility(View.GONE);
    suggestionPanel.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        suggestionPanel.setVisibility(View.GONE);
      }
    });
    suggestionList = (ListView) findViewById(IdRes.suggestion_list);
    // When addByAccount is false, the list is placed 66 dp from the top with 4 dp side margins.
    if (!addByAccount) {
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -1);
      lp.topMargin = CommonUtils.dpToPx(getApplicationContext(), 66.0F);
      lp.leftMargin = CommonUtils.dpToPx(getApplicationContext(), 4.0F);
      lp.rightMargin = CommonUtils.dpToPx(getApplicationContext(), 4.0F);
      suggestionList.setLayoutParams(lp);
    }
    suggestionAdapter = new SuggestionAdapter();
    suggestionList.setAdapter(suggestionAdapter);
    suggestionList.setOnTouchListener(new View.OnTouchListener() {

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
          try {
            CommonUtils.hideKeyboard(MailSetCustomActivity.this);
          } catch (Exception e) {
          }
        }
        return false;
      }
    });
    fitSuggestionListHeight();
    // A picked suggestion replaces the typed text, and the text watcher then decides the mode.
    suggestionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (suggestionPanel != null) {
          suggestionPanel.setVisibility(View.GONE);
        }
        String addr = suggestionAdapter.suggestionAddresses.get(position);
        if (!com.fsck.k9.helper.StringHelper.isBlank(addr)) {
          // For the gmail and 189 suffixes, focus stays on the address so the mode switch can hide
          // the password row. Other picks move focus to the password.
          if (addr.endsWith("@189.cn") || addr.endsWith("@gmail.com")) {
            emailAddressInput.setText(addr);
          } else {
            emailAddressInput.setText(addr);
            passwordInput.requestFocus();
          }
        }
      }
    });
  }

  /**
   * True exactly when mailboxId indexes presetProviders. With three presets, ids 0 to 2 give true,
   * while 3 and -1 give false.
   */
  private boolean isPresetProvider() {
    if (mailboxId >= 0 && presetProviders != null && presetProviders.size() > mailboxId) {
      return true;
    }
    return false;
  }

  /**
   * Writes back the URIs captured before the last configure call and clears them. It changes only
   * the in-memory account and does not save it.
   */
  private void saveAccountEdits() {
    if (!TextUtils.isEmpty(orgStoreUri)) {
      account.setStoreUri(orgStoreUri);
      orgStoreUri = null;
    }
    if (!TextUtils.isEmpty(orgTransportUri)) {
      account.setTransportUri(orgTransportUri);
      orgTransportUri = null;
    }
  }

  /**
   * Shows the duplicate message as a side effect and returns the same result as accountExists.
   */
  public boolean warnIfDuplicate(String addr) {
    // 检测账户重复使用
    boolean exists = accountExists(addr);
    if (exists) {
      toastView.showMessage(appContext.getResources().getString(StringRes.account_exists));
    }
    return exists;
  }

  public boolean isValidEmail(String addr) {
    return new com.fsck.k9.AddressValidator().isValid(addr);
  }

  /**
   * Applied to a new account after both server URIs are set. The provider info is looked up by the
   * text after the first '@' of account.getEmail().
   */
  protected void applyDefaultSettings(String addr) {
    account.setIdleRefreshMinutes(24);
    account.m(true);
    account.j(true);
    account.setDescription(account.getEmail());

    account.setNotifyNewMail(true);

    account.n(true);

    // The automatic check interval is 480 minutes when the mailbox flag is on and 10 minutes
    // otherwise.
    account.setAutomaticCheckIntervalMinutes(((MailAccount) account).isMailBoxEnabled() ? 480 : 10);
    account.setDisplayCount(Preferences.getPreferences(this).getPreferences().getInt("mailDisplayCount", K9.DEFAULT_DISPLAY_COUNT));

    account.h(true);

    account.d(false);

    account.o(false);
    account.setShowPictures(Account.ShowPictures.ALWAYS);
    account.setExpungePolicy("EXPUNGE_IMMEDIATELY");

    account.setInboxFolderName("INBOX");
    account.setChipColor(-2763307);
    account.setSearchableFolders(Account.Searchable.ALL);
    account.setCryptoApp("apg");
    account.setCryptoAutoSignature(true);
    account.setAutoExpandFolderName("INBOX");
    account.setMessageFormat(Account.MessageFormat.HTML);
    // IMAP accounts get delete policy 2 and POP accounts get 0.
    if (protocolType == 0) {
      account.setDeletePolicy(2);
    } else {
      account.setDeletePolicy(0);
    }

    // Push and remote search are enabled only for IMAP.
    if (protocolType == 1) {
      account.setRemoteSearchMode(0);
      account.setPushEnabled(false);
    } else if (protocolType == 0) {
      account.setPushEnabled(true);
      account.setRemoteSearchMode(1);
    }

    account.setMaxPushFolders(1);

    account.p(true);

    account.setFolderSyncMode(Account.FolderMode.ALL);

    account.setFolderPushMode(Account.FolderMode.ALL);

    account.setSignature(getString(StringRes.mail_fetch_content_tip));

    String emailAddr = account.getEmail();
    String mailSuffix = emailAddr.substring(emailAddr.indexOf("@") + 1,
        emailAddr.length());
    ((MailAccount) account).setMailBoxInfo(providerMap.get(mailSuffix));
    ((MailAccount) account).bindSpecialFolders();

    if (com.fsck.k9.helper.StringHelper.isBlank(account.getName())) {
      int idx = addr.contains("@") ? addr.indexOf("@") : addr.length() - 1;
      account.setName(addr.substring(0, idx));
    }
  }

  /**
   * Validates input for the current setupMode and then requires an active network. Returning false
   * stops onNext or startAccountSetupCheck before any account change.
   */
  protected boolean initTimeFormat() {
    switch (setupMode) {
    case SETUPMODE_CUSTOM:
      String emailLabel = emailAddressInput.getText().toString().trim();
      // 189 mode skips every field check and the network check; it defaults the provider to the
      // 189 config and mailboxId to 0.
      if (account189Mode) {
        if (selectedProvider == null) {
          selectedProvider = providerMap.get("189.cn");
          mailboxId = 0;
        }
        return true;
      }
      if ("".equals(emailLabel)) {
        toastView.showMessage(appContext.getResources().getString(StringRes.mailset_input_email_account_empty));
        emailAddressInput.requestFocus();
        emailRow.setBackgroundResource(ColorRes.account_setup_warn_bg);
        return false;
      }
      // A preset accepts a bare local part because its suffix is appended later, so only
      // free-typed addresses must be full, valid addresses.
      if (!isPresetProvider() && !isValidEmail(emailLabel)) {
        toastView.showMessage(appContext.getResources().getString(StringRes.mailset_input_email_account_incorrect));
        emailAddressInput.requestFocus();
        emailRow.setBackgroundResource(ColorRes.account_setup_warn_bg);
        return false;
      }
      if ("".equals(passwordInput.getText().toString().trim())) {
        toastView.showMessage(appContext.getResources().getString(StringRes.mailset_input_password_empty));
        passwordRow.setBackgroundResource(ColorRes.account_setup_warn_bg);
        return false;
      }
      String addr = isPresetProvider() ? emailLabel + "@" + selectedProvider.mailSuffix : emailLabel;
      if (warnIfDuplicate(addr)) {
        return false;
      }

      // A free-typed address picks its provider here, or guesses the manual fields when none
      // matches.
      if (!isPresetProvider() && isValidEmail(emailLabel)) {
        selectProviderForEmail(emailLabel);
      }
      break;
    case SETUPMODE_INPUT:
      String emailAddr = accountNameInput.getText().toString().trim();
      if (TextUtils.isEmpty(emailAddr)) {
        toastView.showMessage(appContext.getResources().getString(StringRes.mailset_input_email_account_empty));
        accountNameInput.requestFocus();
        return false;
      }
      if (!isValidEmail(emailAddr)) {
        toastView.showMessage(appContext.getResources().getString(StringRes.mailset_input_email_account_incorrect));
        accountNameInput.requestFocus();
        return false;
      }
      if (warnIfDuplicate(emailAddr)) {
        return false;
      }
      if (TextUtils.isEmpty(accountPasswordInput.getText().toString().trim())) {
        toastView.showMessage(appContext.getResources().getString(StringRes.mailset_input_password_empty));
        accountPasswordInput.requestFocus();
        return false;
      }
      if (!validateServerFields()) {
        return false;
      }
      break;
    case SETUPMODE_SERVER:
      if (!validateServerFields()) {
        return false;
      }
      break;
    // Recertifying a 189 account skips the network check.
    case SETUPMODE_GESTURELOCK:
      if (account != null && AccountUtils.is189Account(account)) {
        return true;
      }
      break;
    default:
      break;
    }
    // The network check runs for every mode except the early-return cases above.
    if (CommonUtils.getActiveConnectedNetwork(this) == null) {
      toastView.showMessage(appContext.getResources().getString(StringRes.account_setup_network_suspend));
      return false;
    }
    return true;
  }

  /**
   * Collects the open ids of 189 accounts that have one, for the login picker.
   */
  public ArrayList collectSuggestedAccounts() {
    ArrayList accs = new ArrayList();
    Account[] as = Preferences.getPreferences(this).getAccounts();
    if (as != null && as.length > 0) {
      for (Account a : as) {
        if (a.getEmail().endsWith("@189.cn") && a.getOpenId() != null) {
          accs.add(a.getOpenId());
        }
      }
    }
    return accs;
  }

  /**
   * Recertification requires a non-blank password before running the server check.
   */
  protected void validateAndContinue() {
    if (com.fsck.k9.helper.StringHelper.isBlank(passwordInput.getText().toString())) {
      toastView.showMessage(appContext.getResources().getString(StringRes.mailset_input_empvalidat));
      return;
    }
    startAccountSetupCheck();
  }

  /**
   * Re-checks an existing account, either after editing its server settings or during
   * recertification. It rewrites both URIs on the account and runs the check on the application's
   * default executor.
   */
  protected void startAccountSetupCheck() {
    if (!initTimeFormat()) {
      return;
    }
    String uName = accountNameInput.getText().toString().trim().toLowerCase();
    String uPwd = accountPasswordInput.getText().toString();
    // Recertification takes the user name from the account. For 189 accounts the password and both
    // credentials come from loginInfo; for others they come from the password field.
    if (gestureLockLost) {
      uName = account.getEmail();
      if (!com.fsck.k9.helper.StringHelper.isBlank(uName) && uName.toLowerCase().endsWith("@189.cn")) {
        uPwd = loginInfo[1];
        if (!com.fsck.k9.helper.StringHelper.isBlank(loginInfo[2])) {
          account.setAccountToken(loginInfo[2]);
        }
        if (!com.fsck.k9.helper.StringHelper.isBlank(loginInfo[3])) {
          account.setOpenId(loginInfo[3]);
        }
      } else {
        uPwd = passwordInput.getText().toString();
      }
    }
    String inAddr = serverHostInput.getText().toString().trim();
    String inPort = incomingPortInput.getText().toString().trim();

    String outAddr = outgoingHostInput.getText().toString().trim();
    String outPort = outgoingPortInput.getText().toString().trim();

    try {
      // The credentials are URL-encoded before they are embedded in the URI user info, so "a b@x"
      // becomes "a+b%40x".
      uName = URLEncoder.encode(uName, "UTF-8");
      uPwd = URLEncoder.encode(uPwd, "UTF-8");

      if (!configureIncoming(uName, uPwd, inAddr, inPort)) {
        return;
      }
      if (!configureOutgoing(uName, uPwd, outAddr, outPort)) {
        return;
      }

      final AccountSetupCheckSettings settings = new AccountSetupCheckSettings(this, account, setupListener, false);
      // Recertifying a 189 account disables both server checks, so the task verifies neither
      // server.
      if (gestureLockLost && AccountUtils.is189Account(account)) {
        settings.setCheckIncoming(false);
        settings.setCheckOutgoing(false);
      }
      // A progress dialog is shown except when recertifying an account whose address has the 189
      // suffix; cancelling it cancels the task and every loader task.
      if (setupMode != SETUPMODE_GESTURELOCK || account == null || account.getEmail() == null
          || !account.getEmail().toLowerCase().endsWith("@189.cn")) {
        progressDialog = DialogUtils.showLoadingDialog(this, appContext.getResources().getString(StringRes._010_settings_4));
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

          @Override
          public void onCancel(DialogInterface dialog) {
            settings.cancel();
            getLoader().cancelAll();
          }

        });
      }
      // The task is registered with the loader before it runs, so cancelAll can reach it.
      getLoader().addTask(settings);
      ((Mail189App) getApplication()).getDefaultExecutor().execute(settings);
    } catch (UnsupportedEncodingException e) {
      MailComponents.getInstance().getReportProvider().getReporter()
          .onMailReport("", "Recertify", " onNextAccountSetting UnsupportedEncodingException : " + e.getMessage());
      e.printStackTrace();
      if (gestureLockLost) {
        gestureLockPanel.setVisibility(View.VISIBLE);
        actionBar.setTitle(appContext.getResources().getString(StringRes.mailset_recere_login));
      }
    }
  }

  /**
   * Fills the manual server form from the typed address plus the suffix label. The domain is the
   * text after the first '@'; with no '@' the whole text is used, so "ann" gives host guesses like
   * "imap.ann". "mail.com" is used when accountName is blank.
   */
  public void autofillServerFields() {
    String accountName = null;
    if (emailAddressInput != null) {
      accountName = emailAddressInput.getText().toString().trim() + mailSuffixLabel.getText().toString().trim();
    }
    String uName = com.fsck.k9.helper.StringHelper.isBlank(accountName) ? "mail.com"
        : accountName.substring(accountName.indexOf("@") + 1, accountName.length());

    accountNameInput.setText(accountName);
    accountPasswordInput.setText(passwordInput.getText());
    String imapServer = null;
    String smtpServer = null;
    String popServer = null;

    int imapPort = -1;
    int smtpPort = -1;
    int popPort = -1;
    int imapSsl = -1;
    int smtpSsl = -1;
    int popSsl = -1;

    String imapSecurity = null;

    // Values stay null or -1 when the domain has no provider, and each later step treats -1 as
    // absent.
    MailboxConfig provider = providerMap.get(uName);
    if (provider != null) {
      imapSecurity = provider.loginType;
      imapServer = provider.imapServer;
      imapPort = provider.imapPort;
      imapSsl = provider.imapSsl;

      popServer = provider.popServer;
      popPort = provider.popPort;
      popSsl = provider.popSsl;

      smtpServer = provider.smtpServer;
      smtpPort = provider.smtpPort;
      smtpSsl = provider.smtpSsl;
    }

    // If the provider lacks a server for the chosen protocol, the other protocol is used.
    if (provider != null) {
      if (protocolType == 0) {
        if (com.fsck.k9.helper.StringHelper.isBlank(imapServer)) {
          protocolType = 1;
        }
      } else {
        if (com.fsck.k9.helper.StringHelper.isBlank(popServer)) {
          protocolType = 0;
        }
      }
    }
    // The starting ports follow securityType and are then corrected by the provider's loginType.
    // For example, with security 0 and loginType "ssl", the SSL checkbox is ticked, securityType
    // becomes 1, and the ports become imapSsl and smtpSsl, or 993 and 465 when unset.
    if (protocolType == 0) {
      //imap协议
      serverHostInput.setText(imapServer == null ? "imap." + uName : imapServer);
      outgoingHostInput.setText(smtpServer == null ? "smtp." + uName : smtpServer);
      if (securityType == 0) {
        incomingPortInput.setText("143");
        outgoingPortInput.setText("25");
        if (provider != null) {
          // The provider's loginType decides the security for both protocols, since it is the only
          // security field copied.
          if (imapSecurity != null && imapSecurity.equals("ssl")) {
            sslCheck.setChecked(true);
            securityType = 1;
            incomingPortInput.setText(imapSsl != -1 ? "" + imapSsl : "993");
            outgoingPortInput.setText(smtpSsl == -1 ? "465" : "" + smtpSsl);
          } else {
            sslCheck.setChecked(false);
            incomingPortInput.setText(imapPort != -1 ? "" + imapPort : "143");
            outgoingPortInput.setText(smtpPort != -1 ? "" + smtpPort : "25");
          }
        } else {
          sslCheck.setChecked(false);
          incomingPortInput.setText("143");
          outgoingPortInput.setText("25");
        }
      } else {
        incomingPortInput.setText("993");
        outgoingPortInput.setText("465");
        if (provider != null) {
          if (TextUtils.isEmpty(imapSecurity)) {
            sslCheck.setChecked(false);
            securityType = 0;
            incomingPortInput.setText(imapPort != -1 ? "" + imapPort : "143");
            outgoingPortInput.setText(smtpPort != -1 ? "" + smtpPort : "25");
          } else {
            sslCheck.setChecked(true);
            incomingPortInput.setText(imapSsl != -1 ? "" + imapSsl : "993");
            outgoingPortInput.setText(smtpSsl != -1 ? "" + smtpSsl : "465");
          }
        } else {
          sslCheck.setChecked(false);
          incomingPortInput.setText("143");
          outgoingPortInput.setText("25");
        }
      }
    } else {
      //pop3协议
      serverHostInput.setText(popServer != null ? popServer : "pop." + uName);
      // POP reuses the same SMTP host rule as IMAP: the provider's host or "smtp." plus the
      // domain.
      outgoingHostInput.setText(smtpServer == null ? "smtp." + uName : smtpServer);
      if (securityType == 0) {
        incomingPortInput.setText("110");
        outgoingPortInput.setText("25");
        if (provider != null) {
          if (imapSecurity != null && imapSecurity.equals("ssl")) {
            securityType = 1;
            incomingPortInput.setText(popSsl != -1 ? "" + popSsl : "995");
            outgoingPortInput.setText(smtpSsl != -1 ? "" + smtpSsl : "465");
          } else {
            incomingPortInput.setText(popPort != -1 ? "" + popPort : "110");
            outgoingPortInput.setText(smtpPort != -1 ? "" + smtpPort : "25");
          }
        }
      } else {
        incomingPortInput.setText("995");
        outgoingPortInput.setText("465");
        if (provider != null) {
          if (TextUtils.isEmpty(imapSecurity)) {
            securityType = 0;
            incomingPortInput.setText(popPort != -1 ? "" + popPort : "110");
            outgoingPortInput.setText(smtpPort != -1 ? "" + smtpPort : "25");
          } else {
            incomingPortInput.setText(popSsl != -1 ? "" + popSsl : "995");
            outgoingPortInput.setText(smtpSsl != -1 ? "" + smtpSsl : "465");
          }
        }
      }
    }
  }

  /**
   * Source 2 makes a successful login open contacts.
   */
  public static void openMailboxFrom2(Context context, int mailboxId) {
    Intent intent = new Intent(context, MailSetCustomActivity.class);
    intent.putExtra("mailbox_id", mailboxId);
    intent.putExtra("mailbox_from", 2);
    context.startActivity(intent);
  }

  /**
   * Source 1 makes a successful login open the calendar.
   */
  public static void openMailboxFrom1(Context context, int mailboxId) {
    Intent intent = new Intent(context, MailSetCustomActivity.class);
    intent.putExtra("mailbox_id", mailboxId);
    intent.putExtra("mailbox_from", 1);
    context.startActivity(intent);
  }

  /**
   * The gesture lock is turned off during recertification so it cannot cover this screen.
   */
  @Override
  protected boolean isGestureLockEnabled() {
    if (gestureLockLost) {
      return false;
    }
    return super.isGestureLockEnabled();
  }

  /**
   * Passing an account uuid makes readIntentExtras choose SERVER mode.
   */
  public static void actionEditServerSettings(Context context, String accountUuid, boolean addByAccount) {
    Intent intent = new Intent(context, MailSetCustomActivity.class);
    intent.putExtra("account", accountUuid);
    intent.putExtra("ADD_BY_ACCOUNT", addByAccount);
    context.startActivity(intent);
  }

  /**
   * Creates a new account in Preferences, sets its URIs, folders and defaults, and starts the
   * check. If either configure step fails, the account is deleted again.
   */
  protected void onNext() {
    if (!initTimeFormat()) {
      setLoading(false);
      return;
    }
    String[] params = collectLoginParams(selectedProvider);
    if (params != null) {
      // The account is stored as soon as newAccount returns. Every failure path below therefore
      // deletes it, including the later check failure handled in onActivityResult.
      account = Preferences.getPreferences(this).newAccount();
      account.setName("");
      account.setEmail(params[0]);
      try {
        String uName = URLEncoder.encode(params[0], "UTF-8");
        String uPwd;
        // For a 189 address, the password and token come from loginInfo instead of the form.
        if (!com.fsck.k9.helper.StringHelper.isBlank(params[0]) && params[0].toLowerCase().endsWith("@189.cn")) {
          uPwd = URLEncoder.encode(loginInfo[1], "UTF-8");
        } else {
          uPwd = URLEncoder.encode(params[1], "UTF-8");
        }
        if (!com.fsck.k9.helper.StringHelper.isBlank(params[0]) && params[0].toLowerCase().endsWith("@189.cn")) {
          account.setAccountToken(loginInfo[2]);
          if (!com.fsck.k9.helper.StringHelper.isBlank(loginInfo[3])) {
            account.setOpenId(loginInfo[3]);
          }
        }
        account.setDraftsFolderName(getString(StringRes.default_drafts_folder));
        account.setSentFolderName(getString(StringRes.default_sent_folder));
        account.setTrashFolderName(appContext.getResources().getString(StringRes.default_trash_folder));
        account.setSpamFolderName(appContext.getResources().getString(StringRes.default_spam_folder));
        account.setArchiveFolderName(appContext.getResources().getString(StringRes.default_archive_folder));
        // collectLoginParams has already set securityType, which both configure methods read.
        if (configureIncoming(uName, uPwd, params[2], params[3])) {
          if (configureOutgoing(uName, uPwd, params[4], params[5])) {
            applyDefaultSettings(params[0]);
            // The default account is set only when it already equals this account.
            if (account.equals(Preferences.getPreferences(this).getDefaultAccount())) {
              Preferences.getPreferences(this).setDefaultAccount(account);
            }
            K9.setServicesEnabled(this);
            AccountSetupCheckSettings settings;
            // A known provider says which servers to check. Without one, the extra flag is true
            // except in manual-input mode.
            if (selectedProvider != null) {
              settings = new AccountSetupCheckSettings(this, account, setupListener, true);
              settings.setCheckIncoming(selectedProvider.incomingCheck);
              settings.setCheckOutgoing(selectedProvider.outgoingCheck);
            } else {
              settings = new AccountSetupCheckSettings(this, account, setupListener, true, setupMode != SETUPMODE_INPUT);
            }
            final AccountSetupCheckSettings checkTask = settings;
            // The back key uses this callback to cancel the check and remove the account that was
            // just created.
            cancelCallback = new CancelCallback() {
              @Override
              public void onCancel() {
                if (checkTask != null) {
                  checkTask.cancel();
                  getLoader().cancelAll();
                  try {
                    if (account != null) {
                      account.getLocalStore().delete();
                      Preferences.getPreferences(MailSetCustomActivity.this).deleteAccount(account);
                    }
                  } catch (MessagingException e) {
                  }
                }
              }
            };
            // Only the manual form shows a dialog; custom mode relies on setLoading. Cancelling
            // the dialog also deletes the account.
            if (setupMode == SETUPMODE_INPUT) {
              if (progressDialog == null || !progressDialog.isShowing()) {
                progressDialog = DialogUtils.showLoadingDialog(this,
                    appContext.getResources().getString(StringRes.account_setup_checking));
              }
              progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                  checkTask.cancel();
                  getLoader().cancelAll();
                  try {
                    if (account != null) {
                      account.getLocalStore().delete();
                      Preferences.getPreferences(MailSetCustomActivity.this).deleteAccount(account);
                    }
                  } catch (MessagingException e) {
                  }
                }
              });
            }
            getLoader().addTask(settings);
            // Runs on the single-thread executor from getExecutor.
            getExecutor().execute(settings);
          } else {
            // The account exists only in Preferences so far, so deleting its entry is enough.
            Preferences.getPreferences(getApplicationContext()).deleteAccount(account);
          }
        } else {
          Preferences.getPreferences(getApplicationContext()).deleteAccount(account);
        }
      } catch (Exception e) {
        setLoading(false);
        MailComponents.getInstance().getReportProvider().getReporter()
            .onMailReport("", "Login", "onNext Exception:" + e.getMessage());
        handleSetupError(e);
      }
    }
  }

  /**
   * Mailbox 0 from source 3 opens the login picker at once with the given account.
   */
  public static void actionEcloudLogin(Context context, String ecloudAccount) {
    Intent intent = new Intent(context, MailSetCustomActivity.class);
    intent.putExtra("mailbox_id", 0);
    intent.putExtra("mailbox_from", 3);
    intent.putExtra("ecloud_open_account", ecloudAccount);
    context.startActivity(intent);
  }

  /**
   * Starts the custom form for a preset index or another mailbox id, with no source set.
   */
  public static void actionAddMailbox(Context context, int mailboxId) {
    Intent intent = new Intent(context, MailSetCustomActivity.class);
    intent.putExtra("mailbox_id", mailboxId);
    context.startActivity(intent);
  }

  /**
   * The child address is shown locked in the form or, for mailbox 0 under the 189 flavor, handed
   * to the login picker.
   */
  public static void actionLoginChildAccount(Context context, int mailboxId, int mailboxFrom, String childAccount) {
    Intent intent = new Intent(context, MailSetCustomActivity.class);
    intent.putExtra("mailbox_id", mailboxId);
    intent.putExtra("mailbox_from", mailboxFrom);
    intent.putExtra("login_child_account", childAccount);
    context.startActivity(intent);
  }

  /** Names other screens use for the starters above. */
  public static void openLoginChild(Context context, int mailboxId, int mailboxFrom, String childAccount) { actionLoginChildAccount(context, mailboxId, mailboxFrom, childAccount); }
  public static void startWithStep(Context context, int mailboxId, int mailboxFrom, String childAccount) { actionLoginChildAccount(context, mailboxId, mailboxFrom, childAccount); }
  public static void openMailbox(Context context, int mailboxId) { actionAddMailbox(context, mailboxId); }
  public static void startSetup(Context context, int mailboxId) { actionAddMailbox(context, mailboxId); }
  public static void launch(Context context, int mailboxId) { openMailboxFrom1(context, mailboxId); }
  public static void openFromCompose(Context context, Intent composeIntent, int mailboxId) { actionFromMessageCompose(context, composeIntent, mailboxId); }
  public static void openAccount(Context context, String accountUuid, boolean addByAccount) { actionEditServerSettings(context, accountUuid, addByAccount); }
  public static void openForResult(Context context, int mailboxId, int requestCode) { actionAddAccountForResult(context, mailboxId, requestCode); }
  public static void openEcloudAccount(Context context, String ecloudAccount) { actionEcloudLogin(context, ecloudAccount); }
  public static void openGestureLock(Context context, Account account, boolean gestureLockLost, boolean comebackSetting) { actionRecertify(context, account, gestureLockLost, comebackSetting); }

  private void selectProtocol(int protocol) {
    protocolType = protocol;
    updateDefaultPorts();
    String accountName = accountNameInput.getText().toString().trim();
    String domain;
    if (com.fsck.k9.helper.StringHelper.isBlank(accountName)) {
      domain = "mail.com";
    } else {
      // Without an '@', the whole address is used as the domain.
      domain = accountName.substring(accountName.indexOf("@") + 1, accountName.length());
    }
    if (protocol == 1) {
      popTab.setTextColor(Color.parseColor("#000000"));
      imapTab.setTextColor(Color.parseColor("#cacac8"));
      serverPortLabel.setText("POP\u670d\u52a1\u5668\u7aef\u53e3");
      serverAddressLabel.setText("POP\u670d\u52a1\u5668\u5730\u5740");
      serverHostInput.setText("pop." + domain);
    } else if (protocol == 0) {
      imapTab.setTextColor(Color.parseColor("#000000"));
      popTab.setTextColor(Color.parseColor("#cacac8"));
      serverPortLabel.setText("IMAP\u670d\u52a1\u5668\u7aef\u53e3");
      serverAddressLabel.setText("IMAP\u670d\u52a1\u5668\u5730\u5740");
      serverHostInput.setText("imap." + domain);
    }
  }

  /**
   * The context must be an Activity because of the cast; the result comes back through the
   * caller's requestCode.
   */
  public static void actionAddAccountForResult(Context context, int mailboxId, int requestCode) {
    Intent intent = new Intent(context, MailSetCustomActivity.class);
    intent.putExtra("mailbox_id", mailboxId);
    intent.putExtra("add_account_for_action", true);
    ((Activity) context).startActivityForResult(intent, requestCode);
  }

  public static void actionFromMessageCompose(Context context, Intent composeIntent, int mailboxId) {
    Intent intent = new Intent(context, MailSetCustomActivity.class);
    intent.putExtra("FromMessageCompose", true);
    intent.putExtra("FromMessageComposeIntent", composeIntent);
    intent.putExtra("mailbox_id", mailboxId);
    context.startActivity(intent);
  }

  /**
   * The context must be an Activity. The result returns under REQUEST_GESTURE_LOCK, with the
   * comeback flag in the result extras.
   */
  public static void actionRecertify(Context context, Account account, boolean gestureLockLost,
      boolean comebackSetting) {
    String email = account.getEmail();
    String password = CommonUtils.getAccountUserName(account);
    Intent intent = new Intent(context, MailSetCustomActivity.class);
    intent.putExtra("account", account.getUuid());
    intent.putExtra("gesture_lock_email", email);
    intent.putExtra("gesture_lock_password", password);
    intent.putExtra("gesture_lock_lost", gestureLockLost);
    intent.putExtra("gesture_lock_comeback_setting", comebackSetting);
    ((Activity) context).startActivityForResult(intent, REQUEST_GESTURE_LOCK);
  }

  /**
   * A preset shows "@" plus its suffix beside the input and hides the clear button; otherwise the
   * suffix label is hidden. Watchers are attached to both fields and the provider is stored when
   * given.
   */
  private void bindProvider(MailboxConfig provider) {
    if (isPresetProvider()) {
      try {
        mailSuffixLabel.setText("@" + provider.mailSuffix);
        clearButton.setVisibility(View.GONE);
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
      mailSuffixLabel.setVisibility(View.GONE);
    }
    // The email watcher targets the clear button and the password watcher targets the password
    // field itself; EmailTextWatcher tells them apart by view id.
    emailAddressInput.addTextChangedListener(new EmailTextWatcher(clearButton));
    passwordInput.addTextChangedListener(new EmailTextWatcher(passwordInput));
    if (provider != null) {
      this.selectedProvider = provider;
    }
  }

  /**
   * Fetches 189 login details on the single-thread executor while a cancellable dialog shows.
   * extraCredential is stored as loginInfo[3], and cancelling the dialog finishes the activity.
   */
  void fetchUserInfo(String accountName, final String extraCredential, long loginTime) {
    try {
      LoginUserInfoTask.LoginCallback callback = new LoginUserInfoTask.LoginCallback() {
        @Override
        public void onLoginResult(int result, String userName, String password, String token) {
          if (!isFinishing() && progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
          }
          // On success the four login values are stored and a new account is set up through
          // onNext. If an account for that user already exists, its token is refreshed and its
          // message list opened instead.
          if (result == 0 && loginInfo != null) {
            loginInfo[0] = userName;
            loginInfo[1] = password;
            loginInfo[2] = token;
            loginInfo[3] = extraCredential;
            // The existence check lets accountExists also match an account with the same phone
            // number.
            if (!accountExists(loginInfo[0] + "@189.cn")) {
              emailAddressInput.setText(userName);
              passwordInput.setText(password);
              guidePanel.setVisibility(View.VISIBLE);
              account189Mode = true;
              onNext();
            } else {
              // findAccount matches exactly, so when it returns null the activity just finishes.
              account = findAccount(loginInfo[0] + "@189.cn");
              if (account != null) {
                account.setAccountToken(token);
                account.save(Preferences.getPreferences(MailSetCustomActivity.this));
                MainFunctionActivity.startMessageList(MailSetCustomActivity.this, account, account.getAutoExpandFolderName());
                finish();
              } else {
                finish();
              }
            }
          } else {
            CommonUtils.showShortToast(MailSetCustomActivity.this,
                appContext.getResources().getString(StringRes.user_info_failed));
            finish();
          }
        }
      };
      // The task is submitted before the dialog is shown, and the callback dismisses the dialog
      // only when it is still showing.
      new LoginUserInfoTask(getLoader(), this, accountName, loginTime, callback).executeOnExecutor(getExecutor(), new Void[0]);
      progressDialog = DialogUtils.showLoadingDialog(this, appContext.getResources().getString(StringRes.user_info_loading));
      // Cancelling the dialog stops the loader tasks and closes the screen.
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          getLoader().cancelAll();
          finish();
        }
      });
    } catch (Exception e) {
      MailComponents.getInstance().getReportProvider().getReporter()
          .onMailReport("", "Login", "GetUserInfoTask Exception:" + e.getMessage());
      Dialog dialog = progressDialog;
      if (dialog != null && dialog.isShowing()) {
        progressDialog.dismiss();
      }
      finish();
    }
  }

  public void selectProviderForEmail(String addr) {
    if (!TextUtils.isEmpty(addr) && isValidEmail(addr)) {
      int indexOf = addr.indexOf("@");
      String domain;
      if (indexOf != -1) {
        domain = addr.substring(indexOf + 1, addr.length());
      } else {
        domain = "";
      }
      MailboxConfig provider = providerMap.get(domain);
      if (provider != null) {
        selectedProvider = provider;
      } else {
        clearSelectedProvider(domain);
      }
    }
  }

  /**
   * Builds the SMTP transport URI from the encoded credentials. The user info is name, password
   * and "AUTOMATIC", separated by colons. A non-numeric port or a bad host sets an error on the
   * outgoing host field and returns false.
   */
  protected boolean configureOutgoing(String uName, String uPwd, String host, String port) {
    try {
      String userInfo = uName + ":" + uPwd + ":AUTOMATIC";
      String scheme = null;
      // Security 0 maps to "smtp", 1 to "smtp+ssl" and 2 to "smtp+tls".
      if (securityType == 2) {
        scheme = "smtp+tls";
      } else if (securityType == 0) {
        scheme = "smtp";
      } else if (securityType == 1) {
        scheme = "smtp+ssl";
      }
      // For example, security 1 with host "smtp.x.org" and port "465" gives a smtp+ssl URI for
      // smtp.x.org:465.
      URI uri = new URI(scheme, userInfo, host, Integer.parseInt(port), null, null, null);
      if (account != null) {
        // The old URI is saved first so that saveAccountEdits can restore it.
        orgTransportUri = account.getTransportUri();
        account.setTransportUri(uri.toString());
      }
      return true;
    } catch (Exception e) {
      outgoingHostInput.setError(appContext.getResources().getString(StringRes.account_setup_error));
      outgoingHostInput.requestFocus();
      return false;
    }
  }

  /**
   * Hides the current panel, then hands the picker the accounts, the login name, the token and a
   * mode value of 1, 2 or 3 as chosen by the callers.
   */
  private void showAccountPicker(Activity activity, ArrayList accounts, String loginName, String token, int mode) {
    updateHeader();
    new LoginHelper()
        .startLogin(this, accounts, loginName, token, mode, new ResultCallback(this, activity, loginName));
  }

  /**
   * Shows the panels for one mode and wires its confirm action. GESTURELOCK and SERVER load the
   * account from accountUuid first, and an out-of-range mode re-applies the stored one.
   */
  private void applySetupMode(int mode) {
    if (mode >= SETUPMODE_CUSTOM && mode <= SETUPMODE_GESTURELOCK) {
      this.setupMode = mode;
      switch (mode) {
      // Restricted and 189 accounts get the verify panel. Restricted accounts are shown the
      // unsupported notice, and 189 accounts open the picker with their login name and open id.
      case SETUPMODE_GESTURELOCK:
        account = Preferences.getPreferences(getApplicationContext()).getAccount(accountUuid);
        if (account != null
            && (AccountUtils.isRestrictedAccount(account.getEmail()) || AccountUtils.is189Account(account))) {
          inputPanel.setVisibility(View.GONE);
          serverPanel.setVisibility(View.GONE);
          gestureLockPanel.setVisibility(View.VISIBLE);
          actionBar.setTitle(appContext.getResources().getString(StringRes.mailset_recere_login));
          actionBar.getEditTitleView().setVisibility(View.GONE);
          verifyButton.setText("\u9a8c   \u8bc1");
          verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              if (account != null && AccountUtils.isRestrictedAccount(account.getEmail())) {
                showConfirmDialog();
                return;
              }
              if (account != null && AccountUtils.is189Account(account)) {
                showAccountPicker(MailSetCustomActivity.this, null, AccountUtils.getLoginName(account.getEmail()),
                    account.getOpenId(), 2);
              }
            }
          });
          accountLabel.setText("\u8d26    \u53f7\uff1a" + account.getEmail());
          if (account != null && AccountUtils.is189Account(account)) {
            fillFieldsFromAccount();
          }
        } else {
          // Other accounts re-enter their password in the normal form with the address locked. The
          // hidden server fields are filled so that startAccountSetupCheck can reuse them.
          inputPanel.setVisibility(View.VISIBLE);
          serverPanel.setVisibility(View.GONE);
          gestureLockPanel.setVisibility(View.GONE);
          actionBar.setTitle(appContext.getResources().getString(StringRes.mailset_recere_login));
          nextButton.setText(appContext.getResources().getString(StringRes.mailset_verify));
          mailSuffixLabel.setVisibility(View.GONE);
          if (account != null) {
            emailAddressInput.setText(account.getEmail());
          }
          emailAddressInput.setEnabled(false);
          clearButton.setVisibility(View.GONE);
          manualSetupLink.setVisibility(View.GONE);
          passwordInput.requestFocus();
          fillFieldsFromAccount();
        }
        break;
      // A restricted account gets the notice and a return, which leaves the panels as they were.
      case SETUPMODE_SERVER:
        account = Preferences.getPreferences(getApplicationContext()).getAccount(accountUuid);
        if (account != null && AccountUtils.isRestrictedAccount(account.getEmail())) {
          showConfirmDialog();
          return;
        }
        inputPanel.setVisibility(View.GONE);
        serverPanel.setVisibility(View.VISIBLE);
        gestureLockPanel.setVisibility(View.GONE);
        optionPanel.setVisibility(View.GONE);
        // The options row is shown only for accounts that are not 189 accounts.
        if (account != null && !AccountUtils.is189Account(account)) {
          optionsRow.setVisibility(View.VISIBLE);
        } else {
          optionsRow.setVisibility(View.GONE);
        }
        actionBar.setTitle(appContext.getResources().getString(StringRes.server_settings_title));
        actionBar.getRightButton().setVisibility(View.VISIBLE);
        actionBar.setRightText(getResources().getString(StringRes.mailset_confirm));
        actionBar.setRightTextColor(getResources().getColor(ColorRes.account_setup_normal_color));
        actionBar.getRightButton().setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            startAccountSetupCheck();
          }
        });
        fillFieldsFromAccount();
        break;
      // The confirm button runs onNext with selectedProvider as it stands; callers fill the form
      // through autofillServerFields beforehand.
      case SETUPMODE_INPUT:
        inputPanel.setVisibility(View.GONE);
        serverPanel.setVisibility(View.VISIBLE);
        gestureLockPanel.setVisibility(View.GONE);
        optionPanel.setVisibility(View.GONE);
        optionsRow.setVisibility(View.GONE);
        actionBar.getRightButton().setVisibility(View.VISIBLE);
        actionBar.setRightText(getResources().getString(StringRes.mailset_confirm));
        actionBar.setRightTextColor(getResources().getColor(ColorRes.account_setup_normal_color));
        actionBar.getRightButton().setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            AppStatistic.trackEvent(appContext, "MailServerSetConfirm");
            onNext();
          }
        });
        break;
      // Custom mode: a preset sets the title and binds its suffix, while other positive ids pick a
      // title by mailboxFrom and bind no provider.
      default:
        inputPanel.setVisibility(View.VISIBLE);
        emailAddressInput.requestFocus();
        serverPanel.setVisibility(View.GONE);
        gestureLockPanel.setVisibility(View.GONE);
        if (isPresetProvider()) {
          MailboxConfig provider = presetProviders.get(mailboxId);
          if (provider != null) {
            actionBar.setTitle(provider.mailInfo);
            bindProvider(provider);
          }
        } else if (mailboxId > 0) {
          if (mailboxFrom == 4) {
            actionBar.setTitle("\u6dfb\u52a0\u5b50\u8d26\u53f7");
          } else if (mailboxFrom == 5) {
            actionBar.setTitle("\u767b\u5f55\u5b50\u8d26\u53f7");
          } else if (mailboxFrom == 6) {
            actionBar.setTitle("\u542f\u7528\u90ae\u7bb1");
          } else {
            actionBar.setTitle("\u5176\u4ed6\u90ae\u7bb1");
          }
          emailAddressInput.setHint("QQ/163/\u4f01\u4e1a\u90ae\u7bb1\u7b49");
          bindProvider((MailboxConfig) null);
        }
        // Mailbox 0 under the 189 flavor skips the form and opens the login picker at once.
        if (AppFlavor.is189LoginEnabled() && mailboxId == 0) {
          if (!TextUtils.isEmpty(ecloudOpenAccount)) {
            showAccountPicker(this, collectSuggestedAccounts(), ecloudOpenAccount, null, 2);
          } else if (!TextUtils.isEmpty(loginChildAccount)) {
            // The child account's local part is used. "0123@x" gives "0123", and because it starts
            // with "0", picker mode 2 is used; other names use mode 3.
            String childName = loginChildAccount.substring(0, loginChildAccount.indexOf("@"));
            if (childName.startsWith("0")) {
              showAccountPicker(this, collectSuggestedAccounts(), childName, null, 2);
            } else {
              showAccountPicker(this, collectSuggestedAccounts(), childName, null, 3);
            }
          } else {
            showAccountPicker(this, collectSuggestedAccounts(), null, null, 1);
          }
        } else {
          // A gmail preset switches to gmail mode, where the next button shows the unsupported
          // notice.
          if (selectedProvider != null) {
            String suffix = selectedProvider.mailSuffix;
            if (suffix != null && suffix.contains("gmail.com")) {
              enterGmailMode();
            }
          }
          // A child account is shown locked so that only its password is entered.
          if (!TextUtils.isEmpty(loginChildAccount)) {
            emailAddressInput.setText(loginChildAccount);
            emailAddressInput.setEnabled(false);
            passwordInput.requestFocus();
            clearButton.setVisibility(View.GONE);
            suggestionPanel.setVisibility(View.GONE);
          }
        }
        break;
      }
    } else {
      // An invalid mode value falls back to the stored setupMode, which readIntentExtras limits to
      // 0 to 3.
      applySetupMode(this.setupMode);
    }
  }

  /**
   * Matches an existing address case-insensitively. Two 189 addresses also count as duplicates
   * when getReportInfo maps them to the same phone number.
   */
  public boolean accountExists(String addr) {
    Account[] accounts = Preferences.getPreferences(this).getAccounts();
    if (accounts != null && accounts.length > 0) {
      String address = addr;
      for (Account existing : accounts) {
        String existingEmail = existing.getEmail();
        if (existingEmail.equalsIgnoreCase(address)) {
          return true;
        }
        if (address.endsWith("@189.CN")) {
          address = address.substring(0, address.length() - 2) + "cn";
        }
        // The phone comparison runs only when both addresses have the 189 suffix.
        if (!address.endsWith("@189.cn") || !existingEmail.endsWith("@189.cn")) {
          continue;
        }
        // 同一手机号对应的189账号视为重复
        String phone = CommonUtils.getReportInfo(appContext, address);
        String existingPhone = CommonUtils.getReportInfo(appContext, existing.getEmail());
        if (phone == null || !phone.equals(existingPhone)) {
          continue;
        }
        if (address.endsWith("@189.cn")) {
          CommonUtils.formatPhoneAccount(address);
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Locks both inputs and hides the action views while a login runs; clearing the state re-enables
   * them but leaves the clear button to the watcher.
   */
  private void setLoading(boolean loading) {
    if (loading) {
      CommonUtils.hideKeyboard(this);
      emailAddressInput.setEnabled(false);
      passwordInput.setEnabled(false);
      clearButton.setVisibility(View.GONE);
      nextButton.setVisibility(View.GONE);
      manualSetupLink.setVisibility(View.GONE);
    } else {
      emailAddressInput.setEnabled(true);
      passwordInput.setEnabled(true);
      nextButton.setVisibility(View.VISIBLE);
      manualSetupLink.setVisibility(View.VISIBLE);
    }
  }

  // 返回 邮箱, 密码, 收件服务器, 收件端口, 发件服务器, 发件端口
  private String[] collectLoginParams(MailboxConfig provider) {
    // Without a provider, every value comes from the manual form. With one, the address comes from
    // the main input, plus the suffix for a preset, and the servers come from the config.
    // securityType is set here as a side effect that the configure methods rely on.
    String[] params = new String[6];
    if (provider == null) {
      params[0] = accountNameInput.getText().toString().trim().toLowerCase();
      params[1] = accountPasswordInput.getText().toString().trim();
      params[2] = serverHostInput.getText().toString().trim();
      params[3] = incomingPortInput.getText().toString().trim();
      params[4] = outgoingHostInput.getText().toString().trim();
      params[5] = outgoingPortInput.getText().toString().trim();
    } else {
      if (isPresetProvider()) {
        params[0] = emailAddressInput.getText().toString().trim().toLowerCase() + "@" + provider.mailSuffix;
      } else {
        params[0] = emailAddressInput.getText().toString().trim().toLowerCase();
      }
      params[1] = passwordInput.getText().toString().trim();
      params[2] = provider.imapServer;
      params[3] = String.valueOf(provider.imapPort == -1 ? provider.imapSsl : provider.imapPort);
      params[4] = provider.smtpServer;
      params[5] = String.valueOf(provider.smtpPort == -1 ? provider.smtpSsl : provider.smtpPort);
      // loginType "ssl" picks the SSL ports, for example imapSsl 993 and smtpSsl 465; any other
      // value picks the plain ports.
      if (provider.loginType != null && provider.loginType.equals("ssl")) {
        securityType = 1;
        params[3] = String.valueOf(provider.imapSsl);
        params[5] = String.valueOf(provider.smtpSsl);
      } else {
        securityType = 0;
        params[3] = String.valueOf(provider.imapPort);
        params[5] = String.valueOf(provider.smtpPort);
      }
      // smtpTls overrides the security to 2 after the ports are chosen, so the port choice is
      // unaffected.
      if (provider.smtpTls) {
        securityType = 2;
      }
    }
    return params;
  }

  /**
   * Compares addresses exactly and keeps the last match; it returns null when no account matches.
   */
  public Account findAccount(String email) {
    Account[] accounts = Preferences.getPreferences(this).getAccounts();
    Account found = null;
    if (accounts != null && accounts.length > 0) {
      for (Account existing : accounts) {
        if (existing.getEmail().equals(email)) {
          found = existing;
        }
      }
    }
    return found;
  }

  /**
   * Builds the store URI with path "/" from the encoded credentials, then saves the old URI and
   * enables compression on all network types. A parse or URI error sets an error on the incoming
   * host field and returns false.
   */
  protected boolean configureIncoming(String uName, String uPwd, String host, String port) {
    try {
      String scheme = "imap+ssl";
      String userInfo;
      // IMAP user info starts with "PLAIN:". Security 0 maps to "imap" and security 1 keeps
      // "imap+ssl".
      if (protocolType == 0) {
        userInfo = "PLAIN:" + uName + ":" + uPwd;
        // Security 2 keeps "imap+ssl" and replaces the port with 993, whatever was entered.
        if (securityType == 2) {
          port = "993";
        } else if (securityType == 0) {
          scheme = "imap";
        } else if (securityType != 1) {
          scheme = null;
        }
      } else if (protocolType != 1) {
        scheme = null;
        userInfo = null;
      } else {
        // POP security 0 or 2 maps to "pop3" and security 1 maps to "pop3+ssl".
        userInfo = uName + ":" + uPwd;
        if (securityType != 2 && securityType != 0) {
          if (securityType == 1) {
            scheme = "pop3+ssl";
          } else {
            scheme = null;
          }
        } else {
          scheme = "pop3";
        }
      }
      // A null scheme from an unknown protocol still reaches this constructor, and any exception
      // it throws lands in the catch below.
      URI uri = new URI(scheme, userInfo, host, Integer.parseInt(port), "/", null, null);
      if (account != null) {
        orgStoreUri = account.getStoreUri();
        account.setStoreUri(uri.toString());
        account.setCompression("MOBILE", true);
        account.setCompression("WIFI", true);
        account.setCompression("OTHER", true);
        account.o(false);
      }
      return true;
    } catch (Exception e) {
      serverHostInput.setError(appContext.getResources().getString(StringRes.account_setup_error));
      serverHostInput.requestFocus();
      return false;
    }
  }

  /**
   * In custom mode without a provider, the user is moved to the manual form. A generic error
   * message follows in every case, and mailbox 0 then finishes.
   */
  private void handleSetupError(Exception e) {
    if (setupMode == SETUPMODE_CUSTOM && selectedProvider == null) {
      toastView.showMessage("\u767b\u9646\u5931\u8d25\uff0c\u8bf7\u8be6\u7ec6\u8bbe\u7f6e\u670d\u52a1\u5668\u5730\u5740\uff01");
      applySetupMode(SETUPMODE_INPUT);
    }
    String message = getString(StringRes.account_setup_error);
    toastView.showMessage(message);
    if (mailboxId == 0) {
      finish();
    }
  }

  /**
   * Shared by the email and password inputs, with the target view's id deciding the behaviour. For
   * email it also drives the suggestions and the gmail and 189 modes.
   */
  private class EmailTextWatcher implements TextWatcher {
    View target;

    public EmailTextWatcher(View target) {
      this.target = target;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      // Password edits only clear any warning colour on their row.
      if (target.getId() == IdRes.mailset_input_email_password) {
        passwordRow.setBackgroundResource(ColorRes.account_setup_normal_color);
        return;
      }
      emailRow.setBackgroundResource(ColorRes.account_setup_normal_color);
      // Non-empty email text shows the clear button and, for free-typed addresses, refreshes the
      // suggestions.
      if (s.length() > 0) {
        target.setVisibility(View.VISIBLE);
        if (target.getId() == IdRes.ib_delete_email && !isPresetProvider() && suggestionList != null) {
          String input = emailAddressInput.getText().toString().trim();
          suggestionAdapter.filter(input);
          suggestionAdapter.notifyDataSetChanged();
          // Matches without a special suffix show the panel and leave any special mode. An address
          // ending in the gmail or 189 suffix hides the panel and enters that mode; no matches
          // hide the panel and leave the mode.
          if (suggestionAdapter.getCount() > 0) {
            if (!input.endsWith("@189.cn") && !input.endsWith("@gmail.com")) {
              suggestionPanel.setVisibility(View.VISIBLE);
              fitSuggestionListHeight();
              if (gmailMode || account189Mode) {
                exitSpecialMode();
              }
            } else {
              suggestionPanel.setVisibility(View.GONE);
              if (!com.fsck.k9.helper.StringHelper.isBlank(input) && input.toLowerCase().endsWith("@gmail.com")) {
                enterGmailMode();
              } else if (!com.fsck.k9.helper.StringHelper.isBlank(input) && input.toLowerCase().endsWith("@189.cn")) {
                enter189Mode();
              }
            }
          } else {
            suggestionPanel.setVisibility(View.GONE);
            if (gmailMode || account189Mode) {
              exitSpecialMode();
            }
          }
        }
      } else {
        // An empty field hides the clear button and the suggestion panel.
        target.setVisibility(View.GONE);
        if (suggestionPanel != null) {
          suggestionPanel.setVisibility(View.GONE);
        }
      }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }
  }

  /**
   * Implemented inside onNext to cancel a running check and delete the new account.
   */
  public interface CancelCallback {
    void onCancel();
  }

  /**
   * Cached in each row's tag so getView finds the text view without another lookup.
   */
  class ViewHolder {
    TextView text;
  }

  /**
   * Suggests full addresses built from the custom suffixes. The list starts as bare suffixes and
   * filter rebuilds it from the typed text.
   */
  private class SuggestionAdapter extends BaseAdapter {
    private HashMap<String, MailboxConfig> providerBySuffix = new HashMap<>();
    private ArrayList<String> suggestionAddresses = new ArrayList<>();
    private ArrayList<MailboxConfig> providers = new ArrayList<>();

    public SuggestionAdapter() {
      loadProviders();
    }

    @Override
    public int getCount() {
      return suggestionAddresses.size();
    }

    @Override
    public Object getItem(int position) {
      // An out-of-range position gives null instead of throwing.
      if (position < suggestionAddresses.size()) {
        return suggestionAddresses.get(position);
      }
      return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // Reuses a recycled row and its holder, so inflation and lookup happen once per row view.
      if (convertView == null) {
        convertView = LayoutInflater.from(getApplicationContext())
            .inflate(LayoutIds.mailset_suggestion_item, null);
      }
      ViewHolder holder = (ViewHolder) convertView.getTag();
      if (holder == null) {
        holder = new ViewHolder();
        holder.text = (TextView) convertView.findViewById(IdRes.suggestion_text);
        convertView.setTag(holder);
      }
      if (position != -1) {
        holder.text.setText(suggestionAddresses.get(position));
      }
      return convertView;
    }

    /**
     * customProviders must already be built, which readIntentExtras does before bindViews creates
     * the adapter.
     */
    public void loadProviders() {
      providers.addAll(customProviders);
      for (MailboxConfig provider : providers) {
        suggestionAddresses.add(provider.mailSuffix);
        providerBySuffix.put(provider.mailSuffix, provider);
      }
    }

    /**
     * Splits the input at its first '@'. "ann@q" keeps every suffix starting with "q" as "ann@"
     * plus the suffix; "ann" has an empty domain and matches all suffixes.
     */
    public void filter(String input) {
      int indexOf = input.indexOf("@");
      boolean blank = com.fsck.k9.helper.StringHelper.isBlank(input);
      String domain = "";
      if (!blank) {
        if (indexOf != -1) {
          String name = input.substring(0, indexOf);
          domain = input.substring(indexOf + 1, input.length());
          input = name;
        }
      } else {
        input = "";
      }
      // The list is cleared and refilled while holding its own lock.
      synchronized (suggestionAddresses) {
        suggestionAddresses.clear();
        for (MailboxConfig provider : providers) {
          String suffix = provider.mailSuffix;
          if (suffix != null && suffix.startsWith(domain)) {
            suggestionAddresses.add(input + "@" + provider.mailSuffix);
          }
          // At most 30 suggestions are kept.
          if (suggestionAddresses.size() >= 30) {
            break;
          }
        }
      }
    }

    @Override
    public long getItemId(int position) {
      // Every row reports id 0; rows are identified by position.
      return 0L;
    }
  }
}
