package com.cyrovio.mailapp.fragment;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import com.cn21.android.sharabletask.OrderInfoTask;
import com.cn21.android.sharabletask.SharableCheckTask;
import com.cn21.android.sharabletask.SharableDownloadTask;
import com.cn21.android.sharabletask.SharableTask;
import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.AppUtils;
import com.cn21.android.utils.task.SearchHistoryStore;
import com.cyrovio.ads.listener.AdViewListener;
import com.cyrovio.ads.view.YidaAdView;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.MailAccount;
import com.cyrovio.mailapp.R;
import com.cyrovio.mailapp.activity.FolderInfoHolder;
import com.cyrovio.mailapp.activity.K9Activity;
import com.cyrovio.mailapp.activity.MainFunctionActivity;
import com.cyrovio.mailapp.activity.MessageInfo;
import com.cyrovio.mailapp.activity.NotificationDialog;
import com.cyrovio.mailapp.callback.ScrollCallback;
import com.cyrovio.mailapp.helper.AccountHelper;
import com.cyrovio.mailapp.helper.MailHelper;
import com.cyrovio.mailapp.mailapi.data.ActivityInfo;
import com.cyrovio.mailapp.qos.PackageHelper;
import com.cyrovio.mailapp.report.AdvertReporter;
import com.cyrovio.mailapp.report.TrafficReporter;
import com.cyrovio.mailapp.stat.AnalyticsLogger;
import com.cyrovio.mailapp.swipemenulistview.SwipeMenu;
import com.cyrovio.mailapp.swipemenulistview.SwipeMenuItem;
import com.cyrovio.mailapp.view.CN21.timepicker.builder.TimePickerBuilder;
import com.cyrovio.mailapp.view.CN21.timepicker.view.ReminderDialog;
import com.cyrovio.mailapp.view.MainDrawerLayout;
import com.cyrovio.mailapp.view.MultiLockObservee;
import com.cyrovio.mailapp.view.PullToRefreshListView;
import com.cyrovio.mailapp.view.RefreshAnimationView;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.fsck.k9.Preferences;
import com.fsck.k9.controller.MessagingController;
import com.fsck.k9.controller.MessagingListener;
import java.util.ArrayList;
import java.util.Comparator;

