package com.cyrovio.mailapp.fragment;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.cn21.android.k9ext.MailApp;
import com.cn21.android.sharabletask.AbstractSharableTask;
import com.cn21.android.sharabletask.AccountGradeTask;
import com.cn21.android.sharabletask.ActivityOnlineTask;
import com.cn21.android.sharabletask.AdActivityTask;
import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.CommonUtils;
import com.cn21.android.utils.task.SmartLabelRefresher;
import com.cyrovio.ads.listener.AdViewListener;
import com.cyrovio.ads.view.YidaAdView;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.MailAccount;
import com.cyrovio.mailapp.MailConstants;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.activity.DialogUtils;
import com.cyrovio.mailapp.activity.MainFunctionActivity;
import com.cyrovio.mailapp.activity.MessageFolderContext;
import com.cyrovio.mailapp.activity.MessageListActivitySkip;
import com.cyrovio.mailapp.activity.MessageSummary;
import com.cyrovio.mailapp.activity.ReceivingconfSettingActivity;
import com.cyrovio.mailapp.activity.WebPageActivity;
import com.cyrovio.mailapp.adapter2.ListItemViewProvider;
import com.cyrovio.mailapp.avatar.AvatarLoader;
import com.cyrovio.mailapp.avatar.AvatarLoader2;
import com.cyrovio.mailapp.helper.MessageInfoLoader;
import com.cyrovio.mailapp.image.WebLinkHelper;
import com.cyrovio.mailapp.log.AppStatistic;
import com.cyrovio.mailapp.mailapi.data.ActivityInfo;
import com.cyrovio.mailapp.mailapi.data.QosAccountSwitchInfo;
import com.cyrovio.mailapp.swipemenulistview.SwipeMenuListView;
import com.cyrovio.mailapp.view.ConfirmDiscardDialog;
import com.cyrovio.mailapp.view.MailActionDialog;
import com.cyrovio.mailapp.view.PullToRefreshListView;
import com.cyrovio.mailapp.view.RefreshAnimationView;
import com.cyrovio.mailapp.view.CN21.timepicker.view.QuickTimePickerView;
import com.fsck.k9.Account;
import com.fsck.k9.activity.MessageReference;
import com.fsck.k9.mail.Message;
import com.fsck.k9.mail.MessagingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import com.cn21.android.utils.task.IpTypeChecker;
import com.cyrovio.mailapp.ColorRes;
import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.activity.BalanceDialog;
import com.cyrovio.mailapp.activity.K9Activity;
import com.cyrovio.mailapp.activity.MessageCompose;
import com.cyrovio.mailapp.activity.SMSRemindSettingActivity;
import com.cyrovio.mailapp.helper.Account189Helper;
import com.cyrovio.mailapp.qos.QosSpeedupManager;
import com.cyrovio.mailapp.view.MainDrawerLayout;
import com.cyrovio.mailapp.view.StatusBarUtils;
import com.fsck.k9.K9;
import app.calendar.CalendarAccount;
import app.calendar.CalendarManager;
import android.os.Build;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import com.cn21.android.frameworks.upgrade.AppUpgradeFramework;
import com.cyrovio.mailapp.AnimRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.MiscRes;
import com.cyrovio.mailapp.activity.EcloudManageActivity;
import com.cyrovio.mailapp.activity.MessagePolymerizationActivity;
import com.cyrovio.mailapp.activity.PermissionResultHandler;
import com.cyrovio.mailapp.activity.PortalPageLauncher;
import com.cyrovio.mailapp.qrcode.activity.CaptureActivity;
import com.cyrovio.mailapp.view.CN21.dialog.CN21BottomListDialog;
import com.cyrovio.mailapp.view.NavigationActionBar;
import com.fsck.k9.Preferences;
import com.fsck.k9.controller.MessageController;
import com.fsck.k9.controller.MessagingController;
import android.util.Log;
import com.cn21.android.utils.task.SmsNotifyTask;
import com.cn21.calendar.ui.view.OnekeyCalendar;
import com.cyrovio.mailapp.activity.ChooseFolderActivity;
import com.cyrovio.mailapp.activity.MessageView;
import com.cyrovio.mailapp.mailapi.data.DataVersionInfo;
import com.cyrovio.mailapp.mailapi.data.IPTypeData;
import com.cyrovio.mailapp.mailapi.data.SmsNotifyInfo;
import com.cyrovio.mailapp.view.picker.time.builder.TimePickerBuilder;
import com.cyrovio.mailapp.view.picker.time.listener.OnTimeSelectChangeListener;
import com.cyrovio.mailapp.view.picker.time.listener.OnTimeSelectListener;
import app.task.AutoCancelTask;
import app.task.CancelRegistry;
import com.fsck.k9.mail.Flag;
import java.util.Date;
import java.util.Iterator;
import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import com.cn21.android.utils.AvatarUtils;
import com.cyrovio.mailapp.activity.EAccountHelper;
import com.cyrovio.mailapp.activity.MessageHistoryActivity;
import com.cyrovio.mailapp.activity.PolymerizationSearchListActivity;
import com.cyrovio.mailapp.swipemenulistview.SwipeMenu;
import com.cyrovio.mailapp.swipemenulistview.SwipeMenuCreator;
import com.cyrovio.mailapp.swipemenulistview.SwipeMenuItem;
import com.fsck.k9.mail.Address;
import java.util.Arrays;
import android.support.v4.view.PagerAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import com.cn21.android.sharabletask.GradePromptTask;
import com.cn21.android.utils.UriUtils;
import com.cn21.android.utils.task.BehaviorReporter;
import com.cyrovio.mailapp.listener.MailSearchListener;
import com.fsck.k9.mail.AuthenticationFailedException;
import java.io.File;
import java.util.TimerTask;
import android.graphics.Typeface;
import android.text.style.StyleSpan;
import com.cn21.android.sharabletask.SharableTask;
import com.cyrovio.mailapp.ResourceLabels;
import com.fsck.k9.mail.Folder;
import com.fsck.k9.mail.store.LocalStore;
import app.calendar.cache.DateUtils;
import java.util.Calendar;
import android.graphics.drawable.BitmapDrawable;
import android.view.WindowManager;
import com.cyrovio.mailapp.activity.MailSetCustomActivity;
import app.task.BackgroundTask;

/**
 * Fragment that displays the message list of a folder.
 */
/*
 * Mail list fragment: list view setup, per-item swipe menus, the activity
 * float layer and avatar loading.
 */
