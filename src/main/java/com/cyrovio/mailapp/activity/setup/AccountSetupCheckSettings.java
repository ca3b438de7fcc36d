/*
 * Checks an account's server settings on a background thread and reports the result to a
 * CheckListener. startCheck builds the check, turns off the incoming and outgoing checks for
 * accounts that is189Account accepts, registers it with the activity's loader and submits it to
 * the app executor. run contacts the servers, lists folders and prepares local folders. A failure
 * either calls onFailure directly when quiet, or shows a dialog on the UI thread through
 * showError. The cancel flag is read at each step and in every UI callback, so a cancelled check
 * ends without a success report.
 */
package com.cyrovio.mailapp.activity.setup;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Process;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import app.task.CancelableRunnable;

import com.cn21.android.k9ext.auth.CnAuthenticationException;
import com.cn21.android.k9ext.factory.MailComponents;
import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.activity.DialogUtils;
import com.cyrovio.mailapp.activity.K9Activity;
import com.cyrovio.mailapp.activity.WebPageActivity;
import com.cyrovio.mailapp.business.BusinessVoCenter;
import com.fsck.k9.Account;
import com.fsck.k9.Preferences;
import com.fsck.k9.controller.MessagingController;
import com.fsck.k9.mail.AuthenticationFailedException;
import com.fsck.k9.mail.Folder;
import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.mail.Transport;
import com.fsck.k9.mail.store.LocalStore;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class AccountSetupCheckSettings implements CancelableRunnable {

    /**
     * The package-private fields can also be read by QQHelpUrlSpan and the UI runnables.
     */
    Activity activity;
    private CheckListener listener;
    private Account account;
    private boolean checkIncoming = true;
    private boolean checkOutgoing = true;
    /**
     * cancel and isCancelled read and write this flag under the object's lock, so threads see each
     * other's changes.
     */
    boolean cancelled = false;
    private boolean quiet = false;
    /**
     * When true, a failed check deletes the account in showError, and a passed check runs
     * updateAccount.
     */
    boolean removeOnFailure = false;

    public AccountSetupCheckSettings(Activity activity, Account account,
                                     CheckListener listener, boolean removeOnFailure) {
        // This constructor leaves quiet false, so failures show a dialog.
        this(activity, account, listener, removeOnFailure, false);
    }

    public void setCheckOutgoing(boolean check) {
        this.checkOutgoing = check;
    }

    @Override
    public void cancel() {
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

    public AccountSetupCheckSettings(Activity activity, Account account,
                                     CheckListener listener, boolean removeOnFailure, boolean isQuiet) {
        // 创建Handler（要求当前线程有Looper）
        new Handler();
        this.account = account;
        this.listener = listener;
        this.activity = activity;
        this.removeOnFailure = removeOnFailure;
        this.quiet = isQuiet;
    }

    public void run() {
        // This lowers the priority of whichever executor thread runs the check.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        try {
            // An early return here calls neither listener method.
            if (activity.isFinishing()) return;
            if (isCancelled()) {
                return;
            }
            String sid =  account.getEmail();
            // The account email is stored in the shared session before any server is contacted.
            Mail189App.accountSession.setEmail(sid);

            // When incoming checking is off, only the outgoing settings are checked, through
            // MessagingController with a null listener.
            if (checkIncoming) {
                account.getRemoteStore().checkSettings();
            }else{
                MessagingController.getInstance(activity.getApplication()).checkOutgoingSettings(account, null);
            }
            if (isCancelled()) {
                return;
            }

            // Opening and closing a transport is the outgoing check. Any exception it throws goes
            // to the catch blocks below.
            if (checkOutgoing) {
                Transport transport = MailComponents.getInstance().getTransportFactory().createTransport(account);
                transport.open();
                transport.close();
            }
            if (isCancelled()) {
                return;
            }

            // The folder list is fetched before success is reported, so an error here also counts
            // as a failed check.
            MessagingController.getInstance(activity.getApplication()).listFolders(account, true, null);

            if (removeOnFailure) {
                updateAccount(account);
            }

            // For accounts isPopAccount accepts (not a POP server) the four folders named by the
            // account are created in the local store when missing.
            if (CommonUtils.isPopAccount(account)) {
                LocalStore store = account.getLocalStore();
                Folder folder = store.getFolder(account.getSentFolderName());
                if (!folder.exists()) {
                    folder.create(Folder.FolderType.HOLDS_MESSAGES);
                }
                folder = store.getFolder(account.getDraftsFolderName());
                if (!folder.exists()) {
                    folder.create(Folder.FolderType.HOLDS_MESSAGES);
                }
                folder = store.getFolder(account.getTrashFolderName());
                if (!folder.exists()) {
                    folder.create(Folder.FolderType.HOLDS_MESSAGES);
                }
                folder = store.getFolder(account.getSpamFolderName());
                if (!folder.exists()) {
                    folder.create(Folder.FolderType.HOLDS_MESSAGES);
                }
            }
            // A cancel that arrives after the checks but before this runnable runs turns the
            // result into onFailure.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (isCancelled()) {
                        listener.onFailure();
                    } else {
                        listener.onSuccess();
                    }
                }
            });
        } catch (final AuthenticationFailedException afe) {
            MailComponents.getInstance().getReportProvider().getReportListener()
                    .onMailReport(account != null ? account.getEmail() : "", "Login",
                                  "AccountSetupCheckSettings run AuthenticationFailedException :" + afe.getMessage());
            // In quiet mode onFailure runs on this background thread, no dialog is shown, and the
            // account is not deleted.
            if (quiet) {
                listener.onFailure();
                return;
            }
            Log.e("k9", "Error while testing settings", afe);
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    int resId = StringRes.authFailed;
                    if (afe instanceof CnAuthenticationException) {
                        int errorCode = ((CnAuthenticationException) afe).getErrorCode();
                        // An error code of 1 selects authFailedCodeOne. Every other code, and any
                        // other exception type, uses authFailed.
                        resId = errorCode == 1 ? StringRes.authFailedCodeOne : StringRes.authFailed;
                    }
                    // isHelp is true, and the exception message goes through as args[0] for the
                    // domain-specific dialogs.
                    showError(resId, true, afe != null && afe.getMessage() != null ? afe.getMessage() : "");
                }
            });

        } catch (final Throwable t) {
            MailComponents.getInstance().getReportProvider().getReportListener()
                    .onMailReport(account != null ? account.getEmail() : "", "Login",
                                  "AccountSetupCheckSettings run Throwable:" + t.getMessage());

            if (quiet) {
                listener.onFailure();
                return;
            }
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    int resId = StringRes.checkSettingsFailed;
                    // Addresses ending in the domain checked here get their own message,
                    // qqCheckSettingsFailed.
                    if (account.getEmail().endsWith("@qq.com")) {
                        resId = StringRes.qqCheckSettingsFailed;
                    }
                    // isHelp is false, so this path always ends in the plain dialog.
                    showError(resId, false, t.getMessage() == null ? "" : t.getMessage());
                }
            });

        }
    }

    private void updateAccount(Account account) {
        // A null callback is passed, so nothing here waits for the sync to finish.
        if (AccountUtils.is189Account(account)) {
            BusinessVoCenter.getInstance().requestSyncBusinessVo(account, null);
        }
    }

    /**
     * The activity must be a K9Activity and its application a Mail189App, or the casts below
     * throw. The returned object lets the caller cancel the check.
     */
    public static CancelableRunnable startCheck(Activity activity, Account account,
                                                CheckListener listener, boolean removeOnFailure) {
        AccountSetupCheckSettings settings = new AccountSetupCheckSettings(activity, account, listener, removeOnFailure);
        // With both flags off, run checks only through checkOutgoingSettings and skips the
        // transport check.
        if (AccountUtils.is189Account(account)) {
            settings.setCheckIncoming(false);
            settings.setCheckOutgoing(false);
        }
        ((K9Activity) activity).getLoader().register(settings);
        ((Mail189App) activity.getApplication()).getDefaultExecutor().execute(settings);

        return settings;
    }

    /**
     * This runs on the UI thread. When cancelled it shows nothing and calls neither listener
     * method.
     */
    private void showError(int resString, boolean isHelp, Object... args) {
        if (isCancelled()) {
            return;
        }
        if (removeOnFailure) {
            // The account is deleted before any dialog is shown.
            deleteAccount(account);
        }
        String email = account.getEmail();
        String title = activity.getString(StringRes.checkSettingsFailedTitle);
        String msg = "";
        msg = activity.getString(resString);
        SpannableString qqhelpMsgSpan = new SpannableString("");
        String notifyButton = activity.getString(StringRes.okButton);
        // Domain-specific help is chosen only for login failures that have an email address. The
        // domain is lower-cased first, so the comparison ignores case.
        if (isHelp && !TextUtils.isEmpty(email)) {
            String domain = CommonUtils.getEmailDomain(email).toLowerCase();
            if (domain.equals("qq.com")) {
                final String url = activity.getString(StringRes.qqHelpUrl);
                qqhelpMsgSpan = new SpannableString("\u53ef\u80fd\u7531\u4ee5\u4e0b\u539f\u56e0\u5bfc\u81f4\uff1a\n1\u3001\u60a8\u672a\u5f00\u542fIMAP\u670d\u52a1\u5e76\u4f7f\u7528QQ\u6388\u6743\u5bc6\u7801\u767b\u5f55\uff0c\u5982\u4f55\u5f00\u542fIMAP\u670d\u52a1\u5e76\u83b7\u5f97QQ\u6388\u6743\u5bc6\u7801\uff1f\n2\u3001\u68c0\u67e5\u60a8\u7684\u8d26\u53f7\u6216\u8005\u6388\u6743\u5bc6\u7801\u662f\u5426\u6b63\u786e\u3002");
                QQHelpUrlSpan qqurlSpan = new QQHelpUrlSpan(url);
                // Characters 35 up to 55 of the message (the end is excluded) become a blue link
                // that opens qqHelpUrl.
                qqhelpMsgSpan.setSpan(qqurlSpan, 35, 55, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                qqhelpMsgSpan.setSpan(new ForegroundColorSpan(Color.BLUE),
                                      35, 55, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                Dialog dialog = DialogUtils.showSpannableDialog(activity, "登录失败", qqhelpMsgSpan, "我知道了", "",
                        new DialogUtils.ConfirmCallback() {
                            @Override
                            public void cancelClicked(TextView tv) {
                                listener.onFailure();
                            }

                            @Override
                            public void yesClicked(TextView tv, Dialog dialog) {
                                dialog.dismiss();
                                listener.onFailure();
                            }
                        }, true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        listener.onFailure();
                    }
                });
                // The span is created before the dialog, so the dialog is handed to it afterwards,
                // letting a click on the link close it.
                qqurlSpan.setDialog(dialog);

            } else if (domain.equals("163.com") || domain.equals("126.com") || domain.equals("yeah.net")) {
                title = activity.getString(StringRes.netEaseLoginFailedTitle);
                // These domains get a second button whose label comes from cancelButton.
                String mEditText = activity.getString(StringRes.cancelButton);
                String url = null;
                try {
                    String loginErrorIco = "Login error user suspended";
                    // args[0] is the exception message. If it contains "Login error user
                    // suspended", the suspended text, button and URL are used; otherwise the
                    // auth-code versions are. In both cases the domain is URL-encoded into the
                    // link.
                    if (!TextUtils.isEmpty((String) args[0]) && ((String) args[0]).contains(loginErrorIco)) {
                        msg = activity.getString(StringRes.userSuspendedMessage);
                        notifyButton = activity.getString(StringRes.userSuspendedButton);
                        url = activity.getString(StringRes.userSuspendedUrl, URLEncoder.encode(domain, "UTF-8"));
                    } else {
                        msg = activity.getString(StringRes.authCodeMessage);
                        notifyButton = activity.getString(StringRes.authCodeButton);
                        url = activity.getString(StringRes.authCodeUrl, URLEncoder.encode(domain, "UTF-8"));
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                final String helpUrl = url;
                DialogUtils.showCustomConfirmDialog(activity, title, msg, notifyButton, mEditText,
                        new DialogUtils.ConfirmCallback() {
                            @Override
                            public void cancelClicked(TextView tv) {
                                listener.onFailure();
                            }

                            @Override
                            public void yesClicked(TextView tv, Dialog dialog) {
                                dialog.dismiss();
                                if (helpUrl != null) {
                                    WebPageActivity.start(activity, helpUrl, true);
                                }
                                listener.onFailure();
                            }
                        }, true).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        listener.onFailure();
                    }
                });
            } else {
                // Other domains get a single-button dialog with the generic message.
                DialogUtils.showCustomConfirmDialog(activity, title, msg, notifyButton, null,
                        new DialogUtils.ConfirmCallback() {
                            @Override
                            public void cancelClicked(TextView tv) {
                                listener.onFailure();
                            }

                            @Override
                            public void yesClicked(TextView tv, Dialog dialog) {
                                dialog.dismiss();
                                listener.onFailure();
                            }
                        }, false).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        listener.onFailure();
                    }
                });
            }

        } else {
            // This dialog is used when isHelp is false or the email is empty.
            DialogUtils.showCustomConfirmDialog(activity, title, msg, notifyButton, null,
                    new DialogUtils.ConfirmCallback() {
                        @Override
                        public void cancelClicked(TextView tv) {
                            listener.onFailure();
                        }

                        @Override
                        public void yesClicked(TextView tv, Dialog dialog) {
                            dialog.dismiss();
                            listener.onFailure();
                        }
                    }, false).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                    listener.onFailure();
                }
            });
        }
    }

    private void deleteAccount(Account account) {
        // This guard repeats the check in showError, so the method does nothing unless
        // removeOnFailure is set.
        if (!removeOnFailure) {
            return;
        }
        if (account != null) {
            try {
                // The local store is deleted first. A MessagingException there skips removal from
                // Preferences and is ignored.
                account.getLocalStore().delete();
                Preferences.getPreferences(activity).deleteAccount(account);
            } catch (MessagingException me) {

            }
        }
    }

    public void setCheckIncoming(boolean check) {
        this.checkIncoming = check;
    }

    /**
     * onSuccess is always called on the UI thread. onFailure is called on the UI thread, or on the
     * worker thread in quiet mode.
     */
    public interface CheckListener {
        public void onSuccess();

        public void onFailure();
    }

    /**
     * This span is an inner class, so it reaches the outer activity and listener.
     */
    private class QQHelpUrlSpan extends URLSpan {

        private Dialog dialog;

        public QQHelpUrlSpan(String url) {
            super(url);
        }

        public void setDialog(Dialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onClick(View widget) {
            if (this.dialog != null && this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
            if (getURL() != null) {
                WebPageActivity.start(activity, getURL(), true);
            }
            listener.onFailure();
        }

    }
}
