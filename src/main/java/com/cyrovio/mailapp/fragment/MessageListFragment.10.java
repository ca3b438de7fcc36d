package com.cyrovio.mailapp.fragment;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.cn21.android.async.AsyncTaskBase;
import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.AppUtils;
import com.cn21.android.utils.task.SearchHistoryUtils;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.MailConstants;
import com.cyrovio.mailapp.R;
import com.cyrovio.mailapp.activity.FeedbackTask;
import com.cyrovio.mailapp.activity.MailSetCustomActivity;
import com.cyrovio.mailapp.activity.MainFunctionActivity;
import com.cyrovio.mailapp.activity.WebPageActivity;
import com.cyrovio.mailapp.analytics.AnalyticsLogger;
import com.cyrovio.mailapp.view.NavigationActionBar;
import com.cyrovio.mailapp.view.PullToRefreshListView;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import java.util.ArrayList;
import java.util.Comparator;

public class MessageListFragment extends NavigationFunctionBaseFragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {

    Account[] accounts;

    com.fsck.k9.a.c messageController;

    PullToRefreshListView listView;

    /**
     * 关键词搜索, 如果为空则普通列表
     */
    String searchKeyword;

    int searchType;

    MessageAdapter messageAdapter;

    private Button composeButton;
    private Button feedbackButton;

    private String[] accountUuids;

    ArrayList<String> searchHistory;

    private View composePopupView;
    private PopupWindow composePopup;

    private RelativeLayout composeEmailAction;
    private RelativeLayout composeSocialEmailAction;
    private RelativeLayout personalQrcodeAction;
    private RelativeLayout addAccountAction;
    private RelativeLayout grayReleaseButton;

    //灰度发布标识
    private ImageView grayReleaseBadge;

    /**
     * 文件夹
     */
    String mFolderName;

    // 0: folder listing, 1: search results
    int listMode = 0;

    com.fsck.k9.a.ao messageCache = new MessageCache(0);

    int folderType = 0;

    ListUiCallbacks listOperator = new ListUiCallbacks();

    /**
     * The latest task of each kind is kept here so it can be cancelled before a replacement
     * starts.
     */
    ListLocalMessageTask listLocalMessageTask = null;
    RefreshMessagesTask folderTask = null;

    public class AutoScrollRunnable implements Runnable {

        public boolean stopped = false;
        public ViewPager mPager;

        public AutoScrollRunnable(ViewPager mPager) {
            this.mPager = mPager;
        }

        /**
         * Takes effect on the next run, which returns without reposting.
         */
        public void stopTimer() {
            stopped = true;
        }

        @Override
        public void run() {
            if (isDestroyed() || stopped || mPager == null
                    || activities == null || activities.isEmpty()) {
                return;
            }
            // Once the list is scrolled past position 2 this returns without reposting, so the
            // auto-scroll loop ends here. It does not resume on its own.
            if (listView.getFirstVisiblePosition() > 2) {
                return;
            }
            try {
                // Advances one page and wraps at the end. With 3 pages the order is 0, 1, 2, 0.
                int current = mPager.getCurrentItem() + 1;
                if (current >= adPagerAdapter.getCount()) {
                    current = 0;
                }
                mPager.setCurrentItem(current);
                // The runnable reposts itself every 3 s. Any exit before this line, including the
                // catch below, ends the loop.
                mPager.postDelayed(this, 3000L);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    static class FooterViewHolder {

        public ProgressBar progressBar;
        public TextView statusText;
    }

    static class AdItem extends MessageItem {
        protected String adTitle = "";
        protected String adSubtitle = "";
        protected String adImageUrl = "";
        protected String adLinkUrl = "";
    }

    // Ad items sort before messages; messages are sorted newest first.
    public static class MessageItemComparator implements Comparator {

        @Override
        public int compare(Object mA, Object mB) {
            MessageItem objA = (MessageItem) mA;
            MessageItem objB = (MessageItem) mB;
            return compareItems(objA, objB);
        }

        /**
         * An AdItem always sorts first, checked before AdItem2, so it leads even when the other
         * item is an AdItem2. Two AdItems both return -1.
         */
        public int compareItems(MessageItem objA, MessageItem objB) {
            if (objA instanceof AdItem) {
                return -1;
            }
            if (objB instanceof AdItem) {
                return 1;
            }
            if (objA instanceof AdItem2) {
                // An AdItem2 whose placeName is not the "messageStreamAds" constant sorts ahead of
                // messages. Stream ads fall through to date order alongside messages.
                if (((AdItem2) objA).placeName != "messageStreamAds") {
                    return -1;
                }
            }
            if (objB instanceof AdItem2) {
                if (((AdItem2) objB).placeName != "messageStreamAds") {
                    return 1;
                }
            }
            // Operands are reversed so the newer date comes first.
            return objB.getDate().compareTo(objA.getDate());
        }
    }

    class TopBarClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            if (v == composeButton) {
                Object tag = v.getTag();

                // The compose button's tag selects its role: compose, reload or jump to the inbox.
                if ("messagecompose".equals(tag)) {
                    AnalyticsLogger.onEvent(mActivity, "WriteEmail");
                    composeMessage();
                } else if ("reload".equals(tag)) {
                    // A reload is ignored while a pull-to-refresh is already running, so refreshes
                    // never stack.
                    if (listView.isRefreshing() == true) {
                        return;
                    }
                    // With no active network a toast is shown and no load task starts.
                    if (AppUtils.getActiveNetworkInfo(mActivity) == null) {
                        synchronized (mActivity) {
                            AppUtils.showToast(
                                    mActivity,
                                    mActivity.getResources()
                                            .getString(R.string.app_network_unconnect));
                        }
                        return;
                    }
                    new FolderLoadTask(getAutoCancelController())
                            .executeOnExecutor(((Mail189App) K9.bON).getTaskExecutor());
                } else if ("inbox".equals(tag)) {
                    MainFunctionActivity.openFolder(mActivity, mAccount, "INBOX");
                }
            } else if (v == feedbackButton) {
                AnalyticsLogger.onEvent(mActivity, "Feedback");
                new FeedbackTask(
                        mActivity,
                        mAccount.JS(),
                        getResources().getString(
                                R.string.feedback_label)).start();
            }
        }
    }

