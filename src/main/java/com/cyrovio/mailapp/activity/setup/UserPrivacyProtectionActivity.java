/*
 * Settings screen with switches for invoice authorization, gesture lock, gesture track hiding and
 * fingerprint login. onCreate resolves the edited account from the intent and the logged-in
 * account from AccountUtils, then initTimeFormat binds every view and listener; onResume redraws
 * the fingerprint and gesture rows from stored state. Switch values live in static Mail189App
 * fields, in the gesture password store and in currentAccount. A fingerprint toggle runs as a
 * chain: verifyFingerprint shows a blocking dialog and queries registration status, and each
 * EAccountHelper callback posts a Runnable to the UI thread that may start the next remote call,
 * then updates, saves and redraws the account's fingerprint state. Turning fingerprint on clears
 * any stored gesture password, and the gesture switch refuses to act while fingerprint login is
 * on.
 */
package com.cyrovio.mailapp.activity.setup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.CommonUtils;
import com.cn21.android.utils.task.InvoiceAuthorizeManager;
import com.cyrovio.mailapp.AppFlavor;
import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.activity.DialogUtils;
import com.cyrovio.mailapp.activity.EAccountHelper;
import com.cyrovio.mailapp.activity.K9Activity;
import com.cyrovio.mailapp.gesturelock.GesturePasswordStore;
import com.cyrovio.mailapp.gesturelock.SetGesturePasswordActivity;
import com.cyrovio.mailapp.log.AppStatistic;
import com.cyrovio.mailapp.mailapi.data.AuthorizeInvoiceSwitchInfo;
import com.cyrovio.mailapp.view.NavigationActionBar;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.fsck.k9.Preferences;
import com.fsck.k9.helper.EmailHelper;

public class UserPrivacyProtectionActivity extends K9Activity {
    /**
     * Key for the account UUID, used both in the launching Intent and in the saved instance state.
     */
    private static final String EXTRA_ACCOUNT = "account";

    private NavigationActionBar actionBar;
    /**
     * Set to this activity in onCreate; used by the confirmation dialog and the preference flag
     * checks.
     */
    private Context context;

    // ==================== 发票授权相关UI元素 ====================
    /**
     * 发票授权布局容器
     */
    private LinearLayout lockLayout;

    /**
     * 发票授权开关
     */
    private CheckBox privacyCheckBox;

    // ==================== 手势密码相关UI元素 ====================
    /**
     * 手势密码布局容器
     */
    private LinearLayout gestureLayout;

    /**
     * 手势密码开关
     */
    private CheckBox gestureCheckBox;

    /**
     * 手势密码绘制行（点击进入设置）
     */
    private View gestureDrawRow;

    /**
     * 手势轨迹隐藏开关
     */
    private CheckBox previewCheckBox;

    /**
     * 手势轨迹布局容器
     */
    private LinearLayout gestureDrawLayout;

    // ==================== 指纹登录相关UI元素 ====================
    /**
     * 指纹登录布局容器
     */
    LinearLayout fingerprintLayout;

    /**
     * 指纹登录开关
     */
    CheckBox fingerprintCheckBox;

    /**
     * 应用设置行（点击进入系统的应用详情页）
     */
    private View fingerprintSettingsRow;

    // ==================== 业务相关变量 ====================
    /**
     * 指纹操作时的loading对话框
     */
    DialogUtils.LoadingDialog progressDialog;

    /**
     * 当前登录的邮箱账户
     */
    Account currentAccount;

    /**
     * 当前编辑的邮箱账户
     */
    private Account account;

