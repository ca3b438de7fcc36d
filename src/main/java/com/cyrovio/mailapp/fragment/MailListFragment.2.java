package com.cyrovio.mailapp.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.cn21.android.sharabletask.AccountGradeTask;
import com.cn21.android.sharabletask.AbstractSharableTask;
import com.cn21.android.sharabletask.AdActivityTask;
import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.CommonUtils;
import com.cn21.android.utils.task.IpTypeChecker;
import com.cyrovio.ads.view.YidaAdView;
import com.cyrovio.mailapp.ColorRes;
import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.MailAccount;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.activity.BalanceDialog;
import com.cyrovio.mailapp.activity.DialogUtils;
import com.cyrovio.mailapp.activity.K9Activity;
import com.cyrovio.mailapp.activity.MainFunctionActivity;
import com.cyrovio.mailapp.activity.MessageCompose;
import com.cyrovio.mailapp.activity.MessageFolderContext;
import com.cyrovio.mailapp.activity.MessageSummary;
import com.cyrovio.mailapp.activity.SMSRemindSettingActivity;
import com.cyrovio.mailapp.avatar.AvatarLoader;
import com.cyrovio.mailapp.helper.Account189Helper;
import com.cyrovio.mailapp.helper.MessageInfoLoader;
import com.cyrovio.mailapp.log.AppStatistic;
import com.cyrovio.mailapp.mailapi.data.ActivityInfo;
import com.cyrovio.mailapp.qos.QosSpeedupManager;
import com.cyrovio.mailapp.service.SessionClient;
import com.cyrovio.mailapp.service.TokenSessionClient;
import com.cyrovio.mailapp.view.ConfirmDiscardDialog;
import com.cyrovio.mailapp.view.MailActionDialog;
import com.cyrovio.mailapp.view.MainDrawerLayout;
import com.cyrovio.mailapp.view.PullToRefreshListView;
import com.cyrovio.mailapp.view.RefreshAnimationView;
import com.cyrovio.mailapp.view.StatusBarUtils;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.fsck.k9.mail.Message;
import app.calendar.CalendarAccount;
import app.calendar.CalendarManager;
import java.util.ArrayList;
import java.util.Comparator;

/**
 * Fragment that displays the message list of a folder.
 */