    class ToggleClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (v == composeEmailAction) {
                AnalyticsLogger.onEvent(mActivity, "WriteEmail");
                composeMessage();
            } else if (v == composeSocialEmailAction) {
                AnalyticsLogger.onEvent(mActivity, "WriteFastMail");
                composeToSocialAccount();
            } else if (v == personalQrcodeAction) {
                AnalyticsLogger.onEvent(mActivity, "Scan");
                if (!AppUtils.getPrefFlag(mActivity, "take_permission_confirm")) {
                    showPhotoPermissionDialog();
                } else {
                    requestCameraPermissions();
                }
            } else if (v == addAccountAction) {
                AnalyticsLogger.onEvent(mActivity, "TopRightAdd");
                // Users with a default account start the setup at a later step. Users without one
                // get the full setup.
                if (AccountUtils.getDefaultAccount(mActivity) != null) {
                    MailSetCustomActivity.startWithStep(mActivity, 7, 4, "");
                } else {
                    MailSetCustomActivity.startSetup(mActivity, 7);
                }
            } else if ( v == grayReleaseButton ) {
                AnalyticsLogger.onEvent(mActivity, "GrayscaleReleaseEntry");
                // 点击入口后更改状态，隐藏入口点提醒标识
                grayReleaseBadge.setVisibility(View.INVISIBLE);
                AppUtils.setPrefFlag(mActivity, "beta_version_attend");
                String grayUpgradeUrl = getResources().getString(
                        R.string.app_gray_upgrade_url);
                WebPageActivity.openUrl(mActivity, grayUpgradeUrl, true);
            }

