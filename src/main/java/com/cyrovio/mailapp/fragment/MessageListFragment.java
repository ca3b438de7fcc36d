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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import com.cyrovio.mailapp.MailAccount;
import com.cyrovio.mailapp.activity.MainFunctionActivity;
import java.util.Iterator;
import java.util.List;
import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.view.ViewGroup;
import com.cn21.android.sharabletask.OrderInfoTask;
import com.cn21.android.sharabletask.SharableCheckTask;
import com.cn21.android.sharabletask.SharableDownloadTask;
import com.cyrovio.mailapp.activity.NotificationDialog;
import com.cyrovio.mailapp.callback.ScrollCallback;
import com.cyrovio.mailapp.helper.AccountHelper;
import com.cyrovio.mailapp.qos.PackageHelper;
import com.cyrovio.mailapp.report.AdvertReporter;
import com.cyrovio.mailapp.report.TrafficReporter;
import com.cyrovio.mailapp.swipemenulistview.SwipeMenu;
import com.cyrovio.mailapp.swipemenulistview.SwipeMenuItem;
import com.cyrovio.mailapp.view.CN21.timepicker.builder.TimePickerBuilder;
import com.cyrovio.mailapp.view.MainDrawerLayout;
import com.cyrovio.mailapp.view.MultiLockObservee;
import android.app.Activity;
import android.text.TextUtils;
import com.cn21.android.utils.task.LoginQrcodeScanTask;
import com.cn21.android.utils.task.SearchHistoryUtils;
import com.cn21.android.utils.task.SmsSettingSaveAsync;
import com.cyrovio.mailapp.activity.ChooseFolderActivity;
import com.cyrovio.mailapp.activity.WebPageActivity;
import com.cyrovio.mailapp.analytics.AnalyticsLogger;
import com.cyrovio.mailapp.businessvo.BusinessListCache;
import com.cyrovio.mailapp.loader.ContactPhotoLoader;
import com.cyrovio.mailapp.mailapi.data.BusinessListInfo;
import com.cyrovio.mailapp.mailapi.data.SmsNotifyInfo;
import com.cyrovio.mailapp.view.CN21.dialog.CN21BottomListDialog;
import com.fsck.k9.activity.MessageReference;
import com.fsck.k9.mail.MessagingException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import com.cn21.android.sharabletask.CacheManager;
import com.cn21.android.utils.ImageCacheUtils;
import com.cn21.calendar.CalendarAuth;
import com.cn21.calendar.CalendarDataManager;
import com.cyrovio.mailapp.MailConstants;
import com.cyrovio.mailapp.activity.BusinessCardListActivty;
import com.cyrovio.mailapp.activity.MessageCompose;
import com.cyrovio.mailapp.activity.MessagePolymerizationActivity;
import com.cyrovio.mailapp.activity.MessageView;
import com.cyrovio.mailapp.activity.ReceivingconfSettingActivity;
import com.cyrovio.mailapp.link.LinkDispatcher;
import com.cyrovio.mailapp.view.KeyWordHighlightTextView;
import com.fsck.k9.mail.Address;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import com.bumptech.glide.Glide;
import java.io.File;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.style.StyleSpan;
import com.cn21.android.utils.AddressUtils;
import com.cn21.calendar.utils.DateUtils;
import com.cyrovio.mailapp.helper.MessageHelper;
import com.cyrovio.mailapp.widget.SectionHeaderAdapter;
import com.fsck.k9.mail.Flag;
import com.fsck.k9.mail.Folder;
import com.fsck.k9.mail.store.LocalStore;
import java.util.Calendar;
import com.cn21.android.concurrent.AutoCancelAsyncTask;
import com.cn21.android.concurrent.AutoCancelController;
import com.cn21.android.sharabletask.DMGmailRemindTask;
import com.cn21.android.utils.task.AccountConfigTask;
import com.cyrovio.mailapp.listener.MailListener;
import com.fsck.k9.mail.AuthenticationFailedException;
import android.graphics.drawable.BitmapDrawable;
import android.view.WindowManager;
import com.cn21.android.async.AsyncTaskBase;
import com.cyrovio.mailapp.activity.FeedbackTask;
import com.cyrovio.mailapp.activity.MailSetCustomActivity;
import com.cyrovio.mailapp.view.NavigationActionBar;

/**
 * This fragment displays a list of messages in a designated folder.
 */
/**
 * MessageListFragment displays a list of messages.
 */
