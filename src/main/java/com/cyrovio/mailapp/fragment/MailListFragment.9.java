package com.cyrovio.mailapp.fragment;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.cn21.android.sharabletask.AbstractSharableTask;
import com.cn21.android.sharabletask.ActivityOnlineTask;
import com.cn21.android.sharabletask.AdActivityTask;
import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.ResourceLabels;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.activity.FolderStatus;
import com.cyrovio.mailapp.activity.K9Activity;
import com.cyrovio.mailapp.activity.MailSetCustomActivity;
import com.cyrovio.mailapp.activity.MainFunctionActivity;
import com.cyrovio.mailapp.activity.MessageSummary;
import com.cyrovio.mailapp.activity.PortalPageLauncher;
import com.cyrovio.mailapp.activity.WebPageActivity;
import com.cyrovio.mailapp.log.AppStatistic;
import com.cyrovio.mailapp.view.NavigationActionBar;
import com.cyrovio.mailapp.view.PullToRefreshListView;
import com.cyrovio.mailapp.view.RefreshAnimationView;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.fsck.k9.mail.Message;
import app.task.AutoCancelTask;
import app.task.BackgroundTask;
import app.task.CancelRegistry;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class MailListFragment extends NavigationFragment implements
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private static final Message[] EMPTY_MESSAGES = new Message[0];

    private static String attachmentUri;

    private static String attachmentName;

    private static long sLastRefreshTime;

    private static boolean pendingRefresh;

    private Comparator<ListItem> itemComparator = new ListItemComparator();

    private int unreadCount = 0;

    private boolean mSelectAllMode = false;

    public boolean isLoadingMore = false;

    public static boolean adsShown;

    PullToRefreshListView listView;

    private MessageListAdapter adapter;

    private Button leftButton;

    private Button rightButton;

    private LayoutInflater inflater;

    private FrameLayout contentFrame;

    View bannerView;

    View batchActionView;

    TextView bannerText;

    View activityCard;

    ImageView batchIcon;

    TextView batchText;

    View bottomDivider;

    View emptyView3;

    private boolean[] accountChecked;

    private View divider;

    private TextView countText;

    private FolderStatus folderStatus;

    class ActionClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (v == topBar) {// 顶部区域
                AppStatistic.trackEvent(activity, "WriteEmail");
                composeMail();
            } else if (v == bottomBar2) {
                AppStatistic.trackEvent(activity, "WriteFastMail");
                composeSocialMail();
            } else if (v == moreBar) {
                AppStatistic.trackEvent(activity, "Scan");
                boolean isChecked = CommonUtils.getPrefBoolean(activity, "take_permission_confirm");
                if (!isChecked) {// 没有选择不再提示，就要弹框提示
                    showPermissionDialog();
                } else {// 调用扫描，扫描界面中启动相机
                    openCaptureScanner();
                }
            } else if (v == adLayout) {
                AppStatistic.trackEvent(activity, "TopRightAdd");
                if (AccountUtils.getCurrentAccount(activity) != null) {
                    MailSetCustomActivity.openLoginChild(activity, 7, 4, "");
                } else
                    MailSetCustomActivity.openMailbox(activity, 7);
            } else if (v == mBetaLayout) {
                AppStatistic.trackEvent(activity, "GrayscaleReleaseEntry");
                arrowIcon.setVisibility(View.INVISIBLE); // 特殊情况处理，点击了之后箭头直接隐藏，同时标记点击状态到本地。
                CommonUtils.markPrefFlag(activity, "beta_version_attend");
                String betaUrl = getResources().getString(StringRes.beta_version_url);
                WebPageActivity.start(activity, betaUrl, true);
            }
            // Any click handled here also closes the write-menu popup if it is open.
            if (popupWindow != null && popupWindow.isShowing())
                popupWindow.dismiss();
        }
    }

    class WriteActionBarItem extends NavigationActionBar.IconActionItem {

        public WriteActionBarItem(Context context, int resourceId) {
            super(context, resourceId);
        }

        @Override
        public void onItemClick3() {
            super.onItemClick3();
            AppStatistic.trackEvent(activity, "Write");
            // The popup is built once and reused on later taps. A background drawable is set
            // because outside touches do not dismiss a PopupWindow that has none.
            if (popupWindow == null) {
                int popWidth = CommonUtils.dpToPx(activity, 130.0F);
                popupWindow = new PopupWindow(loadingView, popWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow.setOutsideTouchable(true);
                popupWindow.setFocusable(true);
                popupWindow.setBackgroundDrawable(new BitmapDrawable());
            }

            // A tap while the popup is showing closes it instead.
            if (!popupWindow.isShowing()) {
                WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                // The x offset right-aligns the popup with the screen. For example, with a 1080 px
                // wide display and 130 dp at density 3 (390 px), the offset is 690 px.
                popupWindow.showAsDropDown(actionBar,
                        wm.getDefaultDisplay().getWidth() - popupWindow.getWidth(), 0);
            } else
                popupWindow.dismiss();
        }

    }

    class SmsBlockClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (v == bannerView) {// 横幅广告区域
                return;// 广告区域，不是批量处理条，不处理点击事件，直接返回

            }
            if (v == divider) {// 全选
                AppStatistic.trackEvent(activity, "SelectAll");
                // unreadCount is compared with the visible count. When they match, every visible
                // item is treated as selected and this tap clears the selection; otherwise it
                // selects all. mSelectAllMode is read later when merged messages arrive.
                if (unreadCount == adapter.getVisibleCount()) {// 已全选
                    countText.setText(activity.getResources().getString(StringRes.select_all_msg));
                    applyFilter(false);
                    mSelectAllMode = false;
                } else {// 全选
                    countText.setText(activity.getResources().getString(StringRes.unselect_all_msg));
                    applyFilter(true);
                    mSelectAllMode = true;
                }
                return;
            }
            // Runs after the select-all branch on purpose, so select-all still works with nothing
            // selected while every batch action below needs at least one hit.
            if (unreadCount <= 0) {
                CommonUtils.showShortToast(activity,
                        activity.getResources().getString(StringRes.warning_no_message_hit));
                return;
            }
            if (v == activityCard) {// 已读
                AppStatistic.trackEvent(activity, "Unread_read");
                // The tag must hold an Integer action code before the view can be clicked. A null
                // tag throws NullPointerException on unboxing, and any other type throws
                // ClassCastException.
                int batchAction = (Integer) activityCard.getTag();
                ArrayList<ListItem> objList = new ArrayList<ListItem>();
                adapter.filterItems(objList, batchAction);
                performBatchAction(batchAction, objList);
                // Every batch action leaves batch mode afterwards.
                toggleBatchMode();
            } else if (v == bottomDivider) {// 标星或取消标星
                int batchAction = (Integer) bottomDivider.getTag();
                // Action code 4 is tracked as starring; any other code is tracked as removing the
                // star.
                AppStatistic.trackEvent(activity, (batchAction == 4 ? "MarkerStarList"
                        : "CancelStarList"));
                ArrayList<ListItem> objList = new ArrayList<ListItem>();
                adapter.filterItems(objList, batchAction);
                performBatchAction(batchAction, objList);
                toggleBatchMode();
            } else if (v == emptyView3) {// 删除
                AppStatistic.trackEvent(activity, "Delete");
                ArrayList<ListItem> objList = new ArrayList<ListItem>();
                // Delete always uses action code 1 rather than a tag.
                adapter.filterItems(objList, 1);
                performBatchAction(1, objList);
                toggleBatchMode();
            } else if (v == batchActionView) {
                openBatchMenu((ListItem) null);
            }

        }

    }

    class BottomBarClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (v == leftButton) {
                if ("messagecompose".equals(v.getTag())) {
                    AppStatistic.trackEvent(activity, "WriteEmail");
                    composeMail();
                } else if ("reload".equals(v.getTag())) {
                    // Ignored while a refresh is running, so this button never starts a second
                    // concurrent RefreshTask.
                    if (listView.isRefreshing())// 正在刷新中
                        return;
                    if (CommonUtils.getActiveConnectedNetwork(activity) != null) {
                        // The task is registered with the task manager's cancel registry and runs
                        // on the app's two-thread executor.
                        new RefreshTask(getTaskManager()).executeOnExecutor(((Mail189App) K9.app).getTwoThreadExecutor());
                    } else
                        synchronized (activity) {
                            CommonUtils
                                    .showShortToast(activity, activity.getResources().getString(
                                            StringRes.connection_not_exist));
                        }
                } else if ("inbox".equals(v.getTag()))
                    MainFunctionActivity.startFolder(activity, account, "INBOX");
            } else if (v == rightButton) {
                AppStatistic.trackEvent(activity, "Feedback");
                new PortalPageLauncher(activity, account.b(),
                        getResources().getString(StringRes.sharable_feed_back)).openPage();
            }
        }

    }

    private class LoadFolderTask extends BackgroundTask<Void, Void, String[]> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String[] doInBackground(Void... params) {
            // In multi-account mode, every account is loaded except in list mode 4, which loads
            // only the current account. ResourceLabels.secondLabel is loaded too only for a 189
            // account meeting the check below, and never in list mode 4.
            if (isMultiAccountMode() && mListMode != 4) {
                for (Account account : accounts)
                    accountCache.c(account, accountEmail, adapter.listener);
            } else {
                accountCache.c(account, accountEmail, adapter.listener);
                if (AccountUtils.is189Account(account) && accountEmail != null && accountEmail.equals(account.A())
                        && mListMode != 4) {
                    accountCache.c(account, ResourceLabels.secondLabel, adapter.listener);
                }
            }
            // The result is unused; onPostExecute refreshes the adapter and restores the scroll
            // position on the UI thread.
            return null;
        }

        @Override
        protected void onPostExecute(String[] results) {
            super.onPostExecute(results);
            adapter.notifyDataSetChanged();
            restoreListPosition();
        }

    }

    static class ListItem {
        protected MessageSummary mMessage;

        protected boolean mSelected = false;

        public void setSelected(boolean selected) {
            mSelected = selected;
        }

        /**
         * Returns true only when the stored value actually changed, so callers can skip redundant
         * work; an unchanged value returns false.
         */
        public boolean setFlagged(boolean flagged) {
            synchronized (this) {
                // Every accessor locks the item first and then its summary; keep that order
                // everywhere, since taking the two locks in the opposite order elsewhere could
                // deadlock.
                synchronized (mMessage) {
                    if (mMessage.read != flagged) {
                        mMessage.read = flagged;
                        return true;
                    }
                }
            }
            return false;
        }

        public boolean setStarred(boolean starred) {
            synchronized (this) {
                synchronized (mMessage) {
                    if (mMessage.hasAttachments != starred) {
                        mMessage.hasAttachments = starred;
                        return true;
                    }
                }
            }
            return false;
        }

        public MessageSummary getMessage() {
            return mMessage;
        }

        public String getUid() {
            synchronized (this) {
                synchronized (mMessage) {
                    return mMessage.subject;
                }
            }
        }

        public String getMessageKey() {
            synchronized (this) {
                synchronized (mMessage) {
                    return mMessage.messageId;
                }
            }
        }

        public String getSnippet() {
            synchronized (this) {
                synchronized (mMessage) {
                    return mMessage.getRecipientAddress();
                }
            }
        }

        public String getSender() {
            synchronized (this) {
                synchronized (mMessage) {
                    return mMessage.threadId;
                }
            }
        }

        public String getRecipient() {
            synchronized (this) {
                synchronized (mMessage) {
                    return mMessage.messageUid;
                }
            }
        }

        public boolean isSelected() {
            return mSelected;
        }

        public boolean hasAttachments() {
            synchronized (this) {
                synchronized (mMessage) {
                    return mMessage.forwarded;
                }
            }
        }

        public boolean isStarred() {
            synchronized (this) {
                synchronized (mMessage) {
                    return mMessage.hasAttachments;
                }
            }
        }

        public boolean isDeleted() {
            synchronized (this) {
                synchronized (mMessage) {
                    return mMessage.starred;
                }
            }
        }

        public boolean isFlagged() {
            synchronized (this) {
                synchronized (mMessage) {
                    return mMessage.read;
                }
            }
        }

        public String getTitle() {
            synchronized (this) {
                synchronized (mMessage) {
                    return mMessage.ccList;
                }
            }
        }

        public Date getDate() {
            synchronized (this) {
                synchronized (mMessage) {
                    return mMessage.date;
                }
            }
        }

        public String getBodyText() {
            synchronized (this) {
                synchronized (mMessage) {
                    return mMessage.folderName;
                }
            }
        }
    }

    static class AccountMessageItem extends ListItem {
        private String accountUuid;

        public AccountMessageItem(String uuid, MessageSummary message) {
            mMessage = message;
            accountUuid = uuid;
        }

        public String getTitle2() {
            return accountUuid;
        }
    }

    public static class ListItemComparator implements Comparator<ListItem> {

        @Override
        public int compare(ListItem item1, ListItem item2) {
            if (item1 instanceof AdItem && ((AdItem) item1).adModule != "messageStreamAds") {
                return -1;
            }
            else if (item2 instanceof AdItem && ((AdItem) item2).adModule != "messageStreamAds") {
                return 1;
            }
            else {
                // Newest first. Both items must have a non-null date.
                return item2.getDate().compareTo(item1.getDate());
            }
        }

    }

    public static class MessageDateComparator implements Comparator<MessageSummary> {

        @Override
        public int compare(MessageSummary m1, MessageSummary m2) {
            // Newest first. Both summaries must have a non-null date.
            return m2.date.compareTo(m1.date);
        }

    }

    class AdLoader {

        /**
         * Each view change in this class is routed through runIfFragmentActive rather than
         * touching the views directly.
         */
        public void showRefreshView() {
            ((K9Activity) activity).runIfFragmentActive(MailListFragment.this, new Runnable() {

                public void run() {
                    refreshAnimation.setVisibility(View.VISIBLE);
                }
            });
        }

        public void hideRefreshView() {
            ((K9Activity) activity).runIfFragmentActive(MailListFragment.this, new Runnable() {

                public void run() {
                    if (refreshAnimation.getVisibility() == View.VISIBLE)
                        refreshAnimation.setVisibility(View.GONE);
                    openPendingMessage();
                }
            });
        }

        public void addItems(final List<ListItem> items) {
            ((K9Activity) activity).runIfFragmentActive(MailListFragment.this, new Runnable() {

                public void run() {
                    // A null or empty list adds nothing but still notifies the adapter.
                    if (items != null && items.size() > 0) {
                        synchronized (adapter.items) {
                            adapter.items.addAll(items);
                            // The list is sorted while still holding the items lock, so other code
                            // synchronizing on it never sees the added items out of order.
                            Collections.sort(adapter.items, itemComparator);
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
            });
        }

        public void removeItem(ListItem item) {
            // A null item is ignored.
            if (item == null)
                return;
            List<ListItem> items = new ArrayList<ListItem>();
            items.add(item);
            removeItems(items);
        }

        public void removeItems(final List<ListItem> items) {
            // A null or empty list does nothing at all, not even an adapter refresh.
            if (items != null && items.size() != 0) {
                ((K9Activity) activity).runIfFragmentActive(MailListFragment.this, new Runnable() {

                    public void run() {
                        synchronized (adapter.items) {
                            adapter.items.removeAll(items);
                        }
                        adapter.notifyDataSetChanged();
                        // The empty or footer state is re-evaluated after every removal, since the
                        // list may now be empty.
                        updateEmptyState();
                    }
                });
            }
        }

        public void mergeMessages(final List<MessageSummary> messages) {
            ((K9Activity) activity).runIfFragmentActive(MailListFragment.this, new Runnable() {

                public void run() {
                    // Each incoming message goes into the first matching ad-free, unselected item,
                    // or else becomes a new item. The whole list is sorted once at the end rather
                    // than per message. The messages list must not be null.
                    synchronized (adapter.items) {// 和当前列表信息合并
                        for (MessageSummary message : messages) {
                            boolean flag = false;
                            for (ListItem item : adapter.items) {
                                if (item instanceof AdItem) {
                                    continue;
                                }
                                if (item.isSelected())
                                    continue;// 已选中，忽略掉
                                if (matchesMessage(item, message)) {
                                    // Both dates must be non-null. A newer incoming message
                                    // replaces the item's message, while an older or equal one is
                                    // only added to it.
                                    if (item.getDate().before(message.date)) {// 更新
                                        ((FolderItem) item).replaceMessage(message, 1);
                                        // In select-all mode, updated items are starred so they
                                        // stay part of the selection.
                                        if (mSelectAllMode) {
                                            item.setStarred(true);
                                        }
                                    }
                                    else {
                                        ((FolderItem) item).addMessage(message, 1);
                                    }
                                    flag = true;
                                    break;
                                }
                            }

                            if (!flag) {// 追加
                                FolderItem item = new FolderItem(adapter.sessions);
                                item.replaceMessage(message, 1);
                                // New items also count toward unreadCount in select-all mode, so
                                // the "already all selected" check in the batch bar still matches
                                // after new mail arrives.
                                if (mSelectAllMode) {
                                    item.setStarred(true);
                                    unreadCount++;
                                }
                                adapter.items.add(item);
                            }
                        }
                        Collections.sort(adapter.items, itemComparator);
                    }
                    adapter.notifyDataSetChanged();
                }
            });
        }

        public void updateSelectedMessage(final MessageSummary message) {
            ((K9Activity) activity).runIfFragmentActive(MailListFragment.this, new Runnable() {

                public void run() {
                    // Only the first selected item is considered. A null message removes it, and a
                    // non-null one swaps its summary in place. With nothing selected, a non-null
                    // message is added as a new selected item.
                    synchronized (adapter.items) {
                        ListItem selected = null;
                        for (ListItem item : adapter.items) {
                            if (item.isSelected()) {
                                selected = item;
                                break;
                            }
                        }

                        if (selected != null) {
                            if (message == null) {
                                adapter.items.remove(selected);
                            } else {
                                selected.mMessage = message;
                            }
                        }
                        else if (message != null) {
                            ListItem item = new ListItem();
                            item.mMessage = message;
                            item.setSelected(true);
                            adapter.items.add(item);
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
            });
        }

        public void updateCountBadge() {
            // List modes 3 and 4 show the total item count; all other modes show the unread count.
            // A count of zero hides the subtitle.
            int unread = mListMode == 3 || mListMode == 4 ? adapter.getCount()
                    : adapter.getUnreadCount();
            if (unread > 0) {
                actionBar.setSubtitle(View.VISIBLE, String.valueOf(unread));
            } else {
                actionBar.setSubtitle(View.GONE, "0");
            }
        }

        /**
         * Precedence when the list is empty: no network gives state 3, an active account filter
         * gives state 4, and otherwise state 1. A non-empty list gives state 0. Nothing happens
         * while footerView2 is null.
         */
        private void updateStatusView(boolean empty, boolean filtering) {
            if (footerView2 != null) {
                if (empty) {
                    if (CommonUtils.getActiveConnectedNetwork(activity) == null) {
                        showEmptyState(3);
                    } else if (filtering) {
                        showEmptyState(4);

                    } else {
                        showEmptyState(1);
                    }
                } else {
                    showEmptyState(0);
                }
            }
        }

        private void updateEmptyState() {
            ((K9Activity) activity).runIfFragmentActive(MailListFragment.this, new Runnable() {

                public void run() {
                    if (adapter != null && adapter.getCount() == 0) {
                        if (footerView != null)
                            footerView.setVisibility(View.GONE);
                        boolean filtering = false;
                        // The list counts as filtered if any account checkbox is set.
                        // accountChecked must not be null here.
                        for (int i = 0; i < accountChecked.length; i++) {
                            filtering |= accountChecked[i];
                        }
                        updateStatusView(true, filtering);
                    } else {
                        if (footerView != null) {
                            if (isMultiAccountMode())
                                footerView.setVisibility(View.GONE);
                            else
                                footerView.setVisibility(View.VISIBLE);
                        }
                        updateStatusView(false, false);
                        // Once the list has content, all account filter flags are reset.
                        for (int i = 0; i < accountChecked.length; i++) {
                            if (accountChecked[i])
                                accountChecked[i] = false;
                        }
                    }
                }
            });
        }

        public void onFolderStateChanged(Account account, final String accountEmail, final boolean enabled) {
            // Updated on the calling thread, not posted, and only in single-account mode when the
            // folder name matches accountEmail.
            if (!isMultiAccountMode() && folderStatus != null && folderStatus.name.equals(accountEmail)) {
                folderStatus.enabled = enabled;
            }
            ((K9Activity) activity).runIfFragmentActive(MailListFragment.this, new Runnable() {

                public void run() {
                    updateFooter();
                }
            });
        }

        public void onAccountStateChanged(final Account account, final boolean enabled) {
            ((K9Activity) activity).runIfFragmentActive(MailListFragment.this, new Runnable() {

                public void run() {
                    updatePushState(account, enabled);
                }
            });

        }

        /**
         * 若待打开的邮件已在列表中，则打开它
         */
        public void openPendingMessage() {
            // accountName is compared with message ids. It is cleared after the first match, so
            // the pending message opens only once.
            if (!TextUtils.isEmpty(accountName) && account != null) {
                if (adapter == null)
                    return;
                synchronized (adapter.items) {
                    for (ListItem item : adapter.items) {
                        if (item != null && item.mMessage != null && item.mMessage.messageId != null) {
                            if (item.mMessage.messageId.equals(accountName)) {
                                openMessage(item);
                                accountName = null;
                                // Invoice reads are tracked only when the current label is
                                // ResourceLabels.fourthLabel.
                                if (!TextUtils.isEmpty(accountEmail) && accountEmail.equals(ResourceLabels.fourthLabel)) {
                                    AppStatistic.trackEvent(activity, "Invoice_Read");
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    private RefreshAnimationView refreshAnimation;

    private int mListMode = 0;

    private View loadingView;

    private PopupWindow popupWindow;

    private com.fsck.k9.i.c_2 accountCache;

    private RelativeLayout topBar;

    private RelativeLayout bottomBar2;

    private RelativeLayout moreBar;

    private RelativeLayout adLayout;

    private RelativeLayout mBetaLayout;

    private ImageView arrowIcon;

    private String accountEmail;

    private String accountName;

    private Account[] accounts;

    private ImageView adImageView;

    AdActivityTask sharableTaskHelper;

    private View footerView2;

    AbstractSharableTask.Listener<Void, Void> taskCallback = new AbstractSharableTask.Listener<Void, Void>() {

        @Override
        public void onStart() {

        }

        // Ads are loaded whether the sharable task succeeds or fails.
        @Override
        public void onFailure(Exception e) {
            loadAdvertisements();
        }

        @Override
        public void onSuccess(Void result) {
            loadAdvertisements();
        }
    };

    ActivityOnlineTask activityOnlineTask = new ActivityOnlineTask(activity, null);

    private View footerView;

    private boolean hasLoaded;

    private class RefreshTask extends AutoCancelTask<Void, Void, String[]> {
        boolean silent = false;

        public RefreshTask(CancelRegistry manager) {
            super(manager);
        }

        public void setSilent(boolean silent) {
            this.silent = silent;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A silent refresh skips the pull-to-refresh animation, but onPostExecute resets the
            // list state either way.
            if (!silent) {
                listView.startRefresh();
            }
        }

        @Override
        protected void onPostExecute(String[] results) {
            super.onPostExecute(results);
            listView.resetState();
        }

        @Override
        protected String[] doInBackground(Void... params) {
            // Without an active network, or with no accountEmail, nothing is synced and the list
            // is simply reset.
            if (CommonUtils.getActiveConnectedNetwork(activity) != null) {
                String email = accountEmail;
                if (email != null) {
                    syncAccount(account, accountEmail);
                }
            }
            return null;
        }
    }

}