public class MailListFragment extends NavigationFragment
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * These statics are shared by all instances and outlive any single fragment.
     */
    private static boolean hasFolderSync;
    public static boolean adsShown;
    private static String pendingUri;
    private static String pendingAccountUuid;
    private static long sLastRefreshTime;
    private static boolean pendingRefresh;
    private static boolean needsReload;
    private static final Message[] EMPTY_MESSAGES = new Message[0];

    PullToRefreshListView listView;
    private RefreshAnimationView refreshAnimation;
    private MailActionDialog progressView;
    private MessageAdapter adapter;
    private ConfirmDiscardDialog dialogView;
    private AvatarLoader imageLoader;
    private View footerView;
    private View headerView;
    private View emptyView;
    private long daysSinceNotification;
    private ImageView adImageView;
    private TextView adTitleView;
    private Button leftButton;
    private Button rightButton;
    private ArrayList<ActivityInfo.ActivityData> activityDataList;
    private ArrayList<ActivityInfo.ActivityData> activityList;
    private ArrayList<ActivityInfo.ActivityData> activityData; // 运营活动
    private com.fsck.k9.i.c_2 accountCache;
    private ArrayList<ActivityInfo.ActivityData> publicBarAds;
    private ArrayList<ActivityInfo.ActivityData> adData;
    private LayoutInflater inflater;
    private int activityType;
    private YidaAdView mAdView;
    private FrameLayout mAdContainer;
    public boolean editMode;
    private LinearLayout bottomBar;
    AccountGradeTask refreshTask;
    AdActivityTask sharableTaskHelper;
    View activityCard;
    ImageView activityImage;
    TextView activityDesc;
    View bottomDivider;
    TextView bannerText;
    private View loadingView;
    private RelativeLayout bottomBar2;
    private Account[] accounts;
    private RelativeLayout adLayout;
    private boolean[] checkedStates;
    private boolean hasLoaded;
    private boolean isPaused;
    private View lineView;
    private String folderName;
    private View hintView;
    private MessageFolderContext folderContext;
    private String accountName;
    private boolean hasMoreMessages = true;
    private int mListMode = 0;
    private Comparator<MessageSummary> accountComparator = new MessageDateComparator();
    private boolean autoRefresh = true;
    public int pageIndex = 1;
    private long lastClickTime = 0L;
    private AdLoader listState = new AdLoader();
    private MessageInfoLoader helper = null;
    private Bundle restoredState = null;
    private int unreadCount = 0;
    public boolean isLoadingMore = false;
    private TokenSessionClient tokenSessionClient = null;
    private SessionClient sessionClient = null;
    private long clickWindowStart = 0L;
    private int clickCount = 0;

    /**
     * Ads are loaded whether the task succeeds or fails.
     */
    AbstractSharableTask.Listener<Void, Void> taskCallback = new AbstractSharableTask.Listener<Void, Void>() {
        @Override
        public void onSuccess(Void v) {
            loadAdvertisements();
        }

        @Override
        public void onFailure(Exception e) {
            loadAdvertisements();
        }

        @Override
        public void onStart() {
        }
    };

    static class LoadingViewHolder {
        public ProgressBar progressBar;
        public TextView textView;
    }

    /**
     * Sorts {@link MessageSummary} by their sort Date field, most recent first.
     */
    public static class MessageDateComparator implements Comparator<MessageSummary> {
        @Override
        public int compare(MessageSummary message1, MessageSummary message2) {
            return message2.date.compareTo(message1.date);
        }
    }

    /**
     * Puts ads other than message stream ads first, then sorts by date, most recent first.
     */
    public static class ListItemComparator implements Comparator<ListItem> {
        @Override
        public int compare(ListItem item1, ListItem item2) {
            // Ads of any type other than message stream ads sort ahead of all other items. All
            // remaining items are ordered newest first.
            if (item1 instanceof AdItem && ((AdItem) item1).type != "messageStreamAds") {
                return -1;
            }
            if (item2 instanceof AdItem && ((AdItem) item2).type != "messageStreamAds") {
                return 1;
            }
            return item2.getDate().compareTo(item1.getDate());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (activity.isFinishing()) {
            return;
        }
        if (activity instanceof MainFunctionActivity) {
            StatusBarUtils.setDrawerStatusBarColor(activity, (MainDrawerLayout) activity.findViewById(IdRes.ln),
                    Color.WHITE);
        }

        // hasFolderSync is static, so the sync query starts once per process, not once per
        // fragment.
        if (!hasFolderSync) {
            hasFolderSync = true;
            startSyncTask();
        }

        if (folderName != null) {
            // In single-account subject mode with conversation model on and the folder equal to
            // account.A(), the adapter is paused unless it is loading. In every other case a
            // loading adapter is resumed.
            if (!isMultiAccountMode()
                    && Mail189App.subjectModeEnabled && Mail189App.mailConversationModel
                    && (folderName) != null &&
                    (folderName).equals(account.A())) {
                if (!adapter.isLoading()) {
                    adapter.enterPaused();
                }
            } else if (adapter.isLoading()) {
                adapter.resume();
            }
        } else {
            if (adapter.isLoading()) {
                adapter.resume();
            }
        }
        if (adLayout != null && bottomBar2 != null) {
            if (AccountUtils.getCurrentAccount(activity) != null) {
                adLayout.setVisibility(View.VISIBLE);
                bottomBar2.setVisibility(View.VISIBLE);
            } else {
                adLayout.setVisibility(View.GONE);
                bottomBar2.setVisibility(View.GONE);
            }
        }
        // In multi-account mode the listener is registered once for each account on the same
        // folder name. Otherwise it is registered for the current account only.
        accountCache.a(adapter.listener);
        loadAdStrings();
        if (account != null && (folderName) != null) {
            if (isMultiAccountMode()) {
                for (Account acc : accounts) {
                    accountCache.a(acc, folderName,
                            adapter.listener);
                }
            } else {
                accountCache.a(account,
                        folderName, adapter.listener);
            }
        }
        if (CommonUtils.getActiveConnectedNetwork(activity) != null && sharableTaskHelper != null) {
            sharableTaskHelper.setCurrentAccount(AccountUtils.getCurrentAccount(activity));
            sharableTaskHelper.start(taskCallback);
        }
        refreshList();
        showNotificationDialog();
        // isLoadingMore is set here, so the beta line is made visible at most once per fragment
        // instance. In a beta build its visibility is otherwise left unchanged.
        if (CommonUtils.isBetaVersion(activity)) {
            if (CommonUtils.shouldShowBetaUpdate(activity) && !isLoadingMore) {
                lineView.setVisibility(View.VISIBLE);
                isLoadingMore = true;
            }
        } else {
            lineView.setVisibility(View.GONE);
        }
        // The QoS hint is shown only once
        if (QosSpeedupManager.isSpeedupEnabled() && !adsShown) {
            hintView.setVisibility(View.VISIBLE);
            adsShown = true;
        } else {
            hintView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void showNotificationDialog() {
        if (activity instanceof MainFunctionActivity && !Mail189App.reservedFlagD) {
            final String KEY_NAME = "notificationDes";
            final String VALUE = "notificationShowTime";
            SharedPreferences prefs = com.fsck.k9.g.a(activity).d();
            // Integer division gives whole days, e.g. 45.7 days elapsed gives 45. With no stored
            // time the default 0 makes the difference very large, so the first check passes the
            // 30-day limit.
            daysSinceNotification = (System.currentTimeMillis() - prefs.getLong(VALUE, 0L))
                             / (1000 * 60 * 60 * 24);
            if (!Mail189App.legacyFlag && Mail189App.pushWindowEnabled && daysSinceNotification >= 30
                    && (((MainFunctionActivity) activity).getCurrentTab() == 0)
                    && !CommonUtils.isPostNotificationAllowed((activity)) && !isPaused) {

                final String notificationDes = com.fsck.k9.g.a(activity).d()
                        .getString(KEY_NAME, activity.getResources().getString(StringRes.Ja));
                final BalanceDialog dialog = new BalanceDialog(activity,
                        new BalanceDialog.ActionListener() {
                            @Override
                            public void onAction(final Context context, final int action) {
                                CommonUtils.openNotificationSettings(activity);
                            }
                        }, notificationDes);
                dialog.show();
                // Both flags stay set while the dialog is up, so a later onResume cannot open a
                // second one. They are cleared only in the dismiss listener.
                Mail189App.reservedFlagD = true;
                isPaused = true;
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface arg0) {
                        if (!(activity instanceof MainFunctionActivity)) {
                            return;
                        }
                        // Alternate between the two notification texts
                        if (notificationDes.equals(activity.getResources().getString(StringRes.Ja))) {
                            com.fsck.k9.g.a(activity).d().edit().putString(KEY_NAME, activity.getResources().getString(StringRes.Ka)).commit();
                        } else {
                            com.fsck.k9.g.a(activity).d().edit().putString(KEY_NAME, activity.getResources().getString(StringRes.Ja)).commit();
                        }
                        // The show time is stored on dismiss, so the 30-day interval counts from
                        // when the user closed the dialog.
                        com.fsck.k9.g.a(activity).d().edit().putLong(VALUE, System.currentTimeMillis()).commit();
                        isPaused = false;
                        Mail189App.reservedFlagD = false;
                    }
                });
            }
        }
    }

    /**
     * Reset some supplementary static data value
     */
    private void clearPendingState() {
        // Resets the shared pending link, account and refresh state, then updates the sign-in
        // state.
        pendingUri = null;
        pendingAccountUuid = null;
        sLastRefreshTime = 0;
        pendingRefresh = false;
        updateSignInState();
    }

    private void startSyncTask() {
        IpTypeChecker.getInstance().startQuery(account);
    }

    private String getFolderTitle() {
        String title = ((MailAccount) account).getFolderDisplayName(activity, folderName);
        // In mode 1 the fixed title is used only with more than one account. Otherwise the folder
        // display name applies.
        if (mListMode == 1) {
            if (accounts != null && accounts.length > 1) {
                return "\u6240\u6709\u6536\u4ef6\u7bb1";
            }
        }
        if (mListMode == 2) {
            // A null accounts array selects the second title, the same as two or more accounts.
            title = accounts != null && accounts.length < 2 ? "\u672a\u8bfb\u90ae\u4ef6" : "\u6240\u6709\u672a\u8bfb";
        } else if (mListMode == 3) {
            title = "\u6240\u6709\u661f\u6807";
        } else if (mListMode == 4) {
            title = "\u661f\u6807\u90ae\u4ef6";
        }
        return title;
    }

    private void updateTitleBar() {
        ((K9Activity) activity).runIfFragmentActive(this, new Runnable() {
            @Override
            public void run() {
                actionBar.getTitleView().setVisibility(View.VISIBLE);
                // The account tip is shown only when the title matches StringRes.Sc, the account
                // is a 189 account and edit mode is off.
                if (getFolderTitle().equals(activity.getResources().getString(StringRes.Sc))
                        && AccountUtils.is189Account(account) && !editMode) {
                    actionBar.setAccountTip(account.w(), View.VISIBLE);
                } else {
                    actionBar.setAccountTip(account.w(), View.GONE);
                }
                actionBar.getActionView().setVisibility(View.GONE);
            }
        });
    }

    private void initSessionClient() {
        // The client is created lazily once. If neither the current nor a default account
        // qualifies, it stays null and the next call tries again.
        if (sessionClient == null) {
            Account sessionAccount;
            // The current account is used only if its address ends with "@189.cn". Otherwise the
            // default account from Account189Helper is used.
            if (account != null && account.b().endsWith("@189.cn")) {
                sessionAccount = account;
            } else {
                sessionAccount = Account189Helper.getDefault189Account();
            }
            if (sessionAccount != null) {
                String email = sessionAccount.b();
                sessionClient = new SessionClient();
                sessionClient.init(email, ((Mail189App) K9.a).getClientInfo());
            }
        }
    }

    private void initTokenSessionClient() {
        if (tokenSessionClient == null) {
            Account sessionAccount;
            if (account != null && account.b().endsWith("@189.cn")) {
                sessionAccount = account;
            } else {
                sessionAccount = Account189Helper.getDefault189Account();
            }
            if (sessionAccount != null) {
                String email = sessionAccount.b();
                tokenSessionClient = new TokenSessionClient();
                String token = CommonUtils.getAccessToken(sessionAccount);
                tokenSessionClient.init(email, token, ((Mail189App) K9.a).getClientInfo());
            }
        }
    }

    private void openPendingUri() {
        String uri = pendingUri;
        // A null pending URI is opened as an empty Uri, not skipped.
        openLink(Uri.parse(uri == null ? "" : uri));
        Dialog dialog = progressView;
        if (dialog != null && dialog.isShowing()) {
            progressView.dismiss();
        }
        // Without a pending account UUID the method ends here. progressView keeps its reference
        // and the confirm dialog is left untouched.
        if (pendingAccountUuid == null) {
            return;
        }
        progressView = null;
        handlePendingAccount();
        Dialog confirmDialog = dialogView;
        if (confirmDialog != null && confirmDialog.isShowing()) {
            dialogView.dismiss();
        }
        dialogView = null;
    }

    /**
     * Modes 1 to 4 combine several accounts. Mode 0 is a single folder of one account.
     */
    private boolean isMultiAccountMode() {
        return mListMode == 1
                || mListMode == 2
                || mListMode == 3
                || mListMode == 4;
    }

    private void loadAdStrings() {
        // The task runs on the application's shared executor instead of the AsyncTask default.
        new LoadFolderTask().executeOnExecutor(((Mail189App) K9.a).getTwoThreadExecutor(), new Void[0]);
    }

    private void composeMail() {
        AppStatistic.trackEvent(activity, "Write");
        // Multi-account compose prefers the account whose UUID equals
        // Mail189App.defaultAccountUuid. If none matches after the last account, it uses
        // this.account. An empty accounts array composes nothing.
        if (isMultiAccountMode()) {
            int count = 0;
            for (Account account : accounts) {
                if (account.c().equals(Mail189App.defaultAccountUuid)) {
                    MessageCompose.startCompose(activity, account);
                    return;
                }
                count = count + 1;
                // No default account found: compose from the current account
                if (count == accounts.length) {
                    MessageCompose.startCompose(activity, this.account);
                }
            }
        } else {
            MessageCompose.startCompose(activity, this.account);
        }
    }

    private void composeSocialMail() {
        if (account.b().endsWith("@189.cn")) {
            MessageCompose.startSocialCompose(activity, account, false);
        } else {
            // For accounts not ending in "@189.cn", the sender is the account whose ensured 189
            // address equals the active calendar account's email. If there is no active account or
            // no match, nothing is opened.
            CalendarAccount currentAccount = CalendarManager.getInstance().getActiveAccount();
            if (currentAccount != null) {
                for (Account account1 : accounts) {
                    if (currentAccount.getAccountEmail().equals(
                            CommonUtils.ensure189Address(activity, account1.b()))) {
                        boolean hasTips = CommonUtils.getPrefBoolean(activity,
                                "social_email_tips");
                        // The tips are requested only while the "social_email_tips" preference is
                        // false.
                        MessageCompose.startSocialCompose(activity, account1, !hasTips);
                        break;
                    }
                }
            }
        }
    }

    private synchronized void loadAdvertisements() {
        // Both task outcomes call this, so it returns if the fragment or its activity is already
        // gone.
        if (activity == null || activity.isFinishing() || isDestroyed()) {
            return;
        }
        // Ads are loaded only in single-account mode for the folder equal to account.A().
        if (folderName.equals(account.A()) && !isMultiAccountMode()) {
            activityDataList = AdActivityTask.loadBillActivities(
                    "FloatingAdsListInfo_", "MarketingActivity", false, "");
            if (activityDataList != null && activityDataList.size() > 0) {
                showActivityFloat(activityDataList);
            }
            if (AccountUtils.getCurrentAccount(activity) != null) {
                activityList = AdActivityTask.loadBillActivities(
                        "BillActivityInfo_", "BillActivity",
                        true, AccountUtils.getCurrentAccount(activity).b());
                // Whole days since Mail189App.showBillTime. The red dot needs at least one full
                // day, e.g. 30 hours gives 1.
                long days = (System.currentTimeMillis() - Mail189App.showBillTime) / 86400000L;

                if (activityList != null && activityList.size() > 0 && days >= 1) {
                    Intent intent = new Intent("updata_bill_invoice_red_dot");
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                    setBillInvoiceRedDot(true);
                }
            }

            activityData = AdActivityTask.loadBillActivities(
                    "MarketingActivityInfo_", "MarketingActivity", AccountUtils.is189Account(account), account.b());
            activityType = AdActivityTask.getDisplayType(
                    "MarketingActivityInfo_", "MarketingActivity", AccountUtils.is189Account(account), account.b());
            publicBarAds = AdActivityTask.loadBillActivities(
                    "PublicBarAdListInfo_", "MarketingActivity", false, "");
            if (publicBarAds != null && publicBarAds.size() > 0) {
                showFirstAd();
            }
            adData = AdActivityTask.loadBillActivities("MessageStreamAdListInfo_", "MarketingActivity", false, "");
        }
    }

    private void showNonCancelableDialog() {
        Dialog dialog = DialogUtils.showYesNoDialog(activity, false, true, new DialogUtils.ConfirmCallback() {
            @Override
            public void yesClicked(TextView button, Dialog dialog) {
                CommonUtils.openAppSettings(activity);
            }

            @Override
            public void cancelClicked(TextView button) {
            }
        });
        // Both back and outside taps are disabled, so the dialog closes only through its buttons.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
    }

    private void showOkDialog() {
        String title = activity.getResources().getString(StringRes.fb);
        String desc = activity.getResources().getString(StringRes.eb);
        String yesText = activity.getResources().getString(StringRes.Ea);
        String noText = "";
        DialogUtils.showCustomConfirmDialog(activity, title, desc, yesText, noText,
                new DialogUtils.ConfirmCallback() {
                    @Override
                    public void yesClicked(TextView button, Dialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void cancelClicked(TextView button) {
                    }
                }, true);
    }

    private void showSmsBlockSuccessDialog() {
        // The flag is marked before the dialog is shown, so it counts as shown whichever button is
        // pressed.
        CommonUtils.markPrefFlag(activity, "showSmsSetBlockSuccessDialog");
        String title = activity.getResources().getString(StringRes.Fc);
        String desc = activity.getResources().getString(StringRes.Bc);
        String yesText = activity.getResources().getString(StringRes.Dc);
        String noText = activity.getResources().getString(StringRes.R1);
        DialogUtils.showCustomConfirmDialog(activity, title, desc, yesText, noText,
                new DialogUtils.ConfirmCallback() {
                    @Override
                    public void yesClicked(TextView button, Dialog dialog) {
                        dialog.dismiss();
                        SMSRemindSettingActivity.open(activity, account);
                    }

                    @Override
                    public void cancelClicked(TextView button) {
                    }
                }, true);
    }

    private void showPermissionDialog() {
        String title = activity.getResources().getString(StringRes.Wa);
        String desc = activity.getResources().getString(StringRes.gd);
        String yesText = activity.getResources().getString(StringRes.Ua);
        String noText = "";
        DialogUtils.showCustomConfirmDialog(activity, title, desc, yesText, noText,
                new DialogUtils.ConfirmCallback() {
                    @Override
                    public void yesClicked(TextView button, Dialog dialog) {
                        dialog.dismiss();
                        // The flag is marked only on confirm. Cancelling leaves it unset, and the
                        // scanner is not opened.
                        CommonUtils.markPrefFlag(activity, "take_permission_confirm");
                        openCaptureScanner();
                    }

                    @Override
                    public void cancelClicked(TextView button) {
                    }
                }, true);
    }

    private void updateActionButtons() {
        // With no unread messages the tags, texts and icon keep whatever they held before. The
        // tags (2/3 and 4/5) record which variant is shown.
        if (unreadCount > 0) {
            int popButtonTag;
            int hintId;
            int iconId;
            if (hasMatchingItems(false)) {
                popButtonTag = 2;
                hintId = StringRes.l9;
                iconId = DrawableRes.I4;
            } else {
                popButtonTag = 3;
                hintId = StringRes.m9;
                iconId = DrawableRes.J4;
            }
            int barButtonTag;
            int labelId;
            if (hasMatchingItems(true)) {
                barButtonTag = 4;
                labelId = StringRes.k9;
            } else {
                barButtonTag = 5;
                labelId = StringRes.n9;
            }
            activityCard.setTag(popButtonTag);
            activityDesc.setText(hintId);
            activityImage.setImageResource(iconId);
            bottomDivider.setTag(barButtonTag);
            bannerText.setText(labelId);
        }
    }

    private void updateFooter() {
        if (footerView == null) {
            return;
        }
        LoadingViewHolder holder = (LoadingViewHolder) footerView.getTag();
        holder.textView
                .setTextColor(activity.getResources().getColor(ColorRes.o0));
        // The footer is hidden in multi-account mode.
        if (isMultiAccountMode()) {
            footerView.setVisibility(View.GONE);
        } else {
            MessageFolderContext searchContext = folderContext;
            // Without a folder context or account, only the spinner is hidden and the text is left
            // as it was.
            if (searchContext == null || account == null) {
                holder.progressBar.setVisibility(View.GONE);
                return;
            }
            boolean isSearching = searchContext.loading;
            boolean noResult = searchContext.loadFailed;
            // Precedence: loading, then failed load, then more messages to load, then 189 account
            // in mode 1, then the default text.
            if (isSearching) {
                holder.textView.setText(activity.getResources()
                        .getString(StringRes.ad));
                holder.progressBar.setVisibility(View.VISIBLE);
            } else {
                if (!noResult) {
                    if (hasMoreMessages) {
                        holder.textView.setText(activity.getResources()
                                .getString(StringRes.l6));
                    } else if (AccountUtils.is189Account(account)
                            && ((MailAccount) account).getMode() == 1) {
                        String footerText = activity.getResources()
                                .getString(StringRes.va);
                        SpannableStringBuilder builder = new SpannableStringBuilder(
                                footerText);
                        String spanStr = activity.getResources()
                                .getString(StringRes.qc);
                        // The highlighted string must occur in footerText. If it does not, indexOf
                        // returns -1 and setSpan rejects the range.
                        builder.setSpan(new ForegroundColorSpan(activity
                                        .getResources()
                                        .getColor(ColorRes.d)),
                                footerText.indexOf(spanStr),
                                footerText.indexOf(spanStr)
                                        + spanStr.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        holder.textView.setText(builder);
                    } else {
                        holder.textView.setText(activity.getResources()
                                .getString(StringRes.wa));
                    }
                } else {
                    holder.textView.setText(activity.getResources()
                            .getString(StringRes.bd));
                }
                holder.progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the bottom bar once three calls fall within 30 seconds.
     */
    private void handleRefreshThrottle() {
        if (needsReload) {
            return;
        }
        if (clickWindowStart == 0) {
            clickWindowStart = System.currentTimeMillis();
        }
        clickCount = clickCount + 1;
        boolean shouldReload = false;
        if (clickCount == 3) {
            if (System.currentTimeMillis() - clickWindowStart < 30 * 1000) {
                shouldReload = true;
                clickCount = 0;
                clickWindowStart = 0;
            } else {
                // The third call came too late, so it starts a new window and counts as call one,
                // not zero.
                clickCount = 1;
                clickWindowStart = System.currentTimeMillis();
            }
        }
        if (shouldReload) {
            needsReload = true;
            bottomBar.setVisibility(View.VISIBLE);
        }
    }

    private void showFirstAd() {
        // Only the first public bar ad is bound. Callers must ensure the list is non-empty.
        ActivityInfo.ActivityData adData = publicBarAds.get(0);
        ((K9Activity) activity)
                .runIfActive(new BindActivityInfoRunnable(this, adData));
    }
}
