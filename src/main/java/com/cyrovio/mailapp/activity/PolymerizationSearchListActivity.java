/*
 * Runs a combined search screen that, as the user types, searches local messages, inbox
 * attachments, contacts and service accounts for the same query and shows each kind as one group
 * of an expandable list, with a footer row that leads to a fuller search for that kind. Text
 * changes go through scheduleSearch, which posts a SearchRunnable after 250 ms; that runnable
 * cancels any previous SearchTask and starts a new one on a single-thread executor. Message hits
 * arrive through SearchListener callbacks into handleLocalMessages, while the other three lists
 * are built inside the task, and ResultUpdater swaps all of them into SearchResultAdapter. Before
 * each task every shown message is marked pending; hits from the new pass clear the mark, and rows
 * still marked are dropped when the task ends. With an empty query no group has child rows, and
 * the hint, smart-label and history tags take the user's attention instead.
 */
package com.cyrovio.mailapp.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cn21.android.k9ext.MailMessageFetcher;
import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.AvatarUtils;
import com.cn21.android.utils.Base64Util;
import com.cn21.android.utils.CommonUtils;
import com.cn21.android.utils.TextViewHelper;
import com.cn21.android.utils.task.SearchHistoryStore;
import com.cn21.android.utils.task.SmartLabelRefresher;
import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.activity.AbsAttachmentManagementActivity.AttachmentInfo;
import com.cyrovio.mailapp.activity.AbsAttachmentManagementActivity.ChildViewHolder;
import com.cyrovio.mailapp.activity.MessageSearchListActivity.MessageViewHolder;
import com.cyrovio.mailapp.activity.mailcontact.AbsMailContactActivity;
import com.cyrovio.mailapp.activity.mailcontact.AbsMailContactActivity.ContactItem;
import com.cyrovio.mailapp.activity.mailcontact.AbsMailContactActivity.ContactViewHolder;
import com.cyrovio.mailapp.activity.mailcontact.MailContactChooseActivitySkip;
import com.cyrovio.mailapp.activity.mailcontact.MailContactDetailActivity;
import com.cyrovio.mailapp.fragment.BusinessVoListFragment;
import com.cyrovio.mailapp.helper.Account189Helper;
import com.cyrovio.mailapp.helper.MessageInfoLoader;
import com.cyrovio.mailapp.mailapi.data.BusinessListInfo;
import com.cyrovio.mailapp.mailapi.data.SmartLabelInfo;
import com.cyrovio.mailapp.mailcontact.ContactManager;
import com.cyrovio.mailapp.mailcontact.ContactSummary;
import com.cyrovio.mailapp.business.BusinessVoCenter;
import com.cyrovio.mailapp.avatar.AvatarLoader2;
import com.cyrovio.mailapp.log.AppStatistic;
import com.cyrovio.mailapp.view.AttachmentCircleProgressBar;
import com.cyrovio.mailapp.view.CN21.tag.TagAdapter;
import com.cyrovio.mailapp.view.CN21.tag.TagFlowLayout;
import com.cyrovio.mailapp.view.SingleMessageView;
import com.cyrovio.mailapp.listener.MailSearchListener;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.fsck.k9.Preferences;
import com.fsck.k9.activity.MessageReference;
import com.fsck.k9.helper.TimeFormatter;
import com.fsck.k9.controller.MessageController;
import com.fsck.k9.mail.Address;
import com.fsck.k9.mail.Flag;
import com.fsck.k9.mail.Folder;
import com.fsck.k9.mail.Message;
import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.mail.Multipart;
import com.fsck.k9.mail.Part;
import com.fsck.k9.mail.internet.MimeUtility;
import com.fsck.k9.mail.store.LocalStore;

import app.task.BackgroundTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;

public class PolymerizationSearchListActivity extends K9Activity {
    /**
     * Set to this activity in onCreate and used as the Context for resources, dialogs, toasts,
     * statistics and screen launches, including from the anonymous inner classes below.
     */
    private Context context;

    private LayoutInflater inflater;
    /**
     * Account the screen was opened for, looked up from the uuid extra; the message search,
     * attachment scan, drafts check and attachment opening all use it, while contacts and service
     * accounts use currentAccount instead.
     */
    private Account account;
    private String folderName;
    private Account[] accounts;
    private boolean allAccounts;
    /**
     * Filled in readIntent with the uuid of each entry of accounts at the same index; SearchTask
     * passes this array as the account list when allAccounts is set.
     */
    private String[] accountNames;
    /**
     * Account for the contact and service-account searches: the opened account when
     * AccountUtils.is189Account accepts it, otherwise AccountUtils.getCurrentAccount; when it is
     * null both searches return without posting anything.
     */
    private Account currentAccount;

    private View searchBar;
    private EditText searchInput;
    private LinearLayout clearSearchButton;
    /**
     * Text of the last search; each SearchTask refreshes it from the input, and the adapter reads
     * it for row counts and highlighting, so starting empty keeps every group without rows until
     * the first search runs.
     */
    private String query = "";
    private View searchHint;

    private View backButtonContainer;
    private ImageView backIcon;
    private TextView backButton;

    private View smartLabelContainer;
    private TagFlowLayout smartLabelTags;
    private SmartLabelTagAdapter smartLabelAdapter;
    private List<SmartLabelInfo.SmartLabel> smartLabels;

    private View historyContainer;
    private TagFlowLayout historyTags;
    private HistoryTagAdapter historyAdapter;
    private List<String> historyList;
    private View clearHistoryButton;

    /**
     * Row caps per group before a footer row is added; getChildrenCount sets maxMessageRows to 5
     * when the other three groups are empty and back to 3 otherwise, and the message footer reads
     * the value it last set.
     */
    private int maxMessageRows = 3;
    private int maxAttachmentRows = 2;
    private int maxContactRows = 2;
    private int maxServiceRows = 2;

    /**
     * Used only for the short delay after the clear button; like mainHandler it binds to the
     * looper of the thread that constructs the activity.
     */
    private Handler uiHandler = new Handler();

    private ExpandableListView resultList;
    private SearchResultAdapter resultAdapter;

    /**
     * Newest-first order that addMessages and removeMessages reapply to the message list after
     * every change.
     */
    private Comparator<MessageSummary> messageOrder = new MessageComparator();
    private MessageController messageController;
    /**
     * Fills MessageSummary fields from a Message inside handleLocalMessages.
     */
    private MessageInfoLoader contentHelper = null;
    /**
     * Registered with the message controller only between onResume and onPause, and also handed to
     * each search call so its callbacks land in handleLocalMessages.
     */
    private SearchListener searchListener = new SearchListener();
    private ResultUpdater resultUpdater = new ResultUpdater();
    private BusinessVoCenter businessManager = null;

    private Handler mainHandler = new Handler();
    /**
     * Point at the runnable still waiting on mainHandler and at the latest task, so each new
     * search can cancel the one before it.
     */
    private SearchRunnable searchRunnable = null;
    private SearchTask searchTask = null;

    /**
     * Backs getExecutor; null until the first search and shut down in onDestroy under the same
     * lock as getExecutor.
     */
    private ExecutorService executorService;
    /**
     * Created lazily on first use and shared by every search task. With one thread, a new task
     * runs only after the previous one has finished, so its results are posted last.
     */
    private synchronized Executor getExecutor() {
        if (executorService == null) {
            executorService = Executors.newSingleThreadExecutor();
        }
        return executorService;
    }

    /**
     * Stays null when no suitable account is found, in which case loadContactImage only ever sets
     * default avatars.
     */
    private AvatarLoader2 avatarLoader = null;
    /**
     * Builds the avatar loader once, keyed to the opened account when its email ends with the
     * domain tested below, otherwise to the account the helper reports as default; with neither,
     * no loader is made. The loader runs on the application's task executor and reports loaded
     * bitmaps to the listener set here.
     */
    private void initAvatarLoader() {
        if (this.avatarLoader == null) {
            Account accountToUse;
            if (this.account != null && this.account.getEmail().endsWith("@189.cn")) {
                accountToUse = this.account;
            } else {
                accountToUse = Account189Helper.findDefault189Account();
            }
            if (accountToUse != null) {
                final String email = accountToUse.getEmail();
                this.avatarLoader = new AvatarLoader2();
                String display = CommonUtils.getAccountUserName(accountToUse);
                this.avatarLoader.configure(email, display, ((Mail189App) K9.app).getTaskExecutor());
                this.avatarLoader.setListener(new AvatarLoader2.AvatarListener() {
                    public void onAvatarLoaded(String avatarKey, Bitmap avatar) {
                        // Only non-null bitmaps are applied; the update is handed to runIfActive
                        // and skipped when the list view has not been set, then applyAvatar puts
                        // it into every visible view tagged with avatarKey.
                        if (avatar != null)
                            PolymerizationSearchListActivity.this.runIfActive(new Runnable() {
                                public void run() {
                                    if (PolymerizationSearchListActivity.this.resultList != null)
                                        PolymerizationSearchListActivity.this.applyAvatar(avatar, avatarKey);
                                }
                            });
                    }

                    // A failed load leaves the default avatar that loadContactImage set before
                    // requesting it.
                    public void onAvatarFailed(String avatarKey, Throwable th) {
                    }

                    public void onFinished() {
                    }
                });
            }
        }
    }

