/*
 * Hosts the four bottom tabs of the mail app (mail list, calendar, contacts and personal settings)
 * in one activity. It swaps fragments in a shared content area and a shared left drawer. Each
 * intent, including the launch intent that onCreate hands over, goes through onNewIntent.
 * onNewIntent resolves the account with resolveAccountUuid and then handleIntentAccount, starts
 * per-account background tasks, and builds the tab the intent's extras ask for. Afterwards the tab
 * bar listener shows, hides or creates fragments on demand. Fragment fields are filled lazily,
 * first from the fragment manager by tag and otherwise by creating the fragment. The field
 * currentFragment decides which fragment receives back presses and activity results.
 */
package com.cyrovio.mailapp.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import app.calendar.CalendarAccount;
import app.calendar.CalendarManager;
import app.calendar.cache.CalendarReminder;
import app.calendar.cache.DateUtils;
import com.cn21.android.sharabletask.AbstractSharableTask;
import com.cn21.android.sharabletask.AccountGradeTask;
import com.cn21.android.sharabletask.BottomIconTask;
import com.cn21.android.sharabletask.EcloudUserInfoTask;
import com.cn21.android.sharabletask.GradePromptTask;
import com.cn21.android.sharabletask.MainTabRefresher;
import com.cn21.android.sharabletask.AccessSwitchTask;
import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.CommonUtils;
import com.cn21.android.utils.GalleryImageUtils;
import com.cn21.android.utils.task.BehaviorReporter;
import com.cn21.calendar.ui.activity.EventEditActivity;
import com.cn21.calendar.ui.fragment.CalendarNavigationFragment;
import com.cn21.calendar.ui.fragment.MonthlyCalendarFragment;
import com.cyrovio.ads.manage.AdManager;
import com.cyrovio.mailapp.AppStorage;
import com.cyrovio.mailapp.ColorRes;
import com.cyrovio.mailapp.DimenRes;
import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.MailAccount;
import com.cyrovio.mailapp.ResourceLabels;
import com.cyrovio.mailapp.AppFlavor;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.activity.mailcontact.MailContactActivity;
import com.cyrovio.mailapp.fragment.AccountFolderFragment;
import com.cyrovio.mailapp.fragment.BusinessVoListFragment;
import com.cyrovio.mailapp.fragment.DrawerFragment;
import com.cyrovio.mailapp.fragment.MailListFragment;
import com.cyrovio.mailapp.fragment.NavigationFragment;
import com.cyrovio.mailapp.fragment.SettingFragmentNew;
import com.cyrovio.mailapp.fragment.WebPageActivityFragment;
import com.cyrovio.mailapp.gesturelock.GesturePasswordStore;
import com.cyrovio.mailapp.log.AppStatistic;
import com.cyrovio.mailapp.mailapi.data.BottomIconInfo;
import com.cyrovio.mailapp.push.PushManager;
import com.cyrovio.mailapp.view.CN21.tabbar.CN21TabBar;
import com.cyrovio.mailapp.view.DrawerViewGroup;
import com.cyrovio.mailapp.view.MainDrawerLayout;
import com.cyrovio.mailapp.view.MeizuStatusBarUtils;
import com.cyrovio.mailapp.view.StatusBarUtils;
import com.cyrovio.mailapp.widget.SafeClickListener;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.fsck.k9.Preferences;
import com.fsck.k9.helper.EmailHelper;

import java.io.File;

/**
 * Each AccountFolderFragment this activity creates gets the activity as its account-change
 * listener, so onAccountChanged keeps the account field in step with the drawer's selection.
 */
public class MainFunctionActivity extends K9Activity implements  AccountFolderFragment.AccountChangeListener{

    /**
     * Index of the selected bottom tab: 0 mail, 1 calendar, 2 contacts, 3 personal settings.
     * Drawer locking, status bar styling and the floating skin icon all branch on it.
     */
    private int currentTab = 0;
    private int toolbarMode;
    /**
     * Window manager and view for the floating skin icon built in setupFloatingIcon. The view is
     * added to and removed from the window directly, outside the activity layout.
     */
    private WindowManager windowManager;
    private View floatingView;
    /**
     * Written by setPersonalModule and returned unchanged by initTimeFormat, and so by
     * getUnreadCount.
     */
    private int personalModule;
    MainDrawerLayout drawerLayout;

    /**
     * Fragment last shown in the content area. onActivityResult and onBackPressed test its type to
     * choose which fragment to forward to.
     */
    private NavigationFragment currentFragment;
    /**
     * The fragment fields below are null until first needed. Each is then taken from the fragment
     * manager by its tag (tab_1, tab_2, tab_3, tab_4, tab_left_1, tab_left_2, tab_business,
     * tab_webpage), so fragments restored after recreation are reused, and otherwise a new
     * fragment is created and added under that tag.
     */
    private MailListFragment messageListFragment;
    private WebPageActivityFragment webPageFragment;
    private BusinessVoListFragment businessFragment;
    private AccountFolderFragment leftNavigationFragment;
    private CN21TabBar tabBar;
    /**
     * Shared transaction. Each method that changes fragments begins a fresh one here and commits
     * it. hideTab only appends hide operations to whatever transaction is stored at that moment,
     * so it must run after one has been begun.
     */
    FragmentTransaction fragmentTransaction;
    private SettingFragmentNew settingFragment;
    private MonthlyCalendarFragment calendarFragment;
    private CalendarNavigationFragment calendarNavFragment;
    private MailContactActivity contactFragment;
    /**
     * Time of the back press that last showed the exit toast. It starts at 0, so against the
     * current clock the first press always just shows the toast.
     */
    private long lastBackPressTime = 0;
    private ImageView skinIcon;
    private Account account;
    private String folder;
    private String messageId;
    private String openFolderType;
    /**
     * Account uuid kept across recreation. handleIntentAccount uses it only when neither the
     * intent nor the application supplies an account uuid.
     */
    private String savedAccountUuid = null;
    private boolean fromPush = false;
    /**
     * Layout of the floating skin icon window, filled once in setupFloatingIcon and reused on
     * every add.
     */
    private WindowManager.LayoutParams windowParams = null;
    /**
     * Uuid that resolveAccountUuid found for the ecloud_open_account extra, or empty.
     * handleIntentAccount falls back to it when the intent has no account extra.
     */
    private String resolvedAccountUuid;
    private String openAccountEmail;
    /**
     * Set when the account to open was not found while a gesture password is stored. onResume
     * opens the custom setup screen once the gesture lock is off, then clears the flag.
     */
    private boolean pendingCustomSetup;
    /**
     * Tracks whether floatingView is currently attached, so toggleFloatingView adds and removes it
     * in strict pairs.
     */
    boolean floatingViewShown = false;

    /**
     * For every account that AccountUtils.isEcloudAccount accepts, reports a login behaviour at
     * most once per calendar day and starts an account grade task. The grade task reports to the
     * shared GradePromptTask instance.
     */
    private void refreshSharableTasks() {
        Account[] accounts = Preferences.getPreferences(this).getAccounts();
        if (accounts.length > 0) {
            for (Account account :accounts) {
                if (AccountUtils.isEcloudAccount(account)) {
                    // Compares the last report time for this email with now. For example, a report
                    // stored yesterday evening and a check this morning fall on different days, so
                    // a new login action is reported. A second check later today is skipped.
                    if (DateUtils.isDifferentDay(BehaviorReporter.getReportTime(account.getEmail()), System.currentTimeMillis())) {
                        BehaviorReporter reporter = new BehaviorReporter(this, account.getUuid());
                        reporter.reportBehavior(BehaviorReporter.loginAction);
                    }
                    Account[] mailAccounts = {account};
                    // Each account gets its own one-element array, so every grade task covers a
                    // single account.
                    new AccountGradeTask(mailAccounts).start(GradePromptTask.getInstance(this));
                }
            }
        }
    }

    /**
     * Starts one EcloudUserInfoTask per account that isEcloudAccount accepts, with results going
     * to the shared MainTabRefresher. Each such account must be a MailAccount, or the cast throws.
     */
    private void syncAccountTasks() {
        Account[] accounts = Preferences.getPreferences(this).getAccounts();
        if (accounts.length > 0) {
            for (Account account :accounts) {
                if (AccountUtils.isEcloudAccount(account)) {
                    MailAccount[] mailAccounts = {(MailAccount) account};
                    EcloudUserInfoTask userInfoTask = new EcloudUserInfoTask(mailAccounts);
                    userInfoTask.start(MainTabRefresher.getInstance(this));
                }
            }
        }
    }

