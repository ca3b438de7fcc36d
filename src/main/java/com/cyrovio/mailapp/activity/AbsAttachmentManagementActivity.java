/*
 * Shows an account's attachments as a filterable, searchable, expandable list, while subclasses
 * supply the data and do the real open, delete, download, forward, share, copy, move and save work
 * by overriding empty hook methods. The adapter holds a master list of attachments, and each
 * adapter.notifyDataSetChanged call rebuilds groupedAttachments from it, as one group in tab 0 or
 * as six type buckets on the other tabs. updateSearchMatches sets each item's matchesSearch flag
 * from the current tab and the search keyword, and rows whose flag is false stay in their group
 * but are drawn GONE. Search typing is debounced by 250 ms before matches are recomputed. Choice
 * mode shows a bottom action bar whose handlers gather the checked items and pass them to the
 * hooks.
 */
package com.cyrovio.mailapp.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.cn21.android.k9ext.cache.CachedAttachment;
import com.cn21.android.k9ext.cache.FetchAttachInfo;
import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.AttachmentIconLoader;
import com.cn21.android.utils.CommonUtils;
import com.cn21.android.utils.Filter;
import com.cn21.android.utils.ListUtils;
import com.cyrovio.mailapp.ColorRes;
import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.download.DownloadTask;
import com.cyrovio.mailapp.log.AppStatistic;
import com.cyrovio.mailapp.swipeexpandablelistview.SwipeExpandableListView;
import com.cyrovio.mailapp.view.AttachmentCircleProgressBar;
import com.cyrovio.mailapp.view.CN21.dialog.CN21BottomListDialog;
import com.cyrovio.mailapp.view.NavigationActionBar;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.fsck.k9.Preferences;
import com.fsck.k9.helper.SizeFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 
 * 统一附件夹中的交互布局
 * 
 * 
 */
public abstract class AbsAttachmentManagementActivity extends K9Activity implements OnClickListener
{
    
    /**
     * Intent extra keys shared by launch, launchForResult, launchDownloaded and onCreate; the
     * sender and this screen must use the same strings, or the account, folder and search values
     * never arrive.
     */
    protected static String accountUidKey = "account_uid";
    
    protected static String folderNameKey = "folder_name";
    
    protected static String searchOnOpenKey = "extra_sarch";
    
    protected static String searchTextKey = "extra_search_str";
    
    /**
     * True when the screen is opened straight into search through launchForResult; it makes
     * initSearchBar start search with the passed keyword, and it makes onBackPressed finish at
     * once instead of only leaving search mode.
     */
    protected boolean searchOnOpen = false;
    
    /**
     * Set to this activity in onCreate before any init method runs, since they all read it for
     * resources, toasts and statistics.
     */
    protected Context activityContext;
    
    protected NavigationActionBar actionBar;
    
    protected View headerView;
    
    protected View allTabView, fileTabView, photoTabView, videoTabView, otherTabView;
    
    protected TextView allTabText, fileTabText, photoTabText, videoTabText, otherTabText;
    
    protected View allTabIndicator, fileTabIndicator, photoTabIndicator, videoTabIndicator,
            otherTabIndicator;
    
    protected SwipeExpandableListView listView;
    
    protected AttachmentAdapter adapter;
    
    protected ExecutorService executor;
    
    protected ImageView emptyIcon;
    
    protected TextView emptyText;
    
    protected View tipView;
    
    /**
     * Header labels indexed by group position in getGroupView; the six entries line up with the
     * six buckets built by groupByType, and in tab 0 the single group takes the first label.
     */
    protected String[] tabNames = { "所有", "WORD", "EXCEL", "PPT", "PDF", "TXT" };
    
    protected Account account;
    
    protected String folderName;
    
    /**
     * Groups the list shows, rebuilt by every adapter.notifyDataSetChanged; in tab 0 it holds one
     * element that is the adapter's master list itself, on other tabs six per-type lists, and it
     * stays empty until the first rebuild.
     */
    protected ArrayList<List<AttachmentInfo>> groupedAttachments = new ArrayList<List<AttachmentInfo>>();
    
    /**
     * Selected filter tab: 0 all, 1 file, 2 photo, 3 video, 4 other; read by matchesFilter,
     * updateTabStates, the grouping in notifyDataSetChanged and the empty-state text.
     */
    protected int currentTab = 0;
    
    // 搜索模式
    private ImageView searchIcon;
    
    protected EditText searchEditText;
    
    protected View searchButton, searchBackButton;
    
    private TextView searchCancelText;
    
    protected LinearLayout searchClearContainer;
    
    protected TextView titleText;
    
    protected View titleBar;
    
    /**
     * Current search text; onCreate may set it to null when no search extra was passed, and
     * matchesFilter treats null as empty.
     */
    protected String searchKeyword = "";
    
    protected boolean searchMode = false;
    
    // 选择模式
    protected boolean choiceMode = false;
    
    /**
     * Number of checked items, recounted over the whole master list after each toggle or
     * select-all.
     */
    protected int selectedCount = 0;
    
    protected View choiceBar, forwardButton, slideButton, shareButton, deleteButton;
    
    protected CheckBox selectAllBox;
    
    protected LinearLayout selectAllContainer;
    
    protected Boolean flagged = false;
    
    protected ActionClickListener actionClickListener;
    
    protected AttachmentInfo selectedAttachment;
    
    protected AttachmentIconLoader imageLoader;
    
    /**
     * Refreshes the screen after currentTab changes: repaints the tab highlight, recomputes every
     * item's match flag for the new tab, then regroups and redraws; the flags must be set before
     * regrouping because the empty state and the group headers read them.
     */
    protected void initTimeFormat()
    {
        updateTabStates();
        adapter.updateSearchMatches();
        adapter.notifyDataSetChanged();
    }
    
    /**
     * 
     * 切换搜索模式
     * 
     */
    protected void toggleSearch()
    {
        // 搜索不支持选择
        if (choiceMode) toggleChoiceMode();
        if (searchMode)
        {// 取消搜索
            // Leaving search: clearing the edit text fires searchWatcher, which schedules the
            // debounced refresh that recomputes matches now that searchMode is false, so the rows
            // matching the tab come back about 250 ms later.
            searchMode = !searchMode;
            searchButton.setVisibility(View.VISIBLE);
            titleBar.setVisibility(View.GONE);
            searchKeyword = "";
            searchEditText.setText("");
            CommonUtils.hideSoftInput(activityContext, searchEditText);
        }
        else
        {// 启动搜索
            // Entering search with an empty keyword makes matchesFilter reject every item, so this
            // refresh hides all rows, and notifyDataSetChanged also hides the no-results text
            // until the user types.
            searchMode = !searchMode;
            searchButton.setVisibility(View.GONE);
            titleBar.setVisibility(View.VISIBLE);
            searchEditText.requestFocus();
            adapter.updateSearchMatches();
            adapter.notifyDataSetChanged();
            CommonUtils.showSoftInput2(activityContext, searchEditText);
        }
    }
    
    /**
     * Builds one two-thread pool on first use; synchronized so calls racing on first use create
     * only one pool, and because onDestroy shuts the pool down and nulls the field, a later call
     * builds a fresh pool.
     */
    protected synchronized Executor getExecutor()
    {
        if (executor == null)
        {
            executor = Executors.newFixedThreadPool(2);
        }
        return executor;
    }
    
    /**
     * 
     * 初始化选中按钮
     * 
     */
    protected void initActionButtons()
    {
        // All four choice-bar buttons share actionClickListener, which tells them apart by
        // comparing the clicked view with these fields; onCreate creates that listener before
        // calling this method.
        choiceBar = findViewById(IdRes.choice_bar);
        forwardButton = findViewById(IdRes.choice_forward);
        forwardButton.setOnClickListener(actionClickListener);
        slideButton = findViewById(IdRes.choice_download);
        slideButton.setOnClickListener(actionClickListener);
        shareButton = findViewById(IdRes.choice_share);
        shareButton.setOnClickListener(actionClickListener);
        deleteButton = findViewById(IdRes.choice_delete);
        deleteButton.setOnClickListener(actionClickListener);
    }
    