    /**
     * 手势密码开关状态标志
     */
    boolean gestureEnabled;
    /**
     * 启动安全隐私页
     */
    public static void start(Context context, Account account) {
        // Only the UUID travels in the Intent, and the activity looks the Account up again; a null
        // account throws here on getUuid.
        Intent intent = new Intent(context, UserPrivacyProtectionActivity.class);
        intent.putExtra(EXTRA_ACCOUNT, account.getUuid());
        context.startActivity(intent);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.user_privacy_protection_activity);
        context = this;
        actionBar = (NavigationActionBar) findViewById(IdRes.navigation_bar);
        actionBar.setTitleText(getResources().getString(StringRes.privacy_protection_title));
        actionBar.setBackVisible(true);
        // The title view acts as save-and-close: savePreferences runs first, then the activity
        // finishes.
        actionBar.getEditTitleView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePreferences();
                finish();
            }
        });
        String accountUuid = getIntent().getStringExtra(EXTRA_ACCOUNT);
        // account comes from the Intent UUID and is only used for saving state, while
        // currentAccount from AccountUtils drives the invoice and fingerprint logic, so the two
        // can differ.
        account = Preferences.getInstance(this).getAccount(accountUuid);
        currentAccount = AccountUtils.getCurrentAccount(this);
        // Binds all views; onResume depends on fingerprintLayout, gestureCheckBox and the gesture
        // rows being set here first.
        initTimeFormat();
    }

    @Override
    protected boolean shouldRegisterEvents() {
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A fingerprint call may still be pending when the screen closes, so a showing dialog is
        // dismissed to avoid leaking its window.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }

    }

    /**
     * 确认开启指纹登录的权限
     */
    private void confirmFingerprintPermission() {
        // Shown until the user confirms once: yesClicked sets the fingerlogin_permission_confirm
        // flag that the fingerprint click handler checks, so later clicks go straight to
        // verifyFingerprint; cancel does nothing and leaves the flag unset.
        String title = context.getResources().getString(StringRes.fingerprint_permission_title);
        String content = context.getResources().getString(StringRes.fingerprint_permission_message);
        String confirmButtonText = context.getResources().getString(StringRes.fingerprint_permission_confirm);

        DialogUtils.ConfirmCallback confirmCallback = new DialogUtils.ConfirmCallback() {
            @Override
            public void yesClicked(TextView button, Dialog dialog) {
                dialog.dismiss();
                CommonUtils.markPrefFlag(context, "fingerlogin_permission_confirm");
                verifyFingerprint();
            }

            @Override
            public void cancelClicked(TextView button) {

            }
        };

        DialogUtils.showCustomConfirmDialog(context, title, content, confirmButtonText, "", confirmCallback, true);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any OK result hides the gesture draw and track rows, whatever the requestCode is.
        if (resultCode == Activity.RESULT_OK) {
            gestureDrawRow.setVisibility(View.GONE);
            gestureDrawLayout.setVisibility(View.GONE);
        }
    }

    /**
     * A null event counts as off; the static field is updated before setChecked, so the change
     * listener sees no difference from the field and does not sync again.
     */
    public void onEventMainThread(AuthorizeInvoiceSwitchInfo authorizedSwitch) {
        Mail189App.authorizeInvoiceSwitch = authorizedSwitch == null ? false : authorizedSwitch.authorize;
        privacyCheckBox.setChecked(Mail189App.authorizeInvoiceSwitch);
        if (Mail189App.authorizeInvoiceSwitch) {
            privacyCheckBox.setBackgroundResource(DrawableRes.switch_on);
        } else {
            privacyCheckBox.setBackgroundResource(DrawableRes.switch_off);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // A missing or empty UUID leaves the account resolved from the Intent in place.
        if (savedInstanceState != null) {
            String accountUuid = savedInstanceState.getString(EXTRA_ACCOUNT);
            if (!TextUtils.isEmpty(accountUuid)) {
                account = Preferences.getInstance(this).getAccount(accountUuid);
            }
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The fingerprint row is shown only when there is a logged-in account with a non-empty
        // email, the app flag allows fingerprint and the device supports it; otherwise it is
        // hidden.
        if (currentAccount != null && Mail189App.supportFingerprint && EAccountHelper.isFingerprintSupported(this)
                && !TextUtils.isEmpty(currentAccount.getEmail())) {
            fingerprintLayout.setVisibility(View.VISIBLE);
            if (currentAccount.isFingerprintLoginEnabled()) {
                fingerprintCheckBox.setBackgroundResource(DrawableRes.switch_on);

                // With fingerprint login on, a stored gesture password is removed, keeping the two
                // locks from being active together.
                String password = GesturePasswordStore.loadPassword(this);
                if (!EmailHelper.isEmpty(password)) {
                    GesturePasswordStore.clearPassword(this);
                }

            } else {
                fingerprintCheckBox.setBackgroundResource(DrawableRes.switch_off);

            }
        } else {
            fingerprintLayout.setVisibility(View.GONE);
        }

        // The gesture switch state comes only from whether a password is stored, so clearing it
        // above also turns the switch off here.
        String password = GesturePasswordStore.loadPassword(this);
        updateGestureState(!EmailHelper.isEmpty(password));

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // account must be non-null here; its UUID lets onRestoreInstanceState look it up again.
        outState.putString(EXTRA_ACCOUNT, account.getUuid());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * 保存用户在设置中的变更
     */
    private void savePreferences() {
        // Hands a new editor on the shared preferences to Mail189App.savePreferences; in this
        // document it is called only from the title-bar action.
        Preferences prefs = Preferences.getInstance(this);
        Editor editor = prefs.getPreferences().edit();
        Mail189App.savePreferences(editor);
    }

    /**
     * Binds each view and attaches its listener; the initial switch drawings are set before
     * listeners are attached, so setting the invoice switch's initial checked state does not
     * trigger a sync.
     */
    private void initTimeFormat() {
        // 发票授权布局容器
        lockLayout = (LinearLayout) findViewById(IdRes.invoice_authorize_layout);

        // ==================== 发票授权相关初始化 ====================
        // 发票授权开关
        privacyCheckBox = (CheckBox) findViewById(IdRes.invoice_authorize_checkbox);
        privacyCheckBox.setChecked(Mail189App.authorizeInvoiceSwitch);
        if (Mail189App.authorizeInvoiceSwitch) {
            privacyCheckBox.setBackgroundResource(DrawableRes.switch_on);
        } else {
            privacyCheckBox.setBackgroundResource(DrawableRes.switch_off);
        }
        privacyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Because onEventMainThread updates the static field before it calls setChecked,
                // only a real user change passes this check and reaches the server sync.
                if (Mail189App.authorizeInvoiceSwitch != isChecked) {
                    Mail189App.authorizeInvoiceSwitch = isChecked;
                    privacyCheckBox.setBackgroundResource(isChecked ? DrawableRes.switch_on : DrawableRes.switch_off);
                    // 提交新的授权状态
                    InvoiceAuthorizeManager.getInstance().syncAuthorizeSwitch(UserPrivacyProtectionActivity.this,
                            currentAccount, false, isChecked);
                }
            }
        });


        // ==================== 手势密码相关初始化 ====================
        // 手势密码布局容器
        gestureLayout = (LinearLayout) findViewById(IdRes.gesture_lock_layout);
        // The gesture section's visibility depends only on the app flavor; an analytics event is
        // logged each time the screen is built with gesture lock supported.
        if (AppFlavor.isGestureLockSupported()) {
            AppStatistic.trackEvent(this.getApplicationContext(), "gesture password");
            gestureLayout.setVisibility(View.VISIBLE);
        } else {
            gestureLayout.setVisibility(View.GONE);
        }

        // 手势密码开关
        gestureCheckBox = (CheckBox) findViewById(IdRes.gesture_lock_checkbox);


        // ==================== 指纹识别相关初始化 ====================
        // 指纹登录布局和开关
        fingerprintLayout = (LinearLayout) findViewById(IdRes.fingerprint_login_layout);
        fingerprintCheckBox = (CheckBox) findViewById(IdRes.fingerprint_login_checkbox);

        fingerprintSettingsRow = findViewById(IdRes.app_settings_row);
        fingerprintSettingsRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tries this package's app-details settings page first; if starting it throws, it
                // falls back to the general system settings, and that fallback Intent has no
                // NEW_TASK flag.
                Intent intent = new Intent();
                try {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivity(intent);
                } catch (Exception e) {
                    intent = new Intent(Settings.ACTION_SETTINGS); // 进入手机系统的设置界面
                    startActivity(intent);
                }
            }
        });


        // ==================== 事件监听器设置 ====================
        // 手势密码开关点击事件
        gestureCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The gesture switch is blocked while fingerprint login is on; otherwise the third
                // argument passed to SetGesturePasswordActivity equals gestureEnabled, true when a
                // password is stored and false when none is.
                if (currentAccount != null && currentAccount.isFingerprintLoginEnabled()) {
                    CommonUtils.showLongToast(UserPrivacyProtectionActivity.this.getApplicationContext(),
                            UserPrivacyProtectionActivity.this.getResources().getString(StringRes.gesture_disabled_by_fingerprint));
                    return;
                }
                AppStatistic.trackEvent(UserPrivacyProtectionActivity.this.getApplicationContext(), "open_close_gesture");
                if (gestureEnabled) {
                    SetGesturePasswordActivity.start(UserPrivacyProtectionActivity.this, false, true, false, false, false);
                } else {
                    SetGesturePasswordActivity.start(UserPrivacyProtectionActivity.this, false, false, false, false, false);
                }

            }
        });

        // 手势密码绘制行点击事件
        gestureDrawRow = findViewById(IdRes.gesture_draw_row);
        gestureDrawRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppStatistic.trackEvent(UserPrivacyProtectionActivity.this.getApplicationContext(), "draw gestures password");
                // The draw row opens SetGesturePasswordActivity with only the first flag set,
                // unlike the switch, which never sets it.
                SetGesturePasswordActivity.start(UserPrivacyProtectionActivity.this, true, false, false, false, false);

            }
        });

        // 手势轨迹布局容器
        gestureDrawLayout = (LinearLayout) findViewById(IdRes.gesture_track_layout);

        // 手势轨迹隐藏开关
        previewCheckBox = (CheckBox) findViewById(IdRes.gesture_track_checkbox);
        // The checkbox shows the inverse of gestureTrackShow: with gestureTrackShow true the box
        // is unchecked and drawn with switch_off.
        previewCheckBox.setChecked(!Mail189App.gestureTrackShow);
        if (!Mail189App.gestureTrackShow) {
            previewCheckBox.setBackgroundResource(DrawableRes.switch_on);
        } else {
            previewCheckBox.setBackgroundResource(DrawableRes.switch_off);
        }

        previewCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
                // Writes the inverse back, so checking the box sets gestureTrackShow to false.
                Mail189App.gestureTrackShow = !isChecked;
                if (isChecked) {
                    previewCheckBox.setBackgroundResource(DrawableRes.switch_on);
                } else {
                    previewCheckBox.setBackgroundResource(DrawableRes.switch_off);
                }

            }
        });

        // 指纹登录开关点击事件
        fingerprintCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Checks run in order: logged-in account, then active network, then the one-time
                // permission confirmation, and each failure stops with a toast.
                if (currentAccount == null) {
                    CommonUtils.showLongToast(UserPrivacyProtectionActivity.this.getApplicationContext(), getResources().getString(StringRes.fingerprint_no_account));
                    return;
                }
                //判断网络是否可用
                if (CommonUtils.getActiveConnectedNetwork(UserPrivacyProtectionActivity.this) == null) {
                    CommonUtils.showLongToast(UserPrivacyProtectionActivity.this.getApplicationContext(), getResources().getString(StringRes.network_unavailable));
                    return;
                }

                if (!CommonUtils.getPrefBoolean(context, "fingerlogin_permission_confirm")) {

                    confirmFingerprintPermission();
                } else {
                    verifyFingerprint();
                }
            }
        });

        // 有登录账户时显示发票授权并查询其状态
        if (currentAccount != null) {
            // The invoice row appears only with a logged-in account; this call passes true then
            // false, where a user change passes false and the new state, and the outcome arrives
            // through onEventMainThread.
            lockLayout.setVisibility(View.VISIBLE);
            InvoiceAuthorizeManager.getInstance().syncAuthorizeSwitch(this, currentAccount, true, false);
        } else {
            lockLayout.setVisibility(View.GONE);
        }

    }

    /**
     * 系统指纹的检测
     */
    private void verifyFingerprint() {
        // The message depends on the current state: opening when fingerprint login is off, closing
        // when it is on. currentAccount is non-null here because the click handler returns early
        // without it.
        progressDialog = DialogUtils.showBlockingLoadingDialog(UserPrivacyProtectionActivity.this,
                !currentAccount.isFingerprintLoginEnabled() ? getResources().getString(StringRes.fingerprint_opening) : getResources().getString(StringRes.fingerprint_closing));
        progressDialog.show();
        // The status query starts the callback chain; each callback moves to the UI thread with
        // runOnUiThread before it touches views or the account.
        EAccountHelper.queryRegStatus(this, currentAccount.getOpenId(), new SwitchResultCallback(this));

    }

    /**
     * 指纹状态查询结果回调
     */
    static class SwitchResultCallback implements EAccountHelper.ResultCallback {
        /**
         * The activity is held in an explicit field, and every later callback in the chain reaches
         * it through this reference.
         */
        final UserPrivacyProtectionActivity activity;

        SwitchResultCallback(UserPrivacyProtectionActivity s) {
            this.activity = s;
        }

        @Override
        public void onResult(int resultCode) {
            activity.runOnUiThread(new SwitchResultRunnable(this, resultCode));
        }
    }

    /**
     * 根据不同的结果执行不同的操作
     */
    static class SwitchResultRunnable implements Runnable {

        final SwitchResultCallback callback;
        final int resultCode;

        SwitchResultRunnable(SwitchResultCallback c, int code) {
            this.callback = c;
            this.resultCode = code;
        }

        @Override
        public void run() {

            // The state before the query picks the branch: off means an opening attempt. Results:
            // 0 enables at once, -600005 starts registration, -600001 asks for a remote close and
            // reports failure, -600007 marks fingerprint as unsupported, and any other code
            // reports failure.
            if (!this.callback.activity.currentAccount.isFingerprintLoginEnabled()) {
                AppStatistic.trackEvent(callback.activity, "FingerprintLoginOpen");
                if (resultCode == 0) {
                    callback.activity.currentAccount.setFingerprintLoginEnabled(true);
                    CommonUtils.showLongToast(callback.activity.getApplicationContext(),
                            callback.activity.getResources().getString(StringRes.fingerprint_open_success));

                    String password = GesturePasswordStore.loadPassword(callback.activity);
                    if (!EmailHelper.isEmpty(password)) {
                        GesturePasswordStore.clearPassword(callback.activity);
                    }
                    // Fingerprint is now on, so the gesture switch and its rows are turned off to
                    // match the cleared password.
                    callback.activity.updateGestureState(false);
                } else if (resultCode == -600005) {
                    // Registration only starts here; its outcome is handled by
                    // FingerprintOpenResultRunnable, and the account stays off until then.
                    EAccountHelper.registerFingerprint(callback.activity,
                            callback.activity.currentAccount.getOpenId(), false,
                            new FingerprintOpenCallback(this));
                } else if (resultCode == -600001) {

                    // The close request's result is ignored, and the failure toast and state
                    // change below run without waiting for it.
                    EAccountHelper.closeFingerprint(callback.activity, callback.activity.currentAccount.getOpenId(), new EAccountHelper.ResultCallback() {
                        @Override
                        public void onResult(int finalResultCode) {

                        }
                    });// 关闭指纹登录，无需等待结果

                    CommonUtils.showLongToast(callback.activity.getApplicationContext(),
                            callback.activity.getResources().getString(StringRes.fingerprint_open_failed));
                    callback.activity.currentAccount.setFingerprintLoginEnabled(false);

                } else if (resultCode == -600007) {
                    // The unsupported flag is stored under the app's version label followed by
                    // "_isSupportFingerprint", so it applies to the current version label, and the
                    // fingerprint row is hidden on this screen.
                    Mail189App.supportFingerprint = false;
                    Preferences prefs = Preferences.getInstance(callback.activity);
                    Editor editor = prefs.getPreferences().edit();
                    editor.putBoolean(CommonUtils.getVersionNameLabel(callback.activity.getApplicationContext()) + "_isSupportFingerprint", Mail189App.supportFingerprint).commit();
                    CommonUtils.showLongToast(callback.activity.getApplicationContext(),
                            callback.activity.getResources().getString(StringRes.fingerprint_not_supported));
                    callback.activity.fingerprintLayout.setVisibility(View.GONE);
                    callback.activity.currentAccount.setFingerprintLoginEnabled(false);
                } else {
                    CommonUtils.showLongToast(callback.activity.getApplicationContext(),
                            callback.activity.getResources().getString(StringRes.fingerprint_open_failed));
                    callback.activity.currentAccount.setFingerprintLoginEnabled(false);

                }
                // This runs after every opening result, including -600005, so the dialog closes
                // while registration is still pending.
                if (callback.activity.progressDialog != null && callback.activity.progressDialog.isShowing()) {
                    callback.activity.progressDialog.dismiss();
                }
                // The account is saved and the switch redrawn from its state after each opening
                // result; for -600005 this still shows off.
                callback.activity.currentAccount.save(Preferences.getInstance(K9.appContext));
                callback.activity.fingerprintCheckBox.setBackgroundResource(
                        callback.activity.currentAccount.isFingerprintLoginEnabled() ? DrawableRes.switch_on : DrawableRes.switch_off);

            } else {
                AppStatistic.trackEvent(callback.activity, "FingerprintLoginClose");
                // For a closing attempt, 0 goes on to the remote close and leaves the dialog up
                // until FingerprintCloseResultRunnable dismisses it; -600005 is treated as already
                // closed, and any other code keeps fingerprint login on and reports failure.
                if (resultCode == 0) {
                    EAccountHelper.closeFingerprint(callback.activity, callback.activity.currentAccount.getOpenId(), new FingerprintCloseCallback(this));

                } else if (-600005 == resultCode) {
                    if (callback.activity.progressDialog != null && callback.activity.progressDialog.isShowing()) {
                        callback.activity.progressDialog.dismiss();
                    }
                    CommonUtils.showLongToast(callback.activity.getApplicationContext(),
                            callback.activity.getResources().getString(StringRes.fingerprint_close_success));
                    callback.activity.currentAccount.setFingerprintLoginEnabled(false);
                } else {
                    if (callback.activity.progressDialog != null && callback.activity.progressDialog.isShowing()) {
                        callback.activity.progressDialog.dismiss();
                    }
                    callback.activity.currentAccount.setFingerprintLoginEnabled(true);
                    CommonUtils.showLongToast(callback.activity.getApplicationContext(),
                            callback.activity.getResources().getString(StringRes.fingerprint_close_failed));

                }
                // For result 0 the state has not changed yet; FingerprintCloseResultRunnable saves
                // and redraws again once the close finishes.
                callback.activity.currentAccount.save(Preferences.getInstance(K9.appContext));
                callback.activity.fingerprintCheckBox.setBackgroundResource(
                        callback.activity.currentAccount.isFingerprintLoginEnabled() ? DrawableRes.switch_on : DrawableRes.switch_off);

            }
        }
    }

    /**
     * Receives the registration result and forwards it, wrapped in FingerprintOpenResultRunnable,
     * to the activity's UI thread.
     */
    static class FingerprintOpenCallback implements EAccountHelper.ResultCallback {

        final SwitchResultRunnable runnable;

        FingerprintOpenCallback(SwitchResultRunnable t) {
            this.runnable = t;
        }

        @Override
        public void onResult(int resultCode) {
            runnable.callback.activity.runOnUiThread(new FingerprintOpenResultRunnable(this, resultCode));
        }
    }

    static class FingerprintOpenResultRunnable implements Runnable {

        final FingerprintOpenCallback callback;
        final int resultCode;

        FingerprintOpenResultRunnable(FingerprintOpenCallback cb, int code) {
            this.callback = cb;
            this.resultCode = code;
        }

        @Override
        public void run() {
            // 8 enables fingerprint login and clears the gesture password, -7002 disables it
            // without a toast, -600007 repeats the unsupported handling, and any other code
            // disables it with a failure toast. The dialog is not touched here because it was
            // already dismissed after the status query.
            if (resultCode == 8) {
                CommonUtils.showLongToast(callback.runnable.callback.activity.getApplicationContext(),
                        callback.runnable.callback.activity.getResources().getString(StringRes.fingerprint_register_success));
                callback.runnable.callback.activity.currentAccount.setFingerprintLoginEnabled(true);
                // 已设置手势密码时将其清除
                String password = GesturePasswordStore.loadPassword(callback.runnable.callback.activity);
                if (!EmailHelper.isEmpty(password)) {
                    GesturePasswordStore.clearPassword(callback.runnable.callback.activity);
                }
                callback.runnable.callback.activity.updateGestureState(false);
            } else if (resultCode == -7002) {
                callback.runnable.callback.activity.currentAccount.setFingerprintLoginEnabled(false);
            } else if (resultCode == -600007) {
                Mail189App.supportFingerprint = false;
                Preferences prefs = Preferences.getInstance(callback.runnable.callback.activity);
                Editor editor = prefs.getPreferences().edit();
                editor.putBoolean(CommonUtils.getVersionNameLabel(callback.runnable.callback.activity.getApplicationContext()) + "_isSupportFingerprint", Mail189App.supportFingerprint).commit();
                CommonUtils.showLongToast(callback.runnable.callback.activity.getApplicationContext(),
                        callback.runnable.callback.activity.getResources().getString(StringRes.fingerprint_not_supported));
                callback.runnable.callback.activity.fingerprintLayout.setVisibility(View.GONE);
                callback.runnable.callback.activity.currentAccount.setFingerprintLoginEnabled(false);
            } else {
                CommonUtils.showLongToast(callback.runnable.callback.activity.getApplicationContext(),
                        callback.runnable.callback.activity.getResources().getString(StringRes.fingerprint_open_failed));

                callback.runnable.callback.activity.currentAccount.setFingerprintLoginEnabled(false);
            }
            callback.runnable.callback.activity.currentAccount.save(Preferences.getInstance(K9.appContext));
            callback.runnable.callback.activity.fingerprintCheckBox.setBackgroundResource(
                    callback.runnable.callback.activity.currentAccount.isFingerprintLoginEnabled() ? DrawableRes.switch_on : DrawableRes.switch_off);
        }
    }

    /**
     * Receives the remote close result and forwards it, wrapped in FingerprintCloseResultRunnable,
     * to the activity's UI thread.
     */
    static class FingerprintCloseCallback implements EAccountHelper.ResultCallback {
        final SwitchResultRunnable runnable;

        FingerprintCloseCallback(SwitchResultRunnable t) {
            this.runnable = t;
        }

        @Override
        public void onResult(int resultCode) {

            runnable.callback.activity.runOnUiThread(new FingerprintCloseResultRunnable(this, resultCode));

        }
    }

    static class FingerprintCloseResultRunnable implements Runnable {

        final FingerprintCloseCallback callback;
        final int resultCode;

        FingerprintCloseResultRunnable(FingerprintCloseCallback cb, int code) {
            this.callback = cb;
            this.resultCode = code;
        }

        @Override
        public void run() {
            // 0 turns fingerprint login off; any other code keeps it on and shows a short toast,
            // while the other handlers use long ones.
            if (resultCode == 0) {
                CommonUtils.showLongToast(callback.runnable.callback.activity.getApplicationContext(),
                        callback.runnable.callback.activity.getResources().getString(StringRes.fingerprint_close_success));
                callback.runnable.callback.activity.currentAccount.setFingerprintLoginEnabled(false);

            } else {
                CommonUtils.showShortToast(callback.runnable.callback.activity.getApplicationContext(),
                        callback.runnable.callback.activity.getResources().getString(StringRes.fingerprint_close_failed));
                callback.runnable.callback.activity.currentAccount.setFingerprintLoginEnabled(true);

            }
            // This path is the one that dismisses the dialog left showing by the closing branch
            // for result 0.
            if (callback.runnable.callback.activity.progressDialog != null && callback.runnable.callback.activity.progressDialog.isShowing()) {

                callback.runnable.callback.activity.progressDialog.dismiss();
            }
            callback.runnable.callback.activity.currentAccount.save(Preferences.getInstance(K9.appContext));
            callback.runnable.callback.activity.fingerprintCheckBox.setBackgroundResource(
                    callback.runnable.callback.activity.currentAccount.isFingerprintLoginEnabled() ? DrawableRes.switch_on : DrawableRes.switch_off);
        }
    }

    /**
     * gestureEnabled is set only here, together with the switch and both gesture rows; the
     * switch's click handler reads it to choose how SetGesturePasswordActivity is opened.
     */
    private void updateGestureState(boolean enable) {
        gestureEnabled = enable;
        if (enable) {
            gestureCheckBox.setChecked(true);
            gestureCheckBox.setBackgroundResource(DrawableRes.switch_on);
            gestureDrawRow.setVisibility(View.VISIBLE);
            gestureDrawLayout.setVisibility(View.VISIBLE);
        } else {
            gestureCheckBox.setChecked(false);
            gestureCheckBox.setBackgroundResource(DrawableRes.switch_off);
            gestureDrawRow.setVisibility(View.GONE);
            gestureDrawLayout.setVisibility(View.GONE);
        }
    }

}
