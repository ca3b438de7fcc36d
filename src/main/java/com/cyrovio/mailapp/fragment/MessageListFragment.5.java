package com.cyrovio.mailapp.fragment;
import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.cn21.android.sharabletask.CacheManager;
import com.cn21.android.task.BaseAsyncTask;
import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.AppUtils;
import com.cn21.android.utils.ImageCacheUtils;
import com.cn21.calendar.CalendarAuth;
import com.cn21.calendar.CalendarDataManager;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.MailAccount;
import com.cyrovio.mailapp.MailConstants;
import com.cyrovio.mailapp.R;
import com.cyrovio.mailapp.activity.AlertDialogHelper;
import com.cyrovio.mailapp.activity.BusinessCardListActivty;
import com.cyrovio.mailapp.activity.FolderInfoHolder;
import com.cyrovio.mailapp.activity.K9Activity;
import com.cyrovio.mailapp.activity.MainFunctionActivity;
import com.cyrovio.mailapp.activity.MessageCompose;
import com.cyrovio.mailapp.activity.MessageInfo;
import com.cyrovio.mailapp.activity.MessageListActivitySkip;
import com.cyrovio.mailapp.activity.MessagePolymerizationActivity;
import com.cyrovio.mailapp.activity.MessageView;
import com.cyrovio.mailapp.activity.ReceivingconfSettingActivity;
import com.cyrovio.mailapp.analytics.AnalyticsLogger;
import com.cyrovio.mailapp.link.LinkDispatcher;
import com.cyrovio.mailapp.loader.AccountIconLoader;
import com.cyrovio.mailapp.loader.ContactPhotoLoader;
import com.cyrovio.mailapp.view.KeyWordHighlightTextView;
import com.cyrovio.mailapp.view.PullToRefreshListView;
import com.fsck.k9.Account;
import com.fsck.k9.activity.MessageReference;
import com.fsck.k9.mail.Address;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MessageListFragment extends NavigationFunctionBaseFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Static, so the value is shared by every instance and passed to every opened message.
     */
    static String attachmentUri;
    com.fsck.k9.a.c messageController;
    int listMode = 0;
    /**
     * Number of list header rows; item positions are offset by this value.
     */
    public int headerCount = 1;
    private long lastClickTime = 0;
    public boolean selectionMode;
    int selectedCount = 0;
    PullToRefreshListView listView;
    private ContactPhotoLoader contactPhotoLoader = null;
    private AccountIconLoader accountIconLoader = null;

    Account[] accounts;
    MessageAdapter messageAdapter;
    private View headerView;
    View footerView;
    FolderInfoHolder currentFolder;
    String mFolderName;
    int searchType;
    private TextView searchTypeSender;
    private TextView recipientTab;
    private TextView searchTypeSubject;
    private TextView extraTab;
    private TextView allTab;
    private boolean actionPending = false;

    @Override
    public void onItemClick(final AdapterView<?> arg0, final View view, final int position,
                            long arg3) {
        // Double-click guard: a click less than 1000 ms after the last accepted one is dropped.
        // With the last click at 5000 ms, a click at 5600 is ignored and one at 6000 is accepted.
        // A zero or negative gap, as when the clock moves backwards, is also accepted.
        if (lastClickTime != 0 && System.currentTimeMillis() - lastClickTime < 1000 && System.currentTimeMillis() - lastClickTime > 0) {
            return;
        }
        lastClickTime = System.currentTimeMillis();
        // Footer clicks are driven by the footer text that updateFooterView sets, so the string
        // resources compared below must match the ones set there.
        if (view == footerView) {
            // 底部更多邮件
            FooterViewHolder holder = (FooterViewHolder) footerView.getTag();
            String text = holder.statusText.getText().toString().trim();
            // listMode 1 is server search. The footer only reacts when it shows the server-search
            // prompt. Searching, complete and none texts are ignored.
            if (listMode == 1) {
                // 从服务器获取
                if (text != null && !text.equals(mActivity.getResources().getString(R.string.message_server_search_tips))) {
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
                AnalyticsLogger.onEvent(mActivity, "ContinueServerSearch");
                scheduleFolderLoad(this.mAccount, mFolderName);
            } else {
                if (isAccountList()) {
                    return;
                }
                // 从本地获取
                if (currentFolder != null) {
                    // Keep the exact-match test first. The longer receiving-mode text also
                    // contains no_more_messages_fmt, and only that longer text should open the
                    // receiving settings. The plain text does nothing.
                    if (text != null && text.equals(mActivity.getResources().getString(R.string.no_more_messages_fmt))) {
                        return;
                    } else if (text != null && text.contains(mActivity.getResources().getString(R.string.no_more_messages_fmt))) {
                        //显示提醒选择收信设置
                        ReceivingconfSettingActivity.actionStart(mActivity, mAccount, 13);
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
                    Mail189App.setFirstLoad(false);
                    messageController.c(mAccount, mFolderName, messageAdapter.mailListener);
                }
            }
        } else {
            if (view == headerView) {
                return;
            }
            // Adapter positions exclude list header rows. With headerCount 1, list position 3 is
            // adapter item 2.
            MessageItem item = (MessageItem) messageAdapter.getItem(position - headerCount);
            if (item == null) {
                return;
            }

            // Selection is tested before the ad, marked and grouped branches, so in selection mode
            // every row, ads included, only toggles its check state.
            if (selectedCount > 0 || selectionMode) {
                // In selection mode, toggle the item's selection.
                setItemsChecked(view, Collections.singletonList(item), !item.isSelected());
                return;
            } else if (item instanceof AdItem) {
                // 广告点击
                AdItem adItem = (AdItem) item;
                // In searchType 1, an ad click switches to the fourth tab (searchType 5) and
                // reloads instead of opening the card list.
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
                if ("billList".equals(adItem2.placeName)) {
                    String url = adItem2.getUrl();
                    if (TextUtils.isEmpty(url)) {
                        url = mActivity.getResources().getString(R.string.my_zdfp_url);   //默认发票链接
                    }
                    //记录点击小红点及清除红点
                    CacheManager.saveBillRedDotState(mActivity, AccountUtils.getDefaultAccount(mActivity).getEmail(), false);
                    setBillInvoiceRedDot(false);
                    AnalyticsLogger.onEvent(mActivity, "NewBillsRemind");
                    // Bill links always dispatch with type 5, whatever paraType the ad config
                    // holds.
                    LinkDispatcher.dispatch(mActivity, 5, url, AccountUtils.getDefaultAccount(mActivity));    //发票忽略paraType值
                } else {
                    String url = adItem2.getUrl();
                    int paraType = adItem2.getAdConfig().paraType;
                    // Module 13 is handled only when hosted by MainFunctionActivity. In any other
                    // host the click opens nothing, but the analytics below are still logged.
                    if (adItem2.getAdConfig().moduleType == 13) {
                        // 模块13交由主界面处理
                        if (mActivity instanceof MainFunctionActivity) {
                            ((MainFunctionActivity) mActivity).showModulePage(mAccount);
                        }
                    } else {
                        LinkDispatcher.dispatch(mActivity, paraType, url, mAccount);
                    }
                    //埋点统计
                    if ("messageStreamAds".equals(adItem2.placeName)) {
                        //点击邮件流广告
                        AnalyticsLogger.onEvent(mActivity, "MailFlowAd1");
                    }
                    if ("activityList".equals(adItem2.placeName)) {
                        AnalyticsLogger.onEvent(mActivity, "MailHeaderAd");
                        // Counted only for header-ad clicks.
                        adClickCount++;
                        messageAdapter.handlePromoClick(adItem2, false);
                    }
                }
                return;
            } else if (item.isMarked()) {
                MessageListActivitySkip.actionStart(mActivity, mAccount.getUuid(), MailConstants.SKIP_LIST_FOLDER);
                return;
            } else if (Mail189App.enterpriseListEnabled && !isAccountList() && item.hasAttachments()) {
                openEnterpriseList(item);
            } else if (messageAdapter.isGroupedMode()) {
                // In grouped mode every adapter item is assumed to be a FolderGroupItem; any other
                // type fails this cast.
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
        if (item == null) return;
        // Leaves selection mode before opening, so returning to the list shows no checked rows.
        if (selectedCount != 0 || selectionMode) {
            selectionMode = false;
            updateSelectionMode(false);
        }

        boolean isDraft;
        synchronized (item) {
            isDraft = item.getFolderName().equals(mAccount.getDraftsFolderName());
        }
        if (isDraft) {
            //需要对草稿箱邮件内容进行处理
            MessageReference ref;
            synchronized (item) {
                ref = item.getRawMessage().makeMessageReference();
            }
            MessageCompose.actionEditDraft(mActivity, mAccount, ref);
        } else {
            ArrayList<MessageReference> refs = new ArrayList<MessageReference>(1);
            ArrayList<MessageItem> itemList = new ArrayList<MessageItem>();
            // Iterates over a copy of the adapter items rather than the adapter itself.
            messageAdapter.copyAllItems(itemList);
            for (MessageItem curItem : itemList) {
                MessageInfo curRawMsg = curItem.getRawMessage();
                // refs holds every real message in adapter order, without ads or marked entries.
                // The opened message's own reference is passed separately.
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
            MessageView.actionView(mActivity, ref, refs, mActivity.getIntent(), 12, attachmentUri);
        }
        // Marks the item read on both the draft and the normal path, after the target screen has
        // been started.
        item.setReadIfChanged(true);
    }

    /**
     * 显示主题下内容
     *
     * @param item
     */
    private void openTopicAggregation(final MessageItem item) {
        String uid = item.getUid();
        ArrayList<String> messageIds = new ArrayList<String>();
        // Holds the allMails lock for the whole scan so the list cannot change while ids are
        // collected.
        synchronized (messageAdapter.allMails) {
            for (MessageInfo msgIndo : messageAdapter.allMails) {
                if (isSameMessage(item, msgIndo)) {
                    messageIds.add(msgIndo.messageId);
                }
            }
        }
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
        String summay = item.getSummary();
        String uid = item.getUid();
        ArrayList<String> MessageIds = new ArrayList<String>();
        synchronized (messageAdapter.allMails) {
            for (MessageInfo msgIndo : messageAdapter.allMails) {
                // An empty summary matches nothing, and the polymerization screen is still opened
                // with an empty id list.
                if (!TextUtils.isEmpty(summay)) {
                    if (summay.equals(msgIndo.summary)) {
                        MessageIds.add(msgIndo.messageId);
                    }
                }
            }
        }

        MessagePolymerizationActivity.actionStart(mActivity, mAccount.getUuid(), mFolderName, uid, MessageIds, summay);
    }

    private void updateSelectionMode(boolean mode) {
        // selectAll(false) clears every check; selectedCount is then recounted from the adapter.
        messageAdapter.selectAll(mode);
        selectedCount = messageAdapter.countSelected();
        messageAdapter.notifyDataSetChanged();
        updateActionBar();
        updateBottomBar();
    }

    /**
     * The single view's tag is applied to every item in the list, so this is only meaningful for
     * one-item lists such as singleItemList. If the tag is missing, the item's selected state
     * still changes but the row is not redrawn.
     */
    private void setItemsChecked(final View view, final List<MessageItem> items, final boolean b) {
        for (MessageItem messageItem : items) {
            if (messageItem.setSelectedIfChanged(b)) {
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

        selectedCount = messageAdapter.countSelected();
        updateActionBar();
        // Selection mode is only ever switched on here. Unchecking the last item leaves
        // selectionMode true until toggleBatchMode exits it.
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
            // An empty list never enters selection mode.
            if (messageAdapter.getCount() == 0) {
                return;
            }
            selectionMode = true;
            messageAdapter.notifyDataSetChanged();
            /// 显示编辑栏
            enterSelectMode();
            showEditBar();
            updateActionBar();
            synchronized (mActivity) {
                listView.setPullRefreshEnable(false);
                listView.setHeaderVisibility(View.GONE);
            }
            AnalyticsLogger.onEvent(mActivity, "Batch");
        } else {
            selectionMode = false;
            // Exiting also clears any pending action flag so it is not carried into the next batch
            // session.
            actionPending = false;
            updateSelectionMode(false);
            /// 隐藏编辑栏
            exitSelectMode();
            hideEditBar();
            restoreActionBar();

            synchronized (mActivity) {
                listView.setPullRefreshEnable(false);
                listView.setHeaderVisibility(View.VISIBLE);
            }
        }
    }

    private void showKeyboard(View v) {
        try {
            ((InputMethodManager) mActivity
                    .getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(
                    v, 0);
        } catch (Exception e) {
        }
    }

    final void hideKeyboard() {
        // If nothing has focus, getCurrentFocus() returns null and the resulting exception is
        // swallowed, so the call simply does nothing.
        try {
            ((InputMethodManager) mActivity
                    .getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(mActivity.getCurrentFocus()
                            .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
        }
    }

    private void setHighlightedText(TextView textView, String text, String highlight) {
        // A non-empty highlight requires textView to be a KeyWordHighlightTextView; any other view
        // throws ClassCastException.
        if (!TextUtils.isEmpty(highlight)) {
            ((KeyWordHighlightTextView) textView).setHighlightText(text, highlight);
        } else {
            textView.setText(text);
        }
    }

    final List<MessageItem> singleItemList(MessageItem item) {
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

        if (isAccountList()) {
            int index = 0;
            for (Account acc : accounts) {
                if (acc.getUuid().equals(Mail189App.defaultAccountUuid)) {
                    MessageCompose.actionCompose(mActivity, acc);
                    return;
                }
                // The last element runs this fallback only after no account matched the default
                // UUID. With 3 accounts and no match, index 2 equals length - 1, so mAccount is
                // used. An empty accounts array composes nothing.
                if (index++ == accounts.length - 1) {
                    MessageCompose.actionCompose(mActivity, mAccount);
                }
            }
            return;
        }
        MessageCompose.actionCompose(mActivity, mAccount);
    }

    /**
     * 189账号直接写信；其他账号使用与日历授权名称相同的账号写信
     */
    private void composeToSocialAccount() {
        if (mAccount.getEmail().endsWith("@189.cn")) {
            MessageCompose.actionComposeWithTips(mActivity, mAccount, false);
        } else {
            CalendarAuth mAuth = CalendarDataManager.getInstance().getAuth();
            if (mAuth != null) {
                for (Account acc : accounts) {
                    // Only the first account whose name equals the calendar authorization name is
                    // used. With no authorization or no match, nothing is composed.
                    if (mAuth.getName().equals(AppUtils.getAccountName(mActivity, acc.getEmail()))) {
                        // When the social_email_tips preference is set, compose opens without the
                        // tips.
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
        String title = mActivity.getResources().getString(R.string.photo_permission_title);
        String message = mActivity.getResources().getString(R.string.take_permission_content);
        String defaultBtn0str = mActivity.getResources().getString(R.string.permission_tips_dialog_ok);
        AlertDialogHelper.showTipsDialog(mActivity, title, message, defaultBtn0str, "", new PhotoPermissionListener(this), true);
    }

    final void showNonCancelableDialog() {
        Dialog dialog = AlertDialogHelper.showConfirmDialog(mActivity, false, true, new NonCancelableDialogListener(this));
        // The dialog can be closed only through its own buttons, not by Back or an outside touch.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
    }

    public void requestCameraPermissions() {
        final K9Activity k9Activity = (K9Activity) mActivity;
        // Request code 0; the result goes to CameraPermissionListener.
        k9Activity.requestPermissionsWithCallback(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0, new CameraPermissionListener(this));
    }

    //添加头像缩放
    private void loadContactPhoto(ImageView contactPhoto, Address address) {
        // Only visible photo views are loaded. The view's tag must hold the email used as the
        // cache key.
        if (contactPhoto == null || contactPhoto.getVisibility() != View.VISIBLE) {
            return;
        }
        String email = (String) contactPhoto.getTag();
        if (contactPhotoLoader != null) {
            contactPhotoLoader.setLoadListener(new ContactPhotoLoadListener(this));
            //先从内存中读
            ImageCacheUtils.ImageEntry entry = ImageCacheUtils.getCachedPhoto(mActivity, email);
            // A cached entry with a null bitmap means no photo: the default is shown and no reload
            // is requested. A cache miss shows the default first, then loads asynchronously.
            if (entry != null) {
                if (entry.bitmap != null) {
                    contactPhoto.setImageBitmap(ImageCacheUtils.scaleBitmap(entry.bitmap, AppUtils.dip2px(mActivity, 80.0f)));
                } else {
                    ImageCacheUtils.setDefaultPhoto(mActivity, mAccount, contactPhoto, address);
                }
            } else {
                ImageCacheUtils.setDefaultPhoto(mActivity, mAccount, contactPhoto, address);
                contactPhotoLoader.load(email);
            }
        } else {
            ImageCacheUtils.setDefaultPhoto(mActivity, mAccount, contactPhoto, address);
        }
    }

    //常用邮箱tab加载图标
    private void loadAccountIcon(ImageView accountIcon) {
        if (accountIcon == null) {
            return;
        }
        String headName = (String) accountIcon.getTag();
        if (accountIconLoader != null) {
            accountIconLoader.setLoadListener(new AccountIconLoadListener(this));
            //先从内存中读
            ImageCacheUtils.IconEntry entry = ImageCacheUtils.getCachedIcon(mActivity, headName);
            // A cached entry without a bitmap hides the icon. On a cache miss the icon is left
            // unchanged until the loader reports back. With no loader, nothing happens.
            if (entry != null) {
                Bitmap imgBitmap = entry.bitmap;
                if (imgBitmap != null) {
                    accountIcon.setVisibility(View.VISIBLE);
                    accountIcon.setImageBitmap(imgBitmap);
                } else {
                    accountIcon.setVisibility(View.GONE);
                }
            } else {
                accountIconLoader.load(headName);
            }
        }
    }

    // 每3秒切换一次顶部广告页
    public class AutoScrollRunnable implements Runnable {
        public boolean stopped = false;
        public ViewPager mPager;

        public void stopTimer() {
            stopped = true;
        }

        public AutoScrollRunnable(ViewPager pager) {
            mPager = pager;
        }

        @Override
        public void run() {
            // The runnable re-posts itself only after a successful page change. Any early return
            // or exception ends the 3-second cycle until it is posted again. Scrolling the list
            // past position 2 also ends it.
            if (isDestroyed() || stopped) {
                return;
            }
            if (mPager == null) {
                return;
            }
            if (activities == null || activities.isEmpty()) {
                return;
            }
            if (listView.getFirstVisiblePosition() > 2) {
                return;
            }
            try {
                int currentItem = mPager.getCurrentItem();
                int newItem = currentItem + 1;
                // Wraps to the first page after the last one. With 4 pages, page 3 goes back to 0.
                if (newItem >= adPagerAdapter.getCount()) {
                    newItem = 0;
                }
                mPager.setCurrentItem(newItem);
                mPager.postDelayed(this, 3000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //加载邮箱类型
    private void updateMailBoxIcons(Bitmap bitmap, String where) {
        // Only rows currently attached to the list are updated. Rows scrolled off screen pick up
        // icons when they are rebound.
        for (int i = 0; i < listView.getChildCount(); ++i) {
            if (listView.getChildAt(i) == null) {
                continue;
            }
            ImageView accountIcon = (ImageView) listView.getChildAt(i).findViewById(R.id.mailBoxIcon);
            if (accountIcon == null) {
                continue;
            }
            String mailBoxType = (String) accountIcon.getTag();
            if (TextUtils.isEmpty(mailBoxType)) {
                continue;
            }
            // A row's icon is updated only when its tag equals where; rows with an empty tag are
            // skipped.
            if (where.equals(mailBoxType)) {
                bitmap = ImageCacheUtils.scaleBitmap(bitmap, AppUtils.dip2px(mActivity, 80.0f));
                accountIcon.setImageBitmap(bitmap);
            }
        }
    }

    //邮箱登录类型的左下角小图标
    final void updateMailBoxBadges(Bitmap bitmap, String where) {
        for (int i = 0; i < listView.getChildCount(); ++i) {
            if (listView.getChildAt(i) == null) {
                continue;
            }
            ImageView accountIconBadge = (ImageView) listView.getChildAt(i).findViewById(R.id.mailBoxIconBadge);
            if (accountIconBadge == null) {
                continue;
            }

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
        // Nothing is refreshed once the fragment is destroyed or detached; otherwise the refresh
        // runs on the UI thread.
        if (mActivity == null || isDestroyed()) return;
        K9Activity k9Activity = (K9Activity) mActivity;
        k9Activity.runOnUiThreadSafe(new RefreshAfterChangeListener(this, isNeedShowDialog));
    }

    @Override
    protected boolean shouldShowBadge() {
        return !isAccountList();
    }

    //搜索tab选择视图切换
    private void selectTabFour() {

        // Reset all tabs first so that only the fourth tab stays highlighted.
        resetTabColors();
        int whiteColor = mActivity.getResources().getColor(R.color.normal_state_white);
        searchType = 5;
        styleTab(extraTab, R.drawable.angle_bg_blue, whiteColor);
    }

    private void resetTabColors() {
        int normalColor = mActivity.getResources().getColor(R.color.blue_coin_color);
        styleTab(searchTypeSender, R.drawable.angle_bg_white, normalColor);
        styleTab(recipientTab, R.drawable.angle_bg_white, normalColor);
        styleTab(searchTypeSubject, R.drawable.angle_bg_white, normalColor);
        styleTab(extraTab, R.drawable.angle_bg_white, normalColor);
        styleTab(allTab, R.drawable.angle_bg_white, normalColor);
    }

    static class FooterViewHolder {
        public TextView statusText;
        public ProgressBar progressBar;
    }

    private int adClickCount = 0;

    //广告类
    static class AdItem extends MessageItem {
        protected String adTitle = "";
        protected String adSubtitle = "";
        protected String adImageUrl = "";
        protected String adLinkUrl = "";
    }

    /**
     * Chooses between the load-more and no-more footer texts.
     */
    private boolean hasMoreMessages = true;

    private class RefreshMessagesTask extends BaseAsyncTask<Void, Void, String[]> {

        @Override
        protected String[] doInBackground(Void... params) {
            return loadMessages(params);
        }

        protected String[] loadMessages(Void... params) {
            // In the account list, every account is searched, except for folderType 4. Results go
            // into messageCache; the task always returns null.
            if (isAccountList() && folderType != 4) {
                for (Account acc : accounts) {
                    messageController.a(acc, mFolderName, searchKeyword, searchType, messageCache);
                }
            } else {
                messageController.a(mAccount, mFolderName, searchKeyword, searchType, messageCache);
            }
            return null;
        }
    }

    final void updateFooterView() {
        if (footerView == null) {
            return;
        }
        FooterViewHolder holder = (FooterViewHolder) footerView.getTag();
        // The text color is reset on every call because the server-searching state paints it blue.
        holder.statusText.setTextColor(mActivity.getResources().getColor(R.color.secondary_text_color));
        // The account list never shows a footer.
        if (isAccountList()) {
            footerView.setVisibility(View.GONE);
        } else {
            boolean isLoading = currentFolder != null && currentFolder.loading;
            boolean isError = currentFolder != null && currentFolder.loadFailed;
            // Without a folder or an account, only the spinner is hidden and the current text
            // stays.
            if (currentFolder == null || mAccount == null) {
                holder.progressBar.setVisibility(View.GONE);
                return;
            }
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
                        if (hasMoreMessages) {
                            holder.statusText.setText(mActivity.getResources().getString(R.string.load_more_messages_fmt));
                        } else {
                            //收信方式为1时，加入“收信设置”提示，并突出显示
                            if (AccountUtils.isMailAccount(mAccount) && ((MailAccount) mAccount).getReceiveMode() == 1) {
                                String temp = mActivity.getResources().getString(R.string.no_more_messages_by_receivingconf_fmt);
                                SpannableStringBuilder style = new SpannableStringBuilder(temp);
                                String tips = mActivity.getResources().getString(R.string.setting_icon_title);
                                // temp must contain the setting_icon_title text; otherwise indexOf
                                // returns -1 and setSpan throws. 33 is
                                // Spanned.SPAN_EXCLUSIVE_EXCLUSIVE.
                                style.setSpan(new ForegroundColorSpan(mActivity.getResources().getColor(R.color.blue_coin_color)), temp.indexOf(tips), temp.indexOf(tips) + tips.length(), 33);
                                holder.statusText.setText(style);
                            } else {
                                holder.statusText.setText(mActivity.getResources().getString(R.string.no_more_messages_fmt));
                            }
                        }
                    } else {
                        holder.statusText.setText(mActivity.getResources().getString(R.string.status_loading_more_failed));
                    }
                } else {    //从服务器获取
                    holder.statusText.setTextColor(mActivity.getResources().getColor(R.color.secondary_text_color));
                    // A missing or empty adapter counts as no results.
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

}