    /**
     * 
     * 初始化TAB按钮
     * 
     */
    protected void initTabViews()
    {
        // Each tab view gets this activity as its click listener, and onClick identifies the tab
        // by reference equality with these fields.
        headerView = findViewById(IdRes.tab_header);
        allTabView = findViewById(IdRes.tab_all);
        allTabView.setOnClickListener(this);
        allTabText = (TextView) findViewById(IdRes.tab_all_text);
        allTabIndicator = findViewById(IdRes.tab_all_indicator);
        fileTabView = findViewById(IdRes.tab_file);
        fileTabView.setOnClickListener(this);
        fileTabText = (TextView) findViewById(IdRes.tab_file_text);
        fileTabIndicator = findViewById(IdRes.tab_file_indicator);
        photoTabView = findViewById(IdRes.tab_photo);
        photoTabView.setOnClickListener(this);
        photoTabText = (TextView) findViewById(IdRes.tab_photo_text);
        photoTabIndicator = findViewById(IdRes.tab_photo_indicator);
        videoTabView = findViewById(IdRes.tab_video);
        videoTabView.setOnClickListener(this);
        videoTabText = (TextView) findViewById(IdRes.tab_video_text);
        videoTabIndicator = findViewById(IdRes.tab_video_indicator);
        otherTabView = findViewById(IdRes.tab_other);
        otherTabView.setOnClickListener(this);
        otherTabText = (TextView) findViewById(IdRes.tab_other_text);
        otherTabIndicator = findViewById(IdRes.tab_other_indicator);
    }
    