public class MessageListFragment extends NavigationFunctionBaseFragment implements
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private static boolean initialized;
    static String attachmentUri;
    private static long attachmentSize;
    private static String mFileName;
    public static boolean qosPromptShown = false;
    static boolean hasAttachment = false;
    Account[] accounts;
    MessagingController messageController;
    View footerView;
    PullToRefreshListView listView;
    boolean notificationShown;
    FolderInfoHolder currentFolder;
    String searchKeyword;
    RefreshAnimationView refreshView;
    MessageListAdapter messageAdapter;
    private ScrollCallback messageScrollListener;
    private View headerView;
    /** 内置广告 */
    YidaAdView adEnterScreenView;
    FrameLayout adContainer;
    View adCloseView;
    public boolean selectionMode;
    /** 保存当前选中的账号Uuid */
    private String[] accountUuids;
    private boolean[] accountChecked;
    boolean[] accountSelected;
    boolean[] accountVisible;
    /** 事件提醒选择对话框 */
    ReminderDialog reminderDialog;
    private RelativeLayout addAccountAction;
    private RelativeLayout composeSocialEmailAction;
    private View normalToolbar;
    View feedbackView;
    View qosPromptView;
    private long daysSinceNotification;
    OrderInfoTask sharableTask;
    SharableCheckTask sharableCheckTask;
    String mFolderName;
    private LayoutInflater mInflater;
    private String mMessageId;
    MessagingListener messageCache = new MessageCache(0);
    /** 列表类型：0 普通文件夹，1 所有收件箱，2 未读，3 所有星标，4 星标 */
    int folderType = 0;
    private boolean fromNotification = false;
    private MailHelper mailHelper = null;
    private Bundle mState = null;
    public boolean syncPromptShown = false;
    private TrafficReporter contactPhotoLoader = null;
    private AdvertReporter accountIconLoader = null;
    SharableTask.Listener sharableTaskListener = new OrderListener(this);
    SharableTask.Listener sharableDataListener = new SharableListener(this);
    SharableDownloadTask sharableDownloader = new SharableDownloadTask(mActivity, null);
    SharableTask.Listener downloadListener = new DownloadListener(this);
    AdViewListener adListener = new AdListenerImpl(this);

    /** 穿梭框自动翻页，每3秒切到下一页 */
    public class AutoScrollRunnable implements Runnable {
        public boolean stopped = false;
        public ViewPager mPager;

        public AutoScrollRunnable(ViewPager mPager) {
            this.mPager = mPager;
        }

        public void stopTimer() {
            stopped = true;
        }

        @Override
        public void run() {
            if (!MessageListFragment.this.isDestroyed() && !stopped && mPager != null
                    && MessageListFragment.this.activities != null
                    && !MessageListFragment.this.activities.isEmpty()) {
                // Returning here without reposting ends the auto-scroll chain once the list is
                // scrolled past the third row. Paging resumes only if the runnable is posted
                // again.
                if (MessageListFragment.this.listView.getFirstVisiblePosition() > 2) {
                    return;
                }
                try {
                    int next = mPager.getCurrentItem() + 1;
                    // Wraps to the first page after the last one. With 3 pages, current 2 gives
                    // next 3, which becomes page 0.
                    int page = next >= MessageListFragment.this.adPagerAdapter.getCount() ? 0 : next;
                    mPager.setCurrentItem(page);
                    // The runnable reschedules itself, so stopTimer and the checks above only take
                    // effect at the next tick. They do not cancel a post that is already pending.
                    mPager.postDelayed(this, 3000L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    static class AdItem extends MessageItem {
        protected String adTitle = "";
        protected String adSubtitle = "";
        protected String adImageUrl = "";
        protected String adLinkUrl = "";
    }

    public static class DateDescComparator implements Comparator {
        @Override
        public int compare(Object str1, Object str2) {
            MessageInfo msg1 = (MessageInfo) str1;
            MessageInfo msg2 = (MessageInfo) str2;
            return compareByDate(msg1, msg2);
        }

        public int compareByDate(MessageInfo msg1, MessageInfo msg2) {
            // Descending order: later dates sort first.
            return msg2.date.compareTo(msg1.date);
        }
    }

    public static class MessageItemComparator implements Comparator {
        @Override
        public int compare(Object str1, Object str2) {
            MessageItem msg1 = (MessageItem) str1;
            MessageItem msg2 = (MessageItem) str2;
            return compareItems(msg1, msg2);
        }

        public int compareItems(MessageItem item1, MessageItem item2) {
            // Order is AdItem first, then AdItem2 entries whose placeName is not
            // "messageStreamAds", then everything else newest first. Stream ads with that
            // placeName are sorted by date among the messages.
            if (item1 instanceof AdItem) {
                return -1;
            } else if (item2 instanceof AdItem) {
                return 1;
            } else if (item1 instanceof AdItem2) {
                if (!"messageStreamAds".equals(((AdItem2) item1).placeName)) {
                    return -1;
                }
            }
            if (item2 instanceof AdItem2) {
                if (!"messageStreamAds".equals(((AdItem2) item2).placeName)) {
                    return 1;
                }
            }
            // All remaining items are ordered by date, newest first.
            return item2.getDate().compareTo(item1.getDate());
        }
    }

    /** 取消上一次搜索并重新搜索，全部搜索时保存搜索历史 */
    private class SearchRunnable implements Runnable {
        public boolean isCancel = false;

        public void cancel() {
            isCancel = true;
        }

        @Override
        public void run() {
            // A cancelled runnable does nothing. Otherwise any running search is cancelled first,
            // so only the task for the newest keyword remains.
            if (!isCancel) {
                if (MessageListFragment.this.searchTask != null) {
                    MessageListFragment.this.searchTask.cancel();
                    MessageListFragment.this.searchTask = null;
                }
                MessageListFragment.this.searchTask = new SearchTask();
                MessageListFragment.this.searchTask.executeOnExecutor(((Mail189App) K9.app).getExecutor(),
                        new Void[0]);
                // History is saved only in search mode 1, and the history view is refreshed right
                // after so it includes the new keyword.
                if (MessageListFragment.this.searchMode == 1) {
                    SearchHistoryStore.save(MessageListFragment.this.searchHistory,
                            MessageListFragment.this.searchKeyword);
                    MessageListFragment.this.refreshSearchHistory();
                }
            }
        }
    }

    public void setFolderInfo(int folderType, Account account, String folderName, boolean fromNotification,
            String messageId) {
        this.folderType = folderType;
        mAccount = account;
        mFolderName = folderName;
        this.fromNotification = fromNotification;
        mMessageId = messageId;
        Resources mResource = K9.app.getResources();
        // folderName must be non-null. The star entry is not a real folder: it is mapped to the
        // account inbox with folderType 4, so mAccount must already be set.
        if (folderName.equals(mResource.getString(R.string.star_action))) {
            AnalyticsLogger.onEvent(mActivity, "Star");
            mFolderName = mAccount.getInboxFolderName();
            this.folderType = 4;
        }
    }

    public static boolean isSameMessage(MessageItem item, MessageInfo message) {
        // When the item has a message id, only the ids are compared. The subject fallback is used
        // only for items without one.
        if (item.hasMessageId()) {
            if (item.getMessageId().equals(message.messageId)) {
                return true;
            }
            return false;
        }
        return AppUtils.isSameSubject(item.getSubject(), message.subject);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle extras = getArguments();
        // These fields are static and shared by every instance. New arguments reset the attachment
        // state left by an earlier fragment.
        if (extras != null) {
            attachmentUri = extras.getString("LOCAL_FILE_VIEW_URI");
            hasAttachment = false;
            mFileName = null;
            attachmentSize = 0L;
        }
    }

    /**
     * 初始化广告相关的views
     *
     * @param view
     */
    private void initAdViews(View view) {
        adEnterScreenView = (YidaAdView) view.findViewById(R.id.message_list_ad_eneterscreen);
        adContainer = (FrameLayout) view.findViewById(R.id.message_list_ad_in_frame);
        adCloseView = view.findViewById(R.id.message_list_ad_close);
        adEnterScreenView.setAdViewListener(adListener);
        adCloseView.setOnClickListener(new AdCloseClickListener(this));
        adContainer.setVisibility(View.GONE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The download starts only for a logged-in user, outside the account list, with a
        // cloud-enabled account. It starts before the base class runs.
        if (AppUtils.getLoginUser(mActivity) != null && !isAccountList() && AccountUtils.isCloudEnabled(mAccount)) {
            sharableDownloader.start(downloadListener);
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mInflater = this.mActivity.getLayoutInflater();
        messageController = MessagingController.getInstance(mActivity.getApplication());
        mailHelper = MailHelper.getInstance(mActivity.getApplicationContext());
        View view = inflater.inflate(R.layout.message_list_fragment_layout,
                container, false);
        // The default-account fallback must come first, because the folder name and list setup
        // below dereference mAccount.
        if (mAccount == null) {
            mAccount = Preferences.getPreferences(mActivity).getDefaultAccount();
        }
        accounts = Preferences.getPreferences(mActivity).getAccounts();
        if (com.fsck.k9.helper.o.jZ(mFolderName)) {
            mFolderName = mAccount.getInboxFolderName();
        }
        setupNavBar(view);
        initNavigationBar(view);
        normalToolbar = view.findViewById(R.id.second_navigation_bar);
        initPublicBar(view);
        initFeedbackBar(view);
        initQosBar(view);
        initSearchBar(view);
        initBottomBar(view);
        initLocalFileView(view);
        initAdViews(view);
        listView = (PullToRefreshListView) view.findViewById(R.id.message_list);
        listView.setAccount(mAccount);
        listView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        listView.setLongClickable(true);
        listView.setFastScrollEnabled(true);
        listView.setScrollingCacheEnabled(true);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        listView.setHeaderMode(0);
        listView.setOnRefreshListener(new PullRefreshListener(this));
        refreshView = (RefreshAnimationView) view.findViewById(R.id.message_refresh_view);
        initSearchViews(view);
        // The load-more footer goes in first, and the empty-folder tip view is added after it as a
        // second footer.
        listView.addFooterView(createFooterView(listView));
        headerView = mInflater.inflate(R.layout.tips_no_msg_page, listView, false);
        initLoadResultView(headerView);
        listView.addFooterView(headerView);
        // The footer is hidden and made clickable only outside search, and only for folders that
        // pass these account checks.
        if (searchKeyword == null && mFolderName != null && !mFolderName.equals(mAccount.aiy())
                && (mAccount.aiW() || mFolderName.equals(mAccount.getInboxFolderName()))) {
            footerView.setVisibility(View.GONE);
            listView.setOnFooterClickListener(new FooterClickListener(this));
        }
        listView.setOnScrollStateListener(new ScrollStateListener(this));
        messageAdapter = new MessageListAdapter();
        if (mFolderName != null) {
            // The four arrays run parallel to accounts and share its indexes. A single-account
            // list uses one-element arrays instead.
            if (isAccountList()) {
                accountUuids = new String[accounts.length];
                accountChecked = new boolean[accounts.length];
                accountSelected = new boolean[accounts.length];
                accountVisible = new boolean[accounts.length];
                for (int i = 0; i < accounts.length; i++) {
                    accountUuids[i] = accounts[i].getUuid();
                    accountChecked[i] = true;
                    accountSelected[i] = false;
                    accountVisible[i] = true;
                }
            } else {
                accountSelected = new boolean[1];
                accountSelected[0] = false;
                accountVisible = new boolean[1];
                accountVisible[0] = true;
            }
            currentFolder = messageAdapter.getFolder(mFolderName, mAccount);
            // 仅收件箱在开启分组设置时使用分组模式
            if (!isAccountList() && Mail189App.groupedInbox && mFolderName != null
                    && mFolderName.equals(mAccount.getInboxFolderName())) {
                messageAdapter.setGroupedMode();
            } else {
                messageAdapter.setNormalMode();
            }
        }
        initTrafficReporter();
        initAdvertReporter();
        messageScrollListener = new MessageScrollListener();
        listView.setAdapter(messageAdapter, messageScrollListener);
        listView.setOnItemRefreshListener(new ItemRefreshListener(this));
        listView.setOnLoadMoreListener(new ItemUpdateListener(this));
        // The order task is created only for the inbox of a cloud-enabled account whose ahX() is
        // 0. Otherwise sharableTask stays null and loadSharableInfo skips it.
        if (mFolderName.equals(mAccount.getInboxFolderName())) {
            if (AccountUtils.isCloudEnabled(mAccount) && mAccount.ahX() == 0) {
                Account[] accounts = {mAccount};
                sharableTask = new OrderInfoTask(accounts);
            }
            sharableCheckTask = new SharableCheckTask(mActivity, mAccount, null);
        }
        initComposePopup(view);
        // Because && binds tighter than ||, a notification launch or the account list alone forces
        // the folder load. Otherwise all the folder-name conditions must hold.
        if (fromNotification || isAccountList() || mFolderName != null && !mFolderName.equals(mAccount.aiq())
                && !mFolderName.equals(mAccount.aiy())
                && (mAccount.aiW() || mFolderName.equals(mAccount.getInboxFolderName()))) {
            FolderLoadTask task = new FolderLoadTask(getAutoCancelController());
            task.setForceRefresh(true);
            task.executeOnExecutor(((Mail189App) K9.app).getExecutor(), new Void[0]);
        }
        // A pending attachment either leaves selection mode, when one was already attached, or
        // resets the attachment state.
        if (attachmentUri != null) {
            if (hasAttachment) {
                exitSelectMode();
            } else {
                resetAttachment();
            }
        }
        return view;
    }

    /**
     * 新增事件，选择日期和时间
     *
     * @param item
     */
    private void showTimePicker(final MessageItem item) {
        reminderDialog = new TimePickerBuilder(
                mActivity, new TimePickerSelectListener(this, item))
                .setOnDateChangedListener(new TimePickerDateListener(this)).setType(
                        new boolean[] { true, true, true, true,
                                true, true }).setTitle("待办任务")
                .setOnCancelListener(new TimePickerCancelListener(this))
                .setOnTimeChangedListener(new TimePickerTimeListener(this))
                .setOnHourChangedListener(new TimePickerHourListener(this))
                .setOnMinuteChangedListener(new TimePickerMinuteListener(this))
                .setOnDismissListener(new TimePickerDismissListener(this)).setItemsVisible(5)
                .setLineSpacing(2.0f).build();
    }

    /**
     * 初始化邮件滑动菜单：事件提醒、标记为更多、短信通知、删除
     * @param menu1 左滑菜单
     * @param menu2 右滑菜单
     * @param position
     */
    @SuppressLint("ResourceType")
    private void createSwipeMenu(SwipeMenu menu1, SwipeMenu menu2, int position) {
        MessageItem item = (MessageItem) messageAdapter.getItem(position);
        boolean isAdMessage = item instanceof AdItem2;
        boolean isGroup = item instanceof FolderGroupItem;
        boolean isPromo = item instanceof AdItem;
        // 广告、选择模式等情况下不显示滑动菜单
        boolean noMenu = isAdMessage || selectionMode || item.isMenuDisabled() || isPromo;
        // 聚合多封的分组不显示短信通知，仅支持单封
        boolean showSmsMenu = !isAccountList() && mAccount.getInboxFolderName().equals(mFolderName)
                && ((MailAccount) mAccount).isSmsNotifySupported()
                && (!isGroup || ((FolderGroupItem) item).getCount() == 1);
        // 事件提醒
        if (menu1 != null && !noMenu && AccountUtils.getCloudAccount(mActivity) != null
                && mAccount.getInboxFolderName().equals(mFolderName)) {
            SwipeMenuItem eventItem = new SwipeMenuItem(mActivity);
            View eventMenuView = mInflater
                    .inflate(R.layout.swipe_list_item_menu, null);
            ImageView swipeItem = (ImageView) eventMenuView.findViewById(R.id.item_swipe_img);
            eventMenuView.setId(19);
            eventMenuView.setBackgroundColor(getResources().getColor(R.color.orange_coin_color));
            swipeItem.setImageResource(R.drawable.icon_mark_add_event);
            eventItem.setCustomView(eventMenuView);
            menu1.addMenuItem(eventItem);
        }
        // 标记为更多、短信通知、删除
        if (menu2 != null && !noMenu) {
            SwipeMenuItem markItem = new SwipeMenuItem(mActivity);
            View markMenuView = mInflater.inflate(
                    R.layout.swipe_list_item_menu, null);
            ImageView swipeItem = (ImageView) markMenuView.findViewById(R.id.item_swipe_img);
            markMenuView.setId(20);
            markMenuView.setBackgroundColor(getResources().getColor(R.color.message_item_swipe_read));
            swipeItem.setImageResource(R.drawable.icon_mark_more);
            markItem.setCustomView(markMenuView);
            menu2.addMenuItem(markItem);
            // 短信通知
            if (showSmsMenu) {
                SwipeMenuItem smsNotifyItem = new SwipeMenuItem(mActivity);
                View smsNotifyView = mInflater.inflate(R.layout.swipe_list_item_menu, null);
                ImageView smsSwipeItem = (ImageView) smsNotifyView.findViewById(R.id.item_swipe_img);
                smsNotifyView.setId(21);
                smsNotifyView.setBackgroundColor(getResources().getColor(R.color.yellow_coin_color));
                MailAccount mailAccount = (MailAccount) mAccount;
                // The icon shows what a tap will do: the unnotify icon appears when SMS
                // notification is already on for this uid.
                if (mailAccount.isSmsNotifyOn(item.getUid())) {
                    smsSwipeItem.setImageResource(R.drawable.icon_mark_sms_unnotify);
                } else {
                    smsSwipeItem.setImageResource(R.drawable.icon_mark_sms_notify);
                }
                smsNotifyItem.setCustomView(smsNotifyView);
                menu2.addMenuItem(smsNotifyItem);
            }
            // 删除
            SwipeMenuItem deleteItem = new SwipeMenuItem(mActivity);
            View deleteMenuView = mInflater.inflate(R.layout.swipe_list_item_menu, null);
            deleteMenuView.setId(22);
            deleteItem.setCustomView(deleteMenuView);
            // Delete is always added last, after the mark item and the optional SMS item, so it
            // ends the right-hand menu.
            deleteItem.setDeleteItem(true);
            menu2.addMenuItem(deleteItem);
        }
    }

    private void initTrafficReporter() {
        // The null check makes setup happen once per fragment. Reporting uses the current account
        // only when it is an @189.cn address, otherwise the account from AccountHelper. With no
        // account the reporter stays null and is retried on the next call.
        if (contactPhotoLoader == null) {
            Account account;
            if (mAccount != null && mAccount.getEmail().endsWith("@189.cn")) {
                account = mAccount;
            } else {
                account = AccountHelper.getMailAccount();
            }
            if (account != null) {
                String mailAddress = account.getEmail();
                contactPhotoLoader = new TrafficReporter();
                String token = AppUtils.getAccountToken(account);
                contactPhotoLoader.init(mailAddress, token, ((Mail189App) K9.app).getReportConfig());
            }
        }
    }

    private void initAdvertReporter() {
        if (accountIconLoader == null) {
            Account account;
            if (mAccount != null && mAccount.getEmail().endsWith("@189.cn")) {
                account = mAccount;
            } else {
                account = AccountHelper.getMailAccount();
            }
            if (account != null) {
                String mailAddress = account.getEmail();
                accountIconLoader = new AdvertReporter();
                accountIconLoader.init(mailAddress, ((Mail189App) K9.app).getReportConfig());
            }
        }
    }

    public void updateNavigationTitle() {
        if (mFolderName != null) {
            String title = getFolderTitle();
            mNavActionBar.setTitle(title);
            // The badge is visible only on the inbox title, for a cloud-enabled account, outside
            // selection mode. The count is still passed when the badge is hidden.
            if (getFolderTitle().equals(mActivity.getResources().getString(R.string.special_mailbox_name_inbox))
                    && AccountUtils.isCloudEnabled(mAccount) && !selectionMode) {
                mNavActionBar.setBadge(mAccount.ahX(), View.VISIBLE);
            } else {
                mNavActionBar.setBadge(mAccount.ahX(), View.GONE);
            }
        }
    }

    final String getFolderTitle() {
        String title = ((MailAccount) this.mAccount).getFolderDisplayName(mActivity, mFolderName);
        // The all-inboxes title replaces the folder name only when more than one account exists.
        // With one account the inbox keeps its own name.
        if (folderType == 1 && accounts != null && accounts.length > 1) {
            title = "所有收件箱";
        } else if (folderType == 2) {
            // A null accounts array counts as several accounts here and gives the all-unread
            // title.
            title = accounts != null && accounts.length < 2 ? "未读邮件" : "所有未读";
        } else if (folderType == 3) {
            title = "所有星标";
        } else if (folderType == 4) {
            title = "星标邮件";
        }
        return title;
    }

    public void saveListPosition() {
        mState = new Bundle();
        // This may be -1 when nothing is selected, for example in touch mode. restoreListPosition
        // treats -1 as no selection.
        mState.putInt("listPosition", listView.getSelectedItemPosition());
    }

    public void restoreListPosition() {
        if (mState == null) {
            return;
        }
        int position = mState.getInt("listPosition", -1);
        // Clamps a saved position past the end to the last row: 15 saved with 10 rows gives 9.
        // With an empty list this yields -1, which clears the selection instead.
        if (position >= listView.getCount()) {
            position = listView.getCount() - 1;
        }
        if (position == -1) {
            listView.setSelected(false);
        } else {
            listView.setSelection(position);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Nothing is registered or shown while the activity is finishing.
        if (mActivity.isFinishing()) {
            return;
        }
        if (mActivity instanceof MainFunctionActivity) {
            MainDrawerLayout viewGroup = (MainDrawerLayout) mActivity.findViewById(R.id.viewgroup);
            MultiLockObservee.setLockMode(mActivity, viewGroup, -1);
        }
        // The flag is static, so the account task is scheduled once per process, not once per
        // fragment instance.
        if (!initialized) {
            initialized = true;
            scheduleAccountTask();
        }
        if (mFolderName != null) {
            // Re-checked on every resume because Mail189App.groupedInbox can change while the
            // fragment is paused. The mode is switched only when it differs.
            if (!isAccountList() && Mail189App.groupedInbox && mFolderName != null
                    && mFolderName.equals(mAccount.getInboxFolderName())) {
                if (!messageAdapter.isGroupedMode()) {
                    messageAdapter.setGroupedMode();
                }
            } else if (messageAdapter.isGroupedMode()) {
                messageAdapter.setNormalMode();
            }
        } else if (messageAdapter.isGroupedMode()) {
            messageAdapter.setNormalMode();
        }
        if (composeSocialEmailAction != null && addAccountAction != null) {
            if (AccountUtils.getCloudAccount(mActivity) != null) {
                composeSocialEmailAction.setVisibility(View.VISIBLE);
                addAccountAction.setVisibility(View.VISIBLE);
            } else {
                composeSocialEmailAction.setVisibility(View.GONE);
                addAccountAction.setVisibility(View.GONE);
            }
        }
        messageController.addListener(messageCache);
        startLoadingTask();
        if (mAccount != null && mFolderName != null) {
            if (isAccountList()) {
                for (Account account : accounts) {
                    // In the combined list the adapter listener is registered for every account,
                    // not only mAccount.
                    messageController.e(account, mFolderName, messageAdapter.mailListener);
                }
            } else {
                messageController.e(mAccount, mFolderName, messageAdapter.mailListener);
            }
        }
        if (AppUtils.getLoginUser(mActivity) != null && sharableCheckTask != null) {
            sharableCheckTask.setAccount(AccountUtils.getCloudAccount(mActivity));
            sharableCheckTask.start(sharableDataListener);
        }
        loadSharableInfo();
        showNotificationDialog();
        if (AppUtils.isPromptSupported(mActivity)) {
            if (AppUtils.isPromptPending(mActivity) && !this.syncPromptShown) {
                this.feedbackView.setVisibility(View.VISIBLE);
                this.syncPromptShown = true;
            }
        } else {
            feedbackView.setVisibility(View.GONE);
        }
        // qosPromptShown is static, so the QoS prompt appears once per process. syncPromptShown
        // above is per instance, so that prompt can show again in a new fragment.
        if (PackageHelper.isQosPackageUser() && !MessageListFragment.qosPromptShown) {
            this.qosPromptView.setVisibility(View.VISIBLE);
            MessageListFragment.qosPromptShown = true;
        } else {
            this.qosPromptView.setVisibility(View.GONE);
        }
    }

    public void showActivities(ArrayList<ActivityInfo.ActivityData> data) {
        // mActivity must be a MainFunctionActivity here. The dialog is queued only on the first
        // tab and only while no other app dialog is showing.
        if (mActivity != null && !isDestroyed() && ((MainFunctionActivity) mActivity).getCurrentTab() == 0
                && !Mail189App.dialogShowing) {
            ((K9Activity) mActivity).runWhenReady(this, new ActivityDialogListener(this, data));
        }
    }

    public void loadSharableInfo() {
        // When ahX() is already positive, only the title badge is refreshed. The task runs only
        // when the count is 0 and a task exists.
        if (mAccount.ahX() > 0) {
            updateNavigationTitle();
        } else if (null == sharableTask) {
            return;
        } else {
            sharableTask.start(sharableTaskListener);
        }
    }

    /**
     * 距上次提示满30天且通知未开启时，显示开启通知提示对话框
     */
    private void showNotificationDialog() {
        if (mActivity instanceof MainFunctionActivity && !Mail189App.dialogShowing) {
            SharedPreferences preferences = Preferences.getPreferences(mActivity).getPreferences();
            // Counts whole days since the prompt was last shown. Shown 45 days ago gives
            // 3888000000 / 86400000 = 45. A missing key reads as 0, so the count is huge and the
            // 30-day rule does not hold back the first prompt.
            daysSinceNotification = (System.currentTimeMillis() - preferences.getLong("notificationShowTime", 0L))
                    / 86400000L;
            if (!Mail189App.notificationOpened && Mail189App.notificationPromptOn && daysSinceNotification >= 30L
                    && ((MainFunctionActivity) mActivity).getCurrentTab() == 0
                    && !AppUtils.isNotificationEnabled(mActivity) && !this.notificationShown) {
                String des = Preferences.getPreferences(mActivity).getPreferences().getString("notificationDes",
                        mActivity.getResources().getString(R.string.open_notification_description_one));
                NotificationDialog notificationDialog = new NotificationDialog(mActivity,
                        new NotificationClickListener(this), des);
                notificationDialog.show();
                // The global flag keeps other dialogs, such as the one from showActivities, from
                // opening over this one. notificationShown limits the prompt to once per fragment
                // instance.
                Mail189App.dialogShowing = true;
                notificationShown = true;
                notificationDialog.setOnDismissListener(new NotificationDismissListener(this, des));
            }
        }
    }

    private void startLoadingTask() {
        new BusinessLoadTask().executeOnExecutor(((Mail189App) K9.app).getExecutor(), new Void[0]);
    }
}
