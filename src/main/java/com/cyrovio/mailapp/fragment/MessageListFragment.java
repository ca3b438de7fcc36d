package com.cyrovio.mailapp.fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.cn21.android.async.BaseAsyncTask;
import com.cn21.android.frameworks.upgrade.AppUpgradeFramework;
import com.cn21.android.sharabletask.ActivityDataLoader;
import com.cn21.android.sharabletask.SharableDownloader;
import com.cn21.android.sharabletask.SharableTask;
import com.cn21.android.sharabletask.SharableTaskManager;
import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.AppUtils;
import com.cn21.android.utils.task.AccountTaskManager;
import com.cn21.android.utils.task.SearchHistoryStore;
import com.cyrovio.ads.listener.AdViewListener;
import com.cyrovio.ads.view.YidaAdView;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.R;
import com.cyrovio.mailapp.activity.AlertDialogHelper;
import com.cyrovio.mailapp.activity.FolderInfoHolder;
import com.cyrovio.mailapp.activity.K9Activity;
import com.cyrovio.mailapp.activity.MessageInfo;
import com.cyrovio.mailapp.activity.MessageListActivitySkip;
import com.cyrovio.mailapp.callback.ListCallback;
import com.cyrovio.mailapp.helper.MailHelper;
import com.cyrovio.mailapp.loader.AccountIconLoader;
import com.cyrovio.mailapp.loader.ListController;
import com.cyrovio.mailapp.mailapi.data.ActivityInfo;
import com.cyrovio.mailapp.mailapi.data.DataVersionInfo;
import com.cyrovio.mailapp.mailapi.data.IPTypeData;
import com.cyrovio.mailapp.mailapi.data.QosAccountSwitchInfo;
import com.cyrovio.mailapp.view.CN21.timepicker.view.ReminderDialog;
import com.cyrovio.mailapp.view.LoadingDialog;
import com.cyrovio.mailapp.view.MenuPopupWindow;
import com.cyrovio.mailapp.view.PullToRefreshListView;
import com.cyrovio.mailapp.view.RefreshAnimationView;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.fsck.k9.Preferences;
import com.fsck.k9.controller.MessagingController;
import com.fsck.k9.controller.MessagingListener;
import com.fsck.k9.helper.StringUtils;
import com.fsck.k9.mail.Message;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Timer;

/**
 * This fragment displays a list of messages in a designated folder.
 */