public class MailListFragment extends NavigationFragment implements
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {


    /**
     * Delay in milliseconds between AutoScrollTask page turns. run() reposts itself with this
     * delay, so each banner page stays up for 3 seconds.
     */
    private static final long REFRESH_DURATION = 3000;

    /**
     * Typed zero-length array passed to List.toArray in performBatchAction. A non-empty list gets
     * a new Message[] of its own size, and an empty list returns this shared array.
     */
    private static final Message[] EMPTY_MESSAGES = new Message[0];

    /**
     * Static, so the shared-file URI outlives a re-created fragment. onCreate sets it from the
     * LOCAL_FILE_VIEW_URI argument, loadAttachment rewrites it to a file URI and clearPendingState
     * clears it. While it is non-null, updateSignInState shows the attachment bar and hides the
     * tab bar.
     */
    private static String attachmentUri;
    /**
     * File name resolved by loadAttachment. openPendingUri stops early while it is null, and both
     * pending-file dialogs are built with it.
     */
    private static String attachmentName;

    private static boolean needsRefresh;

    /**
     * Every list, sync, move, flag and delete request goes through this controller. It is assigned
     * in createContentView, so any code that reaches it before the view exists would find null.
     */
    private MessagingController messagingController;

    /**
     * Static latch. The first time the QoS hint is shown it becomes true for the rest of the
     * process, so onResume and the QoS event both skip showing the hint again.
     */
    public static boolean adsShown;

    /**
     * Frame around the sign-in banner adView. It starts hidden, onReceiveAd shows it, and it is
     * hidden again on a failed load, on the close button, or when updateAdBanner decides not to
     * start the banner.
     */
    private FrameLayout adContainer;

    private View adCloseButton;

    /**
     * Created lazily by WriteActionBarItem on its first tap, with loadingView as content.
     * ActionClickListener and dismissPopup close it.
     */
    private PopupWindow popupWindow;

    /**
     * Grade task created in createContentView only for a 189 account whose grade level is 0, while
     * the inbox is shown. refreshList starts it with refreshListener when the account has no
     * unread mail; otherwise it stays null and refreshList returns.
     */
    AccountGradeTask refreshTask;
    
    /**
     * Created by the first local listing of the inbox and then reused. Each later inbox listing
     * schedules one more delayed placeholder-and-ad insertion on it.
     */
    private Timer refreshTimer;

    private ListItemViewProvider accountStore;

    /**
     * Owns the rows and receives every controller callback. It is created in createContentView, so
     * methods that use it must run after the view is built.
     */
    private MessageAdapter adapter;

    /**
     * Replaced every time getView binds the marketing banner row. AutoScrollTask reads its page
     * count to know when to wrap back to the first page.
     */
    private AdPagerAdapter adPagerAdapter;

    /**
     * Select-all bar of the batch title. showBatchActionBar shows it, resetActionBar hides it, and
     * SmsBlockClickListener handles its clicks in the select-all branch.
     */
    private View divider;

    /**
     * Stays true until the first listLocalMessagesFinished for this fragment's account, which may
     * start one silent sync and then clears it. While it is true, listLocalMessagesStarted also
     * shows the refresh animation.
     */
    private boolean autoRefresh = true;

    /**
     * True while rows show check boxes. toggleBatchMode switches it both ways, and openMessage
     * clears it directly before opening a message.
     */
    public boolean editMode; // 批量操作

    PullToRefreshListView listView;

    /**
     * Static. loadAttachment stores the shared file's length in bytes here, showThirdPartyDialog
     * passes it to MailActionDialog, and it is reset to 0 with the rest of the pending state.
     */
    private static long sLastRefreshTime;

    /**
     * History entry bar. handleRefreshThrottle shows it after three pulls within 30 seconds, and
     * its own click opens the history page and hides it again.
     */
    private LinearLayout bottomBar;

    private Button leftButton;

    private Button rightButton;

    /**
     * Quick-compose row of the popup menu. At bind time kyEnabled sets its visibility; each
     * onResume then sets it by whether a current account exists.
     */
    private RelativeLayout bottomBar2;

    private RelativeLayout moreBar;
    
    private RelativeLayout topBar;

    private RelativeLayout accountBar;

    private RelativeLayout switchBar;

    private ImageView switchIcon;

    /**
     * Built by showTodoTimePicker. The builder's shortcut, next, previous and reset listeners
     * reach the wheels through this field, so it must be assigned before any of those buttons is
     * pressed.
     */
    private QuickTimePickerView mTimePicker;

    private MailActionDialog mailActionDialog;

    private ConfirmDiscardDialog confirmDiscardDialog;

    /**
     * Loading footer, inflated once by createFooterView. Its LoadingViewHolder tag holds the
     * progress bar and text: updateFooter writes them, and onItemClick and onLoadMore read the
     * text to decide what to do.
     */
    private View footerView;

    /**
     * Second footer holding the empty-state guide that updateEmptyState fills. onItemClick and
     * onItemLongClick ignore taps on it.
     */
    private View footerView2;

    private View bottomBar3;

    private ImageView arrowIcon;

    /**
     * Select-all label. Its text switches between select-all and deselect-all as the checked count
     * reaches or leaves the visible row count.
     */
    private TextView countText;

    /**
     * Shown while the first local listing runs and hidden by AdLoader.hideRefreshView when a
     * listing finishes or fails.
     */
    private RefreshAnimationView refreshAnimation;

    TextView headerTitle2;

    private View headerView;

    private View billView;

    private View signInView;

    private View scanView;

    private View popupContentView;


    /**
     * Static, so startSyncTask runs the IP-type query only on the first onResume in the process.
     */
    private static boolean hasFolderSync;

	/** 是否还有更多邮件可获取 */
    private boolean hasMoreMessages = true;

    /**
     * 0 lists a single folder, and 1 to 4 are the merged multi-account modes tested by
     * isMultiAccountMode. processMessages keeps only unseen mail in mode 2 and only flagged mail
     * in modes 3 and 4. configure forces mode 4 for the starred label.
     */
    private int mListMode = 0;

    /**
     * Every AdLoader change to adapter.items re-sorts the rows with this comparator, so ad
     * placement and newest-first order hold after each insert or merge.
     */
    private Comparator<ListItem> itemComparator = new ListItemComparator();
    private Comparator<MessageSummary> accountComparator = new MessageDateComparator();

    /**
     * Moves every change of adapter.items onto the UI thread and updates the footer, the empty
     * view and the push state. The adapter's listener calls it from controller threads.
     */
    private AdLoader listState = new AdLoader();


    /**
     * Fills a MessageSummary from a Message. It is set in createContentView before the adapter can
     * receive any callback.
     */
    private MessageInfoLoader helper = null;
    
    /**
     * Folder context returned by adapter.openFolder in createContentView, or null when the folder
     * could not be opened. updateFooter reads its loading and loadFailed flags, and
     * onFolderStateChanged sets loading only in single-account mode.
     */
    private MessageFolderContext folderContext;

    /**
     * Taken from the activity in createContentView. Rows, footers, swipe tiles and banner pages
     * are all inflated through it.
     */
    private LayoutInflater inflater;

    /**
     * Offset between ListView positions and adapter indexes in onItemClick and onItemLongClick.
     * With the value 1, list position 3 maps to adapter item 2.
     */
    public int pageIndex = 1;

    /**
     * Time of the last accepted row click, used by the one-second double-click guard in
     * onItemClick.
     */
    private long lastClickTime = 0L;

    private Bundle savedState = null;

    /**
     * Holds the number of checked rows in batch mode. It is reloaded from adapter.getPendingCount,
     * changed by rows arriving or leaving while checked, and read by updateActionButtons,
     * showBatchTitle, SmsBlockClickListener and handleBackPressed.
     */
    private int unreadCount = 0;

    /**
     * True while the activity float layer is showing. It blocks a second float dialog until that
     * dialog's dismissal resets it.
     */
    private boolean hasLoaded = false;

    public boolean messageFormat = false;
    /**
     * 显示联系人图片缓存存储类
     */
    private AvatarLoader imageLoader = null;

    /** 活动列表 */
    private ArrayList<ActivityInfo.ActivityData> activityDataList;
    private ArrayList<ActivityInfo.ActivityData> pendingActivityData;
    private ArrayList<ActivityInfo.ActivityData> extraActivityData;
    /**
     * Batch-bar button whose Integer tag, 2 or 3 as set by updateActionButtons, is the read or
     * unread action that SmsBlockClickListener applies to the checked rows.
     */
    private View activityCard;
    private ImageView activityIcon;
    ImageView activityImage;
    TextView headerTitle;
    TextView activityDesc;
    /**
     * Batch-bar button tagged 4 or 5 by updateActionButtons. SmsBlockClickListener uses that tag
     * to star or unstar the checked rows.
     */
    View bottomDivider;

    /**
     * Batch action bar. showBatchBar slides it in and updateSignInState slides it out;
     * SmsBlockClickListener ignores clicks on the bar itself.
     */
    View bannerView;
    ImageView bannerIcon;
    /**
     * Delete button of the batch bar. Its click deletes every checked row and leaves batch mode.
     */
    View emptyView3;
    ImageView emptyIcon;
    TextView emptyText;
    View gradientView;
    /**
     * Guide area inside footerView2. updateEmptyState fills its image, its text and both buttons,
     * or hides it.
     */
    View emptyView2;
    TextView bannerText;
    /** 轮播数据 */
    private ArrayList<ActivityInfo.ActivityData> activityData;
	
	// 广告位相关数据------------------------------------------------------------------------
    private ArrayList<ActivityInfo.ActivityData> activityList;
    /**
     *  批量操作布局
     */
    View batchActionView;

    private long adLoadTime;

    /**
     * Index into activityData of the marketing entry that insertPlaceholders uses for the header
     * ad row. Each header-ad click raises it, and insertPlaceholders resets it to 0 once it
     * reaches the list size.
     */
    private int adClickCount = 0;

    private int adPosition;

    private long lastUpdateTime = 0L;

    private int refreshCount = 0;

    /**
     * Row used outside thread mode. It remembers the UUID of the account its summary came from:
     * getTitle2 returns it, countMessagesInFolder counts by it, and onActivityResult uses it to
     * pick the account.
     */
    static class AccountMessageItem extends ListItem {
        private String accountUuid;
        public AccountMessageItem(String uuid, MessageSummary msgSummary) {
            mMessage = msgSummary;
            accountUuid = uuid;
        }

        public String getTitle2() {
            return accountUuid;
        }

    }

    /**
     * Sorts {@link MessageSummary} by their sort Date field, most recent first.
     */
    public static class MessageDateComparator implements Comparator<MessageSummary> {

        @Override
        public int compare(MessageSummary msg1, MessageSummary msg2) {
            // The arguments are compared in reverse order. For dates 10:00 and 11:00 the result is
            // positive, so 11:00 sorts before 10:00.
            return msg2.date.compareTo(msg1.date);
        }

    }

    /**
     * Puts ads other than message stream ads first, then sorts by date, most recent first.
     */
    public static class ListItemComparator implements Comparator<ListItem> {

        @Override
        public int compare(ListItem msg1, ListItem msg2) {
            // Bill and marketing ad rows, meaning every AdItem type other than messageStreamAds,
            // sort ahead of all message rows. Stream ads fall through to the date comparison, so
            // they sit among messages at their own dates.
            if (msg1 instanceof AdItem && ((AdItem) msg1).type != "messageStreamAds")
                return -1;
            if (msg2 instanceof AdItem && ((AdItem) msg2).type != "messageStreamAds")
                return 1;
            // All other pairs sort newest first by getDate.
            return msg2.getDate().compareTo(msg1.getDate());
        }

    }

    /**
     * One slot per account in multi-account mode, one slot otherwise. accountVisible is false
     * while that account syncs, and updatePushState resets the pull header once all slots are true
     * again. accountChecked is set by a sync failure other than authentication and chooses the
     * failure empty view.
     */
    private boolean[] accountVisible, accountChecked;
    /**
     * All accounts from Preferences, loaded in createContentView. Every per-account slot array is
     * indexed in this same order.
     */
    private Account[] accounts;
    /**
     * Holds the name of the folder being listed. It is compared with getInboxFolderName and passed
     * as the folder to every controller call, and createContentView defaults it to the inbox when
     * it is blank.
     */
    private String accountEmail;

    /**
     * True while the notification-permission dialog is up, so showNotificationDialog does not open
     * a second one.
     */
    private boolean isPaused;

    private boolean isResumed;

    /**
     * 用来存储之前全选状态
     */
    private boolean[] checkedStates;




    /**
     * UUID of each account in multi-account mode, filled in the same order as accounts.
     */
    private String[] accountNames;



    private TextView countText1;


    /**
     * Static latch. After handleRefreshThrottle has shown the history bar, further calls return at
     * once. onCreate clears it whenever the fragment has arguments.
     */
    private static boolean needsReload;

    /**
     * Ad task created for the inbox in createContentView or by a data-version event. onResume
     * restarts it when a network is up, and taskCallback reloads ads whether it succeeds or fails.
     */
    AdActivityTask sharableTaskHelper;

    /**
     * Sign-in banner view. bindAdViews wires it to adListener, and updateAdBanner starts it.
     */
    private YidaAdView adView;

    /**
     * Refreshes the title on the UI thread after the grade task succeeds, and does nothing unless
     * the host is a MainFunctionActivity. refreshListener points at this same listener.
     */
    AbstractSharableTask.Listener titleListener = new AbstractSharableTask.Listener() {

        @Override
        public void onSuccess(Object result) {
            if (!(activity instanceof MainFunctionActivity))
                return;
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    updateTitle();
                }
            });

        }

        @Override
        public void onStart() {

        }

        @Override
        public void onFailure(Exception e) {

        }
    };
    /**
     * @see SmartLabelRefresher
     */
    SmartLabelRefresher loadTask;
    AbstractSharableTask.Listener loadAdsListener = new AbstractSharableTask.Listener<Void, Void>() {

        @Override
        public void onSuccess(Void result) {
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

    /**
     * Sign-in activity query started from onActivityCreated. signInCallback reads its cached
     * "signIn" state whichever way the query ends.
     */
    ActivityOnlineTask mLoadTask = new ActivityOnlineTask(activity, null);

    /**
     * 签到活动回调方法的封装
     */
    AbstractSharableTask.Listener signInCallback = new AbstractSharableTask.Listener<Void, Void>() {
        @Override
        public void onSuccess(Void result) {
            // Success and failure both read the cached online state, so a failed query still
            // updates the banner from the last known value.
            boolean signInResult = ActivityOnlineTask.isOnline("signIn");
            setSignInState(signInResult);
        }

        @Override
        public void onFailure(Exception e) {
            boolean signInResult = ActivityOnlineTask.isOnline("signIn");
            setSignInState(signInResult);
        }

        @Override
        public void onStart() {

        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The sign-in query needs an active network and applies only to a single 189 account.
        if (CommonUtils.getActiveConnectedNetwork(activity) != null) {
            if (!isMultiAccountMode() && AccountUtils.is189Account(account)) {
                mLoadTask.start(signInCallback);
            }
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // The token avatar loader is stopped together with the view. createContentView makes a new
        // one through initSyncHelper when the view is built again.
        if (imageLoader2 != null) {
            imageLoader2.stop();
            imageLoader2 = null;
        }
        super.onDestroyView();
    }

    /**
     * Views of the loading footer, stored as its tag so footer taps and updateFooter can reach the
     * text and spinner without looking them up again.
     */
    static class LoadingViewHolder {

        public ProgressBar progressBar;

        public TextView textView;

    }

    /**
     * 轮播任务
     */
    private AutoScrollTask adRotator = null;

    /**
     * 轮播的广告image+小圆点在ListView的position，根据首页第一屏可见位置判断是否暂停滚动
     */
    private static final int AD_ROTATOE_POSITION = 2;
    /**
     * 轮播任务
     */
    public class AutoScrollTask implements Runnable {

        public ViewPager pager;
        public boolean stopped = false;
        
        public AutoScrollTask(ViewPager pager) {
            this.pager = pager;
        }

        /**
         * Only sets a flag. The next scheduled run sees it and returns without reposting, which
         * ends the chain.
         */
        public void cancel() {
            stopped = true;
        }

        @Override
        public void run() {
            // A cancelled task or a destroyed fragment returns without reposting, so the rotation
            // stops for good.
            if (isDestroyed() || stopped) {
                return;
            }
            if (pager != null && activityData != null && !activityData.isEmpty()) {
                /**
                 * 首页第一屏判断
                 */
                if (listView.getFirstVisiblePosition() > AD_ROTATOE_POSITION) {
                    // Scrolled past list position 2: the task returns without reposting. Rotation
                    // stays stopped until getView binds the banner row again and starts a new
                    // task.
                    return;
                }
                
                try {
                    // Wraps to the first page after the last one. With 3 pages the sequence is 0,
                    // 1, 2, 0.
                    if (pager.getCurrentItem() + 1 >= adPagerAdapter.getCount()) {
                        pager.setCurrentItem(0);
                    } else {
                        pager.setCurrentItem((pager.getCurrentItem() + 1));
                    }
                    // The task reposts only after a successful page turn. An exception is only
                    // printed, and that ends the chain.
                    pager.postDelayed(this, REFRESH_DURATION);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Callbacks of the sign-in banner. Each one first checks that the fragment still has a live
     * activity before touching views.
     */
    AdViewListener adListener = new AdViewListener() {

        @Override
        public void onReceiveFailed(int arg0) {
            if (activity == null || isDestroyed()) 
                return;
            // A failed load keeps the whole frame hidden.
            adContainer.setVisibility(View.GONE);
        }

        @Override
        public void onReceiveAd(String arg0) {
            if (activity == null || isDestroyed() || adView == null) 
                return;
            adView.setCloseable(false);
            adView.setTagViewVisible(false);
            adView.show();
            adCloseButton.setVisibility(View.VISIBLE);
            adContainer.setVisibility(View.VISIBLE);
        }

        @Override
        public void onClickAd(int type, String url) {
            if (activity == null || isDestroyed()) 
                return;
            // Only a click of type 1 with a non-empty URL opens a page, and it opens with the
            // current account.
            if (type == 1 && !TextUtils.isEmpty(url)) {
                AppStatistic.trackEvent(activity, "MailAd");
                Account account = AccountUtils.getCurrentAccount(activity);
                WebLinkHelper.openWithAccount(activity, url, account);
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // -1 is Activity.RESULT_OK. Cancelled results and results without an Intent are dropped.
        if (resultCode != -1) {
            return;
        }
        if (data == null) {
            return;
        }
        // Request 1 is the scanner started by openCaptureScanner. 11, 12 and 13 come from
        // startChooseFolder, MessageView.startForResult and ReceivingconfSettingActivity.start.
        if (requestCode != 1) {
            int index = 0;
            switch (requestCode) {
                case 11:
                    {
                        // 选择文件夹后移动邮件
                        String newFolder = data.getStringExtra("com.cyrovio.mailapp.ChooseFolder_newfolder");
                        String curFolder = data.getStringExtra("com.cyrovio.mailapp.ChooseFolder_curfolder");
                        MessageReference reference = (MessageReference) data.getParcelableExtra("com.cyrovio.mailapp.ChooseFolder_message");
                        ArrayList<ListItem> items = new ArrayList<>();
                        // With a reference, only the first row whose messageUid equals the
                        // reference's uid is taken. Without one, filter 6 collects every checked
                        // row.
                        if (reference != null) {
                            adapter.collectItems(items, reference.c);
                        } else {
                            adapter.collectItems(items, 6);
                        }
                        ArrayList<MessageSummary> summaries = new ArrayList<>();
                        List messages = new ArrayList<>();
                        for (ListItem item : items) {
                            // Summaries whose uid starts with "K9LOCAL:" are skipped, so they are
                            // neither loaded nor moved.
                            if (item.mMessage.messageUid.startsWith("K9LOCAL:")) {
                                continue;
                            }
                            // In thread mode a row stands for a conversation. A row with one
                            // message adds its own summary; a larger row adds every member
                            // summary.
                            if (adapter.isThreadMode()) {
                                FolderItem threadItem = (FolderItem) item;
                                if (threadItem.getMessageCount() == 1) {
                                    summaries.add(item.getMessageSummary());
                                    continue;
                                }
                                threadItem.addMessagesTo(summaries);
                                continue;
                            }
                            summaries.add(item.getMessageSummary());
                        }
                        // Every summary is loaded from this.account. A load failure is printed and
                        // that message is left out of the move.
                        for (MessageSummary summary : summaries) {
                            try {
                                messages.add(messagingController.loadMessage(this.account, summary.folderName, summary.messageUid));
                            } catch (MessagingException e1) {
                                e1.printStackTrace();
                            }
                        }
                        // When nothing could be loaded there is no move and no toast, but batch
                        // mode still ends below.
                        if (!messages.isEmpty()) {
                            messagingController.moveMessages(this.account, curFolder, (Message[]) messages.toArray(new Message[messages.size()]), newFolder,
                                    null);
                            // The rows are removed locally right away instead of waiting for a
                            // controller callback.
                            adapter.removeMessages(summaries);
                            CommonUtils.showToast(this.activity,
                                    this.activity.getResources().getString(StringRes.message_moved_to)
                                    + ((MailAccount) this.account).getFolderDisplayName(this.activity, newFolder));
                        }
                        // A move started from the batch bar leaves batch mode once it has been
                        // issued.
                        if (editMode) {
                            toggleEditMode();
                        }
                        break;
                    }
                case 12:
                    {
                        // 从邮件详情返回后，对列表中对应的邮件执行操作
                        if (data.getBooleanExtra("LOCAL_FILE_VIEW_REPLY", false)) {
                            onLocalFileReply();
                        }
                        String action = data.getStringExtra("message_action");
                        String accountUuid = data.getStringExtra("account_uuid");
                        String messageUid = data.getStringExtra("message_uid");
                        // Without an account UUID the row cannot be matched, so the returned
                        // action is dropped.
                        if (TextUtils.isEmpty(accountUuid)) {
                            return;
                        }
                        ListItem foundItem = null;
                        // Linear search for the row whose uid and account UUID both match. index
                        // becomes -1 when no row does; with 5 rows and a match at adapter index 3,
                        // index stays 3.
                        while (true) {
                            if (index >= adapter.getCount()) {
                                index = -1;
                                break;
                            }
                            if (adapter.getItem(index) != null) {
                                foundItem = (ListItem) adapter.getItem(index);
                                String uid = foundItem.getUid();
                                String uuid = foundItem.getMessageSummary().accountUuid;
                                if (uid.equals(messageUid) && uuid.equals(accountUuid)) {
                                    break;
                                }
                            }
                            index++;
                        }
                        // When the row is found: scroll to it, wait 100 ms, play the 300 ms row
                        // animation, and only then apply the action, so the changed row is on
                        // screen.
                        if (index != -1) {
                            listView.setSelection(index);
                            int position = index;
                            ListItem targetItem = foundItem;
                            listView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    listView.animateItem(position, new SwipeMenuListView.OnAnimationEndListener() {
                                        @Override
                                        public void onAnimationEnd() {
                                            try {
                                                Account targetAccount = account;
                                                // In multi-account mode the row's own account is
                                                // found by UUID; otherwise, or when no UUID matches,
                                                // this.account is used.
                                                if (isMultiAccountMode() && targetItem instanceof AccountMessageItem) {
                                                    String uuid = ((AccountMessageItem) targetItem).getTitle2();
                                                    for (Account candidate : accounts) {
                                                        if (candidate.getUuid().equals(uuid)) {
                                                            targetAccount = candidate;
                                                            break;
                                                        }
                                                    }
                                                }
                                                // The message is loaded first. A load failure jumps
                                                // to the catch and skips the action.
                                                Message message = messagingController.loadMessage(targetAccount, targetItem.getFolder(), targetItem.getUid());
                                                // Move, junk report and ad-mail marking all move the
                                                // message to the folder chosen in the detail view.
                                                // Delete removes the row without the swipe animation
                                                // (position -1). Any other action does nothing here.
                                                if (!action.equals("message_move") && !action.equals("message_report_junk")
                                                        && !action.equals("message_admail_mark")) {
                                                    if (action.equals("message_delete")) {
                                                        deleteItem(targetItem, -1);
                                                    }
                                                } else {
                                                    String newFolder = data.getStringExtra("com.cyrovio.mailapp.ChooseFolder_newfolder");
                                                    String curFolder = data.getStringExtra("com.cyrovio.mailapp.ChooseFolder_curfolder");
                                                    messagingController.moveMessage(targetAccount, curFolder, message, newFolder, null);
                                                    CommonUtils.showToast(activity,
                                                            activity.getResources().getString(StringRes.message_moved_to)
                                                            + ((MailAccount) targetAccount).getFolderDisplayName(activity, newFolder));
                                                    adapter.removeMessages(Collections.singletonList(targetItem.getMessageSummary()));
                                                    // After ad mail has been moved into the ad folder,
                                                    // that folder is synced 500 ms later for
                                                    // this.account.
                                                    if (action.equals("message_admail_mark")
                                                            && MailConstants.AD_FOLDER.equals(newFolder)) {
                                                        listView.postDelayed(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                messagingController.synchronizeMailbox(account, MailConstants.AD_FOLDER, adapter.listener, null);
                                                            }
                                                        }, 500L);
                                                    }
                                                }
                                            } catch (MessagingException e2) {
                                                e2.printStackTrace();
                                            }
                                        }
                                    }, 300);
                                }
                            }, 100L);
                        }
                        break;
                    }
                case 13:
                    // Receive mode 2: pause automatic sync, then page older messages of the
                    // current folder into the list.
                    if (((MailAccount) this.account).getReceiveMode() == 2) {
                        MailApp.setAutoSync(false);
                        messagingController.loadMoreMessages(this.account, accountEmail, adapter.listener);
                    }
                    break;
                default:
                    break;
            }
        } else {
            // 扫码结果
            String result = data.getExtras().getString("result");
            // Scan result checks, in order: no text gives the unrecognised toast, no network gives
            // the network toast, then the content decides the action.
            if (result == null) {
                Activity host = this.activity;
                CommonUtils.showToast(host, host.getResources().getString(StringRes.qr_code_unrecognized));
                return;
            }
            if (CommonUtils.getActiveConnectedNetwork(this.activity) == null) {
                Activity host = this.activity;
                CommonUtils.showToast(host, host.getResources().getString(StringRes.network_unavailable));
                return;
            }
            // Text containing the login host opens the e-account confirmation. Text containing
            // "wechat" or "weixin" gets an information dialog, an http URL opens in the web page,
            // and anything else gets the unrecognised toast.
            if (result.contains(this.activity.getResources().getString(StringRes.qr_code_login_host))) {
                handleScanResult(result);
            } else if (!result.contains("wechat") && !result.contains("weixin")) {
                if (CommonUtils.isHttpUrl(result)) {
                    WebPageActivity.start(this.activity, result, true);
                } else {
                    Activity host = this.activity;
                    CommonUtils.showToast(host, host.getResources().getString(StringRes.qr_code_unrecognized));
                }
            } else {
                String title = this.activity.getResources().getString(StringRes.wechat_dialog_title);
                String message = this.activity.getResources().getString(StringRes.wechat_dialog_message);
                String confirm = this.activity.getResources().getString(StringRes.ok);
                DialogUtils.showConfirmDialog(this.activity, title, message, confirm, "",
                        new DialogUtils.ConfirmCallback() {
                    @Override
                    public void yesClicked(TextView view, Dialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void cancelClicked(TextView view) {}
                }, true);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle arguments = getArguments();
        // With arguments present, take the shared file URI and reset the other static pending
        // values and the reload latch, because these statics outlive earlier fragments.
        if (arguments != null) {
            attachmentUri = arguments.getString("LOCAL_FILE_VIEW_URI");
            needsReload = false;
            attachmentName = null;
            sLastRefreshTime = 0L;
        }
    }

    /**
     * Bus event. Without QoS support the hint is hidden. When the switch is on and visible (turnOn
     * and visible both 1) the hint is shown, only the first time. Any other event hides it.
     */
    public void onEventMainThread(QosAccountSwitchInfo.SwitchInfo info) {
        Activity host = this.activity;
        if (host != null && !host.isFinishing() && !isDestroyed()) {
            if (!CommonUtils.isQosSupported(this.activity)) {
                hintView.setVisibility(View.GONE);
                return;
            }
            if (info != null) {
                if (info.turnOn == 1 && info.visible == 1) {
                    if (!adsShown) {
                        hintView.setVisibility(View.VISIBLE);
                    }
                    adsShown = true;
                } else {
                    hintView.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
        View footer = footerView;
        if (clickedView == footer) {
            // The footer's current text decides what a tap does, so the labels set by updateFooter
            // also act as its state.
            String footerText = ((LoadingViewHolder) footer.getTag()).textView.getText().toString().trim();
            // Merged lists have no paging, so footer taps do nothing there.
            if (isMultiAccountMode()) {
                return;
            }
            if (folderContext != null) {
                // Text exactly equal to the receiving-config hint is ignored. Text that contains
                // it opens the receiving settings with request 13, which onActivityResult handles.
                if (footerText != null && footerText.equals(this.activity.getResources().getString(StringRes.receiving_config_hint))) {
                    return;
                }
                if (footerText != null && footerText.contains(this.activity.getResources().getString(StringRes.receiving_config_hint))) {
                    ReceivingconfSettingActivity.start(this.activity, account, 13);
                    return;
                }
                if (CommonUtils.getActiveConnectedNetwork(this.activity) == null) {
                    synchronized (this.activity) {
                        CommonUtils.showToast(this.activity, this.activity.getResources().getString(StringRes.network_unavailable));
                        return;
                    }
                }
                AppStatistic.trackEvent(this.activity, "Mailnumber");
                // Automatic sync is paused before older mail is paged in for the current folder.
                MailApp.setAutoSync(false);
                messagingController.loadMoreMessages(account, accountEmail, adapter.listener);
            }
            return;
        }
        if (clickedView == footerView2) {
            return;
        }
        // pageIndex turns the list position into an adapter index. An index past the end gives a
        // null item and the click is ignored.
        ListItem item = (ListItem) adapter.getItem(position - pageIndex);
        if (item == null) {
            return;
        }
        // In batch mode a tap toggles the row's check and does nothing else.
        if (editMode) {
            setItemsChecked(Collections.singletonList(item), !item.isChecked());
            return;
        }
        // 防止重复点击
        if (lastClickTime != 0L && System.currentTimeMillis() - lastClickTime < 1000L && System.currentTimeMillis() - lastClickTime > 0L) {
            return;
        }
        // A click is ignored when 0 < now - lastClickTime < 1000. With clicks at 1000 ms and 1400
        // ms the second is dropped, and lastClickTime stays 1000 because only accepted clicks
        // store their time.
        lastClickTime = System.currentTimeMillis();
        // Ad rows never open a message. They open their link or act on the app, then return.
        if (item instanceof AdItem) {
            AdItem adItem = (AdItem) item;
            // Bill row: clear the stored bill state and the red dot, then open the row's URL with
            // link type 5, or the default bills string when the URL is empty.
            if ("billList".equals(adItem.type)) {
                String url = adItem.getUrl();
                String target = TextUtils.isEmpty(url) ? this.activity.getResources().getString(StringRes.my_bills) : url;
                Activity host = this.activity;
                AdActivityTask.clearBillState(host, AccountUtils.getCurrentAccount(host).getEmail(), false);
                showBillReminder(false);
                AppStatistic.trackEvent(this.activity, "NewBillsRemind");
                Activity current = this.activity;
                WebLinkHelper.openUrlByType(current, 5, target, AccountUtils.getCurrentAccount(current));
            } else {
                String url = adItem.getUrl();
                int paraType = adItem.getActivityData().paraType;
                // moduleType 13 refreshes the account drawer of a MainFunctionActivity host
                // instead of opening a link.
                if (adItem.getActivityData().moduleType == 13) {
                    Activity host = this.activity;
                    if (host instanceof MainFunctionActivity) {
                        ((MainFunctionActivity) host).refreshLeftAccount(account);
                    }
                } else {
                    WebLinkHelper.openUrlByType(this.activity, paraType, url, account);
                }
                if ("messageStreamAds".equals(adItem.type)) {
                    AppStatistic.trackEvent(this.activity, "MailFlowAd1");
                }
                // A clicked header marketing ad raises adClickCount and is removed through
                // handleActivityRead without recording a delete id, so a later insertPlaceholders
                // picks the next marketing entry.
                if ("activityList".equals(adItem.type)) {
                    AppStatistic.trackEvent(this.activity, "MailHeaderAd");
                    adClickCount++;
                    adapter.setAdItemVisible(adItem, false);
                }
            }
            return;
        }
        // The selected row, the collapsed summary of the second label, opens the ad folder instead
        // of a message.
        if (item.isAdFolderEntry()) {
            MessageListActivitySkip.start(this.activity, account.getUuid(), MailConstants.AD_FOLDER);
            return;
        }
        AppStatistic.trackEvent(this.activity, "MailRead");
        // With the enterprise switch on, in single-account mode, a row whose forwarded field is
        // set opens the sender aggregation page. In thread mode a one-message row opens that
        // message and a larger row opens the topic aggregation.
        if (Mail189App.enterpriseSwitchEnabled && !isMultiAccountMode() && item.isSpecialMessage()) {
            openSpecialMessage(item);
        } else if (adapter.isThreadMode()) {
            if (((FolderItem) item).getMessageCount() == 1) {
                openMessage(item);
            } else {
                openThread(item);
            }
        } else {
            openMessage(item);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View clickedView, int position, long id) {
        // Any open swipe menu is closed first. Footers, position 0, ad rows and the collapsed row
        // consume the press with no effect; any other row starts batch mode with itself checked.
        listView.closeOpenedMenu();
        if (clickedView != footerView && clickedView != footerView2 && position != 0) {
            ListItem item = (ListItem) adapter.getItem(position - pageIndex);
            if (item instanceof AdItem) {
                return true;
            }
            if (item.isAdFolderEntry()) {
                return true;
            }
            if (!editMode) {
                toggleEditMode();
                setItemsChecked(Collections.singletonList((ListItem) adapter.getItem(position - pageIndex)), true);
            }
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The listener is removed so controller callbacks stop reaching this list while it is
        // paused. onResume adds it back.
        messagingController.removeListener(adapter.listener);
        // Stops the banner rotation. getView starts a new task when the banner row is bound again.
        AutoScrollTask task = adRotator;
        if (task != null) {
            task.cancel();
            adRotator = null;
        }
        // Saves the selected position so restoreListPosition can return to it after the next local
        // listing.
        pauseList();
    }
    private View emptyView;
    /**
     * Whole days since the notification dialog was last dismissed, as computed by
     * showNotificationDialog.
     */
    private long daysSinceNotification;
    private ImageView adImageView;
    private TextView adTitleView;
    /**
     * Public bar ads. loadAdvertisements fills it, and showFirstAd binds its first entry.
     */
    private ArrayList<ActivityInfo.ActivityData> publicBarAds;
    /**
     * Message-stream ads. insertAds places the first two entries between messages, and
     * onActivityDismissed removes closed ones.
     */
    private ArrayList<ActivityInfo.ActivityData> adData;
    /**
     * Display type of the marketing list. It becomes the marketing row's priority, and a value of
     * 0 makes getView show the rotating pager.
     */
    private int activityType;
    private YidaAdView mAdView;
    private FrameLayout mAdContainer;
    private View loadingView;
    private RelativeLayout adLayout;
    /**
     * Beta tip bar. It starts hidden; onResume shows it once in a beta build and hides it
     * otherwise.
     */
    private View lineView;
    /**
     * QoS hint bar. Tapping it opens the explanation dialog and its close button hides it.
     */
    private View hintView;
    /**
     * Set from configure's folderDisplayName. openPendingMessage compares it with message ids,
     * opens the first row that matches, then clears it.
     */
    private String accountName;
    private Bundle restoredState = null;
    /**
     * Makes onResume show the beta tip at most once for this instance.
     */
    public boolean isLoadingMore = false;
    /**
     * Start of the current 30-second window counted by handleRefreshThrottle; 0 means no window is
     * open.
     */
    private long clickWindowStart = 0L;
    private int clickCount = 0;

    /**
     * Reloads ads from the task caches whether the ad task succeeds or fails.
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

    @Override
    public void onResume() {
        super.onResume();

        // A finishing host skips all resume work.
        if (activity.isFinishing()) {
            return;
        }
        if (activity instanceof MainFunctionActivity) {
            StatusBarUtils.setDrawerStatusBarColor(activity, (MainDrawerLayout) activity.findViewById(IdRes.ln),
                    Color.WHITE);
        }

        // hasFolderSync is static, so the IP-type query runs only once per process.
        if (!hasFolderSync) {
            hasFolderSync = true;
            startSyncTask();
        }

        if (accountEmail != null) {
            // In single-account subject mode with conversation model on and the folder equal to
            // account.getInboxFolderName(), the adapter is paused unless it is loading. In every other case a
            // loading adapter is resumed.
            if (!isMultiAccountMode()
                    && Mail189App.subjectModeEnabled && Mail189App.mailConversationModel
                    && (accountEmail) != null &&
                    (accountEmail).equals(account.getInboxFolderName())) {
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
        // Both popup rows follow whether a current account exists, overriding the visibility
        // chosen when the popup was bound.
        if (adLayout != null && bottomBar2 != null) {
            if (AccountUtils.getCurrentAccount(activity) != null) {
                adLayout.setVisibility(View.VISIBLE);
                bottomBar2.setVisibility(View.VISIBLE);
            } else {
                adLayout.setVisibility(View.GONE);
                bottomBar2.setVisibility(View.GONE);
            }
        }
        // The listener has to be registered before LoadFolderTask starts, or its listing callbacks
        // would be missed.
        messagingController.addListener(adapter.listener);
        // Despite the method's name, this starts LoadFolderTask, which lists local messages into
        // the adapter.
        loadAdStrings();
        // Unread counts are requested for every account in a merged list, and for this account
        // otherwise.
        if (account != null && (accountEmail) != null) {
            if (isMultiAccountMode()) {
                for (Account acc : accounts) {
                    messagingController.getFolderUnreadMessageCount(acc, accountEmail,
                            adapter.listener);
                }
            } else {
                messagingController.getFolderUnreadMessageCount(account,
                        accountEmail, adapter.listener);
            }
        }
        // sharableTaskHelper exists only for the inbox or after a data-version event. Its
        // completion calls loadAdvertisements through taskCallback.
        if (CommonUtils.getActiveConnectedNetwork(activity) != null && sharableTaskHelper != null) {
            sharableTaskHelper.setCurrentAccount(AccountUtils.getCurrentAccount(activity));
            sharableTaskHelper.start(taskCallback);
        }
        refreshList();
        showNotificationDialog();
        // In a beta build that should show the update tip, the tip appears once per instance;
        // non-beta builds always hide it.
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
            SharedPreferences prefs = Preferences.getPreferences(activity).getPreferences();
            // Whole days since the dialog was last dismissed. With no stored time the count starts
            // from 0 and is far above 30; a dismissal 45 days ago gives 45.
            daysSinceNotification = (System.currentTimeMillis() - prefs.getLong(VALUE, 0L))
                             / (1000 * 60 * 60 * 24);
            // The dialog needs a MainFunctionActivity host on tab 0, notifications not allowed, 30
            // or more days since the last one, the legacy flag off, the push window on, and no
            // dialog already up.
            if (!Mail189App.legacyFlag && Mail189App.pushWindowEnabled && daysSinceNotification >= 30
                    && (((MainFunctionActivity) activity).getCurrentTab() == 0)
                    && !CommonUtils.isPostNotificationAllowed((activity)) && !isPaused) {

                final String notificationDes = Preferences.getPreferences(activity).getPreferences()
                        .getString(KEY_NAME, activity.getResources().getString(StringRes.Ja));
                final BalanceDialog dialog = new BalanceDialog(activity,
                        new BalanceDialog.ActionListener() {
                            @Override
                            public void onAction(final Context context, final int action) {
                                CommonUtils.openNotificationSettings(activity);
                            }
                        }, notificationDes);
                dialog.show();
                // The static flag blocks the dialog in every instance until this one is dismissed.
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
                            Preferences.getPreferences(activity).getPreferences().edit().putString(KEY_NAME, activity.getResources().getString(StringRes.Ka)).commit();
                        } else {
                            Preferences.getPreferences(activity).getPreferences().edit().putString(KEY_NAME, activity.getResources().getString(StringRes.Ja)).commit();
                        }
                        // The dismissal time restarts the 30-day wait.
                        Preferences.getPreferences(activity).getPreferences().edit().putLong(VALUE, System.currentTimeMillis()).commit();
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
        // Resets the shared pending file (uri, name, size and shared flag), then updates the
        // attachment bar.
        attachmentUri = null;
        attachmentName = null;
        sLastRefreshTime = 0;
        attachmentSentToMail = false;
        // attachmentUri is null by now, so updateSignInState hides the attachment bar and brings
        // the tab bar back.
        updateSignInState();
    }

    private void startSyncTask() {
        // Starts the shared IP-type query. Its result arrives as an IPTypeData event handled by
        // onEventMainThread.
        IpTypeChecker.getInstance().startQuery(account);
    }

    private String getFolderTitle() {
        // Starts from the folder's display name. The mode branches below may replace it with fixed
        // title strings.
        String title = ((MailAccount) account).getFolderDisplayName(activity, accountEmail);
        // Mode 1 uses its fixed title only when there is more than one account; with one account
        // it keeps the folder name.
        if (mListMode == 1) {
            if (accounts != null && accounts.length > 1) {
                return "\u6240\u6709\u6536\u4ef6\u7bb1";
            }
        }
        if (mListMode == 2) {
            // Mode 2 picks one of two fixed titles: the first when fewer than two accounts exist,
            // the second otherwise.
            title = accounts != null && accounts.length < 2 ? "\u672a\u8bfb\u90ae\u4ef6" : "\u6240\u6709\u672a\u8bfb";
        } else if (mListMode == 3) {
            title = "\u6240\u6709\u661f\u6807";
        } else if (mListMode == 4) {
            title = "\u661f\u6807\u90ae\u4ef6";
        }
        return title;
    }

    /**
     * Runs only while the fragment is active. The account grade tip shows only for a 189 account
     * outside batch mode whose title equals the Sc string.
     */
    private void updateTitleBar() {
        ((K9Activity) activity).runIfFragmentActive(this, new Runnable() {
            @Override
            public void run() {
                actionBar.getTitleView().setVisibility(View.VISIBLE);
                if (getFolderTitle().equals(activity.getResources().getString(StringRes.Sc))
                        && AccountUtils.is189Account(account) && !editMode) {
                    actionBar.setAccountTip(account.getGradeLevel(), View.VISIBLE);
                } else {
                    actionBar.setAccountTip(account.getGradeLevel(), View.GONE);
                }
                actionBar.getActionView().setVisibility(View.GONE);
            }
        });
    }

    private void initSessionClient() {
        if (imageLoader == null) {
            Account sessionAccount;
            if (account != null && account.getEmail().endsWith("@189.cn")) {
                sessionAccount = account;
            } else {
                sessionAccount = Account189Helper.findDefault189Account();
            }
            if (sessionAccount != null) {
                String email = sessionAccount.getEmail();
                imageLoader = new AvatarLoader();
                imageLoader.init(email, ((Mail189App) K9.app).getClientInfo());
            }
        }
    }

    /**
     * Token-based avatar loader, chosen the same way. Without a 189 account it stays null and
     * loadContactImage falls back to default avatars.
     */
    private void initTokenSessionClient() {
        if (imageLoader2 == null) {
            Account sessionAccount;
            if (account != null && account.getEmail().endsWith("@189.cn")) {
                sessionAccount = account;
            } else {
                sessionAccount = Account189Helper.findDefault189Account();
            }
            if (sessionAccount != null) {
                String email = sessionAccount.getEmail();
                imageLoader2 = new AvatarLoader2();
                String token = CommonUtils.getAccessToken(sessionAccount);
                imageLoader2.init(email, token, ((Mail189App) K9.app).getClientInfo());
            }
        }
    }

    /**
     * Resolves the pending URI into a file name and size through loadAttachment, then closes any
     * open share dialog.
     */
    private void openPendingUri() {
        String uri = attachmentUri;
        openLink(Uri.parse(uri == null ? "" : uri));
        Dialog dialog = actionDialog;
        if (dialog != null && dialog.isShowing()) {
            actionDialog.dismiss();
        }
        // Without a file name the method ends here. actionDialog keeps its reference
        // and the confirm dialog is left untouched.
        if (attachmentName == null) {
            return;
        }
        // With a name resolved, both old dialogs are dropped so showThirdPartyDialog and
        // showInviteDialog rebuild them with the new file name and size.
        actionDialog = null;
        handlePendingAccount();
        Dialog confirmDialog = discardDialog;
        if (confirmDialog != null && confirmDialog.isShowing()) {
            discardDialog.dismiss();
        }
        discardDialog = null;
    }

    /**
     * Modes 1 to 4 merge one folder across all accounts; 0 lists one account's folder.
     */
    private boolean isMultiAccountMode() {
        return mListMode == 1
                || mListMode == 2
                || mListMode == 3
                || mListMode == 4;
    }

    private void loadAdStrings() {
        // Lists local messages on the app's two-thread executor, off the UI thread.
        new LoadFolderTask().executeOnExecutor(((Mail189App) K9.app).getTwoThreadExecutor(), new Void[0]);
    }

    private void composeMail() {
        AppStatistic.trackEvent(activity, "Write");
        // Multi-account compose prefers the account whose UUID equals
        // Mail189App.defaultSenderUuid. If none matches after the last account, it uses
        // this.account. An empty accounts array composes nothing.
        if (isMultiAccountMode()) {
            int count = 0;
            for (Account account : accounts) {
                if (account.getUuid().equals(Mail189App.defaultSenderUuid)) {
                    MessageCompose.startCompose(activity, account);
                    return;
                }
                // Example: with three accounts where the third is the default sender, the first
                // two raise count to 2 and the third composes. With no match, count reaches 3 on
                // the last account and this.account composes.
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

    /**
     * A 189 account composes directly. Otherwise the account whose normalised 189 address equals
     * the active calendar account is used, with tips shown unless social_email_tips is set; with
     * no match nothing opens.
     */
    private void composeSocialMail() {
        if (account.getEmail().endsWith("@189.cn")) {
            MessageCompose.startSocialCompose(activity, account, false);
        } else {
            CalendarAccount currentAccount = CalendarManager.getInstance().getActiveAccount();
            if (currentAccount != null) {
                for (Account account1 : accounts) {
                    if (currentAccount.getAccountEmail().equals(
                            CommonUtils.ensure189Address(activity, account1.getEmail()))) {
                        boolean hasTips = CommonUtils.getPrefBoolean(activity,
                                "social_email_tips");
                        MessageCompose.startSocialCompose(activity, account1, !hasTips);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Synchronized, so overlapping task callbacks load the ad lists one at a time. A detached
     * fragment is skipped.
     */
    private synchronized void loadAdvertisements() {
        if (activity == null || activity.isFinishing() || isDestroyed()) {
            return;
        }
        // Ads are loaded only in single-account mode for the folder equal to account.getInboxFolderName().
        if (accountEmail.equals(account.getInboxFolderName()) && !isMultiAccountMode()) {
            // Floating ads go to the float layer, which shows only its first entry.
            activityDataList = AdActivityTask.loadBillActivities(
                    "FloatingAdsListInfo_", "MarketingActivity", false, "");
            if (activityDataList != null && activityDataList.size() > 0) {
                showActivityFloat(activityDataList);
            }
            if (AccountUtils.getCurrentAccount(activity) != null) {
                activityList = AdActivityTask.loadBillActivities(
                        "BillActivityInfo_", "BillActivity",
                        true, AccountUtils.getCurrentAccount(activity).getEmail());
                // Whole days since the bill row was last closed, at 86400000 ms per day. A close
                // 30 hours ago gives 1, which is enough.
                long days = (System.currentTimeMillis() - Mail189App.showBillTime) / 86400000L;

                // With bill activities present and at least a day passed, broadcast the red-dot
                // update and mark the bill entry.
                if (activityList != null && activityList.size() > 0 && days >= 1) {
                    Intent intent = new Intent("updata_bill_invoice_red_dot");
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                    setBillInvoiceRedDot(true);
                }
            }

            // Marketing entries for the header row. Their display type becomes the row priority
            // that getView checks for the pager form.
            activityData = AdActivityTask.loadBillActivities(
                    "MarketingActivityInfo_", "MarketingActivity", AccountUtils.is189Account(account), account.getEmail());
            activityType = AdActivityTask.getDisplayType(
                    "MarketingActivityInfo_", "MarketingActivity", AccountUtils.is189Account(account), account.getEmail());
            publicBarAds = AdActivityTask.loadBillActivities(
                    "PublicBarAdListInfo_", "MarketingActivity", false, "");
            if (publicBarAds != null && publicBarAds.size() > 0) {
                showFirstAd();
            }
            // Message-stream ads, inserted between rows by insertAds after the inbox listing
            // finishes.
            adData = AdActivityTask.loadBillActivities("MessageStreamAdListInfo_", "MarketingActivity", false, "");
        }
    }

    /**
     * Shown after the camera permissions are denied. Back and outside taps cannot close it;
     * confirming opens the app settings.
     */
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
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
    }

    /**
     * Explanation dialog opened by tapping the QoS hint; its single button only dismisses it.
     */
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
        // The flag is recorded first, so later successful changes show a toast instead of this
        // dialog.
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

    /**
     * Explains the scan permissions. Confirming records take_permission_confirm, so later scan
     * taps go straight to the scanner.
     */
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
                        CommonUtils.markPrefFlag(activity, "take_permission_confirm");
                        openCaptureScanner();
                    }

                    @Override
                    public void cancelClicked(TextView button) {
                    }
                }, true);
    }

    private void updateActionButtons() {
        // Runs only while at least one row is checked. The tags and labels it sets are what the
        // batch buttons will act on.
        if (unreadCount > 0) {
            int popButtonTag;
            int hintId;
            int iconId;
            // Any checked row still unread makes the read button mark as read (2); otherwise it
            // marks unread (3). Two checked rows, one read and one unread, give 2.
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
            // Any checked row not starred makes the star button star (4); otherwise it unstars
            // (5).
            if (hasMatchingItems(true)) {
                barButtonTag = 4;
                labelId = StringRes.k9;
            } else {
                barButtonTag = 5;
                labelId = StringRes.n9;
            }
            // These tags are read back as Integer by SmsBlockClickListener and also passed as the
            // filterItems type.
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
        // The text colour is reset each time, so every later state starts from the same colour.
        holder.textView
                .setTextColor(activity.getResources().getColor(ColorRes.o0));
        if (isMultiAccountMode()) {
            footerView.setVisibility(View.GONE);
        } else {
            MessageFolderContext searchContext = folderContext;
            // Without a folder context or account only the spinner is hidden, and the previous
            // text stays.
            if (searchContext == null || account == null) {
                holder.progressBar.setVisibility(View.GONE);
                return;
            }
            boolean isSearching = searchContext.loading;
            boolean noResult = searchContext.loadFailed;
            // Loading shows the loading text and spinner. A failed load shows the failure text;
            // otherwise the load-more text, a highlighted end text for a 189 account in mode 1, or
            // the plain end text.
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
                        // Colours the qc string inside the va string. qc must occur within va,
                        // since indexOf gives the span bounds.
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
        // Three calls within 30 seconds show the history bar once. Calls at 0, 10 and 20 s show
        // it; calls at 0, 20 and 40 s do not, and the count restarts at 1 with a new window at 40
        // s.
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
                clickCount = 1;
                clickWindowStart = System.currentTimeMillis();
            }
        }
        if (shouldReload) {
            needsReload = true;
            bottomBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds the first public bar ad. The caller has checked that the list is non-empty.
     */
    private void showFirstAd() {
        ActivityInfo.ActivityData adData = publicBarAds.get(0);
        ((K9Activity) activity)
                .runIfActive(new BindActivityInfoRunnable(this, adData));
    }

    /**
     * Key of the sign-in activity in the online and close-time records.
     */
    private static final String SIGN_IN_KEY = "signIn";

    /**
     * Static. Set when the share dialog hands the file to mail. While set, the dialog's dismissal
     * and a re-created view keep the attachment bar instead of clearing the pending file.
     */
    private static boolean attachmentSentToMail;

    ImageView headerArrow;

    /**
     * Share dialog for the pending file, built once per file and dropped by openPendingUri so the
     * next one uses new details.
     */
    private MailActionDialog actionDialog;

    /**
     * Discard confirmation for the pending file, rebuilt the same way.
     */
    private ConfirmDiscardDialog discardDialog;

    private ListItemViewProvider itemViewProvider;

    private ImageView attachmentIcon;

    private View avatarContainer;

    private ArrayList<ActivityInfo.ActivityData> floatActivityData;

    private MessageController messageController;

    View moveButton;

    ImageView moveIcon;

    TextView moveText;

    private boolean[] selectedFlags;

    private RelativeLayout mBetaLayout;

    private boolean[] stateFlags;

    private boolean initialized;

    private TextView emptyTextView;

    private View containerView;

    View dividerView;

    private String extraName;

    /**
     * Sorts the second-label summaries in updateMessages newest first.
     */
    private Comparator<MessageSummary> summaryComparator = new MessageDateComparator();

    private AdLoader adLoader = new AdLoader();

    /**
     * Written by saveListPosition on pause and read by restoreListPosition after each local
     * listing.
     */
    private Bundle listPositionBundle = null;

    private boolean batchSelectAll = false;

    private void initActionBar(View view) {
        // Without the ky and scan features the write icon composes directly. Otherwise it toggles
        // the popup menu through WriteActionBarItem.
        if (!Mail189App.kyEnabled && !Mail189App.scanEnabled) {
            this.actionBar.addItem(new NavigationActionBar.IconActionItem(this.activity, DrawableRes.ic_write_mail) {

                @Override
                public void onItemClick() {
                    AppStatistic.trackEvent(MailListFragment.this.activity, "WriteEmail");
                    MailListFragment.this.composeMail();
                }
            });
        } else {
            this.actionBar.addItem(new WriteActionBarItem(this.activity, DrawableRes.ic_write_mail));
        }
        updateTitle();
        this.actionBar.setEditMode(false);
        // A MessageListActivitySkip host shows the action bar's edit-mode title.
        if (this.activity instanceof MessageListActivitySkip) {
            this.actionBar.setEditMode(true);
        }
        this.actionBar.getEditTitleView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
        this.actionBar.getSearchButton().setBackgroundResource(DrawableRes.bg_search_button);
        this.actionBar.getSearchButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationFragment.NavigationActionListener listener = actionListener;
                if (listener != null) {
                    listener.onActionClick();
                }
            }
        });
        this.actionBar.setActionText(activity.getResources().getString(StringRes.action_edit));
        this.actionBar.getActionButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleBatchMode();
            }
        });
        view.findViewById(IdRes.list_title_bar);
        divider = view.findViewById(IdRes.select_all_layout);
        countText = (TextView) view.findViewById(IdRes.select_all_text);
        // The select-all bar shares SmsBlockClickListener with the batch buttons, which tells them
        // apart by view.
        divider.setOnClickListener(new SmsBlockClickListener());
    }

    private void bindHeaderViews(View view) {
        dividerView = view.findViewById(IdRes.tip_layout);
        headerTitle2 = (TextView) view.findViewById(IdRes.tip_text);
        headerArrow = (ImageView) view.findViewById(IdRes.tip_icon);
    }

    private void bindHintViews(View view) {
        hintView = view.findViewById(IdRes.notice_layout);
        containerView = view.findViewById(IdRes.notice_close);
        hintView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOkDialog();
            }
        });
        containerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hintView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Runs only while the fragment is active. It shows the checked count as the menu text.
     */
    private void showBatchTitle() {
        ((K9Activity) activity).runIfFragmentActive(this, new Runnable() {
            @Override
            public void run() {
                actionBar.getSearchButton().setVisibility(View.GONE);
                actionBar.setIconState(account.getUnreadCount(), View.GONE);
                actionBar.getMenuText().setVisibility(View.VISIBLE);
                actionBar.getMenuText().setText(activity.getResources().getString(StringRes.selected_count, unreadCount));
                // When every visible row is checked the label offers deselect-all.
                if (unreadCount == adapter.getVisibleCount()) {
                    countText.setText(activity.getResources().getString(StringRes.deselect_all));
                } else {
                    countText.setText(activity.getResources().getString(StringRes.select_all));
                }
            }
        });
    }

    /**
     * A pending shared file shows the attachment bar and hides the tab bar; otherwise the bar is
     * hidden and the tab bar shown.
     */
    public void updateSignInState() {
        if (attachmentUri != null) {
            emptyView.setVisibility(View.VISIBLE);
            if (activity instanceof MainFunctionActivity) {
                ((MainFunctionActivity) activity).hideTabBar();
                ((MainFunctionActivity) activity).updateDrawerLock(false, 0);
            }
        } else {
            emptyView.setVisibility(View.GONE);
            if (activity instanceof MainFunctionActivity) {
                ((MainFunctionActivity) activity).showTabBar();
                ((MainFunctionActivity) activity).updateDrawerLock(false, 0);
            }
        }
        countText.setText(activity.getResources().getString(StringRes.select_all));
        // Runs only if the batch bar is visible: slide it out, then re-check the sign-in banner,
        // which showBatchBar had hidden through showConfirmDialog(false).
        if (bannerView.getVisibility() != View.GONE) {
            bannerView.setVisibility(View.GONE);
            Animation animation = AnimationUtils.loadAnimation(activity, AnimRes.slide_out_bottom);
            bannerView.startAnimation(animation);
            showConfirmDialog(ActivityOnlineTask.isOnline(SIGN_IN_KEY));
        }
    }

    /**
     * Reverses showBatchActionBar: hides the select-all bar, brings back the back button and
     * action items, and resets the action text to edit.
     */
    public void resetActionBar() {
        divider.setVisibility(View.GONE);
        actionBar.getBackButton().setVisibility(View.VISIBLE);
        actionBar.getActionButton().setVisibility(View.GONE);
        actionBar.setActionText(activity.getResources().getString(StringRes.action_edit));
        actionBar.getItemContainer().setVisibility(View.VISIBLE);
    }

    /**
     * Returns false when it used the press, by closing a swipe menu or leaving batch mode with
     * checks, and true when the host may handle back itself.
     */
    public boolean handleBackPressed() {
        SwipeMenuListView view = listView;
        boolean handled;
        if (view != null && view.isMenuOpen()) {
            listView.closeMenu();
            handled = false;
        } else {
            handled = true;
        }
        if (unreadCount != 0 || editMode) {
            toggleBatchMode();
            handled = false;
        }
        return handled;
    }

    /**
     * Asks for the camera and storage permissions. Success starts the scanner with request 1 for
     * onActivityResult; refusal shows the settings dialog.
     */
    public void openCaptureScanner() {
        ((K9Activity) activity).requestPermissionsWithCallback(
                new String[]{"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE"}, 0,
                new PermissionResultHandler() {
            @Override
            public void onFail() {
                super.onFail();
                showNonCancelableDialog();
            }

            @Override
            public void onPass() {
                Mail189App.cloudManager.record(MailListFragment.this.account, "feedback");
                Intent openCameraIntent = new Intent(activity, CaptureActivity.class);
                startActivityForResult(openCameraIntent, 1);
                if (Build.VERSION.SDK_INT >= 5) {
                    activity.overridePendingTransition(AnimRes.scan_enter, android.R.anim.fade_out);
                }
            }
        });
    }

    /**
     * With unread mail only the title is refreshed. Otherwise the grade task runs, when it exists,
     * and refreshes the title on success.
     */
    public void refreshList() {
        if (account.getUnreadCount() > 0) {
            updateTitle();
        } else {
            if (refreshTask == null) {
                return;
            }
            refreshTask.start(refreshListener);
        }
    }

    public void restoreListPosition() {
        Bundle bundle = listPositionBundle;
        if (bundle == null) {
            return;
        }
        // Clamps the saved position to the last row: 15 saved with 10 rows gives 9. -1
        // (ListView.INVALID_POSITION) clears the selection instead.
        int position = bundle.getInt("listPosition", -1);
        if (position >= listView.getCount()) {
            position = listView.getCount() - 1;
        }
        if (position == -1) {
            listView.setSelected(false);
        } else {
            listView.setSelection(position);
        }
    }

    public void saveListPosition() {
        listPositionBundle = new Bundle();
        // getSelectedItemPosition returns INVALID_POSITION in touch mode, so restoreListPosition
        // often receives -1.
        listPositionBundle.putInt("listPosition", listView.getSelectedItemPosition());
    }

    public void toggleBatchMode() {
        if (!editMode) {
            // An empty list cannot enter batch mode.
            if (adapter.getCount() == 0) {
                return;
            }
            editMode = true;
            // notifyDataSetChanged redraws the rows with their check boxes.
            adapter.notifyDataSetChanged();
            showBatchBar();
            showBatchActionBar();
            showBatchTitle();
            listView.setRefreshHeaderVisibility(View.GONE);
            AppStatistic.trackEvent(activity, "Batch");
        } else {
            // Leaving batch mode unchecks every row through applyFilter(false) before the bars are
            // restored.
            editMode = false;
            batchSelectAll = false;
            adapter.notifyDataSetChanged();
            applyFilter(false);
            updateSignInState();
            resetActionBar();
            updateListVisibility();
            listView.setRefreshHeaderVisibility(View.VISIBLE);
        }
    }

    /**
     * The unread icon appears only on the inbox title of a 189 account outside batch mode.
     */
    public void updateTitle() {
        if (accountEmail != null) {
            actionBar.setTitle(getFolderTitle());
            if (getFolderTitle().equals(activity.getResources().getString(StringRes.folder_inbox))
                    && AccountUtils.is189Account(account) && !editMode) {
                actionBar.setIconState(account.getUnreadCount(), View.VISIBLE);
            } else {
                actionBar.setIconState(account.getUnreadCount(), View.GONE);
            }
        }
    }

    public void showBatchBar() {
        if (activity instanceof MainFunctionActivity) {
            ((MainFunctionActivity) activity).hideTabBar();
            ((MainFunctionActivity) activity).updateDrawerLock(true, 0);
        }
        // A pending attachment bar gives way to the batch bar.
        if (attachmentUri != null) {
            emptyView.setVisibility(View.GONE);
        }
        if (bannerView.getVisibility() != View.VISIBLE) {
            bannerView.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(activity, AnimRes.slide_in_bottom);
            bannerView.startAnimation(animation);
            // Moving is offered only outside the account's special folders
            if (!isMultiAccountMode() && CommonUtils.isPopAccount(account) && accountEmail != null
                    && !account.getOutboxFolderName().equals(accountEmail)
                    && !account.getDraftsFolderName().equals(accountEmail)
                    && !(AccountUtils.is189Account(account)
                    && (activity.getResources().getString(StringRes.virtual_folder_name).equals(accountEmail)
                    || activity.getResources().getString(StringRes.virtual_folder_name_alt).equals(accountEmail)))) {
                // The move button is active only when showItemMenu's move conditions hold;
                // otherwise it is greyed and disabled.
                moveButton.setEnabled(true);
                moveIcon.setImageResource(DrawableRes.ic_move_active);
                moveText.setTextColor(getResources().getColorStateList(ColorRes.batch_text_selector));
            } else {
                moveButton.setEnabled(false);
                moveIcon.setImageResource(DrawableRes.ic_move);
                moveText.setTextColor(getResources().getColor(ColorRes.batch_text_disabled));
            }
            // Hides the sign-in banner while the batch bar covers that area.
            showConfirmDialog(false);
        }
    }

    public void showInviteDialog() {
        // Built once and reused. Confirming clears the pending shared file; cancelling keeps it.
        if (discardDialog == null) {
            discardDialog = new ConfirmDiscardDialog(activity, attachmentName, MiscRes.confirm_dialog_theme);
            discardDialog.setListener(new ConfirmDiscardDialog.DiscardListener() {
                @Override
                public void onConfirm() {
                    clearPendingState();
                }

                @Override
                public void onCancel() {}
            });
        }
        discardDialog.show();
    }

    public void showThirdPartyDialog() {
        if (actionDialog == null) {
            actionDialog = new MailActionDialog(activity, attachmentName, sLastRefreshTime, MiscRes.action_dialog_theme);
            actionDialog.setActionListener(new MailActionDialog.ActionListener() {
                @Override
                public void onShareToMail() {
                    AppStatistic.trackEvent(activity, "ThirdPartyMail");
                    // Only records that the file went to mail. The dismissal listener then keeps
                    // the attachment bar.
                    attachmentSentToMail = true;
                }

                @Override
                public void onBackupToCloud() {
                    AppStatistic.trackEvent(activity, "ThirdPartyBackupCloudDisk");
                    attachmentSentToMail = false;
                    ArrayList<String> list = new ArrayList<>();
                    list.add(attachmentUri);
                    Activity context = activity;
                    // Backs the pending file up to the default account's cloud space.
                    EcloudManageActivity.startWithFiles(context, AccountUtils.getInstance(context).getDefaultAccount().getUuid(), list);
                }

                @Override
                public void onNewMail() {
                    AppStatistic.trackEvent(activity, "ThirdPartyNewMail");
                    attachmentSentToMail = false;
                    // Composes a new mail with the pending URI, or with an empty URI when none is
                    // set.
                    MessageCompose.actionComposeWithUri(activity, account,
                            Uri.parse(attachmentUri != null ? attachmentUri : ""));
                }
            });
            actionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Dismissal keeps the attachment bar only when the file went to mail; any
                    // other path clears the pending file.
                    if (attachmentSentToMail) {
                        updateSignInState();
                    } else {
                        clearPendingState();
                    }
                }
            });
        }
        actionDialog.show();
    }

    public void showBatchActionBar() {
        divider.setVisibility(View.VISIBLE);
        actionBar.getBackButton().setVisibility(View.GONE);
        actionBar.getActionButton().setVisibility(View.VISIBLE);
        actionBar.setActionText(activity.getResources().getString(StringRes.action_cancel));
        actionBar.getItemContainer().setVisibility(View.GONE);
    }

    private void bindTipViews(View view) {
        // Beta tip, starting hidden. Tapping its text opens the portal page, and its close button
        // hides it.
        lineView = view.findViewById(IdRes.portal_tip_layout);
        lineView.setVisibility(View.GONE);
        emptyTextView = (TextView) view.findViewById(IdRes.portal_tip_text);
        gradientView = view.findViewById(IdRes.portal_tip_close);
        emptyTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PortalPageLauncher launcher = new PortalPageLauncher(activity,
                        account.getEmail(), getResources().getString(StringRes.portal_title));
                launcher.openPage();
            }
        });
        gradientView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lineView.setVisibility(View.GONE);
            }
        });
    }

    private void bindAdViews(View view) {
        adView = (YidaAdView) view.findViewById(IdRes.ad_view);
        adContainer = (FrameLayout) view.findViewById(IdRes.ad_container);
        adCloseButton = view.findViewById(IdRes.ad_close);
        adView.setAdViewListener(adListener);
        adCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adContainer.setVisibility(View.GONE);
                // Closing the banner records the close time under the sign-in key. updateAdBanner
                // then keeps it hidden through AdActivityTask.isAdvertClosed.
                ActivityOnlineTask.saveAdvertCloseTime(SIGN_IN_KEY);
            }
        });
        adContainer.setVisibility(View.GONE);
    }

    private void setBillInvoiceRedDot(boolean isShow) {
        // Stored in both the static field and preferences so other screens can read it. Showing it
        // also opens guide 3 on the host.
        Mail189App.showBillInvoiceRedicon = isShow;
        Preferences prefs = Preferences.getPreferences(activity);
        prefs.getSharedPreferences().edit()
                .putBoolean("isShowBillInvoierRedicon", Mail189App.showBillInvoiceRedicon).commit();
        if (isShow) {
            ((K9Activity) activity).runIfFragmentActive(MailListFragment.this,
                    new Runnable() {

                        @Override
                        public void run() {
                            ((MainFunctionActivity) activity).showGuide(3);
                        }
                    });
        }
    }

    private void bindPopupViews(View view) {
        ActionClickListener clickListener = new ActionClickListener();
        // The popup content is inflated here. The same views are the ones ActionClickListener
        // compares by reference.
        loadingView = LayoutInflater.from(activity).inflate(LayoutIds.popup_more_menu, null);
        topBar = (RelativeLayout) loadingView.findViewById(IdRes.popup_top_item);
        topBar.setOnClickListener(clickListener);
        bottomBar2 = (RelativeLayout) loadingView.findViewById(IdRes.popup_bill_item);
        bottomBar2.setOnClickListener(clickListener);
        if (Mail189App.kyEnabled) {
            bottomBar2.setVisibility(View.VISIBLE);
        } else {
            bottomBar2.setVisibility(View.GONE);
        }
        moreBar = (RelativeLayout) loadingView.findViewById(IdRes.popup_more_item);
        moreBar.setOnClickListener(clickListener);
        if (Mail189App.scanEnabled) {
            moreBar.setVisibility(View.VISIBLE);
        } else {
            moreBar.setVisibility(View.GONE);
        }
        adLayout = (RelativeLayout) loadingView.findViewById(IdRes.popup_ad_item);
        adLayout.setOnClickListener(clickListener);
        mBetaLayout = (RelativeLayout) loadingView.findViewById(IdRes.popup_beta_item);
        arrowIcon = (ImageView) loadingView.findViewById(IdRes.popup_beta_badge);
        // Once the beta entry has been opened, its badge stays hidden.
        if (CommonUtils.getPrefBoolean(activity, "beta_version_attend")) {
            arrowIcon.setVisibility(View.INVISIBLE);
        }
        mBetaLayout.setOnClickListener(clickListener);
        // The beta entry shows for the inbox only when AppUpgradeFramework.mVersionType is 1.
        if (accountEmail != null && accountEmail.equals(account.getInboxFolderName())) {
            if (AppUpgradeFramework.mVersionType == 1) {
                mBetaLayout.setVisibility(View.VISIBLE);
            } else {
                mBetaLayout.setVisibility(View.GONE);
            }
        }
    }

    public void bindSelectionViews(View view) {
        emptyView2 = view.findViewById(IdRes.guide_layout);
        adImageView = (ImageView) view.findViewById(IdRes.guide_image);
        adTitleView = (TextView) view.findViewById(IdRes.guide_text);
        leftButton = (Button) view.findViewById(IdRes.guide_left_button);
        rightButton = (Button) view.findViewById(IdRes.guide_right_button);
        // Both guide buttons share one listener that tells them apart by view and tag.
        leftButton.setOnClickListener(new BottomBarClickListener());
        rightButton.setOnClickListener(new BottomBarClickListener());
        emptyView2.setVisibility(View.GONE);
    }

    public void dismissPopup() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    public int getSortMode() {
        return mListMode;
    }

    private void bindSignInViews(View view) {
        // Attachment bar of the pending shared file. Tapping it opens the share dialog and its
        // close button opens the discard confirmation.
        emptyView = view.findViewById(IdRes.attachment_bar);
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showThirdPartyDialog();
            }
        });
        attachmentIcon = (ImageView) view.findViewById(IdRes.attachment_icon);
        // A name resolved earlier sets the icon right away for a re-created view.
        if (attachmentName != null) {
            CommonUtils.setFileIcon(attachmentIcon, attachmentName);
        }
        avatarContainer = view.findViewById(IdRes.attachment_close);
        avatarContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInviteDialog();
            }
        });
    }

    private void openTopicAggregation(ListItem desItem) {
        String title = desItem.getTitle();
        ArrayList<String> uids = new ArrayList<String>();
        ArrayList<MessageSummary> messageSummarys = new ArrayList<MessageSummary>();
        ((FolderItem) desItem).collectSummaries(messageSummarys);
        for (MessageSummary message : messageSummarys) {
            uids.add(message.messageUid);
        }
        AppStatistic.trackEvent(activity, "TopicAggregation");
        MessagePolymerizationActivity.start(activity, account.getUuid(), accountEmail, title, uids, null);
    }

    private void showItemMenu(final ListItem item) {
        List<String> menuItems = new ArrayList<String>();
        List<Integer> menuicon = new ArrayList<Integer>();
        // The first entry toggles read state and the second toggles the star. A third, move, is
        // added only for single-account POP folders other than the outbox, drafts and the 189
        // virtual folders.
        if (item.getSummary().read) {
            menuItems.add(activity.getResources().getString(StringRes.mark_unread));
            menuicon.add(DrawableRes.ic_mark_unread);
        } else {
            menuItems.add(activity.getResources().getString(StringRes.mark_read));
            menuicon.add(DrawableRes.ic_mark_read);
        }
        if (item.getSummary().starred) {
            menuItems.add(activity.getResources().getString(StringRes.unstar));
        } else {
            menuItems.add(activity.getResources().getString(StringRes.star));
        }
        if (!isMultiAccountMode() && CommonUtils.isPopAccount(account) && accountEmail != null
                && !account.getOutboxFolderName().equals(accountEmail)
                && !account.getDraftsFolderName().equals(accountEmail)
                && !(AccountUtils.is189Account(account)
                && (activity.getResources().getString(StringRes.virtual_folder_name).equals(accountEmail)
                || activity.getResources().getString(StringRes.virtual_folder_name_alt).equals(accountEmail)))) {
            menuItems.add(activity.getResources().getString(StringRes.menu_move));
        }
        menuicon.add(DrawableRes.ic_star);
        menuicon.add(DrawableRes.ic_move);
        CN21BottomListDialog.Builder builder = new CN21BottomListDialog.Builder(activity);
        builder.setItems(menuItems).setIcons(menuicon)
                .setOnItemClickListener(new CN21BottomListDialog.OnItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        // Positions follow the list built above: 0 read, 1 star, 2 move. Position
                        // 2 exists only when the move entry was added.
                        switch (position) {
                            case 0:
                                toggleReadState(item);
                                break;
                            case 1:
                                toggleStarState(item);
                                break;
                            case 2:
                                moveToFolder(item);
                                break;
                            default:
                                break;
                        }
                        // Picking an entry also closes the row's swipe menu.
                        if (listView != null && listView.isMenuOpen())
                            listView.closeMenu();
                    }
                }).show();
    }

	private boolean forceRefresh = false;
    
	@Override
	protected boolean shouldShowRedpoint() {
		// The red point is never shown for merged lists.
		if (isMultiAccountMode()) {
			return false;
		}
		return true;
	}
	
    private Bundle savedBundle = null;
	
	public void initTabViews(View mainView){
		
		bannerView = mainView.findViewById(IdRes.X2);
		bannerView.setOnClickListener(new SmsBlockClickListener());
		batchActionView = mainView.findViewById(IdRes.ce);
		activityIcon = (ImageView) mainView.findViewById(IdRes.ae);
		headerTitle = (TextView) mainView.findViewById(IdRes.be);
		batchActionView.setOnClickListener(new SmsBlockClickListener());
		activityCard = mainView.findViewById(IdRes.Zd);
		activityImage = (ImageView) mainView.findViewById(IdRes.Xd);
		activityDesc = (TextView) mainView.findViewById(IdRes.Yd);
		activityCard.setOnClickListener(new SmsBlockClickListener());

		bottomDivider = mainView.findViewById(IdRes.Ud);
		bannerText = (TextView) mainView.findViewById(IdRes.Td);
		bottomDivider.setOnClickListener(new SmsBlockClickListener());
		emptyView3 = mainView.findViewById(IdRes.Rd);
		TextView emptyView4 = (TextView) mainView.findViewById(IdRes.Qd);
		emptyView3.setOnClickListener(new SmsBlockClickListener());
		// The move entry of the batch bar, enabled or greyed out by showBatchBar.
		moveButton = batchActionView;
		moveIcon = activityIcon;
		moveText = headerTitle;
	}
	

	private void performBatchActionForItem(ListItem item) {
		// isDeleted reads the summary's starred field, so a starred row is unstarred (5) and any
		// other row starred (4).
		int action = 4;
		if (item.isDeleted()) {
			action = 5;
		}
		performBatchAction(action, Collections.singletonList(item));
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Bus event from the IP-type query. With a network and a live fragment, ipType 2 shows a long
	 * toast.
	 */
	public void onEventMainThread(IPTypeData isVpnEvent) {

		if (activity == null) {
			return;
		}
		if (activity.isFinishing() || isDestroyed()) {
			return;
		}
		if (CommonUtils.getActiveConnectedNetwork(activity) == null) {
			return;
		}
		if (isVpnEvent == null) {
			return;
		}
		if (isVpnEvent.ipType == 2) {
			CommonUtils.showLongToast(activity, activity.getResources().getString(StringRes.td));
		}
	}

	private void openMessage(ListItem item) {
		if (item == null) {
			return;
		}

		// Opening a message ends batch mode and unchecks all rows.
		if (unreadCount != 0 || editMode) {
			editMode = false;
			applyFilter(false);
		}

		boolean negation = false;
		synchronized (item) {
			// When the body text equals account.getDraftsFolderName(), the item is reopened in the composer instead
			// of the viewer.
			negation = item.getBodyText().equals(account.getDraftsFolderName());
		}
		// getBodyText returns the summary's folder name, so drafts reopen in the composer for
		// editing.
		if (negation) {
			MessageReference forEditMessag = null;
			synchronized (item) {
				forEditMessag = item.getMessage().toMessageReference();
			}
			MessageCompose.startEditDraft(activity, account, forEditMessag);

		} else {
			ArrayList<MessageReference> messageRefs = new ArrayList<MessageReference>();
			ArrayList<ListItem> listItems = new ArrayList<ListItem>();
			// Works on a copy so iteration does not hold the items lock.
			adapter.copyItems(listItems);
			// The navigation list skips ads, rows without a summary, and the collapsed row.
			for (ListItem listItem : listItems) {
				MessageSummary summary = listItem.getMessage();
				if (summary == null) {
					continue;
				} else if (listItem instanceof AdItem) {
					continue;
				} else if (listItem.isSelected()) {
					continue;
				} else {
					synchronized (summary) {
						messageRefs.add(summary.toMessageReference());
					}
				}
			}

			MessageSummary message = item.getMessage();
			MessageReference messageReference = null;
			synchronized (message) {
				messageReference = message.toMessageReference();
			}
			Log.i("k9", "MessageList sending message " + messageReference);

			// getUnreadCount counts unread summaries; one is taken off when the opened row is
			// still unread, since it is about to be read. Example: 5 unread, opening an unread row
			// passes 4.
			int itemCount = adapter.getUnreadCount();
			if (!item.isFlagged()) {
				// 即将阅读到已读邮件，未读邮件数减一
				itemCount--;
			}          
			MessageView.startForResult(activity, messageReference, messageRefs, item.getTitle(), itemCount, activity.getIntent(),
					12, attachmentUri);
		}

		// setFlagged writes the summary's read field, so the row shows as read right away.
		item.setFlagged(true);
	}

	// True if any of the listed items lacks the checked state.
	private boolean hasMatchingItems(boolean deleted) {
		// Filter 6 takes every checked row. The loop then reports whether any of them is unread
		// (false) or not starred (true).
		ArrayList<ListItem> activeItems = new ArrayList<ListItem>();
		adapter.filterItems(activeItems, 6);
		for (ListItem item : activeItems) {
			if (!(deleted ? item.isDeleted() : item.isFlagged())) {
				return true;
			}
		}
		return false;
	}

	public void onEventMainThread(DataVersionInfo info) {

		if (activity == null) {
			return;
		}
		if (activity.isFinishing() || isDestroyed()) {
			return;
		}

		// A data-version change drops the current ad rows and reloads ads from the restarted task.
		if (adapter != null) {
			adapter.removeAdItems();
		}
		if (sharableTaskHelper == null) {
			sharableTaskHelper = new AdActivityTask(activity, account, null);
		}
		sharableTaskHelper.start(taskCallback);
	}
	


	private void toggleSmsNotify(ListItem item) {
		// Without a stored SMS setting nothing changes.
		SmsNotifyInfo.SmsNotifySetting setting = ((MailAccount) account).getSmsNotifySetting();
		if (setting == null) {
			return;
		}

		// getSnippet returns the row's recipient address, which is the value toggled in the send
		// list.
		final String msisdn = item.getSnippet();
		String sendList = setting.sendList;
		if (sendList == null) {
			sendList = "";
		}

		boolean enabled = false;

		// Transitions: "-1" becomes "13" with only this address; "11" becomes "12" with only this
		// address. "13" and "12" toggle the address in the list.
		if (setting.notifyMethod.equals("-1")) {
			setting.sendList = msisdn;
			setting.notifyMethod = "13";
			enabled = true;
		} else if (setting.notifyMethod.equals("11")) {
			setting.sendList = msisdn;
			setting.notifyMethod = "12";
		} else if (setting.notifyMethod.equals("13")) {

			String data;
			// In "13", adding an address enables it and removing it disables it. Example: list
			// "a,b" without "b" gives "a" and the method stays "13".
			if (!TextUtils.isEmpty(sendList)) {
				if (sendList.contains(msisdn)) {
					data = removeValueFromCsv(sendList, msisdn);
				} else {
					data = sendList + "," + msisdn;
					enabled = true;
				}
			} else {
				data = msisdn;
				enabled = true;
			}

			// An emptied list under "13" falls back to "-1".
			if (TextUtils.isEmpty(data)) {
				setting.notifyMethod = "-1";
			}
			setting.sendList = data;
		} else if (setting.notifyMethod.equals("12")) {

			String data;
			if (!TextUtils.isEmpty(sendList)) {
				// In "12" the meaning is reversed: removing an address counts as enabled and
				// adding it does not.
				if (sendList.contains(msisdn)) {
					data = removeValueFromCsv(sendList, msisdn);
					enabled = true;
				} else {
					data = sendList + "," + msisdn;
				}
			} else {
				data = msisdn;
			}

			// An emptied list under "12" falls back to "11".
			if (TextUtils.isEmpty(data)) {
				setting.notifyMethod = "11";
			}
			setting.sendList = data;
		}

		AppStatistic.trackEvent(activity, enabled ? "LeftOpenMessagReminder" : "LeftCloseMessagReminder");
		final boolean es = enabled;
		// The changed setting is sent off the UI thread. Only a reply with errorCode 0 stores it
		// on the account.
		new SmsNotifyTask(getTaskManager(), account, false, activity, new SmsNotifyTask.SmsNotifyListener() {

			@Override
			public void onResult(boolean success, SmsNotifyInfo smsNotifySetting) {
				if (smsNotifySetting == null || smsNotifySetting.errorCode != 0) {
					CommonUtils.showShortToast(activity, activity.getResources().getString(StringRes.Ec));
				} else {
					((MailAccount) account).setSmsNotifySetting(setting);
					// Enabling, or a success dialog already shown once, gives a toast; the first
					// disabling shows the success dialog.
					if (es || CommonUtils.getPrefBoolean(activity, "showSmsSetBlockSuccessDialog")) {
						String toastMsg = activity.getResources().getString(es ? StringRes.Fc : StringRes.Cc);
						CommonUtils.showShortToast(activity, toastMsg);
					} else {
						showSmsBlockSuccessDialog();
					}
				}
				adapter.notifyDataSetChanged();
			}
		}, false).executeOnExecutor(((Mail189App) K9.app).getTwoThreadExecutor(),
						new SmsNotifyInfo.SmsNotifySetting[] { setting });
	}

	private void startChooseFolder(ListItem item) {
		// Accounts that cannot move messages get no folder chooser.
		if (!messagingController.isMoveCapable(account)) {
			return;
		}

		Intent intent = new Intent(activity, ChooseFolderActivity.class);
		intent.putExtra("com.cyrovio.mailapp.ChooseFolder_account", account.getUuid());
		intent.putExtra("com.cyrovio.mailapp.ChooseFolder_curfolder", accountEmail);
		intent.putExtra("com.cyrovio.mailapp.ChooseFolder_selfolder", account.getLastSelectedFolderName());
		// With an item the chooser returns that message's reference; with null, onActivityResult
		// moves all checked rows.
		intent.putExtra("com.cyrovio.mailapp.ChooseFolder_message",
				item != null ? item.getMessage().toMessageReference() : null);

		// Starts through the activity with request 11.
		activity.startActivityForResult(intent, 11);
	}

	private void openSenderMessages(ListItem item) {
		AppStatistic.trackEvent(activity, "EnterpriseList");

		final String title = item.getTitle();
		final String email = item.getRecipient();

		ArrayList<MessageSummary> msgses = new ArrayList<MessageSummary>();
		ArrayList<String> uids = new ArrayList<String>();

		// A thread row passes every member uid; any other row passes its own.
		if (item instanceof FolderItem) {
			((FolderItem) item).collectMessages(msgses);
		} else {
			MessageSummary summary = item.mMessage;
			msgses.add(summary);
		}

		for (MessageSummary summary : msgses) {
			uids.add(summary.messageUid);
		}

		MessagePolymerizationActivity.start(activity, account.getUuid(), accountEmail, email, uids, title);
	}

	public void updatePushState(Account account, boolean pushing) {
		if (this.account != null && accountEmail != null) {
			// pushing is true after an authentication failure: the stored folder refresh time is
			// cleared, so the next pull is not throttled. Otherwise the time is set to now, which
			// onRefresh checks against its 5-second window.
			if (pushing) {
				((MailAccount) account).clearFolderRefreshTime(Preferences.getPreferences(activity), accountEmail);
				// The reporting account and this fragment's account are both updated when they
				// differ.
				if (!this.account.equals(account)) {
					((MailAccount) this.account).clearFolderRefreshTime(Preferences.getPreferences(activity), accountEmail);
				}
			} else {
				((MailAccount) account).setFolderRefreshTime(Preferences.getPreferences(activity), accountEmail);
				if (!this.account.equals(account)) {
					((MailAccount) this.account).setFolderRefreshTime(Preferences.getPreferences(activity), accountEmail);
				}
			}
		}

		// Once no account is mid-sync (every accountVisible slot true) the pull header is reset.
		boolean allInitialized = true;
		for (boolean value : accountVisible) {
			allInitialized = allInitialized && value;
		}
		if (allInitialized) {
			listView.resetState();
		}
	}

	private void updateEmptyState(int msgLenth) {
		// 0 hides the guide. 1 picks image, text and compose or inbox button by folder title. 3
		// offers reload; 4 offers reload plus feedback. Other values hide it.
		if (msgLenth == 0) {
			emptyView2.setVisibility(View.GONE);
		} else {
			emptyView2.setVisibility(View.VISIBLE);
			if (msgLenth == 1) {
				rightButton.setVisibility(View.GONE);
				String currentFolderName = getFolderTitle();
				if (currentFolderName.equals(getResources().getString(StringRes.Uc))) {
					adImageView.setImageResource(DrawableRes.p5);
					adTitleView.setText(getString(StringRes.u9));
					leftButton.setVisibility(View.VISIBLE);
                    leftButton.setText(getResources().getString(StringRes.P9));
					leftButton.setTag("messagecompose");
				} else if (currentFolderName.equals(getResources().getString(StringRes.Qc))) {
					adImageView.setImageResource(DrawableRes.d2);
					adTitleView.setText(getString(StringRes.q9));
					leftButton.setVisibility(View.VISIBLE);
                    leftButton.setText(getResources().getString(StringRes.P9));
					leftButton.setTag("messagecompose");
				} else if (currentFolderName.equals(getResources().getString(StringRes.Oc))
						|| currentFolderName.equals(getResources().getString(StringRes.X3))) {
					adImageView.setImageResource(DrawableRes.B6);
					adTitleView.setText(getString(StringRes.x9));
					leftButton.setVisibility(View.VISIBLE);
					leftButton.setText(getResources().getString(StringRes.Y8));
					leftButton.setTag("inbox");
				} else if (currentFolderName.equals(getResources().getString(StringRes.kd))
						|| currentFolderName.equals(getResources().getString(StringRes.ld))
						|| currentFolderName.equals(getResources().getString(StringRes.T))
						|| currentFolderName.equals(getResources().getString(StringRes.Sc))) {
					adImageView.setImageResource(DrawableRes.W3);
					adTitleView.setText(getString(StringRes.r9));
					leftButton.setVisibility(View.VISIBLE);
                    leftButton.setText(getResources().getString(StringRes.P9));
					leftButton.setTag("messagecompose");
				} else {
					adImageView.setImageResource(DrawableRes.q5);
					adTitleView.setText(getString(StringRes.v9));
					leftButton.setVisibility(View.VISIBLE);
					leftButton.setText(getResources().getString(StringRes.Y8));
					leftButton.setTag("inbox");
				}
			} else if (msgLenth == 3) {
				adImageView.setImageResource(DrawableRes.y2);
				adTitleView.setText(getString(StringRes.s9));
				leftButton.setVisibility(View.VISIBLE);
				leftButton.setText(getString(StringRes.vb));
				leftButton.setTag("reload");
				rightButton.setVisibility(View.GONE);
			} else if (msgLenth == 4) {
				adImageView.setImageResource(DrawableRes.z2);
				adTitleView.setText(getString(StringRes.w9));
				leftButton.setVisibility(View.VISIBLE);
				leftButton.setText(getString(StringRes.ub));
				leftButton.setTag("reload");
				rightButton.setVisibility(View.VISIBLE);
			} else {
				emptyView2.setVisibility(View.GONE);
			}
		}
	}

	
	private void performBatchAction(int action, List<ListItem> selectedItems) {
		// Actions: 1 delete, 2 mark seen, 3 mark unseen, 4 flag, 5 unflag. An empty selection does
		// nothing.
		if (selectedItems.isEmpty()) {
			return;
		}
		Account account = this.account;
		ArrayList<MessageSummary> summaries = new ArrayList<MessageSummary>();
		for (ListItem item : selectedItems) {
			// In thread mode a row with several messages expands into all its members.
			if (adapter.isLoading()) {
				FolderItem folderItem = (FolderItem) item;
				if (folderItem.getMessageCount() == 1) {
					summaries.add(item.getMessage());
				} else {
					folderItem.collectMessages(summaries);
				}
			} else {
				summaries.add(item.getMessage());
			}
		}
		ArrayList<Message> messages = new ArrayList<Message>();
		for (MessageSummary summary : summaries) {
			String folderName = summary.folderName;
			String uid = summary.messageUid;
			try {
				// In merged lists each summary loads from the account with its UUID. A summary
				// without a match, or whose load fails, is left out.
				if (this.isMultiAccountMode()) {
                    for (Account acc : accounts) {
						if (acc.getUuid().equals(summary.accountUuid)) {
							messages.add(messagingController.loadMessage(acc, folderName, uid));
							break;
						}
					}
				} else {
					messages.add(messagingController.loadMessage(account, folderName, uid));
				}
			} catch (MessagingException e) {
				e.printStackTrace();
			}
		}
		// The controller call goes out and the rows are updated locally without waiting for
		// callbacks.
		if (action == 1) {

			messagingController.deleteMessages(messages.toArray(EMPTY_MESSAGES), null);
			adapter.removeSessions(summaries);
		} else if (action == 2) {
			messagingController.setFlag(messages.toArray(EMPTY_MESSAGES), Flag.SEEN, true, adapter.messagingListener);

			// In the unread-only mode, rows marked read leave the list; elsewhere only their read
			// state changes.
			if (mListMode == 2) {
				adapter.removeSessions(summaries);
			} else {
                adapter.setMessagesChecked(summaries, true);
			}
		} else if (action == 3) {
			messagingController.setFlag(messages.toArray(EMPTY_MESSAGES), Flag.SEEN, false, adapter.messagingListener);
            adapter.setMessagesChecked(summaries, false);
		} else if (action == 4) {
			messagingController.setFlag(messages.toArray(EMPTY_MESSAGES), Flag.FLAGGED, true, adapter.messagingListener);
            adapter.setSessionsFlag(summaries, true);
		} else if (action == 5) {
			messagingController.setFlag(messages.toArray(EMPTY_MESSAGES), Flag.FLAGGED, false, adapter.messagingListener);
			// In the starred modes, unflagged rows leave the list.
			if (mListMode == 3 || mListMode == 4) {
				adapter.removeSessions(summaries);
			} else {
                adapter.setSessionsFlag(summaries, false);
			}
		}
	}
	
	private void toggleReadState(ListItem item) {
		// isFlagged returns the read field, so a read row is marked unread (3) and an unread row
		// read (2).
		performBatchAction(item.isFlagged() ? 3 : 2, Collections.singletonList(item));
		adapter.notifyDataSetChanged();
	}

	private void applyFilter(boolean exitMode) {
		// true checks every message row and false unchecks them. The checked count and batch title
		// follow.
		adapter.countItems(exitMode);
		adapter.notifyDataSetChanged();
		unreadCount = adapter.getPendingCount();
		showBatchTitle();
		updateBatchActionBar();
	}

	private void removeItem(ListItem item, int position) {
		final List<ListItem> selectedItems = Collections.singletonList(item);
		// With a position, the row animates out first and is deleted when the animation ends. -1
		// deletes at once.
		if (position >= 0) {
			listView.dismissItem(position, new SwipeMenuListView.OnDismissListener() {

				@Override
				public void onDismiss() {
					performBatchAction(1, selectedItems);
				}
			});
		} else {
			performBatchAction(1, selectedItems);
		}
	}
	
	public void configure(int listMode, Account account, String folderEmail, boolean force, String folderDisplayName) {
		// folderDisplayName goes into accountName, which openPendingMessage later compares with
		// message ids.
		mListMode = listMode;
		this.account = account;
		accountEmail = folderEmail;
		forceRefresh = force;
		accountName = folderDisplayName;

		// folderEmail must be non-null. The starred folder name is replaced by account.getInboxFolderName() and
		// forced into mode 4.
		if (folderEmail.equals(K9.app.getResources().getString(StringRes.Yc))) {
			AppStatistic.trackEvent(activity, "Star");
			accountEmail = this.account.getInboxFolderName();
			mListMode = 4;
		}
	}
	
	private void showTodoTimePicker(final ListItem item) {
		// Picking a time creates a calendar event from the row's thread id and message id.
		TimePickerBuilder timePickerBuilder = new TimePickerBuilder(activity, new OnTimeSelectListener() {
					@Override
					public void onTimeSelect(Date date, View v) {
						OnekeyCalendar.quickCreateEvent(activity, item.getSender(), item.getMessageKey(), date);
					}
				});
		timePickerBuilder.setTimeSelectChangeListener(new OnTimeSelectChangeListener() {
			
			@Override
			public void onTimeSelectChanged(Date date){
            }
		});
		timePickerBuilder.setType(new boolean[] {true, true, true, true, true, true});
		timePickerBuilder.setTitleText("待办任务");
		timePickerBuilder.setCancelListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
		timePickerBuilder.setShortcutListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mTimePicker.pickerWheels.applyShortcut(2);	
					}
				});
		timePickerBuilder.setNextListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mTimePicker.pickerWheels.selectNext();
						
					}
				});
		timePickerBuilder.setPreviousListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mTimePicker.pickerWheels.selectPrevious();					
					}
				});
		timePickerBuilder.setResetListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mTimePicker.pickerWheels.resetSelection();
					}
				});
		timePickerBuilder.setItemVisibleCount(5);
		timePickerBuilder.setLineSpacingMultiplier(2.0f);
		// mTimePicker is assigned only here, so the wheel buttons need build to have returned.
		mTimePicker = timePickerBuilder.build();
	}

	private View batchActionBarEdit;

	/**
	 * @param existingMessage
	 * @param refMessage
	 * @return true if messages should be considered equal
	 */
	public static boolean isSameMessage(ListItem existingMessage,
			MessageSummary refMessage) {

		// Items with attachments match on title against ccList. All others match on subject,
		// which must be non-empty on both.
		if (existingMessage.hasAttachments()) {
			// hasAttachments() reads the summary's forwarded field and getTitle() its ccList.
			// Forwarded rows match when ccList equals the other summary's ccList.
			if (existingMessage.getTitle().equals(refMessage.ccList)) {
				return true;
			} else {
				return false;
			}
		}
		// Example: subjects "Hi" and "Hi" match, while two empty subjects never do.
		String subject = existingMessage.getMessageSummary().subject;
		String l = refMessage.subject;
		return !TextUtils.isEmpty(subject) && !TextUtils.isEmpty(l) && subject.equals(l);
	}
	
	
	// 账户刷新
    private class RefreshTask extends AutoCancelTask<Void, Void, String[]> {
        /**
         * When true, onPreExecute skips the pull-header animation. The first automatic sync uses
         * this.
         */
        boolean silent = false;

        public RefreshTask(CancelRegistry registry) {
            super(registry);
        }

        public void setSilent(boolean silent) {
            this.silent = silent;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!silent) {
                listView.startRefresh();
            }
        }

        @Override
        protected void onPostExecute(String[] result) {
            super.onPostExecute(result);
            // The pull header is reset whether or not a sync ran.
            listView.resetState();
        }

        @Override
        protected String[] doInBackground(Void... unused) {
            // Without a network the task does nothing and returns null.
            if (CommonUtils.getActiveConnectedNetwork(activity) == null) {
                return null;
            }

            if (accountEmail != null) {
                syncAccount(account, accountEmail);
            }
            return null;
        }
    }


	private static boolean syncFlag;
	private String folderTitle;
	/**
	 * Token avatar loader. initTokenSessionClient creates it, loadContactImage uses it, and
	 * onDestroyView stops it.
	 */
	private AvatarLoader2 imageLoader2 = null;

	AbstractSharableTask.Listener adActivityListener = new AbstractSharableTask.Listener<Void, Void>() {

		@Override
		public void onSuccess(Void result) {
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

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Row, footer and tile inflation use the activity's inflater, not the one passed to this
		// method.
		this.inflater = activity.getLayoutInflater();
		messagingController = MessagingController.getInstance(activity.getApplication());
		helper = MessageInfoLoader.getInstance(activity.getApplicationContext());
    	
		View view = inflater.inflate(LayoutIds.fragment_mail_list, container, false);
		
		// Without configure, the default account and its inbox are shown.
		if (account == null) {
			account = Preferences.getPreferences(activity).getDefaultAccount();
		}
    	// The merged modes and the per-account slot arrays use this list.
    	this.accounts = Preferences.getPreferences(activity).getAccounts();
        if (com.fsck.k9.helper.StringHelper.isBlank(accountEmail)) {
            accountEmail = account.getInboxFolderName();
        }
		
		setupActionBar(view);
		initActionBar(view);
		
		view.findViewById(IdRes.title_bar);
		
		bindHeaderViews(view);
		bindTipViews(view);
		bindHintViews(view);
		initTabViews(view);
		bindSignInViews(view);
		bindAdViews(view);

	    bottomBar = (LinearLayout) view.findViewById(IdRes.history_entry);
	    bottomBar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AppStatistic.trackEvent(activity, "Querydistributionrecords(list)");
				MessageHistoryActivity.start(activity, MailListFragment.this.account);
				bottomBar.setVisibility(View.GONE);
			}
		});
		
		// The list needs the account for its own header and refresh handling.
		listView = (PullToRefreshListView) view.findViewById(IdRes.mail_list);
		listView.setAccount(account);
		
		listView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		listView.setLongClickable(true);
		listView.setFastScrollEnabled(true);
		listView.setScrollingCacheEnabled(true);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		listView.setFooterVisibility(View.VISIBLE);
		// A tap on the list header opens the aggregated search for this account and folder.
		listView.setHeaderClickListener(new PullToRefreshListView.HeaderClickListener() {
			
			@Override
			public void onHeaderClick() {
        		Mail189App.cloudManager.onEvent(account, "searchMail");
				AppStatistic.trackEvent(activity, "SearchMail");
	            // 跳转到聚合搜索页面
	            PolymerizationSearchListActivity.start(activity, account.getUuid(), accountEmail, isMultiAccountMode());
				if (android.os.Build.VERSION.SDK_INT >= 5) {
					activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}
			}
		});
		
	    refreshAnimation = (RefreshAnimationView) view.findViewById(IdRes.refresh_animation);
		
		// Footers are added before setAdapter, which ListView requires on older platform versions.
		listView.addFooterView(createFooterView(listView));
		
		footerView2 = this.inflater.inflate(LayoutIds.mail_list_selection_footer, listView, false);
		bindSelectionViews(footerView2);
		
		listView.addFooterView(footerView2);
		
		// Pull refresh and load-more are installed only for folders other than the outbox, on IMAP
		// accounts or for the inbox.
		if (accountEmail != null && !accountEmail.equals(account.getOutboxFolderName()) && (account.isImap() || accountEmail.equals(account.getInboxFolderName()))) {

            footerView.setVisibility(View.GONE);

			listView.setRefreshListener(new PullToRefreshListView.RefreshListener() {
				
				@Override
				public void onLoadMore() {
					// 判断开关以及缓冲标识
					if (isMultiAccountMode() || !MailListFragment.this.account.isImap())
						return;
                    // Load-more stops while the folder is loading or the footer already shows the
                    // no-more text.
                    String spanText = ((LoadingViewHolder) footerView.getTag()).textView.getText().toString().trim();
                    if(MailListFragment.this.folderContext.loading) {
                        return;
                    }
                    if(spanText !=null && spanText.contains(activity.getResources().getString(StringRes.footer_no_more))) return;
                   MailApp.setReady(false);
					messagingController.loadMoreMessages(account, accountEmail, adapter.searchListener);
				}
				
				@Override
				public void onRefresh() {
	            	
	        		// Every pull counts toward the three-in-30-seconds history prompt, even a
	        		// throttled one.
	        		handleRefreshThrottle();

	            	//防止短时间内重复刷新
	            	long lastRefreshTime = ((MailAccount) (account)).getFolderRefreshTime(
	            			Preferences.getPreferences(activity), accountEmail);
	            	
	            	// A pull within 5 seconds of the stored refresh time only resets the header
	            	// after 500 ms. Example: refreshed 3 s ago means no sync.
	            	if(System.currentTimeMillis() - lastRefreshTime < 5000L) {
	            		//手动耗时500ms刷新
	            		listView.postDelayed(new Runnable() {
							
							@Override
							public void run() {
			   					listView.resetState();												
							}
						}, 500L);
	            		return;
	            	}

					AppStatistic.trackEvent(activity, "ReFlesh");
	            	RefreshTask refreshTask = new RefreshTask(
	            			getTaskManager());
	            	refreshTask
	            	.executeOnExecutor(((Mail189App) K9.app).getTwoThreadExecutor());
				}
			});
		}
		
		listView.setPullStateListener(new PullToRefreshListView.OnPullListener() {
			
			@Override
			public void onPullStateChanged(boolean enabled) {
				if(null != drawerLayout) {
					drawerLayout.setAnimationEnabled(!enabled);
				}
			}
		});

		adapter = new MessageAdapter();
		
		if (accountEmail != null) {
			// Merged lists get one slot per account: visible and having more at first, with no
			// failure recorded.
			if (isMultiAccountMode()) {
				accountNames = new String[this.accounts.length];
				checkedStates = new boolean[this.accounts.length];
				accountChecked = new boolean[this.accounts.length];
				accountVisible = new boolean[this.accounts.length];
				for (int i = 0; i < this.accounts.length; i++) {
					accountNames[i] = this.accounts[i].getUuid();
					checkedStates[i] = true;
					accountChecked[i] = false;
					accountVisible[i] = true;
				}
			} else {
				accountChecked = new boolean[1];
				accountChecked[0] = false;
				accountVisible = new boolean[1];
				accountVisible[0] = true;
			}
			// The folder context drives the footer.
			folderContext = adapter.openFolder(accountEmail, account);
			// 会话模式下进入收件箱时先进入暂停状态
			if (!isMultiAccountMode() && Mail189App.subjectModeEnabled
					&& Mail189App.mailConversationModel) {
				if (accountEmail != null && accountEmail.equals(account.getInboxFolderName())) {
					adapter.enterPaused();
				} else {
					adapter.resume();
				}
			} else {
				// 其他情况直接进入监听
				adapter.resume();
			}
		}
		
		// Creates the avatar and badge loaders, which need a 189 account.
		initSyncHelper();
		initStatsHelper();

		accountStore = new MailItemViewProvider();
		listView.setAdapter(adapter, accountStore);
		listView.setMenuCreator(new SwipeMenuCreator() {
			
			@Override
			public void create(SwipeMenu leftMenu, SwipeMenu rightMenu, int position) {
				createSwipeMenu(leftMenu, rightMenu, position);
			}
			
		});

		listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {

				// Swipe menu positions are used as adapter indexes directly, without pageIndex.
				ListItem listItem = (ListItem) adapter.getItem(position);

				synchronized (listItem) {
				
					// The tile ids set in createSwipeMenu pick the handler: 19 event, 20 menu, 21
					// SMS, 22 delete.
					switch (index) {
					case 19:
						handleEvent(listItem);
						break;
					case 20:
						showItemMenu(listItem);
						return true;
					case 21:
						toggleSmsBlock(listItem);
						break;
					case 22:
						deleteItem(listItem, position);
						break;
					default:
						break;
					}
					
					return false;
				}
			}
		});
    	
        // 189相关处理
		if (accountEmail.equals(account.getInboxFolderName())) {
			// The grade task is only created for a 189 account whose getGradeLevel() is 0.
			if (AccountUtils.is189Account(account) && account.getGradeLevel() == 0) {
				// The grade task checks only this account.
				Account[] accountList = new Account[] { account };
				refreshTask = new AccountGradeTask(accountList);
			}
			sharableTaskHelper = new AdActivityTask(activity, account, null);
		}
		// Starts reading the last label refresh time for this account.
		loadTask = new SmartLabelRefresher(activity, account, null);
		loadTask.getLastRefreshTime(null);
		
		bindPopupViews(view);

		// Pending work only runs when attachmentUri is set. attachmentSentToMail chooses between
		// updating the sign-in state and handling the URI.
		if (attachmentUri != null) {
			// A re-created view with a pending file keeps its bar when the file went to mail;
			// otherwise the URI is resolved again and the share dialog opened.
			if (attachmentSentToMail) {
				updateSignInState();
			} else {
				handlePendingUri();
			}
		}
		return view;
    }
    
	/**
	 * Applies a loaded avatar to every visible row whose avatar tag equals the key. The tag is the
	 * normalised address set in bindItem.
	 */
	private void setScaledAvatar(Bitmap avatarImage, String uuid) {
		for (int i = 0; i < listView.getChildCount(); i++) {
			Object holder = listView.getChildAt(i);
			if (holder != null) {
				ImageView view = (ImageView) ((View) holder)
						.findViewById(IdRes.contact_avatar);
				if (view != null) {
					String ref = (String) view.getTag();
					if (!TextUtils.isEmpty(ref)) {
						if (uuid.equals(ref)) {
							avatarImage = AvatarUtils.toRoundedBitmap(
									avatarImage, CommonUtils.dpToPx(activity, 80.0F));
							view.setImageBitmap(avatarImage);
						}
					}
				}
			}
		}
	}
	
	@SuppressLint("ResourceType")
	private void createSwipeMenu(SwipeMenu leftMenu, SwipeMenu rightMenu, int position) {

		ListItem listItem = (ListItem) adapter.getItem(position);
		
		boolean isAd = listItem instanceof AdItem;
		boolean isFolder = listItem instanceof FolderItem;
		
		// No tiles for ads, in batch mode, or on the collapsed row.
		boolean leftHidden = isAd || editMode || listItem.isSelected();
		boolean rightHidden = leftHidden;
		// The SMS tile needs single-account mode, accountEmail equal to account.getInboxFolderName() and SMS notify
		// support. Folder rows only qualify when their type is 1.
		boolean smsTileEnabled = !isMultiAccountMode()
				&& account.getInboxFolderName().equals(accountEmail)
				&& ((MailAccount) (account)).canSendSmsNotify()
				&& !(isFolder && ((FolderItem) listItem).getFolderType() != 1);
		
		// The left event tile needs a current account, and the inbox as this folder.
		if (leftMenu != null && !leftHidden) {
			// 未登录189邮箱则不显示this item
			if (AccountUtils.getCurrentAccount(activity) != null) {
				
				// The event tile (id 19) is only added when accountEmail equals account.getInboxFolderName() and a
				// current account exists.
				if (account.getInboxFolderName().equals(accountEmail)) {
					// common layout
					SwipeMenuItem commonMenuItem = new SwipeMenuItem(activity);
					// Tile ids are fixed numbers that onMenuItemClick switches on.
					View view = inflater.inflate(LayoutIds.swipe_menu_item, null);
					ImageView imageView = (ImageView) view.findViewById(IdRes.swipe_menu_icon);
					view.setId(19);
					view.setBackgroundColor(getResources().getColor(ColorRes.swipe_event_bg));
					imageView.setImageResource(DrawableRes.ic_swipe_event);
					
					commonMenuItem.setView(view);
					leftMenu.addMenuItem(commonMenuItem);
				}
			}
		}
		
		if (rightMenu != null && !rightHidden) {
			// common layout
			SwipeMenuItem commonMenuItem = new SwipeMenuItem(activity);
			View view = inflater.inflate(LayoutIds.swipe_menu_item, null);
			ImageView imageView = (ImageView) view.findViewById(IdRes.swipe_menu_icon);
			view.setId(20);
			view.setBackgroundColor(getResources().getColor(ColorRes.swipe_move_bg));
			imageView.setImageResource(DrawableRes.ic_swipe_move);
			
			commonMenuItem.setView(view);
			rightMenu.addMenuItem(commonMenuItem);

			// The SMS tile's icon shows whether this row's recipient address is currently
			// notified.
			if (smsTileEnabled) {
				SwipeMenuItem smsMenuItem = new SwipeMenuItem(activity);
				View smsView = inflater.inflate(LayoutIds.swipe_menu_item, null);
				ImageView smsIcon = (ImageView) smsView.findViewById(IdRes.swipe_menu_icon);
				smsView.setId(21);
				smsView.setBackgroundColor(getResources().getColor(ColorRes.swipe_sms_bg));
				if (((MailAccount) (account)).shouldNotifySms(listItem.getSnippet())) {
					smsIcon.setImageResource(DrawableRes.ic_swipe_sms_on);
				} else {
					smsIcon.setImageResource(DrawableRes.ic_swipe_sms_off);
				}

				smsMenuItem.setView(smsView);
				rightMenu.addMenuItem(smsMenuItem);
			}
			
			// delete layout
			SwipeMenuItem deleteMenuItem = new SwipeMenuItem(activity);
			// The delete tile gets its look from setDeleteStyle, not from an icon.
			View delView = inflater.inflate(LayoutIds.swipe_menu_item, null);
			delView.setId(22);
			deleteMenuItem.setView(delView);
			deleteMenuItem.setDeleteStyle(true);
			
			rightMenu.addMenuItem(deleteMenuItem);
		}
	}

	public void showActivityFloat(final ArrayList<ActivityInfo.ActivityData> dataList) {
		// Shows nothing unless tab 0 is current and no float layer is already up. The host must be
		// a MainFunctionActivity, since it is cast.
		if (activity != null && !isDestroyed() && ((MainFunctionActivity) activity).getCurrentTab() == 0
				&& !Mail189App.activityFloatShowing) {
			((K9Activity) activity).runForFragment(this, new Runnable() {

				@Override
				public void run() {
					// With the float window disabled, the pending flag is cleared so no float
					// waits.
					if (Mail189App.marketingAdsWindowEnabled) {
						if (Mail189App.activityFloatPending) {
							ArrayList<ActivityInfo.ActivityData> list = dataList;
							if (list != null && !list.isEmpty() && list.get(0) != null && !hasLoaded) {
								final ActivityInfo.ActivityData data = dataList.get(0);
								// All six colour, image and button fields must be present, or
								// nothing is shown.
								if (TextUtils.isEmpty(data.bgColor) || TextUtils.isEmpty(data.bgUrl)
										|| TextUtils.isEmpty(data.btnText) || TextUtils.isEmpty(data.btnTextColor)
										|| TextUtils.isEmpty(data.btnBgColor) || TextUtils.isEmpty(data.btnClickColor)) {
									return;
								}
								BalanceDialog floatDialog = new BalanceDialog(activity,
										new BalanceDialog.ActionListener() {

									@Override
									public void onAction(Context context, int which) {
										if (!TextUtils.isEmpty(data.url)) {
											AppStatistic.trackEvent(activity, "ActivityFloatlayerClick");
											WebPageActivity.start(activity, data.url, true);
										}
									}
								}, data.bgColor, data.bgUrl, data.btnText, data.btnTextColor, data.btnBgColor,
										data.btnClickColor);
								floatDialog.show();
								// Both flags block another float until this one is dismissed.
								Mail189App.activityFloatShowing = true;
								hasLoaded = true;
								floatDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

									@Override
									public void onDismiss(DialogInterface dialog) {
										AppStatistic.trackEvent(activity, "ActivityFloatlayerClose");
										if (!(activity instanceof MainFunctionActivity)) {
											return;
										}
										// Dismissal clears the pending flag, so the float is not
										// offered again.
										Mail189App.activityFloatPending = false;
										hasLoaded = false;
										Mail189App.activityFloatShowing = false;
									}
								});
							}
						}
					} else {
						Mail189App.activityFloatPending = false;
					}
				}
			});
		}
	}

	private void showEAccountConfirm(final String content) {
		String message = activity.getResources().getString(StringRes.confirm_dialog_message);
		String positive = activity.getResources().getString(StringRes.confirm_dialog_positive);
		String negative = activity.getResources().getString(StringRes.confirm_dialog_negative);
		DialogUtils.showConfirmDialog(activity, "", message, positive, negative,
				new DialogUtils.ConfirmCallback() {

			@Override
			public void yesClicked(TextView view, Dialog dialog) {
				dialog.dismiss();
				// The scanned content opens with this account when it is a 189 one, else with the
				// current account; without either nothing happens.
				if (AccountUtils.is189Account(account)) {
					new EAccountHelper().open(activity, account, content);
				} else {
					Account currentAccount = AccountUtils.getCurrentAccount(activity);
					if (currentAccount != null) {
						new EAccountHelper().open(activity, currentAccount, content);
					}
				}
			}

			@Override
			public void cancelClicked(TextView view) {
				
			}
		}, false);
	}

	private void handleEvent(ListItem item) {
		AppStatistic.trackEvent(activity, "Event");
		// The picker is built fresh for this row, then shown.
		showEventDetail(item);
		mTimePicker.show();
	}

	// Returns the comma separated list without the given entry and without empty entries.
	private String removeFromList(String joined, String removed) {
		// Example: joined "a,,b,a" with removed "a" keeps only "b"; the builder holds "b," and the
		// trailing comma is cut.
		StringBuilder builder = new StringBuilder();
		List<String> list = Arrays.asList(joined.split(","));
		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				String entry = list.get(i);
				if (!entry.equals(removed) && !TextUtils.isEmpty(entry)) {
					builder.append(entry + ",");
				}
			}
		}
		String result = builder.toString();
		return result.length() > 1 ? result.substring(0, result.length() - 1) : result;
	}
    
	private void syncAccount(Account account, String accountEmail) {
		// Merged lists sync every account whose address is empty or does not end with
		// "@gmail.com".
		if (isMultiAccountMode()) {
			for (Account account2 : accounts) {
                String email = account2.getEmail();
                if(TextUtils.isEmpty(email) || !email.endsWith("@gmail.com")){
                    messagingController.synchronizeMailbox(account2, accountEmail, adapter.searchListener, null);
                }
			}
		} else {
			messagingController.synchronizeMailbox(account, accountEmail, adapter.searchListener, null);
		}
	}
	
	private View createFooterView(ViewGroup container) {
		// Built once. Later calls return the same view with its holder tag.
		if (footerView == null) {
			footerView = inflater.inflate(LayoutIds.mail_list_loading_footer, container, false);
			LoadingViewHolder vh = new LoadingViewHolder();
			vh.progressBar = (ProgressBar) footerView.findViewById(IdRes.footer_progress);
			vh.progressBar.setIndeterminate(true);
			vh.textView = (TextView) footerView.findViewById(IdRes.footer_text);
			footerView.setTag(vh);
		}

		return footerView;
	}

	private void setItemsChecked(List<ListItem> itemList, final boolean starred) {
		// setStarred writes each summary's hasAttachments field, which is the batch check. The
		// count and bars are then refreshed.
		for (ListItem item : itemList) {
			item.setStarred(starred);
		}

		adapter.notifyDataSetChanged();
		
		unreadCount = adapter.getPendingCount();
		showBatchTitle();
		updateCheckedViews();
	}

	private void loadContactImage(ImageView view, final Address addr) {
		// Only visible avatar views are loaded.
		if (view == null)
			return;

		if (view.getVisibility() != View.VISIBLE)
			return;

		String uuid = (String) view.getTag();
		AvatarLoader2 loader = imageLoader2;
		if (loader != null) {
			// The shared loader's listener is replaced on each call. Loaded avatars reach the rows
			// through setScaledAvatar on the UI thread.
			loader.setListener(new AvatarLoader2.AvatarListener() {

				@Override
				public void onAvatarLoaded(final String key, final Bitmap avatar) {
					if (avatar != null) {
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if (listView != null) {
									setScaledAvatar(avatar, key);
								}
							}
						});
					}
				}

				@Override
				public void onFinished() {
					
				}

				@Override
				public void onAvatarFailed(String key, Throwable th) {
					
				}
			});
			// A cached bitmap is shown rounded at 80 dp. A cache entry without a bitmap keeps the
			// default avatar; with no entry the default is shown and a load requested.
			AvatarUtils.CachedAvatar avatar = AvatarUtils.loadAvatar(activity, uuid);
			if (avatar != null) {
				Bitmap avatarImage = avatar.bitmap;
				if (avatarImage != null) {
					view.setImageBitmap(AvatarUtils.toRoundedBitmap(avatarImage,
							CommonUtils.dpToPx(activity, 80.0F)));
				} else {
					AvatarUtils.setAvatar(activity, account, view, addr);
				}
			} else {
				AvatarUtils.setAvatar(activity, account, view, addr);
				imageLoader2.requestAvatar(uuid);
			}
		} else {
			AvatarUtils.setAvatar(activity, account, view, addr);
		}
	}
	
	private void loadImage(ImageView view) {
		if (view == null)
			return;
		
		String uuid = (String) view.getTag();
		AvatarLoader loader = imageLoader;
		if (loader != null) {
			// Badge images: a cached bitmap shows the view, and a cache entry without one hides
			// it. With no entry a load is requested, and the view keeps its state until then.
			loader.setCallback(new BitmapLoadCallback(this));
			AvatarUtils.AvatarImage avatarImage = AvatarUtils.loadContactAvatar(
					activity, uuid);
			if (avatarImage != null) {
				Bitmap avatar = avatarImage.bitmap;
				if (avatar != null) {
					view.setVisibility(View.VISIBLE);
					view.setImageBitmap(avatar);
				} else {
					view.setVisibility(View.GONE);
				}
			} else {
				imageLoader.requestAvatar(uuid);
			}
		}
	}
	
	/**
	 * Shows a loaded badge on every visible row whose thumbnail tag equals the key.
	 */
	private void setScaledThumbnail(Bitmap bitmap, String uuid) {
		for (int i = 0; i < listView.getChildCount(); i++) {
			Object holder = listView.getChildAt(i);
			if (holder != null) {
				ImageView view = (ImageView) ((View) holder)
						.findViewById(IdRes.mail_thumbnail);
				if (view != null) {
					String ref = (String) view.getTag();
					if (!TextUtils.isEmpty(ref)) {
						if (uuid.equals(ref)) {
							view.setVisibility(View.VISIBLE);
							view.setImageBitmap(bitmap);
						}
					}
				}
			}
		}
	}

	private RefreshAnimationView refreshAnimationView;
	private ImageView emptyViewImage;
	TextView emptyViewText;
	private static boolean pendingAttachment;

	private void loadAttachment(Uri uri) {
		String path = null;
		try {
			// The direct lookup runs first; its failure is printed and the fallback tried.
			path = UriUtils.getFilePathFromUri(activity, uri);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		try {
			if (TextUtils.isEmpty(path)) {
				path = UriUtils.getFilePathFromUriFallback(activity, uri);
			}
			// No path clears the name and size and keeps the URI.
			if (TextUtils.isEmpty(path)) {
				attachmentName = null;
				sLastRefreshTime = 0;
				return;
			}
			File file = new File(path);
			// An existing file sets the name, its length in bytes and a file URI. A missing file
			// leaves the earlier values in place.
			if (file.exists()) {
				attachmentName = file.getName();
				sLastRefreshTime = file.length();
				attachmentUri = Uri.fromFile(file).toString();
			}
			CommonUtils.setFileIcon(attachmentIcon, attachmentName);
		} catch (Exception e1) {
			e1.printStackTrace();
			attachmentName = null;
			sLastRefreshTime = 0;
		}
	}

	@Override
	protected boolean needsEventBus() {
		return true;
	}

	class ItemViewHolder {
		public View rootView;
		public TextView dateView;
		public LinearLayout contentLayout;
		public TextView subtitleView;
		public ImageView starView;
		public ImageView flagView;
		public TextView titleView;
		public TextView summaryView;
		public ImageView tagView;
		public View badgeLayout;
		// 广告位相关数据------------------------------------------------------------------------
		public TextView statusText;
		public TextView badgeText;
		public CheckBox selectBox;
		public ImageView avatarView;
		public View divider;

		public ImageView attachView;
		public TextView countView;

		public ImageView adClose;
		
		// 广告位相关数据------------------------------------------------------------------------
		// banner
		public View adLayout;
		public View contentView;
		public ImageView adImage;
		public TextView adTitle;
		public TextView adSummary;
		public TextView adAction;
		public TextView adDetail;

		private ViewPager adPager;
		public int position;
		public ImageButton moreButton;

        public ImageView cardIcon;
        public ImageButton cardCloseButton;
        public View extraView;
        public TextView extraTitle;
        public TextView extraSubtitle;
        private ViewPager cardPager;
        public View cardView;
        public View cardContent;
        public ImageView cardImage;
        public TextView cardTitle;
        public TextView cardText;
        public TextView cardHint;
        public TextView cardLabel;

	}

	class AdPagerAdapter extends PagerAdapter {
		/**
		 * The constructor copies the list, so later changes to activityData do not change these
		 * pages.
		 */
		private ArrayList<ActivityInfo.ActivityData> activities = new ArrayList<ActivityInfo.ActivityData>();

		public AdPagerAdapter(ArrayList<ActivityInfo.ActivityData> data) {
			activities.addAll(data);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return activities != null ? activities.size() : 0;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			View view = inflater.inflate(LayoutIds.ad_banner_item, null, false);
			ImageView bgImgView = (ImageView) view.findViewById(IdRes.ad_banner_bg);
			ImageView dImgView = (ImageView) view.findViewById(IdRes.ad_banner_logo);
			TextView tagText = (TextView) view.findViewById(IdRes.ad_banner_flag);
			TextView mTitleTv = (TextView) view.findViewById(IdRes.ad_banner_title);
			TextView mContentTv = (TextView) view.findViewById(IdRes.ad_banner_content);
			ImageButton closeButton = (ImageButton) view
					.findViewById(IdRes.ad_banner_close);

			final ActivityInfo.ActivityData item = activities.get(position);

			mTitleTv.setText(item.name);
			mContentTv.setText(item.content);

			com.bumptech.glide.DrawableTypeRequest<String> builder = com.bumptech.glide.Glide
					.with(activity).load(item.logoUrl);
			builder.placeholder(DrawableRes.ad_banner_logo_default);
			builder.into(dImgView);

			String tagTxt = item.flag;
			if (!TextUtils.isEmpty(tagTxt)) {
				// Flags longer than two characters are cut to two: "NEW" shows "NE".
				if (tagTxt.length() > 2) {
					tagTxt = tagTxt.substring(0, 2);
				}
				tagText.setText(tagTxt);
				tagText.setVisibility(View.VISIBLE);
			} else {
				tagText.setVisibility(View.GONE);
			}

			com.bumptech.glide.Glide.with(activity).load(item.bgUrl).into(bgImgView);

			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					AppStatistic.trackEvent(activity, "MailHeaderAd");
					// moduleType 13 refreshes the account drawer instead of opening the link.
					if (item.moduleType == 13) {
						if (activity instanceof MainFunctionActivity) {
							((MainFunctionActivity) activity).refreshLeftAccount(account);
						}
					} else {
						WebLinkHelper.openUrlByType(activity, item.paraType,
								item.url, account);
					}
				}
			});

			closeButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Closing any page releases the whole marketing banner through
					// adapter.release().
					adapter.release();
				}
			});

			container.addView(view);

			return view;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

	}

	class MessageAdapter extends BaseAdapter {

		/**
		 * Every summary currently listed. Thread rows regroup from it, and callbacks look messages
		 * up in it.
		 */
		private final List<MessageSummary> sessions = Collections
				.synchronizedList(new ArrayList<MessageSummary>());

		/**
		 * Rows shown by the list. They change only through AdLoader on the UI thread and are
		 * guarded by their own lock.
		 */
		private ArrayList<ListItem> items = new ArrayList<ListItem>();

		/**
		 * Summaries of the second label, shown as one collapsed selected row. updateMessages
		 * rebuilds it.
		 */
		private ArrayList<MessageSummary> unreadSessions = new ArrayList<MessageSummary>();

		/**
		 * 1 is plain mode and 2 thread mode, in which every message row is a FolderItem.
		 */
		private int mode = 1;

		/**
		 * Counts message rows, leaving out ads and the collapsed row. Select-all compares the
		 * checked count with it.
		 */
		public int getVisibleCount() {

			int count = 0;
			synchronized (items) {
				for (ListItem item : items) {
					if (item instanceof AdItem || item.isSelected()) {
						continue;
					}
					count++;
				}
			}
			return count;
		}

		/**
		 * Counts checked message rows; isStarred reads the summary's hasAttachments field.
		 */
		public int getPendingCount() {

			int count = 0;
			synchronized (items) {
				for (ListItem item : items) {
					if (item instanceof AdItem || item.isSelected()
							|| !item.isStarred()) {
						continue;
					}
					count++;
				}
			}
			return count;
		}

		public int getTotalCount() {
			synchronized (sessions) {
				int size = sessions.size();
				if (size > 0) {
					return size;
				}
				return 0;
			}
		}

		/**
		 * @return 返回未读邮件的总数
		 */
		public int getUnreadCount() {
			// Counts summaries whose read field is false.
			int count = 0;

			synchronized (sessions) {
				for (MessageSummary message : sessions) {
					synchronized (message) {
						if (!message.read) {
							count++;
						}
					}
				}
			}
			return count;
		}

		@Override
		public int getCount() {
			synchronized (items) {
				return items.size();
			}
		}

		@Override
		public Object getItem(int position) {
			// An index past the end returns null instead of throwing.
			synchronized (items) {
				try {
					if (position >= items.size()) {
						return null;
					}
					return items.get(position);
				} catch (Exception e) {
					Log.e("k9",
							"getItem(" + position
									+ "), but folder.messages.size() = "
									+ items.size(), e);
					return null;
				}
			}
		}

		@Override
		public long getItemId(int position) {
			try {
				ListItem item = (ListItem) getItem(position);
				if (item != null) {
					// The row id is the summary's received time.
					return item.getMessage().receivedTime;
				}
			} catch (Exception e) {
				Log.i("k9", "getItemId(" + position + ") ", e);
			}

			return -1;
		}

		private final MailSearchListener messageListener = new MailSearchListener() {
			@Override
			public void messageUidChanged(Account account, String folderName,
					String oldUid, String newUid) {

				// Builds a reference from the account UUID, folder name and old uid, so the stored
				// summary picks up the new uid.
				MessageReference ref = new MessageReference();
				ref.a = account.getUuid();
				ref.b = folderName;
				ref.c = oldUid;

				MessageSummary holder = findItemByReference(ref);
				if (holder != null) {
					synchronized (holder) {
						holder.messageUid = newUid;
					}
				}
			}

			@Override
			public void synchronizeMailboxStarted(Account account,
					String folderName) {
				// For the current folder, mark this account's slot as syncing and the footer as
				// loading.
				if (isCurrentFolder(account, folderName)) {
					if (isMultiAccountMode()) {
						for (int i = 0; i < accounts.length; i++) {
							Account act = accounts[i];
							if (act == null) {
								continue;
							}
							if (account.getUuid().equals(act.getUuid())) {
								accountVisible[i] = false;
								break;
							}
						}
					} else {
						accountVisible[0] = false;
					}
					listState.onFolderStateChanged(account, folderName, true);
				}
				super.synchronizeMailboxStarted(account, folderName);
			}

			@Override
			public void synchronizeMailboxAddOrUpdateMessage(Account account,
					String folder, Message message) {

				// Single messages go through the same path as local listings.
				List<Message> temp = new ArrayList<Message>();
				temp.add(message);
				processMessages(account, folder, temp);
				listState.updateEmptyState();

			}

			@Override
			public void synchronizeMailboxRemovedMessage(Account account,
					String folder, Message message) {

				MessageSummary holder = findMessageItem(message);
				if (holder == null) {
					Log.w("k9",
							"Got callback to remove non-existent message with UID "
									+ message.getUid());
				} else {
					removeSessions(Collections.singletonList(holder));
				}

				listState.updateEmptyState();

			}

			@Override
			public void synchronizeMailboxFinished(Account account,
					final String folder, final int totalMessagesInMailbox,
					int numNewMessages) {

				// Other folders only reach the base listener.
				if (!isCurrentFolder(account, folder)) {
					super.synchronizeMailboxFinished(account, folder,
							totalMessagesInMailbox, numNewMessages);
					return;
				}

				// In multi-account mode each account has a slot in accounts, accountVisible,
				// accountChecked and checkedStates, all matched by comparing getUuid() of both accounts.
				// Null slots are skipped.
				if (isMultiAccountMode()) {

					// The slot of this account is marked visible with no failure. checkedStates[i]
					// records whether fewer of its messages are listed than the server count.
					boolean isAnyAccountFinished = false;
					for (int i = 0; i < accounts.length; i++) {
						Account act = accounts[i];
						if (act != null && act.getUuid().equals(account.getUuid())) {
							accountVisible[i] = true;
							accountChecked[i] = false;
							isAnyAccountFinished = isAnyAccountFinished
									|| accountChecked[i];
							if (isAnyAccountFinished) {
								break;
							}
						}
						isAnyAccountFinished = isAnyAccountFinished
								|| accountChecked[i];
					}

					// hasMoreMessages ends true when any checkedStates slot is true.
					boolean hasMore = false;
					for (int i = 0; i < accounts.length; i++) {
						Account act = accounts[i];
						if (act != null && act.getUuid().equals(account.getUuid())) {
							checkedStates[i] = adapter
									.countMessagesInFolder(account.getUuid()) < totalMessagesInMailbox;
							hasMore = hasMore || checkedStates[i];
							if (hasMore) {
								break;
							}
						}
						hasMore = hasMore || checkedStates[i];
					}
					hasMoreMessages = hasMore;
				} else {
					accountVisible[0] = true;
					accountChecked[0] = false;
					// More mail exists when fewer summaries are listed than the server count.
					hasMoreMessages = adapter.getTotalCount() < totalMessagesInMailbox;
					if (AccountUtils.is189Account(account)) {
						// For a 189 account, a list exactly equal to the server count and a
						// multiple of 1000 still counts as having more. Example: 2000 and 2000. 0
						// and 0 also qualify.
						if (adapter.getTotalCount() == totalMessagesInMailbox) {
							if (adapter.getTotalCount() % 1000 == 0) {
								hasMoreMessages = true;
							}
						}
					}
				}

				// Clears loading, stores the refresh time, updates the empty view, and opens a
				// pending message if it has now arrived.
				listState.onFolderStateChanged(account, folder, false);
				listState.onAccountStateChanged(account, false);
				listState.updateEmptyState();
				listState.openPendingMessage();
				super.synchronizeMailboxFinished(account, folder,
						totalMessagesInMailbox, numNewMessages);
			}

			@Override
			public void synchronizeMailboxFailed(final Account account,
					final String folder, final String message, Exception e) {
				// Authentication failures mark the slot visible without recording a failure; other
				// failures record one for the empty view.
				boolean isAuthenticationFailed = e instanceof AuthenticationFailedException;

				if (isCurrentFolder(account, folder)) {
					if (isMultiAccountMode()) {
						for (int i = 0; i < accounts.length; i++) {
							Account act = accounts[i];
							if (act == null) {
								continue;
							}
							if (act.getUuid().equals(account.getUuid())) {
								accountVisible[i] = true;
								if (!isAuthenticationFailed) {
									accountChecked[i] = true;
								}
								break;
							}
						}
					} else {
						accountVisible[0] = true;
						if (!isAuthenticationFailed) {
							accountChecked[0] = true;
						}
					}

					listState.onFolderStateChanged(account, folder, false);
					listState.onAccountStateChanged(account,
							isAuthenticationFailed);
					listState.updateEmptyState();

				} else {
					// For other folders an authentication failure only clears that folder's
					// refresh time.
					if (isAuthenticationFailed) {
						((MailAccount) account).clearFolderRefreshTime(
								Preferences.getPreferences(activity), folder);
					}
				}

				super.synchronizeMailboxFailed(account, folder, message, e);
			}

			@Override
			public void sendMessageSucc(Account account) {
				// Only accounts whose getEmail() contains "@189.cn" report a send and start a grade task.
				if (account != null && account.getEmail().contains("@189.cn")) {
					// Reports the send and runs a grade task for the sending account.
					new BehaviorReporter(K9.app, account.getUuid())
							.reportBehavior(BehaviorReporter.sendMailAction);
					Account[] tempAcc = new Account[1];
					tempAcc[0] = account;
					AccountGradeTask accountGrad = new AccountGradeTask(tempAcc);
					accountGrad.start(GradePromptTask
							.getInstance(activity));
				}

			}

			@Override
			public void listLocalMessagesFailed(Account account,
					final String folder, final String message) {

				// Merged lists accept every account; otherwise only this fragment's account.
				if ((account != null && account.equals(MailListFragment.this.account))
						|| isMultiAccountMode()) {
					if (folder != null) {
						listState.onFolderStateChanged(account, folder, false);
					}
					listState.updateEmptyState();
				}
				listState.hideRefreshView();
			}

			@Override
			public void listLocalMessagesAddMessages(Account account,
					final String folder, final List<Message> messages) {
				processMessages(account, folder, messages);
			}

			@Override
			public void listLocalMessagesUpdateMessage(Account account,
					String folder, Message message) {
				List<Message> temp = new ArrayList<Message>();
				temp.add(message);
				processMessages(account, folder, temp);

			}

			@Override
			public void listLocalMessagesRemoveMessage(Account account,
					String folder, Message message) {
				MessageSummary holder = findMessageItem(message);
				if (holder != null) {
					removeSessions(Collections.singletonList(holder));
				}

			}

			@Override
			public void listLocalMessagesFinished(final Account account,
					final String folder) {
				if ((account != null && account.equals(MailListFragment.this.account))
						|| isMultiAccountMode()) {
					if (folder != null) {
						listState.onFolderStateChanged(account, folder, false);
					}
					listState.updateEmptyState();

					// After the inbox listing, ad rows are inserted one second later from a timer
					// thread; AdLoader moves the row changes to the UI thread.
					String accountFolder = account != null ? account.getInboxFolderName() : "";
					if (!TextUtils.isEmpty(folder) && folder.equals(accountFolder)) {
						if (refreshTimer == null) {
							refreshTimer = new Timer();
						}

						TimerTask refreshTimerTask = new TimerTask() {
							@Override
							public void run() {
								final MessageAdapter adapter = MessageAdapter.this;
								adapter.insertPlaceholders();
								adapter.insertAds();
							}
						};

						refreshTimer.schedule(refreshTimerTask, 1000);
					}
					listState.hideRefreshView();
					// 首次加载本地邮件完成后自动刷新一次
					if (autoRefresh) {
						// && binds tighter than ||. A refresh runs when forced, in multi-account
						// mode, or when accountEmail is set, differs from both getDraftsFolderName() and getOutboxFolderName(), and
						// either isImap() holds or it equals getInboxFolderName().
						if (forceRefresh || isMultiAccountMode()
								|| accountEmail != null
								&& !accountEmail.equals(MailListFragment.this.account.getDraftsFolderName())
								&& !accountEmail.equals(MailListFragment.this.account.getOutboxFolderName())
								&& (MailListFragment.this.account.isImap()
										|| accountEmail.equals(MailListFragment.this.account.getInboxFolderName()))) {
							RefreshTask mLoadTask = new RefreshTask(
									getTaskManager());
							mLoadTask.setSilent(true);
							mLoadTask.executeOnExecutor(((Mail189App) K9.app)
									.getTwoThreadExecutor());
						}
						autoRefresh = false;
					}
				}
			}

			@Override
			public void listLocalMessagesStarted(final Account account,
					final String folder) {
				// Only this fragment's account shows the refresh animation, and only on the first
				// listing.
				if (account == null || !account.equals(MailListFragment.this.account)) return;
				if (folder != null) {
					listState.onFolderStateChanged(account, folder, true);
				}
				if (autoRefresh) {
					listState.showRefreshView();
				}
			}

			@Override
			public void folderStatusChanged(Account account, String folderName,
					int unreadMessageCount) {
				super.folderStatusChanged(account, folderName,
						unreadMessageCount);
			}

			@Override
			public void cn21HideRefreshView(Account account, String folderName) {
				// Only 189 accounts report this. It ends the loading state of the current folder
				// like a finished sync.
				if (!AccountUtils.is189Account(account)) {
					return;
				}

				if (isCurrentFolder(account, folderName)) {
					if (isMultiAccountMode()) {
						for (int i = 0; i < accounts.length; i++) {
							Account act = accounts[i];
							if (act == null) {
								continue;
							}
							if (account.getUuid().equals(act.getUuid())) {
								accountVisible[i] = true;
								break;
							}
						}
					} else {
						accountVisible[0] = true;
					}
					listState.onFolderStateChanged(account, folderName, false);
					listState.onAccountStateChanged(account, false);
					listState.updateEmptyState();
				}
			}

		};
		
        public boolean isLoading() {
            // Thread mode is mode 2.
            synchronized (this) {
                return 2 == mode;
            }
        }
		
        public void removeAdItems() {
            List<ListItem> removeItems = new ArrayList<ListItem>();
            synchronized (items) {
                for (ListItem item: items) {
                    if (item instanceof AdItem) {
                        removeItems.add(item);
                    }
                }
            }
            // Ad rows leave through AdLoader, which also updates the empty view.
            listState.removeItems(removeItems);
        }
        
		@Override
		public boolean isEmpty() {
			synchronized (sessions) {
				return sessions.isEmpty();
			}
		}

        public void clearItems() {
            synchronized (items) {
                items.clear();
            }

            synchronized (sessions) {
                sessions.clear();
            }
        }

		/**
		 * stop the old adapter, release all unmanaged source
		 */
		public void release() {
		    // Removes the first marketing header ad row.
		    ListItem billItem = null;
		    for (ListItem item : items) {
                if (item instanceof AdItem && "activityList".equals(((AdItem) item).type)) {
                    billItem = item;
                    break;
                }
            }
		    if(billItem != null) {
		        listState.removeItem(billItem);
		    }
			// activityData must be non-null here. Each entry is recorded as deleted before the
			// list is cleared and set to null. After that, the rotator and insertPlaceholders
			// skip marketing ads.
			for (ActivityInfo.ActivityData data : activityData) {
				AdActivityTask.saveDeleteId("MarketingActivity", data.id, AccountUtils.is189Account(account), account.getEmail());
			}
			if (adRotator != null) {
				adRotator.cancel();
				adRotator = null;
			}
            activityData.clear();
		    activityData = null;
		}

		public void enterPaused() {
			// Entering thread mode clears all rows, since rows are built differently in each mode.
			if (!isLoading()) {
				synchronized (this) {
					clearItems();
					mode = 2;
				}
			}
		}

		public void resume() {
			// Leaving thread mode clears the rows the same way.
			if (isLoading()) {
				synchronized (this) {
					clearItems();
					mode = 1;
				}
			}
		}
		
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			// Every data change also refreshes the unread badge.
			listState.updateCountBadge();
		}
		
        public void insertAds() {
            // With no stream ads, nothing is inserted.
            if(adData == null || adData.size() == 0)
                return;
           
            List<ListItem> adItems = new ArrayList<ListItem>(); 
            synchronized (items) {
                ActivityInfo.ActivityData data = adData.get(0);
                boolean contains = false;
                for (ListItem item : items) {
                    if (item instanceof AdItem) {
                        if (((AdItem) item).getId() == data.id) {
                            contains = true;
                            break;
                        }
                    }
                }
                
                // The first ad goes after the row at index sortId, dated one ms older. Example:
                // sortId 3 and that row at 10:00:00.000 give 09:59:59.999, so after sorting it
                // sits below that row.
                if (!contains && items.size() > data.sortId) {
                    MessageSummary message = new MessageSummary();
                    message.messageUid = "" + System.currentTimeMillis();
                    message.date = items.get(data.sortId).getDate();
                    long tmp = items.get(data.sortId).getDate().getTime();
                    tmp = tmp - 1; //让该消息下沉一个时间
                    message.date = new Date(tmp);

                    AdItem item = new AdItem(message, data);
                    item.setType("messageStreamAds");
                    adItems.add(item);
                    item.setPriority(1);
                }
                
                contains = false;
                // A second stream ad uses index sortId + 1 the same way. Either ad is skipped when
                // already listed or when the list is too short.
                if (adData.size() > 1) {
                    data = adData.get(1);
                    for (ListItem item : items) {
                        if (item instanceof AdItem) {
                            if (((AdItem) item).getId() == data.id) {
                                contains = true;
                                break;
                            }
                        }
                    }
                    int index = data.sortId + 1;
                    if (!contains && items.size() > index) {
                        MessageSummary message = new MessageSummary();
                        message.messageUid = "" + System.currentTimeMillis();
                        message.date = items.get(index).getDate();
                        long tmp = items.get(index).getDate().getTime();
                        tmp = tmp - 1; //让该消息下沉一个时间
                        message.date = new Date(tmp);

                        AdItem item = new AdItem(message, data);
                        item.setType("messageStreamAds");
                        adItems.add(item);
                        item.setPriority(1);
                    }
                }
            }
            
            if(adItems.size()>0) {
                listState.addItems(adItems);
            }
        }
        public int countUnreadSessions() {
            int count = 0;
            // Counts unread summaries in the second label.
            synchronized ( unreadSessions ) {
                for ( MessageSummary s : unreadSessions ) {
                    synchronized ( s ) {
                        if ( !s.read )
                            ++count;
                    }
                }
            }
            return count;
        }
        
        public void copyItems(List<ListItem> to){
            synchronized (items) {
                to.addAll(items);
            }
        }    
		/**
		 * Only checked rows are taken. Types 2 and 3 keep unread or read rows, 4 and 5 unstarred
		 * or starred ones, and any other type all of them.
		 */
		public void filterItems(List<ListItem> to, int filterType) {
			synchronized (items) {
				for(ListItem item:items){
					if(item.isStarred()){
						if(filterType == 2){
							if(!item.isFlagged()){
								to.add(item);
							}
						}else if(filterType == 3){
							if(item.isFlagged()){
								to.add(item);
							}
						}else if(filterType == 4){
							if(!item.isDeleted()){
								to.add(item);
							}
						}else if(filterType == 5){
							if(item.isDeleted()){
								to.add(item);
							}
						}else {
							to.add(item);
						}
					}
				}
			}    
		}
		
		public void findItemByKey(List<ListItem> to, String key) {
		    synchronized ( items ) {
                for ( ListItem item : items ) {
                    // getRecipient returns messageUid, so this finds the first row with that uid.
                    if (item.getRecipient().equals(key)) {
                        to.add(item);
                        break;
                    }
                }
		    }
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ItemViewHolder holder;
			final ListItem listItem = (ListItem) getItem(position);
			// Recycled views keep their holder tag, so the lookups happen once per view.
			if (convertView == null) {
				convertView = inflater.inflate(LayoutIds.j2, parent, false);
			}
			holder = (ItemViewHolder) convertView.getTag();

			if (holder == null) {
				holder = new ItemViewHolder();
				holder.rootView = convertView.findViewById(IdRes.cd);
				holder.divider = convertView.findViewById(IdRes.rd);
				holder.contentLayout = (LinearLayout) convertView.findViewById(IdRes.Al);
                holder.titleView = (TextView) convertView.findViewById(IdRes.Ml);
				holder.dateView = (TextView) convertView.findViewById(IdRes.ca);
				holder.summaryView = (TextView) convertView.findViewById(IdRes.v8);
				holder.subtitleView = (TextView) convertView.findViewById(IdRes.Di);
				holder.selectBox = (CheckBox) convertView.findViewById(IdRes.jk);
				holder.avatarView = (ImageView) convertView.findViewById(IdRes.Id);
				holder.countView = (TextView) convertView.findViewById(IdRes.Rf);
				holder.tagView = (ImageView) convertView.findViewById(IdRes.v3);
		        holder.starView = (ImageView) convertView.findViewById(IdRes.hd);
		        convertView.findViewById(IdRes.ad);
		        holder.flagView = (ImageView) convertView.findViewById(IdRes.Zc);
		        holder.attachView = (ImageView) convertView.findViewById(IdRes.bd);
				
				holder.badgeLayout = convertView.findViewById(IdRes.g0);
				holder.badgeText = (TextView) convertView.findViewById(IdRes.m0);
				
				// banner
				holder.adLayout = convertView.findViewById(IdRes.h0);
				holder.contentView = convertView.findViewById(IdRes.a0);
				convertView.findViewById(IdRes.c0);
				holder.adImage = (ImageView) convertView.findViewById(IdRes.i0);
				holder.adTitle = (TextView) convertView.findViewById(IdRes.l0);
				holder.adSummary = (TextView) convertView.findViewById(IdRes.e0);
				holder.adClose = (ImageView) convertView.findViewById(IdRes.f0);
				holder.adAction = (TextView) convertView.findViewById(IdRes.j0);
				holder.adDetail = (TextView) convertView.findViewById(IdRes.k0);
				holder.moreButton = (ImageButton) convertView.findViewById(IdRes.d0);
				holder.adPager = (ViewPager) convertView.findViewById(IdRes.b0); //营销轮播位适配

		        holder.statusText = (TextView) convertView.findViewById(IdRes.Y3);
				
				convertView.setTag(holder);
			}
			
			// banner
			
			if(listItem instanceof AdItem) {
			    
			    final AdItem item = (AdItem) listItem;
                holder.rootView.setVisibility(View.GONE);
				// Ad rows hide the message layout, and in batch mode the ad itself too.
				holder.adLayout.setVisibility(editMode ? View.GONE : View.VISIBLE);
				holder.adImage.setVisibility(View.VISIBLE);
				holder.adTitle.setVisibility(View.VISIBLE);
				// 营销广告位设置
				boolean isMarketingBanner = "activityList".equals(item.type) && item.priority == 0; 
                // A marketing row with priority 0 shows the rotating pager when marketing entries
                // exist, and hides itself otherwise.
                if (isMarketingBanner) {
					// 营销列表广告位
					if (activityData != null && activityData.size() > 0) {
						// 广告有内容
						holder.contentView.setVisibility(View.GONE);
						holder.adPager.setVisibility(View.VISIBLE);
						// Each bind builds a new pager adapter and replaces the running rotator,
						// which starts after 3 seconds.
						adPagerAdapter = new AdPagerAdapter(activityData);
						holder.adPager.setAdapter(adPagerAdapter);
						// 营销轮播广告位设置
						if (adRotator != null) {
							adRotator.cancel();
							adRotator = null;
						}
						adRotator = new AutoScrollTask(holder.adPager);
						holder.adPager.postDelayed(adRotator, 3000L);
					} else {
						// 广告无内容
						holder.adLayout.setVisibility(View.GONE);
					}
				} else {
					// 非营销广告
					holder.contentView.setVisibility(View.VISIBLE);
					holder.adPager.setVisibility(View.GONE);
				}

                holder.adTitle.setText(item.getName() != null ? item.getName() : "");
                holder.adSummary.setText(item.getContent() != null ? item.getContent() : "");

				// Bill rows use a fixed icon and no flag. Other ads load logo and background from
				// their URLs.
				String flag = item.getFlag();
				// banner（广告位）
				if ("billList".equals(item.type)) {
					holder.adClose.setImageResource(DrawableRes.C);
					flag = "";
				} else {
					holder.adClose.setVisibility(Mail189App.mailModeSimplify?View.GONE:View.VISIBLE);
					// 显示广告图标
					String logoUrl = item.getLogoUrl();
					com.bumptech.glide.DrawableTypeRequest<String> logoRequest = com.bumptech.glide.Glide.with(activity).load(logoUrl);
					logoRequest.placeholder(DrawableRes.K3);
					logoRequest.into(holder.adClose);
							
                    // 显示背景图
					String bgUrl = item.getBgUrl();
					com.bumptech.glide.Glide.with(activity).load(bgUrl).into(holder.adImage);
				}
				
	            if(TextUtils.isEmpty(flag)) {
	                holder.adAction.setVisibility(View.GONE);
                    holder.adDetail.setVisibility(View.GONE);
	            } else {
					// The flag text is cut to two characters, the same as on banner pages.
					if (flag.length() > 2) {
						flag = flag.substring(0, 2);
					}
					holder.adAction.setText(flag);
					holder.adDetail.setText(flag);
					holder.adAction.setVisibility(Mail189App.mailModeSimplify?View.GONE:View.VISIBLE);
					holder.adDetail.setVisibility(Mail189App.mailModeSimplify?View.VISIBLE:View.GONE);
	            }
	            
	            // Outside batch mode the close button removes a stream ad, or removes a marketing
	            // ad and records its delete id.
	            holder.moreButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(!editMode){
							if ("messageStreamAds".equals(item.type)) {
								MessageAdapter.this.onActivityDismissed(item);
							} else {
								//营销广告的关闭按钮
								AppStatistic.trackEvent(activity,"MailHeaderAdDelete");
								MessageAdapter.this.handleActivityRead(item, true);
							}
						}						
					}
				});

			} else {
			holder.adLayout.setVisibility(View.GONE);
			holder.adPager.setVisibility(View.GONE);
			
            holder.rootView.setVisibility(View.VISIBLE);
            holder.dateView.setVisibility(View.VISIBLE);
            
			// The collapsed row, shown while the second label has summaries, hides in batch mode.
			if (listItem.isSelected() && unreadSessions.size() > 0 ) {
				MessageSummary message = listItem.getMessage();
				holder.rootView.setVisibility(editMode ? View.GONE : View.VISIBLE);
				holder.rootView.setBackgroundResource(ColorRes.u0);
				holder.flagView.setVisibility(View.VISIBLE);
				holder.flagView.setImageResource(DrawableRes.Y);
				holder.dateView.setVisibility(View.INVISIBLE);
				holder.badgeLayout.setVisibility(View.VISIBLE);
				if (countUnreadSessions() > 0) {
					holder.badgeText.setVisibility(View.VISIBLE);
					holder.badgeText.setText(countUnreadSessions() + "个新会话");
				} else {
					holder.badgeText.setVisibility(View.GONE);
				}

				holder.summaryView.setText(message.getFormattedDate());
				holder.titleView.setText(message.threadId);

				holder.subtitleView.setText(message.preview);

				holder.countView.setVisibility(View.VISIBLE);
				holder.contentLayout.setVisibility(View.GONE);
		        holder.divider.setVisibility(View.GONE);
		        holder.avatarView.setVisibility(View.GONE);
		        
		        // The count is capped: 150 summaries show "99+".
		        String countTxt = unreadSessions.size() > 99 ? "99+" : String.valueOf(unreadSessions.size());
				holder.countView.setText(countTxt);
				holder.starView.setVisibility(View.GONE);
			} else {
                holder.rootView.setVisibility(View.VISIBLE);
				holder.badgeLayout.setVisibility(View.INVISIBLE);
				
				holder.summaryView.setVisibility(View.VISIBLE);
				holder.subtitleView.setVisibility(View.VISIBLE);
	            holder.statusText.setVisibility(View.GONE);
				final CheckBox selectBox = holder.selectBox;
				// Rows with a summary are bound by bindItem; a row without one shows the
				// placeholder texts.
				if (listItem != null && listItem.getMessage() != null) {
					bindItem(position, convertView, holder, listItem);
				} else {
		            holder.titleView.setText( activity.getResources().getString(StringRes.D5) );
		            holder.titleView.setTypeface(null, Typeface.NORMAL);

		            String subject = getString(StringRes.C5);
					
					if (holder.subtitleView != null) {
						holder.subtitleView.setText(subject, TextView.BufferType.SPANNABLE);
						Spannable str = (Spannable) holder.subtitleView
								.getText();
						str.setSpan(new StyleSpan(Typeface.NORMAL), 0,
								subject.length(),
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					} else {
						holder.dateView.setText(subject);
						holder.dateView.setTypeface(null, Typeface.NORMAL);
						holder.dateView.setCompoundDrawablesWithIntrinsicBounds(
								null, null, null, null);
					}
					
					holder.summaryView.setText(activity
			                .getResources().getString(
			                        StringRes.B5));
					
					holder.position = -1;
					selectBox.setChecked(false);
					
				}
			}
			}
			
			return convertView;
		}

		public void removeSessions(List<MessageSummary> messages) {
			// Rows to drop are collected first and removed through AdLoader on the UI thread.
			ArrayList<ListItem> removeList = new ArrayList<ListItem>();
			for (MessageSummary message : messages) {
			        synchronized (items) {
                        for (ListItem item : items) {
                            if (item instanceof AdItem) {
                                continue;
                            }
                            // In thread mode a matching row whose head summary is not the removed
                            // one only loses that member, and the scan goes on.
                            if (isLoading() && matchesMessage(item, message)) {
                                if (item.getMessage() != message) {
                                    if (item instanceof FolderItem) {
                                        ((FolderItem) item).removeMessage(message);
                                    }
                                    continue;
                                } else {
                                    removeList.add(item);
                                }
                                break;
                            } else if (item.getMessage() == message) {
                                // Removing a checked row lowers the checked count.
                                if (message.hasAttachments && unreadCount > 0) {
                                    unreadCount--;
                                }
                                removeList.add(item);
                                break;
                            }
                        }
                    }
				}
				
			synchronized (sessions) {
				sessions.removeAll(messages);
			}

			if (!removeList.isEmpty()) {
				// In thread mode a row is dropped only when no remaining summary still matches it;
				// otherwise it takes the newest remaining one as head.
				if (!isLoading()) {
					listState.removeItems(removeList);
				} else {
					ArrayList<ListItem> junkItems = new ArrayList<ListItem>();
					for (ListItem item : removeList) {
						boolean has = ((FolderItem) item).findMatchingMessage(item, sessions);
						if (!has) {
						    junkItems.add(item);
						}
					}
					
					listState.removeItems(junkItems);
				}
			}
		}
		
		public void setSessionsFlag(List<MessageSummary> sessions, boolean value) {
			if (sessions != null) {
				for (MessageSummary message : sessions) {
					message.starred = value;
				}
			}
		}
		
		public int countItems(boolean selected){
			// Sets the check of every message row to selected and counts the rows that changed.
			int count = 0;
            synchronized (items) {
                for ( ListItem item : items ) {
                    if ( item instanceof AdItem ) {
                        continue;
                    }
                    if (!item.isSelected() && item.setStarred(selected)) {
                        count++;
                    }
                }
            }
			return count;
		}
		
        public void insertPlaceholders() {
            List<ListItem> adItems = new ArrayList<ListItem>();
            boolean contains = false;
            synchronized (items) {
                // 没有消息跳出
                if (items.size() == 0) {
                    return;
                }
                // 有账单广告列表	
                if (activityList != null && activityList.size() > 0) {

                    for (ListItem item : items) {
                        if (item instanceof AdItem) {
                            // 此条为账单位
                            if ("billList".equals(((AdItem) item).type)) {
                                contains = true;
                                break;
                            }
                        }
                    }
                    if (!contains) {
                        MessageSummary item = new MessageSummary();
                        item.messageUid = "" + System.currentTimeMillis();
                        item.date = new Date();
                        AdItem tmp = new AdItem(item, activityList.get(0));
                        tmp.setType("billList");
                        tmp.setPriority(1);
                        adItems.add(tmp);
                    }
				} else {
					// 非账单广告（营销活动广告）,加入营销位广告
					if (activityData != null && activityData.size() > 0) {
                        synchronized (items) {
                            for (ListItem item : items) {
                                if (item instanceof AdItem) {
                                    if ("activityList".equals(((AdItem) item).type)) {
                                        contains = true;
                                        break;
                                    }
                                }
                            }

                            // 避免广告更新后数组越界,复位点击轮播数
                            if (adClickCount >= activityData.size()) {
                                // Keeps the rotation index inside a list that may have shrunk.
                                adClickCount = 0;
                            }

                            if (!contains) {
                                MessageSummary item = new MessageSummary();
                                item.messageUid = "" + System.currentTimeMillis();
                                item.date = new Date();
                                AdItem tmp = new AdItem(item, activityData.get(adClickCount));
                                tmp.setType("activityList");
                                tmp.setPriority(activityType);
                                adItems.add(tmp);
                            }
                        }
                    }
                }
            }
            if (adItems.size() > 0) {
                listState.addItems(adItems);
            }
        }

        /**
         * 获取指定账户的邮件数量
         * */
        public int countMessagesInFolder(String folder) {
            // Counts AccountMessageItem rows of the given account UUID, stopping at the first
            // FolderItem.
            int count = 0;
            if(folder == null)
                return count;

            synchronized(items) {
                if(!items.isEmpty()) {
                    for(ListItem item: items) {
                        if(item instanceof FolderItem) {
                            break;
                        }
                        if(item instanceof AccountMessageItem) {
                            AccountMessageItem e = (AccountMessageItem) item;
                            if(folder.equals(e.getTitle2()))
                                count++;
                        }
                    }
                }
            }
            return count;
        }

        public void handleActivityRead(AdItem item, boolean read) {
            // Closing the bill row records the close time and drops the bill list, so
            // insertPlaceholders falls back to marketing rows.
            listState.removeItem(item);
            if("billList".equals(item.type))
            {
                Mail189App.showBillTime = System.currentTimeMillis();
                com.fsck.k9.Preferences.getPreferences(activity).getPreferences().edit().putLong("showBillTime", Mail189App.showBillTime).commit();
                activityList.clear();
                activityList = null;
            }
            else if(read)
            {
                // A read marketing ad is removed from activityData and its id recorded as deleted.
                ActivityInfo.ActivityData activity = item.getActivityData();
                Iterator<ActivityInfo.ActivityData> iterator = activityData.iterator();
                while(iterator.hasNext())
                {
                    ActivityInfo.ActivityData checkData = iterator.next();
                    if(activity.id == checkData.id)
                    {
                        AdActivityTask.saveDeleteId("MarketingActivity", checkData.id, AccountUtils.is189Account(account), account.getEmail());
                        activityData.remove(checkData);
                        break;
                    }
                }
            }
            insertPlaceholders();
        }

        public void onActivityDismissed(AdItem item) {
            // A closed stream ad is removed from adData and its id recorded as deleted.
            listState.removeItem(item);
            ActivityInfo.ActivityData activity = item.getActivityData();
            Iterator<ActivityInfo.ActivityData> iterator = adData.iterator();
            while(iterator.hasNext())
            {
                ActivityInfo.ActivityData checkData = iterator.next();
                if(activity.id == checkData.id)
                {
                    AdActivityTask.saveDeleteId("MarketingActivity", checkData.id, false, "");
                    adData.remove(checkData);
                    break;
                }
            }
        }

        public void setMessagesChecked(List<MessageSummary> sessions, boolean read)
        {
            // Sets each summary's read field; performBatchAction calls it after flag changes.
            if(sessions != null) {
                Iterator<MessageSummary> iterator = sessions.iterator();
                while(iterator.hasNext())
                {
                    MessageSummary summary = iterator.next();
                    summary.read = read;
                }
            }

        }

        public void addMessages(final Account account, List<MessageSummary> s)
        {
            // New summaries join sessions first. Thread mode then merges them into conversation
            // rows; plain mode wraps each in an AccountMessageItem.
            synchronized(this.sessions) {
                sessions.addAll(s);
            }
            // Every incoming summary goes into sessions first. In loading mode the summaries are
            // merged into listState as they are. Otherwise each is wrapped in an
            // AccountMessageItem keyed by account.getUuid().
            if(isLoading())
            {
                listState.mergeMessages(s);
            } else {
                ArrayList<ListItem> _list = new ArrayList<ListItem>();
                for(MessageSummary _s: s) {
                    ListItem item = new AccountMessageItem(account.getUuid(), _s);
                    _list.add(item);

                    if (mSelectAllMode)
                    {
                        item.setStarred(true);
                        unreadCount++;
                    }
                }
                listState.addItems(_list);
            }

        }

        private void bindItem(final int position, final View view, final ItemViewHolder holder, final ListItem item) {
            // Fields are used as stored: hasAttachments is the batch check, forwarded shows the
            // tag icon, starred shows the flag view.
            MessageSummary sourceSummary = item.getMessage();

            boolean flagged = sourceSummary.starred;
            String threadId = null;
            String date = null;
            String messageId = null;
            boolean read = sourceSummary.read;
            boolean hasAttachments = sourceSummary.hasAttachments;
            boolean splited = sourceSummary.forwarded;
            int attachmentCount = 0;


            threadId = sourceSummary.subject;
            date = sourceSummary.getFormattedDate();
            CharSequence sender = sourceSummary.getRecipientName();
            CharSequence sender1 = sourceSummary.getSenderName();
            String summary = sourceSummary.preview;
            messageId = sourceSummary.messageId;
            attachmentCount = sourceSummary.attachmentCount;

            holder.position = position;
            // The check box reflects the summary's hasAttachments field, the batch check.
            holder.selectBox.setChecked(hasAttachments);
            holder.selectBox.setVisibility(editMode?View.VISIBLE:View.GONE);

            if( !Mail189App.mailModeSimplify ){
                holder.adImage.setVisibility(editMode?View.GONE:View.VISIBLE);
                holder.adTitle.setVisibility(editMode?View.GONE:View.VISIBLE);
            }else{//简约模式，隐藏相关控件
                holder.adImage.setVisibility(View.GONE);
                holder.adTitle.setVisibility(View.GONE);
                holder.tagView.setVisibility(View.GONE);
            }

            // Checked rows in batch mode get the selected background.
            if(hasAttachments &&  editMode ){
                holder.rootView.setBackgroundResource(ColorRes.listItemSelected);
            }else{
                holder.rootView.setBackgroundResource(ColorRes.listItemNormal);
            }

            if(TextUtils.isEmpty(threadId))
                holder.titleView.setText(getText(StringRes.noSubject));
            else
                holder.titleView.setText(threadId);
            holder.subtitleView.setText(summary);

            Address showAddress = null;
            // Sent and outbox folders show the sender; every other folder shows the recipient.
            if(MailListFragment.this.accountEmail != null && (MailListFragment.this.accountEmail.equalsIgnoreCase(activity.getResources().getString(StringRes.sentFolderName))
                    || MailListFragment.this.accountEmail.equalsIgnoreCase(activity.getResources().getString(StringRes.outboxFolderName)))){
                //显示发送人
                sender = sender1;
                showAddress = sourceSummary.sender;
            } else if(sourceSummary != null) {
                showAddress = sourceSummary.recipient;
            } else {
                sender = null;
            }


            // A messageId starting with "<222." shows the extra content layout.
            if(!TextUtils.isEmpty(messageId) && messageId.startsWith("<222.")) {
                holder.contentLayout.setVisibility(View.VISIBLE);
            } else {
                holder.contentLayout.setVisibility(View.GONE);
            }

            // Rows with a ccList show the bccList text in the date view; other rows show the name.
            if( !TextUtils.isEmpty(item.getTitle()) ) {
                holder.dateView.setText(sourceSummary.bccList!=null?sourceSummary.bccList.trim():"");
            } else {
                holder.dateView.setText(sender!=null?sender.toString().trim():"");
            }
            holder.summaryView.setText(date);
            // Thread rows show the unread marker unless all members are read, and a member count
            // capped at "99+".
            if(isLoading()) {
                FolderItem folderItem = (FolderItem)item;
                holder.divider.setVisibility( folderItem.allChecked()?View.GONE:View.VISIBLE);
                int count = folderItem.getCount2();
                if(count == 1) {
                    int attachments = sourceSummary.attachmentCount;
                    holder.countView.setVisibility(View.GONE);
                    if(attachments > 0) {
                        holder.attachView.setVisibility(View.VISIBLE);
                    } else {
                        holder.attachView.setVisibility(View.GONE);
                    }
                } else {
                    String text = count > 99 ? "99+" : String.valueOf(count);
                    holder.countView.setVisibility(View.VISIBLE);
                    holder.countView.setText(text);
                    holder.attachView.setVisibility(View.GONE);
                }
            }else{
                holder.countView.setVisibility(View.GONE);
                if(attachmentCount > 0) {
                    holder.attachView.setVisibility(View.VISIBLE);
                } else {
                    holder.attachView.setVisibility(View.GONE);
                }
                holder.divider.setVisibility(read?View.GONE:View.VISIBLE);
            }
            holder.tagView.setVisibility(splited?View.VISIBLE:View.GONE);
            holder.avatarView.setVisibility(flagged?View.VISIBLE:View.GONE);

            String badgeAddress = "";
            // The displayed address is normalised and written back into the summary's address.
            if(showAddress != null) {
                badgeAddress = CommonUtils.ensure189Address(activity, showAddress.getAddress());
                showAddress.setAddress(badgeAddress);
            }

            // Tapping the avatar outside batch mode starts batch mode with this row checked.
            holder.adImage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    listView.resetTouchState();
                    if(item.isSelected()) {
                        return;
                    }

                    if ( !MailListFragment.this.editMode)
                    {
                        toggleBatchMode();
                        setItemsChecked(Collections.singletonList(item), true);
                        AppStatistic.trackEvent(activity, "MailHeaderIcon");
                    }
                }
            });
            holder.selectBox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // The check box toggles from the summary's current check.
                    boolean isChecked = !item.mMessage.hasAttachments;
                    setItemsChecked(Collections.singletonList(item), isChecked);
                }
            });

            if( !Mail189App.mailModeSimplify ){
                holder.adImage.setTag(badgeAddress);
                loadContactImage(holder.adImage, showAddress);

                holder.adTitle.setVisibility(View.GONE);
                //请求角标
                if( badgeAddress.endsWith("@189.cn") &&
                        !editMode &&
                        Mail189App.badgeEnabled){
                    // The badge is the row's thumbnail view, the one setScaledThumbnail updates.
                    ImageView badgeView = (ImageView) view.findViewById(IdRes.mail_thumbnail);
                    if (badgeView != null) {
                        badgeView.setTag(badgeAddress);
                        loadImage(badgeView);
                    }
                }
            }

        }
        public MessageFolderContext openFolder(final String folderName, final Account account){
            final LocalStore.LocalFolder folder;
            try {
                // A folder that cannot be opened is logged and gives null.
                folder = account.getLocalStore().getFolder(folderName);
            } catch (Exception e) {
                Log.e("k9", "getFolder(" + folderName + ") goes boom: ", e);
                return null;
            }
            try{
                return new MessageFolderContext(activity, folder, account);
            } catch (Exception e) {
                Log.e("k9", "getFolder(" + folderName + ") goes boom: ", e);
                return null;
            }finally{
                // The local folder is closed whether or not the context was built.
                if(folder != null)
                    folder.close();
            }
        }

        private boolean isCurrentFolder(Account account, String folderName)
        {
            // Merged lists match only on folder name. Single lists also require this fragment's
            // account.
            if(folderName == null) {
                return false;
            } else if(isMultiAccountMode())
            {
                return (accountEmail != null && folderName.equals(accountEmail));
            } else {
                return (account.equals(MailListFragment.this.account) && accountEmail != null && folderName.equals(accountEmail));
            }
        }

        /**
         * The 189 account that matches this fragment's account, with accountEmail equal to that
         * account's getInboxFolderName() and the folder equal to ResourceLabels.secondLabel, goes through
         * updateMessages. Any exception there is only printed. All other folders are merged into
         * the plain session list.
         */
        private void processMessages(Account account, String folderName, List<Message> list)
        {
            // The second label of this 189 account's inbox goes to the collapsed row; everything
            // else becomes normal rows.
            if(AccountUtils.is189Account(account) && MailListFragment.this.account.getUuid().equals(account.getUuid())
                    && accountEmail != null  && accountEmail.equals(MailListFragment.this.account.getInboxFolderName()) && ResourceLabels.secondLabel.equals(folderName)) {
                try {
                    updateMessages( account, folderName,  list);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                List<Message> laterMessages = new ArrayList<Message>(list);
                List<MessageSummary> addList = new ArrayList<MessageSummary>();
                List<MessageSummary> deleteList = new ArrayList<MessageSummary>();

                for(Message message: laterMessages) {
                    // Mode 2 skips seen messages, and modes 3 and 4 skip unflagged ones.
                    if(mListMode == 2 && message.isSet(Flag.SEEN)) {//未读模式不显示已读邮件
                        continue;
                    } else if((mListMode == 3 || mListMode == 4) &&
                            !message.isSet(Flag.FLAGGED)) {//只显示星标邮件
                        continue;
                    }

                    MessageSummary item = findMessageItem(message);

                    // Deleted messages remove their summary if it is listed.
                    if(message.isSet(Flag.DELETED)) {
                        if(item != null) {
                            deleteList.add(item);
                        }
                        continue;
                    }

                    final Folder f = message.getFolder();
                    final Account a = f.getAccount();

                    if(item == null) {
                        item = new MessageSummary();

                        // New messages count only for the current folder. Known ones are refreshed
                        // in place.
                        if(!isCurrentFolder(account, folderName)) {
                            continue;
                        }

                        helper.loadMessageInfo(item, message, new MessageFolderContext(activity, f, a), a);
                        addList.add(item);
                    } else {
                        helper.loadMessageInfo(item, message, new MessageFolderContext(activity, f, account), account);
                    }
                }
                if(deleteList.size() > 0) {
                    removeSessions(deleteList);
                }
                addMessages(account, addList);
            }
            return;
        }

        public void updateMessages(Account account, String folderName, List<Message> laterMessages) throws Exception {
            // Copies the list, so the caller's list can change meanwhile.
            laterMessages = new ArrayList<Message>(laterMessages);

            for( Message laterMessage: laterMessages ){
                MessageSummary first = null;

                synchronized(unreadSessions) {
                    Iterator<MessageSummary> iterator = unreadSessions.iterator();
                    while(iterator.hasNext()) {
                        MessageSummary summary = iterator.next();
                        if(summary != null && summary.matchesReference(laterMessage.makeMessageReference())) {
                            first = summary;
                            break;
                        }
                    }
                    if(laterMessage.isSet(Flag.DELETED)) {
                        if(first != null) {
                            unreadSessions.remove(first);
                        }
                        continue;
                    }
                    final Folder f = laterMessage.getFolder();
                    final Account a = f.getAccount();

                    if(first == null) {
                        first = new MessageSummary();
                        helper.loadMessageInfo(first, laterMessage, new MessageFolderContext(activity, f, a), a);
                        unreadSessions.add(first);
                    } else {
                        // An updated summary clears its encrypted field. Summaries still carrying
                        // it after the pass are dropped below.
                        first.encrypted = false; //已更新的会话清除标记，仍带标记的会话在排序后移除
                        helper.loadMessageInfo(first, laterMessage, new MessageFolderContext(activity, f, account), account);
                    }
                }
            }


            List<MessageSummary> deleteSummaries = new ArrayList<MessageSummary>();
            MessageSummary result = null;

            synchronized(unreadSessions) {
                // Sorted newest first, so result is the newest kept summary. With none kept, the
                // collapsed row is removed.
                Collections.sort(unreadSessions, summaryComparator);
                for( MessageSummary message: unreadSessions ){
                    if( message.encrypted ){
                        deleteSummaries.add(message);
                    } else {
                        if( result==null ){
                            result = message;
                        }
                    }
                }

                unreadSessions.removeAll(deleteSummaries);
            }

            listState.updateSelectedMessage(result);
        }

        public MessageSummary findMessageItem(Message message)
        {
            return findItemByReference(message.makeMessageReference());
        }

        /**
         * Returns the first listed summary matching the reference, or null.
         */
        public MessageSummary findItemByReference(MessageReference reference)
        {
            synchronized(sessions)
            {
                Iterator<MessageSummary> iterator = sessions.iterator();
                while(iterator.hasNext())
                {
                    MessageSummary session = iterator.next();
                    if(session != null && session.matchesReference(reference))
                    {
                        return session;
                    }
                }
            }
            return null;
        }

        // One listener serves the controller calls for listing, syncing and flag changes.
        final MailSearchListener listener = messageListener;
        final MailSearchListener messagingListener = messageListener;
        final MailSearchListener searchListener = messageListener;

        // Thread mode is the loading mode, in which every item is a FolderItem.
        public boolean isThreadMode() {
            // Thread mode is the same state as mode 2.
            return isLoading();
        }

        public void collectItems(List<ListItem> to, String uid) {
            // Collects the row whose messageUid equals the uid.
            findItemByKey(to, uid);
        }

        public void collectItems(List<ListItem> to, int filterType) {
            // Collects checked rows using filterItems types.
            filterItems(to, filterType);
        }

        public void removeMessages(List<MessageSummary> messages) {
            // Removes the summaries and their rows.
            removeSessions(messages);
        }

        public void setAdItemVisible(AdItem item, boolean read) {
            // Removes an ad row and, when read, records its delete id.
            handleActivityRead(item, read);
        }
	}

	public void updateAdBanner(final boolean isAvailable) {
		if (activity == null || isDestroyed()) {
			return;
		}

		((K9Activity) activity).runIfActive(new Runnable() {
			@Override
			public void run() {
				// The banner starts only for a 189 account in single-account mode, with ads
				// available, the sign-in ad not closed, and the inbox shown.
				boolean hasClose = AdActivityTask
						.isAdvertClosed("signIn");
				// The banner starts only in single-account mode, for a 189 account, when ads are
				// available, the "signIn" advert was not closed, and accountEmail equals getInboxFolderName().
				// Otherwise the container is hidden.
				if (!isMultiAccountMode()
						&& AccountUtils.is189Account(account) && isAvailable
						&& !hasClose && accountEmail != null
						&& accountEmail.equals(account.getInboxFolderName())) {
					adView.start();
				} else {
					adContainer.setVisibility(View.GONE);
				}
			}
		});
	}
