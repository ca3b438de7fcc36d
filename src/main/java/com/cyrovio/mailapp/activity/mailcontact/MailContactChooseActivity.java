/*
 * Lets the user pick contacts, either to add them to a contact group or to hand chosen email
 * addresses and phone numbers back to the calling activity as a result. Two lists share the
 * screen: a main list filled by ContactLoadTask with recent contacts and the cloud list, and a
 * local device list that ContactListTask loads the first time the user switches to it. Both
 * loaders run on one single-thread executor, so they run one after another. Checking items updates
 * the selectedCount and localSelectedCount counters, which drive refreshSelectionUi. On confirm,
 * collectSelected turns the checked items into result lists. In mode 0, CreateGroupTask runs
 * first, its success starts the list load, and confirm then runs AddToGroupTask.
 */
package com.cyrovio.mailapp.activity.mailcontact;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cn21.android.task.AutoCancelController;
import com.cn21.android.task.BaseAsyncTask;
import com.cn21.android.task.ControlledAsyncTask;
import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.AppUtils;
import com.cn21.android.utils.PinyinUtils;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.R;
import com.cyrovio.mailapp.analytics.AnalyticsLogger;
import com.cyrovio.mailapp.helper.AccountHelper;
import com.cyrovio.mailapp.mailcontact.ContactEntry;
import com.cyrovio.mailapp.mailcontact.ContactGroupManager;
import com.cyrovio.mailapp.mailcontact.ContactSummary;
import com.cyrovio.mailapp.mailcontact.RecentContact;
import com.cyrovio.mailapp.mailcontact.agent.RecentContactAgent;
import com.cyrovio.mailapp.mailcontact.agent.data.RecentLinkManListData;
import com.cyrovio.mailapp.mailcontact.db.RecentContactDb;
import com.cyrovio.mailapp.mailcontact.exception.ContactGroupException;
import com.cyrovio.mailapp.smsrecord.bean.PhoneAddress;
import com.cyrovio.mailapp.view.ContactBottomActionBar;
import com.cyrovio.mailapp.view.ContactSideBar;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.fsck.k9.Preferences;
import com.fsck.k9.helper.StringHelper;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * 邮件联系人选择界面
 */