    /**
     * Only RESULT_OK results are inspected, whatever the request code; a child screen that returns
     * search_cancel=true closes this screen as well.
     */
    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent intent) {
        if (resultCode != RESULT_OK)
            return;
        if (intent != null) {
            // 取消搜索，需要退出
            boolean isCancel = intent.getBooleanExtra("search_cancel", false);
            if (isCancel) {
                finish();
            }
        }
    }

    /**
     * Finishes, then replaces the default exit animation with a fade; the override comes after
     * finish so it applies to this exit.
     */
    @Override
    public void onBackPressed() {
        finish();
        if (Build.VERSION.SDK_INT >= 5) {
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.V2);
        this.context = this;
        this.inflater = getLayoutInflater();
        this.messageController = MessageController.getInstance(getApplication());
        this.contentHelper = MessageInfoLoader.getInstance(getApplication());
        this.businessManager = BusinessVoCenter.getInstance();
        // Order matters: readIntent sets account, folderName and currentAccount, which the avatar
        // loader and initTagViews read; initSearchBar attaches the text watcher, whose
        // afterTextChanged needs searchHint, and that view is only looked up in initTagViews,
        // which runs before any typed input can arrive.
        readIntent(getIntent());
        initAvatarLoader();
        initResultList();
        initSearchBar();
        initTagViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops message search callbacks while the screen is hidden; onResume adds the listener
        // back and reschedules a search, so results are rebuilt after returning from a child
        // screen.
        this.messageController.removeListener(this.searchListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes a search still waiting in its 250 ms delay, then stops the executor from taking
        // new tasks; the lock on this matches the synchronized getExecutor so both never race on
        // executorService.
        this.mainHandler.removeCallbacks(this.searchRunnable);
        synchronized (this) {
            if (this.executorService != null) {
                this.executorService.shutdown();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listener first, then the search, so callbacks from the rescheduled search reach
        // handleLocalMessages.
        this.messageController.addListener(this.searchListener);
        scheduleSearch();
    }

    private ContactManager contactManager = null;

    /**
     * Opens the aggregated view for one message: the uid list holds just this uid, and the
     * summary's ccList is passed along unchanged with the opened account and folder.
     */
    private void openPolymerization(MessageSummary messageSummary) {
        String cclist = messageSummary.ccList;
        String uid = messageSummary.messageUid;
        ArrayList<String> uids = new ArrayList();
        uids.add(uid);
        MessagePolymerizationActivity.start(this.context, this.account.getUuid(), this.folderName, uid,
                uids, cclist);
    }

    /**
     * Hands the current query to the attachment management screen for a fuller search; its result
     * comes back through onActivityResult, where search_cancel can close this screen too.
     */
    private void openAttachmentSearch() {
        AbsAttachmentManagementActivity.launchForResult(this, this.account, this.folderName, true, this.query);
        if (Build.VERSION.SDK_INT >= 5)
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void initSearchBar() {
        this.backIcon = (ImageView) findViewById(IdRes.Rj);
        this.backButtonContainer = findViewById(IdRes.Qj);
        this.backButton = (TextView) findViewById(IdRes.Sj);
        this.backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View param1View) {
                PolymerizationSearchListActivity.this.onBackPressed();
            }
        });
        // The back container is hidden while the icon and the button stay visible; the button
        // routes to onBackPressed so it gets the same fade as the hardware back key.
        this.backButtonContainer.setVisibility(View.GONE);
        this.backIcon.setVisibility(View.VISIBLE);
        this.backButton.setVisibility(View.VISIBLE);
        this.searchBar = findViewById(IdRes.bh);
        this.searchBar.setVisibility(View.VISIBLE);
        this.clearSearchButton = (LinearLayout) findViewById(IdRes.ah);
        this.clearSearchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View param1View) {
                // Clearing the text fires the watcher, which hides the clear button, shows
                // searchHint and schedules a search that leaves every group without rows; the
                // history tags are redrawn 50 ms later.
                PolymerizationSearchListActivity.this.searchInput.setText("");
                //搜索历史刷新，
                uiHandler.postDelayed(new Runnable() {
                    public void run() {
                        if (historyAdapter != null) {
                            historyAdapter.notifyDataChanged();
                        }
                    }
                }, 50);
            }
        });
        this.searchInput = (EditText) findViewById(IdRes.ch);
        // query is still empty during onCreate, so this branch only matters if it was set earlier;
        // setText here runs before the watcher is attached and therefore does not schedule a
        // search by itself.
        if (!TextUtils.isEmpty(this.query)) {
            this.searchInput.setText(this.query);
            this.searchInput.setSelection(this.query.length());
            this.clearSearchButton.setVisibility(View.VISIBLE);
        }
        this.searchInput.addTextChangedListener(this.searchWatcher);
        // Action 3 is EditorInfo.IME_ACTION_SEARCH; it only hides the keyboard, since typing
        // already triggers searches, and returning false lets the editor carry on with its default
        // handling.
        this.searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int action, KeyEvent keyEvent) {
                if (action == 3)
                    CommonUtils.hideSoftInput(PolymerizationSearchListActivity.this.context, PolymerizationSearchListActivity.this.searchInput);
                return false;
            }
        });
        // Shows the keyboard after 500 ms so the request comes once the freshly created layout is
        // on screen.
        this.searchInput.postDelayed(new Runnable() {
            public void run() {
                CommonUtils.showSoftInput2(PolymerizationSearchListActivity.this.context, PolymerizationSearchListActivity.this.searchInput);
            }
        }, 500);
    }

    /**
     * Runs for every change to the input: afterTextChanged switches the clear button and
     * searchHint between the empty and non-empty states, and onTextChanged schedules a search, so
     * each keystroke restarts the 250 ms delay.
     */
    protected TextWatcher searchWatcher = new TextWatcher() {
        public void afterTextChanged(Editable editable) {
            if (!TextUtils.isEmpty(editable.toString())) {
                PolymerizationSearchListActivity.this.clearSearchButton.setVisibility(View.VISIBLE);
                PolymerizationSearchListActivity.this.searchHint.setVisibility(View.GONE);
            } else {
                PolymerizationSearchListActivity.this.clearSearchButton.setVisibility(View.GONE);
                PolymerizationSearchListActivity.this.searchHint.setVisibility(View.VISIBLE);
            }
        }

        public void beforeTextChanged(CharSequence param1CharSequence, int param1Int1, int param1Int2, int param1Int3) {
        }

        public void onTextChanged(CharSequence param1CharSequence, int param1Int1, int param1Int2, int param1Int3) {
            PolymerizationSearchListActivity.this.scheduleSearch();
        }
    };

    /**
     * Sets up the two tag areas: smart labels stored for the opened account's email and the saved
     * search history. A label tap opens the message search screen filtered by that label with the
     * current query; a history tap only fills the input, which then schedules a search through the
     * watcher. Both adapters are notified again after 50 ms.
     */
    private void initTagViews() {
        this.searchHint = findViewById(IdRes.Tj);

        // 智能标签
        this.smartLabelContainer = findViewById(IdRes.cl);
        this.smartLabelTags = (TagFlowLayout) findViewById(IdRes.bl);
        // A null or empty label list hides the whole label block and leaves smartLabelAdapter
        // null, which the delayed refresh below checks before use.
        this.smartLabels = SmartLabelRefresher.getSmartLabels(this.account.getEmail());
        if (this.smartLabels != null && this.smartLabels.size() != 0) {
            this.smartLabelContainer.setVisibility(View.VISIBLE);
            this.smartLabelAdapter = new SmartLabelTagAdapter(this.smartLabels);
            this.smartLabelTags.setAdapter(this.smartLabelAdapter);
            this.smartLabelTags.setOnTagClickListener(new TagFlowLayout.OnTagClickListener() {
                public boolean onTagClick(View param1View, int param1Int, TagFlowLayout param1TagFlowLayout) {
                    AppStatistic.trackEvent(context, "Smarttagsearch");
                    // The position indexes smartLabels directly, so the adapter must be built over
                    // this same list; the label id is turned into text by appending an empty
                    // string.
                    PolymerizationSearchListActivity.this.openMessageSearch(PolymerizationSearchListActivity.this.query, false, PolymerizationSearchListActivity.this.smartLabels.get(param1Int).id + "", PolymerizationSearchListActivity.this.smartLabels.get(param1Int).name);
                    return true;
                }
            });
        } else {
            this.smartLabelContainer.setVisibility(View.GONE);
        }

        // 搜索历史
        this.historyContainer = findViewById(IdRes.Wj);
        this.historyTags = (TagFlowLayout) findViewById(IdRes.Uj);
        this.clearHistoryButton = findViewById(IdRes.Vj);

        // The history list may be null or empty; either case hides the block, but the adapter and
        // tap handler below are still installed so refreshHistory and later saves can show it.
        this.historyList = SearchHistoryStore.loadSearchHistory();
        if (this.historyList == null || this.historyList.size() == 0) {
            this.historyContainer.setVisibility(View.GONE);
        } else {
            this.historyContainer.setVisibility(View.VISIBLE);
        }

        this.historyAdapter = new HistoryTagAdapter(this.historyList);
        this.historyTags.setAdapter(this.historyAdapter);
        this.historyTags.setOnTagClickListener(new TagFlowLayout.OnTagClickListener() {
            public boolean onTagClick(View param1View, int param1Int, TagFlowLayout param1TagFlowLayout) {
                AppStatistic.trackEvent(context, "searchhistory");
                // Reads historyList at tap time, so it follows whichever list saveSearchHistory or
                // the clear action assigned last; an empty entry is ignored and a non-empty one
                // becomes the new input text, with the cursor put at its end.
                String str = PolymerizationSearchListActivity.this.historyList.get(param1Int);
                if (!TextUtils.isEmpty(str)) {
                    PolymerizationSearchListActivity.this.searchInput.setText(str);
                    PolymerizationSearchListActivity.this.searchInput.setSelection(str.length());
                }
                return true;
            }
        });
        this.clearHistoryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View param1View) {
                PolymerizationSearchListActivity.this.confirmClearHistory();
            }
        });
        // A fresh Handler on the current looper posts one refresh of both tag adapters 50 ms after
        // setup; each adapter is null-checked because the label adapter may never have been
        // created.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // 更新全部ui
                if (historyAdapter != null) {
                    historyAdapter.notifyDataChanged();
                }
                if (smartLabelAdapter != null) {
                    smartLabelAdapter.notifyDataChanged();
                }
            }
        }, 50);
    }

    /**
     * Wires the result list: group headers cannot collapse, child taps open the matching item, a
     * touch scroll hides the keyboard, and all four groups are expanded once at the end.
     */
    private void initResultList() {
        this.resultList = (ExpandableListView) findViewById(IdRes.zi);
        this.resultAdapter = new SearchResultAdapter();
        this.resultList.setAdapter(this.resultAdapter);
        this.resultList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            public boolean onGroupClick(ExpandableListView param1ExpandableListView, View param1View, int param1Int, long param1Long) {
                //防止点击group收起
                return true;
            }
        });
        // Group positions follow the adapter's fixed order, messages, attachments, contacts,
        // service accounts; getChild returns null for a position past the group's list, and every
        // handler here returns early on null.
        this.resultList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            public boolean onChildClick(ExpandableListView param1ExpandableListView, View param1View, int param1Int1, int param1Int2, long param1Long) {
                if (param1Int1 == 0) {
                    if (param1Int2 != PolymerizationSearchListActivity.this.resultAdapter.getChildrenCount(param1Int1)) {
                        MessageSummary summary = (MessageSummary) PolymerizationSearchListActivity.this.resultAdapter.getChild(param1Int1, param1Int2);
                        PolymerizationSearchListActivity.this.onMessageClick(summary);
                    }
                } else if (param1Int1 == 1) {
                    if (param1Int2 != PolymerizationSearchListActivity.this.resultAdapter.getChildrenCount(param1Int1)) {
                        AttachmentInfo attachmentInfo = (AttachmentInfo) PolymerizationSearchListActivity.this.resultAdapter.getChild(param1Int1, param1Int2);
                        PolymerizationSearchListActivity.this.onAttachmentClick(attachmentInfo);
                    }
                } else if (param1Int1 == 2) {
                    if (param1Int2 != PolymerizationSearchListActivity.this.resultAdapter.getChildrenCount(param1Int1)) {
                        ContactItem contactItem = (ContactItem) PolymerizationSearchListActivity.this.resultAdapter.getChild(param1Int1, param1Int2);
                        PolymerizationSearchListActivity.this.openContact(contactItem);
                    }
                } else if (param1Int1 == 3) {
                    if (param1Int2 != PolymerizationSearchListActivity.this.resultAdapter.getChildrenCount(param1Int1)) {
                        BusinessVoListFragment.BusinessVoItem item = (BusinessVoListFragment.BusinessVoItem) PolymerizationSearchListActivity.this.resultAdapter.getChild(param1Int1, param1Int2);
                        if (item != null) {
                            BusinessCardListActivty.launch(PolymerizationSearchListActivity.this, PolymerizationSearchListActivity.this.account.getUuid(), item.id);
                        }
                    }
                }
                // Returning false leaves the tap unconsumed, so the list's own click handling
                // still runs after the item has been opened.
                return false;
            }
        });
        this.resultList.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScroll(AbsListView param1AbsListView, int param1Int1, int param1Int2, int param1Int3) {
            }

            public void onScrollStateChanged(AbsListView param1AbsListView, int param1Int) {
                // Only the start of a finger-driven scroll hides the keyboard; flings and idle
                // states leave it as it is.
                if (param1Int == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    CommonUtils.hideSoftInput(context, searchInput);
                }
            }
        });

        // Expanded here and never collapsed, since group clicks are consumed above; the adapter
        // must already report four groups for these calls.
        this.resultList.expandGroup(0);
        this.resultList.expandGroup(1);
        this.resultList.expandGroup(2);
        this.resultList.expandGroup(3);

    }

    /**
     * 搜索附件
     */
    private void searchAttachments() {
        // Runs on the search thread. Scans only the inbox of the opened account, skips deleted
        // messages and messages with no attachments, and lets collectAttachments add every
        // matching attachment of each remaining message; any exception ends the scan, but what was
        // collected is still sorted newest first and posted.
        List<AttachmentInfo> list = new ArrayList<>();

        try {
            MailMessageFetcher fetcher = MailMessageFetcher.create();
            // -----搜索所有本地文件夹------
            List<? extends com.fsck.k9.mail.Folder> folders = this.account.getLocalStore().getPersonalNamespaces(false);
            HashSet<String> folderList = new HashSet<>();
            for (com.fsck.k9.mail.Folder f : folders) {
                folderList.add(f.getName());
            }

            for (String folderName : folderList) {
                if (folderName.equals(this.account.getInboxFolderName())) { // 只查找收件箱的邮件
                    List<Message> newMessageList = fetcher.collectFolderMessages(this.account, folderName);

                    List<MessageReference> refList = new ArrayList(newMessageList.size());
                    for (Message message : newMessageList) {
                        if (!message.isSet(Flag.DELETED)) {
                            // getAttachmentCount comes from the stored message, so messages
                            // without attachments are skipped before their full content is
                            // fetched.
                            if (((LocalStore.LocalMessage) message).getAttachmentCount() == 0) {
                                continue;
                            }else{
                                refList.add(message.makeMessageReference());
                                // The message is fetched again by uid to get its full part tree,
                                // which collectAttachments walks from depth 0 with the same
                                // message as the source of folder, dates and subject.
                                Message localMessage = fetcher.fetchMessage(this.account, folderName, message.getUid());
                                collectAttachments(localMessage,0,localMessage,this.account,list);
                            }

                        }
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // AttachmentComparator sorts by date, newest first; records without a sent date carry the
        // time of the scan and so come first.
        Collections.sort(list, new AttachmentComparator());
        this.resultUpdater.showAttachments(list);
    }

    /**
     * 搜索服务号
     */
    private void searchBusinessList() {
        // Runs on the search thread. Returns without posting when there is no current account or
        // the search yields null, so the service rows from the previous query stay in the adapter
        // in those cases.
        if (this.currentAccount == null) {
            return;
        }

        // The service-account search takes the current account's email and the query; each result
        // is turned into a BusinessVoItem below.
        List<BusinessListInfo.BusinessVo> businessVos = this.businessManager.searchBusinessVos(this.currentAccount.getEmail(), this.query);

        if (businessVos == null) {
            return;
        }
        List<BusinessVoListFragment.BusinessVoItem> items = new ArrayList<>();

        for (BusinessListInfo.BusinessVo businessVo : businessVos) {
            BusinessVoListFragment.BusinessVoItem businessVoItem = new BusinessVoListFragment.BusinessVoItem();
            businessVoItem.id = businessVo.id;
            businessVoItem.title = businessVo.text;
            // The first address of the entry's email table becomes the avatar key; an entry
            // without addresses gets an empty string.
            if (businessVo.businessEmailTableList != null && businessVo.businessEmailTableList.size() > 0) {
                businessVoItem.email = businessVo.businessEmailTableList.get(0).email;
            } else {
                businessVoItem.email = "";
            }
            businessVoItem.order = businessVo.order;
            // An order other than -1 marks a recommended entry: its subject is the recommend text,
            // it has no summary or count, and its date is now, which sorts it ahead of entries
            // dated earlier.
            if (businessVoItem.order != -1) {
                businessVoItem.isRecommend = true;
                businessVoItem.subject = businessVo.recommend;
                businessVoItem.summary = "";
                businessVoItem.date = new Date();
                businessVoItem.mailCount = 0;
            } else {
                businessVoItem.isRecommend = false;
                // Non-recommended entries need a mail header for subject, abstract, send time and
                // count; entries without one are left out of the results entirely.
                if (businessVo.simpleMailHeader != null) {
                    businessVoItem.subject = businessVo.simpleMailHeader.subject;
                    businessVoItem.summary = businessVo.simpleMailHeader.mailAbstract;
                    // sendDate is taken as milliseconds since the epoch for the Date shown and
                    // used for sorting.
                    businessVoItem.date = new Date(businessVo.simpleMailHeader.sendDate);
                    businessVoItem.mailCount = businessVo.mailCount;
                } else {
                    continue;
                }
            }
            items.add(businessVoItem);
        }

        // BusinessComparator sorts by date, newest first, before the list replaces the adapter's
        // service rows.
        Collections.sort(items, new BusinessComparator());
        this.resultUpdater.showBusinessResults(items);
    }

    /**
     * 搜索联系人
     */
    private void searchContacts() {
        // Runs on the search thread and returns without posting when there is no current account,
        // leaving the previous contact rows in place.
        if (this.currentAccount == null) {
            return;
        }

        // Created on the first contact search and reused afterwards, always for the account
        // current at that moment.
        if (this.contactManager == null) {
            this.contactManager = new ContactManager(this.context, this.currentAccount);
        }

        List<ContactItem> contacts = new ArrayList<>();

        try {
            // The contact manager does the matching; each returned summary is checked for a
            // primary email before it becomes a row.
            List<ContactSummary> summaries = this.contactManager.searchSummaries(-1L, this.query);

            if (summaries != null && !summaries.isEmpty()) {
                for (ContactSummary summary : summaries) {
                    String nameForPinyin = summary.getLinkManNameForPinyin();
                    // Contacts without a primary email are dropped, since the row shows and
                    // highlights that address and uses it as the avatar key.
                    if (TextUtils.isEmpty(summary.getPrimaryEmail())) {
                        continue;
                    }

                    ContactItem item = new ContactItem();
                    item.setDisplayName("");
                    item.setSummary(summary);
                    // letterNamed comes from the pinyin form of the name; ContactComparator puts
                    // such contacts ahead of the rest.
                    if (AbsMailContactActivity.startsWithLetter(nameForPinyin)) {
                        item.setLetterNamed(true);
                    } else {
                        item.setLetterNamed(false);
                    }

                    item.setSortKey(nameForPinyin);

                    contacts.add(item);
                }
            }

        } catch (IOException e) {
            // An IOException leaves the list with whatever was added before it; that partial list
            // is still sorted and posted.
            e.printStackTrace();
        }

        Collections.sort(contacts, new ContactComparator());
        this.resultUpdater.showContacts(contacts);

    }

    /**
     * 清空搜索历史
     */
    private void confirmClearHistory() {

        // Asks before clearing. On confirm the dialog is dismissed, the stored history and the
        // in-memory list are cleared, and refreshHistory hides the empty block; the cancel
        // callback does nothing here.
        String negStr = this.getResources().getString(StringRes.R1);
        DialogUtils.showConfirmDialog(this.context, "", "确定清空搜索记录吗？", "清空", negStr, new DialogUtils.ConfirmCallback() {
            public void cancelClicked(TextView param1TextView) {
            }

            public void yesClicked(TextView param1TextView, Dialog param1Dialog) {
                param1Dialog.dismiss();
                SearchHistoryStore.clearSearchHistory();
                PolymerizationSearchListActivity.this.historyList.clear();
                PolymerizationSearchListActivity.this.refreshHistory();
            }
        });
    }

    /**
     * 延迟执行搜索
     */
    private void scheduleSearch() {
        // Debounces searches: a runnable still waiting is flagged cancelled and removed from the
        // handler, then a fresh one is posted 250 ms out. Example: typing "abc" with keys 100 ms
        // apart leaves only the runnable posted after "c", so one search runs for "abc" about 250
        // ms after the last key.
        if (this.searchRunnable != null) {
            this.searchRunnable.cancel();
            this.mainHandler.removeCallbacks(this.searchRunnable);
            this.searchRunnable = null;
        }

        this.searchRunnable = new SearchRunnable();
        this.mainHandler.postDelayed(this.searchRunnable, 250L);
    }

    /**
     * Shows or hides the history block by list size, then rebuilds the adapter over the current
     * list instead of notifying the old one, because saveSearchHistory may have replaced
     * historyList with a new list object.
     */
    private void refreshHistory() {
        if (this.historyList == null || this.historyList.size() == 0) {
            this.historyContainer.setVisibility(View.GONE);
        } else {
            this.historyContainer.setVisibility(View.VISIBLE);
        }
        this.historyAdapter = new HistoryTagAdapter(this.historyList);
        this.historyTags.setAdapter(this.historyAdapter);
    }

    /**
     * Opens a stored attachment or hands one without a body to the save screen. Both paths first
     * request external-storage write permission; on the downloaded path a denial does nothing.
     */
    public void onAttachmentClick(final AttachmentInfo info) {
        if (info == null) {
            return;
        }

        if (info.downloaded) {// 已下载
            requestPermissionsWithCallback(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 0,

                    new PermissionResultHandler() {

                        @Override
                        public void onFail() {
                        }

                        @Override
                        public void onPass() {
                            AppStatistic.trackEvent(context, "OpenAtta");
                            // cacheAttachmentFile copies the body into the attachment directory on
                            // first use and returns null on any failure, which leads to the
                            // failure toast below.
                            File file = cacheAttachmentFile(info);
                            if (file != null && file.exists()) {
                                String mimeType = MimeUtility.getMimeTypeByExtension(file.getName());

                                try {

                                    Uri uri;
                                    // From API 24 a file Uri cannot be handed to another app, so a
                                    // FileProvider content Uri is built under the app's authority
                                    // and read access is granted on the intent; older releases
                                    // pass the file Uri directly.
                                    if(Build.VERSION.SDK_INT >= 24){
                                        uri = FileProvider.getUriForFile(context, "com.cyrovio.mail189.fileprovider", file);
                                    }else{
                                        uri = Uri.fromFile(file);
                                    }

                                    Intent intent = new Intent("android.intent.action.VIEW");
                                    intent.setDataAndType(uri, mimeType);
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    startActivity(intent);
                                } catch (Exception e) {
                                    // Any failure to start a viewer, including no app for the
                                    // type, is logged and shown as a toast built from the M9
                                    // string with the MIME type.
                                    String err = PolymerizationSearchListActivity.this.context.getString(StringRes.M9, new Object[]{mimeType});
                                    Log.e("k9", "Could not display attachment of type " + mimeType, e);
                                    CommonUtils.showLongToast(PolymerizationSearchListActivity.this.context, err);
                                }
                            } else // 打开失败
                            {
                                CommonUtils.showLongToast(PolymerizationSearchListActivity.this.context, "打开文件失败");
                            }
                        }
                    });

        } else {
            requestPermissionsWithCallback(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 0,

                    new PermissionResultHandler() {

                        @Override
                        public void onPass() {
                            // Maps the search record back into SingleMessageView's shape: uid from
                            // localPath, part key from uri, attachment key from displayPath and
                            // folder from cacheKey, the same pairs fillAttachmentInfo filled; the
                            // save screen is started for the opened account.
                            SingleMessageView.AttachmentInfo data = new SingleMessageView.AttachmentInfo();
                            data.index = info.category;
                            data.uid = info.localPath;
                            data.partKey = info.uri;
                            data.attachmentId = info.attachmentId;
                            data.attachmentKey = info.displayPath;
                            data.name = info.fileName;
                            String mimeType = MimeUtility.getMimeTypeByExtension(data.name);
                            // The type derived from the file extension wins; the stored type is
                            // used only when the extension yields nothing.
                            data.mimeType = TextUtils.isEmpty(mimeType) ? info.mimeType : mimeType;
                            data.size = info.fileSize;
                            data.downloaded = info.downloaded;
                            data.attachmentSource = info.attachmentSource;
                            data.downloaded = info.downloaded;
                            data.localPath = null;
                            data.folderName = info.cacheKey;
                            data.isLink = false;
                            data.linkUrl = "";
                            data.account = PolymerizationSearchListActivity.this.account;
                            AttachmentSaveActivity.startAttachmentActivity(PolymerizationSearchListActivity.this, PolymerizationSearchListActivity.this.account.getUuid(), data, false, 3);
                        }
                    });

        }

    }

    /**
     * Launches the screen with the account uuid, folder name and all-accounts flag under the extra
     * keys that readIntent reads back.
     */
    public static void start(Context context, String account, String folderName, boolean allAccounts) {
        Intent intent = new Intent(context, PolymerizationSearchListActivity.class);
        intent.putExtra("extra_account", account);
        intent.putExtra("extra_folder", folderName);
        intent.putExtra("extra_is_all_account", allAccounts);
        context.startActivity(intent);
    }

    /**
     * Reads the launch extras and resolves accounts. accountNames receives uuids, not display
     * names, in the same order as accounts; currentAccount falls back to the app's current account
     * when the opened one is not accepted by AccountUtils.is189Account.
     */
    private void readIntent(Intent intent) {
        String accountUuid = intent.getStringExtra("extra_account");
        this.account = Preferences.getPreferences(this.context).getAccount(accountUuid);
        this.folderName = intent.getStringExtra("extra_folder");
        this.allAccounts = intent.getBooleanExtra("extra_is_all_account", false);
        this.accounts = Preferences.getPreferences(this.context).getAccounts();
        if (this.accounts != null) {
            this.accountNames = new String[this.accounts.length];
            for (int i = 0; i < this.accounts.length; i++) {
                this.accountNames[i] = this.accounts[i].getUuid();
            }
        }

        if (AccountUtils.is189Account(this.account)) {
            this.currentAccount = this.account;
        } else {
            this.currentAccount = AccountUtils.getCurrentAccount(this.context);
        }
    }

    /**
     * Opens the full message search screen for the query and the optional label id and name, with
     * this screen's account, folder and all-accounts choice, then swaps in a fade.
     */
    private void openMessageSearch(String queryString, boolean searchOnline, String tagId, String tagName) {
        MessageSearchListActivity.start(this, this.account.getUuid(), this.folderName, this.allAccounts, queryString, true, tagId, tagName);
        if (Build.VERSION.SDK_INT >= 5)
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void onMessageClick(MessageSummary messageSummary) {
        if (messageSummary == null) {
            return;
        }
        // Picks how to open a hit: the aggregated view when the enterprise switch is on, a single
        // account is searched and the summary is flagged forwarded; the draft editor when the
        // message sits in the opened account's drafts folder; otherwise the message viewer with a
        // one-item reference list.
        if (Mail189App.enterpriseSwitchEnabled && !this.allAccounts && messageSummary.forwarded) {
            openPolymerization(messageSummary);
        } else if (account.getDraftsFolderName().equals(messageSummary.folderName)) {
            MessageCompose.startEditDraft(context, account, messageSummary.toMessageReference());
        } else {
            MessageReference messageRef = messageSummary.toMessageReference();
            final ArrayList<MessageReference> refs = new ArrayList<>();
            refs.add(messageRef);
            Intent extras = new Intent();
            MessageView.start(this.context, messageRef, refs, extras);
        }
        // Marks the summary read in memory so the unread marker is gone the next time the row is
        // drawn; this method does not write the flag anywhere else.
        messageSummary.read = true;
    }

    /**
     * Opens contact details by the summary's link-man id under currentAccount, the same account
     * the contact search used.
     */
    private void openContact(ContactItem contactItem) {
        if (contactItem == null) {
            return;
        }
        Long contactId = contactItem.getSummary().getLinkManID();
        MailContactDetailActivity.startWithAccount(context, this.currentAccount.getUuid(), contactId);
    }

    /**
     * Copies an attachment body out of the local store into the default attachment directory under
     * its file name and returns that file. A file already present with that name is reused without
     * copying. Any exception deletes the file being written and returns null; both streams are
     * closed quietly either way.
     */
    public File cacheAttachmentFile(AttachmentInfo info) {
        InputStream input = null;
        FileOutputStream output = null;
        File file = null;
        try {
            // info.cacheKey and info.localPath hold the folder name and message uid, as filled by
            // fillAttachmentInfo; the part is then found by attachment id inside the fetched
            // message.
            Part attachmentPart = findAttachmentPart(MailMessageFetcher.create().fetchMessage(this.account, info.cacheKey, info.localPath), info.attachmentId, this.account);
            Uri contentUri = ((LocalStore.LocalAttachmentBody) attachmentPart.getBody()).getContentUri();
            String attachmentDir = K9.getAttachmentDefaultPath();
            // The "." child is made canonical so the prefix check below compares resolved paths;
            // the appended separator keeps a sibling such as "attach2" from passing as inside
            // "attach".
            File baseDir = new File(CommonUtils.getOrCreateDir(attachmentDir), ".").getCanonicalFile();
            File target = new File(baseDir, info.fileName);
            // A name that resolves outside the directory returns null. Example: "../x.pdf"
            // canonicalises to the parent directory, whose path does not start with the base path
            // plus a separator.
            if (!target.getCanonicalPath().startsWith(baseDir.getPath() + File.separator)) {
                return null;
            }
            file = target;
            if (!file.exists()) {
                output = new FileOutputStream(file);
                input = this.context.getContentResolver().openInputStream(contentUri);
                IOUtils.copy(input, output);
            }
        } catch (Exception e) {
            // 复制失败时删除不完整的文件
            if (file != null) {
                // Clearing file makes the method return null after a failed copy, so callers treat
                // it as not available.
                file.delete();
                file = null;
            }
        } finally {
            IOUtils.closeQuietly(output);
            IOUtils.closeQuietly(input);
        }
        return file;
    }

    /**
     * Searches the part tree depth-first and returns the first stored attachment part whose id
     * equals attachmentId, or null when no part matches.
     */
    public Part findAttachmentPart(Part part, long attachmentId, Account account) {
        if (part.getBody() instanceof Multipart) {
            Multipart multipart = (Multipart) part.getBody();
            for (int i = 0; i < multipart.getCount(); i++) {
                Part found = findAttachmentPart(multipart.getBodyPart(i), attachmentId, account);
                if (found != null) {
                    return found;
                }
            }
        } else if (part instanceof LocalStore.LocalAttachmentBodyPart
                && attachmentId == ((LocalStore.LocalAttachmentBodyPart) part).getAttachmentId()) {
            return part;
        }
        return null;
    }

    /**
     * Merges one batch of search hits into the message group. Deleted messages remove their
     * existing row; unknown ones get a new summary built with their own folder's account; known
     * ones lose the pending mark set in onPreExecute, so removeMarkedItems keeps them, and are
     * reloaded. Removals are posted before additions.
     */
    private void handleLocalMessages(Account account, String folder, List<Message> messages) {
        // Works on a copy of the batch, so the loop does not depend on the caller's list staying
        // unchanged.
        List<Message> messageList = new ArrayList<>(messages);
        List<MessageSummary> addedMessages = new ArrayList<>();
        List<MessageSummary> removedMessages = new ArrayList<>();
        for (Message message : messageList) {
            MessageSummary summary = this.resultAdapter.findItem(message);
            if (message.isSet(Flag.DELETED)) {
                if (summary != null) {
                    removedMessages.add(summary);
                }
                continue;
            }
            Folder messageFolder = message.getFolder();
            Account messageAccount = messageFolder.getAccount();
            // A message with no row yet gets a fresh summary loaded with the account of its own
            // folder, which matters when several accounts are searched.
            if (summary == null) {
                MessageSummary newSummary = new MessageSummary();
                this.contentHelper.loadMessageInfo(newSummary, message, new MessageFolderContext(this.context, messageFolder, messageAccount), messageAccount);
                addedMessages.add(newSummary);
                continue;
            }
            // Clearing the mark keeps this row through removeMarkedItems; it is then reloaded with
            // the callback's account.
            summary.encrypted = false;
            this.contentHelper.loadMessageInfo(summary, message, new MessageFolderContext(this.context, messageFolder, account), account);
        }
        if (removedMessages.size() > 0) {
            this.resultUpdater.removeMessages(removedMessages);
        }
        // Posted even when empty; addMessages re-sorts the list newest first and redraws in either
        // case.
        this.resultUpdater.addMessages(addedMessages);
    }

    /**
     * The image view's tag, set by the caller to an email address, is the cache and request key. A
     * cached bitmap is scaled to 80 dp via dip2px; a cache entry without a bitmap gets the default
     * avatar and no request; no cache entry gets the default avatar plus a load request; with no
     * loader only the default is set.
     */
    private void loadContactImage(ImageView imageView, Address address) {
        String tag = (String) imageView.getTag();
        if (this.avatarLoader != null) {
            AvatarUtils.CachedAvatar cachedAvatar = AvatarUtils.getCachedAvatar(this.context, tag);
            if (cachedAvatar != null) {
                Bitmap bitmap = cachedAvatar.bitmap;
                if (bitmap != null) {
                    imageView.setImageBitmap(AvatarUtils.scaleAvatar(bitmap, CommonUtils.dip2px(this.context, 80.0F)));
                } else {
                    AvatarUtils.setDefaultAvatar(this.context, this.account, imageView, address);
                }
            } else {
                AvatarUtils.setDefaultAvatar(this.context, this.account, imageView, address);
                this.avatarLoader.requestAvatar(tag);
            }
        } else {
            AvatarUtils.setDefaultAvatar(this.context, this.account, imageView, address);
        }
    }

    /**
     * Looks through the list's current child views for any view tagged with avatarKey and sets the
     * bitmap, scaled to 80 dp, on each match; rows not currently attached are not touched.
     */
    private void applyAvatar(Bitmap bitmap, String avatarKey) {
        for (int i = 0; i < this.resultList.getChildCount(); i++) {
            View child = this.resultList.getChildAt(i);
            if (child != null) {
                View view = child.findViewWithTag(avatarKey);
                if (view != null && view instanceof ImageView) {
                    bitmap = AvatarUtils.scaleAvatar(bitmap, CommonUtils.dip2px(this.context, 80.0F));
                    ((ImageView) view).setImageBitmap(bitmap);
                }
            }
        }
    }

    /**
     * Walks a message's MIME tree and appends an AttachmentInfo for each stored attachment part
     * whose file name contains the query, ignoring case, unless the message is in the account's
     * trash folder. Example: query "Rep" keeps "Q3-report.PDF" because both sides are lowercased
     * before the check. The method is synchronized on the activity.
     */
    public synchronized void collectAttachments(Part part, int depth, Message message, Account account,
            List<AttachmentInfo> list) throws MessagingException {
        if (part.getBody() instanceof Multipart) {
            Multipart multipart = (Multipart) part.getBody();
            for (int i = 0; i < multipart.getCount(); i++) {
                collectAttachments(multipart.getBodyPart(i), depth + 1, message, account, list);
            }
        } else if (part instanceof LocalStore.LocalAttachmentBodyPart) {
            MimeUtility.unfoldAndDecode(part.getDisposition());
            // The name comes from the content type's name parameter when present, otherwise from
            // the disposition's filename parameter, each MIME-decoded.
            String contentTypeName = MimeUtility.decode(MimeUtility.getHeaderParameter(MimeUtility.unfold(part.getContentType()),
                    "name"));
            String disposition = MimeUtility.unfold(part.getDisposition());
            String fileName = contentTypeName == null ? MimeUtility.decode(MimeUtility.getHeaderParameter(disposition, "filename")) : contentTypeName;
            // The disposition must carry a size parameter in decimal integer form; any other value
            // throws, and searchAttachments' catch then ends the scan.
            long size = Integer.parseInt(MimeUtility.getHeaderParameter(disposition, "size"));
            // The viewing type is derived from the part's MIME type and the file name and is
            // stored on the record for the viewer.
            String mimeType = MimeUtility.getMimeTypeForViewing(part.getMimeType(), fileName);
            String messageFolderName = message.getFolder().getName();
            Date sentDate = message.getSentDate();
            long internalTime = message.getInternalDate().getTime();
            // Records with an empty name are skipped as well, so every stored attachment has a
            // name to highlight and to use as the cached file's name.
            if (!messageFolderName.equals(account.getTrashFolderName()) && !TextUtils.isEmpty(fileName) && fileName.toLowerCase().contains(this.query.toLowerCase())) {
                AttachmentInfo info = new AttachmentInfo();
                fillAttachmentInfo(info, messageFolderName, message, sentDate, internalTime, part, fileName, mimeType, size);
                list.add(info);
            }
        }
    }

    /**
     * Copies message and part data into an attachment record. Several fields hold other data than
     * their names suggest: cacheKey is the folder name, localPath the message uid, uri the part
     * key from MessageController and displayPath their join.
     */
    public void fillAttachmentInfo(AttachmentInfo info, String messageFolderName, Message message, Date sentDate, long internalTime, Part part,
            String fileName, String mimeType, long size) {
        info.cacheKey = messageFolderName;
        info.localPath = message.getUid();
        info.subject = message.getSubject();
        info.preview = ((LocalStore.LocalMessage) message).getPreview();
        info.fileName = fileName;
        // Without a sent date the display date is empty and date becomes now, which sorts the
        // record first in the newest-first order.
        if (sentDate != null) {
            info.displayDate = Base64Util.formatDate(sentDate);
            info.date = sentDate;
        } else {
            info.displayDate = "";
            info.date = new Date();
        }
        info.receivedTime = internalTime;
        try {
            info.messageId = message.getMessageId();
        } catch (MessagingException e) {
            e.printStackTrace();
        }
        info.senderName = Address.toFriendly(message.getFrom(), null).toString();
        info.mimeType = mimeType;
        info.fileSize = size;
        info.checked = false;
        info.checked = false;
        // downloaded is true whenever the part has a body object; onAttachmentClick uses it to
        // choose between opening and the save screen.
        info.downloaded = part.getBody() != null;
        info.attachmentId = ((LocalStore.LocalAttachmentBodyPart) part).getAttachmentId();
        info.uri = this.messageController.getPartKey(part);
        // displayPath joins uid and part key; onAttachmentClick passes it on as the attachment
        // key.
        info.displayPath = buildAttachmentKey(info.localPath, info.uri);
    }

    /**
     * Joins uid and part key with an underscore; example: uid "105" and part key "2" give "105_2".
     */
    protected String buildAttachmentKey(String uid, String partKey) {
        return uid + "_" + partKey;
    }

    /**
     * Views of a group header, kept in the header view's tag so a reused header skips the lookups.
     */
    class GroupViewHolder {
        View topLine;
        View bottomLine;
        ImageView icon;
        TextView title;
    }

    /**
     * Holds the four result lists behind a fixed group order: 0 messages, 1 attachments, 2
     * contacts, 3 service accounts; child clicks, getChildView and ResultUpdater all rely on these
     * indices. The lists are changed only inside runnables handed to runIfActive, and child rows
     * are inflated fresh on every call instead of reusing convertView.
     */
    class SearchResultAdapter extends BaseExpandableListAdapter {
        private List<String> groupTitles = new ArrayList<>();
        private List<MessageSummary> messages = new ArrayList<>();
        private List<AttachmentInfo> attachments = new ArrayList<>();
        private List<ContactItem> contacts = new ArrayList<>();
        private List<BusinessVoListFragment.BusinessVoItem> businessItems = new ArrayList<>();

        /**
         * Titles are added in group order, so getGroup returns them by the same indices.
         */
        public SearchResultAdapter() {
            this.groupTitles.add("邮件");
            this.groupTitles.add("附件");
            this.groupTitles.add("联系人");
            this.groupTitles.add("服务号");
        }

        /**
         * Any out-of-range position, such as the footer row of an empty group, is caught and turns
         * into null instead of an exception.
         */
        public Object getChild(int groupPosition, int childPosition) {
            try {
                if (groupPosition == 0){
                    return this.messages.get(childPosition);
                }
                else if (groupPosition == 1){
                    return this.attachments.get(childPosition);
                }
                else if (groupPosition == 2) {
                    return this.contacts.get(childPosition);
                }
                else if (groupPosition == 3) {
                    return this.businessItems.get(childPosition);
                }
            } catch (Exception e) {
            }

            return null;
        }

        /**
         * Ids are just positions; hasStableIds returns false to match.
         */
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        /**
         * Dispatches by group index to the row builder of that kind; any other group gets null.
         */
        @Override
        public View getChildView(int param1Int1, int param1Int2, boolean param1Boolean, View param1View, ViewGroup param1ViewGroup) {
            if (param1Int1 == 0) {
                return getMessageView(param1Int1, param1Int2, param1Boolean, param1View, param1ViewGroup);
            } else if (param1Int1 == 1) {
                return getAttachmentView(param1Int1, param1Int2, param1Boolean, param1View, param1ViewGroup);
            } else if (param1Int1 == 2) {
                return getContactView(param1Int1, param1Int2, param1Boolean, param1View, param1ViewGroup);
            } else if (param1Int1 == 3) {
                return getServiceNumberView(param1Int1, param1Int2, param1Boolean, param1View, param1ViewGroup);
            } else {
                return null;
            }
        }

        /**
         * Counts include footer rows and return 0 for every group while the query is empty.
         * Messages always add a footer: 7 hits with the other groups empty set the cap to 5 and
         * give 6 rows. Attachments show only a footer when empty, no footer for 1 or 2 hits, and 2
         * rows plus a footer above that; contacts and service accounts add a footer only past 2
         * entries.
         */
        public int getChildrenCount(int groupPosition) {
            if (TextUtils.isEmpty(query)) {
                return 0;
            }

            if (groupPosition == 0) {
                // Side effect: this call updates maxMessageRows, which the message footer's label
                // and click handler read later.
                if ((this.attachments.size() == 0) && (this.contacts.size() == 0) && (this.businessItems.size() == 0)) {
                    maxMessageRows = 5;
                } else {
                    maxMessageRows = 3;
                }
                if (this.messages.size() > maxMessageRows) {
                    return  1 + maxMessageRows;
                } else {
                    return 1 + this.messages.size();
                }
            } else if (groupPosition == 1) {
                if (this.attachments.size() > maxAttachmentRows) {
                    return  1 + maxAttachmentRows;
                } else if (this.attachments.size() == 0) {
                    return  1;
                } else {
                    return  this.attachments.size();
                }
            } else if (groupPosition == 2) {
                if (this.contacts.size() > maxContactRows) {
                    return  1 + maxContactRows;
                } else {
                    return  this.contacts.size();
                }
            } else if (groupPosition == 3) {
                if (this.businessItems.size() > maxServiceRows) {
                    return  1 + maxServiceRows;
                } else {
                    return  this.businessItems.size();
                }
            }

            return 0;
        }

        public Object getGroup(int groupPosition) {
            return this.groupTitles.get(groupPosition);
        }

        /**
         * Fixed at four to match the titles added in the constructor.
         */
        public int getGroupCount() {
            return 4;
        }

        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        /**
         * Reuses convertView and its holder. An empty group hides both divider lines, except the
         * attachments group, which keeps its top line, and sets neither icon nor title; a
         * non-empty group sets its icon, title and lines.
         */
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = PolymerizationSearchListActivity.this.getLayoutInflater().inflate(LayoutIds.d3, parent, false);
            }
            GroupViewHolder holder = (GroupViewHolder) convertView.getTag();
            if (holder == null) {
                holder = new GroupViewHolder();
                holder.topLine = convertView.findViewById(IdRes.wb);
                holder.bottomLine = convertView.findViewById(IdRes.vb);
                holder.icon = (ImageView) convertView.findViewById(IdRes.ub);
                holder.title = (TextView) convertView.findViewById(IdRes.xb);
                convertView.setTag(holder);
            }

            if (groupPosition == 0) {
                if (this.messages.size() == 0) {
                    holder.topLine.setVisibility(View.GONE);
                    holder.bottomLine.setVisibility(View.GONE);
                } else {
                    holder.topLine.setVisibility(View.GONE);
                    holder.bottomLine.setVisibility(View.VISIBLE);
                    holder.icon.setImageResource(DrawableRes.Z5);
                    holder.title.setText("邮件");
                }
            } else if (groupPosition == 1) {
                if (this.attachments.size() == 0) {
                    holder.topLine.setVisibility(View.VISIBLE);
                    holder.bottomLine.setVisibility(View.GONE);
                } else {
                    holder.topLine.setVisibility(View.VISIBLE);
                    holder.bottomLine.setVisibility(View.VISIBLE);
                    holder.icon.setImageResource(DrawableRes.X5);
                    holder.title.setText("附件");
                }
            } else if (groupPosition == 2) {
                if (this.contacts.size() == 0) {
                    holder.topLine.setVisibility(View.GONE);
                    holder.bottomLine.setVisibility(View.GONE);
                } else {
                    holder.topLine.setVisibility(View.VISIBLE);
                    holder.bottomLine.setVisibility(View.VISIBLE);
                    holder.icon.setImageResource(DrawableRes.Y5);
                    holder.title.setText("联系人");
                }
            } else if (groupPosition == 3) {
                if (this.businessItems.size() == 0) {
                    holder.topLine.setVisibility(View.GONE);
                    holder.bottomLine.setVisibility(View.GONE);
                } else {
                    holder.topLine.setVisibility(View.VISIBLE);
                    holder.bottomLine.setVisibility(View.VISIBLE);
                    holder.icon.setImageResource(DrawableRes.a6);
                    holder.title.setText("服务号");
                }
            }

            return convertView;
        }

        /**
         * Positions are reused as ids and the lists are replaced wholesale, so ids are not stable
         * across updates.
         */
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * The last row of the message group is always the footer, since getChildrenCount always
         * adds one; every other row is a freshly inflated message row.
         */
        private View getMessageView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            if (isLastChild) {
                View contentView = PolymerizationSearchListActivity.this.inflater.inflate(LayoutIds.U2, parent, false);
                View topLine = contentView.findViewById(IdRes.Yj);
                View moreButton = contentView.findViewById(IdRes.Xj);
                TextView moreTextView = (TextView) contentView.findViewById(IdRes.Zj);
                View searchOnlineButton = contentView.findViewById(IdRes.ck);
                TextView searchOnlineMessageView = (TextView) contentView.findViewById(IdRes.bk);
                // With no local hits, only the server-search button shows, its label built around
                // the query with the query highlighted.
                if (this.messages.size() == 0) {
                    topLine.setVisibility(View.GONE);
                    moreButton.setVisibility(View.GONE);
                    searchOnlineButton.setVisibility(View.VISIBLE);
                    TextViewHelper.setHighlightText(searchOnlineMessageView, "服务器查找“" + PolymerizationSearchListActivity.this.query + "”相关邮件", PolymerizationSearchListActivity.this.query);
                } else {
                    topLine.setVisibility(View.VISIBLE);
                    moreButton.setVisibility(View.VISIBLE);
                    searchOnlineButton.setVisibility(View.GONE);
                    // The label differs by whether more hits exist than rows shown, using the cap
                    // getChildrenCount last set.
                    if (this.messages.size() > maxMessageRows) {
                        moreTextView.setText(PolymerizationSearchListActivity.this.context.getResources().getString(StringRes.Xb));
                    } else {
                        moreTextView.setText(PolymerizationSearchListActivity.this.context.getResources().getString(StringRes.Yb));
                    }
                }

                moreButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View param1View) {
                        AppStatistic.trackEvent(context, "Searchmoremessages");
                        //如果有更多数据，不需要调服务接口
                        boolean isNeedSearchOnline = false;
                        // With more hits than rows, the next screen already has local results;
                        // example: 7 hits with 5 rows passes false, 2 hits passes true.
                        if (SearchResultAdapter.this.messages.size() <= maxMessageRows) {
                            isNeedSearchOnline = true;
                        }
                        PolymerizationSearchListActivity.this.openMessageSearch(PolymerizationSearchListActivity.this.query, isNeedSearchOnline, "", "");
                    }
                });
                // Always asks the next screen to search the server as well.
                searchOnlineButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View param1View) {
                        AppStatistic.trackEvent(context, "Continueserversearch(mail)");
                        PolymerizationSearchListActivity.this.openMessageSearch(PolymerizationSearchListActivity.this.query, true, "", "");
                    }
                });
                return contentView;

            } else {
                MessageViewHolder holder;
                View view = inflater.inflate(LayoutIds.j2, parent, false);
                holder = new MessageViewHolder();
                holder.badgeContainer = (LinearLayout) view.findViewById(IdRes.Al);
                holder.unreadMarker = view.findViewById(IdRes.rd);
                holder.subjectView = (TextView) view.findViewById(IdRes.Ml);
                holder.senderText = (TextView) view.findViewById(IdRes.ca);
                holder.dateText = (TextView) view.findViewById(IdRes.v8);
                holder.previewText = (TextView) view.findViewById(IdRes.Di);
                CheckBox selectBox = (CheckBox) view.findViewById(IdRes.jk);
                holder.starIcon = (ImageView) view.findViewById(IdRes.Id);
                holder.attachmentIcon = (ImageView) view.findViewById(IdRes.hd);
                holder.flagIcon = (ImageView) view.findViewById(IdRes.v3);
                View statusView = view.findViewById(IdRes.ad);
                holder.avatarView = (ImageView) view.findViewById(IdRes.Zc);

                // Rows are bound from the summary at this position; a footer never reaches here,
                // so the position is inside the list.
                MessageSummary msgSummary = (MessageSummary) this.getChild(groupPosition, childPosition);

                boolean starred = msgSummary.starred;
                boolean read = msgSummary.read;
                boolean answerd = msgSummary.forwarded;
                // The subject view is filled from threadId and highlighted with the query; an
                // empty value shows the D5 string instead.
                String subject = msgSummary.threadId;
                String dateString = msgSummary.getFormattedDate();
                CharSequence sender = msgSummary.getRecipientName();
                CharSequence senderSummary = msgSummary.getSenderName();
                String preView = msgSummary.preview;
                Address address = null;
                String uid = msgSummary.messageId;
                int hasAttachment = msgSummary.attachmentCount;

                // The badge is shown only for message ids that start with the literal prefix
                // tested here.
                if(!TextUtils.isEmpty(uid) && uid.startsWith("<222.")){
                    holder.badgeContainer.setVisibility(View.VISIBLE);
                }else{
                    holder.badgeContainer.setVisibility(View.GONE);
                }

                // Unread marker, forwarded flag, star and attachment icon each follow one field of
                // the summary.
                holder.unreadMarker.setVisibility(read ? View.GONE : View.VISIBLE);
                holder.flagIcon.setVisibility(answerd ? View.VISIBLE : View.GONE);
                holder.starIcon.setVisibility(starred ? View.VISIBLE : View.GONE);
                holder.dateText.setText(dateString);
                if(hasAttachment > 0){
                    holder.attachmentIcon.setVisibility(View.VISIBLE);
                }else{
                    holder.attachmentIcon.setVisibility(View.GONE);
                }

                if (TextUtils.isEmpty(subject)) {
                    holder.subjectView.setText(PolymerizationSearchListActivity.this.getText(StringRes.D5));
                } else {
                    TextViewHelper.setHighlightText(holder.subjectView, subject, PolymerizationSearchListActivity.this.query);
                }

                TextViewHelper.setHighlightText(holder.previewText, preView, PolymerizationSearchListActivity.this.query);

                String folderShowName = PolymerizationSearchListActivity.this.folderName;
                // When this screen's folder name equals either of the two string resources
                // compared, the row shows the sender's name and uses the sender address for the
                // avatar; otherwise it keeps the recipient name and uses the recipient address.
                if (folderShowName != null && (PolymerizationSearchListActivity.this.folderName.equalsIgnoreCase(PolymerizationSearchListActivity.this.context.getResources().getString(StringRes.Uc)) || PolymerizationSearchListActivity.this.folderName.equalsIgnoreCase(PolymerizationSearchListActivity.this.context.getResources().getString(StringRes.Qc)))) {
                    sender = senderSummary;
                    address = msgSummary.sender;
                } else if (msgSummary != null) {
                    address = msgSummary.recipient;
                } else {
                    sender = null;
                }

                if(!TextUtils.isEmpty(msgSummary.ccList)){//邮件聚合cc非空，显示为密件人
                    TextViewHelper.setHighlightText(holder.senderText, msgSummary.bccList == null ? "" : msgSummary.bccList.trim(),PolymerizationSearchListActivity.this.query);
                } else {
                    TextViewHelper.setHighlightText(holder.senderText, sender == null ? "" : sender.toString().trim(),PolymerizationSearchListActivity.this.query);
                }

                // The tag is the key loadContactImage looks up and applyAvatar matches on; it is
                // empty when there is no address.
                holder.avatarView.setTag(address != null ? address.getAddress() : "");
                loadContactImage(holder.avatarView, address);

                return view;
            }
        }

        /**
         * Builds attachment rows. The footer appears as the last row only when there are more than
         * 2 hits or none; with none it is the only row, at position 0, and shows the server-search
         * button, otherwise the more button. Both buttons open the attachment management screen
         * with the current query.
         */
        private View getAttachmentView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            if (isLastChild && (this.attachments.size() > maxAttachmentRows || this.attachments.size() == 0)) {
                View contentView = PolymerizationSearchListActivity.this.inflater.inflate(LayoutIds.U2, parent, false);
                View topLine = contentView.findViewById(IdRes.Yj);
                View moreButton = contentView.findViewById(IdRes.Xj);
                TextView moreTextView = (TextView) contentView.findViewById(IdRes.Zj);
                View searchOnlineButton = contentView.findViewById(IdRes.ck);
                TextView searchOnlineMessageView = (TextView) contentView.findViewById(IdRes.bk);

                ImageView iconView = (ImageView) contentView.findViewById(IdRes.ak);

                if (childPosition == 0) {
                    topLine.setVisibility(View.GONE);
                    moreButton.setVisibility(View.GONE);
                    searchOnlineButton.setVisibility(View.VISIBLE);
                    iconView.setImageResource(DrawableRes.e2);
                    TextViewHelper.setHighlightText(searchOnlineMessageView, "服务器查找“" + PolymerizationSearchListActivity.this.query + "”相关附件", PolymerizationSearchListActivity.this.query);
                } else {
                    topLine.setVisibility(View.VISIBLE);
                    moreButton.setVisibility(View.VISIBLE);
                    searchOnlineButton.setVisibility(View.GONE);
                    moreTextView.setText(PolymerizationSearchListActivity.this.context.getResources().getString(StringRes.Ub));
                }

                moreButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View param1View) {
                        AppStatistic.trackEvent(context, "Searchmoreattachments");
                        PolymerizationSearchListActivity.this.openAttachmentSearch();
                    }
                });
                searchOnlineButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View param1View) {
                        AppStatistic.trackEvent(context, "Continueserversearch(attachment)");
                        PolymerizationSearchListActivity.this.openAttachmentSearch();
                    }
                });
                return contentView;

            } else {
                // Regular rows reuse the attachment management screen's row layout and holder; the
                // check icon and extra view are hidden because rows here are opened, not selected.
                View contentView = PolymerizationSearchListActivity.this.getLayoutInflater().inflate(LayoutIds.w, parent, false);
                ChildViewHolder holder = new ChildViewHolder();
                holder.itemRow = contentView.findViewById(IdRes.I1);
                holder.checkIcon = (ImageView) contentView.findViewById(IdRes.K1);
                holder.fileIcon = (ImageView) contentView.findViewById(IdRes.H1);
                holder.nameText = (TextView) contentView.findViewById(IdRes.J1);
                holder.dateText = (TextView) contentView.findViewById(IdRes.F1);

                holder.senderText = (TextView) contentView.findViewById(IdRes.L1);
                holder.separator = contentView.findViewById(IdRes.O1);
                holder.subjectText = (TextView) contentView.findViewById(IdRes.N1);
                holder.sizeText = (TextView) contentView.findViewById(IdRes.M1);
                holder.deleteView = contentView.findViewById(IdRes.Bb);
                holder.openArea = contentView.findViewById(IdRes.t1);
                holder.statusIcon = (ImageView) contentView.findViewById(IdRes.A1);
                holder.progressBar = (AttachmentCircleProgressBar) contentView.findViewById(IdRes.l1);
                holder.detailView = contentView.findViewById(IdRes.G1);
                holder.extraView = contentView.findViewById(IdRes.E1);
                holder.extraView.setVisibility(View.GONE);

                // The record at this position is never a footer, since the footer case is handled
                // above.
                final AttachmentInfo attachmentInfo = (AttachmentInfo) this.getChild(groupPosition, childPosition);
                TextViewHelper.setHighlightText(holder.nameText,attachmentInfo.fileName, PolymerizationSearchListActivity.this.query);
                holder.dateText.setText(attachmentInfo.displayDate);
                if (!TextUtils.isEmpty(attachmentInfo.senderName)) {
                    holder.senderText.setVisibility(View.VISIBLE);
                    holder.senderText.setText("发件人 " + attachmentInfo.senderName);
                } else {
                    holder.senderText.setVisibility(View.GONE);
                }
                holder.subjectText.setText("主题：" + attachmentInfo.subject);
                Context c = PolymerizationSearchListActivity.this.context;
                // File size is formatted for display by TimeFormatter.formatSize.
                holder.sizeText.setText(TimeFormatter.formatSize(c, attachmentInfo.fileSize));
                holder.checkIcon.setVisibility(View.GONE);
                String name = attachmentInfo.fileName;
                if (name == null) {
                    name = "";
                }
                CommonUtils.setFileIcon(holder.fileIcon, name);
                holder.separator.setVisibility(View.VISIBLE);
                holder.senderText.setVisibility(View.VISIBLE);
                return contentView;

            }
        }

        /**
         * Builds service-account rows. The footer appears only as the last row when the group has
         * more than 2 entries; the row count is then 3, so the footer sits at position 2 with its
         * more button visible, opening the full service-account list for the query under
         * currentAccount.
         */
        private View getServiceNumberView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            if (isLastChild && this.getChildrenCount(groupPosition) > maxServiceRows) {
                View contentView = PolymerizationSearchListActivity.this.inflater.inflate(LayoutIds.U2, parent, false);
                TextView moreTextView = (TextView) contentView.findViewById(IdRes.Zj);
                moreTextView.setText(PolymerizationSearchListActivity.this.context.getResources().getString(StringRes.Vb));
                View topLine = contentView.findViewById(IdRes.Yj);
                topLine.setVisibility(childPosition == 0 ? View.GONE : View.VISIBLE);
                View moreButton = contentView.findViewById(IdRes.Xj);
                if (childPosition == 0) {
                    topLine.setVisibility(View.GONE);
                    moreButton.setVisibility(View.GONE);
                } else {
                    topLine.setVisibility(View.VISIBLE);
                    moreButton.setVisibility(View.VISIBLE);
                }
                moreButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View param1View) {
                        AppStatistic.trackEvent(context, "Searchmoreservicenumbers");
                        BusinessVoListActivitySkip.start(PolymerizationSearchListActivity.this, PolymerizationSearchListActivity.this.currentAccount.getUuid(), false, true, PolymerizationSearchListActivity.this.query);
                    }
                });
                return contentView;

            } else {
                View contentView = PolymerizationSearchListActivity.this.getLayoutInflater().inflate(LayoutIds.L, parent, false);
                BusinessVoListFragment.ItemViewHolder holder = new BusinessVoListFragment.ItemViewHolder();
                holder.container = contentView.findViewById(IdRes.cd);
                holder.subjectView = (TextView) contentView.findViewById(IdRes.Ml);
                holder.titleView = (TextView) contentView.findViewById(IdRes.ca);
                holder.dateView = (TextView) contentView.findViewById(IdRes.v8);
                holder.summaryView = (TextView) contentView.findViewById(IdRes.Di);
                holder.countView = (TextView) contentView.findViewById(IdRes.Rf);
                View statusView = contentView.findViewById(IdRes.ad);
                holder.avatarView = (ImageView) contentView.findViewById(IdRes.Zc);
                holder.avatarIcon = (ImageView) contentView.findViewById(IdRes.v3);

                final BusinessVoListFragment.BusinessVoItem businessVoItem = (BusinessVoListFragment.BusinessVoItem) this.getChild(groupPosition, childPosition);
                // The row content is shown only when the item's matchesSearch flag is true.
                int visibility = businessVoItem.matchesSearch ? View.VISIBLE : View.GONE;
                holder.container.setVisibility(visibility);
                TextViewHelper.setHighlightText(holder.titleView, businessVoItem.title, PolymerizationSearchListActivity.this.query);
                TextViewHelper.setHighlightText(holder.subjectView, businessVoItem.subject, PolymerizationSearchListActivity.this.query);
                TextViewHelper.setHighlightText(holder.summaryView, businessVoItem.summary, PolymerizationSearchListActivity.this.query);
                // Recommended entries hide the date, since their date is only the time the item
                // was built.
                holder.dateView.setVisibility(businessVoItem.isRecommend ? View.GONE : View.VISIBLE);
                holder.dateView.setText(Base64Util.formatDate(businessVoItem.date));
                String countString;
                int count = businessVoItem.mailCount;
                // Counts above 99 are capped; example: 150 shows "99+", while 0 or a recommended
                // entry hides the count.
                if (count > 99) {
                    countString = "99+";
                } else {
                    countString = String.valueOf(count);
                }
                holder.countView.setText(countString);
                if (businessVoItem.isRecommend || "0".equals(countString)) {
                    holder.countView.setVisibility(View.GONE);
                } else {
                    holder.countView.setVisibility(View.VISIBLE);
                }
                holder.avatarView.setVisibility(View.VISIBLE);
                holder.avatarIcon.setVisibility(View.VISIBLE);
                // The first service address is the avatar key, and the title becomes the display
                // name of the fallback address.
                holder.avatarView.setTag(businessVoItem.email);
                Address address = new Address(businessVoItem.email, businessVoItem.title);
                loadContactImage(holder.avatarView, address);
                return contentView;

            }
        }

        /**
         * Builds contact rows. The footer appears only as the last row when there are more than 2
         * contacts, so it sits at position 2 with its more button visible, opening the contact
         * search for currentAccount with the query.
         */
        private View getContactView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            if (isLastChild && getChildrenCount(groupPosition) > maxContactRows) {
                View contentView = PolymerizationSearchListActivity.this.inflater.inflate(LayoutIds.U2, parent, false);
                TextView moreTextView = (TextView) contentView.findViewById(IdRes.Zj);
                moreTextView.setText(PolymerizationSearchListActivity.this.context.getResources().getString(StringRes.Wb));
                View topLine = contentView.findViewById(IdRes.Yj);
                topLine.setVisibility(childPosition == 0 ? View.GONE : View.VISIBLE);
                View moreButton = contentView.findViewById(IdRes.Xj);
                if (childPosition == 0) {
                    topLine.setVisibility(View.GONE);
                    moreButton.setVisibility(View.GONE);
                } else {
                    topLine.setVisibility(View.VISIBLE);
                    moreButton.setVisibility(View.VISIBLE);
                }
                moreButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View param1View) {
                        AppStatistic.trackEvent(context, "Searchmoreservicecontacts");
                        MailContactChooseActivitySkip.startContactSearch(PolymerizationSearchListActivity.this, PolymerizationSearchListActivity.this.currentAccount, PolymerizationSearchListActivity.this.query);
                    }
                });
                return contentView;

            } else {
                View contentView = PolymerizationSearchListActivity.this.getLayoutInflater().inflate(LayoutIds.N1, parent, false);
                ContactViewHolder holder = new ContactViewHolder();
                holder.container = contentView.findViewById(IdRes.R7);
                holder.background = contentView.findViewById(IdRes.e8);
                holder.letterHeader = (TextView) contentView.findViewById(IdRes.Q7);
                holder.checkBox = (CheckBox) contentView.findViewById(IdRes.d8);
                holder.secondaryCheckBox = (CheckBox) contentView.findViewById(IdRes.o7);
                holder.nameView = (TextView) contentView.findViewById(IdRes.O7);
                holder.addressView = (TextView) contentView.findViewById(IdRes.N7);
                holder.avatarView = (ImageView) contentView.findViewById(IdRes.P7);
                // The letter header is hidden since search rows are not grouped by initial.
                holder.letterHeader.setVisibility(View.GONE);

                ContactItem contactItem = (ContactItem)(this.getChild(groupPosition, childPosition));
                ContactSummary contactSummary = contactItem.getSummary();

                String name = contactSummary.getLinkManName();
                TextViewHelper.setHighlightText(holder.nameView, name, PolymerizationSearchListActivity.this.query);
                String email = contactSummary.getPrimaryEmail();
                TextViewHelper.setHighlightText(holder.addressView, email, PolymerizationSearchListActivity.this.query);
                // The primary email is the avatar key; searchContacts drops contacts without one,
                // so the tag is not empty here.
                holder.avatarView.setTag(email);
                Address address = new Address(email, name);
                loadContactImage(holder.avatarView, address);
                return contentView;
            }
        }

        /**
         * Drops every message still carrying the mark set by markAllPending, meaning rows the
         * latest pass did not report before the task ended, then redraws. Called from
         * onPostExecute.
         */
        public void removeMarkedItems() {
            List<MessageSummary> messagesToRemove = new ArrayList<>();

            synchronized (this.messages) {
                for (final MessageSummary message : messages) {
                    synchronized (message) {
                        if (message.encrypted) {
                            messagesToRemove.add(message);
                        }
                    }
                }
                // Removal is collected first and done in one call after the loop, since removing
                // inside the for-each loop would throw.
                this.messages.removeAll(messagesToRemove);
            }

            notifyDataSetChanged();
        }

        /**
         * Looks a row up by the reference built from the message; returns the first matching
         * summary or null.
         */
        public MessageSummary findItem(final Message message) {
            return findItemByReference(message.makeMessageReference());
        }

        public MessageSummary findItemByReference(final MessageReference reference) {
            synchronized (messages) {
                for (final MessageSummary searchItm : messages) {
                    // Null entries are skipped so a stray null cannot stop the lookup.
                    if (searchItm == null) {
                        continue;
                    }
                    if (searchItm.matchesReference(reference)) {
                        return searchItm;
                    }
                }
            }
            return null;
        }

        /**
         * Sets the pending mark on every current message row; called from onPreExecute before the
         * new pass starts.
         */
        public void markAllPending() {
            synchronized (messages) {
                for (final MessageSummary messageSummary : messages) {
                    synchronized (messageSummary) {
                        messageSummary.encrypted = true;
                    }
                }
            }
        }
    }

    /**
     * Renders each saved query as a text tag from the shared tag layout.
     */
    class HistoryTagAdapter extends TagAdapter<String> {
        public HistoryTagAdapter(List<String> datas) {
            super(datas);
        }

        public View getView(TagFlowLayout parent, int position, String s) {
            TextView tv = (TextView) PolymerizationSearchListActivity.this.inflater.inflate(LayoutIds.T2, parent, false);
            tv.setText(s);
            return tv;
        }

        /**
         * Shows the fold toggle only when isUseable is true, with one drawable for folded and
         * another for unfolded; otherwise the toggle is hidden.
         */
        @Override
        public View getFoldView(TagFlowLayout parent, boolean isFolded, boolean isUseable) {
            ImageView tv = (ImageView) PolymerizationSearchListActivity.this.inflater.inflate(LayoutIds.S2, parent, false);
            if (isUseable) {
                if (isFolded) {
                    tv.setImageResource(DrawableRes.W5);
                } else {
                    tv.setImageResource(DrawableRes.V5);
                }
                tv.setVisibility(View.VISIBLE);
            } else {
                tv.setVisibility(View.GONE);
            }
            return tv;
        }
    }

    /**
     * Renders each smart label by its name with the same tag layout as the history, and the same
     * fold toggle rules.
     */
    class SmartLabelTagAdapter extends TagAdapter<SmartLabelInfo.SmartLabel> {
        public SmartLabelTagAdapter(List<SmartLabelInfo.SmartLabel> datas) {
            super(datas);
        }

        public View getView(TagFlowLayout parent, int position, SmartLabelInfo.SmartLabel s) {
            TextView tv = (TextView) PolymerizationSearchListActivity.this.inflater.inflate(LayoutIds.T2, parent, false);
            tv.setText(s.name);
            return tv;
        }

        @Override
        public View getFoldView(TagFlowLayout parent, boolean isFolded, boolean isUseable) {
            ImageView tv = (ImageView) PolymerizationSearchListActivity.this.inflater.inflate(LayoutIds.S2, parent, false);
            if (isUseable) {
                if (isFolded) {
                    tv.setImageResource(DrawableRes.W5);
                } else {
                    tv.setImageResource(DrawableRes.V5);
                }
                tv.setVisibility(View.VISIBLE);
            } else {
                tv.setVisibility(View.GONE);
            }
            return tv;
        }
    }

    /**
     * Compares the second date to the first, reversing natural order so a later date sorts before
     * an earlier one.
     */
    private class BusinessComparator implements Comparator<BusinessVoListFragment.BusinessVoItem> {
        public int compare(BusinessVoListFragment.BusinessVoItem businessVoItem, BusinessVoListFragment.BusinessVoItem businessVoItem1) {
            return businessVoItem1.date.compareTo(businessVoItem.date);
        }
    }

    private class MessageComparator implements Comparator<MessageSummary> {
        public int compare(MessageSummary messageSummary, MessageSummary messageSummary1) {
            return messageSummary1.date.compareTo(messageSummary.date);
        }
    }

    private class AttachmentComparator implements Comparator<AttachmentInfo> {
        public int compare(AttachmentInfo attachmentInfo, AttachmentInfo attachmentInfo1) {
            return attachmentInfo1.date.compareTo(attachmentInfo.date);
        }
    }

    /**
     * Letter-named contacts sort before the others; within each kind, sort keys compare as plain
     * strings. Example: keys "b" (letter-named) and "1a" (not) put "b" first, while "b" and "a"
     * both letter-named put "a" first.
     */
    private class ContactComparator implements Comparator<ContactItem> {
        public int compare(ContactItem contactItem, ContactItem contactItem1) {
            if (!contactItem.isLetterNamed() && !contactItem1.isLetterNamed())
                return contactItem.getSortKey().compareTo(contactItem1.getSortKey());
            if (!contactItem.isLetterNamed())
                return 1;
            if (!contactItem1.isLetterNamed())
                return -1;
            return contactItem.getSortKey().compareTo(contactItem1.getSortKey());
        }
    }

    /**
     * Posts result changes to the adapter through runIfActive. The show methods replace a whole
     * list with the one a search built; addMessages and removeMessages change the message list in
     * place and re-sort it newest first. Each ends with notifyDataSetChanged.
     */
    class ResultUpdater {

        /**
         * Called from onPreExecute; it currently does nothing.
         */
        public void onSearchStarted() {
        }

        public void showAttachments(final List<AttachmentInfo> pendingAttachments) {
            PolymerizationSearchListActivity.this.runIfActive(new Runnable() {
                public void run() {
                    // Locks the outgoing list, then points the adapter at the new list; the search
                    // thread keeps no reference to it after posting.
                    synchronized (resultAdapter.attachments) {
                        resultAdapter.attachments = pendingAttachments;
                    }
                    resultAdapter.notifyDataSetChanged();
                }
            });
        }

        public void showBusinessResults(final List<BusinessVoListFragment.BusinessVoItem> businessItems) {
            PolymerizationSearchListActivity.this.runIfActive(new Runnable() {
                public void run() {
                    synchronized (resultAdapter.businessItems) {
                        resultAdapter.businessItems = businessItems;
                    }
                    resultAdapter.notifyDataSetChanged();
                }
            });
        }

        public void showContacts(final List<ContactItem> contacts) {
            PolymerizationSearchListActivity.this.runIfActive(new Runnable() {
                public void run() {
                    synchronized (resultAdapter.contacts) {
                        resultAdapter.contacts = contacts;
                    }
                    resultAdapter.notifyDataSetChanged();
                }
            });
        }

        public void addMessages(final List<MessageSummary> messages) {
            PolymerizationSearchListActivity.this.runIfActive(new Runnable() {
                public void run() {
                    synchronized (resultAdapter.messages) {
                        resultAdapter.messages.addAll(messages);
                        // Re-sorted after every batch, since batches arrive in callback order
                        // rather than by date.
                        Collections.sort(resultAdapter.messages, PolymerizationSearchListActivity.this.messageOrder);
                    }
                    resultAdapter.notifyDataSetChanged();
                }
            });
        }

        /**
         * Takes the same lock as addMessages, so removals and additions from callbacks cannot
         * interleave inside the list.
         */
        public void removeMessages(final List<MessageSummary> messages) {
            PolymerizationSearchListActivity.this.runIfActive(new Runnable() {
                public void run() {
                    synchronized (resultAdapter.messages) {
                        resultAdapter.messages.removeAll(messages);
                        Collections.sort(resultAdapter.messages, PolymerizationSearchListActivity.this.messageOrder);
                    }
                    resultAdapter.notifyDataSetChanged();
                }
            });
        }

        /**
         * Called from onPostExecute; a non-empty query is added through SearchHistoryStore, which
         * returns the list used from then on, and refreshHistory redraws it. Each completed search
         * records its own query, so typing with pauses longer than 250 ms can pass several
         * prefixes of the final text to the store.
         */
        public void saveSearchHistory() {
            if (!TextUtils.isEmpty(PolymerizationSearchListActivity.this.query)) {
                PolymerizationSearchListActivity.this.historyList = SearchHistoryStore.addSearchHistory(PolymerizationSearchListActivity.this.historyList, PolymerizationSearchListActivity.this.query);
                refreshHistory();
            }
        }
    }

    /**
     * Bridges message controller callbacks to the message group; registered in onResume and
     * removed in onPause.
     */
    private class SearchListener extends MailSearchListener {
        @Override
        public void listLocalMessagesStarted(Account account, String folder) {
        }

        /**
         * Receives hits for the running search; handleLocalMessages posts the row changes to the
         * UI side.
         */
        public void listLocalMessagesAddMessagesBySearch(Account account, String folder, List<Message> messages) {
            PolymerizationSearchListActivity.this.handleLocalMessages(account, folder, messages);
        }

        /**
         * A message removed from the local list drops its row if it is shown.
         */
        public void listLocalMessagesRemoveMessage(Account account, String folder, Message message) {
            MessageSummary item = PolymerizationSearchListActivity.this.resultAdapter.findItem(message);

            if (item != null) {
                PolymerizationSearchListActivity.this.resultUpdater.removeMessages(Collections.singletonList(item));
            }
        }

        /**
         * A message removed by mailbox sync drops its row; an unknown message is only logged.
         */
        public void synchronizeMailboxRemovedMessage(Account account, String folderName, Message message) {
            MessageSummary item = PolymerizationSearchListActivity.this.resultAdapter.findItem(message);

            if (item == null) {
                Log.w("k9", "Got callback to remove non-existent message with UID " + message.getUid());
            } else {
                PolymerizationSearchListActivity.this.resultUpdater.removeMessages(Collections.singletonList(item));
            }
        }
    }

    /**
     * Runs on mainHandler after the debounce delay. cancelled is written by scheduleSearch and
     * read here, both on the handler's thread.
     */
    private class SearchRunnable implements Runnable {
        public boolean cancelled = false;

        public void cancel() {
            this.cancelled = true;
        }

        public void run() {
            if (!this.cancelled) {
                // Only one SearchTask is tracked at a time; the previous one is cancelled before
                // the new one is started.
                if (PolymerizationSearchListActivity.this.searchTask != null) {
                    PolymerizationSearchListActivity.this.searchTask.cancel();
                    PolymerizationSearchListActivity.this.searchTask = null;
                }

                PolymerizationSearchListActivity.this.searchTask = new SearchTask();
                // The single-thread executor runs tasks one after another, so a new task's
                // background work starts only when the previous one's has ended.
                PolymerizationSearchListActivity.this.searchTask.executeOnExecutor(PolymerizationSearchListActivity.this.getExecutor(), new Void[0]);
            }
        }
    }

    /**
     * One search pass. onPreExecute marks all message rows pending; doInBackground reads the
     * input, starts the message search with searchListener and then runs the attachment, contact
     * and service searches in turn on the executor thread; onPostExecute drops rows still marked
     * and records the query. With an empty query nothing is searched, so every message row is
     * removed and history is left alone.
     */
    private class SearchTask extends BackgroundTask<Void, Void, String[]> {
        @Override
        protected String[] doInBackground(Void... params) {
            // The input is read at the start of the background work, and the value becomes query
            // for the adapter and for the three searches that follow.
            PolymerizationSearchListActivity.this.query = PolymerizationSearchListActivity.this.searchInput.getText().toString();

            if (!TextUtils.isEmpty(PolymerizationSearchListActivity.this.query)) {
                // Searches only the opened account unless allAccounts is set, in which case every
                // configured account's uuid is passed.
                String[] accountList = new String[]{PolymerizationSearchListActivity.this.account.getUuid()};

                if (PolymerizationSearchListActivity.this.allAccounts) {
                    accountList = PolymerizationSearchListActivity.this.accountNames;
                }

                // X_SEARCHED is passed as the mandatory flag of the message search, which is
                // limited to this screen's folder.
                Flag[] mandatoryFlags = new Flag[]{Flag.X_SEARCHED};

                PolymerizationSearchListActivity.this.messageController.search(accountList, new String[]{PolymerizationSearchListActivity.this.folderName}, null, 1, PolymerizationSearchListActivity.this.query, "", false, null, mandatoryFlags,
                        PolymerizationSearchListActivity.this.searchListener);

                // These three run one after another on this thread, each posting its own result
                // list when it finishes.
                searchAttachments();
                searchContacts();
                searchBusinessList();
            }

            // The result is always null; onPostExecute does not use it.
            return null;
        }

        /**
         * Runs after the background work: stale message rows are removed and the query is saved to
         * history.
         */
        @Override
        protected void onPostExecute(String[] param) {
            super.onPostExecute(param);
            PolymerizationSearchListActivity.this.resultAdapter.removeMarkedItems();
            PolymerizationSearchListActivity.this.resultUpdater.saveSearchHistory();
        }

        /**
         * Marks existing rows before the background work starts, so only rows reported again by
         * this pass survive removeMarkedItems.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            PolymerizationSearchListActivity.this.resultUpdater.onSearchStarted();
            PolymerizationSearchListActivity.this.resultAdapter.markAllPending();
        }
    }

}
