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

public class MailListFragment extends NavigationFragment implements
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {


    private static final long REFRESH_DURATION = 3000;

    private static final Message[] EMPTY_MESSAGES = new Message[0];

    private static boolean pendingRefresh;

    private static String attachmentUri;
    private static String attachmentName;

    private static boolean needsRefresh;

    private com.fsck.k9.i.c_2 accountCache;

    public static boolean adsShown;

    private FrameLayout adContainer;

    private View adCloseButton;

    private PopupWindow popupWindow;

    AccountGradeTask refreshTask;
    
    private Timer refreshTimer;

    private ListItemViewProvider accountStore;

    private MessageAdapter adapter;

    private AdPagerAdapter adPagerAdapter;

    private View divider;

    private boolean autoRefresh = true;

    public boolean editMode; // 批量操作

    PullToRefreshListView listView;

    private static long sLastRefreshTime;

    private LinearLayout bottomBar;

    private Button leftButton;

    private Button rightButton;

    private RelativeLayout bottomBar2;

    private RelativeLayout moreBar;
    
    private RelativeLayout topBar;

    private RelativeLayout accountBar;

    private RelativeLayout switchBar;

    private ImageView switchIcon;

    private QuickTimePickerView mTimePicker;

    private MailActionDialog mailActionDialog;

    private ConfirmDiscardDialog confirmDiscardDialog;

    private View footerView;

    private View footerView2;

    private View bottomBar3;

    private ImageView arrowIcon;

    private TextView countText;

    private RefreshAnimationView refreshAnimation;

    private TextView headerTitle2;

    private View headerView;

    private View billView;

    private View signInView;

    private View qosSwitchView;

    private View scanView;

    private View popupContentView;

    private boolean hasFolderSync = false;

    private boolean hasMoreMessages = true;

    private int mListMode = 0;

    private Comparator<ListItem> itemComparator = new ListItemComparator();
    private Comparator<MessageSummary> accountComparator = new MessageDateComparator();

    private AdLoader listState = new AdLoader();


    private MessageInfoLoader helper = null;
    
    private MessageFolderContext folderContext;

    private LayoutInflater inflater;

    public int pageIndex = 1;

    private long lastClickTime = 0L;

    private Bundle savedState = null;

    private int unreadCount = 0;

    private boolean hasLoaded = false;

    public boolean messageFormat = false;
    /**
     * 显示联系人图片缓存存储类
     */
    private AvatarLoader2 imageCache = null;
    private AvatarLoader imageLoader = null;

    /** 活动列表 */
    private ArrayList<ActivityInfo.ActivityData> activityDataList;
    private ArrayList<ActivityInfo.ActivityData> pendingActivityData;
    private ArrayList<ActivityInfo.ActivityData> extraActivityData;
    private View activityCard;
    private ImageView activityIcon;
    ImageView activityImage;
    TextView headerTitle;
    TextView activityDesc;
    View bottomDivider;

    View bannerView;
    ImageView bannerIcon;
    View emptyView3;
    ImageView emptyIcon;
    TextView emptyText;
    View gradientView;
    View emptyView2;
    TextView bannerText;
    /** 轮播数据 */
    private ArrayList<ActivityInfo.ActivityData> activityData;
    private ArrayList<ActivityInfo.ActivityData> activityList;
    /**
     *  批量操作布局
     */
    View batchActionView;

    private long adLoadTime;

    private int adClickCount = 0;

    private int adPosition;

    private long lastUpdateTime = 0L;

    private int refreshCount = 0;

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

    public static class MessageDateComparator implements Comparator<MessageSummary> {

        @Override
        public int compare(MessageSummary msg1, MessageSummary msg2) {
            // Arguments are swapped so that later dates come first (descending order).
            return msg2.date.compareTo(msg1.date);
        }

    }

    public static class ListItemComparator implements Comparator<ListItem> {

        @Override
        public int compare(ListItem msg1, ListItem msg2) {
            // Ad items whose type is not "messageStreamAds" are placed ahead of everything else.
            // All other items are ordered newest first.
            if (msg1 instanceof AdItem && ((AdItem) msg1).type != "messageStreamAds")
                return -1;
            if (msg2 instanceof AdItem && ((AdItem) msg2).type != "messageStreamAds")
                return 1;
            return msg2.getDate().compareTo(msg1.getDate());
        }

    }

    private boolean[] accountVisible, accountChecked;
    private Account[] accounts;
    private String folderName;
    private String accountEmail;

    private boolean isPaused;

    private boolean isResumed;

    /**
     * 用来存储之前全选状态
     */
    private boolean[] checkedStates;




    private String[] accountNames;



    private TextView countText1;


    private static boolean needsReload;

    AdActivityTask sharableTaskHelper;

    private YidaAdView adView;

    AbstractSharableTask.Listener titleListener = new AbstractSharableTask.Listener() {

        @Override
        public void onSuccess(Object result) {
            // Only a MainFunctionActivity host updates its title. The update goes through
            // runOnUiThread so this callback can arrive on any thread.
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
            // Ads are loaded whether the preceding task succeeded or failed.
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

    ActivityOnlineTask mLoadTask = new ActivityOnlineTask(activity, null);

    /**
     * 签到活动回调方法的封装
     */
    AbstractSharableTask.Listener signInCallback = new AbstractSharableTask.Listener<Void, Void>() {
        @Override
        public void onSuccess(Void result) {
            // Success and failure both read the online state, so the sign-in view is updated even
            // when the task fails.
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
        // The sign-in task runs only with a connected network and a single 189 account. It is
        // started before the superclass call.
        if (CommonUtils.getActiveConnectedNetwork(activity) != null) {
            if (!isMultiAccountMode() && AccountUtils.is189Account(account)) {
                mLoadTask.start(signInCallback);
            }
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Stopped and nulled so that code after the view is gone sees no cache.
        if (imageCache != null) {
            imageCache.stop();
            imageCache = null;
        }
        super.onDestroyView();
    }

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

        public void cancel() {
            stopped = true;
        }

        @Override
        public void run() {
            // cancel() only sets the flag. A callback already posted still runs once and exits
            // here.
            if (isDestroyed() || stopped) {
                return;
            }
            if (pager != null && activityData != null && !activityData.isEmpty()) {
                /**
                 * 首页第一屏判断
                 */
                if (listView.getFirstVisiblePosition() > AD_ROTATOE_POSITION) {
                    // Once the list is scrolled past the banner row, the task returns without
                    // reposting itself, so rotation stops there.
                    return;
                }
                
                try {
                    // Wraps to the first page after the last one. With 3 pages, from item 2 the
                    // check 2 + 1 >= 3 is true, so it goes back to 0. Pages change every
                    // REFRESH_DURATION (3000 ms).
                    if (pager.getCurrentItem() + 1 >= adPagerAdapter.getCount()) {
                        pager.setCurrentItem(0);
                    } else {
                        pager.setCurrentItem((pager.getCurrentItem() + 1));
                    }
                    pager.postDelayed(this, REFRESH_DURATION);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    AdViewListener adListener = new AdViewListener() {

        @Override
        public void onReceiveFailed(int arg0) {
            if (activity == null || isDestroyed()) 
                return;
            // A failed ad load hides the whole ad container.
            adContainer.setVisibility(View.GONE);
        }

        @Override
        public void onReceiveAd(String arg0) {
            // The ad view is checked for null because this callback can arrive after it has been
            // cleared.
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
            // Only type 1 clicks with a non-empty URL open a page.
            if (type == 1 && !TextUtils.isEmpty(url)) {
                AppStatistic.trackEvent(activity, "MailAd");
                Account account = AccountUtils.getCurrentAccount(activity);
                WebLinkHelper.openWithAccount(activity, url, account);
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // -1 is Activity.RESULT_OK. A cancelled result or a missing data Intent is ignored for
        // every request code.
        if (resultCode != -1) {
            return;
        }
        if (data == null) {
            return;
        }
        // Request 1 carries a QR scan result. 11 comes back from the folder chooser, 12 from the
        // message detail screen, and 13 from the receiving settings screen opened in onItemClick.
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
                        if (reference != null) {
                            adapter.collectItems(items, reference.c);
                        } else {
                            adapter.collectItems(items, 6);
                        }
                        ArrayList<MessageSummary> summaries = new ArrayList<>();
                        List messages = new ArrayList<>();
                        for (ListItem item : items) {
                            // Items whose uid starts with "K9LOCAL:" are left out of the move.
                            if (item.mMessage.uid.startsWith("K9LOCAL:")) {
                                continue;
                            }
                            // In thread mode, a thread with one message adds just that summary. A
                            // larger thread adds all of its messages.
                            if (adapter.isThreadMode()) {
                                ThreadItem threadItem = (ThreadItem) item;
                                if (threadItem.getMessageCount() == 1) {
                                    summaries.add(item.getMessageSummary());
                                    continue;
                                }
                                threadItem.addMessagesTo(summaries);
                                continue;
                            }
                            summaries.add(item.getMessageSummary());
                        }
                        for (MessageSummary summary : summaries) {
                            // If one message fails to load, it is logged and dropped. The others
                            // are still moved.
                            try {
                                messages.add(accountCache.b(this.account, summary.folder, summary.uid));
                            } catch (MessagingException e1) {
                                e1.printStackTrace();
                            }
                        }
                        // When no message could be resolved, there is no move and no toast, but
                        // edit mode is still left below.
                        if (!messages.isEmpty()) {
                            accountCache.b(this.account, curFolder, (Message[]) messages.toArray(new Message[messages.size()]), newFolder,
                                    null);
                            adapter.removeMessages(summaries);
                            CommonUtils.showToast(this.activity,
                                    this.activity.getResources().getString(StringRes.message_moved_to)
                                    + ((MailAccount) this.account).getFolderDisplayName(this.activity, newFolder));
                        }
                        // Batch mode is exited after a move whether or not anything was moved.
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
                        if (TextUtils.isEmpty(accountUuid)) {
                            return;
                        }
                        ListItem foundItem = null;
                        // Linear search for the item whose uid and account uuid both match the
                        // returned extras. index ends as -1 when nothing matches. foundItem may
                        // then still hold the last item scanned, so it is only used when index is
                        // not -1.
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
                        if (index != -1) {
                            // Scroll the item into view first, then after 100 ms run a 300 ms item
                            // animation. The mail action itself is applied only when the animation
                            // ends.
                            listView.setSelection(index);
                            // These copies exist because index and foundItem are reassigned above,
                            // and the anonymous classes below need values that do not change.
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
                                                // In multi-account mode the item's own account is
                                                // looked up by uuid. If no account matches, the
                                                // fragment's account is used.
                                                if (isMultiAccountMode() && targetItem instanceof AccountMessageItem) {
                                                    String uuid = ((AccountMessageItem) targetItem).getTitle2();
                                                    for (Account candidate : accounts) {
                                                        if (candidate.c().equals(uuid)) {
                                                            targetAccount = candidate;
                                                            break;
                                                        }
                                                    }
                                                }
                                                Message message = accountCache.b(targetAccount, targetItem.getFolder(), targetItem.getUid());
                                                // Move, junk report and ad-mail mark are all done as
                                                // a folder move using the folder extras. Delete
                                                // removes the item. Any other action fetches the
                                                // message and does nothing more.
                                                if (!action.equals("message_move") && !action.equals("message_report_junk")
                                                        && !action.equals("message_admail_mark")) {
                                                    if (action.equals("message_delete")) {
                                                        deleteItem(targetItem, -1);
                                                    }
                                                } else {
                                                    String newFolder = data.getStringExtra("com.cyrovio.mailapp.ChooseFolder_newfolder");
                                                    String curFolder = data.getStringExtra("com.cyrovio.mailapp.ChooseFolder_curfolder");
                                                    accountCache.b(targetAccount, curFolder, message, newFolder, null);
                                                    CommonUtils.showToast(activity,
                                                            activity.getResources().getString(StringRes.message_moved_to)
                                                            + ((MailAccount) targetAccount).getFolderDisplayName(activity, newFolder));
                                                    adapter.removeMessages(Collections.singletonList(targetItem.getMessageSummary()));
                                                    // Only after an ad-mail mark that landed in the ad
                                                    // folder: a further call for the ad folder is
                                                    // scheduled 500 ms later.
                                                    if (action.equals("message_admail_mark")
                                                            && MailConstants.AD_FOLDER.equals(newFolder)) {
                                                        listView.postDelayed(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                accountCache.b(account, MailConstants.AD_FOLDER, adapter.listener);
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
                    // Only in receive mode 2: auto sync is switched off before the call.
                    if (((MailAccount) this.account).getReceiveMode() == 2) {
                        MailApp.setAutoSync(false);
                        accountCache.d(this.account, folderName, adapter.listener);
                    }
                    break;
                default:
                    break;
            }
        } else {
            // 扫码结果
            String result = data.getExtras().getString("result");
            // Scan handling order: no result, then no network, then login host, then
            // "wechat"/"weixin", then plain http URL, otherwise unrecognized. A result that
            // contains both the login host and "wechat" goes to the login handling.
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
                // The empty string hides or blanks the cancel choice. Confirming only dismisses
                // the dialog.
                DialogUtils.showConfirmDialog(this.activity, title, message, confirm, "",
                        new DialogUtils.ConfirmDialogListener() {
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
        // These fields are static and shared by every instance. A fragment created with arguments
        // resets them, and one created without arguments keeps the old values.
        if (arguments != null) {
            attachmentUri = arguments.getString("LOCAL_FILE_VIEW_URI");
            needsReload = false;
            attachmentName = null;
            sLastRefreshTime = 0L;
        }
    }

    public void onEventMainThread(QosAccountSwitchInfo.SwitchInfo info) {
        Activity host = this.activity;
        if (host != null && !host.isFinishing() && !isDestroyed()) {
            // Without QoS support the switch view is always hidden, whatever the event says.
            if (!CommonUtils.isQosSupported(this.activity)) {
                qosSwitchView.setVisibility(View.GONE);
                return;
            }
            if (info != null) {
                // adsShown is static and set after the first show. While it stays true, later
                // events never make the view visible again, but they can still hide it.
                if (info.turnOn == 1 && info.visible == 1) {
                    if (!adsShown) {
                        qosSwitchView.setVisibility(View.VISIBLE);
                    }
                    adsShown = true;
                } else {
                    qosSwitchView.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
        View footer = footerView;
        // Footer clicks are handled by its current text and do nothing in multi-account mode. Text
        // exactly equal to the receiving hint is ignored. Text containing it opens receiving
        // settings (result 13). Otherwise the network is required before the call.
        if (clickedView == footer) {
            String footerText = ((LoadingViewHolder) footer.getTag()).textView.getText().toString().trim();
            if (isMultiAccountMode()) {
                return;
            }
            if (folderContext != null) {
                if (footerText != null && footerText.equals(this.activity.getResources().getString(StringRes.receiving_config_hint))) {
                    return;
                }
                if (footerText != null && footerText.contains(this.activity.getResources().getString(StringRes.receiving_config_hint))) {
                    ReceivingconfSettingActivity.startForResult(this.activity, account, 13);
                    return;
                }
                if (CommonUtils.getActiveConnectedNetwork(this.activity) == null) {
                    synchronized (this.activity) {
                        CommonUtils.showToast(this.activity, this.activity.getResources().getString(StringRes.network_unavailable));
                        return;
                    }
                }
                AppStatistic.trackEvent(this.activity, "Mailnumber");
                MailApp.setAutoSync(false);
                accountCache.d(account, folderName, adapter.listener);
            }
            return;
        }
        if (clickedView == footerView2) {
            return;
        }
        // List positions count header rows, so pageIndex (1 by default) is subtracted to get the
        // adapter index. Position 1 maps to adapter item 0.
        ListItem item = (ListItem) adapter.getItem(position - pageIndex);
        if (item == null) {
            return;
        }
        // In edit mode a tap only toggles the item's check state and opens nothing.
        if (editMode) {
            setItemsChecked(Collections.singletonList(item), !item.isChecked());
            return;
        }
        // 防止重复点击
        if (lastClickTime != 0L && System.currentTimeMillis() - lastClickTime < 1000L && System.currentTimeMillis() - lastClickTime > 0L) {
            return;
        }
        lastClickTime = System.currentTimeMillis();
        if (item instanceof AdItem) {
            AdItem adItem = (AdItem) item;
            // Bill entries clear the bill state and reminder before opening. They fall back to the
            // my_bills address when the item has no URL.
            if ("billList".equals(adItem.type)) {
                String url = adItem.getUrl();
                String target = TextUtils.isEmpty(url) ? this.activity.getResources().getString(StringRes.my_bills) : url;
                Activity host = this.activity;
                AdActivityTask.clearBillState(host, AccountUtils.getCurrentAccount(host).b(), false);
                showBillReminder(false);
                AppStatistic.trackEvent(this.activity, "NewBillsRemind");
                Activity current = this.activity;
                WebLinkHelper.openByType(current, 5, target, AccountUtils.getCurrentAccount(current));
            } else {
                String url = adItem.getUrl();
                int paraType = adItem.getActivityData().paraType;
                // Module type 13 is handled only when the host is MainFunctionActivity. Otherwise
                // the click does nothing beyond the statistics below.
                if (adItem.getActivityData().moduleType == 13) {
                    Activity host = this.activity;
                    if (host instanceof MainFunctionActivity) {
                        ((MainFunctionActivity) host).openModule(account);
                    }
                } else {
                    WebLinkHelper.openByType(this.activity, paraType, url, account);
                }
                if ("messageStreamAds".equals(adItem.type)) {
                    AppStatistic.trackEvent(this.activity, "MailFlowAd1");
                }
                if ("activityList".equals(adItem.type)) {
                    AppStatistic.trackEvent(this.activity, "MailHeaderAd");
                    // Header activity ads are counted and hidden once clicked.
                    adClickCount++;
                    adapter.setAdItemVisible(adItem, false);
                }
            }
            return;
        }
        if (item.isAdFolderEntry()) {
            MessageListActivitySkip.start(this.activity, account.c(), MailConstants.AD_FOLDER);
            return;
        }
        AppStatistic.trackEvent(this.activity, "MailRead");
        // Special messages get their own screen only when the app flag is on and a single account
        // is shown.
        if (Mail189App.specialMessageEnabled && !isMultiAccountMode() && item.isSpecialMessage()) {
            openSpecialMessage(item);
        } else if (adapter.isThreadMode()) {
            // A thread holding a single message opens as a plain message.
            if (((ThreadItem) item).getMessageCount() == 1) {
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
        listView.closeOpenedMenu();
        // Position 0 (the header), the footers, ads and the ad-folder entry never start edit mode.
        if (clickedView != footerView && clickedView != footerView2 && position != 0) {
            ListItem item = (ListItem) adapter.getItem(position - pageIndex);
            if (item instanceof AdItem) {
                return true;
            }
            if (item.isAdFolderEntry()) {
                return true;
            }
            if (!editMode) {
                // Edit mode is entered first, then the pressed item is checked.
                toggleEditMode();
                setItemsChecked(Collections.singletonList((ListItem) adapter.getItem(position - pageIndex)), true);
            }
        }
        // Always true, so a long press is never followed by an item click.
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        accountCache.d(adapter.listener);
        // The rotator is cancelled and dropped so a callback already posted exits and a new task
        // is needed to restart rotation.
        AutoScrollTask task = adRotator;
        if (task != null) {
            task.cancel();
            adRotator = null;
        }
        pauseList();
    }

}