public final class MailContactChooseActivity extends AbsMailContactActivity
        implements View.OnClickListener
{
    /**
     * Main list. initContactList gives it one header, which opens the local list, and one status
     * footer.
     */
    protected ListView              listView                = null;
    /**
     * After a load this is the same list object as the main adapter's items, so collectSelected
     * walks exactly what the list shows. It starts empty so collectSelected can iterate before any
     * load finishes.
     */
    protected List<ContactItem>     contactItems            = new ArrayList<ContactItem>();
    /**
     * Number of checked items in the main list. onContactCheckChanged raises or lowers it when
     * localMode is false, and selectAll resets it. It is compared with listAdapter.getCount() to
     * choose between the select-all and unselect-all labels.
     */
    protected int                   selectedCount           = 0;
    /**
     * Created on demand by collectSelected and filled with link man ids only in mode 0.
     * AddToGroupTask passes it to groupManager.addContacts.
     */
    private List<Long>           contactIds     = null;
    /**
     * Email results built by collectSelected and returned in the result Intent under
     * "contact_choose_emails".
     */
    List<com.fsck.k9.helper.ContactItem> emailAddresses = null;
    /**
     * Phone results built by collectSelected and returned under "contact_choose_phones".
     */
    List<PhoneAddress> phoneAddresses = null;

    private ListView                localListView            = null;                         // 本地联系人
    protected BaseAdapter           localAdapter            = null;                         // 本地适配器
    /**
     * Replaced by the local adapter's own list only when ContactListTask returns a non-empty
     * result. Until then it stays the initial empty list.
     */
    protected List<ContactItem>     localContactItems       = new ArrayList<ContactItem>();
    /**
     * Number of checked items in the local list. It is counted only while localMode is true.
     */
    protected int                   localSelectedCount      = 0;
    /**
     * True while the local list is shown. setLocalMode flips it, and the back handlers read it to
     * decide between leaving local mode and finishing.
     */
    boolean                         localMode               = false;
    private String groupName = null;
    /**
     * A value of -1 means no group exists yet. In that case CreateGroupTask creates one and stores
     * the new id here for AddToGroupTask.
     */
    long groupId = -1;
    /**
     * Stays null until the first switch to local mode, so the local contacts are loaded only once.
     * The local footer's retry replaces it with a fresh task.
     */
    ContactListTask contactListTask;

    protected TextView currentCharView;
    protected ContactSideBar sideBar;
    protected ContactSideBar localSideBar;
    protected ContactBottomActionBar bottomActionBar;
    protected Handler           mHandler;
    protected HideCharRunnable  hideCharRunnable;
    protected View bottomView;

    /**
     * Hides the floating index letter when run. It is meant to be posted through mHandler.
     */
    class HideCharRunnable implements Runnable {
        @Override
        public void run() {
            currentCharView.setVisibility(View.GONE);
        }
    }
    /**
     * Created on first use by getExecutor. onDestroy shuts it down and clears it.
     */
    private ExecutorService mExecutor;
    /**
     * 返回线程池
     */
    final synchronized Executor getExecutor() {
        if (mExecutor == null) {
            mExecutor = Executors.newFixedThreadPool(1);
        }
        return mExecutor;
    }
    
    /**
     * 初始化参数
     * 
     * @param context 上下文
     * @param accountUuid 账户Uuid
     * @param groupId 群组id
     * @param mode 当前的选择模式
     * @param type 选择的联系人类型
     * @param emailEnabled 是否同时选择邮箱地址
     * @param groupName 群组名称
     */
    public void setArguments(Context context, String accountUuid, long groupId, int mode, String type, boolean emailEnabled, String groupName) {
        this.accountUuid = accountUuid;
        this.groupId = groupId;
        this.chooseMode = mode;
        if (TextUtils.isEmpty(type)) {
            this.contactType = ContactType.MAIL_CONTACT;
        } else {
            this.contactType = ContactType.valueOf(type);
        }
        this.emailEnabled = emailEnabled;

        // Account lookup order: the given uuid, then the current account, then the default account.
        if (!TextUtils.isEmpty(this.accountUuid)) {
            this.mAccount = Preferences.getPreferences(context.getApplicationContext()).getAccount(this.accountUuid);
        } else {
            this.mAccount = AccountHelper.getCurrentAccount();
            if (this.mAccount == null) {
                this.mAccount = Preferences.getPreferences(context.getApplicationContext())
                        .getDefaultAccount();
            }
        }
        this.groupName = groupName;
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The activity's inflater is kept for the header and footers. The inflater passed in is
        // used only for the main layout.
        mActivity = getActivity();
        mInflater = mActivity.getLayoutInflater();
        
        View view = inflater.inflate(R.layout.mailcontact_choose_list, container, false);
        checkable = true;
        
        initViews(view);

        // Mode 0 first creates or confirms the group, and CreateGroupTask then starts
        // ContactLoadTask itself. Every other mode loads the list at once for the given groupId.
        if (chooseMode == 0) {
            // 添加群组
            new CreateGroupTask(getCancelController()).executeOnExecutor(getExecutor());
        } else {
            // 显示联系人列表
            new ContactLoadTask(getCancelController(), groupId).executeOnExecutor(getExecutor());
        }
        return view;
    }

    /**
     * Returns false in local mode so the first back press only returns to the main list. After
     * destroy it always allows leaving.
     */
    public boolean canGoBack() {
        if (destroyed) {
            return true;
        }
        if (localMode) {
            // Passing the current localMode flips it, so true here switches back to the main list.
            setLocalMode(localMode);
            return false;
        }
        return true;
    }

    @Override
    public void onDestroy() {
        // shutdown lets tasks already queued finish but refuses new ones. Clearing the field lets
        // getExecutor build a new pool if the object is used again.
        if (mExecutor != null) {
        	Log.d("executor_test", "MailContactChooseActivity mExecutor shutdown");
            mExecutor.shutdown();
            mExecutor = null;
        }

        super.onDestroy();
    }
    
    // 初始化控件
    private void initViews(View view) {
        // 初始化当前字符
        initCurrentCharView(view);
        initBaseViews(view);

        // 初始化主导航
        initNavBar(view);
        // 初始化邮件联系人列表
        initContactList(view);
        // 初始化底部菜单栏
        initBottomBar(view);
    }

    // 初始化主导航
    public void initNavBar(View view) {
        // 返回按钮
        mNavActionBar.getBackView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In local mode this returns to the main list instead of closing the screen, the
                // same as canGoBack.
                if (localMode) {
                    setLocalMode(localMode);
                } else {
                    mActivity.finish();
                }
            }
        });

        // 操作文字
        mNavActionBar.setActionText(mActivity.getResources().getString(R.string.contact_choose_action));

        // 操作按钮
        mNavActionBar.setActionEnabled(false);
        mNavActionBar.getActionView().setVisibility(View.VISIBLE);
        mNavActionBar.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selects every item in the main list only. Items in the local list are left
                // unchanged.
                selectAll(true);
            }
        });

        updateTitle();
    }
    
    /**
     * Mode 1 shows the local label and modes 2 and 3 show the email label. Mode 0, and any other
     * value, shows the add-to-group label formatted with groupName.
     */
    protected void updateTitle() {
        // 设置标题
        if (chooseMode == 1) {
            mNavActionBar.setTitle(mActivity.getResources().getString(R.string.contact_local_label));
        } else if (chooseMode == 2 || chooseMode == 3) {
            mNavActionBar.setTitle(mActivity.getResources().getString(R.string.contact_email_label));
        } else {
            String grouhName = mActivity.getResources()
                    .getString(R.string.contact_choose_add_to_group_label, groupName);
            mNavActionBar.setTitle(grouhName);
        }
    }

    protected void initCurrentCharView(View view) {
        // new Handler() binds to the Looper of the thread running this view setup.
        mHandler = new Handler();
        hideCharRunnable = new HideCharRunnable();

        currentCharView = (TextView) view.findViewById(R.id.contact_current_char);
        // Starts INVISIBLE, which keeps its layout space. HideCharRunnable later sets it to GONE.
        currentCharView.setVisibility(View.INVISIBLE);
    }
    
    protected void initContactList(View view) {
        useSideBar = true;
        sideBar = (ContactSideBar) view.findViewById(R.id.contact_sideBar);
        sideBar.setCurrentCharView(currentCharView);

        // 邮件联系人
        itemLayoutId = R.layout.mailcontact_list_item;
        listView = (ListView)view.findViewById(R.id.mailcontact_choose_list);

        // listView添加header
        headerView = (LinearLayout) mInflater.inflate(R.layout.contact_list_header_layout, null);
        headerLayout = (LinearLayout) headerView.findViewById(R.id.contact_list_header_layout);
        headerTextView = (TextView) headerView.findViewById(R.id.contact_list_header_tv);

        // Opens the local list. The header is only visible while the main list is shown, so
        // localMode is false here and the call switches to local mode.
        headerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLocalMode(localMode);
            }
        });
        if (chooseMode != 0  // 非添加到群组模式
                && !isRecentContactMode()) { // 并且不是最近联系人模式
            headerLayout.setVisibility(View.VISIBLE); // 才显示header
        } else {
            headerLayout.setVisibility(View.GONE);
        }
        // The header is added with null data, so getItemAtPosition returns null for it and the
        // click listener's type check ignores it. headerCount matches this single header.
        listView.addHeaderView(headerView, null, true);
        sideBar.headerCount = 1;

        // The footer is added before setAdapter, so the ListView wraps the adapter with both
        // header and footer from the start.
        listView.addFooterView(createContactFooter());
        // listView设置适配器
        listAdapter = new ContactAdapter(groupId, mActivity);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (destroyed) {
                    return;
                }
                // header和footer没有对应的联系人
                Object data = parent.getItemAtPosition(position);
                if (!(data instanceof ContactItem)) {
                    return;
                }
                ContactItem item = (ContactItem) data;
                // The item is flipped first, so onContactCheckChanged sees the new state when it
                // adjusts the counters.
                item.setSelected(!item.isSelected());
                onContactCheckChanged(view, item);
            }
        });

        // 侧边栏关联列表
        sideBar.bindList(listView, (ContactAdapter) listAdapter);

        // 初始化本地联系人列表
        initLocalContactList(view);
    }

    // 设置本地/云通讯录显示状态
    final void setLocalMode(boolean localMode) {
        // The argument is the current state, so false means the screen enters local mode. Each
        // entry logs the analytics event, but the local contacts load only on the first entry.
        if (!localMode) {
            AnalyticsLogger.onEvent(mActivity, "LocalAddr");
            this.localMode = true;

            // 首次进入时加载本地联系人
            if (contactListTask == null) {
                contactListTask = new ContactListTask();
                contactListTask.executeOnExecutor(getExecutor());
            }

            mNavActionBar.setTitle(mActivity.getResources().getString(R.string.contact_local_label));

            // 隐藏邮箱通讯录列表
            listView.setVisibility(View.GONE);
            sideBar.setVisibility(View.GONE);
            // 显示本地联系人列表
            localListView.setVisibility(View.VISIBLE);
            localSideBar.setVisibility(View.VISIBLE);
        } else {
            // Leaving local mode only swaps visibility. Local selections and their count are kept
            // for collectSelected.
            this.localMode = false;

            mNavActionBar.setTitle(mActivity.getResources().getString(R.string.contact_email_label));

            // 显示邮箱通讯录列表
            listView.setVisibility(View.VISIBLE);
            sideBar.setVisibility(View.VISIBLE);
            // 隐藏本地联系人列表
            localListView.setVisibility(View.GONE);
            localSideBar.setVisibility(View.GONE);
        }
    }

    // 本地联系人初始化
    protected void initLocalContactList(View view) {
        localListView = (ListView) view.findViewById(R.id.localcontact_choose_list);
        localListView.addFooterView(createLocalFooter());
        // listView设置适配器
        localAdapter = new ContactAdapter(groupId, mActivity);
        localListView.setAdapter(localAdapter);
        localListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The footer has null data, so clicks on it fail the type check and are ignored.
                Object data = parent.getItemAtPosition(position);
                if (!(data instanceof ContactItem)) {
                    return;
                }
                ContactItem item = (ContactItem) data;
                item.setSelected(!item.isSelected());
                onContactCheckChanged(view, item);
            }
        });

        localSideBar = (ContactSideBar) view.findViewById(R.id.local_contact_sideBar);
        localSideBar.bindList(localListView, (ContactAdapter) localAdapter);
        localSideBar.setCurrentCharView(currentCharView);
        localSideBar.setVisibility(View.GONE);
    }

    private View footerView;
    private LinearLayout headerView;
    private LinearLayout headerLayout;
    private TextView headerTextView;
    private View footerLayout;
    private TextView footerProgressTitle;
    private View footerLoadingView;
    private TextView footerFailView;
    private ImageView footerNoPersonsView;
    private View localFooterView;
    private View localFooterLayout;
    private TextView localFooterProgressTitle;
    private View localFooterLoadingView;
    private TextView localFooterFailView;
    /**
     * The footer stays hidden until showContactLoading runs. In mode 3 its progress title changes
     * to the recent-contacts label.
     */
    private View createContactFooter() {
        footerView = mInflater.inflate(R.layout.contact_list_clout_item_footer, null, false);
        footerLayout = footerView.findViewById(R.id.contact_list_footer_view_layout);
        footerLayout.setVisibility(View.GONE); // 初始未显示
        footerProgressTitle = (TextView)footerView.findViewById(R.id.contact_cloud_list_progress_title);
        // 最近联系人
        if (chooseMode == 3) {
            footerProgressTitle.setText(mActivity.getResources().getString(R.string.contact_recent_label));
        }

        footerLoadingView = footerView.findViewById(R.id.contact_cloud_list_loading_view);
        footerFailView = (TextView)footerView.findViewById(R.id.contact_cloud_list_fail);
        footerNoPersonsView = (ImageView)footerView.findViewById(R.id.contact_cloud_list_no_persons);
        // Retrying reloads with group id -1 instead of the field groupId. Loaded items are
        // appended to the adapter's existing list.
        footerFailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 1 再次加载时显示加载中
                showContactLoading();
                // 2 重新加载云通讯录
                new ContactLoadTask(getCancelController(), -1).executeOnExecutor(getExecutor());
            }
        });
        return footerView;
    }

    /**
     * Uses the same footer layout as the main list, but with the progress title hidden.
     */
    private View createLocalFooter() {
        localFooterView = mInflater.inflate(R.layout.contact_list_clout_item_footer, null, false);
        localFooterLayout = localFooterView.findViewById(R.id.contact_list_footer_view_layout);
        localFooterLayout.setVisibility(View.GONE);
        localFooterProgressTitle = (TextView) localFooterView.findViewById(R.id.contact_cloud_list_progress_title);
        localFooterProgressTitle.setVisibility(View.GONE);
        localFooterLoadingView = localFooterView.findViewById(R.id.contact_cloud_list_loading_view);
        localFooterFailView = (TextView) localFooterView.findViewById(R.id.contact_cloud_list_fail);
        localFooterFailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 重新加载本地联系人
                showLocalLoading();
                // A new task replaces the old reference, because a finished AsyncTask cannot be
                // executed again.
                contactListTask = new ContactListTask();
                contactListTask.executeOnExecutor(getExecutor());
            }
        });
        return localFooterView;
    }

    /**
     * Clears any earlier fail or empty state so only the spinner is shown.
     */
    private void showContactLoading() {
        footerLayout.setVisibility(View.VISIBLE);
        footerLoadingView.setVisibility(View.VISIBLE);
        footerFailView.setVisibility(View.GONE);
        footerNoPersonsView.setVisibility(View.GONE); // 隐藏无联系人图标
    }

    /**
     * There are three outcomes. Success with items hides the footer. Success with no items shows a
     * non-clickable empty message and icon. Failure shows a clickable retry text.
     */
    private void updateContactFooter(boolean success) {
        if (success) {
            if (listAdapter.getCount() > 0) {
                footerLayout.setVisibility(View.GONE);
            } else {
                footerLayout.setVisibility(View.VISIBLE);
                footerLoadingView.setVisibility(View.GONE);
                footerFailView.setVisibility(View.VISIBLE);
                footerNoPersonsView.setVisibility(View.VISIBLE);
                footerFailView.setEnabled(false); // 不可点击
                footerFailView.setText(mActivity.getResources().getString(R.string.contact_choose_empty_tips));
                footerProgressTitle.setVisibility(View.GONE);
            }
        } else {
            footerLayout.setVisibility(View.VISIBLE);
            footerLoadingView.setVisibility(View.GONE);
            footerFailView.setVisibility(View.VISIBLE);
            footerFailView.setEnabled(true);
            footerFailView.setText(mActivity.getResources().getString(R.string.contact_choose_load_fail_label));
        }
    }

    private void showLocalLoading() {
        localFooterLayout.setVisibility(View.VISIBLE);
        localFooterLoadingView.setVisibility(View.VISIBLE);
        localFooterFailView.setVisibility(View.GONE);
    }

    /**
     * Works like updateContactFooter for the local list, but without the no-persons icon.
     */
    private void updateLocalFooter(boolean success) {
        if (success) {
            if (localAdapter.getCount() > 0) {
                localFooterLayout.setVisibility(View.GONE);
            } else { // 本地无联系人
                localFooterLayout.setVisibility(View.VISIBLE);
                localFooterLoadingView.setVisibility(View.GONE);
                localFooterFailView.setVisibility(View.VISIBLE);
                localFooterFailView.setEnabled(false); // 不可点击
                localFooterFailView.setText(mActivity.getResources().getString(R.string.contact_local_choose_empty_tips));
                localFooterProgressTitle.setVisibility(View.GONE);
            }
        } else {
            localFooterLayout.setVisibility(View.VISIBLE);
            localFooterLoadingView.setVisibility(View.GONE);
            localFooterFailView.setVisibility(View.VISIBLE);
            localFooterFailView.setEnabled(true);
            localFooterFailView.setText(mActivity.getResources().getString(R.string.contact_choose_load_fail_label));
        }
    }

    // 初始化底部菜单栏
    protected void initBottomBar(View view) {
        bottomView = view.findViewById(R.id.bottom_view);
        bottomView.setVisibility(View.GONE);

        bottomActionBar = (ContactBottomActionBar)view.findViewById(R.id.contact_bottom_bar);
        // left
        bottomActionBar.setFirstButton(mActivity.getResources().getString(R.string.all_select_action), true);
        setClickListener(view, R.id.contact_bottom_btn_first);

        // middle
        bottomActionBar.setSecondButton(mActivity.getResources().getString(R.string.okay_action), true);
        setClickListener(view, R.id.contact_bottom_btn_second);

        // right
        bottomActionBar.setThirdButton(mActivity.getResources().getString(R.string.cancel_action), true);
        setClickListener(view, R.id.contact_bottom_btn_third);
    }

    /**
     * An id that is missing from the layout is skipped without error.
     */
    private void setClickListener(View view, int res) {
        View v = view.findViewById(res);
        if (v != null) {
            v.setOnClickListener(this);
        }
    }
    
    @Override
    protected boolean isRecentContactMode() {
        if (chooseMode == 3)
            return true;
        return super.isRecentContactMode();
    }

    @Override
    protected List<ContactItem> loadRecentContacts(long listGroupId) {
        if (chooseMode == 0) {
            return null;
        }
        if (listAdapter == null) {
            listAdapter = new ContactAdapter(groupId, mActivity);
            listView.setAdapter(listAdapter);
        }
        List<ContactItem> recentContactItems = new ArrayList<ContactItem>();
        if (contactType == ContactType.MAIL_COMPOSE) {
            // 本地最近联系人
            RecentContactDb recentContactDb = new RecentContactDb(mActivity, mAccount.getEmail());
            List<RecentContact> recentContact0s = recentContactDb.query("Mail_RecentContacts_Table");
            if (recentContact0s != null && !recentContact0s.isEmpty()) {
                for (int i = 0; i < recentContact0s.size(); i++) {
                    RecentContact r = recentContact0s.get(i);
                    // Reading stops at the first entry whose number is empty or has no '@', so no
                    // later entry is shown even if it holds an address.
                    if (TextUtils.isEmpty(r.getNumber()) || !r.getNumber().contains("@")) {
                        break;
                    }
                    // An entry is kept only if no later entry has the same number, so the last
                    // copy survives. For numbers in the order A, B, A, the items kept are B and
                    // then the second A.
                    boolean hasRepeatNumber = false;
                    for (int j = i + 1; j < recentContact0s.size(); j++) {
                        RecentContact r1 = recentContact0s.get(j);
                        if (r.getNumber().equals(r1.getNumber())) {
                            hasRepeatNumber = true;
                            break;
                        }
                    }
                    if (!hasRepeatNumber) {
                        String linkManName = r.getName();
                        ContactItem item = new ContactItem();
                        item.setSortKey(""); // 避免通过getsection发现首字符去比较
                        ContactSummary contactSummary = ContactGroupManager.newContactSummary((Long) null);
                        contactSummary.setLinkManName(linkManName);
                        contactSummary.setPrimaryEmail(r.getNumber());
                        item.setContactSummary(contactSummary);
                        item.setDateText(formatDate(r.getDate()));
                        item.setViewType(3);
                        item.setShowSection(true);
                        item.setSectionName("*"); // 避免listview发现首字符去比较
                        recentContactItems.add(item);
                    }
                }
            }
        } else {
            // The database name comes from the phone account's email, or from the default account
            // when there is no phone account.
            String accountUuid = null;
            Account account = AccountHelper.getPhoneAccount();
            if (account != null) {
                accountUuid = account.getEmail();
            } else {
                accountUuid = Preferences.getPreferences(mActivity).getDefaultAccount().getEmail();
            }
            String dbName = AppUtils.getRecentContactDbName(mActivity, accountUuid);

            RecentContactDb recentContactDb = new RecentContactDb(mActivity, dbName);
            List<RecentContact> recentLinkMen = recentContactDb.query("Sms_RecentContacts_Table");
            if (recentLinkMen != null && !recentLinkMen.isEmpty()) {
                // Unlike the mail branch, every row is kept here, with no duplicate check and no
                // '@' check.
                for (RecentContact recentLinkMan : recentLinkMen) {
                    String linkManName = recentLinkMan.getName();
                    ContactItem item = new ContactItem();
                    item.setSortKey(""); // 避免通过getsection发现首字符去比较
                    ContactSummary contactSummary = ContactGroupManager.newContactSummary((Long) null);
                    // When the name is null or empty, the number is shown as the name and no phone
                    // number is set on the summary.
                    if (!StringHelper.isNullOrEmpty(linkManName)) {
                        contactSummary.setLinkManName(linkManName);
                        contactSummary.setPrimaryPhoneNum(recentLinkMan.getNumber());
                    } else {
                        contactSummary.setLinkManName(recentLinkMan.getNumber());
                    }
                    item.setContactSummary(contactSummary);
                    item.setDateText(formatDate(recentLinkMan.getDate()));
                    item.setViewType(3);
                    item.setShowSection(true);
                    item.setSectionName("*");
                    recentContactItems.add(item);
                }
            }
        }
        return recentContactItems;
    }

    /**
     * A date that formats to the same month and day as now returns the today label. Any other date
     * returns the two-digit month and day joined by a dash. The formatter uses the default locale
     * and time zone.
     */
    protected String formatDate(long date) {
        Date dt = new Date(date);
        Date currentDate = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd");

        String dt1 = dateFormat.format(dt);
        if (dt1.equals(dateFormat.format(currentDate))) {
            return mActivity.getResources().getString(R.string.present_day_label);
        }
        return dt1;
    }

    @Override
    protected boolean isLocalContactMode() {
        if (chooseMode == 1)
            return true;
        return super.isLocalContactMode();
    }

    @Override
    protected List<ContactItem> loadLocalContacts() {
        if (listAdapter == null) {
            listAdapter = new ContactAdapter(groupId, mActivity);
            listView.setAdapter(listAdapter);
        }
        List<ContactItem> list = null;
        if (contactType == ContactType.MAIL_COMPOSE) {
            // 加载邮箱地址联系人
            list = loadMailContacts();
        } else if (contactType == ContactType.SMS_COMPOSE) {
            // 加载手机通讯录
            list = loadSmsContacts();
        }
        return list;
    }

    /**
     * Reads device contacts that have an email through loadRawContacts and builds one item for
     * each usable entry. Items are kept in ContactComparator order by inserting each one at its
     * binary-search position.
     */
    private List<ContactItem> loadMailContacts() {
        LinkedHashSet<ContactEntry> contacts = new LinkedHashSet<ContactEntry>();
        List<ContactItem> mailContacts = new ArrayList<ContactItem>();
        loadRawContacts(contacts);
        if (!contacts.isEmpty()) {
            for (ContactEntry contact : contacts) {
                String email = contact.getEmail();
                String linkmanName = contact.getName();
                // Keeps only the digits, so spaces, dashes, brackets and a leading plus sign are
                // dropped. loadRawContacts never sets a null phone, so replaceAll is safe to call
                // here.
                String number = contact.getPhone().replaceAll("\\D", "");
                // A contact with no email but a mobile number gets an address built from the
                // formatted number by AppUtils.
                if (TextUtils.isEmpty(email) && !TextUtils.isEmpty(number)
                        && AppUtils.isMobileNumber(number)) { // 手机号
                    email = AppUtils.toMailAddress(AppUtils.formatMobileNumber(number));
                }
                if (TextUtils.isEmpty(linkmanName)) {
                    linkmanName = email;
                }
                // Entries still lacking a name or an address containing '@' are skipped.
                if (TextUtils.isEmpty(linkmanName)
                        || TextUtils.isEmpty(email) || !email.contains("@")) {
                    continue;
                }
                ContactSummary contactSummary = ContactGroupManager.newContactSummary((Long) null);
                ContactItem contactItem = new ContactItem();
                contactItem.setSortKey("");
                contactSummary.setPrimaryEmail(email);
                contactSummary.setLinkManName(linkmanName);
                contactItem.setContactSummary(contactSummary);
                String sectionName = PinyinUtils.getSectionName(linkmanName);
                contactItem.setShowSection(isNewSection(sectionName));
                contactItem.setSectionName(sectionName);

                // 按名字排序
                int insert = Collections.binarySearch(mailContacts, contactItem, new ContactComparator());
                if (insert < 0)
                    insert = insert * (-1) - 1;
                mailContacts.add(insert, contactItem);
            }

            contacts.clear();
        }
        return mailContacts;
    }

    /**
     * Query rows are sorted by raw_contact_id, so all data rows of one raw contact are next to
     * each other. Fields are gathered until the id changes, and then the finished contact is
     * flushed into the set. If the query throws, the set is left unchanged.
     */
    private void loadRawContacts(LinkedHashSet<ContactEntry> contacts) {
        ContactEntry contact_info = new ContactEntry();
        String raw_contact_id = null, curr_raw_contact_id = null, name = null , email = null, phone = null;
        ContentResolver resolver = mActivity.getContentResolver();
        Cursor cursor;
        try {
            cursor = resolver.query(ContactsContract.Data.CONTENT_URI,
                    new String[] { "raw_contact_id", "_id",
                            "is_primary", "mimetype", "display_name",
                            "data1", "data2", "data1" },
                    null, null, "raw_contact_id");
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        if (cursor != null) {
            while (cursor.moveToNext()) {
                curr_raw_contact_id = cursor.getString(cursor.getColumnIndex("raw_contact_id"));
                // A change of id means the previous contact's rows are complete. The name falls
                // back to the email, and then to an empty string.
                if (raw_contact_id != null && !raw_contact_id.equals(curr_raw_contact_id)) {
                    contact_info.setId(raw_contact_id);
                    if (name != null) {
                        contact_info.setName(name);
                    } else if (email != null) {
                        contact_info.setName(email);
                    } else {
                        contact_info.setName("");
                    }
                    contact_info.setEmail((email != null) ? email : "");
                    contact_info.setPhone((phone != null) ? phone : "");

                    // Contacts without an email are not added.
                    if (!TextUtils.isEmpty(email)) {
                        contacts.add(contact_info);
                    }
                    // Email and phone are reset for the next contact. Name is not reset because
                    // every row overwrites it.
                    contact_info = new ContactEntry();
                    email = null;
                    phone = null;
                }
                raw_contact_id = curr_raw_contact_id;

                String mimeType = cursor.getString(cursor.getColumnIndex("mimetype"));
                // display_name is read from every row, so the last row of the group decides the
                // name.
                name = cursor.getString(cursor.getColumnIndex("display_name"));

                if (mimeType.equals("vnd.android.cursor.item/phone_v2")) {
                    // Only home and mobile numbers are kept. The last matching row of the contact
                    // wins.
                    switch (cursor.getInt(cursor.getColumnIndex("data2"))) {
                        case ContactsContract.CommonDataKinds.Phone.TYPE_HOME: // 家庭
                            phone = cursor.getString(cursor.getColumnIndex("data1"));
                            break;
                        case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE: // 移动
                            phone = cursor.getString(cursor.getColumnIndex("data1"));
                            break;
                        case ContactsContract.CommonDataKinds.Phone.TYPE_WORK: // 工作
                            cursor.getString(cursor.getColumnIndex("data1"));
                            break;
                    }
                } else if (mimeType.equals("vnd.android.cursor.item/email_v2")) {
                    // If a contact has several emails, the last row wins.
                    email = cursor.getString(cursor.getColumnIndex("data1"));
                }
            }
            // The loop flushes only when the id changes, so the final contact has to be flushed
            // after the loop ends.
            if (raw_contact_id != null) {
                contact_info.setId(raw_contact_id);
                if (name != null) {
                    contact_info.setName(name);
                } else if (email != null) {
                    contact_info.setName(email);
                } else {
                    contact_info.setName("");
                }
                contact_info.setEmail((email != null) ? email : "");
                contact_info.setPhone((phone != null) ? phone : "");
                // 取出无email的联系人
                if (!TextUtils.isEmpty(email)) {
                    contacts.add(contact_info);
                }
            }
            cursor.close();
        }
    }

    /**
     * Tries the query filtered to contacts that have a phone number first. If that throws, it
     * retries with no filter. Returns null if both fail or nothing is found.
     */
    private List<ContactItem> loadSmsContacts() {
        ContentResolver resolver = mActivity.getContentResolver();
        List<ContactItem> contacts = null;
        try {
            // 只查询有手机号的联系人
            contacts = queryPhoneContacts(null, resolver, true);
        } catch (Exception e) {
            try {
                // 不带条件重新查询
                contacts = queryPhoneContacts(null, resolver, false);
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
        return contacts;
    }

    /**
     * The cursor argument is always replaced by a new query. The boolean turns the
     * HAS_PHONE_NUMBER = 1 filter on or off. Rows arrive in SORT_KEY_PRIMARY order, and that order
     * is kept, so no extra sort is needed.
     */
    private List<ContactItem> queryPhoneContacts(Cursor cursor, ContentResolver resolver, boolean sdkVersion) {
        String selection = null;
        String[] selectionArgs = null;
        if (sdkVersion) {
            selection = Phone.HAS_PHONE_NUMBER + " = ?";
            selectionArgs = new String[]{"1"}; // 联系人有手机
        }
        // 默认按sort_key列排序
        cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{Phone.DISPLAY_NAME, Phone.NUMBER, Phone.CONTACT_ID},
                selection, selectionArgs, ContactsContract.Contacts.SORT_KEY_PRIMARY);
        // Entries are collected into a set first and only turned into items after the cursor is
        // fully read.
        LinkedHashSet<ContactEntry> contacts = new LinkedHashSet<ContactEntry>();
        List<ContactItem> phoneContacts = null;
        // Returns null rather than an empty list when the cursor is null or has no rows.
        if (cursor != null && cursor.getCount() > 0) {
            phoneContacts = new ArrayList<ContactItem>();

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String number = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
                String name = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
                String _id = cursor.getString(cursor.getColumnIndex(Phone.CONTACT_ID));

                ContactEntry contact = new ContactEntry();
                contact.setName(name);
                contact.setId(_id);
                contact.setPhone(number);
                contacts.add(contact);
                cursor.moveToNext();
            }

            for (ContactEntry contact : contacts) {
                String number = contact.getPhone();
                String linkmanName = contact.getName();
                // Rows with an empty number or name are skipped. isNewSection decides, in row
                // order, whether each item starts a new index letter.
                if (TextUtils.isEmpty(number) || TextUtils.isEmpty(linkmanName)) {
                    continue;
                }
                ContactSummary contactSummary = ContactGroupManager.newContactSummary((Long) null);
                ContactItem contactItem = new ContactItem();
                contactItem.setSortKey("");
                contactSummary.setPrimaryPhoneNum(number);
                contactSummary.setLinkManName(linkmanName);
                contactItem.setContactSummary(contactSummary);
                String sectionName = PinyinUtils.getSectionName(linkmanName);
                contactItem.setShowSection(isNewSection(sectionName));
                contactItem.setSectionName(sectionName);
                phoneContacts.add(contactItem);
            }

            contacts.clear();
        }
        if (cursor != null) {
            cursor.close();
        }
        return phoneContacts;
    }

    // 设置checkbox的状态统计选择状态
    @Override
    protected void onContactCheckChanged(View view, ContactItem item) {
        if (item == null) {
            return;
        }
        if (item.isChecked()) {
            if (!localMode) {
                selectedCount++;
            } else {
                localSelectedCount++;
            }
        } else {
            if (!localMode) {
                selectedCount--;
            } else {
                localSelectedCount--;
            }
        }

        if (view != null) {
            ContactViewHolder holder = (ContactViewHolder) view.getTag();
            if (holder != null) {
                holder.checkBox.setChecked(item.checked);
            }
        }

        refreshSelectionUi();

        // The label switches to unselect-all only when the main-list count equals
        // listAdapter.getCount().
        if (selectedCount == listAdapter.getCount()) {
            bottomActionBar.getFirstButton().setText(mActivity.getResources().getString(R.string.all_unselect_action));
        } else {
            bottomActionBar.getFirstButton().setText(mActivity.getResources().getString(R.string.all_select_action));
        }

        // Both adapters are refreshed because the selection counts shown in the header affect both
        // lists.
        listAdapter.notifyDataSetChanged();
        localAdapter.notifyDataSetChanged();
    }
    
    /**
     * Sets every main-list item to the same state and counts them. With 10 items, true gives
     * selectedCount 10 and false gives 0. localSelectedCount and the local items are not touched.
     */
    protected void selectAll(boolean selectAll) {
        selectedCount = 0;
        for (ContactItem item : ((ContactAdapter) listAdapter).items) {
            item.setSelected(selectAll);
            selectedCount += selectAll ? 1 : 0;
        }
        refreshSelectionUi();

        listAdapter.notifyDataSetChanged();
    }

    /**
     * The nav action shows the total of both lists, while the confirm button shows the main-list
     * count only. With 3 main and 2 local items selected, the nav shows 5, the button shows 3, and
     * the header shows the local count of 2.
     */
    private void refreshSelectionUi() {
        int currentSelectCount = selectedCount + localSelectedCount;
        if (localSelectedCount > 0) {
            String title = mActivity.getResources().getString(R.string.contact_local_choose_num,
                    localSelectedCount);
            headerTextView.setText(title);
        } else {
            headerTextView.setText(mActivity.getResources().getString(R.string.contact_local_label));
        }
        // 导航栏
        if (currentSelectCount > 0) {
            mNavActionBar.setActionEnabled(true);

            String title = mActivity.getResources().getString(R.string.contact_choose_num,
                    currentSelectCount);
            mNavActionBar.setActionText(title);

            // status
            String status = mActivity.getResources().getString(
                    R.string.contact_choose_num_confirm, selectedCount);
            bottomActionBar.getSecondButton().setText(status);
            bottomActionBar.getSecondButton().setEnabled(true);
            bottomActionBar.getSecondButton().setTextColor(getResources().getColor(R.color.contact_select_enable));
        } else {
            mNavActionBar.setActionEnabled(false);

            mNavActionBar.setActionText(mActivity.getResources().getString(R.string.contact_choose_action));

            bottomActionBar.getSecondButton().setText(mActivity.getResources().getString(R.string.okay_action));
            bottomActionBar.getSecondButton().setEnabled(false);
            bottomActionBar.getSecondButton().setTextColor(getResources().getColor(R.color.contact_select_not_enable));
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.contact_bottom_btn_first) {
            // 全选 or 取消全选
            if (selectedCount == listAdapter.getCount()) {
                bottomActionBar.getFirstButton().setText(mActivity.getResources().getString(R.string.all_select_action));

                selectAll(false);
            } else {
                bottomActionBar.getFirstButton().setText(mActivity.getResources().getString(R.string.all_unselect_action));

                selectAll(true);
            }
        } else if (viewId == R.id.contact_bottom_btn_second) {
            // The result lists are rebuilt before either branch, so both paths use the current
            // selection.
            collectSelected();
            // 确定
            if (chooseMode == 0) {
                // 添加到群组
                new AddToGroupTask(getCancelController()).executeOnExecutor(((Mail189App) K9.app).getBackgroundExecutor());
            } else {
                Intent intent = new Intent();
                // Both extras are always set. A list can be empty when nothing of that kind was
                // selected.
                intent.putExtra("contact_choose_emails", (ArrayList)emailAddresses);
                intent.putParcelableArrayListExtra("contact_choose_phones", (ArrayList)phoneAddresses);
                mActivity.setResult(Activity.RESULT_OK, intent);

                mActivity.finish();
            }
        } else if (viewId == R.id.contact_bottom_btn_third) {
            // 取消
            mActivity.onBackPressed();
        }
    }

    /**
     * contactIds and emailAddresses are cleared on every call. The main list is read only when
     * selectedCount > 0, and the local list only when localSelectedCount > 0.
     */
    final void collectSelected() {
        if (contactIds == null) {
            contactIds = new ArrayList<Long>();
        }
        if (emailAddresses == null) {
            emailAddresses = new ArrayList<com.fsck.k9.helper.ContactItem>();
        }
        if (phoneAddresses == null) {
            phoneAddresses = new ArrayList<PhoneAddress>();
        }
        contactIds.clear();
        emailAddresses.clear();

        if (selectedCount > 0 && contactItems != null) {
            // 云端通讯录选项
            for (int i = 0; i < contactItems.size(); i++) {
                ContactItem item = contactItems.get(i);
                if (chooseMode != 0) { // 非添加到群组
                    // Outside mode 0, each item is checked before it is processed. Once either
                    // list holds more than 50 entries, a toast is shown and the loop stops. The
                    // stop happens at 51 entries, so later main-list selections are dropped.
                    if (emailAddresses.size() > 50 || phoneAddresses.size() > 50) { // 超出50条给出提示
                        String tips = mActivity.getResources().getString(R.string.contact_choose_add_limit_tips, 50);
                        AppUtils.showAlertToast(mActivity, tips);
                        break;
                    }
                }
                if (item.isSelected()) {
                    if (chooseMode == 0) { // 添加到群组
                        long linkmanId = item.getContactSummary().getLinkManID();
                        contactIds.add(linkmanId);
                    } else { // 其他模式
                        // With email disabled, only phone numbers are collected. An item whose
                        // normalized number is empty is skipped.
                        if (!emailEnabled) {  // 关联短信
                            String number = AppUtils.normalizePhoneNumber(item.getContactSummary().getPrimaryPhoneNum());
                            if (TextUtils.isEmpty(number)) {
                                continue;
                            }
                            String name = item.getContactSummary().getLinkManName();
                            if (TextUtils.isEmpty(name)) {
                                name = number;
                            }

                            PhoneAddress smsContact = new PhoneAddress(number, name);
                            phoneAddresses.add(smsContact);
                        } else { // 关联邮箱
                            // With email enabled, one item can add both an email entry and a phone
                            // entry.
                            String email = item.getContactSummary().getPrimaryEmail();
                            String number = AppUtils.normalizePhoneNumber(item.getContactSummary().getPrimaryPhoneNum());
                            if (!TextUtils.isEmpty(email)) { // 邮箱
                                List<String> addressList = new ArrayList<String>(1);
                                addressList.add(email);
                                String emailName = item.getContactSummary().getLinkManName();

                                com.fsck.k9.helper.ContactItem emailAddress = new com.fsck.k9.helper.ContactItem(emailName, addressList);
                                emailAddresses.add(emailAddress);
                            }

                            if (!TextUtils.isEmpty(number)) { // 短信
                                String name = item.getContactSummary().getLinkManName();
                                if (TextUtils.isEmpty(name)) {
                                    name = number;
                                }

                                PhoneAddress smsContact = new PhoneAddress(number, name);
                                phoneAddresses.add(smsContact);
                            }
                        }
                    }
                }
            }
        }

        // Local items add both an email and a phone entry whenever present, whatever emailEnabled
        // is. The 50-entry limit is not checked here.
        if (localSelectedCount > 0) {
            // 本地通讯录选项
            for (int j = 0; j < localContactItems.size(); j++) {
                ContactItem item = localContactItems.get(j);
                if (item.isSelected()) {
                    String emailLocal = item.getContactSummary().getPrimaryEmail();
                    String numberLocal = AppUtils.normalizePhoneNumber(item.getContactSummary().getPrimaryPhoneNum());
                    if (!TextUtils.isEmpty(emailLocal)) { // 邮箱
                        List<String> addressList = new ArrayList<String>(1);
                        addressList.add(emailLocal);
                        String name = item.getContactSummary().getLinkManName();

                        com.fsck.k9.helper.ContactItem emailAddress = new com.fsck.k9.helper.ContactItem(name, addressList);
                        emailAddresses.add(emailAddress);
                    }

                    if (!TextUtils.isEmpty(numberLocal)) { // 短信
                        String phoneName = item.getContactSummary().getLinkManName();
                        if (TextUtils.isEmpty(phoneName)) {
                            phoneName = numberLocal;
                        }

                        PhoneAddress smsContactLocal = new PhoneAddress(numberLocal, phoneName);
                        phoneAddresses.add(smsContactLocal);
                    }
                }
            }
        }
    }

    /**
     * 联系人列表加载
     */
    public class ContactLoadTask extends ContactBaseTask {
        
        /**
         * groupId is passed to ContactBaseTask, which decides what super.doLoad reads.
         */
        public ContactLoadTask(AutoCancelController cancelController, long groupId) {
            super(cancelController, groupId);
        }

        @Override
        protected void onPreExecute() {
            // The check avoids touching views after destroy. showContactLoading puts the footer in
            // its spinner state.
            if (destroyed) return;

            showContactLoading();
        }

        private List<ContactItem> recentItems;
        @Override
        protected ContactResult doLoad(Void... params) {
            if (chooseMode != 0  // 添加群组不需要加载
                    && !contactListMode) {                  // 且不是通讯录列表
                // 1 先加载最近联系人
                if (mAccount != null && AccountUtils.supportsRecentContactSync(mAccount)) {
                    // 同步最近联系人
                    syncRecentContacts();
                }
                // 1.1 加载最近联系人
                List<ContactItem> items = loadRecentContacts(-1);

                // 最近联系人模式不需加载通讯录列表
                if (isRecentContactMode()) {
                    // In recent mode, device mail contacts follow the recent ones in a single
                    // list, and the base class's server load is skipped.
                    List<ContactItem> emailItems = loadMailContacts();
                    items.addAll(emailItems);

                    return new ContactResult(items, null);
                }
                recentItems = items;
            }

            // 继续查询云通讯录数据
            return super.doLoad(params);
        }

        @Override
        protected void onLoaded(ContactResult result) {
            if (destroyed) return;

            if (result == null || result.contactGroupResult == null) {
                // 显示失败提示
                if (loadException != null) {
                    updateContactFooter(false);
                    return;
                }
            }
            // Locks on the adapter's list while it grows and is shared with contactItems.
            synchronized (((ContactAdapter) listAdapter).items) {
                // 加载本地"最近联系人"
                if (recentItems != null && !recentItems.isEmpty()) {
                    ((ContactAdapter) listAdapter).items.addAll(recentItems);
                }
                // 加载云通讯录联系人 or 限时最近联系人
                if (result != null && result.contactListResult != null) {
                    if (!result.contactListResult.isEmpty()) {
                        ((ContactAdapter) listAdapter).items.addAll(result.contactListResult);
                        result.contactListResult = null; // 释放内存
                    }
                }
                contactItems = ((ContactAdapter) listAdapter).items;
            }
            listAdapter.notifyDataSetChanged();

            // Runs after notifyDataSetChanged so getCount already includes the new items when the
            // footer chooses its empty state.
            updateContactFooter(true);
        }

        @Override
        public void cancel() {
            super.cancel();
        }

        /**
         * Skips the server call when the last sync was less than 600000 ms (10 × 60 × 1000, ten
         * minutes) ago. On IOException it returns without saving the time, so the next load tries
         * again. Otherwise the time is saved even when the server returned no entries.
         */
        public void syncRecentContacts() {
            long old = getLastSyncTime();
            if (System.currentTimeMillis() - old < 10*60*1000) { // 十分钟内不重复获取
                return;
            }
            // 先访问云端最近联系人列表
            RecentContactAgent agent = RecentContactAgent.getInstance(mAccount);
            RecentLinkManListData ll = null;
            try {
                ll = agent.getRecentLinkMen();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            
            if (ll != null && ll.getCount() > 0) {
                for (RecentLinkManListData.RecentLinkManData data : ll.getRecentLinkManList()) {
                    // Each entry is written to the mail recent table that loadRecentContacts reads
                    // for MAIL_COMPOSE.
                    RecentContactDb db = new RecentContactDb(mActivity, mAccount.getEmail());
                    RecentContact recentContact = new RecentContact();
                    
                    // 无名称时取邮箱地址@前的部分
                    if (TextUtils.isEmpty(data.linkManName) && data.mailAddress != null) {
                        int at = data.mailAddress.indexOf("@");
                        data.linkManName = at >= 0 ? data.mailAddress.substring(0, at) : data.mailAddress;
                    }
                    
                    recentContact.setName(data.linkManName);
                    recentContact.setNumber(data.mailAddress);
                    recentContact.setDate(data.lastContactTime);
                    db.insert("Mail_RecentContacts_Table", recentContact);
                }
            }
            
            saveSyncTime();
        }

        /**
         * Stores the time in the shared preferences under a fixed key that getLastSyncTime reads.
         * commit writes it synchronously.
         */
        private void saveSyncTime() {
            final SharedPreferences settings = Preferences.getPreferences(mActivity).getPreferences();
            SharedPreferences.Editor editor = settings.edit();
            editor.putLong("SYNC_RECENTCONTACTS_TIME", System.currentTimeMillis());
            editor.commit();
        }
        /**
         * Returns 0 when no sync was ever saved, so the first call always passes the ten-minute
         * check.
         */
        private long getLastSyncTime() {
            final SharedPreferences settings = Preferences.getPreferences(mActivity).getPreferences();
            return settings.getLong("SYNC_RECENTCONTACTS_TIME", 0L);
        }
    }

    /**
     * 本地联系人列表加载
     */
    public class ContactListTask extends BaseAsyncTask<Void, Void, List<ContactItem>> {

        private boolean loading = false;

        public boolean isLoading() {
            return loading;
        }

        public void setLoading(boolean loading) {
            this.loading = loading;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (destroyed)
                return;

            // The flag stays true until onPostExecute, but only while the screen is not destroyed.
            setLoading(true);
            // listView显示loading
            showLocalLoading();
        }

        @Override
        protected List<ContactItem> doInBackground(Void... params) {
            List<ContactItem> list = new ArrayList<ContactItem>();

            // SMS_COMPOSE reads phone contacts. Every other type reads mail contacts.
            if (contactType == ContactType.SMS_COMPOSE) {
                // 查询手机本地联系人
                list = loadSmsContacts();
            } else {
                // 查询邮箱地址本地联系人
                list = loadMailContacts();
            }
            return list;
        }

        @Override
        protected void onPostExecute(List<ContactItem> result) {
            super.onPostExecute(result);

            if (destroyed) return;

            ((ContactAdapter) localAdapter).items.clear();
            if (result != null && !result.isEmpty()) {
                ((ContactAdapter) localAdapter).items.addAll(result);

                localContactItems = ((ContactAdapter) localAdapter).items;
            } 

            localAdapter.notifyDataSetChanged();
            
            // Always reports success. A null or empty result shows the empty message rather than
            // the retry text.
            updateLocalFooter(true);

            setLoading(false);
        }

        @Override
        public void cancel() {
            super.cancel();
        }
    }

    /**
     * Makes sure a target group exists before contacts are listed for adding. On success it starts
     * the list load. On failure it closes the screen.
     */
    class CreateGroupTask extends ControlledAsyncTask<Void, Void, Void> {
        private AutoCancelController autoCancelController = null;

        private boolean created = false;

        public CreateGroupTask(AutoCancelController cancelController) {
            super(cancelController);

            this.autoCancelController = cancelController;
            // The task registers itself with the controller and unregisters in onPostExecute.
            autoCancelController.register(this);
        }
        
        @Override
        protected void onPreExecute() {
            showProgressDialog(mActivity.getResources().getString(R.string.contact_group_adding_label));

            super.onPreExecute();
        }
        
        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (groupManager == null) {
                    // With no account, no manager can be built, so the task fails and the screen
                    // closes.
                    if (mAccount == null) {
                        created = false;
                        return null;
                    }
                    groupManager = new ContactGroupManager(mActivity, mAccount);
                }

                // Creates only when no group id is set yet. An existing id is filled as it is.
                if (groupId == -1) {
                    groupId = groupManager.createGroup(groupName);
                    // createGroup returning -1 leaves created false.
                    if (-1 != groupId) {
                        created = true;
                    }
                } else {
                    created = true;
                }
            } catch (CancellationException e) {
                e.printStackTrace();
            } catch (ContactGroupException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            dismissProgressDialog();
            // Cleared after dismissing so a later showProgressDialog builds a new dialog.
            progressDialog = null;
            autoCancelController.unregister(this);

            if (created) {
                String addedTips = mActivity.getResources().getString(
                        R.string.contact_group_add_success_label, groupName);
                AppUtils.showToast(mActivity, addedTips);

                // Sent through LocalBroadcastManager, so only receivers in this process registered
                // for "com.contact.modify" get it.
                Intent intent = new Intent("com.contact.modify");
                LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);

                // 加载云通讯录列表
                new ContactLoadTask(getCancelController(), -1).executeOnExecutor(getExecutor());
            } else {
                String addFailed = mActivity.getResources().getString(
                        R.string.contact_group_add_fail_label, groupName);
                AppUtils.showAlertToast(mActivity, addFailed);

                mActivity.finish();
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Sends the collected contactIds to groupId on the server. On success it broadcasts a change
     * and closes the screen. On failure it shows the error and stays open.
     */
    class AddToGroupTask extends ControlledAsyncTask<Void, Void, Void> {
        private AutoCancelController autoCancelController = null;

        private Exception exception = null;
        private String errorMessage = "";

        public AddToGroupTask(AutoCancelController cancelController) {
            super(cancelController);

            this.autoCancelController = cancelController;
            autoCancelController.register(this);
        }
        
        @Override
        protected void onPreExecute() {
            showProgressDialog("");

            super.onPreExecute();
        }
        
        @Override
        protected Void doInBackground(Void... params) {
            // With nothing selected, no call is made and exception stays null. onPostExecute then
            // finishes without the success toast.
            if (selectedCount != 0) { // 若选择为空直接关闭退出
                try {
                    if (groupManager == null) {
                        groupManager = new ContactGroupManager(mActivity, mAccount);
                    }
                    // 添加联系人到组
                    groupManager.addContacts(contactIds, groupId);
                } catch (CancellationException e) {
                    exception = e;
                    e.printStackTrace();
                } catch (ContactGroupException e) {
                    errorMessage = e.getMessage();
                    exception = e;
                    e.printStackTrace();
                } catch (IOException e) {
                    exception = e;
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            dismissProgressDialog();
            progressDialog = null;
            autoCancelController.unregister(this);
            super.onPostExecute(result);

            // The success toast appears only when something was selected. The broadcast and finish
            // happen either way.
            if (exception == null) {
                if (selectedCount > 0) {
                    AppUtils.showToast(mActivity, mActivity.getResources().getString(
                            R.string.contact_choose_add_to_group_success_label));
                }

                Intent intent = new Intent("com.contact.modify");
                LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);

                mActivity.finish();
            } else {
                String errorTips = "";
                if (!TextUtils.isEmpty(errorMessage)) {
                    // A message containing "the group with id ", digits and " dose not exist" adds
                    // the specific reason text to the failure toast. Any other message gets only
                    // the general failure text.
                    if (Pattern.matches("(.*)(the group with id )(\\d)*( dose not exist)(.*)",
                            errorMessage)) {
                        errorTips = mActivity.getResources().getString(
                                R.string.contact_choose_add_to_group_fail_reason);
                    }
                }
                String addFailed = mActivity.getResources().getString(
                        R.string.contact_choose_add_to_group_fail_label) + errorTips;
                AppUtils.showToast(mActivity, addFailed);
            }
        }
    }
}