    /**
     * Starts the bottom icon task for the current account. On success it redraws the tab bar with
     * the downloaded icons. Start and failure are ignored.
     */
    private void runAccountTask() {
        new BottomIconTask(account).start(new AbstractSharableTask.Listener<Void, Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // The redraw is passed through runIfActive, and currentTab is read when the
                // runnable runs, not when the task started.
                runIfActive(new Runnable() {
                    @Override
                    public void run() {
                        updateTabBar(currentTab);
                    }
                });
            }

            @Override
            public void onStart() {

            }


            @Override
            public void onFailure(Exception e) {

            }
        });
    }

    /**
     * Runs the one-time app service setup only while Mail189App.accountNotifyEnabled is false. It
     * is called from resolveAccountUuid before any account is opened.
     */
    private void initAppServices() {
        if (!Mail189App.accountNotifyEnabled) {
            Mail189App.setCloudEnabled(getApplicationContext(), true);
            new AccessSwitchTask(null).start(null);
            // Any exception from push registration, cloud manager, ad or statistics setup is
            // logged and swallowed. The default account's uuid below is still recorded either way.
            try {
                PushManager.getInstance(getApplicationContext()).registerPush(this);
                Mail189App.cloudManager.initialize();
                AdManager adManager = AdManager.getInstance();
                adManager.init(this, getResources().getString(StringRes.ad_app_id), getResources().getString(StringRes.ad_app_key));
                adManager.setAdEventHandledByAccessParty(true);
                adManager.enablePhoneMode(this);
                adManager.setLocationMode(this, false);
                AppStatistic.initApp(this);
            } catch (Exception e) {
                Log.i("k9", "Permissions Request e:" + e.getMessage());
            }
            // Seeds the application's last account uuid from the default account, so
            // handleIntentAccount can find an account when the intent names none.
            Account userAccount = Preferences.getPreferences(this).getDefaultAccount();
            if (userAccount != null) {
                ((Mail189App)getApplication()).setLastAccountUuid(userAccount.getUuid());
            }
        }
    }

    public int getCurrentTab() {
        return currentTab;
    }

    public int getToolbarMode() {
        return toolbarMode;
    }

    /**
     * Changes visibility only when the bar is not already gone, so repeated calls do nothing.
     */
    public void hideTabBar(){
        if (tabBar != null && tabBar.getVisibility() != View.GONE) {
            tabBar.setVisibility(View.GONE);
        }
    }

    /**
     * Action listener given to every content fragment. It logs a Mail event, then closes the
     * drawer if it is open and opens it otherwise.
     */
    private NavigationFragment.NavigationActionListener menuClickListener = new NavigationFragment.NavigationActionListener() {
        @Override
        public void onActionClick() {
            AppStatistic.trackEvent(MainFunctionActivity.this, "Mail");
            if (drawerLayout.getDrawerOpen()) {
                drawerLayout.closeWithCallback(null);
            } else {
                drawerLayout.openWithCallback(null);
            }
        }
    };

    /**
     * Builds a fresh calendar drawer fragment without adding it; callers add it under tag
     * tab_left_2. Selecting an item closes the drawer only when it is open, and hands the item's
     * listener to the close.
     */
    public void createCalendarNavigation() {
        calendarNavFragment = new CalendarNavigationFragment();
        calendarNavFragment.setActivity(this);
        calendarNavFragment.attachDrawerLayout(drawerLayout);
        calendarNavFragment.setCallback(new DrawerFragment.DrawerCallback() {
            @Override
            public void onItemSelected(DrawerViewGroup.DrawerListener listener) {
                if (drawerLayout.getDrawerOpen()) {
                    drawerLayout.closeWithCallback(listener);
                }
            }
        });
        calendarNavFragment.setOnCalendarSelectedListener(calendarNavListener);

    }

    /**
     * Reacts to a calendar chosen in the drawer. It reuses the calendar fragment (cached or found
     * under tab_2) and reloads it with the new account and folder. Otherwise it creates the
     * fragment, configures it and adds it.
     */
    private CalendarNavigationFragment.OnCalendarSelectedListener calendarNavListener = new CalendarNavigationFragment.OnCalendarSelectedListener() {

        @Override
        public void onCalendarSelected(CalendarAccount calendarAccount, String folderName, boolean isFromSetting) {
            if (calendarFragment == null) {
                calendarFragment = (MonthlyCalendarFragment) getSupportFragmentManager().findFragmentByTag("tab_2");
                if (calendarFragment != null) {
                    calendarFragment.setAccount(calendarAccount, folderName);
                    calendarFragment.reloadAccount();
                } else {
                    // The new fragment is configured before it is added, so it has its account,
                    // action listener and drawer from the start.
                    fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    calendarFragment = new MonthlyCalendarFragment();
                    calendarFragment.setAccount(calendarAccount, folderName);
                    calendarFragment.setActionListener(menuClickListener);
                    calendarFragment.setDrawerLayout(drawerLayout);
                    fragmentTransaction.add(IdRes.main_content, calendarFragment, "tab_2");
                    fragmentTransaction.commitAllowingStateLoss();
                    drawerLayout.setDefaultCallback(null);

                }
            } else {
                calendarFragment.setAccount(calendarAccount, folderName);
                calendarFragment.reloadAccount();
            }
        }
    };

    /**
     * Shows the contacts tab: hides the drawer content, then shows the cached or tagged contacts
     * fragment, or creates one under tab_3. Callers lock the drawer for this tab.
     */
    public void showContactTab(){
        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Contacts have no drawer content of their own, so whichever navigation fragment is alive
        // is hidden in the same transaction.
        hideLeftPanel(fragmentTransaction);
        if (contactFragment == null) {
            contactFragment = (MailContactActivity) getSupportFragmentManager().findFragmentByTag("tab_3");
            if (contactFragment != null) {
                fragmentTransaction.show(contactFragment);
            } else {
                contactFragment = new MailContactActivity();
                contactFragment.configure(false,"",false,"",-1L,true);
                contactFragment.setActionListener(menuClickListener);
                fragmentTransaction.add(IdRes.main_content, contactFragment, "tab_3");
            }
        } else {
            fragmentTransaction.show(contactFragment);
        }
        fragmentTransaction.commitAllowingStateLoss();
        drawerLayout.setDefaultCallback(null);
        currentFragment = contactFragment;
    }

    // 侧边栏滑出时显示的换肤入口悬浮按钮
    private void setupFloatingIcon() {
        // Inflated without a parent because the view goes straight into the window manager in
        // toggleFloatingView, not into the activity layout.
        floatingView = LayoutInflater.from(this).inflate(LayoutIds.floating_skin_icon, null);
        skinIcon = (ImageView) floatingView.findViewById(IdRes.skin_icon);
        final int iconSize = getResources().getDimensionPixelOffset(DimenRes.skin_icon_size);

        // The container and the inner icon both report a setting event, log ShowSkinSelectVC and
        // open IndividuationActivity. The icon uses SafeClickListener, whose repeated-click hook
        // does nothing here.
        floatingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Mail189App.cloudManager.reportEvent(account, "setting");
                AppStatistic.trackEvent(MainFunctionActivity.this, "ShowSkinSelectVC");
                IndividuationActivity.launch(MainFunctionActivity.this);
            }
        });
        skinIcon.setOnClickListener(new SafeClickListener() {
            @Override
            protected void onRepeatedClick() {
            }

            @Override
            protected void onSafeClick() {
                Mail189App.cloudManager.reportEvent(account, "setting");
                AppStatistic.trackEvent(MainFunctionActivity.this, "ShowSkinSelectVC");
                IndividuationActivity.launch(MainFunctionActivity.this);
            }
        });
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowParams = new WindowManager.LayoutParams();
        // An attached-dialog window that does not take focus and is not touch-modal. Touches
        // outside the small icon pass on to the activity, and keyboard focus stays there.
        windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
        windowParams.format = PixelFormat.RGBA_8888;
        windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        // With BOTTOM and RIGHT gravity, x and y count inward from the right and bottom edges, and
        // the window is a square of the icon size.
        windowParams.x = getResources().getDimensionPixelOffset(DimenRes.skin_icon_offset_x);
        windowParams.y = getResources().getDimensionPixelOffset(DimenRes.skin_icon_offset_y);
        windowParams.width = iconSize;
        windowParams.height = iconSize;
        windowParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;

    }

    /**
     * Forwards results to the fragment the user is looking at, chosen by currentFragment's type
     * and skipped if that fragment is destroyed. Request code 3001 always also goes to whichever
     * drawer fragments exist.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (currentFragment instanceof MailListFragment && !messageListFragment.isDestroyed()) {
            // The mail list only receives request codes 11, 12 and 13. Any other code is not
            // forwarded from this tab.
            if(requestCode == 11 || requestCode == 12 || requestCode == 13){
                messageListFragment.onActivityResult(requestCode, resultCode, data);
            }
        } else if(currentFragment instanceof MonthlyCalendarFragment && !calendarFragment.isDestroyed()){
            calendarFragment.onActivityResult(requestCode,resultCode,data);
        } else if(currentFragment instanceof MailContactActivity && !contactFragment.isDestroyed()){
            contactFragment.onActivityResult(requestCode,resultCode,data);
        } else if (currentFragment instanceof SettingFragmentNew && !settingFragment.isDestroyed()) {
            settingFragment.onActivityResult(requestCode, resultCode, data);
        } else if(currentFragment instanceof BusinessVoListFragment && !businessFragment.isDestroyed()){
            businessFragment.onActivityResult(requestCode, resultCode, data);
        } else if(currentFragment instanceof WebPageActivityFragment && !webPageFragment.isDestroyed()){
            webPageFragment.onActivityResult(requestCode, resultCode, data);
        }


        if (requestCode == 3001) {
            if (leftNavigationFragment != null) {
                leftNavigationFragment.onActivityResult(requestCode, resultCode, data);
            }
            if (calendarNavFragment != null){
                calendarNavFragment.onActivityResult(requestCode,resultCode,data);
            }
        }
        // Results other than RESULT_OK stop here, so the superclass only ever sees successful
        // results.
        if (resultCode != RESULT_OK)
            return;
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * First closes an open drawer. Otherwise it lets the visible mail, business, contacts or web
     * fragment consume the press, and if none does, applies the double-press exit.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.getDrawerOpen()) {
            drawerLayout.closeWithCallback(null);
            return;
        }

        // Stays true for the calendar and settings tabs, which are not asked, so a press there
        // goes straight to the exit check.
        boolean flag = true;
        if(currentFragment instanceof MailListFragment && !messageListFragment.isDestroyed()) {
            flag = messageListFragment.handleBackPressed();
        } else if(currentFragment instanceof BusinessVoListFragment && !businessFragment.isDestroyed()) {
            flag = businessFragment.handleBackPressed();
        } else if(currentFragment instanceof MailContactActivity && !contactFragment.isDestroyed()) {
            flag = contactFragment.handleBackPressed();
        } else if(currentFragment instanceof WebPageActivityFragment && !webPageFragment.isDestroyed()) {
            flag = webPageFragment.handleBackPressed();
        }

        // Worked example: a press at 10000 ms finds lastBackPressTime 0 (diff 10000 > 2000), shows
        // the toast and stores 10000. A press at 11500 gives diff 1500, so the app logs out and
        // the activity finishes. A press at 12500 instead would show the toast again.
        if (flag) {
            long curTime = System.currentTimeMillis();
            long diff = curTime - lastBackPressTime;
            if (diff > 2000) {//两次按键小于2秒时，退出应用
                CommonUtils.showShortToast(this, getResources().getString(StringRes.press_again_to_exit));
                lastBackPressTime = curTime;
            } else {
                Mail189App app = (Mail189App)getApplication();
                app.logout();
                finish();
            }
        }

    }

    /**
     * Builds the layout, drawer and tab bar listeners, guide and prompt checks, then passes the
     * launch intent to onNewIntent, which picks the account and first tab.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("view_test", "MainFunction onCreate");
        // Title removal must come before setContentView, as the platform rejects feature requests
        // after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_main_function);
        // A "bundle" extra opens the event editor for a new non-all-day event starting now, on top
        // of this activity.
        Bundle bundle = getIntent().getBundleExtra("bundle");

        if(bundle != null){
            AppStatistic.trackEvent(this, "PushNewAgenda");
            Intent intent = new Intent(this, EventEditActivity.class);
            intent.putExtra("extra_type",1);
            intent.putExtra("extra_time",System.currentTimeMillis());
            intent.putExtra("extra_isallday",false);
            intent.putExtra("extra_subject", "");
            startActivity(intent);
        }

        updateVipRedIcon();
        CalendarReminder.refresh();
        AppStatistic.initApp(this);

        if (savedInstanceState != null) {    //恢复之前保存的帐号
            savedAccountUuid = savedInstanceState.getString("current_account_uuid");
        }

        drawerLayout = (MainDrawerLayout)findViewById(IdRes.main_drawer);
        drawerLayout.setDrawerView(findViewById(IdRes.left_drawer));
        // Switches the status bar style as the drawer crosses half open, and shows the floating
        // skin icon while the mail tab's drawer is out.
        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            // Tracks which side of the 0.5 threshold the drawer was last on, so the status bar
            // mode is set only when that side changes, not on every slide event.
            boolean expanded = true;

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // Example: sliding from 0.3 to 0.6 sets dark mode off once. Further movement up to
                // 1.0 changes nothing until the offset drops below 0.5 again.
                if (slideOffset < 0.5) {
                    if (!expanded) {
                        setStatusBarMode(true);
                        expanded = true;
                    }
                } else if (slideOffset >= 0.5) {
                    if (expanded) {
                        setStatusBarMode(false);
                        expanded = false;
                    }
                }
                // On the mail tab the icon fades in with the drawer: an offset of 0.4 gives alpha
                // 0.4. A closed drawer or another tab removes the icon.
                if (slideOffset > 0.f && currentTab == 0) {
                    toggleFloatingView(true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) skinIcon.setAlpha(slideOffset);
                } else if (slideOffset == 0.f || currentTab != 0) {
                    toggleFloatingView(false);
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
            }

            @Override
            public void onDrawerClosed(View drawerView) {
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
        tabBar = (CN21TabBar) findViewById(IdRes.main_tab_bar);
        // Ignores re-selection of the current tab. Otherwise it sets drawer lock, hides the other
        // tabs, shows or builds this tab's fragments and restyles the status bar.
        tabBar.setTabListener(new CN21TabBar.TabListener() {
            @Override
            public void onTabSelected(int position) {

                // currentTab is updated before the switch, because updateDrawerLock only acts when
                // its tab argument equals currentTab.
                if (currentTab == position) {
                    return;
                } else {
                    currentTab = position;
                }
                switch (position) {
                    case 0:
                        updateDrawerLock(false, currentTab);
                        hideOtherTabs(currentTab);
                        fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        // refresh is 1 when no current account uuid is stored, else 0. It serves
                        // as the sort id for a new list and picks navigation sort 14 instead of 0.
                        int refresh = TextUtils.isEmpty(Mail189App.getCurrentAccountUuid(Preferences.getPreferences(MainFunctionActivity.this).getStorage())) ? 1 : 0;
                        int listMode;
                        // listMode, used for the folder statistic, comes from an existing list's
                        // sort mode, or equals refresh for a newly built one.
                        if (messageListFragment == null) {
                            messageListFragment = (MailListFragment)getSupportFragmentManager().findFragmentByTag("tab_1");
                            if(messageListFragment != null){
                                listMode = messageListFragment.getSortMode();
                                fragmentTransaction.show(messageListFragment);
                            }else{
                                reloadList(refresh);
                                fragmentTransaction.add(IdRes.main_content, messageListFragment, "tab_1");
                                listMode = refresh;
                            }
                        } else {
                            listMode = messageListFragment.getSortMode();
                            fragmentTransaction.show(messageListFragment);
                        }
                        currentFragment = messageListFragment;

                        if(businessFragment != null) {
                            fragmentTransaction.show(businessFragment);
                            currentFragment = businessFragment;
                        }
                        currentFragment = messageListFragment;

                        if(webPageFragment != null) {
                            fragmentTransaction.show(webPageFragment);
                            currentFragment = webPageFragment;
                        }

                        // The mail drawer fragment is reused when cached or tagged tab_left_1, and
                        // otherwise built with createLeftNavigation and added to the drawer
                        // container.
                        if (leftNavigationFragment == null) {
                            leftNavigationFragment = (AccountFolderFragment)getSupportFragmentManager().findFragmentByTag("tab_left_1");
                            if (leftNavigationFragment != null) {
                                fragmentTransaction.show(leftNavigationFragment);
                            } else {
                                if(refresh != 0){
                                    createLeftNavigation(14);
                                }else
                                    createLeftNavigation(0);
                                fragmentTransaction.add(IdRes.left_drawer, leftNavigationFragment, "tab_left_1");
                            }
                        } else {
                            fragmentTransaction.show(leftNavigationFragment);
                        }
                        fragmentTransaction.commitAllowingStateLoss();
                        drawerLayout.setDefaultCallback(null);
                        reportFolderStatistic(listMode);
                        break;
                    case 1:
                        // The calendar drawer is locked closed while there is no active calendar
                        // account, and unlocked otherwise.
                        if (CalendarManager.getInstance().getActiveAccount() == null) {
                            updateDrawerLock(true, currentTab);
                        }else{
                            updateDrawerLock(false, currentTab);
                        }

                        hideOtherTabs(currentTab);

                        fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        if (calendarFragment == null) {
                            calendarFragment = (MonthlyCalendarFragment)getSupportFragmentManager().findFragmentByTag("tab_2");
                            if (calendarFragment != null) {
                                fragmentTransaction.show(calendarFragment);
                                calendarFragment.refreshAd();
                            } else {
                                // initCalendar makes sure a calendar account exists before the new
                                // monthly fragment is added.
                                initCalendar(account);
                                fragmentTransaction.add(IdRes.main_content, calendarFragment, "tab_2");
                            }
                        } else {
                            fragmentTransaction.show(calendarFragment);
                            calendarFragment.refreshAd();
                        }
                        // Calendar drawer content follows the same reuse-or-create pattern under
                        // tag tab_left_2.
                        if (calendarNavFragment == null) {
                            calendarNavFragment = (CalendarNavigationFragment) getSupportFragmentManager().findFragmentByTag("tab_left_2");
                            if (calendarNavFragment != null) {
                                fragmentTransaction.show(calendarNavFragment);
                            } else {
                                createCalendarNavigation();
                                fragmentTransaction.add(IdRes.left_drawer, calendarNavFragment, "tab_left_2");
                            }
                        } else {
                            fragmentTransaction.show(calendarNavFragment);
                        }

                        fragmentTransaction.commitAllowingStateLoss();
                        drawerLayout.setDefaultCallback(null);
                        AppStatistic.trackEvent(MainFunctionActivity.this, "MainCalendar");
                        currentFragment = calendarFragment;
                        break;
                    // Contacts and personal settings lock the drawer closed and have no drawer
                    // content.
                    case 2:
                        updateDrawerLock(true, currentTab);
                        hideOtherTabs(currentTab);
                        AppStatistic.trackEvent(MainFunctionActivity.this, "MainContact");
                        showContactTab();
                        break;
                    case 3:
                        updateDrawerLock(true, currentTab);
                        hideOtherTabs(currentTab);
                        Mail189App.cloudManager.reportEvent(account, "intoMyPage");
                        AppStatistic.trackEvent(MainFunctionActivity.this, "MailPersonal");
                        showSettingTab(0);
                        break;

                }
                // Above LOLLIPOP the status bar is restyled per tab. Tabs 0 to 2 use dark mode
                // with the drawer colour. Tab 3 uses light mode with a skin image, the default
                // image when Mail189App.naviSkinBackgroundPosition is 0.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                    StatusBarUtils.removeStatusBarView(MainFunctionActivity.this);
                    if (currentTab < 3) {
                        setStatusBarMode(true);
                        StatusBarUtils.setDrawerStatusBarColor(MainFunctionActivity.this, (MainDrawerLayout)findViewById(IdRes.main_drawer), getResources().getColor(ColorRes.drawer_status_bar));
                    } else {
                        setStatusBarMode(false);
                        if (Mail189App.naviSkinBackgroundPosition == 0) {
                            StatusBarUtils.setStatusBarImage(MainFunctionActivity.this, DrawableRes.status_bar_default_skin, null);
                        } else {
                            StatusBarUtils.setStatusBarImage(MainFunctionActivity.this, DrawableRes.status_bar_custom_skin, null);
                        }
                    }
                }
            }

            @Override
            public void onExtraClick() {

            }
        });

        // Calls showGuide(3) when any of reservedFlagR, reservedFlagF or showVipRedicon is set.
        if (Mail189App.reservedFlagR || Mail189App.reservedFlagF || Mail189App.showVipRedicon) {
            showGuide(3);
        }

        // Integer division makes the test true only after a full day. For example, 90,000,000 ms /
        // 86,400,000 ms gives 1, so the guide shows, while 80,000,000 ms gives 0.
        long calendarAdDistance = System.currentTimeMillis() - Mail189App.showCalendarAdTime;
        final long day = 1000 * 60 * 60 * 24;
        if (Mail189App.showCalendarAdRedicon && calendarAdDistance / day >= 1) {
            showGuide(1);
        }

        // Must run before the drawer can slide, since the slide listener uses skinIcon and
        // floatingView.
        setupFloatingIcon();
        if(savedInstanceState != null){
            folder = savedInstanceState.getString("folder");
        }
        Mail189App application = (Mail189App)getApplication();
        if (application != null) {
            application.setAppSuspended(false);
        }
        // The launch intent takes the same path as later intents, so the first tab and account are
        // set up by onNewIntent.
        onNewIntent(getIntent());
        boolean needBetaUpgradePrompt = CommonUtils.isBetaUpdateRequired(this);
        boolean messagePolymerzationPromptUsed = CommonUtils.getPrefBoolean(this, "message_polymerzation_used_prompt");
        boolean itemSlideCalPromptUsed = CommonUtils.getPrefBoolean(this, "item_slide_cal_used_prompt");
        // With no beta upgrade needed, or reservedFlagD set, one of two first-use prompts opens
        // after 2 seconds. Message grouping comes first (needs subjectModeEnabled), then item
        // slide. reservedFlagD suppresses both. Otherwise only a beta flavour shows the upgrade
        // prompt.
        if (!needBetaUpgradePrompt || Mail189App.reservedFlagD) {
            if (!messagePolymerzationPromptUsed && Mail189App.subjectModeEnabled && !Mail189App.reservedFlagD) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        MainFunctionPromptActivity.show(MainFunctionActivity.this, "MessagePolymerzation");
                        if (Build.VERSION.SDK_INT >= 5) {
                            MainFunctionActivity.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        }
                    }
                }, 2000);
            } else if (!itemSlideCalPromptUsed && !Mail189App.reservedFlagD) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        MainFunctionPromptActivity.show(MainFunctionActivity.this, "ItemSlide");
                        if (Build.VERSION.SDK_INT >= 5) {
                            MainFunctionActivity.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        }
                    }
                }, 2000);
            }
        } else {
            if (AppFlavor.isBetaFlavor()) {
                BetaVersionUpgradePromptActivity.start(this);
            }
        }

    }

    /**
     * Sets the VIP red dot flag, in memory and in storage. While logged in it is raised if the VIP
     * centre was never opened or was last opened on another day. When logged out it is cleared.
     */
    private void updateVipRedIcon() {
        boolean isLogin = AccountUtils.getLoginAccount(this) != null;

        try {
            if (isLogin) {
                String isOpenTime = Preferences.getPreferences(this).getStorage().getString("openVipCenterTime", "");
                String currentTime = DateUtils.formatDateTime(System.currentTimeMillis());
                // An empty stored open time means the VIP centre was never opened, so the dot is
                // shown.
                if (TextUtils.isEmpty(isOpenTime)) {
                    Mail189App.showVipRedicon = true;
                    Preferences.getPreferences(this).getStorage().edit().putBoolean("isShowVipRedicon", true).commit();
                } else if (!TextUtils.isEmpty(currentTime) && !isOpenTime.substring(0, 10).equals(currentTime.substring(0, 10))) {
                    Mail189App.showVipRedicon = true;
                    Preferences.getPreferences(this).getStorage().edit().putBoolean("isShowVipRedicon", true).commit();
                }
            } else {
                Mail189App.showVipRedicon = false;
                Preferences.getPreferences(this).getStorage().edit().putBoolean("isShowVipRedicon", false).commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * Central entry for every intent. It resolves the account, finishes if none is usable, starts
     * the account tasks, then builds the calendar, contacts, personal or mail view. Those checks
     * run in that order, so the first matching extra wins.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Log.d("view_test", "MainFunction onNewIntent");
        setIntent(intent);
        openAccountEmail = intent.getStringExtra("ecloud_open_account");
        // resolveAccountUuid runs first because handleIntentAccount reads its result from
        // resolvedAccountUuid.
        resolvedAccountUuid = resolveAccountUuid(openAccountEmail);

        boolean accountReady;
        try {
            // Any exception while choosing the account counts as no account, so the activity
            // finishes instead of crashing.
            accountReady = handleIntentAccount(intent);
        } catch (Exception e) {
            accountReady = false;
        }

        if (!accountReady) {
            finish();
            // When no account was named in ecloud_open_account, the app is also marked suspended.
            if (TextUtils.isEmpty(openAccountEmail)) {
                Mail189App application = (Mail189App)getApplication();
                if (application != null) {
                    application.setAppSuspended(true);
                }
            }
            return;
        }
        AppStatistic.reportUserId(this);
        refreshSharableTasks();
        syncAccountTasks();
        runAccountTask();
        final boolean refresh = intent.getBooleanExtra("refreshNow", false);
        // One transaction is begun here and shared by whichever branch runs below; each branch
        // commits it.
        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        boolean goCalendar = intent.getBooleanExtra("open_calendar", false);
        // The allAccount extra becomes 1 or 0, used both as the list's sort id and for the folder
        // statistic.
        int allAccount = intent.getBooleanExtra("allAccount", false) ? 1 : 0;
        boolean isContact = intent.getBooleanExtra("open_contact", false);
        boolean isPersonal = intent.getBooleanExtra("open_personal", false);
        Uri uri = null;
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            uri = intent.getData();
        }
        if (messageListFragment != null) {
            messageListFragment.dismissPopup();
        }

        // The calendar branch removes any existing calendar fragments and adds fresh ones. The
        // month view opens at cal_time, or now when absent.
        if(goCalendar){
            if (drawerLayout.getDrawerOpen()) {
                drawerLayout.closeWithCallback(null);
            }
            if(calendarNavFragment == null) {
                calendarNavFragment = (CalendarNavigationFragment) getSupportFragmentManager().findFragmentByTag("tab_left_2");
                if (calendarNavFragment != null) {
                    fragmentTransaction.remove(calendarNavFragment);
                }
            }else{
                fragmentTransaction.remove(calendarNavFragment);
            }

            if(calendarFragment == null) {
                calendarFragment = (MonthlyCalendarFragment) getSupportFragmentManager().findFragmentByTag("tab_2");
                if (calendarFragment != null) {
                    fragmentTransaction.remove(calendarFragment);
                }
            }else{
                fragmentTransaction.remove(calendarFragment);
            }
            createCalendarNavigation();
            fragmentTransaction.add(IdRes.left_drawer, calendarNavFragment, "tab_left_2");

            long time = intent.getLongExtra("cal_time", System.currentTimeMillis());
            calendarFragment = new MonthlyCalendarFragment();
            calendarFragment.setActionListener(menuClickListener);
            calendarFragment.setSelectedTime(time);
            fragmentTransaction.add(IdRes.main_content, calendarFragment, "tab_2");
            fragmentTransaction.commitAllowingStateLoss();
            AppStatistic.trackEvent(this, "PushCalendar");
            drawerLayout.setDefaultCallback(null);
            // The tab index and tab bar selection are set directly here, so the tab listener's
            // early return for the same tab applies to later taps.
            currentTab = 1;
            tabBar.selectTab(currentTab);
            if (CalendarManager.getInstance().getActiveAccount() == null) {
                updateDrawerLock(true, currentTab);
            }else{
                updateDrawerLock(false, currentTab);
            }
            currentFragment = calendarFragment;
        } else if(isContact){
            if (drawerLayout.getDrawerOpen()) {
                drawerLayout.closeWithCallback(null);
            }
            AppStatistic.trackEvent(this, "PushContact");
            showContactTab();
            currentTab = 2;
            tabBar.selectTab(currentTab);
            updateDrawerLock(true, currentTab);
        }else if (isPersonal){
            if (drawerLayout.getDrawerOpen()) {
                drawerLayout.closeWithCallback(null);
            }
            int module = intent.getIntExtra("extra_push_personal_module", 0);
            showSettingTab(module);
            currentTab = 3;
            hideOtherTabs(currentTab);
            tabBar.selectTab(currentTab);
            updateDrawerLock(true, currentTab);
        }else {

            // Default branch: any existing mail drawer and mail list fragments are removed so the
            // list is rebuilt for the new account and folder. Settings is kept but hidden and
            // reset to module 0.
            if(leftNavigationFragment == null) {
                leftNavigationFragment = (AccountFolderFragment) getSupportFragmentManager().findFragmentByTag("tab_left_1");
                if (leftNavigationFragment != null)
                    fragmentTransaction.remove(leftNavigationFragment);
            }else{
                fragmentTransaction.remove(leftNavigationFragment);
            }

            if(messageListFragment == null) {
                messageListFragment = (MailListFragment) getSupportFragmentManager().findFragmentByTag("tab_1");
                if (messageListFragment != null)
                    fragmentTransaction.remove(messageListFragment);
            }else{
                fragmentTransaction.remove(messageListFragment);
            }

            if(settingFragment == null) {
                settingFragment = (SettingFragmentNew) getSupportFragmentManager().findFragmentByTag("tab_4");
                if (settingFragment != null){
                    settingFragment.setAction(account, 0);
                    fragmentTransaction.hide(settingFragment);
                }
            }else{
                settingFragment.setAction(account, 0);
                fragmentTransaction.hide(settingFragment);
            }

            messageListFragment = new MailListFragment();
            // With no folder from the intent or state, the list opens the account's inbox.
            if (TextUtils.isEmpty(folder)) {
                folder = account.getInboxFolderName();
            }

            // openFolderType picks the list mode. "unRead" gives 2 and "allFlagged" gives 3
            // (drawer sort 15 and 16). Otherwise the list uses allAccount and the drawer 14 when
            // allAccount is 1, else 0.
            if("unRead".equalsIgnoreCase(openFolderType)) {
                messageListFragment.configure(2, account, folder, refresh, messageId);
            } else if("allFlagged".equalsIgnoreCase(openFolderType)) {
                messageListFragment.configure(3, account, folder, refresh, messageId);
            } else {
                messageListFragment.configure(allAccount, account, folder, refresh, messageId);
            }

            messageListFragment.setActionListener(menuClickListener);
            messageListFragment.setDrawerLayout(drawerLayout);
            // A VIEW intent's data URI is passed to the new list as the LOCAL_FILE_VIEW_URI
            // argument.
            if (uri != null) {
                Bundle args = new Bundle();
                args.putString("LOCAL_FILE_VIEW_URI", uri.toString());
                messageListFragment.setArguments(args);
            }
            fragmentTransaction.add(IdRes.main_content, messageListFragment, "tab_1");

            // Builds the drawer fragment the same way createLeftNavigation does, apart from
            // choosing the sort id from openFolderType.
            leftNavigationFragment = new AccountFolderFragment();
            leftNavigationFragment.setAccountChangeListener(this);
            Bundle bundle = new Bundle();
            bundle.putString("ACCOUNTUUID", account.getUuid());
            leftNavigationFragment.setArguments(bundle);

            if("unRead".equalsIgnoreCase(openFolderType)) {
                leftNavigationFragment.setCurrent(account, folder, 15);
            } else if("allFlagged".equalsIgnoreCase(openFolderType)) {
                leftNavigationFragment.setCurrent(account, folder, 16);
            } else {
                leftNavigationFragment.setCurrent(account, folder, allAccount != 0 ? 14 : 0);
            }

            leftNavigationFragment.setActivity(this);
            leftNavigationFragment.setDrawerLayout(drawerLayout);
            leftNavigationFragment.setDrawerCallback(new AccountFolderFragment.DrawerCallback() {
                @Override
                public void setDrawerListener(DrawerViewGroup.DrawerListener listener) {
                    if (drawerLayout.getDrawerOpen()) {
                        drawerLayout.closeWithCallback(listener);
                    }
                }

                @Override
                public void onFolderSelected(String folderName) {
                    if (!EmailHelper.isNullOrEmpty(folderName) && messageListFragment != null) {
                        messageListFragment.refreshList();
                    }
                }
            });
            leftNavigationFragment.setFolderLoader(folderSelectListener);
            fragmentTransaction.add(IdRes.left_drawer, leftNavigationFragment, "tab_left_1");
            fragmentTransaction.commitAllowingStateLoss();
            currentTab = 0;
            tabBar.selectTab(currentTab);
            updateDrawerLock(false, currentTab);
            reportFolderStatistic(allAccount);
            // STAY_MESSAGELIST, set by startMessageList, closes an open drawer so the list itself
            // is visible.
            boolean stayMessageList = intent.getBooleanExtra("STAY_MESSAGELIST", false);
            if (stayMessageList) {
                if (drawerLayout.getDrawerOpen()) {
                    drawerLayout.closeWithCallback(null);
                }
            }
            currentFragment = messageListFragment;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Keeps the saved uuid for handleIntentAccount, as onCreate also does.
        savedAccountUuid = savedInstanceState.getString("current_account_uuid");
    }

    /**
     * Recomputes the VIP dot and status bar style for the current tab and drawer state, then
     * performs any deferred custom account setup.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateVipRedIcon();
        StatusBarUtils.setDrawerStatusBarColor(this, (MainDrawerLayout)findViewById(IdRes.main_drawer), getResources().getColor(ColorRes.drawer_status_bar));
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            StatusBarUtils.removeStatusBarView(this);
            if (currentTab < 3) {
                // On tabs 0 to 2 an open drawer uses light mode and a closed one dark mode,
                // matching the slide listener's threshold behaviour.
                if (drawerLayout.getDrawerOpen()) {
                    setStatusBarMode(false);
                } else {
                    setStatusBarMode(true);
                }
                StatusBarUtils.setDrawerStatusBarColor(this, (MainDrawerLayout)findViewById(IdRes.main_drawer), getResources().getColor(ColorRes.drawer_status_bar));
            } else {
                setStatusBarMode(false);
                if (Mail189App.naviSkinBackgroundPosition == 0) {
                    StatusBarUtils.setStatusBarImage(this, DrawableRes.status_bar_default_skin, null);
                } else {
                    StatusBarUtils.setStatusBarImage(this, DrawableRes.status_bar_custom_skin, null);
                }
            }
        }

        // Deferred setup from resolveAccountUuid runs only when accountNotifyEnabled is set and
        // gestureLocked is cleared, so it waits until the gesture lock is passed.
        if (Mail189App.accountNotifyEnabled && !Mail189App.gestureLocked && pendingCustomSetup
                && !TextUtils.isEmpty(openAccountEmail)) {
            // A fixed mail domain suffix is cut off before the name is handed to the setup screen,
            // leaving only the part before it.
            if (openAccountEmail.endsWith("@189.cn")) {
                openAccountEmail = openAccountEmail.substring(0, openAccountEmail.indexOf("@189.cn"));
            }
            MailSetCustomActivity.openEcloudAccount(this, openAccountEmail);
            pendingCustomSetup = false;
        }
    }

    /**
     * Saves the account uuid and folder only when they are set. onCreate reads them back for the
     * fallback paths.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (account != null) {
            outState.putString("current_account_uuid", account.getUuid());
        }
        if (folder != null) {
            outState.putString("folder", folder);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * The storage hint on settings item 2 is refreshed only when reservedFlagF is set. The mail
     * drawer's adapter is always refreshed when it exists.
     */
    public void refreshFragments() {
        if (settingFragment != null) {
            if (Mail189App.reservedFlagF) {
                settingFragment.updateItemHint(2, AccountUtils.getAvailableStorage(this));
            }
        }
        if (leftNavigationFragment != null) {
            leftNavigationFragment.refreshAdapter();
        }
    }

    public void showTabBar() {
        if (tabBar != null && tabBar.getVisibility() != View.VISIBLE) {
            tabBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the tab bar from downloaded icon files and bottom icon colours. Null arrays are
     * passed wherever no custom data exists.
     */
    private void updateTabBar(int currentTab) {
        if (tabBar != null) {
            Bitmap[] normalUrl = null;
            Bitmap[] selectedUrl = null;
            File[] normalIconFiles = AppStorage.getNormalIconDir().listFiles();
            File[] selectedIconFiles = AppStorage.getSelectedIconDir().listFiles();
            // Custom icon bitmaps are loaded only when both the normal and the selected icon
            // folders hold files. If either is empty, both arrays stay null.
            if ((normalIconFiles != null && normalIconFiles.length > 0) && (selectedIconFiles != null && selectedIconFiles.length > 0)) {
                normalUrl = GalleryImageUtils.loadThumbnails(this, normalIconFiles);
                selectedUrl = GalleryImageUtils.loadThumbnails(this, selectedIconFiles);
            }
            int[] normalText = null;
            int[] selectedText = null;
            BottomIconInfo.BottomIcon bottomIcon = BottomIconTask.getBottomIconData();
            // The colour arrays get one slot per configured icon. An icon missing either colour
            // keeps 0 in both arrays, and an unparseable colour string throws from parseColor.
            if (bottomIcon != null && bottomIcon.icons.size() > 0) {
                normalText = new int[bottomIcon.icons.size()];
                selectedText = new int[bottomIcon.icons.size()];
                for (int i = 0; i < bottomIcon.icons.size(); i++) {
                    if (!TextUtils.isEmpty(bottomIcon.icons.get(i).titleColor) && !TextUtils.isEmpty(bottomIcon.icons.get(i).selectedTitleColor)) {
                        normalText[i] = Color.parseColor(bottomIcon.icons.get(i).titleColor);
                        selectedText[i] = Color.parseColor(bottomIcon.icons.get(i).selectedTitleColor);
                    }
                }
            }

            tabBar.updateTabs(currentTab, normalUrl, selectedUrl, normalText, selectedText);
        }
    }

    /**
     * Maps the list mode to a statistics event: 1 is all inboxes and 2 is all unread. Any other
     * mode reports by matching the folder name against fixed labels and localized folder names,
     * and reports nothing when none matches.
     */
    private void reportFolderStatistic(int mode) {
        if (mode == 1) {
            AppStatistic.trackEvent(this, "ALLInbox");
        } else if (mode == 2) {
            AppStatistic.trackEvent(this, "AllUnread");
        } else {
            if (folder.equals(ResourceLabels.firstLabel)) {
                AppStatistic.trackEvent(this, "MyBill");
            } else if (folder.equals(getResources().getString(StringRes.folder_advertisement))) {
                AppStatistic.trackEvent(this, "Advertisement");
            } else if (folder.equals(getResources().getString(StringRes.folder_official_activities))) {
                AppStatistic.trackEvent(this, "OfficialActivities");
            } else if (folder.equals(getResources().getString(StringRes.folder_sent))) {
                AppStatistic.trackEvent(this, "SendFolder");
            } else if (folder.equals(getResources().getString(StringRes.folder_drafts))) {
                AppStatistic.trackEvent(this, "DraftBox");
            } else if (folder.equals(getResources().getString(StringRes.folder_deleted))) {
                AppStatistic.trackEvent(this, "DeleteFolder");
            } else if (folder.equals(getResources().getString(StringRes.folder_trash))) {
                AppStatistic.trackEvent(this, "DustbinFolder");
            } else if (folder.equals(account.getInboxFolderName())) {
                AppStatistic.trackEvent(this, "Inbox");
            }
        }
    }

    /**
     * Hides the fragments of every tab except the given one in a single transaction of its own. It
     * commits before the caller begins its next transaction in the shared field.
     */
    private void hideOtherTabs(int tab) {
        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (tab == 0) {
            hideTab(1);
            hideTab(2);
            hideTab(3);
        } else if (tab == 1) {
            hideTab(0);
            hideTab(2);
            hideTab(3);
        } else if (tab == 2) {
            hideTab(0);
            hideTab(1);
            hideTab(3);
        } else if (tab == 3) {
            hideTab(0);
            hideTab(1);
            hideTab(2);
        }
        fragmentTransaction.commitAllowingStateLoss();
    }

    public void setPersonalModule(int module) {
        personalModule = module;
    }

    public void setToolbarMode(int toolbarMode) {
        this.toolbarMode = toolbarMode;
    }

    public int initTimeFormat() {
        return personalModule;
    }

    /** The counts behind the navigation red point, under the names the older fragments use. */
    public int getUnreadCount() {
        return initTimeFormat();
    }

    public int getBusinessUnreadCount() {
        return getToolbarMode();
    }

    /**
     * Launch helpers below put the given string under "account", which handleIntentAccount reads
     * as an account uuid. CLEAR_TOP removes activities above an existing instance of this
     * activity.
     */
    public static void startCalendar(Context context, String calendar) {
        Intent intent;
        intent = new Intent(context, MainFunctionActivity.class);
        intent.putExtra("account", calendar);
        intent.putExtra("open_calendar", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    public static void startContact(Context context, String calendar) {
        Intent intent;
        intent = new Intent(context, MainFunctionActivity.class);
        intent.putExtra("account", calendar);
        intent.putExtra("open_contact", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Adds open_cloud. onNewIntent does not test for it, so the intent opens the default mail
     * branch.
     */
    public static Intent cloudIntent(Context context, String name) {
        Intent intent;
        intent = new Intent(context, MainFunctionActivity.class);
        intent.putExtra("account", name);
        intent.putExtra("open_cloud", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    public static Intent contactIntent(Context context, String calendar) {
        Intent intent;
        intent = new Intent(context, MainFunctionActivity.class);
        intent.putExtra("account", calendar);
        intent.putExtra("open_contact", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Adds hide operations for one tab's fragments to the current shared transaction. Tab 0 covers
     * the mail list, business list, web page and mail drawer. Fragments found by tag are cached
     * into their fields.
     */
    private void hideTab(int tab) {
        if (tab == 0) {
            if(messageListFragment == null) {
                messageListFragment = (MailListFragment) getSupportFragmentManager().findFragmentByTag("tab_1");
                if (messageListFragment != null)
                    fragmentTransaction.hide(messageListFragment);
            }else{
                fragmentTransaction.hide(messageListFragment);
            }
            if(businessFragment == null) {
                businessFragment = (BusinessVoListFragment) getSupportFragmentManager().findFragmentByTag("tab_business");
                if (businessFragment != null)
                    fragmentTransaction.hide(businessFragment);
            }else{
                fragmentTransaction.hide(businessFragment);
            }
            if(webPageFragment == null) {
                webPageFragment = (WebPageActivityFragment) getSupportFragmentManager().findFragmentByTag("tab_webpage");
                if (webPageFragment != null)
                    fragmentTransaction.hide(webPageFragment);
            }else{
                fragmentTransaction.hide(webPageFragment);
            }
            if(leftNavigationFragment == null) {
                leftNavigationFragment = (AccountFolderFragment) getSupportFragmentManager().findFragmentByTag("tab_left_1");
                if (leftNavigationFragment != null)
                    fragmentTransaction.hide(leftNavigationFragment);
            }else{
                fragmentTransaction.hide(leftNavigationFragment);
            }

        } else if (tab == 1) {
            if(calendarFragment == null) {
                calendarFragment = (MonthlyCalendarFragment) getSupportFragmentManager().findFragmentByTag("tab_2");
                if (calendarFragment != null)
                    fragmentTransaction.hide(calendarFragment);
            }else{
                fragmentTransaction.hide(calendarFragment);
            }
            if(calendarNavFragment == null) {
                calendarNavFragment = (CalendarNavigationFragment) getSupportFragmentManager().findFragmentByTag("tab_left_2");
                if (calendarNavFragment != null)
                    fragmentTransaction.hide(calendarNavFragment);
            }else{
                fragmentTransaction.hide(calendarNavFragment);
            }
        } else if (tab == 2) {
            if(contactFragment == null) {
                contactFragment = (MailContactActivity) getSupportFragmentManager().findFragmentByTag("tab_3");
                if (contactFragment != null)
                    fragmentTransaction.hide(contactFragment);
            }else{
                fragmentTransaction.hide(contactFragment);
            }

        } else if (tab == 3) {
            if(settingFragment == null) {
                settingFragment = (SettingFragmentNew) getSupportFragmentManager().findFragmentByTag("tab_4");
                if (settingFragment != null)
                    fragmentTransaction.hide(settingFragment);
            }else{
                fragmentTransaction.hide(settingFragment);
            }
        }
    }

    /**
     * Shows the settings fragment for the given module. An existing fragment is refreshed after
     * being shown. A new one is added under tab_4 and gets no refresh call here.
     */
    public void showSettingTab(int module) {
        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        hideLeftPanel(fragmentTransaction);
        if (settingFragment == null) {
            settingFragment = (SettingFragmentNew) getSupportFragmentManager().findFragmentByTag("tab_4");
            if (settingFragment != null) {
                settingFragment.setAction(account, module);
                fragmentTransaction.show(settingFragment);
                settingFragment.refreshContent();
            } else {
                settingFragment = new SettingFragmentNew();
                settingFragment.setAction(account, module);
                fragmentTransaction.add(IdRes.main_content, settingFragment, "tab_4");
            }
        } else {
            settingFragment.setAction(account, module);
            fragmentTransaction.show(settingFragment);
            settingFragment.refreshContent();
        }
        fragmentTransaction.commitAllowingStateLoss();
        drawerLayout.setDefaultCallback(null);
        currentFragment = settingFragment;
    }

    /**
     * Opens the given folder, or the default when query is null, and asks onNewIntent to close the
     * drawer. A null account throws here.
     */
    public static void startMessageList(Context context, Account account, String query) {
        Intent intent;
        intent = new Intent(context, MainFunctionActivity.class);
        intent.putExtra("account", account.getUuid());
        if (query != null) {
            intent.putExtra("folder", query);
        }
        intent.putExtra("STAY_MESSAGELIST", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Builds the mail drawer fragment for the current account and folder without adding it.
     * Callers add it under tab_left_1. Folder choices go to folderSelectListener, and a non-empty
     * folder name refreshes the list.
     */
    public void createLeftNavigation(int sortId) {
        leftNavigationFragment = new AccountFolderFragment();
        leftNavigationFragment.setAccountChangeListener(this);
        Bundle bundle = new Bundle();
        bundle.putString("ACCOUNTUUID", account.getUuid());
        leftNavigationFragment.setArguments(bundle);
        leftNavigationFragment.setCurrent(account, folder, sortId);
        leftNavigationFragment.setActivity(this);
        leftNavigationFragment.setDrawerLayout(drawerLayout);
        leftNavigationFragment.setDrawerCallback(new AccountFolderFragment.DrawerCallback() {
            @Override
            public void setDrawerListener(DrawerViewGroup.DrawerListener listener) {
                if (drawerLayout.getDrawerOpen()) {
                    drawerLayout.closeWithCallback(listener);
                }
            }

            @Override
            public void onFolderSelected(String folderName) {
                if (!EmailHelper.isNullOrEmpty(folderName) && messageListFragment != null) {
                    messageListFragment.refreshList();
                }
            }
        });
        leftNavigationFragment.setFolderLoader(folderSelectListener);
    }

    /**
     * Sets allAccount, so onNewIntent opens list mode 1 and drawer sort 14.
     */
    public static void startAllAccounts(Context context, String uuid,String query) {
        Intent intent;
        intent = new Intent(context, MainFunctionActivity.class);
        if (query != null) {
            intent.putExtra("folder", query);
        }
        intent.putExtra("account",uuid);
        intent.putExtra("allAccount", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    public static Intent folderIntent(Context context, String acc, String folder) {
        Intent intent;
        intent = new Intent(context, MainFunctionActivity.class);
        intent.putExtra("account", acc);
        intent.putExtra("folder", folder);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * A null account is sent as an empty uuid, which handleIntentAccount treats as absent and
     * replaces with a fallback account.
     */
    public static void startFolder(Context context, Account account, String folder) {
        Intent intent;
        intent = new Intent(context, MainFunctionActivity.class);
        intent.putExtra("account", account != null ? account.getUuid() : "");
        if (folder != null) {
            intent.putExtra("folder", folder);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Makes sure a calendar account is active, creating it from the given mail account only when
     * none is, then builds an unattached monthly fragment.
     */
    public void initCalendar(Account acct) {
        if (CalendarManager.getInstance().getActiveAccount() == null) {
            CalendarManager.getInstance().ensureAccount(acct);
        }
        calendarFragment = new MonthlyCalendarFragment();
        calendarFragment.setActionListener(menuClickListener);
    }

    public void refreshLeftAccount(Account account){
        if(leftNavigationFragment != null)
            leftNavigationFragment.selectEnterpriseFolder(account);
    }

    /**
     * refreshNow "1" becomes true. Any other value, including null, becomes false, so "0" and
     * "yes" both mean no immediate refresh.
     */
    public static void startMessageDetail(Context context, Account account, String query,
                                          String refreshNow, String messageId, String openFolderType) {
        Intent intent;
        intent = new Intent(context, MainFunctionActivity.class);
        intent.putExtra("account", account.getUuid());
        if (query != null) {
            intent.putExtra("folder", query);
        }
        refreshNow = (refreshNow != null && refreshNow.equals("1")) ? "true" : "false";
        if (!TextUtils.isEmpty(messageId)) {
            intent.putExtra("message_id", messageId);
        }
        intent.putExtra("refreshNow", Boolean.valueOf(refreshNow).booleanValue());
        intent.putExtra("extra_open_folder", openFolderType);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Builds a new, unattached list for the current account and folder with the given sort id; the
     * caller adds it.
     */
    public void reloadList(int sortId) {
        showMessageList(account, folder, sortId);
    }

    /**
     * Attaches or detaches the floating icon only on a real change, so addView and removeView
     * never run twice in a row for the same state.
     */
    private void toggleFloatingView(boolean show) {
        if (show != floatingViewShown) {
            if (show) {
                windowManager.addView(floatingView, windowParams);
                floatingViewShown = true;
            } else {
                windowManager.removeView(floatingView);
                floatingViewShown = false;
            }
        }
    }

    public static Intent calendarIntent(Context context, long time, String calendar) {
        Intent intent;
        intent = new Intent(context, MainFunctionActivity.class);
        intent.putExtra("account", calendar);
        intent.putExtra("cal_time", time);
        intent.putExtra("open_calendar", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    public static Intent personalIntent(Context context, String acc, int module) {
        Intent intent;
        intent = new Intent(context, MainFunctionActivity.class);
        intent.putExtra("account", acc);
        intent.putExtra("open_personal", true);
        intent.putExtra("extra_push_personal_module", module);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Hides only one drawer fragment, preferring the live mail drawer over the calendar drawer.
     */
    public void hideLeftPanel(FragmentTransaction transaction) {
        if (leftNavigationFragment != null && !leftNavigationFragment.isDestroyed()) {
            transaction.hide(leftNavigationFragment);
        } else if (calendarNavFragment != null && !calendarNavFragment.isDestroyed()) {
            transaction.hide(calendarNavFragment);
        }
    }

    /**
     * Replaces the list field with a new, unattached fragment and records folder as the current
     * folder. The caller must add it to a transaction.
     */
    public void showMessageList(Account account, String folder, int sortId) {
        messageListFragment = new MailListFragment();
        this.folder = folder;
        messageListFragment.configure(sortId, account, folder, false, null);
        messageListFragment.setActionListener(menuClickListener);
        messageListFragment.setDrawerLayout(drawerLayout);
    }

    /**
     * Uses a vendor-specific status bar helper when the device check matches, else the generic
     * one. Failures are printed and ignored so styling never interrupts the caller.
     */
    protected void setStatusBarMode(boolean bDark) {
        try {
            if (StatusBarUtils.isXiaomi()) {
                StatusBarUtils.setMiuiStatusBarDarkMode(this, bDark);
            } else if (StatusBarUtils.isMeizu()) {
                MeizuStatusBarUtils.setDarkMode(this, bDark);
            } else {
                StatusBarUtils.setStatusBarMode(this, bDark);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void setTabBarPosition(int position) {
        tabBar.clickTab(position);
    }

    /**
     * Applies the lock only when the given tab is the current one, so a stale request for another
     * tab is ignored.
     */
    public void updateDrawerLock(boolean isLock, int currentTab) {
        if (this.currentTab == currentTab) {
            if (isLock) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            } else {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
        }
    }

    /**
     * Handles drawer choices by replacing the content fragment. A normal folder gets a new mail
     * list, an enterprise folder a business list, and a special folder a web page.
     */
    private AccountFolderFragment.FolderLoader folderSelectListener = new AccountFolderFragment.FolderLoader() {
        @Override
        public void loadFolder(Account acc, String folder, int sortId) {
            fragmentTransaction = getSupportFragmentManager().beginTransaction();
            if (messageListFragment == null) {
                messageListFragment = (MailListFragment)getSupportFragmentManager().findFragmentByTag("tab_1");
                if (messageListFragment != null) {
                    fragmentTransaction.remove(messageListFragment);
                }
            } else {
                fragmentTransaction.remove(messageListFragment);
            }
            showMessageList(acc, folder, sortId);
            fragmentTransaction.add(IdRes.main_content, messageListFragment, "tab_1");
            fragmentTransaction.commitAllowingStateLoss();
            drawerLayout.setDefaultCallback(null);
            currentFragment = messageListFragment;
            // The business and web fragments are dropped after the commit above, so these removals
            // are left in a transaction that is already committed; only the fields are cleared.
            if (businessFragment != null) {
                fragmentTransaction.remove(businessFragment);
                businessFragment = null;
            }
            if (webPageFragment != null) {
                fragmentTransaction.remove(webPageFragment);
                webPageFragment = null;
            }
        }

        @Override
        public void loadEnterpriseFolder(Account acc) {
            // Any previous business list is removed and a new one added under tab_business, so
            // each selection starts fresh.
            fragmentTransaction = getSupportFragmentManager().beginTransaction();
            if (businessFragment == null) {
                businessFragment = (BusinessVoListFragment) getSupportFragmentManager().findFragmentByTag("tab_business");
                if (businessFragment != null) {
                    fragmentTransaction.remove(businessFragment);
                }
            } else {
                fragmentTransaction.remove(businessFragment);
            }
            businessFragment = new BusinessVoListFragment();
            businessFragment.setParams(acc, false, false, "");
            businessFragment.setActionListener(menuClickListener);
            fragmentTransaction.add(IdRes.main_content, businessFragment, "tab_business");
            fragmentTransaction.commitAllowingStateLoss();
            drawerLayout.setDefaultCallback(null);
            currentFragment = businessFragment;
        }

        @Override
        public void loadSpecialFolder(Account acc, String folderUrl) {
            // The web page fragment is rebuilt for each folder URL under tab_webpage, keyed to the
            // account's uuid.
            fragmentTransaction = getSupportFragmentManager().beginTransaction();
            if (webPageFragment == null) {
                webPageFragment = (WebPageActivityFragment) getSupportFragmentManager().findFragmentByTag("tab_webpage");
                if (webPageFragment != null) {
                    fragmentTransaction.remove(webPageFragment);
                }
            } else {
                fragmentTransaction.remove(webPageFragment);
            }
            webPageFragment = WebPageActivityFragment.newInstance(acc.getUuid(), folderUrl, false, "", true);
            webPageFragment.setActionListener(menuClickListener);
            fragmentTransaction.add(IdRes.main_content, webPageFragment, "tab_webpage");
            fragmentTransaction.commitAllowingStateLoss();
            drawerLayout.setDefaultCallback(null);
            currentFragment = webPageFragment;
        }
    };

    /**
     * Returns the uuid of the account matching openAccount, or "" when there is none. With an
     * empty openAccount and no accounts it sets up services and starts the account guide.
     * Otherwise an unknown account opens custom setup, at once or deferred to onResume when a
     * gesture password is stored.
     */
    private String resolveAccountUuid(String openAccount) {
        if (TextUtils.isEmpty(openAccount)) {
            Account[] accounts = Preferences.getPreferences(MainFunctionActivity.this).getAccounts();
            // A null account array skips this branch, so the guide opens only for an existing,
            // empty array.
            if (accounts != null && accounts.length <= 0) {
                // 未登录任何账号
                initAppServices();
                MailAccountGuideActivity.start(MainFunctionActivity.this);
            }
            return "";
        } else {
            initAppServices();
            Account[] accounts = Preferences.getPreferences(MainFunctionActivity.this).getAccounts();
            if (accounts != null && accounts.length > 0) {
                Account acct = AccountUtils.findAccountByEmail(MainFunctionActivity.this, openAccount);
                // A stored gesture password sets the global gestureLocked flag even for a known
                // account, which keeps onResume's deferred setup waiting.
                if (acct != null) {
                    String gestureLock = GesturePasswordStore.loadPassword(this);
                    if (!EmailHelper.isNullOrEmpty(gestureLock)) {
                        Mail189App.gestureLocked = true;
                    }
                    return acct.getUuid();
                }
            }

            // Unknown account: with a gesture password the setup is deferred via
            // pendingCustomSetup; without one, the custom setup opens immediately with the domain
            // suffix cut off.
            String gestureLock = GesturePasswordStore.loadPassword(this);
            if (!EmailHelper.isNullOrEmpty(gestureLock)) {
                Mail189App.gestureLocked = true;
                pendingCustomSetup = true;
            } else {
                String acctAac = openAccount;
                if (acctAac.endsWith("@189.cn")) {
                    acctAac = acctAac.substring(0, acctAac.indexOf("@189.cn"));
                }
                MailSetCustomActivity.openEcloudAccount(MainFunctionActivity.this, acctAac);
            }
            return "";
        }
    }

    /**
     * Picks the account in this order: the "account" extra, then the uuid resolved from
     * "ecloud_open_account", then the application's last account uuid, then the uuid saved in
     * instance state, then the default account, and makes it the app's active account (which the
     * reader starts from). Returns false and finishes when none yields an account.
     */
    private boolean handleIntentAccount(Intent intent) {
        String openAccountUuid = intent.getStringExtra("account");
        if (TextUtils.isEmpty(openAccountUuid) && !TextUtils.isEmpty(resolvedAccountUuid)) {
            openAccountUuid = resolvedAccountUuid;
        }

        String calendarReminderId = intent.getStringExtra("go_calendlar");
        if (!TextUtils.isEmpty(calendarReminderId)) {
            AppStatistic.trackEvent(this, "PushOpenAgenda");
        }

        // With no uuid yet, the application's last uuid is tried, then the saved one. The default
        // account is taken directly only when both are empty.
        if (TextUtils.isEmpty(openAccountUuid)) {
            openAccountUuid = ((Mail189App)getApplication()).getLastAccountUuid();
            if (TextUtils.isEmpty(openAccountUuid)) {
                if (!TextUtils.isEmpty(savedAccountUuid)) {
                    openAccountUuid = savedAccountUuid;
                } else {
                    // openAccountUuid stays empty on this path, so the lookup below is skipped and
                    // this default account is kept.
                    account = Preferences.getPreferences(getApplicationContext()).getDefaultAccount();
                }
            }
        } else {
            ((Mail189App)getApplication()).setLastAccountUuid(openAccountUuid);
        }

        // A uuid that matches no stored account yields a null account and ends in finish below.
        if (!TextUtils.isEmpty(openAccountUuid)) {
            account = Preferences.getPreferences(this).getAccount(openAccountUuid);
        }

        if (account == null) {
            finish();
            return false;
        }

        ((Mail189App)getApplication()).setLastAccountUuid(account.getUuid());
        ((Mail189App)getApplication()).setActiveAccount(account.getUuid());
        // The push statistics below fire only for push launches that carry a folder extra.
        fromPush = intent.getBooleanExtra("extra_from_push", false);
        if (fromPush) {
            AppStatistic.trackEvent(K9.app, "PushClick");
        }

        folder = intent.getStringExtra("folder");
        messageId = intent.getStringExtra("message_id");
        openFolderType = intent.getStringExtra("extra_open_folder");
        // Without a folder extra the account's auto-expand folder is used.
        if (folder == null) {
            folder = account.getAutoExpandFolderName();
        } else if (fromPush) {
            if (folder.equals("INBOX")) {
                AppStatistic.trackEvent(getApplicationContext(), "push_ReFlesh");
            } else if (folder.equals(ResourceLabels.firstLabel)) {
                AppStatistic.trackEvent(getApplicationContext(), "push_MyBill");
            } else if (folder.equals(ResourceLabels.secondLabel)) {
                AppStatistic.trackEvent(getApplicationContext(), "push_Advertisement");
            } else if (folder.equals(ResourceLabels.thirdLabel)) {
                AppStatistic.trackEvent(getApplicationContext(), "push_OfficialActivities");
            }
        }
        return true;
    }

    /**
     * Takes the new account only when both the new and the current accounts exist and their uuids
     * differ. A null argument, or no current account, leaves the field as it is.
     */
    @Override
    public void onAccountChanged(Account account) {
        if (account != null && this.account != null && !this.account.getUuid().equals(account.getUuid())) {
            this.account = account;
        }
    }

    public void showGuide(final int type){

    }
}