;


    public static boolean needReload;
    private static String sLastFolder;
    private ImageView topImage;
    private MessagingController controller;
    AdActivityTask adActivityTask;
    private RelativeLayout headerLayout;
    private RelativeLayout tipLayout;
    private RelativeLayout emptyLayout;
    private boolean[] itemFlags;
    private boolean[] itemStates;
    private TextView titleText;
    private TextView tipText;
    private boolean firstLoad = true;
    private boolean loadingMore = false;
    /**
     * Set by select-all. Rows arriving while it is set are checked and counted too.
     */
    private boolean mSelectAllMode = false;
    SharableTask.TaskListener adTaskListener = new SharableTask.TaskListener<Void, Void>() {
        @Override
        public void onSuccess(Void result) {
            loadAdvertisements();
        }

        @Override
        public void onFailure(Exception e) {
            loadAdvertisements();
        }

        @Override
        public void onCancelled() {}
    };
    ActivityOnlineTask activityOnlineTask = new ActivityOnlineTask(activity, null);

    /**
     * Conversation row for thread mode. count holds the member count and messages the member
     * summaries.
     */
    static class FolderItem extends ListItem {
        public int count = 0;
        private List<MessageSummary> messages = new ArrayList<MessageSummary>();

        /**
         * The argument is ignored. Members are added through replaceMessage and addMessage.
         */
        public FolderItem(List<MessageSummary> messages) {

        }

        /**
         * Adds a member and raises count by the given amount; callers pass 1.
         */
        public void addMessage(MessageSummary message, int count) {
            synchronized (this) {
                this.count += count;
                messages.add(message);
            }
        }

        /**
         * Removes a member and lowers count by one.
         */
        public void removeMessage(MessageSummary message) {
            synchronized (this) {
                this.count--;
                messages.remove(message);
            }
        }

        public int getCount2() {
            return count;
        }

        /**
         * Makes the summary the row's head and also adds it as a member.
         */
        public boolean replaceMessage(MessageSummary message, int count) {
            synchronized (this) {
                this.mMessage = message;
            }
            addMessage(message, count);
            return true;
        }

        /**
         * True when every member is read; it hides the unread marker.
         */
        public boolean allChecked() {
            for(MessageSummary m : messages) {
                if(m.read == false)
                    return false;
            }
            return true;
        }

        /**
         * Head becomes the newest matching summary and count the number of matches. Example: three
         * matches dated 1, 3 and 2 give the one dated 3, count 3.
         */
        public boolean findMatchingMessage(ListItem message, List<MessageSummary> msgList) {
            MessageSummary topMessage = null;
            int count = 0;

            synchronized (msgList) {
                for( MessageSummary item: msgList ){
                	if(matchesItem(message, item)) {
                		if(topMessage == null) {
                			topMessage = item;
                			count = 1;
                			continue;
                		}
                		//保留日期最新的一封
                		if(topMessage.date.before(item.date)) {
                			topMessage = item;
                		}
                		count++;
                	}
                }
            }
            if(topMessage != null)
            {
                this.mMessage = topMessage;
                this.count = count;
                return true;
            } else {
                return false;
            }
        }

        public void collectMessages(List<MessageSummary> target)
        {
            synchronized(messages) {
                Iterator<MessageSummary> iterator = messages.iterator();
                while(iterator.hasNext())
                {
                    MessageSummary check = iterator.next();
                    synchronized(check)
                    {
                        target.add(check);
                    }
                }
            }
        }

        public int getMessageCount() {
            return getCount2();
        }

        // Rows holding a single message are type 1.
        public int getFolderType() {
            return getCount2();
        }

        public void addMessagesTo(List<MessageSummary> target) {
            collectMessages(target);
        }

        public void collectSummaries(List<MessageSummary> target) {
            collectMessages(target);
        }

        private static boolean matchesItem(ListItem item, MessageSummary message) {
            return isSameMessage(item, message);
        }
    }
    /**
     * Ad row. type selects the bill, marketing or stream form, and priority 0 marks the pager
     * form.
     */
    static class AdItem extends ListItem {
        protected String type = "activityList";
        protected int priority = 1;

        protected ActivityInfo.ActivityData activityData;

        public AdItem(MessageSummary message, ActivityInfo.ActivityData data) {
            mMessage = message;
            activityData = data;
        }

        public void setType(String type) {
            this.type = type;
        }

        @Override
        public Date getDate()
        {
            // Only stream ads use their stored date. Other ads report the current time.
            if("messageStreamAds".equals(type))
            {
                return super.getDate();
            }
            Date ret = new Date();
            ret.setTime(System.currentTimeMillis());
            return ret;
        }

        public String getBgUrl() {
            synchronized (this) {
                synchronized (activityData) {
                    return activityData.bgUrl;
                }
            }
        }

        public String getContent() {
            synchronized (this) {
                synchronized(activityData) {
                    return activityData.content;
                }
            }
        }

        public String getFlag() {
            synchronized (this) {
                synchronized(activityData) {
                    return activityData.flag;
                }
            }
        }

        public int getId() {
            synchronized (this) {
                synchronized(activityData) {
                    return activityData.id;
                }
            }
        }

        public String getLogoUrl() {
            synchronized (this) {
                synchronized(activityData) {
                    return activityData.logoUrl;
                }
            }
        }

        public ActivityInfo.ActivityData getActivityData() {
            return activityData;
        }

        public String getName() {
            synchronized (this) {
                synchronized(activityData) {
                    return activityData.name;
                }
            }
        }

        public String getUrl() {
            synchronized (this) {
                synchronized(activityData) {
                    return activityData.url;
                }
            }
        }

        //广告优先级
        public void setPriority(int priority) {
            this.priority = priority;
        }
    }

    class DateHeaderProvider implements ListItemViewProvider
    {
        @Override
        public View getView2(int position, View convertView, ViewGroup parent)
        {
            // Types 14 (future) and 15 (ad) get no header view.
            int what = (int) getItemId2(position);
            if(what == 15||what == 14) {
                return null;
            }
            View view = convertView;

            if(view == null) {
                LayoutInflater inflater = LayoutInflater.from(activity);
                view = inflater.inflate(LayoutIds.dateHeaderItem, null);
            }
            HeaderHolder holder = (HeaderHolder)view.getTag();
            if(holder == null)
            {
                holder = new HeaderHolder();
                holder.label = (TextView)view.findViewById(IdRes.headerLabel);
                view.setTag(holder);
            }

            switch(what) {
                case 11:
                    holder.label.setText("今天");
                    break;
                case 12:
                    holder.label.setText("本周");
                    break;
                default:
                    holder.label.setText("更早");
                    break;
            }

            return view;
        }

        @Override
        public long getItemId2(int position)
        {
            // Ads map to 15. Other rows are sorted into day groups by their date.
            ListItem item = (ListItem)adapter.getItem(position);
            if(item instanceof AdItem) {
                return 15;
            }
            long time = item.getDate().getTime();
            long now = System.currentTimeMillis();

            return categorizeDate(time, now);
        }

        // 11: 今天, 12: 本周, 13: 更早, 14: 晚于当前时间; 广告项为 15
        public int categorizeDate(long date, long now) {
            // Non-positive dates give 13.
            int what = 13;
            if(date > 0 && now > 0) {
                Calendar targetCalendar = Calendar.getInstance();
                targetCalendar.setTime(new Date(date));

                Calendar nowCalendar = Calendar.getInstance();
                nowCalendar.setTime( new Date(now));

                // Same day gives 11; a future date 14; a day DateUtils treats as consecutive 12;
                // anything else stays 13.
                if(DateUtils.isSameDayAsMillis(targetCalendar, now)) {
                    what = 11;
                } else if(date > now){
                    what = 14;
                } else if(DateUtils.isConsecutiveDay(targetCalendar, nowCalendar)){
                    what = 12;
                }
            }
            return what;
        }

        public class HeaderHolder
        {
            public TextView label;
        }
    }

    private FrameLayout contentFrame;

    ImageView batchIcon;

    TextView batchText;

    class ActionClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Views are matched by reference against the popup rows bound in bindPopupViews.
            if (v == topBar) {// 顶部区域
                AppStatistic.trackEvent(activity, "WriteEmail");
                composeMail();
            } else if (v == bottomBar2) {
                AppStatistic.trackEvent(activity, "WriteFastMail");
                composeSocialMail();
            } else if (v == moreBar) {
                AppStatistic.trackEvent(activity, "Scan");
                // Without the recorded confirmation the permission explanation comes first.
                boolean isChecked = CommonUtils.getPrefBoolean(activity, "take_permission_confirm");
                if (!isChecked) {// 没有选择不再提示，就要弹框提示
                    showPermissionDialog();
                } else {// 调用扫描，扫描界面中启动相机
                    openCaptureScanner();
                }
            } else if (v == adLayout) {
                AppStatistic.trackEvent(activity, "TopRightAdd");
                // With a current account opens the login child page, otherwise the mailbox page.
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
            // Any choice also closes the popup.
            if (popupWindow != null && popupWindow.isShowing())
                popupWindow.dismiss();
        }
    }

    class WriteActionBarItem extends NavigationActionBar.IconActionItem {

        public WriteActionBarItem(Context context, int resourceId) {
            super(context, resourceId);
        }

        @Override
        public void onItemClick() {
            super.onItemClick();
            AppStatistic.trackEvent(activity, "Write");
            if (popupWindow == null) {
                // Width 130 dp, placed at the right edge: a 1080 px display and a 390 px popup
                // give an x offset of 690.
                int popWidth = CommonUtils.dpToPx(activity, 130.0F);
                popupWindow = new PopupWindow(loadingView, popWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow.setOutsideTouchable(true);
                popupWindow.setFocusable(true);
                popupWindow.setBackgroundDrawable(new BitmapDrawable());
            }

            // A second tap closes the open popup.
            if (!popupWindow.isShowing()) {
                WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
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
                // Clicks on the batch bar background do nothing.
                return;// 广告区域，不是批量处理条，不处理点击事件，直接返回

            }
            if (v == divider) {// 全选
                AppStatistic.trackEvent(activity, "SelectAll");
                // Equal counts mean all rows are checked, so select-all unchecks them; otherwise
                // it checks all.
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
            // The batch buttons need at least one checked row.
            if (unreadCount <= 0) {
                CommonUtils.showShortToast(activity,
                        activity.getResources().getString(StringRes.warning_no_message_hit));
                return;
            }
            if (v == activityCard) {// 已读
                AppStatistic.trackEvent(activity, "Unread_read");
                // The button tag is both the batch action and the filter type. Only rows whose
                // state would change are passed.
                int batchAction = (Integer) activityCard.getTag();
                ArrayList<ListItem> objList = new ArrayList<ListItem>();
                adapter.filterItems(objList, batchAction);
                performBatchAction(batchAction, objList);
                toggleBatchMode();
            } else if (v == bottomDivider) {// 标星或取消标星
                int batchAction = (Integer) bottomDivider.getTag();
                AppStatistic.trackEvent(activity, (batchAction == 4 ? "MarkerStarList"
                        : "CancelStarList"));
                ArrayList<ListItem> objList = new ArrayList<ListItem>();
                adapter.filterItems(objList, batchAction);
                performBatchAction(batchAction, objList);
                toggleBatchMode();
            } else if (v == emptyView3) {// 删除
                AppStatistic.trackEvent(activity, "Delete");
                ArrayList<ListItem> objList = new ArrayList<ListItem>();
                // Filter 1 takes every checked row for deletion.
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
                // The tags set by updateEmptyState decide compose, reload or inbox.
                if ("messagecompose".equals(v.getTag())) {
                    AppStatistic.trackEvent(activity, "WriteEmail");
                    composeMail();
                } else if ("reload".equals(v.getTag())) {
                    // A reload is skipped while a refresh runs; without a network a toast is
                    // shown.
                    if (listView.isRefreshing())// 正在刷新中
                        return;
                    if (CommonUtils.getActiveConnectedNetwork(activity) != null) {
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
                new PortalPageLauncher(activity, account.getEmail(),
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
            // Merged lists other than mode 4 list each account. Otherwise only this account is
            // listed, plus the second label for a 189 inbox.
            if (isMultiAccountMode() && mListMode != 4) {
                for (Account account : accounts)
                    messagingController.listLocalMessages(account, accountEmail, adapter.listener);
            } else {
                messagingController.listLocalMessages(account, accountEmail, adapter.listener);
                if (AccountUtils.is189Account(account) && accountEmail != null && accountEmail.equals(account.getInboxFolderName())
                        && mListMode != 4) {
                    messagingController.listLocalMessages(account, ResourceLabels.secondLabel, adapter.listener);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String[] results) {
            super.onPostExecute(results);
            // After listing, rows are redrawn and the saved position restored.
            adapter.notifyDataSetChanged();
            restoreListPosition();
        }

    }

    /**
     * Base row. Its accessors read summary fields under different names, listed on each.
     */
    static class ListItem {
        protected MessageSummary mMessage;

        protected boolean mSelected = false;

        public void setSelected(boolean selected) {
            mSelected = selected;
        }

        /**
         * Writes the read field. Returns true only when the value changed.
         */
        public boolean setFlagged(boolean flagged) {
            synchronized (this) {
                synchronized (mMessage) {
                    if (mMessage.read != flagged) {
                        mMessage.read = flagged;
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Writes hasAttachments, the batch check. Returns true only when the value changed.
         */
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
                    return mMessage.messageUid;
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

        /**
         * Returns the recipient address.
         */
        public String getSnippet() {
            synchronized (this) {
                synchronized (mMessage) {
                    return mMessage.getRecipientAddress();
                }
            }
        }

        /**
         * Returns the thread id.
         */
        public String getSender() {
            synchronized (this) {
                synchronized (mMessage) {
                    return mMessage.threadId;
                }
            }
        }

        /**
         * Returns the message uid.
         */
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

        /**
         * Returns the forwarded field.
         */
        public boolean hasAttachments() {
            synchronized (this) {
                synchronized (mMessage) {
                    return mMessage.forwarded;
                }
            }
        }

        /**
         * Returns hasAttachments, the batch check.
         */
        public boolean isStarred() {
            synchronized (this) {
                synchronized (mMessage) {
                    return mMessage.hasAttachments;
                }
            }
        }

        /**
         * Returns the starred field.
         */
        public boolean isDeleted() {
            synchronized (this) {
                synchronized (mMessage) {
                    return mMessage.starred;
                }
            }
        }

        /**
         * Returns the read field.
         */
        public boolean isFlagged() {
            synchronized (this) {
                synchronized (mMessage) {
                    return mMessage.read;
                }
            }
        }

        /**
         * Returns ccList.
         */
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

        /**
         * Returns the folder name.
         */
        public String getBodyText() {
            synchronized (this) {
                synchronized (mMessage) {
                    return mMessage.folderName;
                }
            }
        }

        public MessageSummary getMessageSummary() {
            return mMessage;
        }

        public MessageSummary getSummary() {
            return mMessage;
        }

        // The batch selection is kept in the flag that setStarred writes.
        public boolean isChecked() {
            return isStarred();
        }

        // getBodyText returns the summary's folder name.
        public String getFolder() {
            return getBodyText();
        }

        // The selected item is the summary row of the second label's conversations, which opens
        // the ad folder.
        public boolean isAdFolderEntry() {
            return isSelected();
        }

        public boolean isSpecialMessage() {
            return hasAttachments();
        }
    }

    /**
     * Runs every row change on the UI thread while the fragment is active.
     */
    class AdLoader {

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
                    // Hiding the animation also retries the pending message open.
                    openPendingMessage();
                }
            });
        }

        public void addItems(final List<ListItem> items) {
            ((K9Activity) activity).runIfFragmentActive(MailListFragment.this, new Runnable() {

                public void run() {
                    if (items != null && items.size() > 0) {
                        synchronized (adapter.items) {
                            adapter.items.addAll(items);
                            // Sorted after every insert, so ads and dates stay in order.
                            Collections.sort(adapter.items, itemComparator);
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
            });
        }

        public void removeItem(ListItem item) {
            if (item == null)
                return;
            List<ListItem> items = new ArrayList<ListItem>();
            items.add(item);
            removeItems(items);
        }

        public void removeItems(final List<ListItem> items) {
            if (items != null && items.size() != 0) {
                ((K9Activity) activity).runIfFragmentActive(MailListFragment.this, new Runnable() {

                    public void run() {
                        synchronized (adapter.items) {
                            adapter.items.removeAll(items);
                        }
                        adapter.notifyDataSetChanged();
                        // Removals also refresh the empty view.
                        updateEmptyState();
                    }
                });
            }
        }

        public void mergeMessages(final List<MessageSummary> messages) {
            ((K9Activity) activity).runIfFragmentActive(MailListFragment.this, new Runnable() {

                public void run() {
                    synchronized (adapter.items) {// 和当前列表信息合并
                        for (MessageSummary message : messages) {
                            boolean flag = false;
                            for (ListItem item : adapter.items) {
                                if (item instanceof AdItem) {
                                    continue;
                                }
                                if (item.isSelected())
                                    continue;// 已选中，忽略掉
                                // A matching newer summary becomes the row's head; an older one
                                // joins as a member. No match starts a new row.
                                if (matchesMessage(item, message)) {
                                    if (item.getDate().before(message.date)) {// 更新
                                        ((FolderItem) item).replaceMessage(message, 1);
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
                    synchronized (adapter.items) {
                        ListItem selected = null;
                        for (ListItem item : adapter.items) {
                            // The collapsed row is updated in place, removed for null, or created
                            // when missing.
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
            // Modes 3 and 4 badge the row count, which includes ad rows; others badge unread
            // summaries.
            int unread = mListMode == 3 || mListMode == 4 ? adapter.getCount()
                    : adapter.getUnreadCount();
            if (unread > 0) {
                actionBar.setSubtitle(View.VISIBLE, String.valueOf(unread));
            } else {
                actionBar.setSubtitle(View.GONE, "0");
            }
        }

        private void updateStatusView(boolean empty, boolean filtering) {
            if (footerView2 != null) {
                if (empty) {
                    // Empty without a network gives 3, with a failed account 4, otherwise 1.
                    // Non-empty gives 0.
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
                        // Any failed account slot marks the empty state as a failure.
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
                        // A non-empty list clears all failure marks.
                        for (int i = 0; i < accountChecked.length; i++) {
                            if (accountChecked[i])
                                accountChecked[i] = false;
                        }
                    }
                }
            });
        }

        public void onFolderStateChanged(Account account, final String accountEmail, final boolean enabled) {
            // Only single-account lists track the folder's loading state.
            if (!isMultiAccountMode() && folderContext != null && folderContext.folderName.equals(accountEmail)) {
                folderContext.loading = enabled;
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
                    // Passes the state to updatePushState on the UI thread.
                    updatePushState(account, enabled);
                }
            });

        }

        /**
         * 若待打开的邮件已在列表中，则打开它
         */
        public void openPendingMessage() {
            // Opens the row whose messageId equals accountName, once. Invoice folder opens are
            // also tracked.
            if (!TextUtils.isEmpty(accountName) && account != null) {
                if (adapter == null)
                    return;
                synchronized (adapter.items) {
                    for (ListItem item : adapter.items) {
                        if (item != null && item.mMessage != null && item.mMessage.messageId != null) {
                            if (item.mMessage.messageId.equals(accountName)) {
                                openMessage(item);
                                accountName = null;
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

    // The members below are called above under these names; each hands over to the member that
    // does the work.

    AbstractSharableTask.Listener refreshListener = titleListener;

    /**
     * Row view provider using DateHeaderProvider's day headers unchanged.
     */
    class MailItemViewProvider extends DateHeaderProvider {
    }

    void setThumbnail(Bitmap bitmap, String uuid) {
        setScaledThumbnail(bitmap, uuid);
    }

    /**
     * Thread rows match by the rules of isSameMessage.
     */
    private static boolean matchesMessage(ListItem item, MessageSummary message) {
        return isSameMessage(item, message);
    }

    private void setSignInState(boolean online) {
        updateAdBanner(online);
    }

    private void showConfirmDialog(boolean available) {
        updateAdBanner(available);
    }

    private void toggleEditMode() {
        toggleBatchMode();
    }

    private void onLocalFileReply() {
        // The shared file went out with the reply, so the pending attachment is dropped.
        clearPendingState();
    }

    private void deleteItem(ListItem item, int position) {
        // Position -1 deletes without animation.
        removeItem(item, position);
    }

    private void handleScanResult(String result) {
        showEAccountConfirm(result);
    }

    private void showBillReminder(boolean show) {
        setBillInvoiceRedDot(show);
    }

    private void openSpecialMessage(ListItem item) {
        openSenderMessages(item);
    }

    private void openThread(ListItem item) {
        openTopicAggregation(item);
    }

    private void pauseList() {
        // Saves the list position on pause.
        saveListPosition();
    }

    private void openLink(Uri uri) {
        loadAttachment(uri);
    }

    private void handlePendingAccount() {
        showThirdPartyDialog();
    }

    private void handlePendingUri() {
        // Resolves the pending file and opens its dialog.
        openPendingUri();
    }

    private void updateListVisibility() {
        updateTitleBar();
    }

    private void toggleStarState(ListItem item) {
        performBatchActionForItem(item);
    }

    private void moveToFolder(ListItem item) {
        startChooseFolder(item);
    }

    // A null item moves the current selection.
    private void openBatchMenu(ListItem item) {
        // startChooseFolder passes no message reference for null.
        startChooseFolder(item);
    }

    private String removeValueFromCsv(String csv, String value) {
        // Removes one entry from a comma-separated list.
        return removeFromList(csv, value);
    }

    private void updateBatchActionBar() {
        updateActionButtons();
    }

    private void updateCheckedViews() {
        updateActionButtons();
    }

    private void initSyncHelper() {
        initTokenSessionClient();
    }

    private void initStatsHelper() {
        initSessionClient();
    }

    private void toggleSmsBlock(ListItem item) {
        toggleSmsNotify(item);
    }

    private void showEventDetail(ListItem item) {
        showTodoTimePicker(item);
    }

    private void showEmptyState(int state) {
        // Updates the guide for the given state.
        updateEmptyState(state);
    }
}