public class MessageListFragment extends NavigationFunctionBaseFragment implements AdapterView.OnItemClickListener,
    AdapterView.OnItemLongClickListener {

  /**
   * banner广告的自动滚动Runnable，使用stopTimer方法停止自动滚动
   */
  public class AutoScrollRunnable implements Runnable {
    /**
     * Set by stopTimer and checked at the top of run, so a stopped instance ends its own
     * postDelayed chain at the next tick instead of being removed from the pager's message queue.
     */
    public boolean stopped = false;
    public ViewPager mPager;

    /**
     * Holds the pager whose page is advanced. The runnable reposts itself on this same pager, so
     * each tick runs on that view's UI thread.
     */
    public AutoScrollRunnable(ViewPager mPager) {
      this.mPager = mPager;
    }

    /**
     * Only sets the flag. A tick already queued still runs once, sees the flag and returns without
     * reposting.
     */
    public void stopTimer() {
      stopped = true;
    }

    @Override
    public void run() {
      // Ends the self-reposting loop when the fragment is gone, stopTimer was called, the pager is
      // missing or the fragment's banner list (activities) is null or empty. Because nothing is
      // reposted after this return, only a new AutoScrollRunnable can restart scrolling.
      if (isDestroyed() || stopped || mPager == null || activities == null || activities.isEmpty()) {
        return;
      }
      // 列表滚过前几项后不再自动翻页
      if (listView.getFirstVisiblePosition() > 2) {
        // Returning here also stops reposting for good. Scrolling back to the top does not resume
        // it; a later rebind of the banner row in MessageAdapter.getView posts a fresh runnable.
        return;
      }
      try {
        // Wraps around at the end. With 3 pages and current item 2, count becomes 3, which is >=
        // getCount() of 3, so the pager goes back to page 0.
        int count = mPager.getCurrentItem() + 1;
        if (count >= adPagerAdapter.getCount()) {
          count = 0;
        }
        mPager.setCurrentItem(count);
        // Reschedules every 3 seconds. If setCurrentItem throws, the catch skips this repost, so
        // that failure also ends the loop.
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
    /**
     * Text fields start as empty strings rather than null. MessageItemComparator puts any instance
     * of this class ahead of every other row.
     */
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
      // The arguments are swapped to give newest-first order: a message dated the 5th sorts before
      // one dated the 3rd. Both dates must be non-null, because Date.compareTo dereferences its
      // argument.
      return second.date.compareTo(first.date);
    }
  }

  /**
   * 置顶项在前，非邮件流广告其次，其余按日期倒序
   */
  public static class MessageItemComparator implements Comparator<MessageItem> {
    @Override
    public int compare(MessageItem first, MessageItem second) {
      // The pinned checks run first, so a pinned row sorts before ads and messages whichever side
      // it is on.
      if (first instanceof PinnedItem) {
        return -1;
      }
      if (second instanceof PinnedItem) {
        return 1;
      }
      if (first instanceof AdMessageItem && ((AdMessageItem)first).placeName != "messageStreamAds") {
        return -1;
      }
      if (second instanceof AdMessageItem && ((AdMessageItem)second).placeName != "messageStreamAds") {
        return 1;
      }
      // Every other pair falls back to newest-first by getDate(). AdItem2 overrides getDate to
      // return the current time, except for message-stream ads, which addAdItems dates one
      // millisecond before an anchor message so they land directly after it.
      return second.getDate().compareTo(first.getDate());
    }
  }

  /**
   * 后台搜索本地邮件
   */
  private class SearchTask extends BaseAsyncTask<Void, Void, String[]> {
    @Override
    protected String[] doInBackground(Void... params) {
      // Combined views other than the starred view (folderType 4) search every account in turn.
      // Results arrive through messageListener callbacks; the task's return value is always null.
      if (isAccountList() && folderType != 4) {
        for (Account account : accounts) {
          messagingController.searchLocalMessages(account, mFolderName, searchKeyword, searchType,
              messageListener);
        }
      } else {
        messagingController.searchLocalMessages(mAccount, mFolderName, searchKeyword, searchType,
            messageListener);
      }
      return null;
    }
  }

  private class DelayedSearchRunnable implements Runnable {
    /**
     * Only a flag checked in run. A cancelled instance that still fires does nothing.
     */
    public boolean isCancel = false;

    public void cancel() {
      isCancel = true;
    }

    @Override
    public void run() {
      if (!isCancel) {
        // Asks any running search task to cancel before replacing it, so only the newest keyword's
        // search keeps feeding the listener.
        if (searchTask != null) {
          searchTask.cancel();
          searchTask = null;
        }
        // Runs on the application's general executor. The load runnable below uses the separate
        // task executor instead.
        searchTask = new SearchTask();
        searchTask.executeOnExecutor(((Mail189App)K9.app).getExecutor(), new Void[0]);
        // Only in search mode (listMode 1) is the keyword saved to the history store and the
        // history list redrawn.
        if (listMode == 1) {
          SearchHistoryStore.addKeyword(searchHistory, searchKeyword);
          refreshSearchHistory();
        }
      }
    }
  }
	private class DelayedLoadRunnable implements Runnable {
    	/**
    	 * Flag checked in run. scheduleFolderLoad and scheduleLoadTasks set it on the pending
    	 * instance so a stale reload does nothing when it fires.
    	 */
    	public boolean isCancel = false;
    	
    	public void cancel() {
    		isCancel = true;
    	}
    	
    	@Override
    	public void run() {
    		if ( isCancel == false ) {
    			// Asks the previous reload task to cancel before starting a new one, so successive
    			// reloads do not both stream into messageCache.
    			if ( folderTask != null ) {
                	folderTask.cancel();
                	folderTask = null;
        		}
            	// RefreshMessagesTask lists local messages for the current keyword and searchType
            	// into messageCache.
            	folderTask = new RefreshMessagesTask();
            	folderTask.executeOnExecutor(((Mail189App) K9.app).getTaskExecutor(), new Void[]{});
            	
            	// Same history bookkeeping as the search runnable, but through SearchHistoryUtils
            	// rather than SearchHistoryStore.
            	if (listMode == 1) {
	                SearchHistoryUtils.addKeyword(searchHistory, searchKeyword);
	                refreshSearchHistory();
	            }
    		}
    		
    	}
    }

  /**
   * Static, so scheduleAccountTask runs once per process, on the first onResume of any instance,
   * not once per fragment.
   */
  private static boolean initialized;
  /**
   * The static attachment fields keep a shared-in file across fragment instances. onCreate
   * overwrites the URI from the arguments and resets the rest, loadAttachment fills in name and
   * size, and clearAttachment wipes them all.
   */
  static String attachmentUri;
  private static long attachmentSize;
  private static String mFileName;
  static final Message[] EMPTY_MESSAGE_ARRAY = new Message[0];
  /**
   * Static so the QoS prompt appears at most once per process. onResume and the QoS event handler
   * both read and set it.
   */
  public static boolean qosPromptShown = false;
  static boolean hasAttachment = false;

  View searchEditView;
  EditText searchEditText;
  LinearLayout searchCancelButton;
  View searchBackView;
  Account[] accounts;
  private View emptyView;
  /**
   * Display order for the banner AdItem2 built in insertPromoItems. Read together with activities
   * in loadActivityData.
   */
  private int activityDisplayType;
  MessagingController messagingController;
	/** 广告数据 */
  private ArrayList<ActivityInfo.ActivityData> activities;
  private View naviBarLayout;
  View noResultView;
  View searchAnimationView;
  private View normalModeView;
  PullToRefreshListView listView;
  boolean loadingLocalMessages;
  FolderInfoHolder currentFolder;
    /**
     * 关键词搜索, 如果为空则普通列表
     */
  String searchKeyword;
	// 搜索类型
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
    /** 内置广告 */
  YidaAdView adEnterScreenView;
  FrameLayout adContainer;
  View adLayout;
	/*===========刷新提示栏相关控件结束===========*/
  public boolean selectionMode;
  View bottomBar;
  View markReadAction;
  ImageView markReadIcon;
    /** 保存当前选中的账号Uuid */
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
    /** 事件提醒选择对话框 */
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
    //灰度发布标识
  private ImageView grayReleaseBadge;
	TextView selectAllActionText;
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
	/** 通栏广告 */
  private ArrayList<ActivityInfo.ActivityData> activityList;
  SharableTaskManager sharableTask;
  ActivityDataLoader sharableCheckTask;
  private DelayedLoadRunnable delayedLoad;
  private DelayedSearchRunnable delayedSearch;
    /**
     * 文件夹
     */
  String mFolderName;
  private LayoutInflater mInflater;
  private String mMessageId;
  Timer mTimer;
	// 0：列表模式，1：搜索模式
  int listMode = 0;
  /**
   * Receives the results of SearchTask's local searches.
   */
  MessagingListener messageListener = new MessageListListener(0);
  /**
   * Remembers the footer's visibility when search mode hides it, so updateModeVisibility can
   * restore it on return to list mode.
   */
  private int loadMoreVisibility = View.GONE;
  /**
   * Updated in MessageCache.synchronizeMailboxFinished. Decides whether the footer offers to load
   * more or says there are no more messages.
   */
  private boolean hasMoreMessages = true;
    /** 列表类型：0 普通文件夹，1 所有收件箱，2 未读，3 所有星标，4 星标 */
  int folderType = 0;
  Comparator<MessageItem> messageComparator = new MessageItemComparator();
  private Comparator<MessageInfo> receivedComparator = new DateDescComparator();
  private boolean fromNotification = false;
  /**
   * Offset between list positions and adapter positions. Click handlers subtract it before calling
   * getItem, e.g. list position 3 with headerCount 1 reads adapter item 2.
   */
  public int headerCount = 1;
  private long lastRefreshTime = 0L;
  ViewModeController viewModeController = new ViewModeController();
  private MailHelper mailHelper = null;
  /**
   * Created by saveListPosition on pause and read by restoreListPosition after a local reload. It
   * stays null until the first pause, and restore then does nothing.
   */
  private Bundle mState = null;
  /**
   * Number of selected messages. Some paths recompute it with countSelected; CheckHolder,
   * addMessages and removeMessages adjust it by one at a time, and those paths never take it below
   * zero.
   */
  int selectedCount = 0;
  /**
   * True after select-all. addMessages then marks every newly arriving item selected, so messages
   * loaded later are included in the selection.
   */
  private boolean actionPending = false;
  public boolean pendingRefresh = false;
  boolean unreadFilterOn = false;
  boolean attachmentFilterOn = false;
  boolean adsShown = false;
  private ListController listController = null;
  private AccountIconLoader accountIconLoader = null;
  private int scrollState = 0;
	/** 滚动广告 */
  private AutoScrollRunnable bannerScroller = null;
  SharableTask.Listener sharableTaskListener = new OrderListener(this);
  SharableTask.Listener sharableDataListener = new SharableListener(this);
  SharableDownloader sharableDownloader = new SharableDownloader(mActivity, null);
  SharableTask.Listener downloadListener = new DownloadListener(this);
  TextWatcher searchTextWatcher = new SearchTextWatcher(this);
  /**
   * Created on the thread that constructs the fragment and used to debounce loads in
   * scheduleFolderLoad and scheduleLoadTasks.
   */
  private Handler handler = new Handler();
  MessageLoadTask loadTask = null;
  SearchTask searchTask = null;
  AdViewListener adListener = new EnterScreenAdListener(this);

  /**
   * Synchronized on the fragment. Reads the cached ad lists for the current account and shows
   * those that are shown immediately; the rows built from the other lists are added later by the
   * adapter.
   */
  final synchronized void loadActivityData() {

    if ((mActivity == null) || mActivity.isFinishing() || isDestroyed()) {
      return;
    }

    // Combined views and folders other than the inbox get no ads. The ad lists then keep whatever
    // they held before, which is null if they were never loaded.
    if (!mFolderName.equals(mAccount.getInboxFolderName()) || isAccountList()) {
      return;
    }

    /***
     * 显示提示广告条
     */
    floatingAds = ActivityDataLoader.getCachedActivities("FloatingAdsListInfo_",
        "MarketingActivity", false, "");
    // Floating ads become a dialog through showActivities, which also requires the host to be on
    // tab 0 with no other dialog open.
    if (floatingAds != null && floatingAds.size() > 0) {
      showActivities(floatingAds);
    }

    // 账单活动.
    if (AccountUtils.getCurrentAccount(mActivity) != null) {
      // Bill activities are looked up per signed-in address, taken from
      // AccountUtils.getCurrentAccount rather than mAccount.
      billActivities = ActivityDataLoader.getCachedActivities("BillActivityInfo_",
          "BillActivity", true,
          AccountUtils.getCurrentAccount(mActivity).getEmail());
      // Whole days since first login, rounded down. For example, 30 hours is 108,000,000 ms,
      // divided by 86,400,000 gives 1, so the red dot can show; 20 hours gives 0 and it does not.
      long daysSinceFirstLogin = (System.currentTimeMillis() - Mail189App.firstLoginTime) / (1000 * 60 * 60 * 24L);

      // 登陆大于一天，才提示
      if (billActivities != null && billActivities.size() > 0
          && daysSinceFirstLogin >= 1) {
        // A local broadcast lets other screens update their own red dot. The flag is also stored
        // through setBillInvoiceRedDot.
        Intent intent = new Intent("updata_bill_invoice_red_dot");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        setBillInvoiceRedDot(true);
      }
    }

    // Banner activities are keyed by VIP status and the account address, unlike the floating and
    // public bar ads, which pass false and an empty string.
    activities = ActivityDataLoader.getCachedActivities("MarketingActivityInfo_",
        "MarketingActivity", AccountUtils.isVipAccount(mAccount),
        mAccount.getEmail());
    // Read with the same keys as the list above, so the order matches the activities just loaded.
    activityDisplayType = ActivityDataLoader.getDisplayType("MarketingActivityInfo_",
        "MarketingActivity", AccountUtils.isVipAccount(mAccount),
        mAccount.getEmail());

    /***
     * 公共服务
     */
    publicBarAds = ActivityDataLoader.getCachedActivities("PublicBarAdListInfo_",
        "MarketingActivity", false, "");
    // Only the first public bar ad is used (see showPublicBarAd).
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
    // Writes the flag to the app-wide static and to shared preferences. commit() writes
    // synchronously on the calling thread.
    Mail189App.showBillInvoiceRedIcon = state;
    Preferences prefs = Preferences.getPreferences(mActivity);
    prefs.getPreferences().edit().putBoolean("isShowBillInvoierRedicon",
        Mail189App.showBillInvoiceRedIcon).commit();
    // Turning the dot on also registers a listener with the host activity, so the host must be a
    // K9Activity or the cast fails.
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
    // The right-hand add button only exists outside search. It opens the add-account flow when
    // social mail and QR code are both disabled, and otherwise the compose popup through
    // WriteActionItem.
    if (searchKeyword == null) {
      if (!Mail189App.socialEmailEnabled && !Mail189App.qrCodeEnabled) {
        mNavActionBar.addRightItem(new AddAccountActionItem(this, mActivity, R.drawable.navigation_bar_add_btn));
      } else {
        mNavActionBar.addRightItem(new WriteActionItem(mActivity, R.drawable.navigation_bar_add_btn));
      }
    }

    updateNavigationTitle();
    // The edit button is hidden while a search keyword is set and always hidden inside the
    // skip-list activity.
    mNavActionBar.setEditButtonHidden(searchKeyword != null);
    if (mActivity instanceof MessageListActivitySkip) {
      mNavActionBar.setEditButtonHidden(true);
    }

    mNavActionBar.getTitleView().setOnClickListener(new TitleClickListener(this));

    mNavActionBar.getEditButton().setBackgroundResource(R.drawable.blue_button_bg);
    mNavActionBar.getEditButton().setOnClickListener(new EditClickListener(this));
    // Starts with the edit label. showEditBar and hideEditBar switch it to cancel and back.
    final String strCancel = mActivity.getResources().getString(R.string.edit_action);
    mNavActionBar.setEditButtonText(strCancel);

    mNavActionBar.getCancelButton().setOnClickListener(new CancelClickListener(this));
    /**
     * 多选导航栏
     */
    naviBarLayout = view.findViewById(R.id.naviga_bar_layout);
    // These controls live in the selection-mode navigation bar. Their ActionClickListener
    // dispatches on view identity, like the bottom bar buttons.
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
    // Starts hidden. onResume shows it once per instance (syncPromptShown) when prompts are
    // supported and one is pending.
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
    // Only element 0 is used, and the caller has already checked that the list is non-empty. The
    // task is posted to the host activity rather than run here.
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
    // A tap on the bar and a tap on its close icon have separate listeners.
    qosPromptView.setOnClickListener(new QosActionListener(this));
    qosCloseView.setOnClickListener(new QosCloseListener(this));
  }

  final void showQosSpeedupDialog() {
    String title = mActivity.getResources().getString(R.string.qos_speedup_dialog_title);
    String content = mActivity.getResources().getString(R.string.qos_speedup_dialog_content);
    String leftButton = mActivity.getResources().getString(R.string.okay_action);
    // An empty right button text makes this a single-button dialog.
    String rightButton = "";
    AlertDialogHelper.showDialog(mActivity, title, content, leftButton, rightButton, new QosDialogListener(this),
        true);
  }

  public void onEventMainThread(QosAccountSwitchInfo.SwitchInfo arg) {
    if (mActivity == null || mActivity.isFinishing() || isDestroyed()) {
      return;
    }

    // When QoS is not supported the bar is hidden whatever the event says, and the event is not
    // examined.
    if (!AppUtils.isQosSupported(mActivity)) {
      qosPromptView.setVisibility(View.GONE);
      return;
    }
    if (arg == null) {
      return;
    }

    // Shows the bar only on the first matching event per process. qosPromptShown is set even when
    // the bar was already visible, so later events never reopen it after it is closed.
    if (arg.turnOn == 1 && arg.visible == 1) {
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

    if (AppUtils.getActiveNetworkInfo(mActivity) == null) {
      return;
    }

    if (arg == null) {
      return;
    }

    // 当前使用IPv6网络
    if (arg.ipType == 2) {
      // ipType 2 is the IPv6 case (see the comment above). Other values produce no hint, and
      // nothing shows while no network is active.
      String hint = mActivity.getResources().getString(R.string.using_ipv6_network_hint);
      AppUtils.showToast(mActivity, hint);
    }
  }

  public void onEventMainThread(DataVersionInfo info) {
    if ((mActivity == null) || mActivity.isFinishing() || isDestroyed()) {
      return;
    }
    // Reloads adapter data first, then fetches fresh ad data. The loader is created lazily for
    // this account if createContentView did not make one.
    if (messageAdapter != null) {
      messageAdapter.reloadData();
    }

    // Only created here when this is not the inbox view, because createContentView already sets
    // sharableCheckTask for the inbox.
    if (sharableCheckTask == null) {
      sharableCheckTask = new ActivityDataLoader(mActivity,
          mAccount, null);
    }
    sharableCheckTask.load(sharableDataListener);
  }

  public void dismissComposePopup() {
    // Only dismisses a popup that exists and is showing, so it can be called at any time.
    if (composePopup != null && composePopup.isShowing()) {
      composePopup.dismiss();
    }
  }

  /**
   * 搜索关键字或筛选条件变化后切换列表与搜索界面
   */
  final void onSearchTextChanged() {
    // Called when the search text or a filter changes. An empty keyword with both filters off
    // returns to the plain state; otherwise the search panel is shown.
    String keyword = searchEditText.getText().toString();
    // Search stays active while a filter is on even with no text typed, e.g. the unread filter
    // alone.
    if (StringUtils.isNullOrEmpty(keyword) && !unreadFilterOn && !attachmentFilterOn) {
      searchCancelButton.setVisibility(View.GONE);
      searchPanel.setVisibility(View.GONE);
      searchKeyword = null;
      if (listMode == 1) {
        normalModeView.setVisibility(View.VISIBLE);
        searchResultLayout.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        noResultView.setVisibility(View.GONE);
      }
    } else {
      // searchKeyword is null when only a filter is active, so the list code treats the query as a
      // filter without text.
      searchCancelButton.setVisibility(View.VISIBLE);
      searchKeyword = StringUtils.isNullOrEmpty(keyword) ? null : keyword;
      normalModeView.setVisibility(View.GONE);
      searchPanel.setVisibility(View.VISIBLE);
      viewModeController.updateState(false, false);
    }
    updateSearchViews();
  }

  private void initComposePopup(View view) {
    // One listener serves every popup entry. ToggleClickListener dispatches on view identity and
    // dismisses the popup afterwards.
    ToggleClickListener listener = new ToggleClickListener();
    composePopupView = LayoutInflater.from(mActivity).inflate(
        R.layout.message_list_fragment_compose_popup_view, null);
    composeEmailAction = (RelativeLayout)composePopupView.findViewById(R.id.compose_email_action);
    composeEmailAction.setOnClickListener(listener);
    composeSocialEmailAction = (RelativeLayout)composePopupView.findViewById(R.id.compose_social_email_action);
    composeSocialEmailAction.setOnClickListener(listener);

    // Whether social-mail entries show is read from app-wide flags on each popup build; onResume
    // later overrides this entry according to cloud sign-in.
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
    // The badge stays visible until the user opens this entry once; ToggleClickListener then sets
    // the same preference flag.
    if (AppUtils.isFlagSet(mActivity, "beta_version_attend")) {
      grayReleaseBadge.setVisibility(View.INVISIBLE);
    } else {
      grayReleaseBadge.setVisibility(View.VISIBLE);
    }
    grayReleaseButton.setOnClickListener(listener);

    // Visibility of the beta entry is only decided for the inbox. Other folders keep the layout's
    // default.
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
    // Wires the search bar's back, text, editor-action, key and cancel handlers. The text watcher
    // drives onSearchTextChanged as the user types.
    searchBackView = view.findViewById(R.id.search_back);
    searchBackView.setOnClickListener(new SearchBackClickListener(this));
    searchEditView = view.findViewById(R.id.navigation_bar_search_edit_view);
    searchAnimationView = view.findViewById(R.id.navigation_bar_search_animation_view);
    searchEditText = (EditText)view.findViewById(R.id.navigation_bar_search_edittext);
    // searchTextWatcher is a field created with the fragment, so the same watcher is reused if the
    // view is rebuilt.
    searchEditText.addTextChangedListener(searchTextWatcher);
    searchEditText.setOnEditorActionListener(new SearchEditorActionListener(this));
    searchEditText.setOnKeyListener(new SearchKeyListener(this));
    unreadFilterView = view.findViewById(R.id.search_unread_type);
    attachmentFilterView = view.findViewById(R.id.search_attachment_type);
    searchCancelButton = (LinearLayout)view.findViewById(R.id.navigation_bar_search_cancel_btn);
    searchCancelButton.setOnClickListener(new SearchCancelClickListener(this));
  }
	View footerView;
	MessagingController messageController;
	private View normalToolbar;
	/** 当前列表的操作回调对象 */
	ListUiCallback listOperator = new ListUiCallback();

	/*===========搜索部分开始===========*/
	boolean[] accountVisible;
	View searchContainer;
	private View searchEditingStatus;
	private View searchHistoryLabel;
	private ListView messageListView;
	private SearchHistoryAdapter adapter;
	private View unreadTermView;
	private View attachmentTermView;
	private View searchTypeView;
	private TextView searchTypeSender;
	private TextView recipientTab;
	private TextView searchTypeSubject;
	private TextView extraTab;
    private TextView allTab;
	private SearchTabClickListener composeSwitcher;

	/*===========搜索部分结束===========*/

	/*===========底部批量操作按钮相关控件开始===========*/
	private View bottomFileViewButton;
	View moveView;
	ImageView selectAllImage;
	View markReadButton;
	ImageView readImage;
	TextView readText;
	View flagView;
	TextView flagText;
	View deleteButton;
	private ImageView attachmentIcon;
	private View localFileDeleteView;
	/*===========底部批量操作按钮相关控件结束===========*/

	/*===========刷新提示栏相关控件开始===========*/
	private View loadResultView;
	private ImageView loadResultImage;
	private TextView loadResultText;
	private Button composeButton;
	private Button feedbackButton;
	private View editBar;
	MessageItem pendingItem;
	private boolean deleteRequested;

	private class RefreshMessagesTask extends BaseAsyncTask<Void, Void, String[]> {

		@Override
		protected String[] doInBackground(Void... params) {

			if (isAccountList() && folderType != 4) {
				for (Account account : accounts) {
					messageController.listLocalMessages(account, mFolderName, searchKeyword, searchType,
							messageCache);
				}
			} else {
				messageController.listLocalMessages(mAccount, mFolderName, searchKeyword, searchType, messageCache);
			}
			return null;
		}

	}

	/**
	 * Builds the search history list, the unread and attachment filters and the search-type tabs.
	 */
	private void initSearchViews(View layout) {
		searchResultLayout = (LinearLayout) layout.findViewById(R.id.message_search_result);
		searchResultLayout.setVisibility(View.GONE);
		searchEditingStatus = layout.findViewById(R.id.message_search_editing_status);
		searchEditingStatus.setOnClickListener(new SearchEditingClickListener(this));

		searchHistoryLabel = layout.findViewById(R.id.message_search_history_list_label);
		messageListView = (ListView) layout.findViewById(R.id.message_search_history_list);
		adapter = new SearchHistoryAdapter();
		messageListView.setAdapter(adapter);
		unreadTermView = layout.findViewById(R.id.message_search_term_unread);
		messageListView.setOnItemClickListener(new SearchHistoryItemClickListener(this));
		unreadTermView.setOnClickListener(new UnreadTermClickListener(this));
		attachmentTermView = layout.findViewById(R.id.message_search_term_attachment);
		attachmentTermView.setOnClickListener(new AttachmentTermClickListener(this));

		// Starts on type 1, which SearchTabClickListener treats as the "all" tab.
		searchType = 1;

		// One listener serves all five search-type tabs and tells them apart by view identity.
		composeSwitcher = new SearchTabClickListener();
		searchTypeView = layout.findViewById(R.id.navigation_bar_search_type_view);
		searchTypeSender = (TextView) layout.findViewById(R.id.navigation_bar_search_type_sender);
		searchTypeSender.setOnClickListener(composeSwitcher);
		recipientTab = (TextView) layout.findViewById(R.id.navigation_bar_search_type_receiver);
		recipientTab.setOnClickListener(composeSwitcher);
		searchTypeSubject = (TextView) layout.findViewById(R.id.navigation_bar_search_type_subject);
		searchTypeSubject.setOnClickListener(composeSwitcher);
		extraTab = (TextView) layout.findViewById(R.id.navigation_bar_search_type_business);
		extraTab.setOnClickListener(composeSwitcher);
		// The business tab stays visible only for a single, non-null business account whose getInboxFolderName()
		// value equals the current folder name.
		if (isAccountList() || mAccount == null || !AccountUtils.isBusinessAccount(mAccount)
				|| !mAccount.getInboxFolderName().equals(mFolderName)) {
            extraTab.setVisibility(View.GONE);
        }
		allTab = (TextView) layout.findViewById(R.id.navigation_bar_search_type_all);
		allTab.setOnClickListener(composeSwitcher);
	}

	final void refreshSearchHistory() {
		// The store returns the full history. The adapter shows at most 5 entries, and the label
		// is shown only when there is at least one.
		searchHistory = SearchHistoryStore.getHistory();
		if (searchHistory != null && searchHistory.size() > 0) {
			searchHistoryLabel.setVisibility(View.VISIBLE);
		} else {
			searchHistoryLabel.setVisibility(View.GONE);
		}
		adapter.notifyDataSetChanged();
	}

	final void switchListMode(int mode) {
		// Mode 0 restores the list, reloads it after 100 ms and refreshes. Mode 1 enters search.
		// Any other value throws, so callers must pass 0 or 1.
		switch (mode) {
		case 0:
			listMode = 0;
			updateModeVisibility();
			// The short delay lets the view changes above take effect before the reload task
			// starts.
			listView.postDelayed(new DelayedLoadRunnable(), 100);
			// On leaving search the refresh shows a dialog only when a "signIn" task is still
			// pending.
			refreshAfterChange(SharableTaskManager.hasTask("signIn"));
			break;
		case 1:
			listMode = 1;
			updateModeVisibility();
			refreshAfterChange(false);
			break;
		default:
			throw new IllegalArgumentException();
		}
	}

	private void updateModeVisibility() {
		// Switches on the mode just stored by switchListMode.
		switch (listMode) {
		case 0:
			if (mActivity instanceof MainFunctionActivity) {
				// The tab bar comes back only when the shared-file button is hidden, because while
				// a file is pending that button takes the tab bar's place.
				if (bottomFileViewButton.getVisibility() != View.VISIBLE) {
					((MainFunctionActivity) mActivity).showTabBar();
					((MainFunctionActivity) mActivity).setTabsDisabled(false, 0);
				}
			}

			naviBarLayout.setVisibility(View.VISIBLE);
			normalToolbar.setVisibility(View.VISIBLE);

			searchResultLayout.setVisibility(View.GONE);
			searchContainer.setVisibility(View.GONE);
			// Clears the search box so the next search starts empty.
			searchEditText.setText("");
			searchEditingStatus.setVisibility(View.GONE);
			searchTypeView.setVisibility(View.GONE);
            // Returns searchType to 1 and hides the unread and attachment panels.
            resetTabs();

			listView.setVisibility(View.VISIBLE);
			// Pull-to-refresh is enabled only if a refresh listener was installed.
			listView.setPullEnabled(listView.getOnRefreshListener() != null);
			listView.setHeaderVisibility(View.VISIBLE);

			footerView.setVisibility(loadMoreVisibility);
			if (footerView != null) {
				FooterViewHolder holder = (FooterViewHolder) footerView
						.getTag();
				if (holder != null) {
					// The footer text follows hasMoreMessages: load-more while more exist,
					// otherwise no-more.
					if (hasMoreMessages) {
						holder.statusText.setText(mActivity
								.getResources().getString(
										R.string.load_more_messages_fmt));
					} else {
						holder.statusText.setText(mActivity.getResources()
								.getString(R.string.no_more_messages_fmt));
					}

					holder.statusText.setTextColor(mActivity.getResources()
							.getColor(R.color.secondary_text_color));
				}
			}

			hideKeyboard();

			break;
		case 1:
			// Search mode hides the tab bar and disables its tabs while the keyboard is up.
			if (mActivity instanceof MainFunctionActivity) {
				((MainFunctionActivity) mActivity).hideTabBar();
				((MainFunctionActivity) mActivity).setTabsDisabled(true, 0);
			}

			naviBarLayout.setVisibility(View.GONE);
			normalToolbar.setVisibility(View.GONE);

			searchContainer.setVisibility(View.VISIBLE);
			// Focus is requested before showKeyboard, which needs a focused view to show the soft
			// keyboard.
			searchEditText.requestFocus();
			showKeyboard(searchEditText);
			searchEditingStatus.setVisibility(View.VISIBLE);
			searchTypeView.setVisibility(View.GONE);

			refreshSearchHistory();

			listView.setPullEnabled(false);
			// Remembers the footer visibility before hiding it; case 0 restores it from
			// loadMoreVisibility.
			loadMoreVisibility = footerView.getVisibility();
			footerView.setVisibility(View.GONE);
			listView.onRefreshComplete();
			listView.setHeaderVisibility(View.GONE);

			break;
		}
	}
	/*==============================布局定义开始===========================*/

	public void initBottomBar(View view) {
		// Each bottom button gets its own ActionClickListener instance. Its onClick tells the
		// actions apart by the view clicked.
		bottomBar = view.findViewById(R.id.bottom_btn);
		bottomBar.setOnClickListener(new ActionClickListener());
		moveView = view.findViewById(R.id.main_bottom_selectall_view);
		selectAllImage = (ImageView) view.findViewById(R.id.main_bottom_selectall_img);
		// selectAllText is assigned again here after initNavigationBar, so from here on it refers
		// to the bottom bar's text next to the move action.
		selectAllText = (TextView) view.findViewById(R.id.main_bottom_selectall_txt);
		moveView.setOnClickListener(new ActionClickListener());
		markReadButton = view.findViewById(R.id.main_bottom_read_view);
		readImage = (ImageView) view.findViewById(R.id.main_bottom_read_img);
		readText = (TextView) view.findViewById(R.id.main_bottom_read_txt);
		markReadButton.setOnClickListener(new ActionClickListener());
		flagView = view.findViewById(R.id.main_bottom_flag_view);
		flagText = (TextView) view.findViewById(R.id.main_bottom_flag_txt);
		flagView.setOnClickListener(new ActionClickListener());
		deleteButton = view.findViewById(R.id.main_bottom_delete_view);
		deleteText = (TextView) view.findViewById(R.id.main_bottom_delete_txt);
		deleteButton.setOnClickListener(new ActionClickListener());
	}

	private void initLocalFileView(View view) {
		// The shared-file button opens the attachment actions, and its delete icon drops the
		// pending file.
		bottomFileViewButton = view.findViewById(R.id.bottom_file_view_btn);
		bottomFileViewButton
				.setOnClickListener(new BottomFileViewClickListener(this));
		attachmentIcon = (ImageView) view.findViewById(R.id.local_file_type_icon);
		// A file name may already be known from an earlier instance, because mFileName is static.
		if (mFileName != null) {
			AppUtils.setFileTypeIcon(attachmentIcon, mFileName);
		}
		localFileDeleteView = view.findViewById(R.id.local_file_view_delete);
		localFileDeleteView
				.setOnClickListener(new LocalFileDeleteClickListener(this));
	}

	public void initLoadResultView(View layout) {
		// The tip is a footer view. Its two buttons share TopBarClickListener, which acts on the
		// tag that showLoadResultTip sets on composeButton.
		loadResultView = layout
				.findViewById(R.id.message_load_result);
		loadResultImage = (ImageView) layout
				.findViewById(R.id.message_load_result_tip_img);
		loadResultText = (TextView) layout
				.findViewById(R.id.message_load_result_tip_tv);
		composeButton = (Button) layout
				.findViewById(R.id.message_load_result_reload_btn);
		feedbackButton = (Button) layout
				.findViewById(R.id.message_load_result_feadback_btn);
		composeButton.setOnClickListener(new TopBarClickListener());
		feedbackButton.setOnClickListener(new TopBarClickListener());
		loadResultView.setVisibility(View.GONE);
	}

	// flag：0 隐藏，1 列表为空，3 无网络，4 服务器错误
	private void showLoadResultTip(int flag) {
		// Flag 0 hides the tip; any value other than 1, 3 or 4 also ends up hidden through the
		// final else.
		if (flag == 0) {
			loadResultView.setVisibility(View.GONE);
		} else {
			loadResultView.setVisibility(View.VISIBLE);
			// Flag 1 is the empty-list case. The folder title decides the picture, text and
			// button: sent, drafts and inbox-like titles offer compose, while spam, trash and
			// other folders offer going to the inbox.
			if (flag == 1) {
				feedbackButton.setVisibility(View.GONE);
				// The match is made on the displayed title from getFolderTitle, so combined-view
				// titles such as "所有收件箱" have to match one of the strings checked below.
				String currentFolder = getFolderTitle();
				if (currentFolder.equals(getResources().getString(
						R.string.special_mailbox_name_sent))) {
					loadResultImage.setImageResource(R.drawable.nosend_message);
					loadResultText.setText(getString(R.string.message_result_tip_nosend_message));
					composeButton.setVisibility(View.VISIBLE);
					composeButton.setText(getResources().getString(
                            R.string.message_write_tip_btn_txt));
					composeButton.setTag("messagecompose");
				} else if (currentFolder.equals(getResources().getString(
						R.string.special_mailbox_name_drafts))) {
					loadResultImage.setImageResource(R.drawable.draft_none_message);
					loadResultText.setText(getString(R.string.message_result_tip_draft_none_message));
					composeButton.setVisibility(View.VISIBLE);
					composeButton.setText(getResources().getString(
                            R.string.message_write_tip_btn_txt));
					composeButton.setTag("messagecompose");
				} else if (currentFolder.equals(getResources().getString(
						R.string.spam_folder_name))
						|| currentFolder.equals(getResources().getString(
								R.string.delete_folder_name))) {
					loadResultImage.setImageResource(R.drawable.trash_none_message);
					loadResultText.setText(getString(R.string.message_result_tip_trash_none_message));
					composeButton.setVisibility(View.VISIBLE);
					composeButton.setText(getResources().getString(R.string.message_goto_inbox_look_tip_btn_txt));
					composeButton.setTag("inbox");
				} else if (currentFolder.equals(getResources().getString(
						R.string.unread_inbox_folder_name))
						|| currentFolder
                        .equals(getResources().getString(R.string.unread_mail_inbox_folder_name))
						|| currentFolder
						.equals(getResources().getString(R.string.all_inbox_folder_name))
						|| currentFolder
						.equals(getResources().getString(R.string.special_mailbox_name_inbox))) {
					loadResultImage.setImageResource(R.drawable.inbox_none_message);
					loadResultText.setText(getString(R.string.message_result_tip_inbox_none_message));
					composeButton.setVisibility(View.VISIBLE);
					composeButton.setText(getResources().getString(
                            R.string.message_write_tip_btn_txt));
					composeButton.setTag("messagecompose");
				} else {
					loadResultImage.setImageResource(R.drawable.other_none_message);
					loadResultText.setText(getString(R.string.message_result_tip_other_none_message));
					composeButton.setVisibility(View.VISIBLE);
					composeButton.setText(getResources().getString(
                            R.string.message_goto_inbox_look_tip_btn_txt));
					composeButton.setTag("inbox");
				}
			} else if (flag == 3) {
				// No network: a reload button and no feedback.
				loadResultImage.setImageResource(R.drawable.ic_tip_no_signal);
				loadResultText.setText(getString(R.string.message_result_tip_no_signal));
				composeButton.setVisibility(View.VISIBLE);
				composeButton.setText(getString(R.string.reload_tip_btn_txt));
				composeButton.setTag("reload");
				feedbackButton.setVisibility(View.GONE);
			} else if (flag == 4) {
				// Server error: reload plus the feedback button, the only case that shows it.
				loadResultImage.setImageResource(R.drawable.ic_tip_server_error);
				loadResultText.setText(getString(R.string.message_result_tip_server_error));
				composeButton.setVisibility(View.VISIBLE);
				composeButton.setText(getString(R.string.refresh_tip_btn_txt));
				composeButton.setTag("reload");
				feedbackButton.setVisibility(View.VISIBLE);
			} else {
				loadResultView.setVisibility(View.GONE);
			}
		}
	}

	public void showEditBar() {
		// Swaps the navigation bar to edit mode and relabels its action as cancel. hideEditBar
		// reverses every step.
		editBar.setVisibility(View.VISIBLE);

        mNavActionBar.getNormalModeView().setVisibility(View.GONE);
		mNavActionBar.getEditModeView().setVisibility(
				View.VISIBLE);
		mNavActionBar.setEditActionText(mActivity.getResources()
				.getString(R.string.cancel_action));

		mNavActionBar.getExtraActionView().setVisibility(View.GONE);
	}

	public void hideEditBar() {
		editBar.setVisibility(View.GONE);

        mNavActionBar.getNormalModeView().setVisibility(View.VISIBLE);
		mNavActionBar.getEditModeView().setVisibility(View.GONE);
		mNavActionBar
				.setEditActionText(mActivity.getResources().getString(R.string.edit_action));

		mNavActionBar.getExtraActionView().setVisibility(View.VISIBLE);
	}

	public void enterSelectMode() {
		// Selection mode hides the host's tab bar so the bottom action bar can take its place.
		if (mActivity instanceof MainFunctionActivity) {
			((MainFunctionActivity) mActivity).hideTabBar();
			((MainFunctionActivity) mActivity).setTabsDisabled(true, 0);
		}

		// The shared-file button is hidden too; exitSelectMode brings it back if a file is still
		// pending.
		if (attachmentUri != null) {
			bottomFileViewButton.setVisibility(View.GONE);
		}

		// Runs only when the bar is not already visible, so repeated calls neither restart the
		// animation nor refresh again.
		if (bottomBar.getVisibility() != View.VISIBLE) {
			bottomBar.setVisibility(View.VISIBLE);
			Animation bottomBarAnim = AnimationUtils.loadAnimation(mActivity,
					R.anim.footer_appear);
			bottomBar.startAnimation(bottomBarAnim);
			// Move starts disabled and greyed. It is enabled only for a single account that
			// AppUtils.canMoveMessages accepts, in a folder other than getOutboxFolderName() or getDraftsFolderName().
			moveView.setEnabled(false);
			selectAllImage
					.setImageResource(R.drawable.message_batch_action_move_enable);
			selectAllText.setTextColor(getResources().getColor(
					R.color.message_list_bottom_button_text_press));
			if (!isAccountList() && AppUtils.canMoveMessages(mAccount)
					&& mFolderName != null
					&& !mFolderName.equals(mAccount.getOutboxFolderName())
					&& !mFolderName.equals(mAccount.getDraftsFolderName())) {
				moveView.setEnabled(true);
				selectAllImage
						.setImageResource(R.drawable.message_list_bottom_button_move_bg);
				selectAllText.setTextColor(getResources().getColorStateList(
						R.color.message_list_bottom_textview_color));
			}
			// Refreshes the list without a dialog so rows show their checkboxes.
			refreshAfterChange(false);
		}
	}

	final boolean isAccountList() {
		// Codes 1 to 4 are the combined or filtered views described at folderType. Code 0 is a
		// single folder of one account.
		return folderType == 1
				|| folderType == 2
				|| folderType == 3
				|| folderType == 4;
	}

	public int getAccountMode() {
		return folderType;
	}

	public void exitSelectMode() {
		// With a shared file pending, the file button returns and the tab bar stays hidden but
		// enabled.
		if (attachmentUri != null) {
			bottomFileViewButton.setVisibility(View.VISIBLE);
			if (mActivity instanceof MainFunctionActivity) {
				((MainFunctionActivity) mActivity).hideTabBar();
				((MainFunctionActivity) mActivity).setTabsDisabled(false, 0);

			}
		} else {
			// Without a file, the tab bar returns only in list mode; search mode keeps it hidden.
			bottomFileViewButton.setVisibility(View.GONE);
			if (mActivity instanceof MainFunctionActivity) {
				if (listMode == 0) {
					((MainFunctionActivity) mActivity).showTabBar();
					((MainFunctionActivity) mActivity).setTabsDisabled(false, 0);
				}
			}
		}
		// Resets the select-all label, because ActionClickListener may have left it reading
		// cancel-all.
		selectAllActionText.setText(mActivity.getResources().getString(
				R.string.all_select_action));
		// Only animates and refreshes when the bar was visible, mirroring the guard in
		// enterSelectMode.
		if (bottomBar.getVisibility() != View.GONE) {
			bottomBar.setVisibility(View.GONE);
			Animation bottomBarAnim = AnimationUtils.loadAnimation(mActivity,
					R.anim.footer_disappear);
			bottomBar.startAnimation(bottomBarAnim);
			refreshAfterChange(SharableTaskManager.hasTask("signIn"));
		}
	}

	public void updateFolderStatus(Account targetAccount, boolean flowOldFolder) {
		// Marks or unmarks the current folder on the target account, and on the current account
		// too when it is a different account.
		if (mAccount != null && mFolderName != null) {
			if (flowOldFolder) {
				((MailAccount) targetAccount).markFolder(
						Preferences
								.getPreferences(mActivity),
						mFolderName);
				if (!mAccount.equals(targetAccount)) {
					((MailAccount) mAccount).markFolder(
							Preferences
									.getPreferences(mActivity),
							mFolderName);
				}
			} else {
				((MailAccount) targetAccount).unmarkFolder(
						Preferences
								.getPreferences(mActivity),
						mFolderName);
				if (!mAccount.equals(targetAccount)) {
					((MailAccount) mAccount).unmarkFolder(
							Preferences
									.getPreferences(mActivity),
							mFolderName);
				}
			}
		}
		// 所有标记都为 true 时结束刷新
		boolean allAccountNotVisible = true;
		// onRefreshComplete runs only when every accountVisible entry is true: [true, true]
		// completes, [true, false] does not.
		for (boolean visible : accountVisible) {
			allAccountNotVisible = allAccountNotVisible && visible;
		}
		if (allAccountNotVisible) {
			listView.onRefreshComplete();
		}
	}

	static class FooterViewHolder {
		/**
		 * Stored as the footer's tag by getFooterView and read back wherever footer text or the
		 * spinner changes.
		 */
		public TextView statusText;
		public ProgressBar progressBar;
	}

	/**
	 * Each of these three methods replaces the callback registered for this fragment with the host
	 * activity; they differ only in the listener class passed.
	 */
	private void registerCallbackOne() {
		((K9Activity) mActivity).setFragmentCallback(this, new CallbackListenerOne(this));
	}

	private void registerCallbackTwo() {
		((K9Activity) mActivity).setFragmentCallback(this, new CallbackListenerTwo(this));
	}

	final void registerCallbackThree() {
		((K9Activity) mActivity).setFragmentCallback(this, new CallbackListenerThree(this));
	}

	final boolean hasItemWithoutState(boolean flagged) {
		// Works on a snapshot of the selected items taken under the adapter's lock.
		final List<MessageItem> selectedItems = new ArrayList<>();
		messageAdapter.collectSelectedItems(selectedItems);
		Iterator<MessageItem> iterator = selectedItems.iterator();
		while (iterator.hasNext()) {
			MessageItem item = iterator.next();
			// Returns true if any selected item lacks the state, and callers apply that as the new
			// state. Three selected with one unread gives true, so all three become read; if all
			// are already read it gives false and all become unread.
			if (flagged ? !item.isStarred() : !item.isRead())
				return true;
		}
		return false;
	}

	private void batchAction(int action, List<MessageItem> items, Object extra) {
		// An empty list returns at once, so no runnable is queued and the UI is left as it is.
		if (items.isEmpty())
			return;
		// Captured up front so the runnable below and the notify calls use the same account.
		Account account = mAccount;
		ArrayList<MessageInfo> messages = new ArrayList<MessageInfo>();
		for (MessageItem item : items) {
			// In grouped mode a row can stand for several messages. A group of one contributes its
			// single raw message; larger groups contribute every matching message through
			// collectRawMessages.
			if (messageAdapter.isGroupedMode()) {
				FolderGroupItem groupItem = (FolderGroupItem) item;
				if (groupItem.getCount() == 1)
					messages.add(item.getRawMessage());
				else
					groupItem.collectRawMessages(messages);
			} else
				messages.add(item.getRawMessage());
		}
		// Action 1 is the delete path (performPendingAction uses it). The rows are removed from
		// the adapter and selection mode is left at once, before the background work starts.
		if (action == 1) {
			messageAdapter.submitItems(items);
			selectionMode = false;
			actionPending = false;
			updateSelectionMode(false);
			exitSelectMode();
			hideEditBar();
			registerCallbackTwo();

			// The activity object is used as a lock around list view changes throughout this
			// class.
			synchronized (mActivity) {
				listView.setEditMode(false);
			}
			listOperator.notifyDataSetChanged();
			messageAdapter.notifyDataSetChanged();

			// Combined views notify every account, single views only the current one.
			if (account != null) {
				if (isAccountList()) {
					for (Account account1 : accounts) {
						messageController.notifyAccountCancel(mActivity,
								account1);
						MessagingController
								.getInstance(mActivity
										.getApplication())
								.notifyAccountCancel(mActivity,
										account1);
					}
				} else {
					messageController.notifyAccountCancel(mActivity, account);
					MessagingController
							.getInstance(mActivity
									.getApplication())
							.notifyAccountCancel(mActivity, account);
				}
			}
		}
		// Every action, including 1, ends here. The runnable works on the message snapshot built
		// above; it is registered with the controller and then run on the application executor.
		BatchActionRunnable run = new BatchActionRunnable(this, messages,
				action, extra, account);
		getController().addTask(run);
		((Mail189App) mActivity
				.getApplicationContext()).getExecutor().execute(run);
	}

	public void performPendingAction() {
		ArrayList<MessageItem> items = new ArrayList<MessageItem>();
		// deleteRequested chooses the source: the selected items for a bottom-bar delete, or the
		// single pendingItem otherwise.
		if (!deleteRequested) {
			items.add(pendingItem);
		} else {
			messageAdapter.collectSelectedItems(items);
		}
		// Nothing happens when there is nothing to act on.
		if (!items.isEmpty())
			batchAction(1, items, null);
	}

	private void dispatchAction(int type) {
		// A negative type means a delete of the pending items, done at once on the calling thread.
		// Other types are posted to the UI thread through DispatchActionRunnable.
		if (type >= 0)
			runActionOnUiThread(type);
		else
			performPendingAction();
	}

	private void runActionOnUiThread(int type) {
		// Posting lets callers on background threads dispatch actions.
		mActivity.runOnUiThread(new DispatchActionRunnable(this, type));
	}

	private void markItemsAndDispatch(List<MessageItem> items, int type) {
		for (MessageItem item : items) {
			// Marks the items selected first so the action sees them as the selection.
			item.setSelectedIfChanged(true);
		}
		// Cleared so a later performPendingAction takes pendingItem instead of the selection.
		deleteRequested = false;
		dispatchAction(type);
	}
    /**
     * Per-instance guard so showNotificationDialog opens its dialog at most once for this
     * fragment.
     */
    boolean notificationShown;
    RefreshAnimationView refreshView;
    private ScrollCallback messageScrollListener;
    private View headerView;
    View adCloseView;
    private boolean[] accountChecked;
    private long daysSinceNotification;
    /**
     * Every controller callback for this fragment passes through this forwarder to the adapter's
     * mailListener.
     */
    MessagingListener messageCache = new MessageCache(0);
    public boolean syncPromptShown = false;

    private ContactPhotoLoader contactPhotoLoader = null;

    //广告类
    static class AdItem extends MessageItem {
        /**
         * Rows built by loadBusinessList reuse these fields: adTitle holds the business id,
         * adSubtitle its text, adLinkUrl the recommend value and adImageUrl the first business
         * email, which getView loads as an avatar.
         */
        protected String adTitle = "";
        protected String adSubtitle = "";
        protected String adImageUrl = "";
        protected String adLinkUrl = "";
    }

    public void setFolderInfo(int folderType, Account account, String folderName, boolean fromNotification,
            String messageId) {
        // Must be called before createContentView, which reads mFolderName and folderType.
        this.folderType = folderType;
        mAccount = account;
        mFolderName = folderName;
        this.fromNotification = fromNotification;
        mMessageId = messageId;
        Resources mResource = K9.app.getResources();
        // A folder name equal to the localized star label is not a real folder. It switches to the
        // inbox with folderType 4, the starred view.
        if (folderName.equals(mResource.getString(R.string.star_action))) {
            AnalyticsLogger.onEvent(mActivity, "Star");
            mFolderName = mAccount.getInboxFolderName();
            this.folderType = 4;
        }
    }

    public static boolean isSameMessage(MessageItem item, MessageInfo message) {
        // Grouping rule. With a message id the ids must match exactly; without one,
        // AppUtils.isSameSubject compares the subjects.
        if (item.hasMessageId()) {
            if (item.getMessageId().equals(message.messageId)) {
                return true;
            }
            return false;
        }
        // Subject matching covers messages that have no id of their own.
        return AppUtils.isSameSubject(item.getSubject(), message.subject);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The options menu is enabled before the arguments are read.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle extras = getArguments();
        if (extras != null) {
            // Each new instance with arguments drops any earlier file details, so
            // createContentView's resetAttachment reloads them for the new URI.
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
        // The ad container starts hidden; adListener decides later whether the enter-screen ad
        // shows.
        adEnterScreenView = (YidaAdView) view.findViewById(R.id.message_list_ad_eneterscreen);
        adContainer = (FrameLayout) view.findViewById(R.id.message_list_ad_in_frame);
        adCloseView = view.findViewById(R.id.message_list_ad_close);
        adEnterScreenView.setAdViewListener(adListener);
        adCloseView.setOnClickListener(new AdCloseClickListener(this));
        adContainer.setVisibility(View.GONE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The downloader starts only for a logged-in user viewing a single cloud-enabled account;
        // combined views never start it.
        if (AppUtils.getLoginUser(mActivity) != null && !isAccountList() && AccountUtils.isCloudEnabled(mAccount)) {
            sharableDownloader.start(downloadListener);
        }
        // The base class call comes after the downloader start.
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The inflater comes from the activity and is kept for the adapters and menus; the
        // controller and helper are singletons.
        mInflater = this.mActivity.getLayoutInflater();
        messageController = MessagingController.getInstance(mActivity.getApplication());
        mailHelper = MailHelper.getInstance(mActivity.getApplicationContext());
        View view = inflater.inflate(R.layout.message_list_fragment_layout,
                container, false);
        // Falls back to the default account and its inbox, so the code below can rely on mAccount
        // and mFolderName being set.
        if (mAccount == null) {
            mAccount = Preferences.getPreferences(mActivity).getDefaultAccount();
        }
        // Every configured account. Combined views and the arrays built below iterate over this
        // array.
        accounts = Preferences.getPreferences(mActivity).getAccounts();
        if (com.fsck.k9.helper.StringHelper.isNullOrEmpty(mFolderName)) {
            mFolderName = mAccount.getInboxFolderName();
        }
        // The base class's navigation bar must exist before initNavigationBar adds items to it.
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
        // The list view is told the account, so it exists before the adapter and listeners are
        // attached.
        listView = (PullToRefreshListView) view.findViewById(R.id.message_list);
        listView.setAccount(mAccount);
        listView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        listView.setLongClickable(true);
        listView.setFastScrollEnabled(true);
        listView.setScrollingCacheEnabled(true);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        listView.setHeaderMode(0);
        // This listener is what later lets updateModeVisibility re-enable pull-to-refresh.
        listView.setOnRefreshListener(new PullRefreshListener(this));
        refreshView = (RefreshAnimationView) view.findViewById(R.id.message_refresh_view);
        initSearchViews(view);
        // The load-more footer is added first. The load-result tip is then added as a second
        // footer, despite its name headerView, and click handlers recognise it by identity.
        listView.addFooterView(createFooterView(listView));
        headerView = mInflater.inflate(R.layout.tips_no_msg_page, listView, false);
        initLoadResultView(headerView);
        listView.addFooterView(headerView);
        // Footer clicks load more only outside search, outside the outbox, and in a folder that
        // syncs (all folders synced, or the inbox).
        if (searchKeyword == null && mFolderName != null && !mFolderName.equals(mAccount.getOutboxFolderName())
                && (mAccount.isSyncAllFolders() || mFolderName.equals(mAccount.getInboxFolderName()))) {
            footerView.setVisibility(View.GONE);
            listView.setOnFooterClickListener(new FooterClickListener(this));
        }
        listView.setOnScrollStateListener(new ScrollStateListener(this));
        // The adapter is created before the mode below is chosen. Its own list mode starts as
        // plain.
        messageAdapter = new MessageAdapter();
        if (mFolderName != null) {
            // Combined views keep one entry per account in the same order as accounts; single
            // views keep one entry. accountVisible starts all true.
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
            // currentFolder holds loading and failure state, which updateFooterView reads.
            currentFolder = messageAdapter.getFolder(mFolderName, mAccount);
            // 仅收件箱在开启分组设置时使用分组模式
            if (!isAccountList() && Mail189App.groupedInbox && mFolderName != null
                    && mFolderName.equals(mAccount.getInboxFolderName())) {
                messageAdapter.setGroupedMode();
            } else {
                messageAdapter.setNormalMode();
            }
        }
        // Reporter setup runs after the adapter exists; both reporters pick their account the same
        // way.
        initTrafficReporter();
        initAdvertReporter();
        messageScrollListener = new MessageScrollListener();
        // The section header adapter is installed together with the message adapter so headers
        // follow item dates.
        listView.setAdapter(messageAdapter, messageScrollListener);
        listView.setOnItemRefreshListener(new ItemRefreshListener(this));
        listView.setOnLoadMoreListener(new ItemUpdateListener(this));
        // The order task is created only for the inbox of a cloud-enabled account whose getUnreadCount() is
        // 0. Otherwise sharableTask stays null and loadSharableInfo skips it.
        if (mFolderName.equals(mAccount.getInboxFolderName())) {
            if (AccountUtils.isCloudEnabled(mAccount) && mAccount.getUnreadCount() == 0) {
                Account[] accounts = {mAccount};
                sharableTask = new OrderInfoTask(accounts);
            }
            // The check task is created for every inbox, whatever the cloud state. onResume starts
            // it only when a user is logged in.
            sharableCheckTask = new SharableCheckTask(mActivity, mAccount, null);
        }
        initComposePopup(view);
        // The first forced refresh runs when opened from a notification, for combined views, or
        // for a synced folder other than drafts and outbox. && binds tighter than ||, so the
        // folder conditions apply only to the third alternative.
        if (fromNotification || isAccountList() || mFolderName != null && !mFolderName.equals(mAccount.getDraftsFolderName())
                && !mFolderName.equals(mAccount.getOutboxFolderName())
                && (mAccount.isSyncAllFolders() || mFolderName.equals(mAccount.getInboxFolderName()))) {
            // The auto-cancel controller ties the task to this fragment's lifetime.
            FolderLoadTask task = new FolderLoadTask(getAutoCancelController());
            task.setForceRefresh(true);
            task.executeOnExecutor(((Mail189App) K9.app).getExecutor(), new Void[0]);
        }
        // With a pending shared file, either show the file button (details already loaded) or load
        // the details and show the dialog.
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
        // Builds the reminder picker but does not show it; openItemEvent calls show. Its listeners
        // carry the item so a chosen time is applied to that message.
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
        // The position is an adapter index. Ads, grouped rows and business rows are detected by
        // type before any menu is built.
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
            // Left menu: a single event-reminder entry, only for the inbox with a cloud account
            // present.
            SwipeMenuItem eventItem = new SwipeMenuItem(mActivity);
            View eventMenuView = mInflater
                    .inflate(R.layout.swipe_list_item_menu, null);
            ImageView swipeItem = (ImageView) eventMenuView.findViewById(R.id.item_swipe_img);
            // The view ids 19 to 22 are what tell the menu entries apart when one is tapped:
            // event, more, SMS notify and delete.
            eventMenuView.setId(19);
            eventMenuView.setBackgroundColor(getResources().getColor(R.color.orange_coin_color));
            swipeItem.setImageResource(R.drawable.icon_mark_add_event);
            eventItem.setCustomView(eventMenuView);
            menu1.addMenuItem(eventItem);
        }
        // 标记为更多、短信通知、删除
        if (menu2 != null && !noMenu) {
            // Right menu: the more entry always comes first, SMS notify sits in the middle when
            // allowed, and delete comes last.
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
                // SMS notify needs a single account's inbox that supports it, and a group holding
                // exactly one message.
                SwipeMenuItem smsNotifyItem = new SwipeMenuItem(mActivity);
                View smsNotifyView = mInflater.inflate(R.layout.swipe_list_item_menu, null);
                ImageView smsSwipeItem = (ImageView) smsNotifyView.findViewById(R.id.item_swipe_img);
                smsNotifyView.setId(21);
                smsNotifyView.setBackgroundColor(getResources().getColor(R.color.yellow_coin_color));
                MailAccount mailAccount = (MailAccount) mAccount;
                // The icon offers the opposite of the current state: un-notify when notification
                // is already on for this uid.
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
            // The delete entry keeps the layout's default look and is flagged as a delete item for
            // the swipe list.
            View deleteMenuView = mInflater.inflate(R.layout.swipe_list_item_menu, null);
            deleteMenuView.setId(22);
            deleteItem.setCustomView(deleteMenuView);
            // Marks this entry as the delete action of the swipe menu.
            deleteItem.setDeleteItem(true);
            menu2.addMenuItem(deleteItem);
        }
    }

    private void initTrafficReporter() {
        // Created once per instance. The object is stored in contactPhotoLoader, which
        // loadContactPhoto uses to fetch avatars, and onDestroyView releases it.
        if (contactPhotoLoader == null) {
            Account account;
            // Uses the current account when its address ends with the domain suffix tested here,
            // otherwise AccountHelper.getMailAccount(). With neither, no loader exists and avatars
            // fall back to defaults.
            if (mAccount != null && mAccount.getEmail().endsWith("@189.cn")) {
                account = mAccount;
            } else {
                account = AccountHelper.getMailAccount();
            }
            // The token comes from the chosen account, not necessarily mAccount.
            if (account != null) {
                String mailAddress = account.getEmail();
                contactPhotoLoader = new TrafficReporter();
                String token = AppUtils.getAccountToken(account);
                contactPhotoLoader.init(mailAddress, token, ((Mail189App) K9.app).getReportConfig());
            }
        }
    }

    private void initAdvertReporter() {
        // Same account choice as initTrafficReporter. The result is stored in accountIconLoader,
        // which loadAccountIcon uses.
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
        // Nothing changes until a folder name is set.
        if (mFolderName != null) {
            String title = getFolderTitle();
            mNavActionBar.setTitle(title);
            // The unread badge shows only on the inbox title of a cloud-enabled account outside
            // selection mode. Otherwise it is hidden, though the count is still passed.
            if (getFolderTitle().equals(mActivity.getResources().getString(R.string.special_mailbox_name_inbox))
                    && AccountUtils.isCloudEnabled(mAccount) && !selectionMode) {
                mNavActionBar.setBadge(mAccount.getUnreadCount(), View.VISIBLE);
            } else {
                mNavActionBar.setBadge(mAccount.getUnreadCount(), View.GONE);
            }
        }
    }

    final String getFolderTitle() {
        // Starts from the folder's display name, which combined views may override below.
        String title = ((MailAccount) this.mAccount).getFolderDisplayName(mActivity, mFolderName);
        // folderType 1 uses the combined title only when more than one account exists; with one
        // account the folder's own name stays.
        if (folderType == 1 && accounts != null && accounts.length > 1) {
            title = "所有收件箱";
        } else if (folderType == 2) {
            // With fewer than 2 accounts the unread view reads as that account's unread mail.
            title = accounts != null && accounts.length < 2 ? "未读邮件" : "所有未读";
        } else if (folderType == 3) {
            title = "所有星标";
        } else if (folderType == 4) {
            title = "星标邮件";
        }
        return title;
    }

    public void saveListPosition() {
        // Stored in a fresh bundle on each pause. In touch mode getSelectedItemPosition usually
        // returns -1, and restore then clears the selection.
        mState = new Bundle();
        mState.putInt("listPosition", listView.getSelectedItemPosition());
    }

    public void restoreListPosition() {
        // Nothing saved yet, so nothing to restore.
        if (mState == null) {
            return;
        }
        // -1 is both the default and the touch-mode value.
        int position = mState.getInt("listPosition", -1);
        // Clamps to the last row when the list has shrunk: saved 40 with 25 rows gives 24. An
        // empty list gives -1.
        if (position >= listView.getCount()) {
            position = listView.getCount() - 1;
        }
        // -1 clears the selection instead of calling setSelection.
        if (position == -1) {
            listView.setSelected(false);
        } else {
            listView.setSelection(position);
        }
    }

    @Override
    public void onResume() {
        // Nothing runs while the activity is finishing, not even listener registration.
        super.onResume();
        if (mActivity.isFinishing()) {
            return;
        }
        // Resets the drawer lock mode for the main screen each time this list shows.
        if (mActivity instanceof MainFunctionActivity) {
            MainDrawerLayout viewGroup = (MainDrawerLayout) mActivity.findViewById(R.id.viewgroup);
            MultiLockObservee.setLockMode(mActivity, viewGroup, -1);
        }
        // Once per process, see initialized.
        if (!initialized) {
            initialized = true;
            scheduleAccountTask();
        }
        if (mFolderName != null) {
            // Grouped mode applies only to a single account's inbox with the global grouping
            // setting on. Each switch clears the adapter's rows, so the list is rebuilt by the
            // loads below.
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
        // Social compose and add-account entries follow whether a cloud account exists now,
        // overriding initComposePopup.
        if (composeSocialEmailAction != null && addAccountAction != null) {
            if (AccountUtils.getCloudAccount(mActivity) != null) {
                composeSocialEmailAction.setVisibility(View.VISIBLE);
                addAccountAction.setVisibility(View.VISIBLE);
            } else {
                composeSocialEmailAction.setVisibility(View.GONE);
                addAccountAction.setVisibility(View.GONE);
            }
        }
        // Registered before the loads below start, so the callbacks they trigger reach the
        // adapter.
        messageController.addListener(messageCache);
        // Starts the business-data load on the application executor.
        startLoadingTask();
        // Refreshes the list through the adapter's listener, once per account in combined views.
        if (mAccount != null && mFolderName != null) {
            if (isAccountList()) {
                for (Account account : accounts) {
                    messageController.refreshMessageList(account, mFolderName, messageAdapter.mailListener);
                }
            } else {
                messageController.refreshMessageList(mAccount, mFolderName, messageAdapter.mailListener);
            }
        }
        // The check task is pointed at the cloud account and started only for a logged-in user.
        if (AppUtils.getLoginUser(mActivity) != null && sharableCheckTask != null) {
            sharableCheckTask.setAccount(AccountUtils.getCloudAccount(mActivity));
            sharableCheckTask.start(sharableDataListener);
        }
        // Refreshes the badge or starts the order task (see loadSharableInfo).
        loadSharableInfo();
        showNotificationDialog();
        // Shown once per instance (syncPromptShown) while supported and pending. Hidden whenever
        // prompts are unsupported.
        if (AppUtils.isPromptSupported(mActivity)) {
            if (AppUtils.isPromptPending(mActivity) && !this.syncPromptShown) {
                this.feedbackView.setVisibility(View.VISIBLE);
                this.syncPromptShown = true;
            }
        } else {
            feedbackView.setVisibility(View.GONE);
        }
        // QoS package users see the prompt once per process; everyone else has it hidden.
        if (PackageHelper.isQosPackageUser() && !MessageListFragment.qosPromptShown) {
            this.qosPromptView.setVisibility(View.VISIBLE);
            MessageListFragment.qosPromptShown = true;
        } else {
            this.qosPromptView.setVisibility(View.GONE);
        }
    }

    public void showActivities(ArrayList<ActivityInfo.ActivityData> data) {
        // Casts to MainFunctionActivity, so it only works inside that host. The dialog is shown
        // only on tab 0 with no other app dialog open, and runWhenReady defers it to the host.
        if (mActivity != null && !isDestroyed() && ((MainFunctionActivity) mActivity).getCurrentTab() == 0
                && !Mail189App.dialogShowing) {
            ((K9Activity) mActivity).runWhenReady(this, new ActivityDialogListener(this, data));
        }
    }

    public void loadSharableInfo() {
        // When getUnreadCount() is already positive, only the title badge is refreshed. The task runs only
        // when the count is 0 and a task exists.
        if (mAccount.getUnreadCount() > 0) {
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
        // Needs the main host and no other dialog showing.
        if (mActivity instanceof MainFunctionActivity && !Mail189App.dialogShowing) {
            SharedPreferences preferences = Preferences.getPreferences(mActivity).getPreferences();
            // Whole days since the last prompt: 45 days, i.e. 3,888,000,000 ms, gives 45. A
            // missing preference defaults to 0 ms, which yields a very large count, so a first
            // prompt is allowed.
            daysSinceNotification = (System.currentTimeMillis() - preferences.getLong("notificationShowTime", 0L))
                    / 86400000L;
            // Needs notifications off both in the app's setting and in the system, prompts
            // enabled, at least 30 days passed, tab 0, and not yet shown by this instance.
            if (!Mail189App.notificationOpened && Mail189App.notificationPromptOn && daysSinceNotification >= 30L
                    && ((MainFunctionActivity) mActivity).getCurrentTab() == 0
                    && !AppUtils.isNotificationEnabled(mActivity) && !this.notificationShown) {
                String des = Preferences.getPreferences(mActivity).getPreferences().getString("notificationDes",
                        mActivity.getResources().getString(R.string.open_notification_description_one));
                NotificationDialog notificationDialog = new NotificationDialog(mActivity,
                        new NotificationClickListener(this), des);
                notificationDialog.show();
                // Marks a dialog as showing app-wide so the other prompts step back. The dismiss
                // listener receives the same description text.
                Mail189App.dialogShowing = true;
                notificationShown = true;
                notificationDialog.setOnDismissListener(new NotificationDismissListener(this, des));
            }
        }
    }

    private void startLoadingTask() {
        // A new task each time. Unlike BusinessLoadRunnable, it does not cancel an earlier one.
        new BusinessLoadTask().executeOnExecutor(((Mail189App) K9.app).getExecutor(), new Void[0]);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	Activity activity = this.mActivity;
    	
    	// Every request code needs RESULT_OK and a non-null intent.
    	if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (data == null) {
            return;
        }
        
    	// Request codes: 1 is the QR scanner, 11 the folder chooser from moveItemToFolder, 12 the
    	// message view from openMessage, and 13 the receiving settings opened from the footer.
    	if (requestCode == 1) {
    		/* 扫一扫返回结果 */
    		Bundle bundle = data.getExtras();
            // A null scan result shows the invalid-code toast and stops.
            String scanResult = bundle.getString("result");
            if (scanResult == null) {
            	AppUtils.showToast(activity, activity.getResources().getString(R.string.qrcode_scan_invalid));
            	return;
            } else {
            	// Every further branch needs an active network.
            	if (AppUtils.getActiveNetwork(activity) == null) {
            		AppUtils.showToast(activity, activity.getResources().getString(R.string.app_network_unconnect));
            		return;
            	}
            	
            	// Login QR codes need a native account: the current one if native, otherwise the
            	// first native account found. With none, nothing happens.
            	if (scanResult.contains(activity.getResources().getString(R.string.qr_code_login_url))) {
            		if (AccountUtils.isNativeAccount(mAccount)) {
                		new LoginQrcodeScanTask(activity, getAutoCancelController(),
                				mAccount, scanResult).start();
                	} else {
                		Account account = AccountUtils.findNativeAccount(activity);
                		if (account != null) {
                			new LoginQrcodeScanTask(activity, getAutoCancelController(), 
                					account, scanResult).start();
                		}
                	}
            	} else if (scanResult.contains("wechat") || scanResult.contains("weixin")) {
            		// Scan results containing either of the two keywords checked above get an
            		// information dialog instead of being opened.
            		String title = activity.getResources().getString(R.string.qrcode_scan_dialog_wx_title);
            		String msg = activity.getResources().getString(R.string.qrcode_scan_dialog_wx_msg);
            		String okButtonText = activity.getResources().getString(R.string.okay_action);
            		AlertDialogHelper.showDialog(activity, title, msg, okButtonText, "", new WeixinDialogListener(this), true);
            	} else if (AppUtils.isHttpUrl(scanResult)) {
            		// Any other HTTP URL opens in the in-app web page.
            		WebPageActivity.startWebPage(activity, scanResult, true);
            	} else {
            		// Anything else is reported as an invalid code.
            		AppUtils.showToast(activity, activity.getResources().getString(R.string.qrcode_scan_invalid));
            	}
            }
    	} else if (requestCode == 11) {
    		// The chooser returns the target folder, the source folder and optionally a single
    		// message reference.
    		String newFolder = data.getStringExtra("com.cyrovio.mailapp.ChooseFolder_newfolder");
            String curFolder = data.getStringExtra("com.cyrovio.mailapp.ChooseFolder_curfolder");
            MessageReference ref = data.getParcelableExtra("com.cyrovio.mailapp.ChooseFolder_message");

            // A reference means a single-message move (collectByUid takes the first match);
            // without one the current selection is moved.
            List<MessageItem> selection = new ArrayList<MessageItem>();
            if (ref != null) {
                messageAdapter.collectByUid(selection, ref.uid);
            } else {
                messageAdapter.collectSelectedItems(selection);
            }
            
            // Groups expand to all their messages in grouped mode, the same way batchAction does.
            List<MessageInfo> messageInfoList = new ArrayList<MessageInfo>();
            for (MessageItem item : selection) {
            	// Items with the local-uid prefix are skipped, so messages that exist only locally
            	// are never moved.
            	if (item.mailMessage.uid.startsWith("K9LOCAL:")) {
            		continue;
            	} else {
            		if (messageAdapter.isGroupedMode()) {
					FolderGroupItem groupItem = (FolderGroupItem) item;
				
					if (groupItem.getCount() == 1) {
						messageInfoList.add(item.getRawMessage());
					} else {
            		groupItem.collectMessages(messageInfoList);
            		}
            	} else {
            		messageInfoList.add(item.getRawMessage());
            	}
            	}
            }
            
            // Each message is loaded from the local store. One that fails to load is skipped and
            // the rest still move.
            List<Message> messageList = new ArrayList<Message>();
            for (final MessageInfo message : messageInfoList) {
            	try {
					messageList.add(messageController.loadMessage(mAccount, message.folderName, message.uid));
				} catch (MessagingException e) {
					e.printStackTrace();
				}
            }

            // The toast names the target folder's display name and appears only if something was
            // moved.
            if (!messageList.isEmpty()) {
            	Message[] messages = messageList.toArray(new Message[messageList.size()]);
            	messageController.moveMessages(mAccount, curFolder, messages, newFolder, null);
            	AppUtils.showToast(activity, activity.getResources()
                		.getString(R.string.message_moved_label) + ((MailAccount)mAccount).getFolderDisplayName(activity, newFolder));
            }
            
            // Leaves selection mode after a move, whether or not anything moved.
            if (selectionMode) {
            	toggleBatchMode();
            }
    	} else if (requestCode == 12) {
    		// A reply from the message view has used the shared file, so it is dropped.
    		if (data.getBooleanExtra("LOCAL_FILE_VIEW_REPLY", false)) {
    			clearAttachment();
    		}
    		
    		// The viewer reports which message the user ended on and what action to take on it.
    		String action = data.getStringExtra("message_action");
    		String uuid = data.getStringExtra("account_uuid");
    		String uid = data.getStringExtra("message_uid");
    		
    		// Without an account UUID the list is left where it is.
    		if (TextUtils.isEmpty(uuid)) {
    			return;
    		}
    		
    		MessageItem messageItem = null;
    		int position = -1;
    		// Linear scan of the rows for a matching uid and account UUID. The index found is an
    		// adapter index.
    		for (int i = 0; i < messageAdapter.getCount(); i++) {
    			if (messageAdapter.getItem(i) != null) {
    				messageItem = (MessageItem) messageAdapter.getItem(i);
    	    		String msgUid = messageItem.getUid();
    	    		String accUuid = messageItem.getRawMessage().accountUuid;
    	    		if (msgUid.equals(uid) && accUuid.equals(uuid)) {
    	    			position = i;
    	    			break;
    	    		}
    			}
        	}
    		
    		// No match, for example when the message was removed, leaves the list unchanged.
    		if (position != -1) {
    			int targetPosition = position;
    			listView.setSelection(targetPosition);
    			final MessageItem tempMessageItem = messageItem;
    	    	final String actionTemp = action;
    	    	final Intent intentTemp = data;
    			// Delayed 100 ms so setSelection takes effect before ScrollToMessageRunnable acts
    			// on the row.
    			listView.postDelayed(new ScrollToMessageRunnable(this, targetPosition, tempMessageItem, actionTemp, intentTemp), 100);
    		}
    	} else if (requestCode == 13) {
			// Only accounts with message model type 2 refresh after the receiving settings change,
			// and the refresh-required flag is cleared first.
			if (((MailAccount) mAccount).getMessageModelType() == 2) {
    			Mail189App.setRefreshRequired(false);
    			messageController.refreshMessageList(mAccount, mFolderName, messageAdapter.mailListener);
    		}
    	}
    } 

    public boolean handleBackKey() {
        // Back in search leaves search and reports the key as handled (false).
        if (listMode == 1) {
            searchKeyword = null;
            switchListMode(0);
            return false;
        }
    	
        // true lets the host handle back. Any step below that consumes the key sets it to false.
        boolean ret = true;
        
        // Closing an open swipe row and leaving selection mode can both happen on the same press.
        if (listView != null && listView.isOpen()) {
            listView.closeOpenedItem();
            ret = false;
        }
        
        if (selectedCount != 0 || selectionMode) {
        	toggleBatchMode();
        	ret = false;
        }
        
        return ret;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
    	// Touch state is reset first so the long press does not also start a swipe.
    	listView.resetTouchState();
    	
    	// Always returns true, so a normal click never follows a long press. The footer, the tip
    	// view and position 0 are ignored.
    	if (view == footerView || view == headerView || position == 0) {
    		return true;
    	}
    	
    	// Search mode has no selection mode.
    	if (listMode == 1) {
        	return true;
        }
        
    	// The list position minus headerCount gives the adapter index.
    	MessageItem messageItem = (MessageItem) messageAdapter.getItem(position - headerCount);
    	// Ad and business rows are not selectable.
    	if (messageItem instanceof AdItem2 || messageItem instanceof AdItem) {
        	return true;
        }
        
    	// The marked summary row cannot be selected either.
    	if (messageItem.isMarked()) {
        	return true;
        }
    	
    	// Enters selection mode and checks the pressed row. A long press while already selecting
    	// does nothing.
    	if (!selectionMode) {
        	toggleBatchMode();
        	setItemsChecked(view, Collections.singletonList((MessageItem) messageAdapter.getItem(position - headerCount)), true);
        }
    	
    	return true;
	}


    /*
     * 开启设置提醒时间
     */
    final void openItemEvent(final MessageItem localMessage){
        // Logs the event, then builds and shows a new picker for this message each time.
        String eventStr = "Event";
		AnalyticsLogger.onEvent(mActivity, eventStr);
		showTimePicker(localMessage);
		reminderDialog.show();

    }
    private void showItemActions(final MessageItem msgItem) {
        // Labels and icon ids are built as two parallel lists for the bottom dialog.
        List<String> arrlistActions = new ArrayList<String>();
        final List<Integer> arrlistIds = new ArrayList<Integer>();
        // The first entry toggles read: mark unread when already read, mark read otherwise.
        if(msgItem.getRawMessage().read){
        	arrlistActions.add(mActivity.getResources().getString(R.string.message_list_mark_unread_action));
        	arrlistIds.add(R.drawable.message_batch_action_unread_p);
        } else {
        	arrlistActions.add(mActivity.getResources().getString(R.string.message_list_mark_read_action));
        	arrlistIds.add(R.drawable.message_batch_action_read_p);
        }
        if(msgItem.getRawMessage().flagged){
        	arrlistActions.add(mActivity.getResources().getString(R.string.message_list_unflag_action));
        } else {
        	arrlistActions.add(mActivity.getResources().getString(R.string.message_list_flag_action));
        }
        // Move is offered only for a single account that supports folder moves, outside drafts and
        // outbox. The empty branch keeps those cases without a move label.
        if (isAccountList() || !AppUtils.isFolderMoveSupported(mAccount) || mFolderName == null
                || mFolderName.equals(mAccount.getDraftsFolderName()) || mFolderName.equals(mAccount.getOutboxFolderName())) {
        } else {
        	arrlistActions.add(mActivity.getResources().getString(R.string.move_action));
        }
        // The star and move icon ids are appended whatever the labels above were.
        arrlistIds.add(R.drawable.message_batch_action_flag_p);
        arrlistIds.add(R.drawable.message_batch_action_move_enable);
        // ItemActionListener receives the item and maps the tapped entry to an action.
        new CN21BottomListDialog.Builder(mActivity).setItems(arrlistActions).setIconIds(arrlistIds)
    	.setOnItemClickListener(new ItemActionListener(this, msgItem))
    	.show();
    }
    
    private void toggleReadState(MessageItem msgItem) {
    	// A one-element batch through the normal batch path.
    	ArrayList<MessageItem> batch = new ArrayList<MessageItem>(1);
        batch.add(msgItem);
        boolean read = msgItem.isRead();
        // The local state flips before the background action, so the row updates at once: a read
        // item becomes unread, and action 2 is queued with false.
        msgItem.setReadIfChanged(!read);
        batchAction(2, batch, !read);
        messageAdapter.notifyDataSetChanged();
        
        // Re-registers the selection callback while a selection exists.
        if (selectedCount > 0)
            registerCallbackThree();
    }

    final void toggleFlagState(MessageItem msgItem) {
    	ArrayList<MessageItem> batch = new ArrayList<MessageItem>(1);
        batch.add(msgItem);
        boolean flagged = msgItem.isStarred();
        // Same optimistic flip as toggleReadState, through action 3.
        msgItem.setStarredIfChanged(!flagged);

        batchAction(3, batch, !flagged);

        messageAdapter.notifyDataSetChanged();
        
        if (selectedCount > 0) {
            registerCallbackThree();
        }
        
    }

    final void moveItemToFolder(MessageItem msgItem) {
        // Accounts whose controller says they cannot move return without opening the chooser.
        if (!messageController.isMoveCapable(mAccount)) {
            return;
        }

        // The chooser result comes back to onActivityResult with request code 11.
        Intent intent = new Intent(mActivity, ChooseFolderActivity.class);
        intent.putExtra("com.cyrovio.mailapp.ChooseFolder_account", mAccount.getUuid());
        intent.putExtra("com.cyrovio.mailapp.ChooseFolder_curfolder", mFolderName);
        intent.putExtra("com.cyrovio.mailapp.ChooseFolder_selfolder", mAccount.getLastSelectedFolderName());
        // A null item sends a null reference, which tells onActivityResult to move the current
        // selection.
        intent.putExtra("com.cyrovio.mailapp.ChooseFolder_message", msgItem != null ? msgItem.getRawMessage().makeMessageReference()
        		: null);
        mActivity.startActivityForResult(intent, 11);
    }

    final void toggleSmsReminder(MessageItem msgItem) {
        // Without a stored SMS setting nothing changes and nothing is sent.
        SmsNotifyInfo.SmsNotifySetting setting = ((MailAccount)mAccount).getSmsNotifySetting();
        if(setting == null){
        	return;
        }
        
        String name = msgItem.getDisplayName();
        String oldSendLists = "";
        boolean openStatus = false;
        
        if(setting.sendList != null){
        	oldSendLists = setting.sendList;
        }

        // Transitions between the notify method codes. The codes are used as they stand;
        // openStatus records whether this sender was switched on.
        if(setting.notifyMethod.equals("-1")){
        	setting.sendList = name;
        	setting.notifyMethod = "13";
        	openStatus = true;
        }else if(setting.notifyMethod.equals("11")){
        	// Both of the first two branches replace the sender list with this single name.
        	setting.sendList = name;
        	setting.notifyMethod = "12";
        	openStatus = false;
        }else if(setting.notifyMethod.equals("13")){
        	// A non-empty list is toggled: a name already contained is removed with removeFromCsv,
        	// otherwise it is appended. E.g. list "a,b" with name "b" gives "a" and false; name
        	// "c" gives "a,b,c" and true.
        	if(oldSendLists!=null && !TextUtils.isEmpty(oldSendLists)){
        		if(oldSendLists.contains(name)){
        			name = removeFromCsv(oldSendLists, name);
        			openStatus = false;
        		}else{
        			name = oldSendLists + "," + name;
        			openStatus = true;
        		}
        	}else{
        		openStatus = true;
        	}
        	
        	// An empty result switches this branch back to the first code.
        	if(TextUtils.isEmpty(name)){
        		setting.notifyMethod = "-1";
        	}
        	setting.sendList = name;
        }else if(setting.notifyMethod.equals("12")){
        	// Same toggle with openStatus reversed: here removing the name switches it on and
        	// adding switches it off.
        	if(oldSendLists!=null && !TextUtils.isEmpty(oldSendLists)){
        		if(oldSendLists.contains(name)){
        			openStatus = true;
        			name = removeFromCsv(oldSendLists, name);
        		}else{
        			name = oldSendLists + "," + name;
        			openStatus = false;
        		}
        	}
        	
        	// An empty list here switches the method to the second code instead.
        	if(TextUtils.isEmpty(name)){
        		setting.notifyMethod = "11";
        	}
        	setting.sendList = name;
        }
        
        // Analytics event named after the new state.
        String eventStr = openStatus?"LeftOpenMessagReminder":"LeftCloseMessagReminder";
        AnalyticsLogger.onEvent(mActivity, eventStr); 	
           
        // Saved in the background. The callback receives the edited setting and openStatus so it
        // can report the result.
        SmsSettingSaveAsync setAsync = new SmsSettingSaveAsync(
    			getAutoCancelController(),
    			mAccount,
                false, mActivity,new SmsSettingCallback(this,setting,openStatus), false);
        setAsync.executeOnExecutor(((Mail189App) K9.app).getTaskExecutor(),
                new SmsNotifyInfo.SmsNotifySetting[] { setting });
    }
    
    final void showSmsBlockDialog() {
    	AppUtils.logAction(mActivity, "showSmsSetBlockSuccessDialog");
    	String title = mActivity.getResources().getString(R.string.sms_remind_setting_save_success);
    	String msg = mActivity.getResources().getString(R.string.sms_remind_setting_block);
    	String okButtonText = mActivity.getResources().getString(R.string.sms_remind_setting_more);
    	String cancleButtonText = mActivity.getResources().getString(R.string.cancel_action);
    	
    	AlertDialogHelper.showDialog(mActivity, title, msg, okButtonText, cancleButtonText, new SmsBlockDialogListener(this), true);
	}
    
    private String removeFromCsv(String oldSendLists, String name) {
        // Drops exact matches and empty entries, then joins the rest with commas.
        StringBuilder sb = new StringBuilder();

    	// split(",") drops trailing empty strings, so "a,b," splits into two entries.
    	List<String> list = Arrays.asList(oldSendLists.split(","));
        if(list!=null && list.size() > 0){
        	for(int i = 0; i < list.size(); i++){
        		String item = list.get(i);
        		
        		// The empty branch means skip; every other entry is appended with a trailing
        		// comma.
        		if(item.equals(name) || TextUtils.isEmpty(item)){
        		}else{
        			sb.append(item + ",");
        		}
        	}
        }
        
        // Removing "b" from "a,b,c" builds "a,c," and trimming gives "a,c".
        String rltName = sb.toString();
        // Trims the trailing comma. When every entry is removed the result stays "", and a
        // one-letter survivor such as "a," becomes "a".
        if(rltName.length()>1)
        	rltName = rltName.substring(0, rltName.length()-1);
        
        return rltName;
	}

	private void refreshFolder(Account account, String folderName) {
        // Combined views sync every account except those whose address ends with the suffix
        // checked below.
        if (isAccountList()) {
            for (Account acc : accounts) {
				String email = acc.getEmail();
				if(!TextUtils.isEmpty(email) && email.endsWith("@gmail.com")){
					continue;
				}else{
					messageController.synchronizeMailbox(acc, folderName, messageCache, null);
				}
            }
        } else {
            // Single views sync only the given account and folder. Results reach messageCache.
            messageController.synchronizeMailbox(account, folderName, messageCache, null);
        }
    }

    private void scheduleFolderLoad(Account account, String folderName) {
    	// Debounce: the pending runnable is flagged as cancelled, so if it still fires it does
    	// nothing, and a new one is posted 250 ms later.
    	if ( delayedLoadRunnable != null ) {
    		delayedLoadRunnable.cancel();
    		delayedLoadRunnable = null;
    		handler.removeCallbacks(businessLoadRunnable);
    	}
    	
    	// Only the newest runnable of a burst does any work. E.g. three calls within 250 ms lead
    	// to a single reload.
    	delayedLoadRunnable = new DelayedLoadRunnable();
        handler.postDelayed(delayedLoadRunnable, 250L);
    }

    private void scheduleLoadTasks() {
    	// Cancels and dequeues any pending reload, then any pending business load.
    	if ( delayedLoadRunnable != null ) {
    		delayedLoadRunnable.cancel();
    		handler.removeCallbacks(delayedLoadRunnable);
    		delayedLoadRunnable = null;
    	}
    	
    	if ( businessLoadRunnable != null ) {
    		businessLoadRunnable.cancel();
    		handler.removeCallbacks(businessLoadRunnable);
    		businessLoadRunnable = null;
    	}
    	
    	// A single business load runs 250 ms after the last call. SearchTabClickListener calls
    	// this on every tab change.
    	businessLoadRunnable = new BusinessLoadRunnable();
        handler.postDelayed(businessLoadRunnable, 250L);
    }
    
    private BusinessLoadRunnable businessLoadRunnable;
	/** 检测新邮件业务数据的Runnable */
    private class BusinessLoadRunnable implements Runnable {
    	/**
    	 * Flag checked in run; scheduleLoadTasks also removes the runnable from the queue.
    	 */
    	public boolean isCancel = false;
    	
    	public void cancel() {
    		isCancel = true;
    	}
    	
    	@Override
    	public void run() {
    		if ( isCancel == false ) {
    			// Cancels any running business task before starting a new one.
    			if ( businessTask != null ) {
        			businessTask.cancel();
                	businessTask = null;
        		}
            	businessTask = new BusinessLoadTask();
            	businessTask.executeOnExecutor(((Mail189App) K9.app).getTaskExecutor(), new Void[]{});
    			
    			// Runs on the UI thread right after the task starts, rebuilding the business rows
    			// from the cache.
    			loadBusinessList();
    		}
    	}
    }
    
    private DelayedLoadRunnable delayedLoadRunnable;
    
    private void loadBusinessList() {
    	// Removes every existing business row first, so reloading never leaves duplicates. Views
    	// that fail the check below end up with none.
    	messageAdapter.removeMoreItems();
    	// Business rows exist only for a single native account's inbox.
    	if (isAccountList() || mAccount == null || !AccountUtils.isNativeAccount(mAccount)
                || !mAccount.getInboxFolderName().equals(mFolderName)) {
            return;
        }
        
    	List<MessageItem> businessItemList = new ArrayList<MessageItem>();
    	// searchType 1 (all) shows only the first business as a teaser; 5 (business tab) shows
    	// every match.
    	if (searchType == 1 || searchType == 5) {
            // The cached list is filtered by the current keyword, which may be null.
            List<BusinessListInfo.BusinessVo> businessList = BusinessListCache.getInstance().getBusinessList(mAccount.getEmail(), searchKeyword);
            if ( businessList != null ) {
                for (final BusinessListInfo.BusinessVo business : businessList) {
                    AdItem adItem = new AdItem();
                    adItem.adTitle = business.id;
                    adItem.adSubtitle = business.text;
                    adItem.adLinkUrl = business.recommend;
                    String img = "";
                    if (business.businessEmailTableList != null && business.businessEmailTableList.size() > 0) {
                        img = business.businessEmailTableList.get(0).email ;
                    }
                    if(img == null){
                    	img = ""; 
                    }
                    
                    adItem.adImageUrl = img;
                    MessageInfo msgInfo = new MessageInfo();
                    // The placeholder uid and current date give the row an identity and a sort
                    // date.
                    msgInfo.uid = "" + System.currentTimeMillis();
                    msgInfo.date = new Date();
                    adItem.mailMessage = msgInfo;
                    businessItemList.add(adItem);
                    // The break keeps the teaser to a single row.
                    if (searchType == 1) {
                        break;
                    }
                }
            }
        }
    	// Rows are added through the same update path as messages.
    	if ( businessItemList.size() > 0 ) {
        	listOperator.notifyMessagesUpdated(businessItemList);
        }
    	
    	// The business tab also registers a fragment callback with the host.
    	if (searchType == 5) {
            ((K9Activity) mActivity).registerFragmentCallback(this, new BusinessLoadCallback(this));
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        
        // messageCache is unregistered only when the refresh view is hidden; while it shows, the
        // listener stays registered after the pause.
        if( refreshView.getVisibility() == View.GONE )
            messageController.removeListener(messageCache);
        
        // Stops the banner loop so it does not keep ticking while paused.
        if ( bannerScroller != null ) {
            bannerScroller.stopTimer();
            bannerScroller = null;
        }
        
        // Saves the list position for restoreListPosition after the next local load.
        saveListPosition();
    }
    
    @Override
    public void onDestroyView() {
    	// Releases the traffic reporter stored in contactPhotoLoader and clears the field, so
    	// initTrafficReporter builds a new one next time.
    	if (contactPhotoLoader != null) {
    		contactPhotoLoader.release();
    		contactPhotoLoader = null;
    	}

		super.onDestroyView();
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);        
    }

    private View getFooterView(ViewGroup parent) {
        // Built once and cached, with its holder set as the tag. Later calls return the same view
        // whatever parent is passed.
        if (footerView == null) {
            footerView = mInflater.inflate(R.layout.message_list_item_footer, parent, false);
            FooterViewHolder holder = new FooterViewHolder();
            holder.progressBar = (ProgressBar) footerView.findViewById(R.id.message_list_progress);
            holder.progressBar.setIndeterminate(true);
            holder.statusText = (TextView) footerView.findViewById(R.id.main_text);
            footerView.setTag(holder);
        }
        return footerView;
    }

    @Override
    public void onItemClick(final AdapterView<?> arg0, final View view, final int position,
                            long arg3) {
        // Ignores a click less than 1000 ms after the previous one, e.g. 400 ms later. A
        // non-positive difference, such as after a clock change, is not treated as a repeat.
        if (lastClickTime != 0 && System.currentTimeMillis() - lastClickTime < 1000 && System.currentTimeMillis() - lastClickTime > 0) {
            return;
        }
        // The time is recorded before any branch, so even a click that does nothing starts the
        // debounce window.
        lastClickTime = System.currentTimeMillis();
        // Footer clicks load more, either from the server in search mode or from local storage
        // otherwise.
        if (view == footerView) {
            // 底部更多邮件
            FooterViewHolder holder = (FooterViewHolder) footerView.getTag();
            String text = holder.statusText.getText().toString().trim();
            if (listMode == 1) {
                // 从服务器获取
                if (text != null && !text.equals(mActivity.getResources().getString(R.string.message_server_search_tips))) {
                    // In search the footer acts only while it shows the server-search tip.
                    return;
                }
                //检测网络
                boolean netState = AppUtils.getActiveNetwork(mActivity) != null ? true : false;
                // Without a network the toast is shown and nothing is requested.
                if (!netState) {
                    synchronized (mActivity) {
                        AppUtils.showToast(mActivity, mActivity.getResources().getString(R.string.app_network_unconnect));
                    }
                    return;
                }
                AnalyticsLogger.onEvent(mActivity, "ContinueServerSearch");
                // The server search goes through the 250 ms debounced reload.
                scheduleFolderLoad(this.mAccount, mFolderName);
            } else {
                // Combined views have no load-more.
                if (isAccountList()) {
                    return;
                }
                // 从本地获取
                if (currentFolder != null) {
                    // The exact no-more text does nothing. Text that merely contains it is the
                    // receiving-settings variant from updateFooterView, and tapping it opens those
                    // settings with request code 13.
                    if (text != null && text.equals(mActivity.getResources().getString(R.string.no_more_messages_fmt))) {
                        return;
                    } else if (text != null && text.contains(mActivity.getResources().getString(R.string.no_more_messages_fmt))) {
                        //显示提醒选择收信设置
                        ReceivingconfSettingActivity.actionStart(mActivity, mAccount, 13);
                        // Opening the settings replaces the load-more request.
                        return;
                    }
                    //检测网络
                    boolean netState = AppUtils.getActiveNetwork(mActivity) != null ? true : false;
                    if (!netState) {
                        synchronized (mActivity) {
                            AppUtils.showToast(mActivity, mActivity.getResources().getString(R.string.app_network_unconnect));
                        }
                        return;
                    }
                    //获取Mail统计数据
                    AnalyticsLogger.onEvent(mActivity, "Mailnumber");
                    // Clears the first-load flag before asking the controller for more messages.
                    Mail189App.setFirstLoad(false);
                    // More messages arrive through the adapter's listener.
                    messageController.loadMoreMessages(mAccount, mFolderName, messageAdapter.mailListener);
                }
            }
        } else {
            // The load-result tip is not a message row.
            if (view == headerView) {
                return;
            }
            // List position minus headerCount gives the adapter index. Null means the row
            // vanished.
            MessageItem item = (MessageItem) messageAdapter.getItem(position - headerCount);
            if (item == null) {
                return;
            }

            // While selecting, a tap toggles the row's selection instead of opening it.
            if (selectedCount > 0 || selectionMode) {
                // In selection mode, toggle the item's selection.
                setItemsChecked(view, Collections.singletonList(item), !item.isSelected());
                return;
            } else if (item instanceof AdItem) {
                // 广告点击
                AdItem adItem = (AdItem) item;
                // On the all tab the business teaser switches to the business tab and reloads. On
                // other tabs it opens the card list for the business id held in adTitle.
                if (searchType == 1) {
                    selectTabFour();
                    scheduleLoadTasks();
                } else {
                    BusinessCardListActivty.actionStart(
                            mActivity,
                            mAccount.getUuid(),
                            adItem.adTitle);
                }
                return;
            } else if (item instanceof AdItem2) {
                AdItem2 adItem2 = (AdItem2) item;
                // The bill row falls back to the default invoice link, clears the red dot in the
                // cache and app-wide, and dispatches with type 5.
                if ("billList".equals(adItem2.placeName)) {
                    String url = adItem2.getUrl();
                    if (TextUtils.isEmpty(url)) {
                        url = mActivity.getResources().getString(R.string.my_zdfp_url);   //默认发票链接
                    }
                    //记录点击小红点及清除红点
                    CacheManager.saveBillRedDotState(mActivity, AccountUtils.getDefaultAccount(mActivity).getEmail(), false);
                    setBillInvoiceRedDot(false);
                    AnalyticsLogger.onEvent(mActivity, "NewBillsRemind");
                    LinkDispatcher.dispatch(mActivity, 5, url, AccountUtils.getDefaultAccount(mActivity));    //发票忽略paraType值
                } else {
                    String url = adItem2.getUrl();
                    int paraType = adItem2.getAdConfig().paraType;
                    // Module type 13 is handed to the main host. Every other ad goes through
                    // LinkDispatcher with its own paraType.
                    if (adItem2.getAdConfig().moduleType == 13) {
                        // 模块13交由主界面处理
                        if (mActivity instanceof MainFunctionActivity) {
                            ((MainFunctionActivity) mActivity).showModulePage(mAccount);
                        }
                    } else {
                        // paraType comes from the ad configuration and tells the dispatcher how to
                        // open the link.
                        LinkDispatcher.dispatch(mActivity, paraType, url, mAccount);
                    }
                    //埋点统计
                    if ("messageStreamAds".equals(adItem2.placeName)) {
                        //点击邮件流广告
                        AnalyticsLogger.onEvent(mActivity, "MailFlowAd1");
                    }
                    // Clicking the top banner ad counts the click and passes the row to
                    // handlePromoClick.
                    if ("activityList".equals(adItem2.placeName)) {
                        AnalyticsLogger.onEvent(mActivity, "MailHeaderAd");
                        // Advancing adClickCount makes insertPromoItems pick the next activity; it
                        // wraps to 0 once it reaches the list size.
                        adClickCount++;
                        messageAdapter.handlePromoClick(adItem2, false);
                    }
                }
                return;
            } else if (item.isMarked()) {
                // The marked summary row opens the skip list instead of a single message.
                MessageListActivitySkip.actionStart(mActivity, mAccount.getUuid(), MailConstants.SKIP_LIST_FOLDER);
                return;
            } else if (Mail189App.enterpriseListEnabled && !isAccountList() && item.hasAttachments()) {
                // When the enterprise list is enabled, messages with attachments open it instead
                // of the message, in single-account views only.
                openEnterpriseList(item);
            } else if (messageAdapter.isGroupedMode()) {
                // Grouped rows open the message when they hold one, otherwise the topic
                // aggregation.
                FolderGroupItem folderItem = (FolderGroupItem) item;
                int msgCount = folderItem.getCount();    //子主题中包含email的数量
                if (msgCount == 1) {
                    //子主题中只包含一封email 直接显示邮件内容
                    openMessage(item);
                } else {
                    //子主题中包含email的数量大于1 则显示子主题下内容
                    openTopicAggregation(item);
                }
            } else {
                // Plain mode always opens the message.
                openMessage(item);
            }
        }
    }

    /**
     * 显示邮件内容
     *
     * @param item
     */
    private void openMessage(final MessageItem item) {
        // Null rows are ignored. An active selection is cleared before opening.
        if (item == null) return;
        if (selectedCount != 0 || selectionMode) {
            selectionMode = false;
            updateSelectionMode(false);
        }

        boolean isDraft;
        // Item state is read under the item's own lock, as MessageItem's accessors do.
        synchronized (item) {
            isDraft = item.getFolderName().equals(mAccount.getDraftsFolderName());
        }
        // Drafts open in the composer; everything else opens in the viewer.
        if (isDraft) {
            //需要对草稿箱邮件内容进行处理
            MessageReference ref;
            synchronized (item) {
                ref = item.getRawMessage().makeMessageReference();
            }
            MessageCompose.actionEditDraft(mActivity, mAccount, ref);
        } else {
            // Collects references to every real message row, skipping ads and the marked row, so
            // the viewer can page through the list.
            ArrayList<MessageReference> refs = new ArrayList<MessageReference>(1);
            ArrayList<MessageItem> itemList = new ArrayList<MessageItem>();
            messageAdapter.collectAllItems(itemList);
            for (MessageItem curItem : itemList) {
                MessageInfo curRawMsg = curItem.getRawMessage();
                if (curRawMsg != null && !(curItem instanceof AdItem2) && !curItem.isMarked()) {
                    synchronized (curRawMsg) {
                        refs.add(curRawMsg.makeMessageReference());
                    }
                }
            }

            MessageInfo rawMsg = item.getRawMessage();
            MessageReference ref;
            synchronized (rawMsg) {
                ref = rawMsg.makeMessageReference();
            }
            Log.i("k9", "MessageList sending message " + ref);

            //记录打开邮件动作
            AnalyticsLogger.onEvent(mActivity, "MailRead");
            // Request code 12 brings the result back to onActivityResult. attachmentUri lets the
            // viewer offer the pending shared file.
            MessageView.actionView(mActivity, ref, refs, mActivity.getIntent(), 12, attachmentUri);
        }
        // Marks the row read locally once it is opened.
        item.setReadIfChanged(true);
    }

    /**
     * 显示主题下内容
     *
     * @param item
     */
    private void openTopicAggregation(final MessageItem item) {
        // Collects the message ids of every loaded message in the same group per isSameMessage,
        // holding the adapter's lock on allMails.
        String uid = item.getUid();
        ArrayList<String> messageIds = new ArrayList<String>();
        synchronized (messageAdapter.allMails) {
            for (MessageInfo msgIndo : messageAdapter.allMails) {
                if (isSameMessage(item, msgIndo)) {
                    messageIds.add(msgIndo.messageId);
                }
            }
        }
        // The aggregation screen receives the folder, the row's uid and the collected ids.
        AnalyticsLogger.onEvent(mActivity, "TopicAggregation");
        MessagePolymerizationActivity.actionStart(mActivity, mAccount.getUuid(), mFolderName, uid, messageIds, null);
    }

    /**
     * 企业名录
     *
     * @param item
     */
    private void openEnterpriseList(final MessageItem item) {
        //记录打开企业名录动作
        AnalyticsLogger.onEvent(mActivity, "EnterpriseList");
        // Groups by exact summary text. An empty summary collects nothing, so the screen gets an
        // empty id list.
        String summay = item.getSummary();
        String uid = item.getUid();
        ArrayList<String> MessageIds = new ArrayList<String>();
        synchronized (messageAdapter.allMails) {
            for (MessageInfo msgIndo : messageAdapter.allMails) {
                if (!TextUtils.isEmpty(summay)) {
                    if (summay.equals(msgIndo.summary)) {
                        MessageIds.add(msgIndo.messageId);
                    }
                }
            }
        }

        // The summary is passed on as the screen's filter.
        MessagePolymerizationActivity.actionStart(mActivity, mAccount.getUuid(), mFolderName, uid, MessageIds, summay);
    }

    private void updateSelectionMode(boolean mode) {
        // Selects or clears every selectable row, then recounts and refreshes the action bars.
        messageAdapter.selectAll(mode);
        selectedCount = messageAdapter.countSelected();
        messageAdapter.notifyDataSetChanged();
        updateActionBar();
        updateBottomBar();
    }

    private void setItemsChecked(final View view, final List<MessageItem> items, final boolean b) {
        for (MessageItem messageItem : items) {
            // Only rows whose state actually changes touch the view, so a repeat call does
            // nothing.
            if (messageItem.setSelectedIfChanged(b)) {
                // The holder comes from the clicked view, not from the item. Every item passed is
                // drawn onto that one row.
                final CheckHolder holder = (CheckHolder) view.getTag();
                if (holder == null) {
                    continue;
                }
                holder.starCheck.setChecked(b);
                if (b) {
                    holder.rootView.setBackgroundResource(R.drawable.folder_list_selected);
                } else {
                    holder.rootView.setBackgroundColor(Color.parseColor("#00ffffff"));
                }
            }
        }

        // Recounted from the adapter rather than adjusted.
        selectedCount = messageAdapter.countSelected();
        updateActionBar();
        // Selecting any row turns on selection mode. Reaching zero does not turn it off.
        if (selectedCount > 0) {
            selectionMode = true;
            updateBottomBar();
        }
    }

    /**
     * 进入/退出选择模式
     */
    public void toggleBatchMode() {
        if (!selectionMode) {
            // An empty list cannot enter selection mode.
            if (messageAdapter.getCount() == 0) {
                return;
            }
            // Entering shows checkboxes, the edit bar and the bottom bar, and disables
            // pull-to-refresh.
            selectionMode = true;
            messageAdapter.notifyDataSetChanged();
            /// 显示编辑栏
            enterSelectMode();
            showEditBar();
            updateActionBar();
            // List view changes happen under the activity lock, as elsewhere in this class.
            synchronized (mActivity) {
                listView.setPullRefreshEnable(false);
                listView.setHeaderVisibility(View.GONE);
            }
            AnalyticsLogger.onEvent(mActivity, "Batch");
        } else {
            // Leaving clears every selection, actionPending and the bars, and re-enables
            // pull-to-refresh.
            selectionMode = false;
            actionPending = false;
            updateSelectionMode(false);
            /// 隐藏编辑栏
            exitSelectMode();
            hideEditBar();
            restoreActionBar();

            synchronized (mActivity) {
                listView.setPullRefreshEnable(true);
                listView.setHeaderVisibility(View.VISIBLE);
            }
        }
    }

    private void showKeyboard(View v) {
        // Failures are swallowed, because the keyboard is optional.
        try {
            ((InputMethodManager) mActivity
                    .getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(
                    v, 0);
        } catch (Exception e) {
        }
    }

    final void hideKeyboard() {
        // getCurrentFocus() may be null; the resulting exception is swallowed.
        try {
            ((InputMethodManager) mActivity
                    .getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(mActivity.getCurrentFocus()
                            .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
        }
    }

    private void setHighlightedText(TextView textView, String text, String highlight) {
        // A non-empty highlight needs a KeyWordHighlightTextView, because of the cast.
        if (!TextUtils.isEmpty(highlight)) {
            ((KeyWordHighlightTextView) textView).setHighlightText(text, highlight);
        } else {
            textView.setText(text);
        }
    }

    final List<MessageItem> singleItemList(MessageItem item) {
        // Immutable single-element list; callers must not add to it.
        return Collections.singletonList(item);
    }

    /**
     * Starts the MessageCompose activity with the right account.
     *
     * @see MessageCompose
     */
    final void composeMessage() {
        //记录写邮件动作
        AnalyticsLogger.onEvent(mActivity, "Write");

        // Combined views compose from the default account if it is in the list, otherwise from
        // mAccount once the last account has been checked.
        if (isAccountList()) {
            int index = 0;
            for (Account acc : accounts) {
                // Returns as soon as the default account is found.
                if (acc.getUuid().equals(Mail189App.defaultAccountUuid)) {
                    MessageCompose.actionCompose(mActivity, acc);
                    return;
                }
                // With 3 accounts and none the default, index reaches 2 on the third pass and
                // mAccount is used.
                if (index++ == accounts.length - 1) {
                    MessageCompose.actionCompose(mActivity, mAccount);
                }
            }
            return;
        }
        // Single views compose from the current account.
        MessageCompose.actionCompose(mActivity, mAccount);
    }

    /**
     * 189账号直接写信；其他账号使用与日历授权名称相同的账号写信
     */
    private void composeToSocialAccount() {
        // Accounts ending with the suffix tested here compose directly without the tips screen.
        // Others use the account whose display name matches the calendar authorization.
        if (mAccount.getEmail().endsWith("@189.cn")) {
            MessageCompose.actionComposeWithTips(mActivity, mAccount, false);
        } else {
            // Without a calendar authorization nothing is composed.
            CalendarAuth mAuth = CalendarDataManager.getInstance().getAuth();
            if (mAuth != null) {
                for (Account acc : accounts) {
                    if (mAuth.getName().equals(AppUtils.getAccountName(mActivity, acc.getEmail()))) {
                        // A set preference means the tips were seen, so false is passed; otherwise
                        // true.
                        if (AppUtils.getBooleanPref(mActivity, "social_email_tips")) {
                            MessageCompose.actionComposeWithTips(mActivity, acc, false);
                        } else {
                            MessageCompose.actionComposeWithTips(mActivity, acc, true);
                        }
                        break;
                    }
                }
            }
        }
    }

    private void showPhotoPermissionDialog() {
        // Explains the camera permission before asking for it.
        String title = mActivity.getResources().getString(R.string.photo_permission_title);
        String message = mActivity.getResources().getString(R.string.take_permission_content);
        String defaultBtn0str = mActivity.getResources().getString(R.string.permission_tips_dialog_ok);
        AlertDialogHelper.showTipsDialog(mActivity, title, message, defaultBtn0str, "", new PhotoPermissionListener(this), true);
    }

    final void showNonCancelableDialog() {
        // Cannot be dismissed by back or an outside tap; only its buttons close it.
        Dialog dialog = AlertDialogHelper.showConfirmDialog(mActivity, false, true, new NonCancelableDialogListener(this));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
    }

    public void requestCameraPermissions() {
        // Asks for camera and storage together under request code 0. The callback receives the
        // result.
        final K9Activity k9Activity = (K9Activity) mActivity;
        k9Activity.requestPermissionsWithCallback(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0, new CameraPermissionListener(this));
    }

    //添加头像缩放
    private void loadContactPhoto(ImageView contactPhoto, Address address) {
        // Hidden or missing views are skipped so no load starts for them.
        if (contactPhoto == null || contactPhoto.getVisibility() != View.VISIBLE) {
            return;
        }
        // The tag holds the email address set by the caller before this call.
        String email = (String) contactPhoto.getTag();
        // Without a loader every row shows the default picture.
        if (contactPhotoLoader != null) {
            contactPhotoLoader.setLoadListener(new ContactPhotoLoadListener(this));
            //先从内存中读
            ImageCacheUtils.ImageEntry entry = ImageCacheUtils.getCachedPhoto(mActivity, email);
            // Memory cache first. A cached entry with no bitmap means "no photo", so the default
            // is shown without a new request.
            if (entry != null) {
                if (entry.bitmap != null) {
                    // Cached bitmaps are scaled to 80 dp.
                    contactPhoto.setImageBitmap(ImageCacheUtils.scaleBitmap(entry.bitmap, AppUtils.dip2px(mActivity, 80.0f)));
                } else {
                    ImageCacheUtils.setDefaultPhoto(mActivity, mAccount, contactPhoto, address);
                }
            } else {
                // A cache miss shows the default now and starts a background load. The listener
                // updates matching rows later by tag.
                ImageCacheUtils.setDefaultPhoto(mActivity, mAccount, contactPhoto, address);
                contactPhotoLoader.load(email);
            }
        } else {
            ImageCacheUtils.setDefaultPhoto(mActivity, mAccount, contactPhoto, address);
        }
    }

    //常用邮箱tab加载图标
    private void loadAccountIcon(ImageView accountIcon) {
        // Missing views are skipped.
        if (accountIcon == null) {
            return;
        }
        // The tag holds the key used for the icon cache.
        String headName = (String) accountIcon.getTag();
        if (accountIconLoader != null) {
            accountIconLoader.setLoadListener(new AccountIconLoadListener(this));
            //先从内存中读
            ImageCacheUtils.IconEntry entry = ImageCacheUtils.getCachedIcon(mActivity, headName);
            // A cached entry with no bitmap hides the icon.
            if (entry != null) {
                Bitmap imgBitmap = entry.bitmap;
                if (imgBitmap != null) {
                    accountIcon.setVisibility(View.VISIBLE);
                    accountIcon.setImageBitmap(imgBitmap);
                } else {
                    accountIcon.setVisibility(View.GONE);
                }
            } else {
                // On a cache miss the current image is left in place and only a load starts.
                accountIconLoader.load(headName);
            }
        }
    }

    //加载邮箱类型
    private void updateMailBoxIcons(Bitmap bitmap, String where) {
        // Updates only the rows on screen. Off-screen rows pick the image up from the cache when
        // bound.
        for (int i = 0; i < listView.getChildCount(); ++i) {
            if (listView.getChildAt(i) == null) {
                continue;
            }
            ImageView accountIcon = (ImageView) listView.getChildAt(i).findViewById(R.id.mailBoxIcon);
            if (accountIcon == null) {
                continue;
            }
            // Rows are matched by tag, so recycled rows showing other addresses are left alone.
            String mailBoxType = (String) accountIcon.getTag();
            if (TextUtils.isEmpty(mailBoxType)) {
                continue;
            }
            // The bitmap is scaled to 80 dp for each matching row.
            if (where.equals(mailBoxType)) {
                // The variable is reassigned with the scaled bitmap, so a second matching row
                // scales the already scaled one.
                bitmap = ImageCacheUtils.scaleBitmap(bitmap, AppUtils.dip2px(mActivity, 80.0f));
                accountIcon.setImageBitmap(bitmap);
            }
        }
    }

    //邮箱登录类型的左下角小图标
    final void updateMailBoxBadges(Bitmap bitmap, String where) {
        // Same tag matching as updateMailBoxIcons, but for the small badge, and without scaling.
        for (int i = 0; i < listView.getChildCount(); ++i) {
            if (listView.getChildAt(i) == null) {
                continue;
            }
            ImageView accountIconBadge = (ImageView) listView.getChildAt(i).findViewById(R.id.mailBoxIconBadge);
            if (accountIconBadge == null) {
                continue;
            }

            // Rows without a tag have no badge to update.
            String mailBoxType = (String) accountIconBadge.getTag();
            if (TextUtils.isEmpty(mailBoxType)) {
                continue;
            }
            if (where.equals(mailBoxType)) {
                accountIconBadge.setVisibility(View.VISIBLE);
                accountIconBadge.setImageBitmap(bitmap);
            }
        }
    }

    // 在界面线程中刷新当前的邮箱列表
    public void refreshAfterChange(final boolean isNeedShowDialog) {
        // Does nothing once the fragment is destroyed. The refresh runs through runOnUiThreadSafe
        // on the host.
        if (mActivity == null || isDestroyed()) return;
        K9Activity k9Activity = (K9Activity) mActivity;
        // The flag tells the listener whether to show the sign-in dialog.
        k9Activity.runOnUiThreadSafe(new RefreshAfterChangeListener(this, isNeedShowDialog));
    }

    @Override
    protected boolean shouldShowBadge() {
        // Combined views show no badge.
        return !isAccountList();
    }

    //搜索tab选择视图切换
    private void selectTabFour() {

        // Highlights the business tab as search type 5. The other tabs are reset first.
        resetTabColors();
        int whiteColor = mActivity.getResources().getColor(R.color.normal_state_white);
        // searchType 5 hides ordinary results in processMessages and lets loadBusinessList show
        // every business row.
        searchType = 5;
        styleTab(extraTab, R.drawable.angle_bg_blue, whiteColor);
    }

    private void resetTabColors() {
        // Every tab gets the inactive background, including the all tab.
        int normalColor = mActivity.getResources().getColor(R.color.blue_coin_color);
        styleTab(searchTypeSender, R.drawable.angle_bg_white, normalColor);
        styleTab(recipientTab, R.drawable.angle_bg_white, normalColor);
        styleTab(searchTypeSubject, R.drawable.angle_bg_white, normalColor);
        styleTab(extraTab, R.drawable.angle_bg_white, normalColor);
        styleTab(allTab, R.drawable.angle_bg_white, normalColor);
    }

    /**
     * Index into activities for the next banner row; insertPromoItems wraps it to 0 when it is out
     * of range.
     */
    private int adClickCount = 0;

    final void updateFooterView() {
        // Nothing to update before the footer is created.
        if (footerView == null) {
            return;
        }
        FooterViewHolder holder = (FooterViewHolder) footerView.getTag();
        holder.statusText.setTextColor(mActivity.getResources().getColor(R.color.secondary_text_color));
        // Combined views never show the footer.
        if (isAccountList()) {
            footerView.setVisibility(View.GONE);
        } else {
            // Loading wins over failure. Without folder state the spinner is hidden and the text
            // left alone.
            boolean isLoading = currentFolder != null && currentFolder.loading;
            boolean isError = currentFolder != null && currentFolder.loadFailed;
            if (currentFolder == null || mAccount == null) {
                holder.progressBar.setVisibility(View.GONE);
                return;
            }
            // While loading, list mode says loading-more and search mode says searching the
            // server, each with the spinner.
            if (isLoading) {
                if (listMode != 1) {
                    holder.statusText.setText(mActivity.getResources().getString(R.string.status_loading_more));
                    holder.progressBar.setVisibility(View.VISIBLE);
                } else {
                    holder.statusText.setTextColor(mActivity.getResources().getColor(R.color.blue_coin_color));
                    holder.statusText.setText(mActivity.getResources().getString(R.string.message_server_searching_tips));
                    holder.progressBar.setVisibility(View.VISIBLE);
                }
            } else {
                if (listMode != 1) { // 其他列表或者从本地获取
                    if (!isError) {
                        // After loading in list mode: more available, no more, or load failed.
                        if (hasMoreMessages) {
                            holder.statusText.setText(mActivity.getResources().getString(R.string.load_more_messages_fmt));
                        } else {
                            //收信方式为1时，加入“收信设置”提示，并突出显示
                            if (AccountUtils.isMailAccount(mAccount) && ((MailAccount) mAccount).getReceiveMode() == 1) {
                                // When the account's receive mode is 1 the no-more text includes a
                                // settings hint colored blue. onItemClick recognises it because it
                                // contains the plain no-more text.
                                String temp = mActivity.getResources().getString(R.string.no_more_messages_by_receivingconf_fmt);
                                SpannableStringBuilder style = new SpannableStringBuilder(temp);
                                String tips = mActivity.getResources().getString(R.string.setting_icon_title);
                                // The span covers the first occurrence of the settings title
                                // inside the message text.
                                style.setSpan(new ForegroundColorSpan(mActivity.getResources().getColor(R.color.blue_coin_color)), temp.indexOf(tips), temp.indexOf(tips) + tips.length(), 33);
                                holder.statusText.setText(style);
                            } else {
                                holder.statusText.setText(mActivity.getResources().getString(R.string.no_more_messages_fmt));
                            }
                        }
                    } else {
                        // A failed load shows the failure text and no spinner.
                        holder.statusText.setText(mActivity.getResources().getString(R.string.status_loading_more_failed));
                    }
                } else {    //从服务器获取
                    // In search mode the text says whether the server search found anything.
                    holder.statusText.setTextColor(mActivity.getResources().getColor(R.color.secondary_text_color));
                    // An empty adapter means nothing was found.
                    if (messageAdapter == null || messageAdapter.getCount() == 0) {
                        holder.statusText.setText(mActivity.getResources().getString(R.string.message_server_search_none));
                    } else {
                        holder.statusText.setText(mActivity.getResources().getString(R.string.message_server_search_complete));
                    }
                }
                // 该隐藏掉就隐藏掉
                holder.progressBar.setVisibility(View.GONE);
            }

        }

    }
	View historyPanel;
	View filterPanel;
	private com.cyrovio.mailapp.view.AttachmentDialog attachmentDialog;
	private com.cyrovio.mailapp.view.AttachmentAlertDialog alertDialog;
	boolean historyVisible = false;
	boolean filterVisible = false;

	/**
	 * Restores the default search state: type 1 (all tab highlighted) with the history and filter
	 * panels hidden.
	 */
	private void resetTabs() {
		searchType = 1;
		int color = mActivity.getResources().getColor(
				R.color.blue_coin_color);
		int defaultColor = mActivity.getResources().getColor(
				R.color.normal_state_white);
		styleTab(searchTypeSender, R.drawable.angle_bg_white,
				color);

		styleTab(recipientTab, R.drawable.angle_bg_white,
				color);

		styleTab(searchTypeSubject, R.drawable.angle_bg_white,
				color);

		styleTab(extraTab, R.drawable.angle_bg_white,
				color);

		// The all tab uses the right-rounded blue background with white text.
		styleTab(allTab, R.drawable.corners_bg_blue_by_right_radius, defaultColor);

		// Clears both visibility flags that processMessages reads in search mode.
		historyPanel.setVisibility(View.GONE);
		historyVisible = false;

		filterPanel.setVisibility(View.GONE);
		filterVisible = false;
	}

	private void styleTab(TextView tabView, int resId, int color) {
		// Only background and text colour change; the tab stays clickable.
		tabView.setBackgroundResource(resId);
		tabView.setTextColor(color);
	}

	private void resetAttachment() {
		// Parses an empty URI when none is set, so loadAttachment ends up clearing the name and
		// size.
		loadAttachment(Uri
				.parse(attachmentUri != null ? attachmentUri : ""));
		if (attachmentDialog != null && attachmentDialog.isShowing()) {
			attachmentDialog.dismiss();
		}
		// The dialog shows only when a file name was resolved.
		if (mFileName == null) {
			return;
		}
		// The dialog is rebuilt so it reflects the new file name and size.
		attachmentDialog = null;
		showAttachmentDialog();

		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}
		alertDialog = null;
	}

	public void showAttachmentDialog() {
		// Built once and then reused; resetAttachment nulls it to force a rebuild.
		if (attachmentDialog == null) {
			attachmentDialog = new com.cyrovio.mailapp.view.AttachmentDialog(mActivity,
					mFileName, attachmentSize,
					R.style.bottom_translucence_dialog);
			// The callback carries the user's choice for the file back to this fragment.
			attachmentDialog.setCallback(new AttachmentDialogCallback(this));
			attachmentDialog.setOnDismissListener(new AttachmentDialogDismissListener(this));
		}
		// The same dialog instance is shown again on later calls.
		attachmentDialog.show();
	}

	public void showAlertDialog() {
		// Reused like the attachment dialog; resetAttachment clears it.
		if (alertDialog == null) {
			alertDialog = new com.cyrovio.mailapp.view.AttachmentAlertDialog(mActivity,
					mFileName, R.style.CN21AlertDialog);
			alertDialog.setCallback(new AttachmentAlertCallback(this));
		}
		alertDialog.show();
	}

	final void clearAttachment() {
		// Clears every static attachment field, then exitSelectMode hides the file button because
		// attachmentUri is now null.
		MessageListFragment.attachmentUri = null;
		MessageListFragment.mFileName = null;
		MessageListFragment.attachmentSize = 0;
		hasAttachment = false;
		// Also brings back the tab bar in list mode.
		exitSelectMode();
	}

	private void loadAttachment(Uri uri) {
		// Tries two ways to turn the URI into a local path; a failure in the first is printed and
		// the second is tried.
		String filePath = null;
		try {
			filePath = com.cn21.android.utils.UriUtils.getFilePath(mActivity, uri);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// The second lookup runs only when the first gave nothing.
			if (TextUtils.isEmpty(filePath)) {
				filePath = com.cn21.android.utils.UriUtils.getLocalFilePath(mActivity, uri);
			}

			// No path clears the name and size but leaves attachmentUri as it was.
			if (TextUtils.isEmpty(filePath)) {
				mFileName = null;
				attachmentSize = 0;
				return;
			}

			// A path that does not exist keeps the old name and size. An existing file stores its
			// name and length and rewrites the URI as a file URI.
			File file = new File(filePath);
			if (file.exists()) {
				mFileName = file.getName();
				attachmentSize = file.length();
				attachmentUri = Uri.fromFile(file).toString();
			}

			// The icon is set even when mFileName stayed null.
			com.cn21.android.utils.FileIconUtils.setFileIcon(attachmentIcon, mFileName);

		} catch (Exception e) {
			e.printStackTrace();

			mFileName = null;
			attachmentSize = 0;
		}
	}

	@Override
	protected boolean shouldRegisterOnResume() {
		// Tells the base class to register this fragment on every resume.
		return true;
	}

	private class SearchTabClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Tab-to-type mapping: all 1, sender 3, recipient 4, subject 2, business 5. Tapping
			// the current tab returns before any reload.
			int color;
			if (v == allTab) {
				if (searchType == 1) {
					return;
				}

				resetTabColors();

				color = mActivity.getResources().getColor(
						R.color.normal_state_white);
				searchType = 1;
				styleTab(allTab, R.drawable.corners_bg_blue_by_right_radius, color);

			} else if (v == searchTypeSender) {
				// The sender tab uses the left-rounded background; the middle tabs use the plain
				// one.
				if (searchType == 3) {
					return;
				}

				com.cyrovio.mailapp.analytics.AnalyticsLogger.onEvent(mActivity, "SenderSearch");

				resetTabColors();

				color = mActivity.getResources().getColor(
						R.color.normal_state_white);
				searchType = 3;
				styleTab(searchTypeSender,
						R.drawable.corners_bg_blue_by_left_radius, color);
			} else if (v == recipientTab) {
				if (searchType == 4) {
					return;
				}

				com.cyrovio.mailapp.analytics.AnalyticsLogger.onEvent(mActivity, "RecipientSearch");

				resetTabColors();

				color = mActivity.getResources().getColor(
						R.color.normal_state_white);
				searchType = 4;
				styleTab(recipientTab, R.drawable.angle_bg_blue, color);

			} else if (v == searchTypeSubject) {
				if (searchType == 2) {
					return;
				}

				com.cyrovio.mailapp.analytics.AnalyticsLogger.onEvent(mActivity, "SubjectSearch");

				resetTabColors();

				color = mActivity.getResources().getColor(
						R.color.normal_state_white);
				searchType = 2;
				styleTab(searchTypeSubject, R.drawable.angle_bg_blue, color);


			} else if (v == extraTab) {
				if (searchType == 5) {
					return;
				}

				com.cyrovio.mailapp.analytics.AnalyticsLogger.onEvent(mActivity, "SubjectSearch");
				// The business tab shares selectTabFour with the business teaser.
				selectTabFour();

			}
			// Every real tab change ends in a debounced reload.
			scheduleLoadTasks();
		}
	}

	class SearchHistoryHolder {
		private TextView keywordText;
		private View deleteButton;
	}

	class SearchHistoryAdapter extends BaseAdapter {

		private SearchHistoryAdapter() {
		}

		/**
		 * Shows at most 5 entries, e.g. 8 stored keywords give 5 rows.
		 */
		public int getCount() {
			if (searchHistory == null) {
				return 0;
			} else {
				return searchHistory.size() > 5 ? 5 : searchHistory.size();
			}
		}

		/**
		 * Returns null for positions past the end instead of throwing.
		 */
		public Object getItem(int position) {
			synchronized (searchHistory) {
				try {
					if (position < searchHistory.size()) {
						return searchHistory.get(position);
					} else {
						return null;
					}
				} catch (Exception e) {
					Log.e("k9", "getItem(" + position + "), but folder.messages.size() = "
					      + searchHistory.size(), e);
					return null;
				}
			}
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Rows are recycled; the holder is created once per view and kept in its tag.
				convertView = mInflater.inflate(R.layout.message_search_history_list_item,
				                                parent, false);
			}

			String keyword = (String) getItem(position);
			SearchHistoryHolder holder = (SearchHistoryHolder) convertView.getTag();
			if (holder == null) {
				holder = new SearchHistoryHolder();
				holder.keywordText = (TextView) convertView.findViewById(R.id.search_history_tv);
				holder.deleteButton = convertView.findViewById(R.id.search_history_delete);
				convertView.setTag(holder);
			}

			holder.keywordText.setText(keyword);
			// The delete listener is replaced on every bind so it carries the keyword now shown.
			holder.deleteButton.setOnClickListener(new SearchHistoryDeleteListener(this, keyword));
			return convertView;
		}

		public long getItemId(int position) {
			// Ids are not stable, so 0 is returned for every row.
			return 0;
		}
	}

	class AdPagerAdapter extends PagerAdapter {

		/**
		 * The adapter keeps its own copy, so later changes to the fragment's activities list do
		 * not change the pages.
		 */
		private ArrayList<ActivityInfo.ActivityData> activities = new ArrayList<ActivityInfo.ActivityData>();

		public AdPagerAdapter(ArrayList<ActivityInfo.ActivityData> data) {
			// The constructor copies the data.
			activities.addAll(data);
		}

		@Override
		public int getCount() {
			// The list is never null here, so the check only guards against later reassignment.
			return activities != null ? activities.size() : 0;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Each page is inflated fresh and added to the container; destroyItem removes it
			// again.
			View view = mInflater.inflate(R.layout.message_list_fragment_advert_viewpager_item, null, false);

			ImageView bgImg = (ImageView) view.findViewById(R.id.advert_viewpager_listitem_bg_img);
			ImageView headPortrait = (ImageView) view.findViewById(R.id.advert_viewpager_headPortrait);
			TextView title = (TextView) view.findViewById(R.id.advert_viewpager_title);
			TextView content = (TextView) view.findViewById(R.id.advert_viewpager_content);
			ImageButton close = (ImageButton) view.findViewById(R.id.advert_viewpager_close);

			// Each page shows name, content, logo and background of one activity.
			ActivityInfo.ActivityData data = activities.get(position);
			title.setText(data.name);
			content.setText(data.content);
			Glide.with(mActivity)
			.load(data.logoUrl)
			.cK(R.drawable.icon_marketing)
			.into(headPortrait);
			Glide.with(mActivity)
			.load(data.bgUrl).into(bgImg);
			// A tap on the page and a tap on its close button have separate listeners.
			view.setOnClickListener(new AdPageClickListener(this, data));

			close.setOnClickListener(new AdPageCloseListener(this));

			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are their own keys, matching what instantiateItem returns.
			return view == object;
		}
	}

	class CheckHolder implements CompoundButton.OnCheckedChangeListener {
		/**
		 * Row view cache for MessageAdapter.getView and checkbox listener for the same row.
		 * position is -1 until bindItemView binds a real message.
		 */
		private ViewPager adPager;
		public TextView subjectText;
		public TextView senderText;
		public TextView countText;
		public TextView previewText;
		public TextView timeText;
		public TextView dateText;
		public View avatarView;
		public ImageView avatarImage;
		public ImageView attachmentMark;

		public ImageView starImage;
		public ImageView flagImage;
		public View selectView;
		public CheckBox selectCheck;
		public CheckBox starCheck;
		public TextView folderText;
		public TextView sizeText;
		public ImageView priorityImage;
		public TextView recipientText;

		public View actionView;
		public ImageView actionIcon;
		public TextView actionText;
		public View swipeBackView;
		public LinearLayout contentLayout;
		public View rootView;
		public View labelView;
		public TextView labelText;

		public ImageView moreImage;
		public ImageButton moreButton;

		public int position = -1;

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// A row that is not bound to a message ignores checkbox changes.
			if (position == -1) {
				return;
			}

			MessageItem item = (MessageItem) messageAdapter.getItem(position);
			// An item already in the requested state is ignored. This filters the echo when
			// setChecked runs during binding and avoids counting a row twice.
			boolean selectionChanged = item.isSelected() != isChecked;
			if (!selectionChanged) {
				return;
			}

			// Counts up on check and down on uncheck, never below zero.
			if (isChecked) {
				selectedCount++;
			} else {
				if (selectedCount > 0) {
					selectedCount--;
				}
			}

			// Stores the state on the item, then redraws the checkbox and background of this row.
			item.setSelectedIfChanged(isChecked);
			buttonView.setChecked(isChecked);
			if (isChecked) {
				rootView.setBackgroundResource(R.drawable.folder_list_selected);
			} else {
				rootView.setBackgroundColor(Color.parseColor("#00ffffff"));
			}
			// A non-zero selection re-registers the selection callback, and callback one is
			// registered on every change.
			if (selectedCount > 0) {
				registerCallbackThree();
			}
			registerCallbackOne();
		}
	}

	/**
	 * Backs the list. allMails holds every loaded MessageInfo and is shared with new
	 * FolderGroupItem rows, items holds the rows shown, and mailList holds messages of the special
	 * folder summarised by the marked row. Its private listMode (1 plain, 2 grouped) shadows the
	 * fragment's field, so inside this class listMode means that field.
	 */
	class MessageAdapter extends BaseAdapter {

		/**
		 * Synchronized wrapper, but callers still lock it explicitly while iterating.
		 */
		final List<MessageInfo> allMails = Collections
				.synchronizedList(new ArrayList<MessageInfo>());

		/**
		 * Guarded by synchronized (items) in most readers and writers.
		 */
		ArrayList<MessageItem> items = new ArrayList<MessageItem>();

		/** 存放所有此类型邮件的集合 */
		private ArrayList<MessageInfo> mailList = new ArrayList<MessageInfo>();

		// 1 = plain list, 2 = grouped items
		private int listMode = 1;

		/**
		 * Listener the controller feeds with this list's mail events.
		 */
		final com.cyrovio.mailapp.controller.MailListener mailListener = new MessageAdapterMailListener(this);

		@Override
		public boolean isEmpty() {
			// Empty means no loaded mail at all, even if ad rows exist.
			synchronized (allMails) {
				return allMails.isEmpty();
			}
		}

		public void setNormalMode() {
			// Switching clears items and allMails, so the caller must reload the list afterwards.
			if (isGroupedMode()) {
				synchronized (this) {
					clearItems();
					listMode = 1;
				}
			}
		}

		public void setGroupedMode() {
			// Same clearing rule as setNormalMode.
			if (!isGroupedMode()) {
				synchronized (this) {
					clearItems();
					listMode = 2;
				}
			}
		}

		public boolean isGroupedMode() {
			// Locked so mode checks and switches are not interleaved.
			synchronized (this) {
				return 2 == listMode;
			}
		}

		public void collectAllItems(List<MessageItem> list) {
			// Snapshot taken under the items lock.
			synchronized (items) {
				list.addAll(items);
			}
		}

		public void collectSelectedItems(List<MessageItem> list) {
			// Selected rows are collected in display order.
			synchronized (items) {
				for (MessageItem item : items) {
					if (item.isSelected()) {
						list.add(item);
					}
				}
			}
		}

		public void collectByUid(List<MessageItem> list, String uid) {
			// Stops at the first row with this uid.
			synchronized (items) {
				for (MessageItem item : items) {
					if (item.getUid().equals(uid)) {
						list.add(item);
						break;
					}
				}
			}
		}

		public int countUnreadInList() {
			// Counts unread entries in mailList only, for the marked summary row.
			synchronized (mailList) {
				int unread = 0;
				for (MessageInfo m : mailList) {
					synchronized (m) {
						if (!m.read) {
							unread++;
						}
					}
				}
				return unread;
			}
		}

		public int countUnread() {
			// Same count over every loaded message.
			synchronized (allMails) {
				int unread = 0;
				for (MessageInfo m : allMails) {
					synchronized (m) {
						if (!m.read) {
							unread++;
						}
					}
				}
				return unread;
			}
		}

		public int selectAll(boolean selected) {
			// Ads, business rows and the marked row are skipped. Returns how many rows actually
			// changed.
			synchronized (items) {
				int changed = 0;
				for (MessageItem item : items) {
					// Rows of both ad classes never become selected.
					if (!(item instanceof AdItem || item instanceof AdItem2)) {
						if (item.isMarked()) {
							continue;
						}
						changed += item.setSelectedIfChanged(selected) ? 1 : 0;
					}
				}
				return changed;
			}
		}

		/**
		 * Counts with the same exclusions as selectAll, so the two agree.
		 */
		public int countSelected() {
			synchronized (items) {
				int selected = 0;
				for (MessageItem item : items) {
					if (!(item instanceof AdItem || item instanceof AdItem2)) {
						if (item.isMarked()) {
							continue;
						}
						selected += item.isSelected() ? 1 : 0;
					}
				}
				return selected;
			}
		}

		public void clearItems() {
			// Empties both lists, each under its own lock.
			synchronized (items) {
				items.clear();
			}
			synchronized (allMails) {
				allMails.clear();
			}
		}

		public void markAllRead() {
			// Sets markedRead, not read. ListLocalMessageTask calls this before every local load.
			synchronized (allMails) {
				for (MessageInfo m : allMails) {
					synchronized (m) {
						// Each message is locked individually while its flag is written.
						m.markedRead = true;
					}
				}
			}
		}

		public void submitItems(List<MessageItem> toRemove) {
			// Grouped rows expand to all their messages, like batchAction, before removal.
			if (!toRemove.isEmpty()) {
				ArrayList<MessageInfo> toRemoveInfo = new ArrayList<MessageInfo>(toRemove.size());
				for (MessageItem item : toRemove) {
					// A group of one removes only its raw message.
					if (isGroupedMode()) {
						FolderGroupItem foldItem = (FolderGroupItem) item;
						if (foldItem.getCount() == 1) {
							toRemoveInfo.add(item.getRawMessage());
						} else {
							foldItem.addMessagesTo(toRemoveInfo);
						}
					} else {
						toRemoveInfo.add(item.getRawMessage());
					}
				}
				// removeMessages does the actual removal and posts the view update.
				removeMessages(toRemoveInfo);
			}
		}

		public void insertPromoItems() {
			// Ads to insert are collected under the lock and posted after it is released.
			List<MessageItem> list = new ArrayList<MessageItem>();
			synchronized (items) {
				// An empty list gets no promotional rows.
				if (items.size() == 0) {
					return;
				}

				// The bill ad takes priority. A banner activity is added only when there are no
				// bill activities.
				if (billActivities != null && billActivities.size() > 0) {
					boolean has = false;
					for (MessageItem item : items) {
						if (item instanceof AdItem2) {
							AdItem2 ad = (AdItem2) item;
							if ("billList".equals(ad.placeName)) {
								has = true;
								break;
							}
						}
					}

					// Adds the bill row once, using the first bill activity.
					if (!has) {
						MessageInfo placindMsg = new MessageInfo();
						placindMsg.uid = "" + System.currentTimeMillis();
						placindMsg.date = new Date();
						AdItem2 billAd = new AdItem2(placindMsg, billActivities.get(0));
						billAd.setPlaceName("billList");
						billAd.setDisplayOrder(1);
						list.add(billAd);
					}

				} else if (activities != null && activities.size() > 0) {

					// Picks the activity at adClickCount. With 3 activities and adClickCount 3, it
					// first wraps to 0.
					synchronized (items) {
						boolean has = false;
						for (MessageItem item : items) {
							if (item instanceof AdItem2) {
								AdItem2 ad = (AdItem2) item;
								if ("activityList".equals(ad.placeName)) {
									has = true;
									break;
								}
							}
						}
						// Wraps the click counter before it is used as an index.
						if (adClickCount >= activities.size()) {
							adClickCount = 0;
						}

						// At most one banner row exists at a time.
						if (!has) {
							MessageInfo placindMsg = new MessageInfo();
							placindMsg.uid = "" + System.currentTimeMillis();
							placindMsg.date = new Date();
							AdItem2 activityAd = new AdItem2(placindMsg, activities.get(adClickCount));
							activityAd.setPlaceName("activityList");
							// The banner takes the display order loaded with the activities.
							activityAd.setDisplayOrder(activityDisplayType);
							list.add(activityAd);
						}
					}
				}
			}

			// Inserted through the same update path as message rows.
			if (list.size() > 0) {
				listOperator.notifyMessagesUpdated(list);
			}
		}

		public void releaseActivities() {
			MessageItem item = null;
			// Finds the banner row so it can be passed to notifyMessageUpdated.
			for (MessageItem messageItem : items) {
				if (messageItem instanceof AdItem2) {
					AdItem2 ad = (AdItem2) messageItem;
					if ("activityList".equals(ad.placeName)) {
						item = messageItem;
						break;
					}
				}
			}

			// Only a banner row that exists is passed on.
			if (item != null) {
				listOperator.notifyMessageUpdated(item);
			}

			// Each remaining activity is reported with the account's name and token.
			for (ActivityInfo.ActivityData act : activities) {
				com.cn21.android.sharabletask.TaskReporter.report("MarketingActivity", act.id,
						com.cn21.android.utils.AccountUtils.getAccountName(mAccount), mAccount.getAccountToken());
			}

			// Stops the banner loop.
			if (bannerScroller != null) {
				bannerScroller.stopTimer();
				bannerScroller = null;
			}

			// The list is emptied and the field set to null, which stops AutoScrollRunnable and
			// getView from showing the banner again.
			activities.clear();

			activities = null;
		}

		public void handlePromoClick(AdItem2 ad, boolean needInsert) {
			// The clicked row goes through notifyMessageUpdated first.
			listOperator.notifyMessageUpdated(ad);

			// A bill click stores the time in the app-wide field and in preferences, then drops
			// the bill list so the banner can appear next.
			if ("billList".equals(ad.placeName)) {
				Mail189App.billShownTime = System.currentTimeMillis();
				com.fsck.k9.Preferences.getPreferences(mActivity).getPreferences().edit()
						.putLong("showBillTime", Mail189App.billShownTime).commit();
				billActivities.clear();
				billActivities = null;
			} else if (needInsert) {
				// needInsert removes the clicked activity by id after reporting it, stopping at
				// the first match.
				ActivityInfo.ActivityData activityData = ad.getActivityData();
				for (ActivityInfo.ActivityData act : activities) {
					if (activityData.id == act.id) {
						com.cn21.android.sharabletask.TaskReporter.report("MarketingActivity", act.id,
								com.cn21.android.utils.AccountUtils.getAccountName(mAccount), mAccount.getAccountToken());
						activities.remove(act);
						break;
					}
				}
			}
			// Re-inserts whichever promotion should show now.
			insertPromoItems();
		}

		/** 添加广告 */
		public void addAdItems() {
			// Nothing to place without stream ads.
			if (activityList == null || activityList.size() == 0) {
				return;
			}
			List<MessageItem> toAdd = new ArrayList<MessageItem>();

			synchronized (items) {
				// Up to two stream ads. Each is skipped when a row with the same ad id is already
				// present, or when the list is too short for its slot.
				ActivityInfo.ActivityData data = activityList.get(0);
				boolean exist = false;
				for (MessageItem itm : items) {
					if (itm instanceof AdItem2) {
						if (((AdItem2) itm).getId() == data.id) {
							exist = true;
							break;
						}
					}
				}
				// The first ad is anchored on the row at index sortId and dated 1 ms before it, so
				// newest-first sorting puts it right after that row. E.g. sortId 3 and row 3 at
				// time T give an ad at T-1.
				if (!exist && items.size() > data.sortId) {
					MessageInfo msg = new MessageInfo();
					msg.uid = "" + System.currentTimeMillis();
					// This first date is overwritten two lines later with the anchor time minus 1
					// ms.
					msg.date = items.get(data.sortId)
							.getDate();
					long time = items.get(data.sortId).getDate()
							.getTime();
					// The 1 ms offset is what places the ad after the anchor instead of before it.
					msg.date = new Date(time - 1);
					AdItem2 adi = new AdItem2(msg, data);
					adi.setPlaceName("messageStreamAds");
					adi.setPosition(1);
					toAdd.add(adi);
				}

				// 假如有2个通栏广告
				if (activityList.size() > 1) {
					// The second ad anchors one slot further (sortId + 1), to allow for the row
					// the first ad adds.
					ActivityInfo.ActivityData aData = activityList.get(1);
					exist = false;
					for (MessageItem itm : items) {
						if (itm instanceof AdItem2) {
							if (((AdItem2) itm).getId() == aData.id) {
								exist = true;
								break;
							}
						}
					}
					int sId = aData.sortId + 1;
					// Also skipped when already present or when the list is too short.
					if (!exist && items.size() > sId) {
						MessageInfo msg = new MessageInfo();
						msg.uid = "" + System.currentTimeMillis();
						msg.date = items.get(sId).getDate();
						long time = items.get(sId).getDate().getTime();
						msg.date = new Date(time - 1);
						AdItem2 adi = new AdItem2(msg, aData);
						adi.setPlaceName("messageStreamAds");
						adi.setPosition(1);
						toAdd.add(adi);
					}
				}
			}

			// All new ads are posted together through the update path.
			if (toAdd.size() > 0) {
				listOperator.notifyMessagesUpdated(toAdd);
			}
		}

		/** 删除单个通栏广告 */
		public void removeAdItem(AdItem2 item) {
			// The row goes through notifyMessageUpdated, then the dismissal is recorded.
			listOperator.notifyMessageUpdated(item);
			ActivityInfo.ActivityData aData = item.getActivityData();

			// Removes the ad from activityList so addAdItems does not put it back; stops at the
			// first match.
			for (ActivityInfo.ActivityData d : activityList) {
				if (aData.id == d.id) {
					com.cn21.android.sharabletask.EventRecorder.record(
							"MarketingActivity", d.id, false, "");
					activityList.remove(d);
					break;
				}
			}
		}

		/** 删除所有的通栏广告 */
		public void removeAdItems() {
			// Collects every AdItem2 row (banner, bill and stream ads) and removes them through
			// the callback.
			List<MessageItem> items2 = new ArrayList<MessageItem>();

			synchronized (items) {
				Iterator<MessageItem> iterator = items.iterator();
				while (iterator.hasNext()) {
					MessageItem item = iterator.next();
					if (item instanceof AdItem2) {
						items2.add(item);
					}
				}
			}

			// Removal happens on the UI thread through ListUiCallback.
			listOperator.notifyMessagesRemoved(items2);
		}

		public void removeMoreItems() {
			// Same as removeAdItems but for business rows (AdItem).
			List<MessageItem> items2 = new ArrayList<MessageItem>();

			synchronized (items) {
				Iterator<MessageItem> iterator = items.iterator();
				while (iterator.hasNext()) {
					MessageItem item = iterator.next();
					if (item instanceof AdItem) {
						items2.add(item);
					}
				}
			}

			listOperator.notifyMessagesRemoved(items2);
		}

		/** 收集当前列表中可供选择的邮件 */
		public void collectSelectableMessages() {
			// Keeps read, unmarked message rows only and hands them to a callback on the host.
			List<MessageItem> items2 = new ArrayList<MessageItem>();
			synchronized (items) {
				if (items.size() > 0) {
					for (MessageItem item : items) {
						if (item instanceof AdItem
								|| item instanceof AdItem2) {
							// 过滤广告项
							continue;
						}
						// Unread and marked rows are excluded.
						if (item.isMarked() || !item.isRead()) {
							continue;
						}
						items2.add(item);
					}
				}
			}

			((K9Activity) mActivity).runForFragment(MessageListFragment.this,
					new SelectMessagesCallback(MessageAdapter.this,
							items2));
		}

		public void collectEditableMessages() {
			// Keeps unstarred, unmarked message rows.
			List<MessageItem> items2 = new ArrayList<MessageItem>();
			synchronized (items) {
				if (items.size() > 0) {
					for (MessageItem item : items) {

						if (item instanceof AdItem
								|| item instanceof AdItem2) {
							continue;
						}
						if (item.isMarked() || item.isStarred()) {
							continue;
						}
						items2.add(item);
					}
				}
			}

			((K9Activity) mActivity).runForFragment(MessageListFragment.this,
					new SelectEditableMessagesCallback(
							MessageAdapter.this, items2));
		}

		/**
		 * 添加多个邮件业务对象
		 */
		public void addMessages(Account account,
				List<MessageInfo> infos) {
			// Messages without an account are dropped.
			if (account == null) {
				return;
			}
			Log.d("merged_test", account.getEmail() + "  addMessages infos size : " +infos.size() + " isInMergeMode() : " + isGroupedMode()
					+ " thread id : " + Thread.currentThread().getId());

			// Every incoming message joins allMails first, which grouped rows later search.
			synchronized (allMails) {
				allMails.addAll(infos);
			}

			ArrayList<MessageItem> messageItems = new ArrayList<MessageItem>();
			// Grouped mode starts from a copy of the current rows, so incoming messages can merge
			// into existing groups and into groups created earlier in this same batch.
			if (isGroupedMode()) {
				messageItems.addAll(items);
			}

			// Each incoming message either joins a group or becomes a new row.
			for (MessageInfo info : infos) {
				if (isGroupedMode()) {
					boolean insertResult = false;

					// Only real, unmarked message rows can absorb a message.
					for (MessageItem item : messageItems) {
						if (item instanceof AdItem
								|| item instanceof AdItem2) {
							continue;
						}

						if (item.isMarked()) {
							continue;
						}

						// The first matching group wins.
						if (isSameMessage(item, info)) {
							// A newer message becomes the group's visible message. E.g. a group
							// showing Monday gets Tuesday's message; a Sunday message only raises
							// the count.
							if (item.getDate().before(info.date)) {
								FolderGroupItem gItem = (FolderGroupItem) item;
								gItem.addMessage(info, 1);

								// 当前处于邮件标记的Action状态中，标记所有待添加的邮件为选中
								if (actionPending) {
									// After select-all, newly arriving messages join the
									// selection.
									item.setSelectedIfChanged(true);
									selectedCount++;
								}
							} else {
								FolderGroupItem gItem = (FolderGroupItem) item;
								// Older messages only raise the count.
								gItem.addCount(1);
							}
							insertResult = true;

							break;
						}
					}

					// No matching group, so a new group is created over the shared allMails list.
					if (!insertResult) {

						// The new group holds this message with a count of 1.
						FolderGroupItem gItem = new FolderGroupItem(allMails);
						gItem.addMessage(info, 1);

						// 当前处于邮件标记的Action状态中，标记所有待添加的邮件为选中
						if (actionPending) {
							gItem.setSelectedIfChanged(true);
							selectedCount++;
						}

						messageItems.add(gItem);
					}
				} else {

					// Plain mode makes one row per message tagged with its account UUID, which
					// countAccountMessages uses.
					AccountMessageItem item = new AccountMessageItem(
							account.getUuid(), info);
					messageItems.add(item);
					// 当前处于消息选择的Action状态中
					if (actionPending) {
						item.setSelectedIfChanged(true);
						selectedCount++;
					}
				}
			}

			// 分组模式下，单独做处理
			if (isGroupedMode()) {
				// Grouped mode posts the full snapshot (old and new rows) through
				// notifyMessagesAdded. Plain mode posts only the new rows as updates.
				listOperator.notifyMessagesAdded(messageItems);
			} else {
				listOperator.notifyMessagesUpdated(messageItems);
			}
		}

		/**
		 * 删除多个邮件对象
		 */
		public void removeMessages(List<MessageInfo> infos) {
			// Finds the row for each removed message, then removes the messages from allMails and
			// posts the row removals.
			ArrayList<MessageItem> rItems = new ArrayList<MessageItem>();
			for (MessageInfo info : infos) {
				// The items lock is taken once per message.
				synchronized (items) {
					Iterator<MessageItem> iterator = items
							.iterator();
					while (iterator.hasNext()) {
						MessageItem item = iterator.next();
						if (item instanceof AdItem
								|| item instanceof AdItem2) {
							continue;
						}

						Log.d("merged_test", "removeInfos isMessageCompareMerged");
						// In grouped mode, a message that belongs to a group but is not its
						// visible message only lowers the group's count, and the scan goes on.
						if (isGroupedMode()) {
							if (isSameMessage(item, info)) {
								if (item.getRawMessage() != info) {
									if (item instanceof FolderGroupItem) {
										((FolderGroupItem) item).decrementCount();
									}
									// The group row stays; only its count changed.
									continue;
								}

								// The group's visible message removes the whole row.
								rItems.add(item);
							} else {
								// Rows that are not the same group must hold this exact message
								// object.
								if (item.getRawMessage() != info) {
									continue;
								}
								// Keeps selectedCount in step and never below zero.
								if (info.selected
										&& selectedCount > 0) {
									selectedCount--;
								}
								rItems.add(item);
							}

							// The scan stops at the first row removed.
							break;
						} else {
							// Plain mode matches by object identity only.
							if (item.getRawMessage() == info) {
								if (info.selected
										&& selectedCount > 0) {
									selectedCount--;
								}
								rItems.add(item);

								break;
							}
						}
					}
				}
			}

			// allMails is updated after the rows are found.
			synchronized (allMails) {
				allMails.removeAll(infos);
			}

			// The removals are applied on the UI thread.
			mActivity.runOnUiThread(new RemoveMessagesRunnable(MessageAdapter.this,
					rItems));
		}

		// current items count
		@Override
		public int getCount() {
			// Counts every row, including ads and the marked row.
			synchronized (items) {
				return items.size();
			}
		}

		/** 获取当前非广告的邮件项数 */
		public int countMessages() {
			// Excludes ad rows and the marked row; used to tell whether everything is selected.
			int count = 0;
			synchronized (items) {
				// 计算当前的邮件数量，不要包含广告和选择标记
				Iterator<MessageItem> iterator = items
						.iterator();
				while (iterator.hasNext()) {
					MessageItem item = iterator.next();
					if (item instanceof AdItem
							|| item instanceof AdItem2) {
						continue;
					}

					if (item.isMarked()) {
						continue;
					}

					count++;
				}
			}

			return count;
		}

		/**
		 * Number of loaded messages, not rows. synchronizeMailboxFinished compares it with the
		 * server total.
		 */
		public int getLoadedInfoCount() {
			int count = 0;

			synchronized (allMails) {
				count = allMails.size();

				// The size is never negative, so this only forces 0.
				if (count <= 0) {
					count = 0;
				}
			}

			return count;
		}

		/**
		 * 统计当前邮件列表中指定的账号邮件总数
		 * 
		 * @param uuid
		 *            The account uuid to count
		 */
		public int countAccountMessages(String uuid) {
			// A null UUID counts 0.
			int count = 0;
			if (uuid == null) {
				return 0;
			}

			synchronized (items) {
				if (items.isEmpty()) {
					return 0;
				}

				Iterator<MessageItem> iterator = items
						.iterator();
				while (iterator.hasNext()) {
					MessageItem item = iterator.next();
					// Stops at the first grouped row, because grouped rows carry no account. Only
					// plain AccountMessageItem rows count.
					if (item instanceof FolderGroupItem) {
						// Not need to continue all items
						break;
					} else if (item instanceof AccountMessageItem) {
						String _uuid = ((AccountMessageItem) item)
								.getAccountUuid();

						if (uuid.equals(_uuid)) {
							count++;
						}
					}
				}
			}

			return count;
		}

		@Override
		public long getItemId(int position) {
			// Uses the message's database id, or -1 when there is no row or the lookup fails.
			try {
				MessageItem item = (MessageItem) getItem(position);
				if (item != null) {
					return item.getRawMessage().mId;
				}
			} catch (Exception e) {
				Log.i("k9", "getItemId(" + position + ") ", e);
			}
			return -1;
		}

		@Override
		public Object getItem(int position) {
			synchronized (items) {
				// Returns null instead of throwing for positions past the end.
				try {
					if (position >= items.size()) {
						return null;
					}
					return items.get(position);

				} catch (Exception e) {
					Log.e("k9", "getItem(" + position
							+ "), but folder.messages.size() = " + items.size(), e);
					return null;
				}
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// May be null; the fallback at the end handles a row without a message.
			MessageItem item = (MessageItem) getItem(position);

			View view;
			// Recycled views keep their holder tag, so the lookups below run once per view.
			if (convertView != null) {
				view = convertView;
			} else {
				view = mInflater.inflate(
						R.layout.message_list_fragment_item, parent, false);
			}

			// The holder is reused with the recycled view.
			CheckHolder holder = (CheckHolder) view.getTag();

			if (holder == null) {
				holder = new CheckHolder();
				holder.rootView = view.findViewById(R.id.mailListItem);
				holder.swipeBackView = view
						.findViewById(R.id.mail_read_flag);
				holder.contentLayout = (LinearLayout) view
						.findViewById(R.id.social_mail_flag);
				// Fields and view ids are paired as written; for example senderText holds
				// R.id.subject and subjectText holds R.id.preview, and the binding code below
				// relies on these pairs.
				holder.senderText = (TextView) view
						.findViewById(R.id.subject);
				holder.dateText = (TextView) view.findViewById(R.id.from);
				holder.previewText = (TextView) view
						.findViewById(R.id.date);
				holder.subjectText = (TextView) view
						.findViewById(R.id.preview);
				holder.starCheck = (CheckBox) view
						.findViewById(R.id.selected_checkbox);
				holder.starImage = (ImageView) view
						.findViewById(R.id.mail_star_flag);
				holder.countText = (TextView) view
						.findViewById(R.id.message_merge_count);
				holder.actionIcon = (ImageView) view
						.findViewById(R.id.business_flag);
				holder.flagImage = (ImageView) view
						.findViewById(R.id.mail_attachment);
				holder.avatarView = view.findViewById(R.id.mailBoxIconBG);
				holder.avatarImage = (ImageView) view
						.findViewById(R.id.mailBoxIcon);
				holder.attachmentMark = (ImageView) view
						.findViewById(R.id.mailBoxIconBadge);

				holder.actionView = view
						.findViewById(R.id.advert_layout_view);
				holder.actionText = (TextView) view
						.findViewById(R.id.advert_unread_tv);

				// 通栏广告
				holder.labelView = view
						.findViewById(R.id.advert_listitem);
				holder.selectView = view.findViewById(R.id.adver_ad_ll);
				holder.selectCheck = (CheckBox) view
						.findViewById(R.id.advert_checkbox);
				holder.priorityImage = (ImageView) view
						.findViewById(R.id.advert_listitem_bg_img);
				holder.timeText = (TextView) view
						.findViewById(R.id.advert_title);
				holder.sizeText = (TextView) view
						.findViewById(R.id.advert_content);
				holder.moreImage = (ImageView) view
						.findViewById(R.id.advert_headPortrait);
				holder.folderText = (TextView) view
						.findViewById(R.id.advert_tip);
				holder.recipientText = (TextView) view
						.findViewById(R.id.advert_tip2);
				holder.moreButton = (ImageButton) view
						.findViewById(R.id.advert_close);
				holder.adPager = (ViewPager) view
						.findViewById(R.id.adver_ad_viewpager);
				holder.labelText = (TextView) view
						.findViewById(R.id.business_vo_tv);

				// The holder is saved on the view for later binds.
				view.setTag(holder);
			}

			// Ad rows hide the message layout and return early. Every other row type must re-show
			// what the ad row hid.
			if (item instanceof AdItem2) {
				final AdItem2 fItem = (AdItem2) item;
				holder.rootView.setVisibility(View.GONE);

				// Inside the adapter, listMode is the adapter's field, so this hides ads in
				// plain-list mode (1) as well as while selecting.
				holder.labelView.setVisibility((selectionMode || listMode == 1) ? View.GONE
						: View.VISIBLE);
				holder.priorityImage.setVisibility(View.VISIBLE);

				// Only the banner row at position 0 gets the pager. Every bind creates a new pager
				// adapter and restarts the scroll loop, stopping the previous one so only one loop
				// runs.
				if ("activityList".equals(fItem.placeName)
						&& fItem.position == 0) {
					if (activities != null && activities.size() > 0) {
						holder.selectView.setVisibility(View.GONE);
						holder.adPager.setVisibility(View.VISIBLE);

						// Built over the current activities list.
						adPagerAdapter = new AdPagerAdapter(activities);
						holder.adPager.setAdapter(adPagerAdapter);
						// Stops the old loop before replacing it.
						if (bannerScroller != null) {
							bannerScroller.stopTimer();
							bannerScroller = null;

						}
						// The first flip happens 3 seconds after binding.
						bannerScroller = new AutoScrollRunnable(
								holder.adPager);
						holder.adPager.postDelayed(
								bannerScroller,
								3000);

					} else {
						holder.labelView.setVisibility(View.GONE);
					}
				} else {
					holder.selectView.setVisibility(View.VISIBLE);
					holder.adPager.setVisibility(View.GONE);
				}

				// Null title or content becomes an empty string.
				String s1 = fItem.getTitle() != null ? fItem.getTitle() : "";
				String s2 = fItem.getContent() != null ? fItem.getContent() : "";
				holder.timeText.setText(s1);
				holder.sizeText.setText(s2);
				// The tip shows at most its first 2 characters; a missing tip shows the default ad
				// label.
				String address = fItem.getTipText();
				if (TextUtils.isEmpty(address)) {
					holder.folderText.setText("广告");
					holder.recipientText.setText("广告");
				} else {
					if (address.length() > 2) {
						address = address.substring(0, 2);
					}
					holder.folderText.setText(address);
					holder.recipientText.setText(address);
				}
				// The bill row uses a fixed picture and hides both tip labels.
				if ("billList".equals(fItem.placeName)) {
					holder.moreImage.setImageResource(R.drawable.bill);
					holder.folderText.setVisibility(View.GONE);
					holder.recipientText.setVisibility(View.GONE);
				} else {
					// No-avatar mode swaps the logo and its tip for the second tip label.
					holder.moreImage.setVisibility(Mail189App.noAvatarMode ? View.GONE
							: View.VISIBLE);
					holder.folderText.setVisibility(Mail189App.noAvatarMode ? View.GONE
							: View.VISIBLE);
					holder.recipientText.setVisibility(Mail189App.noAvatarMode ? View.VISIBLE
							: View.GONE);
					// The logo shows a placeholder until loaded; the background image loads into
					// priorityImage.
					String ico = fItem.getHeadIconUrl();
					Glide.with(mActivity).load(ico)
							.placeholder(R.drawable.icon_marketing)
							.into(holder.moreImage);
					Glide.with(mActivity).load(fItem.getImageUrl())
							.into(holder.priorityImage);
				}
				// The close button removes this ad, which also drops it from activityList.
				holder.moreButton
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								removeAdItem(fItem);
							}
						});

				// Ad rows end here.
				return view;
			} else {
				// Non-ad rows hide the ad views a recycled ad row may have left visible.
				holder.labelView.setVisibility(View.GONE);
				holder.adPager.setVisibility(View.GONE);
			}
			// Restores the row and date visibility an ad or marked row may have changed.
			holder.rootView.setVisibility(View.VISIBLE);
			holder.dateText.setVisibility(View.VISIBLE);

			// The marked row summarises mailList: its newest subject and preview, its date, an
			// unread count and the total.
			if (item.isMarked() && mailList.size() > 0) {
				MessageInfo mInfo = item.getRawMessage();
				// Uses the adapter's listMode, so the row hides in plain-list mode and while
				// selecting.
				holder.rootView
						.setVisibility((selectionMode || listMode == 1) ? View.GONE
								: View.VISIBLE);
				holder.rootView
						.setBackgroundResource(R.color.transparent);
				holder.avatarImage.setVisibility(View.VISIBLE);
				holder.avatarImage
						.setImageResource(R.drawable.business_icon_advert);
				holder.dateText.setVisibility(View.INVISIBLE);

				holder.actionView.setVisibility(View.VISIBLE);

				// Shows "N个新会话" only when mailList has unread entries.
				if (countUnreadInList() > 0) {
					holder.actionText.setVisibility(View.VISIBLE);
					holder.actionText.setText(countUnreadInList() + "个新会话");
				} else {
					holder.actionText.setVisibility(View.GONE);
				}

				// The marked row's fields come from its own raw message.
				holder.previewText.setText(mInfo.getDateString());

				holder.senderText.setText(mInfo.subject);

				holder.subjectText.setText(mInfo.preview);

				holder.countText.setVisibility(View.VISIBLE);
				holder.contentLayout.setVisibility(View.GONE);
				holder.swipeBackView.setVisibility(View.GONE);
				holder.starImage.setVisibility(View.GONE);
				// Totals above 99 read "99+", e.g. 150 shows "99+".
				String countShow = mailList.size() > 99 ? "99+" : String
						.valueOf(mailList.size());
				holder.countText.setText(countShow);
				holder.flagImage.setVisibility(View.GONE);
				return view;
			} else {
				holder.actionView.setVisibility(View.INVISIBLE);
			}

			// Business rows show their text and avatar and hide message-only views.
			if (item instanceof AdItem) {
				final AdItem fItem = (AdItem) item;
				holder.rootView
						.setBackgroundResource(R.color.transparent);
				holder.labelText.setVisibility(View.VISIBLE);
				holder.actionIcon.setVisibility(View.VISIBLE);
				holder.starCheck.setVisibility(View.GONE);
				holder.starImage.setVisibility(View.GONE);
				holder.swipeBackView.setVisibility(View.GONE);
				holder.subjectText.setVisibility(View.GONE);
				holder.flagImage.setVisibility(View.GONE);
				holder.countText.setVisibility(View.GONE);
				// The all tab labels the teaser "更多"; the business tab shows no label.
				if (searchType == 1) {
					holder.previewText.setVisibility(View.VISIBLE);
					holder.previewText.setText("更多");
				} else {
					holder.previewText.setVisibility(View.GONE);
				}
				// The business text and the recommend value are highlighted with the keyword.
				setHighlightedText(holder.dateText, fItem.adSubtitle,
						searchKeyword);
				setHighlightedText(holder.senderText, fItem.adLinkUrl,
						searchKeyword);
				// The avatar is loaded by the email held in adImageUrl.
				if (!Mail189App.noAvatarMode) {
					holder.avatarImage
							.setVisibility(View.VISIBLE);
					// The tag must be set before loadContactPhoto reads it.
					holder.avatarImage.setTag(fItem.adImageUrl);
					// Kick off a request for the sender's avatar.
					loadContactPhoto(holder.avatarImage, new Address(
							fItem.adImageUrl, fItem.adSubtitle));
					// The badge is hidden for business rows.
					holder.attachmentMark.setVisibility(View.GONE);
				} else {
					holder.avatarImage.setVisibility(View.GONE);
				}
				return view;
			}

			// Restores the views a business row hid.
			holder.previewText.setVisibility(View.VISIBLE);
			holder.subjectText.setVisibility(View.VISIBLE);
			holder.labelText.setVisibility(View.GONE);
			// Rows with a message are bound in bindItemView; others show placeholders.
			if (item != null && item.getRawMessage() != null) {
				bindItemView(position, view, parent, holder, item);
			} else {
				holder.senderText
						.setText(mActivity.getResources().getString(
								R.string.general_no_subject));
				holder.senderText.setTypeface(null, Typeface.NORMAL);

				// Uses the no-sender text, set in plain style.
				String noSender = getString(R.string.general_no_sender);
				if (holder.subjectText != null) {
					holder.subjectText.setText(noSender,
							TextView.BufferType.SPANNABLE);
					((Spannable) holder.subjectText.getText())
							.setSpan(new StyleSpan(Typeface.NORMAL), 0,
									noSender.length(),
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				} else {
					holder.dateText.setText(noSender);
					holder.dateText.setTypeface(null, Typeface.NORMAL);
					holder.dateText.setCompoundDrawablesWithIntrinsicBounds(
							null, null, null, null);
				}

				holder.previewText.setText(mActivity.getResources()
						.getString(R.string.general_no_date));
				// The row is marked unbound so checkbox changes are ignored.
				holder.position = -1;
				holder.starCheck.setChecked(false);
			}
			return view;
		}
        /**
         * Binds one message row. The local names follow the fields they read: mailTo holds the
         * subject, subject holds the preview, and isStarred holds the selection flag.
         */
        private void bindItemView(int position, View view, ViewGroup parent, CheckHolder holder,
                MessageItem record) {
            // The raw message is read without locking, unlike MessageItem's accessors.
            final MessageInfo mailItem = record.getRawMessage();
            boolean isFlagged = mailItem.flagged;
            boolean isRead = mailItem.read;
            boolean attachmentFlag = mailItem.hasAttachment;
            // The checkbox shows the selection flag, not the star.
            boolean isStarred = mailItem.selected;
            String mailTo = mailItem.subject;
            String previewText = mailItem.getPreviewText();
            CharSequence sender = mailItem.getSenderName();
            CharSequence receiver = mailItem.getReceiverName();
            String subject = mailItem.preview;
            String msgId = mailItem.messageId;
            int flagStatus = mailItem.flagStatus;
            
            // Hidden messages collapse their row and skip the rest of the binding.
            if (mailItem.hidden) {
                holder.rootView.setVisibility(View.GONE);
                return;
            }
            holder.rootView.setVisibility(View.VISIBLE);
            // Binding sets the position that CheckHolder uses to find the item.
            holder.position = position;

            // Set before the listener is attached below, so this setChecked does not reach
            // CheckHolder.
            holder.starCheck.setChecked(isStarred);
            holder.starCheck.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
            
            // Lite mode hides avatar and badge. Otherwise they hide only while selecting.
            if(Mail189App.liteMode){
            	holder.avatarImage.setVisibility(View.GONE);
            	holder.attachmentMark.setVisibility(View.GONE);
            }else{
            	holder.avatarImage.setVisibility(selectionMode ? View.GONE : View.VISIBLE);
                holder.attachmentMark.setVisibility(selectionMode ? View.GONE : View.VISIBLE);
            }
            
            // Lite mode also hides the attachment marker.
            if(Mail189App.liteMode){
            	holder.avatarImage.setVisibility(View.GONE);
            	holder.attachmentMark.setVisibility(View.GONE);
            	holder.actionIcon.setVisibility(View.GONE);
            }
            // The highlighted background marks selected rows only while selecting.
            if(isStarred && selectionMode){
            	holder.rootView.setBackgroundResource(R.color.hover_color);
            }else{
            	holder.rootView.setBackgroundResource(R.color.transparent);
            }
           
            // The holder itself is the checkbox listener.
            if (holder.starCheck != null) {
                holder.starCheck.setOnCheckedChangeListener(holder);
            }
            // An empty subject shows the no-subject text without highlighting.
            if (TextUtils.isEmpty(mailTo)) {
                holder.senderText.setText(getText(R.string.general_no_subject));
            } else {
                setHighlightedText(holder.senderText, mailTo, searchKeyword);
            }
            setHighlightedText(holder.subjectText, subject, searchKeyword);


            // Sent and drafts folders show the recipient and use its address for the avatar; other
            // folders show the sender.
            Address address = null;
            boolean sentFolder = false;
            // Folder names are compared case-insensitively with the localized sent and drafts
            // names.
            if (mFolderName != null
                    && (mFolderName.equalsIgnoreCase(mActivity.getResources().getString(
                            R.string.special_mailbox_name_sent)) || mFolderName.equalsIgnoreCase(mActivity
                            .getResources().getString(R.string.special_mailbox_name_drafts)))) {
                sender = receiver;
                sentFolder = true;
            }

            if(!sentFolder && mailItem != null){
            	address = mailItem.fromAddress; 
            	sender = sender;
            }else if(sentFolder){
            	address = mailItem.toAddress;
            	sender = receiver;
            }
            
            // The content layout shows only for message ids starting with the literal prefix
            // checked here.
            if (msgId != null && msgId.startsWith("<222.")) {
                holder.contentLayout.setVisibility(View.VISIBLE);
            } else {
                holder.contentLayout.setVisibility(View.GONE);
            }
            // The name shown is trimmed and highlighted with the keyword.
            setHighlightedText(holder.dateText, sender != null ? sender.toString().trim() : "", searchKeyword);
            holder.previewText.setText(previewText);

            // Grouped rows of one message show the flag icon from flagStatus. Larger groups show
            // the count and no flag.
            if (isGroupedMode()) {
                int countInFolder = ((FolderGroupItem) record).getCount();
                if (countInFolder == 1) {
                    int folderFlaggedCount = mailItem.flagStatus;
                    holder.countText.setVisibility(View.GONE);
                    if (folderFlaggedCount > 0) {
                        holder.flagImage.setVisibility(View.VISIBLE);
                    } else {
                        holder.flagImage.setVisibility(View.GONE);
                    }
                } else {
                    // Counts above 99 read "99+".
                    String totleMessage = countInFolder > 99 ? "99+" : String
                            .valueOf(countInFolder);
                    holder.countText.setVisibility(View.VISIBLE);
                    holder.countText.setText(totleMessage);
                    holder.flagImage.setVisibility(View.GONE);
                    // For groups with a summary, the business name from the cache replaces the
                    // sender name.
                    String rxAddress = record.getSummary();
                    if (!TextUtils.isEmpty(rxAddress)) {
                        BusinessListCache cache = BusinessListCache.getInstance();
                        String businessName = cache.getBusinessName(mAccount.getEmail(), rxAddress);
                        setHighlightedText(holder.dateText, businessName !=null ? businessName.toString().trim() : "", searchKeyword);
                    }
                }
            } else {
                holder.countText.setVisibility(View.GONE);
                if (flagStatus > 0) {
                    holder.flagImage.setVisibility(View.VISIBLE);
                } else {
                    holder.flagImage.setVisibility(View.GONE);
                }

            }
            // Attachment marker, star and unread marker follow the message flags.
            holder.actionIcon.setVisibility(attachmentFlag ? View.VISIBLE : View.GONE);
            holder.starImage.setVisibility(isFlagged ? View.VISIBLE : View.GONE);
            holder.swipeBackView.setVisibility(isRead ? View.GONE : View.VISIBLE);

            String fromAddress = "";
            // The address is formatted and written back into the Address object, so the default
            // picture uses the formatted form.
            if (address != null) {
                fromAddress = AddressUtils.formatAddress(mActivity, address
                        .getAddress());
                address.setAddress(fromAddress);
            }

            // The avatar click listener carries the row's item and view.
            holder.avatarImage.setOnClickListener(new AvatarClickListener(this, record, view));
            // Outside lite mode the avatar loads by the formatted address, which is also its tag.
            if(!Mail189App.liteMode){
            	holder.avatarImage.setTag(fromAddress);
                loadContactPhoto(holder.avatarImage, address);
                holder.attachmentMark.setVisibility(View.GONE);
                // The account badge shows only for addresses ending with the domain suffix checked
                // here, outside selection mode and when icons are enabled.
                if (fromAddress.endsWith("@189.cn") && !selectionMode && Mail189App.accountIconEnabled) {
                    holder.attachmentMark.setTag(fromAddress);
                    loadAccountIcon(holder.attachmentMark);
                }
            }
        }

        /**
         * Opens the local folder only to build its info holder, then closes it in finally. Any
         * failure is logged and returns null.
         */
        public FolderInfoHolder openFolder(String folderName, Account account) {
            LocalStore.LocalFolder localFolder = null;
            try {
                LocalStore localStore = null;
                localStore = account.getLocalStore();
                localFolder = localStore.getFolder(folderName);
                return new FolderInfoHolder(mActivity, localFolder,
                        account);
            } catch (Exception e) {
                Log.e("k9", "getFolder(" + folderName + ") goes boom: ", e);
                return null;
            } finally {
                // The holder is built before the folder is closed.
                if (localFolder != null) {
                    localFolder.close();
                }
            }
        }

        /**
         * Null folder names never match.
         */
        final boolean isCurrentFolder(Account account, String folderName) {
            if (folderName == null) {
                return false;
            }
            // Combined views match on the folder name alone, ignoring the account.
            if (isAccountList()) {
                return mFolderName != null && folderName.equals(mFolderName);
            } else {
                return account.equals(mAccount) && mFolderName != null
                        && folderName.equals(mFolderName);
            }
        }

        /**
         * Turns controller messages into list rows; flag decides visibility during search.
         */
        final void processMessages(Account account, String folder, List<Message> messages,
                boolean flag) {
            // Only this exact case goes to updateFromMessages: list mode 0, an eligible account
            // with the same UUID, the current folder equal to mAccount.getInboxFolderName(), and the
            // SPECIAL_FOLDER_NAME folder. Any exception there is printed and swallowed, and
            // nothing else is done.
            if (listMode == 0
                    && AccountUtils.isEligible(account)
                    && mAccount.getUuid().equals(account.getUuid())
                    && mFolderName != null
                    && mFolderName.equals(mAccount.getInboxFolderName())
                    && MailConstants.SPECIAL_FOLDER_NAME.equals(folder)) {
                // Exceptions from the special-folder path are printed and swallowed.
                try {
                    updateFromMessages(account, folder, messages);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            } else {
                // Works on a copy so the caller's list can change meanwhile.
                List<Message> tmpList = new ArrayList<Message>(messages);
                List<MessageInfo> tmpAllList = new ArrayList<MessageInfo>();
                List<MessageInfo> tmpDelList = new ArrayList<MessageInfo>();
                for (Message message : tmpList) {
                	// The unread view (2) skips seen messages, and the starred views (3 and 4)
                	// skip unflagged ones.
                	if(folderType == 2 && message.isSet(Flag.SEEN)){
                		continue;
                	}
                	if((folderType == 3 || folderType == 4) && !message.isSet(Flag.FLAGGED)){
                		continue;
                	}
                    // Looks the message up among the loaded infos by reference.
                    MessageInfo messageInfo = findInfo(message);
        			// Deleted messages are queued for removal if loaded and otherwise ignored.
        			if (message.isSet(Flag.DELETED)) {
        				if (messageInfo != null) {
        					tmpDelList.add(messageInfo);
        				}
        				continue;
        			}
                    Folder folderInfo = message.getFolder();
                    Account accountinfo = folderInfo.getAccount();
                    // A new message becomes a row only when it is in the current folder. Messages
                    // already loaded are refreshed in place.
                    if (messageInfo == null) {
                        messageInfo = new MessageInfo();
                        // The holder uses the message's own folder account.
                        if (isCurrentFolder(account, folder)) {
                            mailHelper.populate(messageInfo, message, new FolderInfoHolder(mActivity, folderInfo,
                                    accountinfo), accountinfo);
                            tmpAllList.add(messageInfo);
                        }
                    } else {
                        // Existing entries are refreshed with the account passed in rather than
                        // the folder's account.
                        mailHelper.populate(messageInfo, message, new FolderInfoHolder(mActivity,
                                folderInfo, account), account);
                    }
                    // In search mode a row is shown only when flag is true, and searchType 5 hides
                    // every ordinary result. The two filter flags can then reveal matching
                    // messages again.
                    if (listMode == 1) {
                        // flag false starts every row hidden in search.
                        messageInfo.hidden = !flag;
                        // The business tab shows only business rows.
                        if (searchType == 5) {
                            messageInfo.hidden = true;
                        }
                        // With historyVisible set, unseen messages are shown.
                        if (historyVisible) {
                            if (!message.isSet(Flag.SEEN))
                                messageInfo.hidden = false;
                        }
                        // With filterVisible set, local messages with attachments are shown; a
                        // lookup failure leaves the row as it is.
                        if (filterVisible) {
                            try {
                                // The cast assumes a local store message; anything else ends in
                                // the ignored catch.
                                if (((LocalStore.LocalMessage) message).getAttachmentCount() > 0) {
                                    messageInfo.hidden = false;
                                }
                            } catch (Exception e) {
                            }
                        }
                    } else {
                        // List mode always shows every row.
                        messageInfo.hidden = false;
                    }

                }
                // Removals are applied before additions.
                if (tmpDelList.size() > 0) {
					removeMessages(tmpDelList);
				}
                // New rows are added even when the list is empty, so addMessages can post the
                // update.
                addMessages(account, tmpAllList);
            }
        }

        /**
         * Keeps mailList in step with the special folder for the marked summary row.
         */
        public void updateFromMessages(Account acct, String folder, List<Message> messages) throws Exception {
            // Copies the list before iterating.
            List<Message> tmpList = new ArrayList<Message>(messages);
            for (Message message : tmpList) {
                MessageInfo oldMessageInfo = null;
				// Each message is matched by reference under the mailList lock.
				synchronized (mailList) {
					for (MessageInfo item : mailList) {
						if (item != null
								&& item.equalsReference(message
										.makeMessageReference())) {
							oldMessageInfo = item;
							break;
						}
					}

					// Deleted messages leave mailList and are not added back.
					if (message.isSet(Flag.DELETED)) {
						if (oldMessageInfo != null) {
							mailList.remove(oldMessageInfo);
						}
						continue;
					}

					Folder folderInfo = message.getFolder();
					Account accountinfo = folderInfo.getAccount();

					// Unknown messages are added; known ones are refreshed and lose their exclude
					// mark.
					if (oldMessageInfo == null) {
						oldMessageInfo = new MessageInfo();

						mailHelper.populate(oldMessageInfo, message,
								new FolderInfoHolder(mActivity, folderInfo,
										accountinfo), accountinfo);
						mailList.add(oldMessageInfo);
					} else {
						// Cleared so the pruning below keeps this entry.
						oldMessageInfo.excludeMessage = false;
						mailHelper.populate(oldMessageInfo, message,
								new FolderInfoHolder(mActivity, folderInfo, acct), acct);
					}

				}
			}

            // After sorting newest-first, entries still marked excluded are dropped, and the first
            // remaining entry is the newest.
            MessageInfo resultMessageInfoTemp = null;
            List<MessageInfo> reMoveMessageList = new ArrayList<MessageInfo>();
            synchronized (mailList) {
                // Sorted with DateDescComparator, newest first.
                Collections.sort(mailList, receivedComparator);
                for (MessageInfo item : mailList) {
                    if (item.excludeMessage) {
                        reMoveMessageList.add(item);
                    } else {
                        if (resultMessageInfoTemp == null) {
                            resultMessageInfoTemp = item;
                        }
                    }
                }
                // Excluded entries are removed after the loop, not during it.
                mailList.removeAll(reMoveMessageList);
            }
            // The newest entry goes to notifyMessageRemoved; it may be null when mailList is
            // empty.
            listOperator.notifyMessageRemoved(resultMessageInfoTemp);
        }

        /**
         * Linear scan of allMails by message reference.
         */
        public MessageInfo findInfo(Message message) {
            return findInfoByReference(message.makeMessageReference());
        }

        /**
         * Returns the first match, or null.
         */
        public MessageInfo findInfoByReference(MessageReference msgRef) {
            synchronized (allMails) {
                for (MessageInfo info : allMails) {
                    if (info != null && info.equalsReference(msgRef)) {
                        return info;
                    }
                }
            }
            return null;
        }
	}

	// 账户邮件对象
	static class AccountMessageItem extends MessageItem {
		// 邮件所属账号
		private String accountUuid;

		/**
		 * Holds the account UUID that countAccountMessages groups by.
		 */
		public AccountMessageItem(String accountUuid,
				MessageInfo mailMessage) {
			this.mailMessage = mailMessage;
			this.accountUuid = accountUuid;
		}

		public String getAccountUuid() {
			return accountUuid;
		}
	}
    
    /**
     * Supplies date section headers: today, this week and earlier. Ads and future-dated rows get
     * none.
     */
    class MessageScrollListener implements SectionHeaderAdapter {
        // Header buckets: today, this week, earlier, future, ad
        final int todayType = 11, weekType = 12, earlierType = 13, futureType = 14, adType = 15;

        /**
         * Cached as the header view's tag.
         */
        public class HeaderHolder {
            public TextView nameView;
        }
        
        @Override
        public View getHeaderView(int position, View view, ViewGroup parent) {
            // The bucket id decides both whether a header exists and its text.
            long itemId = getHeaderId(position);
            // Ads and future rows return null, so no header is drawn for them.
            if(itemId == adType || itemId == futureType) return null;
            
            HeaderHolder holder = null;
            if (view == null) {
                view = LayoutInflater.from(mActivity).inflate(R.layout.message_list_header_item, null);
            }
            holder = (HeaderHolder) view.getTag();
            if (holder == null) {
                holder = new HeaderHolder();
                holder.nameView = (TextView) view.findViewById(R.id.message_list_item_header_name);
                view.setTag(holder);
            }
            String name = "";
            if (itemId == todayType) {
                name = "今天";
            } else if (itemId == weekType) {
                name = "本周";
            } else {
                name = "更早";
            }
            holder.nameView.setText(name);
            return view;
        }

        @Override
        public long getHeaderId(int position) {
            // Ad rows get their own bucket, so they never share a header with messages.
            long itemId = 0;
            // Assumes a non-null item at this position; the date comes from its getDate.
            MessageItem item = (MessageItem) messageAdapter.getItem(position);
            if(item instanceof AdItem2) {
            	return adType;
            }
            // Uses the current time at each call, so buckets move as the day changes.
            long itemTime = item.getDate().getTime();
            itemId = bucketOf(itemTime, System.currentTimeMillis());
            return itemId;
        }

        /**
         * Buckets a time against now: non-positive input is earlier, the same day is today, a
         * later time is future, the same week is week, anything else is earlier. E.g. yesterday
         * within this week gives week.
         */
        public int bucketOf(long itemTime, long now) {
            // Zero or negative times go to the earlier bucket.
            if (itemTime <= 0 || now <= 0)
                return earlierType;
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date(itemTime));

            Calendar c = Calendar.getInstance();
            c.setTime(new Date(now));

            // Same-day is checked first, so a later time on the same day still counts as today.
            if (DateUtils.isSameDay(calendar, now))
                return todayType;
            else if (itemTime > now) {
                return futureType;
            } else if (DateUtils.isSameWeek(calendar, c))
                return weekType;
            else
                return earlierType;
        }
    }
    
    /**
     * Promotional row over one activity. placeName chooses the kind (banner, bill or stream ad)
     * and the date rule in getDate.
     */
    static class AdItem2 extends MessageItem {
        protected ActivityInfo.ActivityData activityData;
        
        /**
         * Defaults to the banner kind; callers set the kind they need.
         */
        protected String placeName = "activityList";
        /**
         * Order value set from activityDisplayType for banners and to 1 for bills.
         */
        protected int displayOrder = 1;

        /**
         * The MessageInfo is a placeholder with its own uid and date.
         */
        public AdItem2(MessageInfo mailInfo, ActivityInfo.ActivityData ad) {
            super();
            super.mailMessage = mailInfo;
            activityData = ad;
        }
        
        public void setPlaceName(String placeName) {
        	this.placeName = placeName;
        }
        
        public void setDisplayOrder(int displayOrder) {
        	this.displayOrder = displayOrder;
        }

        /**
         * Each accessor locks the row, then the activity data.
         */
        public String getTitle() {
            synchronized (this) {
                synchronized (activityData) {
                    return activityData.name;
                }
            }
        }
        
        public String getLogoUrl() {
            synchronized (this) {
                synchronized (activityData) {
                    return activityData.logoUrl;
                }
            }
        }
        
        public String getBgUrl() {
            synchronized (this) {
                synchronized (activityData) {
                    return activityData.bgUrl;
                }
            }
        }
        
        public String getUrl() {
            synchronized (this) {
                synchronized (activityData) {
                    return activityData.url;
                }
            }
        }
        
        public String getContent() {
            synchronized (this) {
                synchronized (activityData) {
                    return activityData.content;
                }
            }
        }
        
        public String getFlag() {
            synchronized (this) {
                synchronized (activityData) {
                    return activityData.flag;
                }
            }
        }
        
        public int getId() {
            synchronized (this) {
                synchronized (activityData) {
                    return activityData.id;
                }
            }
        }
        
        
        /**
         * Returns the data itself, not a copy.
         */
        public ActivityInfo.ActivityData getActivityData() {
			return activityData;
		}
        
        /**
         * Stream ads keep their placeholder date so they sort next to their anchor. Every other
         * kind reports the current time, which puts it at the newest end.
         */
        @Override
        public Date getDate() {
        	if("messageStreamAds".equals(placeName)) {
        		return super.getDate();
        	}
        	// A fresh date on each call.
        	Date date = new Date();
            date.setTime(System.currentTimeMillis());
            return date;
        }
    }
    
    /**
     * A conversation group row. mailMessage is the newest message, count the number of messages,
     * and messages the shared list searched by collectMessages.
     */
    static class FolderGroupItem extends MessageItem {
        /**
         * Normally the adapter's allMails, shared rather than copied.
         */
        private List<MessageInfo> messages = null;

        /**
         * Changed through addCount, decrementCount, addMessage and mergeWith.
         */
        public int count = 0;

        public int getCount() {
            return count;
        }

        /**
         * Locked so concurrent count changes are not lost.
         */
        public void addCount(int n) {
            synchronized (this) {
                count += n;
            }
        }

        /**
         * Lowered when a non-visible member of the group is removed.
         */
        public void decrementCount() {
            synchronized (this) {
                count--;
            }
        }

        /**
         * Stores the shared list reference.
         */
        public FolderGroupItem(List<MessageInfo> messages) {
            this.messages = messages;
        }

        /**
         * Rebuilds the group from scratch: counts the messages matching mi and keeps the
         * latest-dated one. E.g. matches dated the 1st, 5th and 3rd give count 3 with the 5th
         * shown.
         */
        public boolean mergeWith(MessageItem mi, List<MessageInfo> messages) {
            MessageInfo first;
            first = null;
            int len = 0;
            // Each message is locked while it is compared.
            synchronized (messages) {
                for (MessageInfo m : messages) {
                    synchronized (m) {
                        if (isSameMessage(mi, m)) {
                            len += 1;
                            if (first == null) {
                                first = m;
                            } else {
                                // Replaced only by a strictly later date, so on a tie the earlier
                                // one in the list is kept.
                                if (first.date.before(m.date)) {
                                    first = m;
                                }
                            }
                        }
                    }
                }
            }
            // Returns false and keeps the old state when nothing matches, apart from the list
            // reference.
            synchronized (this) {
                this.messages = messages;
                if (first != null) {
                    mailMessage = first;
                    count = len;
                    return true;
                } else {
                    return false;
                }
            }
        }

        /**
         * Replaces the visible message without a date check; addMessages compares dates before
         * calling this.
         */
        public boolean addMessage(MessageInfo m, int c) {
            synchronized (this) {
                this.mailMessage = m;
                count += c;
                return true;
            }
        }

        /**
         * Adds every message in the shared list that belongs to this group, in list order.
         */
        public void collectMessages(List<MessageInfo> allInfoBunch) {
            synchronized (messages) {
                for (MessageInfo m : messages) {
                    synchronized (m) {
                        Log.d("merged_test", "getAllInfos isMessageCompareMerged");
                        if (isSameMessage(this, m)) {
                            allInfoBunch.add(m);
                        }
                    }
                }
            }
        }
    }
	/**
	 * Blocks repeat taps on read and star while one batch is being started. It is set under the
	 * activity lock in ActionClickListener.
	 */
	boolean actionInProgress = false;

	/**
	 * Wraps a MessageInfo for the list and guards access to its state.
	 */
	static class MessageItem {
		/**
		 * Base row. Accessors lock the row and then its MessageInfo, always in that order.
		 */
		protected MessageInfo mailMessage;

		/**
		 * True for the summary row built from mailList. Many paths skip marked rows.
		 */
		protected boolean marked = false;

		public boolean isMarked() {
			return marked;
		}

		public void setMarked(boolean isMarked) {
			this.marked = isMarked;
		}

		/**
		 * Selection lives on the MessageInfo, so rows sharing a message share selection.
		 */
		public boolean isSelected() {
			synchronized (this) {
				synchronized (mailMessage) {
					return mailMessage.selected;
				}
			}
		}

		public boolean isRead() {
			synchronized (this) {
				synchronized (mailMessage) {
					return mailMessage.read;
				}
			}
		}

		public boolean isStarred() {
			synchronized (this) {
				synchronized (mailMessage) {
					return mailMessage.starred;
				}
			}
		}

		public boolean hasAttachments() {
			synchronized (this) {
				synchronized (mailMessage) {
					return mailMessage.hasAttachments;
				}
			}
		}

		public String getSummary() {
			synchronized (this) {
				synchronized (mailMessage) {
					return mailMessage.summary;
				}
			}
		}

		/**
		 * Returns true only when the value changed; callers use that to count changes.
		 */
		public boolean setSelectedIfChanged(boolean selected) {
			synchronized (this) {
				synchronized (mailMessage) {
					if (mailMessage.selected != selected) {
						mailMessage.selected = selected;
						return true;
					}
					return false;
				}
			}
		}

		/**
		 * Same changed-only rule for the read flag.
		 */
		public boolean setReadIfChanged(boolean read) {
			synchronized (this) {
				synchronized (mailMessage) {
					if (mailMessage.read != read) {
						mailMessage.read = read;
						return true;
					}
					return false;
				}
			}
		}

		public boolean setStarredIfChanged(boolean starred) {
			synchronized (this) {
				synchronized (mailMessage) {
					if (mailMessage.starred != starred) {
						mailMessage.starred = starred;
						return true;
					}
					return false;
				}
			}
		}

		public String getSubject() {
			synchronized (this) {
				synchronized (mailMessage) {
					return mailMessage.subject;
				}
			}
		}

		public Date getDate() {
			synchronized (this) {
				synchronized (mailMessage) {
					return mailMessage.date;
				}
			}
		}

		public String getUid() {
			synchronized (this) {
				synchronized (mailMessage) {
					return mailMessage.uid;
				}
			}
		}

		public String getFolderName() {
			synchronized (this) {
				synchronized (mailMessage) {
					return mailMessage.folderName;
				}
			}
		}

		public String getDisplayName() {
			synchronized (this) {
				synchronized (mailMessage) {
					return mailMessage.getDisplayName();
				}
			}
		}

		public String getMessageId() {
			synchronized (this) {
				synchronized (mailMessage) {
					return mailMessage.messageId;
				}
			}
		}

		/**
		 * Unsynchronized; callers that need a consistent view lock the returned object themselves.
		 */
		public MessageInfo getRawMessage() {
			return mailMessage;
		}

	}

	/**
	 * Posts message list updates to the UI thread.
	 */
	class ListUiCallback {

		/**
		 * Called by a background thread to notify the ListUiCallback that a
		 * refresh of the list is necessary
		 */
		public void notifyRefresh() {
			((K9Activity) mActivity).runOnUiThread(MessageListFragment.this, new Runnable() {
				@Override
				public void run() {
					// All ListUiCallback posts run through the host's runOnUiThread and check
					// isDestroyed first, so late background results are dropped.
					if (!isDestroyed()) {
						MessageListFragment.this.messageAdapter.filterNotifyDataset();
					}
				}
			});
		}

		/**
		 * Called by a background thread to notify the ListUiCallback that
		 * messages are to be added
		 */
		public void notifyMessagesAdded(final ArrayList<MessageItem> messages) {
			((K9Activity) mActivity).runOnUiThread(MessageListFragment.this, new Runnable() {
				@Override
				public void run() {
					if (!isDestroyed()) {
						MessageListFragment.this.messageAdapter.doAddMessages(messages);
					}
				}
			});
		}

		/**
		 * Used for plain-mode additions and ad rows; applied by doUpdateMessagesAsync.
		 */
		public void notifyMessagesUpdated(final List<MessageItem> messages) {
			((K9Activity) mActivity).runOnUiThread(MessageListFragment.this, new Runnable() {
				@Override
				public void run() {
					if (!isDestroyed()) {
						MessageListFragment.this.messageAdapter.doUpdateMessagesAsync(messages);
					}
				}
			});

		}
		
		/**
		 * A null row is ignored; one row is wrapped in a list and passed to
		 * notifyMessagesRefreshed.
		 */
		public void notifyMessageUpdated(MessageItem message) {
			if (message == null) {
				return;
			}
			List<MessageItem> list = new ArrayList<MessageListFragment.MessageItem>();
			list.add(message);
			notifyMessagesRefreshed(list);
		}
		
		public void notifyMessagesRefreshed(final List<MessageItem> messages) {
			// Empty or null lists post nothing.
			if (messages == null || messages.size() == 0) {
				return;
			}
			
			((K9Activity) mActivity).runOnUiThread(MessageListFragment.this, new Runnable() {
				@Override
				public void run() {
					if (!isDestroyed()) {
						MessageListFragment.this.messageAdapter.refreshMessages(messages);
					}
				}
			});
		}
		
		/**
		 * The message may be null; the adapter's remove receives it as it is.
		 */
		public void notifyMessageRemoved(final MessageInfo removeMessage) {
			((K9Activity) mActivity).runOnUiThread(MessageListFragment.this, new Runnable() {
				@Override
				public void run() {
					if (!isDestroyed()) {
						MessageListFragment.this.messageAdapter.remove(removeMessage);
					}
				}
			});
		}

		/**
		 * Called by a background thread to notify the ListUiCallback that the
		 * associated adapter has changed and should be updated.
		 */
		final void notifyDataSetChanged() {
			((K9Activity) mActivity).runOnUiThread(MessageListFragment.this, new Runnable() {
				public void run() {
					// Checks for a view instead of isDestroyed, so it runs only while the view
					// exists.
					if (getView() != null) {
						messageAdapter.notifyDataSetChanged();
					}
				}
			});
		}

		/**
		 * Updates the load tip in the list header.
		 * 
		 * @param stillProcessing
		 *            true while loading; false hides the tip.
		 * @param loadSucc
		 *            picks the tip shown while loading with a network.
		 */
		final void updateEmptyState(boolean stillProcessing, boolean loadSucc) {
			// Maps states to tips: finished hides it; while processing, no network shows 3,
			// loadSucc true shows 4 and false shows 1.
			if (headerView != null) {
				// stillProcessing false always hides the tip.
				if (stillProcessing) {
					// No network wins over loadSucc.
					if (AppUtils.getActiveNetworkInfo(mActivity) == null) {
						MessageListFragment.this.showLoadResultTip(3);
					} else if (loadSucc) {
						MessageListFragment.this.showLoadResultTip(4);
					} else {
						MessageListFragment.this.showLoadResultTip(1);
					}
				} else {
					MessageListFragment.this.showLoadResultTip(0);
				}
			}
		}

		/**
		 * The folder argument is not used; the adapter refilters as a whole.
		 */
		public void notifyFolderChanged(String folder) {
			((K9Activity) mActivity).runOnUiThread(MessageListFragment.this, new Runnable() {
				@Override
				public void run() {
					if (!isDestroyed()) {
						MessageListFragment.this.messageAdapter.filterNotifyDataset();
					}
				}
			});
		}

		/**
		 * currentFolder's status is written on the calling thread, before the post, for single
		 * views whose folder name matches.
		 */
		public void notifyFolderStatus(Account account, String name, boolean status) {
			// Combined views skip the folder status update.
			if (!isAccountList() && currentFolder != null && currentFolder.name.equals(name)) {
				currentFolder.status = status;
			}
			((K9Activity) mActivity).runOnUiThread(MessageListFragment.this, new Runnable() {
				@Override
				public void run() {
					if (!isDestroyed()) {
						MessageListFragment.this.messageAdapter.filterNotifyDataset();
					}
				}
			});
		}

		/**
		 * Unlike the other posts, this one does not check isDestroyed.
		 */
		public void notifyAccountChanged(final Account account, final boolean deletable) {
			((K9Activity) mActivity).runOnUiThread(MessageListFragment.this, new Runnable() {
				@Override
				public void run() {
					MessageListFragment.this.handleAccountChanged(account, deletable);
				}
			});
		}

		/**
		 * Needs a live fragment and activity before showing the error handling.
		 */
		public void notifyErrorCode(final int errorCode) {
			((K9Activity) mActivity).runOnUiThread(MessageListFragment.this, new Runnable() {
				@Override
				public void run() {
					if (!isDestroyed() && getActivity() != null) {
						AppUtils.handleErrorCode(getActivity(), errorCode);
					}
				}
			});
		}
	}

	/**
	 * Syncs the current folder in the background. onPreExecute shows either the full refresh view
	 * or the list's header spinner.
	 */
	class FolderLoadTask extends AutoCancelAsyncTask<Void, Void, String[]> {
		/**
		 * Chooses the indicator in onPreExecute.
		 */
		boolean showRefresh = false;

		public FolderLoadTask(AutoCancelController controller) {
			super(controller);
		}

		/**
		 * Must be set before execute for the indicator choice to apply.
		 */
		public void setShowRefresh(boolean showRefresh) {
			this.showRefresh = showRefresh;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shows the full refresh view or the header spinner.
			if (showRefresh) {
				refreshView.setVisibility(View.VISIBLE);
			} else {
				synchronized (mActivity) {
					listView.showHeaderRefreshing();
				}
			}
		}

		@Override
		protected String[] doInBackground(Void... values) {
			// Without a network or folder the background step does nothing.
			if (AppUtils.getActiveNetworkInfo(mActivity) != null && mFolderName != null) {
				refreshFolder(mAccount, mFolderName);
			}
			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			super.onPostExecute(result);
			// Only the no-network case is finished here: a toast, then whichever indicator is
			// showing is hidden. Other completions come through listener callbacks.
			if (AppUtils.getActiveNetworkInfo(mActivity) == null) {
				synchronized (mActivity) {
					AppUtils.showToast(mActivity, mActivity.getResources().getString(
							R.string.app_network_unconnect));
					// The full refresh view is hidden if visible; otherwise the pull header is
					// completed.
					if (refreshView.getVisibility() == View.VISIBLE) {
						refreshView.setVisibility(View.GONE);
					} else {
						listView.onPullDownRefreshComplete();
					}
				}
			}
		}
	}

	/**
	 * Forwards controller callbacks to the adapter's listener. shouldForward always returns true,
	 * and a few callbacks forward without checking it.
	 */
	class MessageCache extends MailListener {

		/**
		 * Only sendMessageSucc reads it; 0 enables the post-send tasks.
		 */
		private int accountType;

		/**
		 * The fragment creates its instance with 0.
		 */
		public MessageCache(int accountType) {
			this.accountType = accountType;
		}

		@Override
		public void listLocalMessagesStarted(Account account, String folder) {
			if (shouldForward()) {
				messageAdapter.mailListener.listLocalMessagesStarted(account, folder);
			}
		}

		@Override
		public void listLocalMessagesAddMessages(Account account, String folder, List<Message> messages) {
			// Forwarded without the shouldForward check.
			messageAdapter.mailListener.listLocalMessagesAddMessages(account, folder, messages);
		}

		@Override
		public void listLocalMessagesAddMessagesBySearch(Account account, String folder, List<Message> messages) {
			if (shouldForward()) {
				messageAdapter.mailListener.listLocalMessagesAddMessagesBySearch(account, folder, messages);
			}
		}

		@Override
		public void listLocalMessagesUpdateMessage(Account account, String folder, Message message) {
			if (shouldForward()) {
				messageAdapter.mailListener.listLocalMessagesUpdateMessage(account, folder, message);
			}
		}

		@Override
		public void listLocalMessagesRemoveMessage(Account account, String folder, Message message) {
			if (shouldForward()) {
				messageAdapter.mailListener.listLocalMessagesRemoveMessage(account, folder, message);
			}
		}

		@Override
		public void listLocalMessagesFinished(Account account, String folder) {
			if (shouldForward()) {
				messageAdapter.mailListener.listLocalMessagesFinished(account, folder);
			}
		}

		@Override
		public void listLocalMessagesFailed(Account account, String folder, String message) {
			if (shouldForward()) {
				messageAdapter.mailListener.listLocalMessagesFailed(account, folder, message);
			}
		}

		@Override
		public void cn21HideRefreshView(Account account, String folder) {
			if (shouldForward()) {
				messageAdapter.mailListener.cn21HideRefreshView(account, folder);
			}
		}

		@Override
		public void searchLoaclMessageComplete(int messageCount) {
			if (shouldForward()) {
				messageAdapter.mailListener.searchLoaclMessageComplete(messageCount);
			}
		}

		@Override
		public void synchronizeMailboxStarted(Account account, String folder) {
			if (shouldForward()) {
				messageAdapter.mailListener.synchronizeMailboxStarted(account, folder);
			}
		}

		@Override
		public void synchronizeMailboxAddOrUpdateMessage(Account account, String folder, Message message) {
			if (shouldForward()) {
				messageAdapter.mailListener.synchronizeMailboxAddOrUpdateMessage(account, folder, message);
			}
		}

		@Override
		public void synchronizeMailboxRemovedMessage(Account account, String folder, Message message) {
			if (shouldForward()) {
				messageAdapter.mailListener.synchronizeMailboxRemovedMessage(account, folder, message);
			}
		}

		@Override
		public void synchronizeMailboxFinished(Account account, String folder, int totalMessagesInMailbox,
				int numNewMessages) {
			// Updates hasMoreMessages before forwarding the callback.
			if (isAccountList()) {
				boolean hasHidden = false;
				// Walks the accounts in order. The reporting account's entry is recomputed as
				// loaded < total, and the result is true if any entry is true. E.g. entries
				// [false, false, true] give true.
				for (int i = 0; i < accounts.length; i++) {
					Account tempAccount = accounts[i];
					// Accounts are matched by UUID.
					if (tempAccount != null && tempAccount.getUuid().equals(account.getUuid())) {
						int loadedMessageCount = messageAdapter.countAccountMessages(account.getUuid());
						// Loaded rows for this account are compared with its server total.
						accountChecked[i] = loadedMessageCount < totalMessagesInMailbox;
						// Once true it stays true, and the loop stops after the reporting account.
						if (hasHidden || accountChecked[i]) {
							hasHidden = true;
						} else {
							hasHidden = false;
						}
						if (hasHidden) {
							break;
						}
					} else {
						if (hasHidden || accountChecked[i]) {
							hasHidden = true;
						} else {
							hasHidden = false;
						}
					}
				}
				// The combined result drives the footer text.
				hasMoreMessages = hasHidden;
			} else {
				// Single views compare loaded messages with the server total: 40 of 120 gives
				// true.
				hasMoreMessages = messageAdapter.getLoadedInfoCount() < totalMessagesInMailbox;

				// 已加载数等于总数且为千的整数倍时，仍允许加载更多
				if (AccountUtils.isCn21Account(account)
						&& messageAdapter.getLoadedInfoCount() == totalMessagesInMailbox
						&& messageAdapter.getLoadedInfoCount() % 1000 == 0) {
					// For these accounts an exact multiple of 1000 still allows more: 1000 loaded
					// of 1000 gives true, 950 of 950 gives false.
					hasMoreMessages = true;
				}
			}

			// Forwarded after the flag is set, so the footer update sees it.
			if (shouldForward()) {
				messageAdapter.mailListener.synchronizeMailboxFinished(account, folder, totalMessagesInMailbox,
						numNewMessages);
			}
		}

		@Override
		public void synchronizeMailboxFailed(Account account, String folder, String message, Exception e) {
			if (shouldForward()) {
				messageAdapter.mailListener.synchronizeMailboxFailed(account, folder, message, e);
			}
		}

		@Override
		public void notifyPassWordErrorException(String folder, AuthenticationFailedException e) {
			if (shouldForward()) {
				messageAdapter.mailListener.notifyPassWordErrorException(folder, e);
			}
		}

		@Override
		public void notifyNetworkException() {
			if (shouldForward()) {
				messageAdapter.mailListener.notifyNetworkException();
			}
		}

		@Override
		public void folderStatusChanged(Account account, String folder, int unreadMessageCount) {
			if (shouldForward()) {
				messageAdapter.mailListener.folderStatusChanged(account, folder, unreadMessageCount);
			}
		}

		@Override
		public void messageUidChanged(Account account, String folder, String oldUid, String newUid) {
			// Forwarded without the shouldForward check.
			messageAdapter.mailListener.messageUidChanged(account, folder, oldUid, newUid);
		}

		@Override
		public void sendMessageSucc(Account account) {
			// After a send from an account ending with the domain suffix checked here, and only
			// when accountType is 0, runs the account config task and submits the reminder task.
			if (account != null && account.getEmail().contains("@189.cn") && accountType == 0) {
				new AccountConfigTask(K9.app, account.getUuid()).start(AccountConfigTask.DEFAULT_TYPE);

				Account[] accounts = new Account[] { account };
				DMGmailRemindTask send2Task = new DMGmailRemindTask(accounts);
				// The reminder task is submitted to the shared task manager.
				send2Task.submit(SharableTaskManager.getInstance(mActivity));
			}
			if (shouldForward()) {
				messageAdapter.mailListener.sendMessageSucc(account);
			}
		}

		@Override
		public void sendPendingMessagesCompleted(Account account) {
			if (shouldForward()) {
				messageAdapter.mailListener.sendPendingMessagesCompleted(account);
			}
		}

		@Override
		public void listFolders(Account account, Folder[] folders) {
			// Passes a copy of the folders array, or null when none is given.
			Folder[] outFolders = null;
			if (folders != null) {
				outFolders = new Folder[folders.length];
				int i = 0;
				for (Folder folder : folders) {
					outFolders[i++] = folder;
				}
			}
			// Forwarded without the shouldForward check.
			messageAdapter.mailListener.listFolders(account, outFolders);
		}

		/**
		 * Always true, so every checked callback is forwarded.
		 */
		boolean shouldForward() {
			return true;
		}
	}

	/**
	 * One class serves the bottom bar buttons and the select-all control, telling them apart by
	 * view identity.
	 */
	class ActionClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// Taps on the bar's background are ignored.
			if (view == bottomBar) {
				return;
			}

			// When every message is selected, the select-all control clears the selection;
			// otherwise it selects all and sets actionPending so later arrivals are selected too.
			if (view == editBar) {
				AnalyticsLogger.onEvent(mActivity, "SelectAll");
				// Compared with countMessages, which leaves out ad rows and the marked row.
				if (selectedCount == messageAdapter.countMessages()) {
					selectAllActionText.setText(mActivity.getResources().getString(
							R.string.all_select_action));
					updateSelectionMode(false);
					actionPending = false;
				} else {
					selectAllActionText.setText(mActivity.getResources().getString(
							R.string.all_cancel_select_action));
					updateSelectionMode(true);
					actionPending = true;
				}
				return;
			}

			// The actions below need at least one selected row; otherwise a toast is shown.
			if (selectedCount <= 0) {
				synchronized (mActivity) {
					AppUtils.showToast(mActivity, mActivity.getResources().getString(
							R.string.no_message_seletected_toast));
					return;
				}
			}

			// Read and star are guarded by actionInProgress under the activity lock, so a repeat
			// tap while set returns.
			if (view == markReadButton) {
				AnalyticsLogger.onEvent(mActivity, "Unread_read");
				synchronized (mActivity) {
					// Checks and sets the flag as one step under the lock.
					if (actionInProgress) {
						return;
					}
					actionInProgress = true;
				}
				// The new state comes from hasItemWithoutState: any unread selected row makes it
				// true, so all become read.
				boolean newState = hasItemWithoutState(false);
				ArrayList<MessageItem> selectedList = new ArrayList<MessageItem>();
				messageAdapter.collectSelectedItems(selectedList);
				// Action 2 applies the read state to the selection.
				batchAction(2, selectedList, newState);

				// Leaves selection mode after queuing the action.
				if (selectionMode) {
					toggleBatchMode();
				}
			} else if (view == flagView) {
				synchronized (mActivity) {
					if (actionInProgress) {
						return;
					}
					actionInProgress = true;
				}
				// Same rule for the star: any unstarred selected row stars them all.
				boolean newState = hasItemWithoutState(true);
				AnalyticsLogger.onEvent(mActivity, newState ? "MarkerStarList" : "CancelStarList");
				ArrayList<MessageItem> selectedList = new ArrayList<MessageItem>();
				messageAdapter.collectSelectedItems(selectedList);
				batchAction(3, selectedList, newState);

				if (selectionMode) {
					toggleBatchMode();
				}
			} else if (view == deleteButton) {
				// Delete takes the selection path: deleteRequested set, then dispatchAction(-1)
				// runs performPendingAction at once.
				AnalyticsLogger.onEvent(mActivity, "Delete");
				deleteRequested = true;
				dispatchAction(-1);
			} else if (view == moveView) {
				// A null item means the chooser result moves the current selection.
				moveItemToFolder(null);
			}
		}
	}

    /**
     * Holds the last local-list task.
     */
    ListLocalMessageTask listLocalMessageTask = null;
    /**
     * Holds the last reload started by DelayedLoadRunnable, which cancels it before starting the
     * next.
     */
    RefreshMessagesTask folderTask = null;

    /**
     * Acts on the load-result buttons, using the tag showLoadResultTip put on composeButton.
     */
    class TopBarClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // Compose and reload actions both come from the same button.
            if (v == composeButton) {
                Object tag = v.getTag();

                if ("messagecompose".equals(tag)) {
                    AnalyticsLogger.onEvent(mActivity, "WriteEmail");
                    composeMessage();
                } else if ("reload".equals(tag)) {
                    // Reload is skipped while the list is already refreshing or there is no
                    // network.
                    if (listView.isRefreshing() == true) {
                        return;
                    }
                    if (AppUtils.getActiveNetworkInfo(mActivity) == null) {
                        synchronized (mActivity) {
                            AppUtils.showToast(
                                    mActivity,
                                    mActivity.getResources()
                                            .getString(R.string.app_network_unconnect));
                        }
                        return;
                    }
                    // Reloads with a new FolderLoadTask on the task executor.
                    new FolderLoadTask(getAutoCancelController())
                            .executeOnExecutor(((Mail189App) K9.app).getTaskExecutor());
                } else if ("inbox".equals(tag)) {
                    // Opens the folder named "INBOX" for the current account.
                    MainFunctionActivity.openFolder(mActivity, mAccount, "INBOX");
                }
            } else if (v == feedbackButton) {
                AnalyticsLogger.onEvent(mActivity, "Feedback");
                // Sends feedback with the current account's address.
                new FeedbackTask(
                        mActivity,
                        mAccount.getEmail(),
                        getResources().getString(
                                R.string.feedback_label)).start();
            }
        }
    }

    /**
     * Acts on the compose popup entries. Every tap ends by dismissing the popup.
     */
    class ToggleClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Entries are told apart by view identity.
            if (v == composeEmailAction) {
                AnalyticsLogger.onEvent(mActivity, "WriteEmail");
                composeMessage();
            } else if (v == composeSocialEmailAction) {
                AnalyticsLogger.onEvent(mActivity, "WriteFastMail");
                composeToSocialAccount();
            } else if (v == personalQrcodeAction) {
                AnalyticsLogger.onEvent(mActivity, "Scan");
                // The first scan shows the permission explanation; later scans request the camera
                // permission directly.
                if (!AppUtils.getPrefFlag(mActivity, "take_permission_confirm")) {
                    showPhotoPermissionDialog();
                } else {
                    requestCameraPermissions();
                }
            } else if (v == addAccountAction) {
                AnalyticsLogger.onEvent(mActivity, "TopRightAdd");
                // With a default account the setup opens at a later step; without one it starts
                // from the beginning.
                if (AccountUtils.getDefaultAccount(mActivity) != null) {
                    MailSetCustomActivity.startWithStep(mActivity, 7, 4, "");
                } else {
                    MailSetCustomActivity.startSetup(mActivity, 7);
                }
            } else if ( v == grayReleaseButton ) {
                AnalyticsLogger.onEvent(mActivity, "GrayscaleReleaseEntry");
                // 点击入口后更改状态，隐藏入口点提醒标识
                grayReleaseBadge.setVisibility(View.INVISIBLE);
                // Hides the badge and records the visit so initComposePopup keeps it hidden.
                AppUtils.setPrefFlag(mActivity, "beta_version_attend");
                String grayUpgradeUrl = getResources().getString(
                        R.string.app_gray_upgrade_url);
                WebPageActivity.openUrl(mActivity, grayUpgradeUrl, true);
            }

            // Dismisses the popup after any entry.
            if (composePopup != null
                    && composePopup.isShowing()) {
                composePopup.dismiss();
            }
        }
    }

    /**
     * Loads rows from local storage into messageCache. The return value is always null.
     */
    private class ListLocalMessageTask extends AsyncTaskBase<Void, Void, String[]> {

        @Override
        protected String[] doInBackground(Void... params) {
            Log.d("merged_test", "ListLocalMessageTask doInBackground thread id : " + Thread.currentThread().getId() );
            // List mode lists the folder, per account for combined views other than starred.
            if (listMode == 0) {

                // The starred view (folderType 4) lists only the current account.
                if (isAccountList() && folderType != 4) {
                    for (Account account : accounts) {
                        messageController.listLocalMessages(account, mFolderName,
                                messageCache);
                    }
                } else {
                    messageController.listLocalMessages(mAccount, mFolderName, messageCache);
                    // A merged inbox also lists the linked folder, but only when this is the inbox
                    // and not the starred view.
                    if (AccountUtils.hasMergedInbox(mAccount)) {
                        // In a merged inbox, LINKED_FOLDER is also loaded, but only when the
                        // folder is the account's getInboxFolderName() folder and folderType is not 4.
                        if (mFolderName != null && mFolderName.equals(mAccount.getInboxFolderName()) && folderType != 4) {
                            messageController.listLocalMessages(mAccount, MailConstants.LINKED_FOLDER, messageCache);
                        }
                    }
                }
            } else {
                // Search mode without a keyword lists the folder as in list mode, which covers
                // filter-only searches.
                if (searchKeyword == null) {
                    if (isAccountList() && folderType != 4) {
                        for (Account account : accounts) {
                            messageController.listLocalMessages(account, mFolderName,
                                    messageCache);
                        }
                    } else {
                        messageController.listLocalMessages(mAccount, mFolderName, messageCache);
                    }
                } else {
                    // Keyword search covers the current account, or every account's UUID in
                    // combined views other than starred.
                    String[] accountUuid = new String[1];
                    accountUuid[0] = mAccount.getUuid();
                    if (isAccountList() && folderType != 4) {
                        accountUuid = accountUuids;
                    }
                    messageController.searchMessages(accountUuid, new String[]{mFolderName}, null, searchType, searchKeyword, false, null, null, messageCache);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String[] result) {
            super.onPostExecute(result);
            // On completion: refreshes the adapter, restores the saved position and refilters the
            // list.
            messageAdapter.notifyDataSetChanged();
            restoreListPosition();
            listOperator.notifyFolderChanged(null);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("merged_test", "ListLocalMessageTask onPreExecute thread id : " + Thread.currentThread().getId() );
            // Marks every loaded message before listing starts.
            messageAdapter.markAllRead();
        }
    }

    /**
     * The navigation bar's compose button. It toggles the compose popup below the bar.
     */
    class WriteActionItem extends NavigationActionBar.ActionButton {

        public WriteActionItem(Context context, int imageResId) {
            super(context, imageResId);
        }

        @Override
        public void onClicked() {
            super.onClicked();
            AnalyticsLogger.onEvent(mActivity, "Write");
            // The popup is built once, 130 dp wide, and reused.
            if (composePopup == null) {
                int width = AppUtils.dip2px(mActivity, 130.0F);
                composePopup = new PopupWindow(composePopupView, width, ViewGroup.LayoutParams.WRAP_CONTENT);
                composePopup.setOutsideTouchable(true);
                composePopup.setFocusable(true);
                // A background drawable is set so outside touches can dismiss the popup.
                composePopup.setBackgroundDrawable(new BitmapDrawable());
            }

            // Tapping again closes the popup.
            if (!composePopup.isShowing()) {
                WindowManager windowManager = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
                // The x offset aligns the popup's right edge with the screen: a 1080 px screen
                // with a 390 px popup gives x 690.
                int x = windowManager.getDefaultDisplay().getWidth() - composePopup.getWidth();
                composePopup.showAsDropDown(mNavActionBar, x, 0);
            } else {
                composePopup.dismiss();
            }
        }
    }
}
