/*
 * Shows the settings screen for one mail account, chosen by the uuid extra that start() puts in
 * the launching Intent, along with a list of all accounts and several app-wide switches. onCreate
 * binds each row and switch to its handler and registers a local receiver for account deletion.
 * onResume rebuilds the account list, syncs the switches from static flags on the application
 * class and starts listening for storage mount changes, which onPause undoes. The list puts the
 * bound account first and appends cloud emails as placeholder entries without a uuid. Cache
 * clearing runs as a cancelable task on the app executor and reports the freed size back on the UI
 * thread.
 */
package com.cyrovio.mailapp.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.flowcontrol.ProxyFlowControl;
import app.task.CancelableRunnable;
import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.CommonUtils;
import com.cn21.android.utils.task.DirectionalFlowTask;
import com.cyrovio.mailapp.AppStorage;
import com.cyrovio.mailapp.ColorRes;
import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.activity.setup.CalendarReminderSetting;
import com.cyrovio.mailapp.activity.setup.NewMailNotifySetting;
import com.cyrovio.mailapp.activity.setup.UserPrivacyProtectionActivity;
import com.cyrovio.mailapp.gesturelock.GesturePasswordStore;
import com.cyrovio.mailapp.image.WebLinkHelper;
import com.cyrovio.mailapp.log.AppStatistic;
import com.cyrovio.mailapp.mailapi.data.FlowconOrderDatas;
import com.cyrovio.mailapp.view.NavigationActionBar;
import com.fsck.k9.Account;
import com.fsck.k9.BaseAccount;
import com.fsck.k9.K9;
import com.fsck.k9.Preferences;
import com.fsck.k9.mail.store.StorageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Accounts extends K9Activity {
    /**
     * Zero-length template passed to toArray, so the adapter gets a BaseAccount[] sized to the
     * list.
     */
    private static final BaseAccount[] EMPTY_ACCOUNTS = new BaseAccount[0];

    private NavigationActionBar actionBar;

    private LinearLayout newFeatureLayout = null;

    private LinearLayout smsNotificationLayout = null;

    private ListView accountListView = null;

    private View addAccountView;

    private View calendarReminderView;

    private View attachmentBackupView;

    private View accountListView2;

    private View notificationView;

    private View signatureView, electronicSignatureView;

    private View singleChoiceView;

    private View privacyView, savePathView;

    private View clearCacheView;

    private View feedbackView;

    private View aboutView;

    private View exitView;

    private TextView accountNameView;

    private TextView subtitleView;

    private CheckBox replyOriginalCheck;

    private View conversationModeView;

    private CheckBox conversationModeCheck;

    private LinearLayout freeFlowLayout;

    private CheckBox freeFlowCheck;

    /**
     * Account list as last read by refreshAccounts, with the bound account moved to slot 0 when
     * one exists.
     */
    private BaseAccount[] accounts = null;

    private Account defaultAccount = null;

    /**
     * Result of AccountUtils.getBoundAccount at the last refresh, or null; it decides the SMS row,
     * the electronic signature, calendar and backup rows, the bound label in the list and how help
     * opens.
     */
    private Account boundAccount = null;

    private Context context;

    /**
     * The account this screen was opened for, looked up from the uuid extra; the delete receiver
     * replaces it with the default account when it is removed.
     */
    private Account account;

    /**
     * Loading dialog shown while the cache is cleared; CacheClearTask dismisses it when it
     * finishes.
     */
    private Dialog progressDialog;

    /**
     * Set by the delete receiver; onBackPressed then opens the default account before finishing,
     * if any accounts remain.
     */
    boolean accountDeleted = false;

    /**
     * Set true when an attempt to switch free flow on was refused, so the click listener that
     * follows does not save the reverted state.
     */
    private boolean ignoreFreeFlowChange;

    /**
     * True only while updateFreeFlowView sets the switch, so the change listener returns at once
     * instead of opening or closing the proxy.
     */
    private boolean syncingFreeFlow;

    /**
     * Assigned at the end of onCreate and still null if onCreate returned early, which is why
     * onDestroy checks it.
     */
    private DeleteAccountBroadcast deleteAccountReceiver;

    /**
     * Reads the new-mail notification flag from the REPORT_INFO preferences, defaulting to true
     * when it was never written; it locks the same preferences object as
     * setNotificationNewMailEnabled.
     */
    public static boolean isNotificationNewMailEnabled() {
        SharedPreferences accountPreferences = K9.app.getSharedPreferences("REPORT_INFO", Context.MODE_PRIVATE);
        synchronized (accountPreferences) {
            return accountPreferences.getBoolean("mail189_background_isNotificationNewMail", true);
        }
    }

    /**
     * Rebuilds the list from Preferences, reorders it for the bound account, appends cloud emails
     * and sets the visibility of the rows that need a bound account. It runs on every resume and
     * on each storage mount change, and finishes the activity when no entries are left.
     */
    private void refreshAccounts() {
        accounts = Preferences.getPreferences(this).getAccounts();
        boundAccount = AccountUtils.getBoundAccount(this);
        if (boundAccount != null) {
            int index = 0;
            // Entries are matched by getEmail(). If nothing matches, index stays 0 and slot 0 is simply
            // replaced by the bound account.
            for (int i = 0; i < accounts.length; i++) {
                if (accounts[i].getEmail().equals(boundAccount.getEmail())) {
                    index = i;
                    break;
                }
            }
            // 绑定账号排在第一位
            accounts[index] = accounts[0];
            accounts[0] = boundAccount;
            // The SMS notification row is shown only while a bound account exists.
            smsNotificationLayout.setVisibility(View.VISIBLE);
            //第一次显示
            if (!CommonUtils.getPrefBoolean(this, "sms_notification_used_prompt")) {
                MainFunctionPromptActivity.show(this, "SmsNotification");
                //隐藏动画
                if (Build.VERSION.SDK_INT >= 5) {
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            }

        } else {
            smsNotificationLayout.setVisibility(View.GONE);
        }

        // Read after the reorder; it names the label when no default sender uuid is set and is
        // what onBackPressed opens.
        defaultAccount = Preferences.getPreferences(this).getDefaultAccount();

        // Copied into a growable list so cloud entries can be appended without changing the
        // accounts array.
        List<BaseAccount> accountList = new ArrayList<>(accounts.length);
        accountList.addAll(Arrays.asList(accounts));

        ArrayList<String> cloudAccountList = AccountUtils.getCloudAccountEmails(this);

        // Cloud emails are appended only when at least one real account exists. Their getUuid() is null,
        // and the adapter uses that to mark them as not added.
        if (accountList.size() > 0 && cloudAccountList != null && cloudAccountList.size() > 0) {
            for (String accountEmail : cloudAccountList) {
                Accounts.CloudAccount fakeAccount = new Accounts.CloudAccount();
                fakeAccount.setEmail(accountEmail);
                accountList.add(fakeAccount);
            }
        }

        //设置账号管理列表
        AccountAdapter adapter = new AccountAdapter(accountList.toArray(EMPTY_ACCOUNTS));
        accountListView.setAdapter(adapter);

        // Cloud emails are never added to an empty list, so this case means no account is stored
        // at all; returning here skips the label code that reads defaultAccount.
        if (accountList.size() <= 0) {
            //关闭手势密码
            GesturePasswordStore.clearPassword(this);
            //显示账号登录指引
            showAccountGuide(true);
            this.finish();
            return;
        }
        //选中账号邮箱默认显示
        if (!TextUtils.isEmpty(Mail189App.defaultSenderUuid)) {
            Account accountDefault = Preferences.getPreferences(this).getAccount(Mail189App.defaultSenderUuid);
            if (accountDefault != null) {
                accountNameView.setText(CommonUtils.normalizeAddress(accountDefault.getEmail(), true));
            }
        } else {
            //账号邮箱默认显示
            accountNameView.setText(CommonUtils.normalizeAddress(defaultAccount.getEmail(), true));
        }

        //显示电子签名
        if (boundAccount != null && boundAccount.isOperatorAccountConfirmed() && Mail189App.signetEnabled) {
            electronicSignatureView.setVisibility(View.VISIBLE);
        } else {
            electronicSignatureView.setVisibility(View.GONE);
        }

        // Calendar reminder and attachment backup are offered only with a bound account.
        if (boundAccount != null) {
            calendarReminderView.setVisibility(View.VISIBLE);
            attachmentBackupView.setVisibility(View.VISIBLE);
        } else {
            calendarReminderView.setVisibility(View.GONE);
            attachmentBackupView.setVisibility(View.GONE);
        }

    }

    /**
     * A positive getMailDaysFetch() is shown as the number itself, e.g. 3 gives "3". Zero or a negative value
     * shows the default choice label.
     */
    private void updateAccountCount() {
        String subtitle = "";
        if (account != null && account.getMailDaysFetch() > 0) {
            subtitle += account.getMailDaysFetch();
        } else {
            subtitle = getResources().getString(StringRes.single_choice_default);
        }
        subtitleView.setText(subtitle);
    }

    /**
     * Shows the free-flow row only when DirectionalFlowTask reports an effective order, and
     * mirrors whether the proxy is open. It returns early when the activity is finishing or the
     * switch was never bound because onCreate returned before reaching it.
     */
    private void updateFreeFlowView() {
        if (isFinishing() || freeFlowCheck == null) {
            return;
        }
        // The switch is synced from the proxy state. The change listener is skipped while
        // syncing, so setChecked here does not open or close the proxy.
        if (DirectionalFlowTask.hasEffectiveOrder()) {
            freeFlowLayout.setVisibility(View.VISIBLE);
            syncingFreeFlow = true;
            if (ProxyFlowControl.isProxyOpened2()) {
                freeFlowCheck.setBackgroundResource(DrawableRes.switch_on);
                freeFlowCheck.setChecked(true);
            } else {
                freeFlowCheck.setBackgroundResource(DrawableRes.switch_off);
                freeFlowCheck.setChecked(false);
            }
            syncingFreeFlow = false;
        } else {
            freeFlowLayout.setVisibility(View.GONE);
        }
    }

    /**
     * If the state changes, setChecked fires the listener set in onCreate, which writes the same
     * value back to preferences.
     */
    private void updateConversationMode() {
        conversationModeCheck.setChecked(Mail189App.mailConversationModel);
        if (Mail189App.mailConversationModel) {
            conversationModeCheck.setBackgroundResource(DrawableRes.switch_on);
        } else {
            conversationModeCheck.setBackgroundResource(DrawableRes.switch_off);
        }
    }

    /**
     * As with conversation mode, a changed state makes the listener store isReplyOriginal again
     * with the same value.
     */
    private void updateReplyOriginal() {
        replyOriginalCheck.setChecked(Mail189App.replyOriginal);
        if (Mail189App.replyOriginal) {
            replyOriginalCheck.setBackgroundResource(DrawableRes.switch_on);
        } else {
            replyOriginalCheck.setBackgroundResource(DrawableRes.switch_off);
        }
    }

    /**
     * Reopens the default account only when the receiver flagged a deletion and accounts remain;
     * in every case the screen finishes.
     */
    @Override
    public void onBackPressed() {
        Account[] infos = Preferences.getPreferences(this).getAccounts();
        if (infos != null && infos.length > 0 && accountDeleted) {
            openAccount(defaultAccount);
        }

        this.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // context is assigned first since the handlers and dialogs below resolve their strings
        // through it.
        this.context = this;
        super.onCreate(savedInstanceState);
        accounts = Preferences.getPreferences(this).getAccounts();
        defaultAccount = Preferences.getPreferences(this).getDefaultAccount();
        // With no stored accounts the login guide replaces this screen and no views are inflated.
        if (accounts.length <= 0) {
            //显示登录页面
            showAccountGuide(true);
            this.finish();
            return;
        }

        // The uuid comes from start(); a missing or unknown uuid finishes the screen, because
        // several handlers below pass account on.
        String accountUuid = getIntent().getStringExtra("uuid");
        account = Preferences.getPreferences(Accounts.this).getAccount(accountUuid);
        if (account == null) {
            finish();
            return;
        }

        setContentView(LayoutIds.accounts);

        actionBar = (NavigationActionBar) findViewById(IdRes.navigation_bar);
        actionBar.setTitle(context.getResources().getString(StringRes.account_settings_title));
        actionBar.getEditTitleView().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        newFeatureLayout = (LinearLayout) findViewById(IdRes.new_feature_layout);
        // Tapping the banner hides it, marks the flag that keeps it hidden on later launches and
        // opens the help page.
        newFeatureLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                newFeatureLayout.setVisibility(View.GONE);

                CommonUtils.markPrefFlag(Accounts.this, "accounts_new_feature");
                WebPageActivity.start(Accounts.this, "https://help.mailapp.example/a/bangzhuzhongxin/zhanghaoguanli/helpManage.html", true);
            }
        });
        // The banner shows until accounts_new_feature has been marked.
        boolean hasNewFeatureFlag = CommonUtils.getPrefBoolean(this, "accounts_new_feature");
        if (!hasNewFeatureFlag) {
            newFeatureLayout.setVisibility(View.VISIBLE);
        }

        smsNotificationLayout = (LinearLayout) findViewById(IdRes.sms_notification_layout);
        accountListView = (ListView) findViewById(IdRes.account_list);
        addAccountView = findViewById(IdRes.add_account);
        addAccountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppStatistic.trackEvent(Accounts.this, "AddAccount");
                //是否绑定云邮箱
                Account bindAccount = AccountUtils.getBoundAccount(Accounts.this);
                if (bindAccount != null) {
                    MailSetCustomActivity.openLoginChild(Accounts.this, 7, 4, "");
                } else {
                    MailSetSelectActivity.start(Accounts.this, false, false);
                }
            }
        });

        //日程提醒
        calendarReminderView = findViewById(IdRes.calendar_reminder);
        calendarReminderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Accounts.this, CalendarReminderSetting.class));
            }
        });

        attachmentBackupView = findViewById(IdRes.attachment_backup);
        attachmentBackupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Accounts.this, AttachmentBackupSettingActivity.class));
            }
        });

        privacyView = findViewById(IdRes.privacy_protection);
        privacyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserPrivacyProtectionActivity.start(Accounts.this, account);
            }
        });

        accountListView2 = findViewById(IdRes.current_account);
        accountListView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the full account list with request code 2; this screen rebuilds its own
                // list in onResume when it comes back.
                AccountsListActivity.startForResult(Accounts.this, 2);
            }
        });
        accountNameView = (TextView) findViewById(IdRes.current_account_name);
        //消息签名
        signatureView = findViewById(IdRes.signature);
        signatureView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AppStatistic.trackEvent(Accounts.this, "SetSignature");
                Mail189App.cloudManager.recordAction(account, "setting");
                MessageSignatureSetupActivity.start4(context);
            }
        });
        //电子签名
        electronicSignatureView = findViewById(IdRes.electronic_signature);
        electronicSignatureView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AppStatistic.trackEvent(Accounts.this, "ElectronicSignature");
                AccountSignetSetupActivity.start(context);
            }
        });
        //新邮件通知
        notificationView = findViewById(IdRes.new_mail_notification);
        notificationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppStatistic.trackEvent(context, "MessageNotification");
                startActivity(new Intent(Accounts.this, NewMailNotifySetting.class));
            }
        });
        singleChoiceView = findViewById(IdRes.single_choice);
        singleChoiceView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The chosen fetch setting is shown again by updateAccountCount when this screen
                // resumes.
                SettingSinglechoiceListActivity.start(Accounts.this,
                        account, 2);
            }
        });
        subtitleView = (TextView) findViewById(IdRes.single_choice_value);
        //默认回复原文
        replyOriginalCheck = (CheckBox) findViewById(IdRes.reply_original_check);
        // Each change updates the switch art, the static flag and the isReplyOriginal preference,
        // written synchronously with commit.
        replyOriginalCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                replyOriginalCheck.setBackgroundResource(isChecked ? DrawableRes.switch_on : DrawableRes.switch_off);
                Mail189App.replyOriginal = isChecked;
                Preferences.getPreferences(Accounts.this).getPreferences().edit()
                        .putBoolean("isReplyOriginal", Mail189App.replyOriginal).commit();
            }
        });
        //对话模式
        conversationModeView = findViewById(IdRes.conversation_mode);
        // The row is shown only when subject mode is enabled app-wide, but its switch listener is
        // set either way.
        conversationModeView.setVisibility(Mail189App.subjectModeEnabled ? View.VISIBLE : View.GONE);
        conversationModeCheck = (CheckBox) findViewById(IdRes.conversation_mode_check);
        conversationModeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                conversationModeCheck.setBackgroundResource(isChecked ? DrawableRes.switch_on : DrawableRes.switch_off);
                if (isChecked) {
                    AppStatistic.trackEvent(getApplicationContext(), "Session");
                }
                Mail189App.mailConversationModel = isChecked;
                Preferences.getPreferences(Accounts.this).getPreferences().edit()
                        .putBoolean("isMailConversationModel", Mail189App.mailConversationModel).commit();
            }
        });
        //保存路径
        savePathView = findViewById(IdRes.save_path);
        savePathView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String[] permissions = {"android.permission.WRITE_EXTERNAL_STORAGE"};
                // The save-path picker opens from onPass of the permission callback for external
                // storage writes.
                requestPermissionsWithCallback(permissions, 0, new PermissionResultHandler() {
                    @Override
                    public void onPass() {
                        AppStatistic.trackEvent(Accounts.this, "Savepath");
                        Mail189SetsaveDirActivity.start(Accounts.this, K9.getAttachmentDefaultPath());
                    }
                });
            }
        });

        freeFlowLayout = (LinearLayout) findViewById(IdRes.free_flow);
        freeFlowCheck = (CheckBox) findViewById(IdRes.free_flow_check);
        // Turning on runs a chain of checks: network type must be 0, an already open proxy is only
        // acknowledged, then a stored encoded order must exist, parse and yield an effective order
        // with an id for this package before prepareProxy and openProxy2 run. Each refusal
        // unchecks the switch, shows a toast and sets ignoreFreeFlowChange.
        freeFlowCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Changes made by updateFreeFlowView are ignored here so syncing never opens or
                // closes the proxy.
                if (syncingFreeFlow) {
                    return;
                }
                if (isChecked) {
                    int networkType = CommonUtils.getNetworkType2(Accounts.this);
                    if (networkType != 0) {
                        // setChecked(false) re-enters this listener with false, which takes the
                        // closing branch below before this call continues.
                        freeFlowCheck.setChecked(false);
                        CommonUtils.showShortToast(getApplicationContext(), context.getResources().getString(StringRes.free_flow_network_unsupported));
                        // Set after the nested call returns, so the click listener, which
                        // Android's CompoundButton calls after the change listener, skips saving.
                        ignoreFreeFlowChange = true;
                        return;
                    }

                    // Proxy already open: only the switch art and the statistic are updated.
                    if (ProxyFlowControl.isProxyOpened2()) {
                        freeFlowCheck.setBackgroundResource(DrawableRes.switch_on);
                        ignoreFreeFlowChange = false;
                        AppStatistic.trackEvent(Accounts.this, "FreeFlowSwitchOpen");
                        return;
                    }

                    String orderInfoEncoded = DirectionalFlowTask.getOrderInfo("DirectionalFlowToken");
                    if (TextUtils.isEmpty(orderInfoEncoded)) {
                        CommonUtils.showShortToast(getApplicationContext(), context.getResources().getString(StringRes.free_flow_no_order));
                        freeFlowCheck.setChecked(false);
                        ignoreFreeFlowChange = true;
                        return;
                    }

                    FlowconOrderDatas orderDatas = DirectionalFlowTask.parseOrderDatas(orderInfoEncoded);
                    if (orderDatas == null) {
                        CommonUtils.showShortToast(getApplicationContext(), context.getResources().getString(StringRes.free_flow_no_order));
                        freeFlowCheck.setChecked(false);
                        ignoreFreeFlowChange = true;
                        return;
                    }

                    // The package name selects which order in the parsed data applies to this app.
                    FlowconOrderDatas.OrderBindData orderbind = orderDatas.getFirstEffectiveOrder(K9.app.getPackageName());
                    if (orderbind == null || TextUtils.isEmpty(orderbind.orderId)) {
                        CommonUtils.showShortToast(getApplicationContext(), context.getResources().getString(StringRes.free_flow_no_order));
                        freeFlowCheck.setChecked(false);
                        ignoreFreeFlowChange = true;
                        return;
                    }

                    if (!ProxyFlowControl.prepareProxy(orderInfoEncoded, orderbind.orderId)) {
                        CommonUtils.showShortToast(getApplicationContext(), context.getResources().getString(StringRes.free_flow_open_failed));
                        freeFlowCheck.setChecked(false);
                        ignoreFreeFlowChange = true;
                        return;
                    }

                    // Reached only after every check passed; clearing ignoreFreeFlowChange lets
                    // the following click save the checked state.
                    ProxyFlowControl.openProxy2();
                    ignoreFreeFlowChange = false;
                    Account info = AccountUtils.getBoundAccount(K9.app);
                    Mail189App.cloudManager.recordAction(info, "freeFlow");
                    AppStatistic.trackEvent(Accounts.this, "FreeFlowSwitchOpen");
                } else {
                    // Unchecking closes the proxy only if it is open, so the nested
                    // setChecked(false) calls from refusals leave an unopened proxy untouched.
                    if (ProxyFlowControl.isProxyOpened2()) {
                        ProxyFlowControl.closeProxy();
                        AppStatistic.trackEvent(Accounts.this, "FreeFlowSwitchClose");
                    }
                }
                // Art is refreshed only when the saved flag differs from the new state; the click
                // listener updates that flag afterwards.
                if (Mail189App.openFreeFlow != isChecked) {
                    freeFlowCheck.setBackgroundResource(isChecked ? DrawableRes.switch_on : DrawableRes.switch_off);
                }
            }
        });
        // Runs after the change listener on a tap and persists the switch state to isOpenFreeFlow
        // unless the last change was refused.
        freeFlowCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ignoreFreeFlowChange) {
                    Mail189App.openFreeFlow = freeFlowCheck.isChecked();
                    Preferences.getPreferences(Accounts.this).getPreferences().edit()
                            .putBoolean("isOpenFreeFlow", Mail189App.openFreeFlow).commit();
                }
            }
        });
        feedbackView = findViewById(IdRes.help_feedback);
        feedbackView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Mail189App.cloudManager.recordAction(account, "feedback");
                AppStatistic.trackEvent(getApplicationContext(), "Help");
                String helpCenter = getResources().getString(StringRes.help_center_url);
                // With a bound account the help page goes through WebLinkHelper together with that
                // account; otherwise it opens as a plain web page.
                if (boundAccount != null) {
                    WebLinkHelper.openUrlByType(Accounts.this, 3,
                            helpCenter, boundAccount);
                } else {
                    WebPageActivity.start(Accounts.this, helpCenter,
                            true);
                }
            }
        });
        //关于
        aboutView = findViewById(IdRes.about);
        aboutView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AppStatistic.trackEvent(getApplicationContext(), "About");
                AboutActivity.start(Accounts.this, account);
            }
        });
        //退出
        exitView = findViewById(IdRes.exit);
        exitView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.e("dev", "exit click!");
                showExitDialog();
            }
        });
        //缓存清理
        clearCacheView = findViewById(IdRes.clear_cache);
        // Clearing asks for confirmation, then for the storage write permission, and only then
        // shows the loading dialog and starts CacheClearTask.
        clearCacheView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final String title = context.getResources().getString(StringRes.clear_cache_title);
                String message = context.getResources().getString(StringRes.clear_cache_message);
                String buttonYes = context.getResources().getString(StringRes.dialog_ok);
                String buttonNo = context.getResources().getString(StringRes.dialog_cancel);
                AppStatistic.trackEvent(getApplicationContext(), "ClearCatch");
                DialogUtils.showConfirmDialog(Accounts.this, title, message, buttonYes, buttonNo,
                        new DialogUtils.ConfirmCallback() {

                            @Override
                            public void yesClicked(TextView tvConfirm, Dialog dialog) {
                                dialog.dismiss();

                                String[] permissions = {
                                        "android.permission.WRITE_EXTERNAL_STORAGE"
                                };
                                requestPermissionsWithCallback(permissions, 0, new PermissionResultHandler() {
                                    @Override
                                    public void onPass() {
                                        progressDialog = DialogUtils.showLoadingDialog(Accounts.this, context.getResources().getString(StringRes.clear_cache_progress));
                                        CancelableRunnable cacheClearTask = new CacheClearTask();
                                        // The task is added to the loader before it is executed;
                                        // run removes it from the loader again when it sees a
                                        // cancel.
                                        getLoader().addTask(cacheClearTask);
                                        ((Mail189App) getApplication()).getDefaultExecutor().execute(cacheClearTask);
                                    }
                                });
                            }

                            @Override
                            public void cancelClicked(TextView tvCancel) {

                            }
                        });
            }
        });

        // Registered with LocalBroadcastManager, so only broadcasts sent inside this app process
        // reach it.
        deleteAccountReceiver = new DeleteAccountBroadcast();
        LocalBroadcastManager.getInstance(context).registerReceiver(deleteAccountReceiver,
                new IntentFilter("account_delete_action"));
    }

    @Override
    protected void onDestroy() {
        // Skipped when onCreate finished early and never created the receiver.
        if (deleteAccountReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(deleteAccountReceiver);
        }
        super.onDestroy();
    }

    /**
     * Handler for a String event; the text is not read, and the free-flow switch is re-synced.
     */
    public void onEventMainThread(String m) {
        updateFreeFlowView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes the listener added in onResume, so mount changes no longer refresh the list
        // while paused.
        StorageManager storageManager = StorageManager.getInstance(getApplication());
        storageManager.removeListener(storageListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // refreshAccounts can finish the activity when no entries remain; the updates after it
        // still run on the bound views.
        refreshAccounts();
        updateConversationMode();
        updateReplyOriginal();
        StorageManager storageManager = StorageManager.getInstance(getApplication());
        storageManager.addListener(storageListener);
        updateFreeFlowView();
        updateAccountCount();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected boolean shouldRegisterEvents() {
        return true;
    }

    /**
     * Adapter over real accounts and cloud placeholders; each row shows the normalized email, a
     * status label and a click target chosen by whether the entry has a uuid.
     */
    class AccountAdapter extends ArrayAdapter<BaseAccount> {
        public AccountAdapter(BaseAccount[] accounts) {
            super(Accounts.this, 0, accounts);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final BaseAccount entry = getItem(position);

            // A recycled row view is reused as is; only a new one is inflated.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(LayoutIds.accounts_item, parent, false);
            }

            // The holder is cached in the view tag so the child lookups happen once per row view.
            ViewHolder holder = (ViewHolder) convertView.getTag();
            if (holder == null) {
                holder = new ViewHolder();
                holder.clickArea = convertView.findViewById(IdRes.account_item);
                holder.nameView = (TextView) convertView.findViewById(IdRes.account_item_name);
                holder.statusView = (TextView) convertView.findViewById(IdRes.account_item_status);
                convertView.setTag(holder);
            }
            holder.nameView.setText(CommonUtils.normalizeAddress(entry.getEmail(), true));

            // The listener is set again on each bind because a reused row may have shown another
            // entry.
            holder.clickArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (TextUtils.isEmpty(entry.getUuid())) {
                        MenuMoreActivity.startWithEmail(Accounts.this, entry.getEmail());
                    } else {
                        MenuMoreActivity.startWithAccount(Accounts.this, entry.getUuid(), false);
                    }
                }
            });

            // Both branches set the normal color so a reused row that was last shown inactive is
            // reset.
            if (boundAccount != null && boundAccount.getEmail().equals(entry.getEmail())) {
                holder.statusView.setVisibility(View.VISIBLE);
                holder.statusView.setText(StringRes.account_bound_label);
                holder.nameView.setTextColor(getResources().getColor(ColorRes.account_name_normal));
            } else {
                holder.statusView.setVisibility(View.GONE);
                holder.nameView.setTextColor(getResources().getColor(ColorRes.account_name_normal));
            }

            // An entry with empty getUuid() overrides the bound label with the not-added label and the
            // inactive color.
            if (TextUtils.isEmpty(entry.getUuid())) {
                holder.statusView.setVisibility(View.VISIBLE);
                holder.statusView.setText(StringRes.account_not_added_label);
                holder.nameView.setTextColor(getResources().getColor(ColorRes.account_name_inactive));
            }

            return convertView;
        }

        class ViewHolder {
            public View clickArea;

            public TextView nameView;

            public TextView statusView;
        }

    }

    /**
     * The uuid extra is what onCreate looks up; an unknown uuid makes the screen finish at once.
     */
    public static void start(Context context, String accountUuid) {
        Intent i = new Intent(context, Accounts.class);
        i.putExtra("uuid", accountUuid);
        context.startActivity(i);
    }

    /** An account's settings (sender name, avatar) changed: the app sets its mail up again. */
    public static void notifyAccountChanged(Context context) {
        Mail189App.onAccountsUpdated(context);
    }

    /**
     * One checkable item, checked by default, decides whether new-mail notifications stay enabled
     * after logout. The item callback mirrors each toggle into checked, and yes stores it with
     * setNotificationNewMailEnabled, logs out and finishes; cancel does nothing.
     */
    public void showExitDialog() {
        final String title = context.getResources().getString(StringRes.exit_dialog_title);
        final String[] itemArrays = new String[]{
                context.getResources().getString(StringRes.exit_dialog_keep_notification)
        };
        final boolean checked[] = new boolean[]{
                true
        };// 给每一个item设置默认状态
        String yes = context.getResources().getString(StringRes.dialog_ok);
        String no = context.getResources().getString(StringRes.dialog_cancel);
        DialogUtils.showItemListDialog(context, title, itemArrays, checked, new DialogUtils.ItemClickCallback() {

            @Override
            public void onItemClicked(AdapterView<?> adapter, View view, int position, long arg3, boolean isSelected, Dialog dialog) {
                if (isSelected) {
                    checked[position] = true;
                } else {
                    checked[position] = false;
                }
            }

        }, yes, no, new DialogUtils.ConfirmCallback() {

            @Override
            public void yesClicked(TextView tvConfirm, Dialog dialog) {
                // 把状态保存到前台设置文件中
                if (checked[0]) {
                    Accounts.setNotificationNewMailEnabled(true);
                    ((Mail189App) getApplication()).logout();
                    finish();
                } else {
                    Accounts.setNotificationNewMailEnabled(false);
                    ((Mail189App) getApplicationContext()).logout();
                    finish();
                }
            }

            @Override
            public void cancelClicked(TextView tw) {

            }
        });
    }

    /**
     * 显示账号登陆指引
     */
    private void showAccountGuide(boolean isOpenSetting) {
        // Opens the login guide; both callers finish this activity right after.
        MailAccountGuideActivity.start(this);
    }
    /**
     * Synchronous commit under the same lock as isNotificationNewMailEnabled, so a read after it
     * returns sees the new value.
     */
    public static void setNotificationNewMailEnabled(boolean isNotificationNewMail) {
        SharedPreferences accountPreferences = K9.app.getSharedPreferences("REPORT_INFO", Context.MODE_PRIVATE);
        synchronized (accountPreferences) {
            SharedPreferences.Editor editor = accountPreferences.edit();
            editor.putBoolean("mail189_background_isNotificationNewMail", isNotificationNewMail);
            editor.commit();
        }
    }


    /**
     * Reacts to account_delete_action: if the deleted uuid is this screen's account, or only one
     * account is left, it marks accountDeleted and falls back to the default account. Separately,
     * it clears the stored unbind uuid when that uuid names the deleted account.
     */
    public class DeleteAccountBroadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (action != null && action.equals("account_delete_action")) {
                    String deletedAccountUuid = intent.getStringExtra("account_uuid");
                    String currentAccountUuid = account.getUuid();
                    Account[] accounts = Preferences.getPreferences(Accounts.this).getAccounts();
                    // Example: deleting another account while two remain changes nothing; deleting
                    // one so that a single account is left also switches to the default.
                    if ((!TextUtils.isEmpty(deletedAccountUuid) && deletedAccountUuid.equals(currentAccountUuid))
                            || (accounts != null && accounts.length == 1)) {
                        accountDeleted = true;
                        // 当前账号被删,切换到入口账号
                        account = Preferences.getPreferences(Accounts.this).getDefaultAccount();
                    }
                    // 清除已删除账号的解绑标记
                    SharedPreferences prefs = Preferences.getPreferences(Accounts.this).getPreferences();
                    String unbindAccold = Mail189App.getUnbindAccountUuid(prefs);
                    // An empty or missing account_uuid never matches, so such a broadcast leaves
                    // the unbind marker in place.
                    if (!TextUtils.isEmpty(deletedAccountUuid) && deletedAccountUuid.equals(unbindAccold)) {
                        Mail189App.setUnbindAccountUuid("", prefs.edit());
                    }
                }
            }
        }

    }

    /**
     * List-only entry for a cloud email. getUuid() returns null, which the adapter reads as not added
     * and opens by email instead of by account.
     */
    class CloudAccount implements BaseAccount {
        /**
         * The email given through setEmail, the only value this placeholder carries.
         */
        String email;
        public void setEmail(String email) {
            this.email = email;
        }

        @Override
        public String getEmail() {
            return email;
        }

        @Override
        public String getDescription() {
            return null;
        }

        @Override
        public String getUuid() {
            return null;
        }
    }

    /**
     * Casts to Account, so callers must pass a stored account, never a CloudAccount. An
     * unavailable account gets a toast and false; otherwise it becomes the active account and its
     * auto-expand folder opens unless the name is the -NONE- marker.
     */
    private boolean openAccount(BaseAccount account) {
        Account realAccount = (Account) account;
        if (!realAccount.isAvailable(this)) {
            String message = getString(StringRes.account_unavailable, account.getDescription());
            CommonUtils.showShortToast(getApplication(), message);
            Log.i("k9", "refusing to open account that is not available");
            return false;
        }
        ((Mail189App) getApplication()).setActiveAccount(realAccount.getUuid());

        if (!"-NONE-".equals(realAccount.getAutoExpandFolderName())) {
            MainFunctionActivity.startFolder(this, realAccount, realAccount.getAutoExpandFolderName());
        }
        return true;
    }

    /**
     * Mount and unmount both rebuild the list; it is registered only between onResume and onPause.
     */
    private StorageManager.StorageListener storageListener = new StorageManager.StorageListener() {

        @Override
        public void onUnmount(String providerId) {
            refreshAccounts();
        }

        @Override
        public void onMount(String providerId) {
            refreshAccounts();
        }
    };

    /**
     * Deletes files under the attachment save path, the cache directory and the avatar directory
     * on an executor thread, summing their sizes in bytesDeleted. Cancellation is checked after
     * the first two directories, and the result goes to the UI through runIfActive.
     */
    class CacheClearTask implements CancelableRunnable {
        boolean cancelled = false;
        long bytesDeleted = 0;

        /**
         * Deletes files only; directories are walked but left in place. Each file's length is
         * added before it is deleted. A null or missing path, or a directory whose listing is null
         * or empty, is skipped.
         */
        private void deleteRecursively(File pathFile) {
            if (pathFile == null || !pathFile.exists()) {
                return;
            }

            if (pathFile.isDirectory()) {
                File[] files = pathFile.listFiles();
                if (files != null && files.length > 0) {
                    for (File f : files) {
                        deleteRecursively(f);
                    }
                }
            } else {
                bytesDeleted += pathFile.length();
                pathFile.delete();
            }
        }

        @Override
        public void cancel() {
            // cancel and isCancelled lock on the task, so a cancel set from the UI thread is seen
            // by run on the executor thread.
            synchronized (this) {
                cancelled = true;
            }
        }

        @Override
        public boolean isCancelled() {
            synchronized (this) {
                return cancelled;
            }
        }

        @Override
        public void run() {
            File savedFilePath = new File(K9.getAttachmentDefaultPath());
            deleteRecursively(savedFilePath);
            // A cancelled task removes itself from the loader and never touches the dialog or the
            // toast.
            if (isCancelled()) {
                getLoader().removeTask(this);
                return;
            }

            File cacheFilePath = AppStorage.getCacheDir();
            deleteRecursively(cacheFilePath);
            if (isCancelled()) {
                getLoader().removeTask(this);
                return;
            }

            File avartarFilePath = AppStorage.getAvatarDir();
            deleteRecursively(avartarFilePath);

            // Skips the UI step once the activity is finishing.
            if (isFinishing()) {
                return;
            }

            // Bytes become megabytes rounded to three decimals: 1234567 bytes is 1.17737 MB, times
            // 1000 rounds to 1177, giving "1.177MB"; 1572864 bytes gives "1.5MB".
            final String size = (double) Math.round((double) (bytesDeleted * 1.0f / (1024 * 1024)) * 1000.0) / 1000d
                    + "MB";

            runIfActive(new Runnable() {
                public void run() {
                    // 取消loading
                    progressDialog.dismiss();

                    // The formatted size fills the clear_cache_result string shown in the toast.
                    CommonUtils.showShortToast(Accounts.this, context.getResources().getString(StringRes.clear_cache_result, size));
                }
            });
        }
    }

}
