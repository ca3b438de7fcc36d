/*
 * Performs the splash hand-off on the UI thread. After guard checks, it picks the next screen from
 * the stored accounts, fingerprint settings, gesture password and the deep-link fields parsed by
 * MainActivity. It reads and writes MainActivity's package-visible fields directly, and
 * startupDone or startupHandled make any later run return at once. The fingerprint path is
 * asynchronous: it sends a registration query with an AccountCallback and leaves the activity open
 * for the callback chain to finish. Every other path past the guards starts at most one screen and
 * calls finish.
 */
package com.cyrovio.mailapp.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.gesturelock.GesturePasswordStore;
import com.cyrovio.mailapp.gesturelock.SetGesturePasswordActivity;
import com.cyrovio.mailapp.image.WebLinkHelper;
import com.fsck.k9.Account;
import com.fsck.k9.Preferences;

class StartupCheckRunnable implements Runnable {

    final MainActivity mainActivity;

    StartupCheckRunnable(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void run() {
        // startupDone or startupHandled means an earlier run already navigated or handed off.
        if (mainActivity.startupDone || mainActivity.startupHandled)
            return;

        // While any of the three dialogs is showing, this run is dropped, not queued.
        if (mainActivity.progressDialog != null && mainActivity.progressDialog.isShowing())
            return;

        if (mainActivity.permissionDialog != null && mainActivity.permissionDialog.isShowing())
            return;
        if (mainActivity.agreementDialog != null && mainActivity.agreementDialog.isShowing())
            return;

        Preferences prefs = Preferences.getPreferences(mainActivity);
        // account starts as the default account; the deep-link branch below may replace it with a
        // matching account.
        Account account = prefs.getDefaultAccount();
        Account accounts[] = prefs.getAccounts();

        if (mainActivity.shouldToast) {
            CommonUtils.showLongToast(mainActivity, mainActivity.getString(StringRes.start_toast_message));
        }
        // With no accounts, it reports the deep-link channel with code 3 if one was given, opens
        // the account guide and finishes.
        if (accounts.length <= 0) {
            if (!TextUtils.isEmpty(mainActivity.host) && !TextUtils.isEmpty(Mail189App.pendingText)) {
                Mail189App.cloudManager.reportSmsToClient(Mail189App.pendingText, "", 3);
            }
            MailAccountGuideActivity.start(mainActivity);
            mainActivity.startupDone = true;
            mainActivity.finish();
            return;
        } else {
            // With accounts, the same report uses code 1 and the default account's address.
            if (!TextUtils.isEmpty(mainActivity.host)
                    && !TextUtils.isEmpty(Mail189App.pendingText)
                    && null != account) {
                Mail189App.cloudManager.reportSmsToClient(Mail189App.pendingText,
                        account.getEmail(), 1);
            }
        }

        // The fingerprint path is taken only when the device supports fingerprints and the current
        // account, which may differ from the default, has fingerprint login enabled.
        if (EAccountHelper.isFingerprintSupported(mainActivity)) {// 支持指纹
            mainActivity.account = AccountUtils
                    .getCurrentAccount(mainActivity);

            if (mainActivity.account != null
                    && mainActivity.account.isFingerprintLoginEnabled()) {
                // 当网络被禁用时，不进入指纹页面
                if (CommonUtils.getActiveConnectedNetwork(mainActivity) == null) {
                    // Without a network, the activity just finishes and starts no other screen.
                    mainActivity.finish();
                    mainActivity.startupHandled = true;
                    return;
                }
                // The callback carries the default account, which AccountResultRunnable later
                // opens. startupHandled stops repeat runs while the query is pending.
                EAccountHelper.queryRegStatus(
                        mainActivity,
                        mainActivity.account.getOpenId(),
                        new AccountCallback(this, account));
                mainActivity.startupHandled = true;
                return;
            }
        }

        // A stored gesture password sends the user to the lock screen when a default account
        // exists. With no default account, the password is cleared and the account guide opens.
        String password = GesturePasswordStore.loadPassword(mainActivity);
        if (!TextUtils.isEmpty(password)) {
            if (account != null) {
                SetGesturePasswordActivity.start(mainActivity, false, false, true, false, Mail189App.gestureTrackShow);
                mainActivity.finish();
                return;
            } else {
                GesturePasswordStore.clearPassword(mainActivity);
                MailAccountGuideActivity.start(mainActivity);
                mainActivity.startupDone = true;
                mainActivity.finish();
                return;
            }
        }
        boolean hasOpenAccount = false;
        // Deep-link account choice walks the list from last to first, over addresses containing
        // the domain tested below. An address matching openAccount ignoring case, directly or as
        // the derived report-info address, wins at once. Otherwise each such account overwrites
        // the choice, so the lowest-index one is kept: with [a, x, c], where a and c pass the
        // domain test and openAccount is empty, c is taken first and then a.
        if (!TextUtils.isEmpty(mainActivity.host)) {
            for (int index = accounts.length - 1; index >= 0; index--) {
                Account tmp = accounts[index];
                String accountMail = tmp.getEmail();
                if (accountMail.contains("@189.cn")) {
                    if (!TextUtils.isEmpty(mainActivity.openAccount)) {
                        String email = CommonUtils
                                .getReportInfo(mainActivity.context, accountMail)
                                + "@189.cn";
                        if (accountMail.equalsIgnoreCase(mainActivity.openAccount)
                                || email
                                .equalsIgnoreCase(mainActivity.openAccount)) {
                            account = tmp;
                            hasOpenAccount = true;
                            break;
                        }
                    }
                    account = tmp;
                    hasOpenAccount = true;
                }//end of contain "@189.cn"
            }
            // When no account passes the domain test, the add-mailbox screen opens instead.
            if (!hasOpenAccount) {
                MailSetCustomActivity.actionAddMailbox(mainActivity, 0);
                mainActivity.startupDone = true;
                mainActivity.finish();
                return;
            }
        }

        // An account that is not available in this context stops startup with a toast naming its
        // description.
        if (account != null && !account.isAvailable(mainActivity
                .getApplicationContext())) {
            CommonUtils
                    .showShortToast(
                            mainActivity.getApplication(),
                            mainActivity.getString(StringRes.account_disabled_format,
                                    account.getDescription()));
            mainActivity.startupDone = true;
            mainActivity.finish();
            return;
        }

        if (account != null) {
            // Makes the chosen account active and reports login status using its address, the
            // default account's address and the derived report info.
            Mail189App mApp = (Mail189App) (mainActivity
                    .getApplication());
            mApp.setActiveAccount(account.getUuid());
            String userId = account.getEmail();

            String threeToken = Preferences
                    .getPreferences(mainActivity.getApplicationContext())
                    .getDefaultAccount().getEmail();
            String bindUid = CommonUtils
                    .getReportInfo(mainActivity.getApplicationContext(), userId);
            // 登录发送上报信息
            Mail189App.cloudManager.reportUserStatus(userId, threeToken,
                    bindUid);
        }

        // With no deep link, the last used account uuid is preferred. An empty uuid falls back to
        // the default account, and a uuid that no longer resolves is cleared before the same
        // fallback.
        if (TextUtils.isEmpty(mainActivity.host)) {
            // 打开上次使用的账号，找不到时使用默认账号
            SharedPreferences preferences = Preferences.getPreferences(mainActivity).getPreferences();
            String lastAccountUuid = Mail189App.getLastAccountUuid(preferences);
            if (TextUtils.isEmpty(lastAccountUuid)) {
                Account defaultAccount = Preferences.getPreferences(mainActivity).getDefaultAccount();
                if (defaultAccount == null) {
                    mainActivity.startActivity(MainFunctionActivity.folderIntent(mainActivity, (String) null, account.getInboxFolderName()));
                } else {
                    mainActivity.startActivity(MainFunctionActivity.folderIntent(mainActivity, defaultAccount.getUuid(), defaultAccount.getInboxFolderName()));
                }
            } else {
                Account lastAccount = Preferences.getPreferences(mainActivity).getAccount(lastAccountUuid);
                if (lastAccount == null) {
                    Mail189App.saveLastAccountUuid("", preferences.edit());
                    Account defaultAccount = Preferences.getPreferences(mainActivity).getDefaultAccount();
                    if (defaultAccount == null) {
                        mainActivity.startActivity(MainFunctionActivity.folderIntent(mainActivity, (String) null, account.getInboxFolderName()));
                    } else {
                        mainActivity.startActivity(MainFunctionActivity.folderIntent(mainActivity, defaultAccount.getUuid(), defaultAccount.getInboxFolderName()));
                    }
                } else {
                    // The last account opens with the inbox folder name taken from account, which
                    // is the default account in this branch.
                    MainFunctionActivity.startFolder(mainActivity, lastAccount, account.getInboxFolderName());
                }
            }
        } else if (mainActivity.host.equals("openFolder") && !TextUtils.isEmpty(mainActivity.folder)) {
            // INBOX from the link, including the default set by handleIntentUri, maps to the
            // account's own inbox name. The virtual names unRead and allFlagged also open the
            // inbox, with a display mode; allFlagged gets its mode only when more than one account
            // exists.
            if (mainActivity.folder.equalsIgnoreCase("INBOX")) {
                mainActivity.folder = account.getInboxFolderName();
            }
            String defaultMode = null;
            if ("unRead".equalsIgnoreCase(mainActivity.folder)) {
                //虚拟文件夹unRead
                defaultMode = "unRead";
                mainActivity.folder = account.getInboxFolderName();
            } else if ("allFlagged".equalsIgnoreCase(mainActivity.folder)) {
                if (accounts != null && accounts.length > 1) {
                    defaultMode = "allFlagged";
                }
                mainActivity.folder = account.getInboxFolderName();
            }
            MainFunctionActivity.startMessageDetail(
                    mainActivity.context, account, mainActivity.folder,
                    mainActivity.refresh, mainActivity.messageId, defaultMode);
        } else if (mainActivity.host.equals("openModule")
                && !TextUtils.isEmpty(mainActivity.module)) {
            Intent intent = null;
            // Module links need an account whose address passes the domain test. Otherwise that
            // account's folder screen opens, or an empty folder name is passed when there is no
            // account.
            if (account == null
                    || !account.getEmail().contains("@189.cn")) {
                    MainFunctionActivity.startFolder(mainActivity, account,
                            account == null ? "" : account
                                    .getInboxFolderName());

            } else {
                //通讯录
                if (mainActivity.module.equals("4")) {
                    // Module codes pick an intent: 4 the contact screen, 1 the cloud screen, 6 the
                    // calendar at the current time. Codes 8, 9, 10, 11 and 12 open the personal
                    // screen with values 1, 2, 3, 5 and 6. Any other code leaves intent null and
                    // starts nothing.
                    intent = MainFunctionActivity.contactIntent(
                            mainActivity, account.getUuid());
                } else if (mainActivity.module.equals("1")) {
                    intent = MainFunctionActivity.cloudIntent(
                            mainActivity, account.getUuid());
                } else if (mainActivity.module.equals("6")) {
                    intent = MainFunctionActivity.calendarIntent(
                            mainActivity, System.currentTimeMillis(),
                            account.getUuid());
                }  else if (mainActivity.module.equals("8")) {
                    intent = MainFunctionActivity.personalIntent(mainActivity, account.getUuid(), 1);
                } else if (mainActivity.module.equals("9")) {
                    intent = MainFunctionActivity.personalIntent(mainActivity, account.getUuid(), 2);
                } else if (mainActivity.module.equals("10")) {
                    intent = MainFunctionActivity.personalIntent(mainActivity, account.getUuid(), 3);
                } else if (mainActivity.module.equals("11")) {
                    intent = MainFunctionActivity.personalIntent(mainActivity, account.getUuid(), 5);
                } else if (mainActivity.module.equals("12")) {
                    intent = MainFunctionActivity.personalIntent(mainActivity, account.getUuid(), 6);
                }
                //打开网页
                else if (mainActivity.module.equals("14")) {
                    // Code 14 opens moduleUrl for result 1234 through WebLinkHelper; without a
                    // url, the folder screen opens instead. Both start directly and leave intent
                    // null.
                    if (!TextUtils.isEmpty(mainActivity.moduleUrl)) {
                        WebLinkHelper.openWithAccountForResult(mainActivity, mainActivity.moduleUrl, null, 1234);
                    } else {
                        //如果没有带url参数
                        MainFunctionActivity.startFolder(mainActivity, account,
                                account == null ? "" : account
                                        .getInboxFolderName());
                    }
                }
            }
            if (intent != null) {
                mainActivity.startActivity(intent);
            }
        }

        // The hand-off is marked done before finishing, so any post still queued returns at once;
        // the fade pair replaces the default transition.
        mainActivity.startupDone = true;
        if (Build.VERSION.SDK_INT >= 5) {
            mainActivity.overridePendingTransition(android.R.anim.fade_in,
                    android.R.anim.fade_out);
        }
        mainActivity.finish();
    }
}