public class MessageListFragment extends NavigationFunctionBaseFragment implements AdapterView.OnItemClickListener,
    AdapterView.OnItemLongClickListener {

  /**
   * banner广告的自动滚动Runnable，使用stopTimer方法停止自动滚动
   */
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
      // Returning here does not repost the runnable, so any of these conditions ends the
      // auto-scroll loop. An empty activity list stops it the same way as stopTimer().
      if (isDestroyed() || stopped || mPager == null || activities == null || activities.isEmpty()) {
        return;
      }
      // 列表滚过前几项后不再自动翻页
      if (listView.getFirstVisiblePosition() > 2) {
        // This also returns without reposting, so scrolling the list past the third row stops
        // auto-paging for good. It does not just skip one page.
        return;
      }
      try {
        // Advances one page and wraps to the first. With 4 pages, moving on from page 3 gives
        // count 4, which is >= 4 and so becomes 0.
        int count = mPager.getCurrentItem() + 1;
        if (count >= adPagerAdapter.getCount()) {
          count = 0;
        }
        mPager.setCurrentItem(count);
        // Each run schedules only the next run, 3000 ms later. Posting this runnable a second time
        // would double the paging rate.
        mPager.postDelayed(this, 3 * 1000);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  /**
   * 排序时总在最前的列表项
   */
  static class PinnedItem extends MessageItem {
    protected String title = "";
    protected String summary = "";
    protected String link = "";
    protected String iconUrl = "";
  }

  /**
   * 按日期倒序
   */
  public static class DateDescComparator implements Comparator<MessageInfo> {
    @Override
    public int compare(MessageInfo first, MessageInfo second) {
      // The arguments are swapped against the natural order so the newest date comes first. A null
      // date on the receiver side throws NullPointerException.
      return second.date.compareTo(first.date);
    }
  }

  /**
   * 置顶项在前，非邮件流广告其次，其余按日期倒序
   */
  public static class MessageItemComparator implements Comparator<MessageItem> {
    @Override
    public int compare(MessageItem first, MessageItem second) {
      // Pinned items are tested before ads, so a pinned item sorts ahead of every ad and every
      // message.
      if (first instanceof PinnedItem) {
        return -1;
      }
      if (second instanceof PinnedItem) {
        return 1;
      }
      // Ads outside the message stream go to the top, just below pinned items. Message-stream ads
      // fall through to the date ordering.
      if (first instanceof AdMessageItem && ((AdMessageItem)first).placeName != "messageStreamAds") {
        return -1;
      }
      if (second instanceof AdMessageItem && ((AdMessageItem)second).placeName != "messageStreamAds") {
        return 1;
      }
      // Everything else is ordered newest first, as in DateDescComparator.
      return second.getDate().compareTo(first.getDate());
    }
  }

  /**
   * 后台搜索本地邮件
   */
  private class SearchTask extends BaseAsyncTask<Void, Void, String[]> {
    @Override
    protected String[] doInBackground(Void... params) {
      // In the account list, every account is searched unless folderType is 4. Otherwise only
      // mAccount is searched.
      if (isAccountList() && folderType != 4) {
        for (Account account : accounts) {
          messagingController.searchLocalMessages(account, mFolderName, searchKeyword, searchType,
              messageListener);
        }
      } else {
        messagingController.searchLocalMessages(mAccount, mFolderName, searchKeyword, searchType,
            messageListener);
      }
      // Results are delivered through messageListener, so the task itself yields nothing.
      return null;
    }
  }

  private class DelayedSearchRunnable implements Runnable {
    public boolean isCancel = false;

    /**
     * Cancelling only sets the flag. It has effect only if it happens before run() starts.
     */
    public void cancel() {
      isCancel = true;
    }

    @Override
    public void run() {
      if (!isCancel) {
        // The previous search is cancelled and dropped before a new one starts, so at most one
        // SearchTask is held.
        if (searchTask != null) {
          searchTask.cancel();
          searchTask = null;
        }
        searchTask = new SearchTask();
        searchTask.executeOnExecutor(((Mail189App)K9.app).getExecutor(), new Void[0]);
        // The keyword is added to search history only in listMode 1, after the search has been
        // started.
        if (listMode == 1) {
          SearchHistoryStore.addKeyword(searchHistory, searchKeyword);
          refreshSearchHistoryView();
        }
      }
    }
  }

  private class DelayedLoadRunnable implements Runnable {
    public boolean isCancel = false;

    public void cancel() {
      isCancel = true;
    }

    @Override
    public void run() {
      if (!isCancel) {
        // At most one MessageLoadTask is held. The previous one is cancelled before it is
        // replaced.
        if (loadTask != null) {
          loadTask.cancel();
          loadTask = null;
        }
        loadTask = new MessageLoadTask();
        loadTask.executeOnExecutor(((Mail189App)K9.app).getExecutor(), new Void[0]);
        // The loading state is shown after the task is queued on the app executor.
        showLoadingState();
      }
    }
  }

  private static boolean initialized;
  static String attachmentUri;
  private static long attachmentSize;
  private static String mFileName;
  static final Message[] EMPTY_MESSAGE_ARRAY = new Message[0];
  public static boolean qosPromptShown = false;
  static boolean hasAttachment = false;

  View searchEditView;
  EditText searchEditText;
  LinearLayout searchCancelButton;
  View searchBackView;
  Account[] accounts;
  private View emptyView;
  private int activityDisplayType;
  MessagingController messagingController;
  private ArrayList<ActivityInfo.ActivityData> activities;
  private View naviBarLayout;
  View noResultView;
  View searchAnimationView;
  private View normalModeView;
  PullToRefreshListView listView;
  boolean loadingLocalMessages;
  FolderInfoHolder currentFolder;
  String searchKeyword;
  int searchType;
  RefreshAnimationView refreshAnimationView;
  MessageAdapter messageAdapter;
  private ListCallback listCallback;
  private View emptyLayout;
  private View emptyContentView;
  private ImageView emptyIcon;
  private TextView emptyText;
  private Button emptyActionButton;
  private Button emptySecondaryButton;
  YidaAdView adEnterScreenView;
  FrameLayout adContainer;
  View adLayout;
  public boolean selectionMode;
  View bottomBar;
  View markReadAction;
  ImageView markReadIcon;
  private String[] accountUuids;
  private boolean[] accountSelected;
  boolean[] accountLoaded;
  boolean[] accountRefreshing;
  boolean loadingMoreMessages;
  View publicView;
  TextView publicContentText;
  ImageView publicIconView;
  private View dropdownLayout;
  private ListView dropdownListView;
  private DropdownAdapter dropdownAdapter;
  private View dropdownHeader;
  private View dropdownFooter;
  View unreadFilterView;
  View attachmentFilterView;
  LinearLayout searchResultLayout;
  ArrayList<String> searchHistory;
  private View searchPanel;
  private TextView searchOptionText1;
  private TextView searchOptionText2;
  private TextView searchOptionText3;
  private TextView searchOptionText4;
  private TextView searchOptionText5;
  private SearchOptionClickListener searchOptionClickListener;
  ReminderDialog reminderDialog;
  private LoadingDialog loadingDialog;
  TextView markReadText;
  View starAction;
  ImageView starIcon;
  TextView starText;
  View moveAction;
  TextView moveText;
  View deleteAction;
  TextView deleteText;
  private View composePopupView;
  private PopupWindow composePopup;
  private RelativeLayout composeEmailAction;
  private RelativeLayout composeSocialEmailAction;
  private RelativeLayout personalQrcodeAction;
  private RelativeLayout addAccountAction;
  private RelativeLayout grayReleaseButton;
  private ImageView grayReleaseBadge;
  private View selectAllActionText;
  TextView selectAllText;
  private View selectionBar;
  View feedbackView;
  private TextView feedbackActionView;
  private View feedbackCloseView;
  View qosPromptView;
  private View qosCloseView;
  private MenuPopupWindow menuPopup;
  private ImageView scrollTopIcon;
  private View scrollTopView;
  private long lastClickTime;
  MessageItem selectedItem;
  private boolean firstLoad;
  private AdPagerAdapter adPagerAdapter;
  private ArrayList<ActivityInfo.ActivityData> floatingAds;
  private ArrayList<ActivityInfo.ActivityData> billActivities;
  private ArrayList<ActivityInfo.ActivityData> publicBarAds;
  private ArrayList<ActivityInfo.ActivityData> activityList;
  SharableTaskManager sharableTask;
  ActivityDataLoader sharableCheckTask;
  private DelayedLoadRunnable delayedLoad;
  private DelayedSearchRunnable delayedSearch;
  String mFolderName;
  private LayoutInflater mInflater;
  private String mMessageId;
  Timer mTimer;
  int listMode = 0;
  MessagingListener messageListener = new MessageListListener(0);
  private int loadMoreVisibility = View.GONE;
  private boolean hasMoreMessages = true;
  int folderType = 0;
  Comparator<MessageItem> messageComparator = new MessageItemComparator();
  private Comparator<MessageInfo> receivedComparator = new DateDescComparator();
  private boolean fromNotification = false;
  public int headerCount = 1;
  private long lastRefreshTime = 0L;
  ViewModeController viewModeController = new ViewModeController();
  private MailHelper mailHelper = null;
  private Bundle mState = null;
  int selectedCount = 0;
  private boolean actionPending = false;
  public boolean pendingRefresh = false;
  boolean unreadFilterOn = false;
  boolean attachmentFilterOn = false;
  boolean adsShown = false;
  private ListController listController = null;
  private AccountIconLoader accountIconLoader = null;
  private int scrollState = 0;
  private AutoScrollRunnable bannerScroller = null;
  SharableTask.Listener sharableTaskListener = new OrderListener(this);
  SharableTask.Listener sharableDataListener = new SharableListener(this);
  SharableDownloader sharableDownloader = new SharableDownloader(mActivity, null);
  SharableTask.Listener downloadListener = new DownloadListener(this);
  TextWatcher searchTextWatcher = new SearchTextWatcher(this);
  private Handler handler = new Handler();
  MessageLoadTask loadTask = null;
  SearchTask searchTask = null;
  AdViewListener adListener = new EnterScreenAdListener(this);

  /**
   * Synchronized, so two concurrent calls cannot interleave their writes to the ad and activity
   * fields.
   */
  final synchronized void loadActivityData() {

    if ((mActivity == null) || mActivity.isFinishing() || isDestroyed()) {
      return;
    }

    // Ads and activities load only for the inbox of a single account. The account list and other
    // folders get none of them.
    if (!mFolderName.equals(mAccount.getInboxFolderName()) || isAccountList()) {
      return;
    }

    /***
     * 显示提示广告条
     */
    floatingAds = ActivityDataLoader.getCachedActivities("FloatingAdsListInfo_",
        "MarketingActivity", false, "");
    if (floatingAds != null && floatingAds.size() > 0) {
      showActivities(floatingAds);
    }

    // 账单活动.
    if (AccountUtils.getCurrentAccount(mActivity) != null) {
      // The bill activities are keyed by the current account's email, which may differ from
      // mAccount's.
      billActivities = ActivityDataLoader.getCachedActivities("BillActivityInfo_",
          "BillActivity", true,
          AccountUtils.getCurrentAccount(mActivity).getEmail());
      // Whole days since first login, using integer division by 86,400,000 ms. For example, 36
      // hours gives 1 and 23 hours gives 0.
      long daysSinceFirstLogin = (System.currentTimeMillis() - Mail189App.firstLoginTime) / (1000 * 60 * 60 * 24L);

      // 登陆大于一天，才提示
      if (billActivities != null && billActivities.size() > 0
          && daysSinceFirstLogin >= 1) {
        // Other components are told through a local broadcast before the red-dot state is stored
        // and the listener is registered.
        Intent intent = new Intent("updata_bill_invoice_red_dot");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        setBillInvoiceRedDot(true);
      }
    }

    // AutoScrollRunnable reads this list on every tick. If it becomes null or empty, banner paging
    // stops.
    activities = ActivityDataLoader.getCachedActivities("MarketingActivityInfo_",
        "MarketingActivity", AccountUtils.isVipAccount(mAccount),
        mAccount.getEmail());
    activityDisplayType = ActivityDataLoader.getDisplayType("MarketingActivityInfo_",
        "MarketingActivity", AccountUtils.isVipAccount(mAccount),
        mAccount.getEmail());

    /***
     * 公共服务
     */
    publicBarAds = ActivityDataLoader.getCachedActivities("PublicBarAdListInfo_",
        "MarketingActivity", false, "");
    if (publicBarAds != null && publicBarAds.size() > 0) {
      showPublicBarAd();
    }

    // 邮件流广告
    activityList = ActivityDataLoader.getCachedActivities("MessageStreamAdListInfo_",
        "MarketingActivity", false, "");
  }

  /**
   * 账单小红点状态设置 Mail189App.showBillInvoiceRedIcon 先存本地
   */
  private void setBillInvoiceRedDot(boolean state) {
    // The flag is kept in memory and also persisted with a synchronous commit, so it is already
    // written when this returns.
    Mail189App.showBillInvoiceRedIcon = state;
    Preferences prefs = Preferences.getPreferences(mActivity);
    prefs.getPreferences().edit().putBoolean("isShowBillInvoierRedicon",
        Mail189App.showBillInvoiceRedIcon).commit();
    // The listener is registered only when the dot is switched on. Passing false does not
    // unregister it.
    if (state) {
      ((K9Activity)mActivity).registerListener(this, new BillInvoiceListener(this));
    }
  }

  /**
   * 初始化顶部导航栏.
   * 
   * @param view
   */
  private void initNavigationBar(View view) {
    // The right-hand action is added only outside search mode.
    if (searchKeyword == null) {
      // The add-account action is used only when both social email and QR code are disabled.
      // Otherwise the write action is used.
      if (!Mail189App.socialEmailEnabled && !Mail189App.qrCodeEnabled) {
        mNavActionBar.addRightItem(new AddAccountActionItem(this, mActivity, R.drawable.navigation_bar_add_btn));
      } else {
        mNavActionBar.addRightItem(new WriteActionItem(mActivity, R.drawable.navigation_bar_add_btn));
      }
    }

    updateNavigationTitle();
    mNavActionBar.setEditButtonHidden(searchKeyword != null);
    // This runs after the search-based setting, so in MessageListActivitySkip the edit button is
    // always hidden.
    if (mActivity instanceof MessageListActivitySkip) {
      mNavActionBar.setEditButtonHidden(true);
    }

    mNavActionBar.getTitleView().setOnClickListener(new TitleClickListener(this));

    mNavActionBar.getEditButton().setBackgroundResource(R.drawable.blue_button_bg);
    mNavActionBar.getEditButton().setOnClickListener(new EditClickListener(this));
    final String strCancel = mActivity.getResources().getString(R.string.edit_action);
    mNavActionBar.setEditButtonText(strCancel);

    mNavActionBar.getCancelButton().setOnClickListener(new CancelClickListener(this));
    /**
     * 多选导航栏
     */
    naviBarLayout = view.findViewById(R.id.naviga_bar_layout);
    selectAllActionText = view.findViewById(R.id.navigation_message_select_view);
    selectAllText = (TextView)view.findViewById(R.id.navigation_message_select_tv);
    selectAllActionText.setOnClickListener(new ActionClickListener());

  }

  /**
   * 初始化反馈条
   * 
   * @param view
   */
  private void initFeedbackBar(View view) {
    feedbackView = view.findViewById(R.id.feedback_view);
    feedbackView.setVisibility(View.GONE);
    feedbackActionView = (TextView)view.findViewById(R.id.feedback_bar_action);
    feedbackCloseView = view.findViewById(R.id.feedback_bar_close);
    feedbackActionView.setOnClickListener(new FeedbackActionListener(this));
    feedbackCloseView.setOnClickListener(new FeedbackCloseListener(this));
  }

  private void scheduleAccountTask() {
    AccountTaskManager.getInstance().scheduleTask(mAccount);
  }

  /**
   * 初始化公共bar
   * 
   * @param view
   */
  private void initPublicBar(View view) {
    publicView = view.findViewById(R.id.public_view);
    publicContentText = (TextView)view.findViewById(R.id.public_bar_content);
    publicIconView = (ImageView)view.findViewById(R.id.public_bar_icon);
  }

  private void showPublicBarAd() {
    // Only the first public-bar ad is shown. The caller checks that the list is non-empty before
    // calling.
    ActivityInfo.ActivityData ad = publicBarAds.get(0);
    ((K9Activity)mActivity).postTask(new PublicBarClickListener(this, ad));
  }

  /**
   * 初始化qos prompt
   * 
   * @param view
   */
  private void initQosBar(View view) {
    qosPromptView = view.findViewById(R.id.qos_view);
    qosCloseView = view.findViewById(R.id.qos_bar_close);
    qosPromptView.setOnClickListener(new QosActionListener(this));
    qosCloseView.setOnClickListener(new QosCloseListener(this));
  }

  final void showQosSpeedupDialog() {
    String title = mActivity.getResources().getString(R.string.qos_speedup_dialog_title);
    String content = mActivity.getResources().getString(R.string.qos_speedup_dialog_content);
    String leftButton = mActivity.getResources().getString(R.string.okay_action);
    // The empty right-button text is passed on to AlertDialogHelper as given.
    String rightButton = "";
    AlertDialogHelper.showDialog(mActivity, title, content, leftButton, rightButton, new QosDialogListener(this),
        true);
  }

  public void onEventMainThread(QosAccountSwitchInfo.SwitchInfo arg) {
    if (mActivity == null || mActivity.isFinishing() || isDestroyed()) {
      return;
    }

    // The prompt is hidden whenever QoS is unsupported. This check runs before the null check, so
    // a null event still hides it.
    if (!AppUtils.isQosSupported(mActivity)) {
      qosPromptView.setVisibility(View.GONE);
      return;
    }
    if (arg == null) {
      return;
    }

    if (arg.turnOn == 1 && arg.visible == 1) {
      // qosPromptShown is static, so the prompt is made visible at most once per process. Later
      // matching events do not show it again.
      if (!qosPromptShown) {
        qosPromptView.setVisibility(View.VISIBLE);
      }
      qosPromptShown = true;
    } else {
      qosPromptView.setVisibility(View.GONE);
    }
  }

  public void onEventMainThread(IPTypeData arg) {
    if (mActivity == null || mActivity.isFinishing() || isDestroyed()) {
      return;
    }

    // No hint is shown when there is no active network.
    if (AppUtils.getActiveNetworkInfo(mActivity) == null) {
      return;
    }

    if (arg == null) {
      return;
    }

    // 当前使用IPv6网络
    if (arg.ipType == 2) {
      String hint = mActivity.getResources().getString(R.string.using_ipv6_network_hint);
      AppUtils.showToast(mActivity, hint);
    }
  }

  public void onEventMainThread(DataVersionInfo info) {
    if ((mActivity == null) || mActivity.isFinishing() || isDestroyed()) {
      return;
    }
    if (messageAdapter != null) {
      messageAdapter.reloadData();
    }

    // The loader is created once and reused for later data-version events.
    if (sharableCheckTask == null) {
      sharableCheckTask = new ActivityDataLoader(mActivity,
          mAccount, null);
    }
    sharableCheckTask.load(sharableDataListener);
  }

  public void dismissComposePopup() {
    if (composePopup != null && composePopup.isShowing()) {
      composePopup.dismiss();
    }
  }

  /**
   * 搜索关键字或筛选条件变化后切换列表与搜索界面
   */
  final void onSearchTextChanged() {
    String keyword = searchEditText.getText().toString();
    // A filter that is on keeps search mode active even when the keyword is empty.
    if (StringUtils.isNullOrEmpty(keyword) && !unreadFilterOn && !attachmentFilterOn) {
      searchCancelButton.setVisibility(View.GONE);
      searchPanel.setVisibility(View.GONE);
      searchKeyword = null;
      // The normal list is restored only in listMode 1. In other modes the views are left as they
      // are.
      if (listMode == 1) {
        normalModeView.setVisibility(View.VISIBLE);
        searchResultLayout.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        noResultView.setVisibility(View.GONE);
      }
    } else {
      searchCancelButton.setVisibility(View.VISIBLE);
      // With a filter on and an empty keyword, searchKeyword stays null rather than "".
      searchKeyword = StringUtils.isNullOrEmpty(keyword) ? null : keyword;
      normalModeView.setVisibility(View.GONE);
      searchPanel.setVisibility(View.VISIBLE);
      viewModeController.updateState(false, false);
    }
    updateSearchViews();
  }

  private void initComposePopup(View view) {
    ToggleClickListener listener = new ToggleClickListener();
    composePopupView = LayoutInflater.from(mActivity).inflate(
        R.layout.message_list_fragment_compose_popup_view, null);
    composeEmailAction = (RelativeLayout)composePopupView.findViewById(R.id.compose_email_action);
    composeEmailAction.setOnClickListener(listener);
    composeSocialEmailAction = (RelativeLayout)composePopupView.findViewById(R.id.compose_social_email_action);
    composeSocialEmailAction.setOnClickListener(listener);

    if (Mail189App.socialEmailEnabled) {
      composeSocialEmailAction.setVisibility(View.VISIBLE);
    } else {
      composeSocialEmailAction.setVisibility(View.GONE);
    }

    personalQrcodeAction = (RelativeLayout)composePopupView.findViewById(R.id.personal_qrcode_action);
    personalQrcodeAction.setOnClickListener(listener);

    if (Mail189App.qrCodeEnabled) {
      personalQrcodeAction.setVisibility(View.VISIBLE);
    } else {
      personalQrcodeAction.setVisibility(View.GONE);
    }

    addAccountAction = (RelativeLayout)composePopupView.findViewById(R.id.mail_add_account_action);
    addAccountAction.setOnClickListener(listener);

    grayReleaseButton = (RelativeLayout)composePopupView.findViewById(R.id.version_attend_action);
    grayReleaseBadge = (ImageView)composePopupView.findViewById(R.id.version_attend_red_iv);
    // The badge is hidden once the flag has been set. Until then it is visible.
    if (AppUtils.isFlagSet(mActivity, "beta_version_attend")) {
      grayReleaseBadge.setVisibility(View.INVISIBLE);
    } else {
      grayReleaseBadge.setVisibility(View.VISIBLE);
    }
    grayReleaseButton.setOnClickListener(listener);

    // The gray-release entry's visibility is set only for the inbox. In other folders it keeps its
    // layout default.
    if (mFolderName != null && mFolderName.equals(mAccount.getInboxFolderName())) {
      if (AppUpgradeFramework.mVersionType == 1) {
        // 是公测版. 显示“公测版体验”入口.
        grayReleaseButton.setVisibility(View.VISIBLE);
      } else {
        grayReleaseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * 初始化搜索栏
   * 
   * @param view
   */
  private void initSearchBar(View view) {
    searchBackView = view.findViewById(R.id.search_back);
    searchBackView.setOnClickListener(new SearchBackClickListener(this));
    searchEditView = view.findViewById(R.id.navigation_bar_search_edit_view);
    searchAnimationView = view.findViewById(R.id.navigation_bar_search_animation_view);
    searchEditText = (EditText)view.findViewById(R.id.navigation_bar_search_edittext);
    searchEditText.addTextChangedListener(searchTextWatcher);
    searchEditText.setOnEditorActionListener(new SearchEditorActionListener(this));
    searchEditText.setOnKeyListener(new SearchKeyListener(this));
    unreadFilterView = view.findViewById(R.id.search_unread_type);
    attachmentFilterView = view.findViewById(R.id.search_attachment_type);
    searchCancelButton = (LinearLayout)view.findViewById(R.id.navigation_bar_search_cancel_btn);
    searchCancelButton.setOnClickListener(new SearchCancelClickListener(this));
  }

}