    /**
     * 
     * 初始化列表视图
     * 
     */
    protected void initListView()
    {
        // Creates the adapter that owns the master list; toggleSearch and the refresh paths use
        // it, so this must run before initSearchBar.
        listView = (SwipeExpandableListView) findViewById(IdRes.attachment_list);
        adapter = new AttachmentAdapter();
        listView.setAdapter(adapter);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Passes a search cancel back up the chain: when a screen started from here returns OK
        // with search_cancel set, this screen returns the same result and closes too, so a stack
        // of search screens unwinds at once; every other result is ignored.
        if (resultCode != Activity.RESULT_OK) return;
        if (data != null)
        {
            if (data.getBooleanExtra("search_cancel", false))
            {
                Intent intent = new Intent();
                intent.putExtra("search_cancel", true);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        }
    }
    
    @Override
    public void onBackPressed()
    {
        // A screen opened directly into search has no browsing state to go back to, so back closes
        // it with a fade instead of only leaving search.
        if (this.searchOnOpen)
        {
            finish();
            if (android.os.Build.VERSION.SDK_INT >= 5)
            {
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
            return;
        }
        
        // Back first leaves choice mode or search mode, or both when both are on, and only a later
        // press closes the screen.
        if (choiceMode || searchMode)
        {
            
            if (choiceMode) toggleChoiceMode();
            if (searchMode) toggleSearch();
            return;
        }
        else
        {
            finish();
            if (android.os.Build.VERSION.SDK_INT >= 5)
            {
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        }
    }
    
    @Override
    public void onClick(View view)
    {
        // A tab click changes currentTab only when a different tab is picked, so tapping the
        // active tab again causes no refresh; the all tab logs no statistic event, while each of
        // the others logs its own.
        if (view == allTabView)
        {
            if (currentTab != 0)
            {
                currentTab = 0;
                initTimeFormat();
            }
        }
        else if (view == fileTabView)
        {
            if (currentTab != 1)
            {
                AppStatistic.trackEvent(activityContext, "AnnexCenterScreenFile");
                currentTab = 1;
                initTimeFormat();
            }
        }
        else if (view == photoTabView)
        {
            if (currentTab != 2)
            {
                AppStatistic.trackEvent(activityContext, "AnnexCenterScreenPhoto");
                currentTab = 2;
                initTimeFormat();
            }
        }
        else if (view == videoTabView)
        {
            if (currentTab != 3)
            {
                AppStatistic.trackEvent(activityContext, "AnnexCenterScreenVideo");
                currentTab = 3;
                initTimeFormat();
            }
        }
        else if (view == otherTabView)
        {
            if (currentTab != 4)
            {
                AppStatistic.trackEvent(activityContext, "AnnexCenterScreenOther");
                currentTab = 4;
                initTimeFormat();
            }
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // setContentView must come first because every init method looks up views in that layout.
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.attachment_management);
        activityContext = this;
        LayoutInflater.from(activityContext);
        actionClickListener = new ActionClickListener();
        
        String accountUid = getIntent().getStringExtra(accountUidKey);
        // An unknown or missing account uid closes the screen before any view is wired, so nothing
        // below runs.
        account = Preferences.getPreferences(activityContext).getAccount(accountUid);
        if (null == account){
            finish();
            return;
        }
        // searchKeyword stays null here unless launchForResult supplied a search text.
        folderName = getIntent().getStringExtra(folderNameKey);
        searchOnOpen = getIntent().getBooleanExtra(searchOnOpenKey, false);
        searchKeyword = getIntent().getStringExtra(searchTextKey);
        // Binds the icon loader to this account's uuid and the app's task executor, with a cache
        // limit of 20.
        imageLoader = new AttachmentIconLoader();
        imageLoader.configure(account.getUuid(), ((Mail189App)K9.app).getTaskExecutor());
        imageLoader.setMaxCacheSize(20);
        // The order matters: initActionBar finds the empty-state views and the tip view that
        // notifyDataSetChanged touches, and initListView creates the adapter. initSearchBar runs
        // last because, when searchOnOpen is set, it types into the search box and calls
        // toggleSearch, which needs all of these.
        initActionBar();
        initListView();
        initTabViews();
        initActionButtons();
        initSearchBar();
        // Expands the first group so rows show without a tap.
        listView.expandGroup(0);
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Stops the pool from getExecutor so its threads do not outlive the screen; shutdown lets
        // tasks already submitted finish but accepts no new ones.
        if (executor != null)
        {
            executor.shutdown();
            executor = null;
        }
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
    }
    
    protected void initSearchBar()
    {
        searchButton = findViewById(IdRes.search_button);
        // The search button logs a statistic and turns search on; the back arrow goes through
        // onBackPressed so it follows the same mode-unwinding rules.
        searchButton.setOnClickListener(new OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                AppStatistic.trackEvent(activityContext, "AnnexCenterSearch");
                toggleSearch();
            }
        });
        searchBackButton = findViewById(IdRes.search_back);
        searchBackButton.setOnClickListener(new OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });
        
        searchCancelText = (TextView) findViewById(IdRes.search_cancel);
        // The cancel text sets a search_cancel result before going back, so the caller's
        // onActivityResult can close its own screen as well.
        searchCancelText.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent();
                intent.putExtra("search_cancel", true);
                setResult(Activity.RESULT_OK, intent);
                onBackPressed();
            }
        });
        titleBar = findViewById(IdRes.search_bar);
        titleText = (TextView) findViewById(IdRes.search_title);
        searchIcon = (ImageView) findViewById(IdRes.search_icon);
        searchIcon.setImageResource(DrawableRes.ic_search);
        searchEditText = (EditText) findViewById(IdRes.search_edit);
        // Every edit reaches onSearchTextChanged through this watcher, including the setText calls
        // this class makes itself.
        searchEditText.addTextChangedListener(searchWatcher);
        // 点击软键盘右下角搜索按钮时，关闭软键盘
        searchEditText.setOnEditorActionListener(new OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView view, int keyCode, KeyEvent paramKeyEvent)
            {
                // Returning false keeps the editor's default handling of the action; only the
                // keyboard is hidden, and the list refresh still comes from the text watcher.
                if (keyCode == EditorInfo.IME_ACTION_SEARCH) CommonUtils.hideSoftInput(activityContext, searchEditText);
                return false;
            }
        });
        searchClearContainer = (LinearLayout) findViewById(IdRes.search_clear);
        searchClearContainer.setOnClickListener(new OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                // Emptying the text fires the watcher, which hides this clear button and schedules
                // a refresh.
                searchEditText.setText("");
            }
        });
        
        //当用户就搜索搜索框内点击进入本页时,启动搜索
        if (this.searchOnOpen)
        {
            // With searchOnOpen set, the passed keyword is typed into the box and the cursor moved
            // to its end before toggleSearch turns search on, so the first match pass already uses
            // that keyword; this path needs a non-null search text.
            searchBackButton.setVisibility(View.VISIBLE);
            searchCancelText.setVisibility(View.VISIBLE);
            searchEditText.setText(this.searchKeyword);
            searchEditText.setSelection(this.searchKeyword.length());
            searchClearContainer.setVisibility(View.VISIBLE);
            toggleSearch();
        }
        else
        {
            // The cancel text is shown only on screens opened straight into search.
            searchCancelText.setVisibility(View.GONE);
        }
    }
    
    protected void initActionBar()
    {
        actionBar = (NavigationActionBar) findViewById(IdRes.navigation_bar);
        actionBar.showBackButton(true);
        actionBar.setTitle(activityContext.getResources().getString(StringRes.attachment_title));
        actionBar.getBackButton().setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View view)
            {
                onBackPressed();
            }
        });
        
        // The right button toggles choice mode, and toggleChoiceMode switches its label between
        // the manage and cancel strings.
        actionBar.getRightButton().setVisibility(View.VISIBLE);
        actionBar.setRightButtonText(activityContext.getResources().getString(StringRes.manage));
        actionBar.getRightButton().setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                AppStatistic.trackEvent(activityContext, "AnnexCenterChoice");
                toggleChoiceMode();
            }
        });
        
        emptyIcon = (ImageView) findViewById(IdRes.empty_icon);
        emptyText = (TextView) findViewById(IdRes.empty_text);
        
        // The slide tip is shown only once by notifyDataSetChanged, and a tap hides it for the
        // rest of this screen's life.
        tipView = findViewById(IdRes.slide_tip);
        tipView.setOnClickListener(new OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                tipView.setVisibility(View.GONE);
            }
        });
        
        selectAllBox = (CheckBox) findViewById(IdRes.select_all_checkbox);
        selectAllContainer = (LinearLayout) findViewById(IdRes.select_all_layout);
        // The select-all row is hidden for accounts that AccountUtils.is189Account accepts and
        // shown for all others.
        if (AccountUtils.is189Account(account))
        {
            selectAllContainer.setVisibility(View.GONE);
        }
        else
        {
            selectAllContainer.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Resets all five tabs to the normal color with hidden indicators, then highlights only
     * currentTab; a value outside 0 to 4 leaves every tab unhighlighted.
     */
    protected void updateTabStates()
    {
        allTabText.setTextColor(activityContext.getResources().getColor(ColorRes.tab_text_normal));
        allTabIndicator.setVisibility(View.GONE);
        fileTabText.setTextColor(activityContext.getResources().getColor(ColorRes.tab_text_normal));
        fileTabIndicator.setVisibility(View.GONE);
        photoTabText.setTextColor(activityContext.getResources().getColor(ColorRes.tab_text_normal));
        photoTabIndicator.setVisibility(View.GONE);
        videoTabText.setTextColor(activityContext.getResources().getColor(ColorRes.tab_text_normal));
        videoTabIndicator.setVisibility(View.GONE);
        otherTabText.setTextColor(activityContext.getResources().getColor(ColorRes.tab_text_normal));
        otherTabIndicator.setVisibility(View.GONE);
        if (currentTab == 0)
        {
            allTabText.setTextColor(activityContext.getResources().getColor(ColorRes.tab_text_selected));
            allTabIndicator.setVisibility(View.VISIBLE);
        }
        else if (currentTab == 1)
        {
            fileTabText.setTextColor(activityContext.getResources().getColor(ColorRes.tab_text_selected));
            fileTabIndicator.setVisibility(View.VISIBLE);
        }
        else if (currentTab == 2)
        {
            photoTabText.setTextColor(activityContext.getResources().getColor(ColorRes.tab_text_selected));
            photoTabIndicator.setVisibility(View.VISIBLE);
        }
        else if (currentTab == 3)
        {
            videoTabText.setTextColor(activityContext.getResources().getColor(ColorRes.tab_text_selected));
            videoTabIndicator.setVisibility(View.VISIBLE);
        }
        else if (currentTab == 4)
        {
            otherTabText.setTextColor(activityContext.getResources().getColor(ColorRes.tab_text_selected));
            otherTabIndicator.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Only onTextChanged does work: each change triggers the debounced refresh in
     * onSearchTextChanged.
     */
    protected TextWatcher searchWatcher = new TextWatcher()
    {
        
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            onSearchTextChanged();
        }
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
            
        }
        
        @Override
        public void afterTextChanged(Editable s)
        {
        
        }
        
    };
    
    /**
     * The one pending debounced refresh, replaced on every text change.
     */
    protected SearchRefresher refreshTask;
    
    /**
     * 
     * 搜索刷新逻辑
     * 
     */
    protected class SearchRefresher implements Runnable
    {
        
        /**
         * run() checks this flag, so a refresher that has been cancelled does nothing even if it
         * still gets to run.
         */
        public boolean cancelled = false;
        
        public void cancel()
        {
            cancelled = true;
        }
        
        @Override
        public void run()
        {
            if (!cancelled)
            {
                adapter.updateSearchMatches();
                adapter.notifyDataSetChanged();
            }
        }
        
    };
    
    /**
     * Debounces search. Each change cancels the pending refresher and posts a new one 250 ms later
     * on the edit text, so only the last change of a burst refreshes the list. For example, three
     * letters typed 100 ms apart give one refresh, about 250 ms after the third.
     */
    protected void onSearchTextChanged()
    {
        searchKeyword = searchEditText.getText().toString();
        // The clear button shows only while there is text to clear.
        if (!TextUtils.isEmpty(searchKeyword))
        {
            searchClearContainer.setVisibility(View.VISIBLE);
        }
        else
        {
            searchClearContainer.setVisibility(View.GONE);
        }
        if (refreshTask != null)
        {
            refreshTask.cancel();
            searchEditText.removeCallbacks(refreshTask);
            refreshTask = null;
        }
        refreshTask = new SearchRefresher();
        searchEditText.postDelayed(refreshTask, 250);
    }
    
    /**
     * 
     * 切换选择模式
     * 
     */
    protected void toggleChoiceMode()
    {
        // With no groups built yet there is nothing to select, so the mode can be neither entered
        // nor left.
        if (adapter.getGroupCount() == 0) return;
        if (choiceMode)
        {
            choiceMode = !choiceMode;
            // Leaving choice mode unchecks every item, so the next entry starts with nothing
            // selected.
            setAllSelected(false);
            choiceBar.setVisibility(View.GONE);
            actionBar.setRightButtonText(activityContext.getResources().getString(StringRes.manage));
            adapter.notifyDataSetChanged();
        }
        else
        {
            choiceMode = !choiceMode;
            actionBar.setRightButtonText(activityContext.getResources().getString(StringRes.cancel));
            choiceBar.setVisibility(View.VISIBLE);
            // The redraw shows check icons and hides the delete, more and status views on every
            // row.
            adapter.notifyDataSetChanged();
        }
    }
    
    /**
     * 
     * 排序逻辑
     * 
     */
    protected class DateComparator implements Comparator<AttachmentInfo>
    {
        
        /**
         * Sorts newest first: swapping the arguments reverses the natural order of Date, so an
         * item with a later date goes before one with an earlier date.
         */
        @Override
        public int compare(AttachmentInfo lhs, AttachmentInfo rhs)
        {
            return rhs.date.compareTo(lhs.date);
        }
        
    }
    
    /**
     * Sorts the adapter's master list in place while holding its lock, the same lock the adapter's
     * counting and matching loops take, then regroups through notifyDataSetChanged.
     */
    protected void sortAttachments()
    {
        DateComparator comparator = new DateComparator();
        synchronized (adapter.attachments)
        {
            Collections.sort(adapter.attachments, comparator);
        }
        adapter.notifyDataSetChanged();
    }
    
    /**
     * Flips one item's check, then recounts selectedCount over the whole master list instead of
     * adding or subtracting one.
     */
    protected void toggleSelected(AttachmentInfo info)
    {
    	Log.d("attachment_test", "select : " + info.checked);
        info.checked = !info.checked;
        selectedCount = adapter.countSelected();
        adapter.notifyDataSetChanged();
    }
    
    /**
     * One attachment row. The adapter and subclasses write its checked, matchesSearch and
     * pendingRemoval flags, and the adapter locks the instance while it reads or writes
     * matchesSearch and pendingRemoval.
     */
    public static class AttachmentInfo
    {
        public String cacheKey;
        
        public String fileName;
        
        public String messageId;
        
        public long attachmentId;
        
        public Date date;
        
        public String displayDate;
        
        /**
         * Marks an item for removal; commitPendingRemovals or notifyGroupSummary later drop every
         * marked item from the master list in one pass.
         */
        public boolean pendingRemoval;
        
        public String senderName;
        
        public String subject;
        
        /**
         * Selection state in choice mode, read and written by collectSelected, countSelected and
         * setAllChecked.
         */
        public boolean checked;
        
        /**
         * Set by updateSearchMatches from the tab filter and the search keyword; rows with false
         * stay in their group but are drawn GONE, and group headers and empty states are decided
         * from it.
         */
        public boolean matchesSearch;
        
        /**
         * A folder row gets the folder icon and no check icon, separator, sender or status icon.
         */
        public boolean isFolder = false;
        
        public String uri;
        
        public String displayPath;
        
        //是否已下载
        public boolean downloaded;
        
        public long cacheTime;
        
        public int category;
        
        public String remark;
        
        public String storageKey;
        
        /**
         * Formatted into the row's size text and compared with the 20 KB limit in filterVisible.
         */
        public long fileSize;
        
        /**
         * Compared case-sensitively with image/jpeg and image/png in filterVisible.
         */
        public String mimeType;
        
        public String thumbnailPath;
        
        public long createdTime;
        public String localPath;
        public String accountEmail;
        
        public DownloadTask cloudFile;
        
        public CachedAttachment attachmentSource;
        
        // Message and part of a local attachment, and its fetch state
        public String folder, messageUid, partKey, preview;
        public long receivedTime;
        public int index;
        public FetchAttachInfo fetchInfo;
                
    }
    
    /**
     * Picks the screen from the account type: accounts accepted by AccountUtils.is189Account go to
     * CloudAttachmentManagementActivity and all others to LocalAttachmentManagementActivity. No
     * search extras are passed, so the screen opens in browse mode.
     */
    public static void launch(Context context, Account account, String folderName)
    {
        Intent intent = new Intent();
        
        if (AccountUtils.is189Account(account))
        {
            intent.setClass(context, CloudAttachmentManagementActivity.class);
        }
        else
        {
            intent.setClass(context, LocalAttachmentManagementActivity.class);
        }
        
        intent.putExtra(accountUidKey, account.getUuid());
        intent.putExtra(folderNameKey, folderName);
        
        context.startActivity(intent);
    }
    
    /**
     * Asks for confirmation before the first share. Confirming stores the
     * packageinflo_permission_confirm flag, which ActionClickListener checks so later shares skip
     * this dialog; cancelling does nothing, so that share does not happen.
     */
    private void showConfirmDialog(final ArrayList<AttachmentInfo> selected)
    {
        String title = activityContext.getResources().getString(StringRes.permission_notice_title);
        String content = activityContext.getResources().getString(StringRes.permission_notice_message);
        String okText = activityContext.getResources().getString(StringRes.permission_notice_ok);
        
        DialogUtils.showCustomConfirmDialog(activityContext, title, content, okText, "",
                new DialogUtils.ConfirmCallback()
                {
                    
                    @Override
                    public void yesClicked(TextView view, Dialog dialog)
                    {
                        dialog.dismiss();
                        CommonUtils.markPrefFlag(activityContext, "packageinflo_permission_confirm");
                        shareAttachments(selected);
                    }
                    
                    @Override
                    public void cancelClicked(TextView view)
                    {
                        
                    }
                }, true);
    }
    
    /**
     * Chooses the screen the same way as launch and adds the search extras; when searchOpen is
     * true the screen starts in search with searchText. Request code 0 lets the caller's
     * onActivityResult receive a search_cancel result.
     */
    public static void launchForResult(Activity context, Account account, String folderName, boolean searchOpen, String searchText)
    {
        Intent intent = new Intent();
        if (AccountUtils.is189Account(account))
        {
            intent.setClass(context, CloudAttachmentManagementActivity.class);
        }
        else
        {
            intent.setClass(context, LocalAttachmentManagementActivity.class);
        }
        intent.putExtra(accountUidKey, account.getUuid());
        intent.putExtra(folderNameKey, folderName);
        intent.putExtra(searchOnOpenKey, searchOpen);
        intent.putExtra(searchTextKey, searchText);

        context.startActivityForResult(intent, 0);
    }
    
    //启动只有已下载的附件界面
    public static void launchDownloaded(Activity context, Account account, int requestCode)
    {
        // Opens DownloadedAttachManagementActivity for any account type, passing only the account
        // uid and the caller's request code.
        Intent intent = new Intent();
        intent.setClass(context, DownloadedAttachManagementActivity.class);
        intent.putExtra(accountUidKey, account.getUuid());
        context.startActivityForResult(intent, requestCode);
    }
    
    /**
     * Handles all four choice-bar buttons. It works only on items checked in choice mode, so
     * outside choice mode the selection is empty and the user only gets the nothing-selected
     * toast.
     */
    protected class ActionClickListener implements OnClickListener
    {
        
        @Override
        public void onClick(View view)
        {
            final ArrayList<AttachmentInfo> selected = new ArrayList<AttachmentInfo>();
            if (choiceMode) adapter.collectSelected(selected);
            
            if (selected.size() == 0)
            {
                CommonUtils.showShortToast(activityContext, "您没有选择任何附件");
                return;
            }
            
            if (view == forwardButton)
            {
                AppStatistic.trackEvent(activityContext, "AnnexCenterChoiceForward");
                // Forwarding needs every selected item downloaded: one undownloaded item blocks
                // the whole batch, and choice mode is left only when forwarding goes ahead.
                boolean allowed = true;
                for (AttachmentInfo info : selected)
                {// 存在未下载的附件
                    if (!info.downloaded)
                    {
                        allowed = false;
                        break;
                    }
                }
                if (!allowed)
                {
                    CommonUtils.showLongToast(activityContext, "存在未下载附件，请先下载附件后再进行转发");
                }
                else
                {
                    forwardAttachments(selected);
                    if (choiceMode) toggleChoiceMode();
                }
            }
            else if (view == slideButton)
            {
                AppStatistic.trackEvent(activityContext, "AnnexCenterChoiceSlide");
                // The download button passes the whole selection, already downloaded items
                // included, when at least one item is missing; when all are downloaded it only
                // shows a toast. Choice mode is left in both cases.
                boolean allowed = true;
                for (AttachmentInfo info : selected)
                {// 存在未下载的附件
                    if (!info.downloaded)
                    {
                        allowed = false;
                        break;
                    }
                }
                if (allowed)
                {
                    CommonUtils.showLongToast(activityContext, "所选附件已下载");
                }
                else
                {
                    downloadAttachments(selected);
                }
                if (choiceMode) toggleChoiceMode();
            }
            else if (view == shareButton)
            {
                AppStatistic.trackEvent(activityContext, "AnnexCenterChoiceShare");
                // Sharing, like forwarding, needs every item downloaded, but choice mode stays on
                // after a share.
                boolean allowed = true;
                for (AttachmentInfo info : selected)
                {// 存在未下载的附件
                    if (!info.downloaded)
                    {
                        allowed = false;
                        break;
                    }
                }
                if (!allowed)
                {
                    CommonUtils.showLongToast(activityContext, "存在未下载附件，请先下载附件后再进行分享");
                }
                else
                {
                    // 分享过不弹出提示框
                    if(!CommonUtils.getPrefBoolean(activityContext, "packageinflo_permission_confirm")){
                        showConfirmDialog(selected);
                    }else{
                        shareAttachments(selected);
                    }
                }
            }
            else if (view == deleteButton)
            {
                AppStatistic.trackEvent(activityContext, "AnnexCenterChoiceDelet");
                // The cloud subclass gets the cloud-specific prompt and every other screen shows
                // the delete_attachment_prompt string, both with an empty title. The confirm
                // button reads delete and the other reads cancel; confirming deletes the items and
                // leaves choice mode.
                String title = activityContext.getResources().getString(StringRes.delete_attachment_prompt);
                String delPrompt = activityContext.getResources().getString(StringRes.delete_cloud_attachment_prompt);
                if (!(AbsAttachmentManagementActivity.this instanceof CloudAttachmentManagementActivity))
                {
                    delPrompt = title;
                }
                String content = activityContext.getResources().getString(StringRes.delete);
                String okText = activityContext.getResources().getString(StringRes.cancel);
                DialogUtils.showCustomConfirmDialog(activityContext, "", delPrompt,
                        content, okText, new DialogUtils.ConfirmCallback()
                        {
                            @Override
                            public void yesClicked(TextView view, Dialog dialog)
                            {
                                dialog.dismiss();
                                deleteAttachments(selected);
                                if (choiceMode) toggleChoiceMode();
                            }
                            
                            @Override
                            public void cancelClicked(TextView view)
                            {
                                
                            }
                        }, false);
            }
        }
    }
    
    /**
     * 
     * 设置全选
     * 
     * @param selected
     * 
     */
    protected void setAllSelected(boolean selected)
    {
        // Checks or unchecks every item in the master list, rows hidden by the filter included,
        // then recounts and redraws.
        adapter.setAllChecked(selected);
        selectedCount = adapter.countSelected();
        adapter.notifyDataSetChanged();
    }
    
    /**
     *匹配搜索关键字与列表中的文件名
     */
    protected boolean matchesFilter(String fileName){
        
        // An item passes when it fits the current tab and, in search mode, its name contains the
        // keyword ignoring case. For example, in tab 0 in search mode with keyword Rep, the name
        // report.docx lower-cases to report.docx, which contains rep, so it matches.
        boolean filterSatisfied = false;
        boolean searchSatisfied = true;
        
        // A null name is treated as empty so the type checks and the contains test do not fail.
        if(fileName == null)fileName = "";
        
        if(currentTab == 0){
            filterSatisfied = true;
        }
        else if(currentTab == 1){
            filterSatisfied = CommonUtils.isDocumentFile(fileName);
        }
        else if(currentTab == 2){
            filterSatisfied = CommonUtils.isImageFile(fileName);
        }
        else if(currentTab == 3){
            filterSatisfied = CommonUtils.isMediaFile(fileName);
        }
        else if(currentTab == 4)
        {
            // The other tab takes whatever the document, image and media checks all reject.
            filterSatisfied = !(CommonUtils.isDocumentFile(fileName)
                    || CommonUtils.isImageFile(fileName) || CommonUtils.isMediaFile(fileName));
        }
        
        // 搜索模式下关键字为空时不匹配任何文件
        if(searchMode)
        {
            // An empty or null keyword in search mode rejects every item, which is how entering
            // search blanks the list until the user types.
            String keyWord = searchKeyword != null ? searchKeyword : "";
            if (TextUtils.isEmpty(keyWord)
                    || !(fileName.toLowerCase().contains(keyWord.toLowerCase())))
            {
                searchSatisfied = false;
            }
        }
        
        return filterSatisfied && searchSatisfied;        
    }
    
    /**
     * 
     * 根据附件类型划分
     * 
     */
    protected void groupByType(ArrayList<List<AttachmentInfo>> lists,
            List<AttachmentInfo> attachments)
    {
        // Rebuilds six empty buckets and puts each attachment in the one chosen by
        // CommonUtils.getFileTypeCode, keeping master-list order inside a bucket. The buckets go
        // into groupedAttachments while items go into lists, so callers pass groupedAttachments as
        // lists, as notifyDataSetChanged does.
        groupedAttachments.clear();
        groupedAttachments.add(new ArrayList<AttachmentInfo>());
        groupedAttachments.add(new ArrayList<AttachmentInfo>());
        groupedAttachments.add(new ArrayList<AttachmentInfo>());
        groupedAttachments.add(new ArrayList<AttachmentInfo>());
        groupedAttachments.add(new ArrayList<AttachmentInfo>());
        groupedAttachments.add(new ArrayList<AttachmentInfo>());
        for (AttachmentInfo info : attachments)
        {
            // getFileTypeCode must return 0 to 5; any other value throws IndexOutOfBoundsException
            // from get.
            lists.get(CommonUtils.getFileTypeCode(info.fileName)).add(info);
        }
    }
    
    /**
     * 
     * 列表适配器
     * 
     */
    protected class AttachmentAdapter extends BaseExpandableListAdapter
    {
        
        /**
         * Master list of every attachment in display order, filled by subclasses; the loops in
         * this adapter take its lock before walking it.
         */
        protected ArrayList<AttachmentInfo> attachments = new ArrayList<AbsAttachmentManagementActivity.AttachmentInfo>();
        
        public AttachmentAdapter()
        {
            int[] indicatorStateSet = { LayoutIds.attachment_group_indicator };
        }
        
        /**
         * Deletes one row through the subclass hook by wrapping it in a one-element list, then
         * invalidates the list view so it rebinds from scratch.
         */
        void deleteChild(int groupPosition, int childPosition)
        {
            List<AttachmentInfo> attachments = groupedAttachments.get(groupPosition);
            ArrayList<AttachmentInfo> singleAttaches = new ArrayList<AttachmentInfo>();
            singleAttaches.add(attachments.get(childPosition));
            deleteAttachments(singleAttaches);
            notifyDataSetInvalidated();
        }
        
        //搜索匹配的文件数量
        public int countChecked(){
            // Counts items whose matchesSearch is true across the master list, whatever the
            // grouping; notifyDataSetChanged shows the empty state when this is zero.
            int result = 0;
            synchronized (attachments)
            {
                for(AttachmentInfo info : attachments)
                {
                    synchronized (info)
                    {
                        if(info.matchesSearch)result++;
                    }
                }
            }
            return result;
        }
        
        //含有匹配文件的分组数量
        public int countCheckedGroups(){
            // Counts groups holding at least one match. The inner loop breaks on the first match,
            // so each group adds at most one; for example, three buckets with matches give 3
            // however many matches each holds.
            int result = 0;
            synchronized (groupedAttachments)
            {
                for(List<AttachmentInfo> infos : groupedAttachments){
                    synchronized (infos)
                    {
                        for(AttachmentInfo info : infos)
                        {
                            synchronized (info)
                            {
                                if(info.matchesSearch){
                                    result++;
                                    break;
                                }
                            }
                        }
                    }
                }
            } 
            return result;
        }
        //找到第一个含有匹配文件的group,没有则返回0
        public int findCheckedGroup(){                          
            // Returns the index of the first group with a match; 0 comes back both when group 0
            // matches and when no group does, so a caller cannot tell those two cases apart.
            synchronized (groupedAttachments)
            {
                int result = 0;
                for(List<AttachmentInfo> infos : groupedAttachments){
                    synchronized (infos)
                    {
                        for(AttachmentInfo info : infos)
                        {
                            synchronized (info)
                            {
                                if(info.matchesSearch){
                                    return result;
                                }
                            }
                        }
                    }
                    ++result;
                }
               return 0; 
            } 
            
        }
        
        public int getAttachmentCount()
        {
            return attachments.size();
        }
        
        /**
         * Counts checked items over the master list, rows hidden by the filter included.
         */
        public int countSelected()
        {
            int result = 0;
            synchronized (attachments)
            {
                for (AttachmentInfo info : attachments)
                {
                    if (info.checked) result++;
                }
            }
            return result;
        }
        
        /**
         * Drops the items flagged for removal from the master list.
         */
        public void commitPendingRemovals()
        {
            // Removes through the iterator so the list can shrink during the walk without a
            // ConcurrentModificationException; the list lock is taken before each item's lock, the
            // same order used across the adapter.
            synchronized (attachments)
            {
                for (java.util.Iterator<AttachmentInfo> it = attachments.iterator(); it.hasNext();)
                {
                    AttachmentInfo info = it.next();
                    synchronized (info)
                    {
                        if (info.pendingRemoval) it.remove();
                    }
                }
            }
        }
        
        /**
         * Unmarks every item, so a later commit removes nothing.
         */
        public void clearPendingRemoval()
        {
            synchronized (attachments)
            {
                for (AttachmentInfo info : attachments)
                {
                    synchronized (info)
                    {
                        info.pendingRemoval = false;
                    }
                }
            }
        }
        
        @Override
        public Object getChild(int groupPosition, int childPosition)
        {
            // Returns the item at the given position, or null when childPosition is not below the
            // master list size or the group lookup throws; a thrown exception is logged along with
            // the master list size.
            try
            {
                synchronized (attachments)
                {// 安全保护
                    if (childPosition < attachments.size())
                    {
                        return groupedAttachments.get(groupPosition).get(childPosition);
                    }
                }
            }
            catch (Exception e)
            {
                Log.e("k9", "getItem(" + childPosition + "), but mAttachments.size() = "
                        + attachments.size(), e);
            }
            return null;
        }
        
        @Override
        public long getChildId(int groupPosition, int childPosition)
        {
            // Ids come from positions, in line with hasStableIds returning false.
            return getCombinedChildId(groupPosition, childPosition);
        }
        
        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
                View convertView, ViewGroup parent)
        {
            // Reads the item straight from groupedAttachments, so positions must be valid for the
            // groups built by the last notifyDataSetChanged.
            final AttachmentInfo attachment = groupedAttachments.get(groupPosition).get(
                    childPosition);
            View view = convertView;
            if (view == null)
            {
                view = getLayoutInflater().inflate(LayoutIds.attachment_child_item, parent, false);
            }
            
            // A recycled row keeps its holder as its tag, so the view lookups run only once for
            // each new view.
            ChildViewHolder holder = (ChildViewHolder) view.getTag();
            if (holder == null)
            {
                holder = new ChildViewHolder();
                holder.itemRow = view.findViewById(IdRes.item_row);
                holder.checkIcon = (ImageView) view.findViewById(IdRes.item_check);
                holder.fileIcon = (ImageView) view.findViewById(IdRes.item_file_icon);
                holder.nameText = (TextView) view.findViewById(IdRes.item_name);
                holder.dateText = (TextView) view.findViewById(IdRes.item_date);
                holder.senderText = (TextView) view.findViewById(IdRes.item_sender);
                holder.separator = view.findViewById(IdRes.item_separator);
                holder.subjectText = (TextView) view.findViewById(IdRes.item_subject);
                holder.sizeText = (TextView) view.findViewById(IdRes.item_size);
                holder.deleteView = view.findViewById(IdRes.item_delete);
                holder.moreView = view.findViewById(IdRes.item_more);
                holder.openArea = view.findViewById(IdRes.item_open_area);
                holder.statusIcon = (ImageView) view.findViewById(IdRes.item_status_icon);
                holder.progressBar = (AttachmentCircleProgressBar)view.findViewById(IdRes.item_progress);
                holder.detailView =  view.findViewById(IdRes.item_detail);
                holder.extraView = view.findViewById(IdRes.item_extra);
                view.setTag(holder);
            }
            if (attachment != null)
            {
                // Rows that do not match stay in the adapter but collapse to GONE, which hides
                // them while keeping child positions aligned with groupedAttachments.
                holder.itemRow.setVisibility(attachment.matchesSearch ? View.VISIBLE : View.GONE);
                holder.nameText.setText(attachment.fileName);
                holder.dateText.setText(attachment.displayDate);
                // The sender visibility set here is overridden below: rows that are not folders
                // always show the sender view, and folder rows always hide it.
                if (!TextUtils.isEmpty(attachment.senderName))
                {
                    holder.senderText.setVisibility(View.VISIBLE);
                    holder.senderText.setText("发件人 " + attachment.senderName);
                }
                else
                {
                    
                    holder.senderText.setVisibility(View.GONE);
                }
                holder.subjectText.setText("主题：" + attachment.subject);
                holder.sizeText.setText(SizeFormatter.formatSize(activityContext, attachment.fileSize));
                // Check icons show only in choice mode and never on folders, but the icon image is
                // set for every row so a recycled view does not keep an old state.
                if (choiceMode && !attachment.isFolder)
                {
                    holder.checkIcon.setVisibility(View.VISIBLE);
                }
                else
                {
                    holder.checkIcon.setVisibility(View.GONE);
                }
                holder.checkIcon.setImageResource(attachment.checked ? DrawableRes.ic_checked
                        : DrawableRes.ic_unchecked);
                
                String fileName = attachment.fileName != null ? attachment.fileName : "";
                
                if (!attachment.isFolder)
                {
                    CommonUtils.setFileIcon(holder.fileIcon, fileName);
                    holder.separator.setVisibility(View.VISIBLE);
                    holder.senderText.setVisibility(View.VISIBLE);
                }
                else
                {
                    holder.fileIcon.setImageResource(DrawableRes.ic_folder);
                    holder.separator.setVisibility(View.GONE);
                    holder.senderText.setVisibility(View.GONE);
                    holder.statusIcon.setVisibility(View.GONE);
                }
                
                // In choice mode the delete, more and status views are hidden. Outside it only the
                // more view is turned back on, so delete and status keep whatever an earlier bind
                // or the subclass left.
                if (choiceMode)
                {
                    holder.deleteView.setVisibility(View.GONE);
                    holder.moreView.setVisibility(View.GONE);
                    holder.statusIcon.setVisibility(View.GONE);
                }
                else
                {
                    holder.moreView.setVisibility(View.VISIBLE);
                }
                
                // Listeners are attached again on every bind because rows are recycled, and each
                // one captures this bind's item and positions.
                holder.checkIcon.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View arg0)
                    {
                        toggleSelected(attachment);
                    }
                });
                holder.openArea.setOnClickListener(new OnClickListener()
                {
                    
                    @Override
                    public void onClick(View v)
                    {
                        onOpenAttachment(attachment);
                    }
                });
                holder.deleteView.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        deleteChild(groupPosition, childPosition);
                    }
                });
                // itemActionListener and itemCheckListener come from setItemActionListener and
                // setItemCheckListener and receive the row's group and child positions.
                holder.moreView.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        itemActionListener.onItemAction(view, groupPosition, childPosition);
                    }
                });
                holder.itemRow.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        itemCheckListener.onItemCheck(v, groupPosition, childPosition);
                    }
                });
                // The subclass hook runs last, so it can override any view state set above, such
                // as progress and status through updateChildProgress.
                onBindChild(attachment,holder);
            }
            return view;
        }
        
        @Override
        public int getChildrenCount(int groupPosition)
        {
            // Before the first regrouping there are no groups, so this returns 0 instead of
            // indexing an empty list.
            if (groupedAttachments.size() == 0)
            {
                return 0;
            }
            return groupedAttachments.get(groupPosition).size();
        }
        
        @Override
        public Object getGroup(int groupPosition)
        {
            return "FileFolder " + groupPosition;
        }
        
        @Override
        public int getGroupCount()
        {
            return groupedAttachments.size();
        }
        
        @Override
        public long getGroupId(int groupPosition)
        {
            return getCombinedGroupId(groupPosition);
        }
        
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                ViewGroup parent)
        {
        	     
            // A group header shows only when the group has children and at least one of them
            // matches.
            int childCount = getChildrenCount(groupPosition);
            String groupName = tabNames[groupPosition];
            boolean matches = false;
            for (AttachmentInfo info : groupedAttachments.get(groupPosition))
            {
                if (info.matchesSearch)
                {
                    matches = true;
                    break;
                }
            }
            
            View view = convertView;
            if (view == null)
            {
                view = getLayoutInflater().inflate(LayoutIds.attachment_group_item, parent, false);
            }
            
            GroupViewHolder holder = (GroupViewHolder) view.getTag();
            if (holder == null)
            {
                holder = new GroupViewHolder();
                holder.titleText = (TextView) view.findViewById(IdRes.group_title);
                holder.indicatorIcon = (ImageView) view.findViewById(IdRes.group_indicator);
                view.setTag(holder);
            }
            if (childCount > 0)
            {
                holder.titleText.setVisibility(matches ? View.VISIBLE : View.GONE);
                holder.indicatorIcon.setVisibility(matches ? View.VISIBLE : View.GONE);
                // When exactly one group has matches, its header is hidden too unless currentTab
                // is 1; tab 0 always has a single group, so its header never shows.
                holder.titleText.setText(groupName);
                
                //选择文件类型后listview只有一组数据，要隐藏第一条EGroupView，点击搜索搜索匹配有几个分组字符串就搜索就有几个分组，不是全部分组。比如搜索停留在全部分组，此时只有全部分组数据被隐藏，其他有匹配数据的分组仍然显示
                if (countCheckedGroups() == 1 && currentTab != 1)
                {
                    holder.titleText.setVisibility(View.GONE);
                    holder.indicatorIcon.setVisibility(View.GONE);
                }
            }
            else
            {
                holder.titleText.setVisibility(View.GONE);
                holder.indicatorIcon.setVisibility(View.GONE);
            }
          
            // The indicator image follows the expansion state even while hidden, so a recycled
            // header shows the right arrow once it becomes visible.
            holder.indicatorIcon.setImageResource(isExpanded ? DrawableRes.ic_group_expanded :
            	DrawableRes.ic_group_collapsed);
            
            return view;
        }
        
        @Override
        public boolean hasStableIds()
        {
            // Ids are built from positions, which change whenever the list is regrouped, so they
            // are not stable.
            return false;
        }
        
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition)
        {
            return false;
        }
        
        public void notifyGroupSummary()
        {
            // Collects the marked items first and removes them with one removeAll after the loop,
            // so the master list is not changed while it is being walked.
            List<AttachmentInfo> deleted = new ArrayList<AttachmentInfo>();
            synchronized (attachments)
            {
                for (AttachmentInfo info : attachments)
                {
                    synchronized (info)
                    {
                        if (info.pendingRemoval) deleted.add(info);
                    }
                }
                if (!deleted.isEmpty())
                {
                    attachments.removeAll(deleted);
                }
            }
        }
        
        @Override
        public void notifyDataSetChanged()
        {
            // Regroups on every redraw request: tab 0 shows the master list itself as the only
            // group, and other tabs rebuild the six type buckets, so changes to attachments appear
            // on the next call without any copying.
            if (currentTab == 0) // all
            {
                groupedAttachments.clear();
                groupedAttachments.add(attachments);
            }
            else
            {
                groupByType(groupedAttachments, attachments);
            }
            // In tab 1 the first group with a match is expanded, or group 0 when nothing matches.
            if(currentTab == 1)listView.expandGroup(adapter.findCheckedGroup());
            // A positive match count hides the empty state and, only the first time, shows the
            // slide tip and stores the flag so the tip never appears again.
            if (adapter.countChecked() > 0)
            {
                // 3.搜索数据不为空：结合搜索词，无匹配，“无搜索结果提示”；有匹配，列表
                emptyText.setVisibility(View.GONE);
                emptyIcon.setVisibility(View.GONE);
                if (!CommonUtils.getPrefBoolean(activityContext, "att_operation_slide_prompt"))
                {
                	tipView.setVisibility(View.VISIBLE);
                    CommonUtils.markPrefFlag(activityContext, "att_operation_slide_prompt");
                }
                
                if(countCheckedGroups() == 1){
                    if(currentTab == 0){
                    }
                }
            }
            else
            {
                // With no matches in search mode, an empty keyword shows nothing and a non-empty
                // one shows the no-results text. Outside search the icon is shown with an empty
                // message for the tab, and tabs 0 and 4 share the general text.
                if (searchMode)
                {
                	emptyIcon.setVisibility(View.GONE);
                    // 2.搜索数据为空：结合搜索词，无匹配，“无搜索结果提示”；有匹配，列表
                    if (TextUtils.isEmpty(searchKeyword))
                    {
                        emptyText.setVisibility(View.GONE);
                    }
                    else
                    {
                        emptyText.setVisibility(View.VISIBLE);
                        emptyText.setText(activityContext.getResources().getString(StringRes.no_search_results));
                    }
                }
                else
                {
                    // 1.原始数据为空：emptyView
                    emptyIcon.setVisibility(View.VISIBLE);
                    emptyText.setVisibility(View.VISIBLE);
                    if (currentTab == 1)
                    {
                        emptyText.setText(activityContext.getResources().getString(StringRes.empty_file_attachments));
                    }
                    else if (currentTab == 2)
                    {
                        emptyText.setText(activityContext.getResources().getString(StringRes.empty_photo_attachments));
                    }
                    else if (currentTab == 3)
                    {
                        emptyText.setText(activityContext.getResources().getString(StringRes.empty_video_attachments));
                    }
                    else
                    {
                        emptyText.setText(activityContext.getResources().getString(StringRes.empty_attachments));
                    }
                }
            }
            Log.d("AbsAttachment","notifyDataSetChanged: "+adapter.countCheckedGroups());
            // The base call comes last so the list reads the regrouped data.
            super.notifyDataSetChanged();
        }
        
        @Override
        public void notifyDataSetInvalidated()
        {
            super.notifyDataSetInvalidated();
        }
        
        /**
         * Linear scan of the master list that returns the first item with that id, or null.
         */
        public AttachmentInfo findAttachmentById(long attachmentId)
        {
            synchronized (attachments)
            {
                for (AttachmentInfo att : attachments)
                {
                    if (att.attachmentId == attachmentId) return att;
                }
            }
            return null;
        }
        
        /**
         * Appends checked items in master-list order without clearing bucket first, so callers
         * pass an empty list.
         */
        public void collectSelected(List<AttachmentInfo> bucket)
        {
            synchronized (attachments)
            {
                for (AttachmentInfo info : attachments)
                {
                    if (info.checked) bucket.add(info);
                }
            }
        }
        
        /**
         * Returns how many items changed; for example, with five items of which two are checked,
         * passing true changes three and returns 3.
         */
        public int setAllChecked(boolean checked)
        {
            int count = 0;
            synchronized (attachments)
            {
                for (AttachmentInfo info : attachments)
                {
                    if (info.checked != checked)
                    {
                        info.checked = checked;
                        count++;
                    }
                }
            }
            return count;
        }

            
        //更新搜索匹配,并不重新排序
        public void updateSearchMatches()
        {
            // Only the flags change; order and grouping stay as they are until the next
            // notifyDataSetChanged, so callers follow this with that call.
            synchronized (attachments)
            {
                for (AttachmentInfo info : attachments)
                {
                    synchronized (info)
                    {
                        if(matchesFilter(info.fileName)){
                            info.matchesSearch = true;
                        }else{
                            info.matchesSearch = false;
                        }
                    }
                }
            }
        }
        
    }
    
    protected void showActionMenu(List<AttachmentInfo> attachments,
            ArrayList<String> menuOptions,List<Integer> menuIcons)
    {
        // Builds a bottom list dialog from the parallel option and icon lists; the click listener
        // works out the tapped option from its text.
        new CN21BottomListDialog.Builder(activityContext).setItems(menuOptions).setIcons(menuIcons)
                .setItemClickListener(new ActionMenuListener(menuOptions, attachments))
                .setDismissListener(new CN21BottomListDialog.DismissListener()
                {
                    @Override
                    public void onCancel()
                    {
                        
                    }
                }).create();
    }
    
    class ActionMenuListener implements CN21BottomListDialog.ItemClickListener
    {
        List<String> options;
        
        List<AttachmentInfo> attachments;
        
        /**
         * Null or empty options throw IllegalArgumentException at construction, so a menu with
         * nothing to pick is rejected.
         */
        public ActionMenuListener(List<String> specifiedOptions,
                List<AttachmentInfo> groupedAttachments)
        {
            if (specifiedOptions == null || specifiedOptions.isEmpty())
            {
                throw new IllegalArgumentException();
            }
            this.options = specifiedOptions;
            this.attachments = groupedAttachments;
        }
        
        @Override
        public void onItemClick2(int position)
        {
            // Leaves choice mode first, then compares the tapped text with the localized move,
            // copy and save strings; any other text does nothing, so options must be built from
            // those same resources.
            if (choiceMode) toggleChoiceMode();
            String title = options.get(position);

            if (title.equals(activityContext.getResources().getString(StringRes.menu_move)))
            {
                moveAttachments(attachments);
            }
            else if (title.equals(activityContext.getResources().getString(StringRes.menu_copy)))
            {
                copyAttachments(attachments);
            }
            else if (title.equals(activityContext.getResources().getString(StringRes.menu_save)))
            {
                saveAttachments(attachments);
            }
        }
    }
    
    /**
     * 
     * ChildHolder
     * 
     */
    static class ChildViewHolder
    {
        View itemRow;
        
        ImageView checkIcon; // 附件多选图标
        
        ImageView fileIcon; // 附件类型图标
        
        TextView nameText; // 附件名称
        
        TextView dateText; // 附件时间
        
        TextView senderText; // 发件人
        
        View separator; // 发件人、大小分隔线
        
        TextView subjectText; // 主题：
        
        TextView sizeText;
        
        View deleteView; // 非选择模式下，删除View
        
        View extraView;
        
        View moreView; // 非选择模式下，更多View
        
        View detailView;
        
        View openArea;
        
        /**
         * The status icon and progress bar are set by updateChildProgress, through the subclass's
         * onBindChild.
         */
        ImageView statusIcon;
        
        AttachmentCircleProgressBar progressBar;
        
    }
    
    class GroupViewHolder
    {
        TextView titleText;
        
        ImageView indicatorIcon;
    }

    /**
     * Hooks with empty defaults for subclasses to override: onOpenAttachment runs when a row's
     * open area is tapped, and onBindChild runs at the end of every row bind.
     */
    protected void onOpenAttachment(AttachmentInfo att){
       //to be implemented by subclass 
    }
    protected void onBindChild(AttachmentInfo att, ChildViewHolder holder){
      //to be implemented by subclass 
    }
    /**
     * Called from the confirmed delete dialog with all checked items and from deleteChild with one
     * item.
     */
    protected void deleteAttachments(List<AttachmentInfo> attachments){
        //to be implemented by subclass 
    }
    /**
     * Called with the whole selection when at least one item is not downloaded.
     */
    protected void downloadAttachments(List<AttachmentInfo> attachments){
        //to be implemented by subclass 
    }
    /**
     * Called only when every selected item is downloaded.
     */
    protected void forwardAttachments(List<AttachmentInfo> attachments){
        //to be implemented by subclass 
    }
    /**
     * Called when every item is downloaded and the permission notice has been confirmed, either
     * just now or before.
     */
    protected void shareAttachments(List<AttachmentInfo> attachments){
        //to be implemented by subclass 
    }
    /**
     * Copy, move and save are reached from ActionMenuListener with the list given to
     * showActionMenu.
     */
    protected void copyAttachments(List<AttachmentInfo> attachments){
        //to be implemented by subclass 
    }
    protected void moveAttachments(List<AttachmentInfo> attachments){
        //to be implemented by subclass 
    }
    protected void saveAttachments(List<AttachmentInfo> attachments){
        //to be implemented by subclass 
    }

    /**
     * Notified when a row is tapped, with the row's group and child positions.
     */
    public interface ItemCheckListener
    {
        public void onItemCheck(View view, int groupPos, int childPos);
    }

    public interface ItemActionListener
    {
        public void onItemAction(View view, int groupPos, int childPos);
    }
    
    /**
     * Unset by default; getChildView calls these on row taps and more taps, so a subclass sets
     * both before the user can tap rows.
     */
    private ItemCheckListener itemCheckListener;
    private ItemActionListener itemActionListener;

    public void setItemCheckListener(ItemCheckListener listener) {
        this.itemCheckListener = listener;
    }

    public void setItemActionListener(ItemActionListener listener) {
        this.itemActionListener = listener;
    }

    /**
     * Maps a load state onto row views. State 0, not loaded, hides the progress bar, open area and
     * status icon; state 2, pending, shows progress at 0; state 1, loading, shows the given
     * progress. State 3, done, hides progress and the open area and shows the status icon only
     * when the sender view is visible and choice mode is off, which getChildView leaves true for
     * non-folder rows. Any other state changes nothing.
     */
    public void updateChildProgress(ChildViewHolder holder,int attachState,int progress){
        
        switch(attachState){
        case 3:
            // 加载完成
            holder.progressBar.setVisibility(View.GONE);
            holder.openArea.setVisibility(View.GONE);
            if (holder.senderText.getVisibility() == View.VISIBLE && !choiceMode)
            {
                holder.statusIcon.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.statusIcon.setVisibility(View.GONE);
            }
            break;
        case 1:
            // 加载中
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.progressBar.setProgress(progress);
            holder.openArea.setVisibility(View.VISIBLE);
            break;
        case 2:
            // 准备加载
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.progressBar.setProgress(0);
            holder.openArea.setVisibility(View.VISIBLE);
            break;
        case 0:
            // 未加载
            holder.progressBar.setVisibility(View.GONE);
            holder.openArea.setVisibility(View.GONE);
            holder.statusIcon.setVisibility(View.GONE);
            break;
            
        }

    }
    
    /**
     * 过滤掉20K以下的jpeg/png图片
     */
    protected ArrayList<AttachmentInfo> filterVisible(ArrayList<AttachmentInfo> attachments)
    {
        
        // Keeps everything except jpeg or png images under 20 * 1024 = 20480 bytes: a 15000-byte
        // image/png is dropped, a 15000-byte application/pdf is kept, and a 20480-byte image/jpeg
        // is kept because the test is strictly less than. Every item needs a non-null mimeType,
        // since equals is called on it.
        synchronized (attachments)
        {
            return  (ArrayList<AttachmentInfo>) ListUtils.filter(attachments,
                    new Filter<AttachmentInfo>()
                    {
                        @Override
                        public boolean matches(AttachmentInfo attachmentInfoHolder)
                        {
                            Log.d("AbsAttachmentManagement","judge: attachmentInfoHolder size->"+attachmentInfoHolder.fileSize);
                            Log.d("AbsAttachmentManagement","judge: attachmentInfoHolder contentType->"+attachmentInfoHolder.mimeType);

                            //20K以下的图不显示
                            if ((attachmentInfoHolder.mimeType.equals("image/jpeg") ||
                                    attachmentInfoHolder.mimeType.equals("image/png"))
                                    && attachmentInfoHolder.fileSize < 20 * 1024){
                                return false;
                            } else {
                                return true;
                            }   
                        }
                    });
        }
    }
    
    protected String joinKeys(String key1, String key2){
        // Joins the two keys with an underscore, so a and b give a_b.
        return key1 + "_" + key2;
    }
}