            // Runs after every branch, including clicks on views not matched above, so the popup
            // always closes after a choice.
            if (composePopup != null
                    && composePopup.isShowing()) {
                composePopup.dismiss();
            }
        }
    }

    private class RefreshMessagesTask extends AsyncTaskBase<Void, Void, String[]> {

        @Override
        protected String[] doInBackground(Void... params) {
            // An account list, unless folderType is 4, refreshes every account. Otherwise only
            // mAccount is refreshed.
            if (isAccountList() && folderType != 4) {
                for (Account account : accounts) {
                    messageController.a(account, mFolderName, searchKeyword, searchType, messageCache);
                }
            } else {
                messageController.a(mAccount, mFolderName, searchKeyword, searchType, messageCache);
            }

            return null;
        }
    }

    private class DelayLoadMsgRunnable implements Runnable {

        public boolean isCancel = false;

        public void cancel() {
            isCancel = true;
        }

        @Override
        public void run() {
            // cancel() only works if it is called before run(). A task already started is not
            // stopped by it.
            if (!isCancel) {
                // The previous refresh is cancelled first so only one RefreshMessagesTask is
                // active at a time.
                if (folderTask != null) {
                    folderTask.cancel();
                    folderTask = null;
                }
                folderTask = new RefreshMessagesTask();
                folderTask.executeOnExecutor(((Mail189App) K9.bON).getTaskExecutor());

                // In search mode the keyword is added to the history each time a refresh starts.
                if (listMode == 1) {
                    SearchHistoryUtils.addSearchHistory(searchHistory, searchKeyword);
                    refreshSearchHistory();
                }
            }
        }
    }

    private class ListLocalMessageTask extends AsyncTaskBase<Void, Void, String[]> {

        @Override
        protected String[] doInBackground(Void... params) {
            Log.d("merged_test", "ListLocalMessageTask doInBackground thread id : " + Thread.currentThread().getId() );
            if (listMode == 0) {

                if (isAccountList() && folderType != 4) {
                    for (Account account : accounts) {
                        messageController.b(account, mFolderName,
                                messageCache);
                    }
                } else {
                    messageController.b(mAccount, mFolderName, messageCache);
                    if (AccountUtils.hasMergedInbox(mAccount)) {
                        // In a merged inbox, LINKED_FOLDER is also loaded, but only when the
                        // folder is the account's aje() folder and folderType is not 4.
                        if (mFolderName != null && mFolderName.equals(mAccount.aje()) && folderType != 4) {
                            messageController.b(mAccount, MailConstants.LINKED_FOLDER, messageCache);
                        }
                    }
                }
            } else {
                // Search mode with no keyword falls back to a plain folder listing.
                if (searchKeyword == null) {
                    if (isAccountList() && folderType != 4) {
                        for (Account account : accounts) {
                            messageController.b(account, mFolderName,
                                    messageCache);
                        }
                    } else {
                        messageController.b(mAccount, mFolderName, messageCache);
                    }
                } else {
                    // Searches cover mAccount alone, or every uuid in accountUuids for an account
                    // list.
                    String[] accountUuid = new String[1];
                    accountUuid[0] = mAccount.getUuid();
                    if (isAccountList() && folderType != 4) {
                        accountUuid = accountUuids;
                    }
                    messageController.a(accountUuid, new String[]{mFolderName}, null, searchType, searchKeyword, false, null, null, messageCache);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String[] result) {
            super.onPostExecute(result);
            messageAdapter.notifyDataSetChanged();
            // The adapter is refreshed before the saved scroll position is restored, so the
            // position applies to the new rows.
            restoreListPosition();
            listOperator.notifyFolderChanged(null);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("merged_test", "ListLocalMessageTask onPreExecute thread id : " + Thread.currentThread().getId() );
            // Runs on the UI thread before the background load starts.
            messageAdapter.markAllRead();
        }
    }

    private class DelayLoadBusinessRunnable implements Runnable {

        public boolean isCancel = false;

        public void cancel() {
            isCancel = true;
        }

        @Override
        public void run() {
            if (!isCancel) {
                // Same pattern as the message refresh: the old local load is cancelled and
                // replaced, and the business list loads alongside it.
                if (listLocalMessageTask != null) {
                    listLocalMessageTask.cancel();
                    listLocalMessageTask = null;
                }
                listLocalMessageTask = new ListLocalMessageTask();
                listLocalMessageTask.executeOnExecutor(((Mail189App) K9.bON).getTaskExecutor());
                loadBusinessList();
            }

        }
    }

    class WriteActionItem extends NavigationActionBar.ActionButton {

        public WriteActionItem(Context context, int imageResId) {
            super(context, imageResId);
        }

        @Override
        public void onClicked() {
            super.onClicked();
            AnalyticsLogger.onEvent(mActivity, "Write");
            // The popup is built once and reused on later taps.
            if (composePopup == null) {
                int width = AppUtils.dip2px(mActivity, 130.0F);
                composePopup = new PopupWindow(composePopupView, width, ViewGroup.LayoutParams.WRAP_CONTENT);
                composePopup.setOutsideTouchable(true);
                composePopup.setFocusable(true);
                // Setting a background drawable lets outside touches and the back key dismiss the
                // popup.
                composePopup.setBackgroundDrawable(new BitmapDrawable());
            }

            if (!composePopup.isShowing()) {
                WindowManager windowManager = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
                // Offsets the popup to the right edge. With a 1080 px screen and 130 dp at density
                // 3 (390 px), x is 690.
                int x = windowManager.getDefaultDisplay().getWidth() - composePopup.getWidth();
                composePopup.showAsDropDown(mNavActionBar, x, 0);
            } else {
                composePopup.dismiss();
            }
        }
    }

}
