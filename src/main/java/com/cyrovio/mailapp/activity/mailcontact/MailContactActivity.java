/*
 * Shows the contacts of the mail account whose address matches the active calendar account, with
 * pull-to-refresh, a letter side bar, a search filter, an edit mode for composing to or deleting
 * checked contacts, and a mode that lists contacts from the phone. When an account matches, it
 * configures the avatar loader, registers two local broadcast receivers and starts a
 * RefreshContactTask on a one-thread executor. The adapter's items list is what the user sees.
 * cachedContacts keeps the full loaded list that search filters, and contactsSnapshot keeps the
 * list that leaving phone-contact mode restores. An integer emptyState picks which panel the
 * footer view shows. Broadcasts about contact edits and account changes, and onResume, either
 * patch the list or rebind everything.
 */
package com.cyrovio.mailapp.activity.mailcontact;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cn21.android.utils.CommonUtils;
import com.cn21.android.utils.SearchKeyBuilder;
import com.cn21.android.utils.task.ContactImporter;
import com.cyrovio.mail189.activity.setup.M189AccountEdit;
import com.cyrovio.mailapp.ColorRes;
import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.activity.DialogUtils;
import com.cyrovio.mailapp.activity.K9Activity;
import com.cyrovio.mailapp.activity.LocalContactImportActivity;
import com.cyrovio.mailapp.activity.MailSetCustomActivity;
import com.cyrovio.mailapp.activity.MainFunctionActivity;
import com.cyrovio.mailapp.activity.MessageCompose;
import com.cyrovio.mailapp.activity.PermissionResultHandler;
import com.cyrovio.mailapp.activity.PortalPageLauncher;
import com.cyrovio.mailapp.avatar.AvatarLoader2;
import com.cyrovio.mailapp.log.AppStatistic;
import com.cyrovio.mailapp.mailapi.TokenCache;
import com.cyrovio.mailapp.mailcontact.ContactGroup;
import com.cyrovio.mailapp.mailcontact.ContactManager;
import com.cyrovio.mailapp.mailcontact.ContactSummary;
import com.cyrovio.mailapp.mailcontact.FourPartKey;
import com.cyrovio.mailapp.mailcontact.ContactException;
import com.cyrovio.mailapp.view.ContactSideBar;
import com.cyrovio.mailapp.view.NavigationActionBar;
import com.cyrovio.mailapp.view.PullToRefreshListView;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.fsck.k9.Preferences;
import app.calendar.CalendarAccount;
import app.calendar.CalendarManager;
import app.task.AutoCancelTask;
import app.task.CancelRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves as the click listener for the action-panel views and the two title views. onClick tells
 * them apart by object identity, or by view id for the expand, more-menu and batch-delete views.
 */
public class MailContactActivity extends AbsMailContactActivity implements
        View.OnClickListener {
    /**
     * Time in milliseconds of the last list-item tap that was let through. Zero means no tap has
     * been accepted yet, so the first tap is never throttled.
     */
    private long lastClickTime = 0; //点击时间 

    protected ContactSideBar contactSideBar;
    protected TextView sideBarLetter = null;
    protected PullToRefreshListView contactListView = null;

    protected View headerView;
    protected View importView;
    protected View addContactView;
    protected View reloadView;
    
    protected View selectAllView;
    protected TextView selectAllText;
    protected View composeView;
    protected ImageView composeIcon;
    protected TextView composeText;
    protected ImageView expandIcon;
    protected View moreMenuView;
    protected TextView batchDeleteText;

    private View leftTitleView;
    private View navigationBackView;

    /**
     * Count of checked items in edit mode. onItemChecked changes it by one per tap, and selectAll
     * sets it to 0 or to the item count. It is compared with adapter.getCount() to choose the
     * select-all label and to enable the compose and expand buttons.
     */
    protected int selectedCount = 0;
    /**
     * True while the list shows contacts read from the phone (enterSelectMode). In that mode a tap
     * opens a local-contact detail screen instead of an account contact.
     */
    protected boolean selectMode;
    protected View footerView;

    private View footerListView;

    protected View actionPanel;
    /**
     * True while the search bar is open. exitSearch clears it before clearing the input, so the
     * filter run by that clear does not show the cancel bar again.
     */
    boolean searchActive = false;

    private View searchBar;
    private LinearLayout clearButtonLayout;
    private ImageView searchIcon;
    private EditText searchInput;
    private View backButton;
    private TextView cancelButton;
    private View searchCancelBar;

    /**
     * When true, a tapped contact opens the edit screen for a result with request code 20, and
     * onActivityResult closes this screen when that request returns OK.
     */
    private boolean pickingContact;
    private String pickAccount;
    /**
     * Set when the screen was opened to show a search. The search bar is shown pre-filled, the
     * footer and pull spinner are suppressed, and handleBackPressed hands every back press to the
     * host.
     */
    private boolean fromSearch;

    /**
     * enterSelectMode copies this list into the adapter when it is non-empty. When it is empty,
     * enterSelectMode reads the phone contacts again.
     */
    protected List<ContactItem> loadedContacts = new ArrayList<ContactItem>();
    /**
     * The full list from the last load. onGroupLoaded, resetState and the delete receiver set it
     * to the adapter's own items list. filterContacts then puts a new filtered list in the
     * adapter, so this reference still holds every contact, and an empty query puts it back.
     */
    protected List<ContactItem> cachedContacts;
    /**
     * A copy of the adapter items, taken at the end of each RefreshContactTask. exitSelectMode
     * restores it after the phone contacts have replaced the list.
     */
    protected List<ContactItem> contactsSnapshot = new ArrayList<ContactItem>();

    /**
     * Created lazily by getExecutor as a single-thread pool, so every load, refresh, delete and
     * import task runs one after another. onDestroyView shuts it down and nulls it, so a later
     * view gets a fresh pool.
     */
    private ExecutorService executorService;
    /**
     * Start time of the last accepted pull-to-refresh. A pull less than 10 000 ms later is
     * ignored. On token expiry it is moved back by 10 000 ms, so the next pull is let through at
     * once.
     */
    private long lastRefreshTime;
    
    protected View emptyView;
    protected TextView emptyText;

    private View accountBindView;
    private ImageView accountHintIcon;
    private TextView accountHintText;
    private Button addAccountButton;
    private Button extraButton;

    protected ContactModifyBroadCastReceiver contactReceiver;
    protected CalendarAccountModifyBroadCastReceiver calendarReceiver;
    /**
     * Active calendar account. Null means no account is bound, and the bind panel with the
     * disabled title is shown instead of contacts.
     */
    private CalendarAccount currentAccount;
    private String accountUuid;
    /**
     * Which footer panel updateEmptyState shows: 0 hides it, 1 means no contacts, 2 a network
     * error, 3 another error, and 4 is chosen for ContactException code 10. Any other value also
     * hides it.
     */
    private int emptyState;

    /**
     * Must be called before createContentView, because initTitleBar, initListView and
     * initSearchView read these fields while building views. When fromSearch is true,
     * highlightText must not be null, since initSearchView takes its length.
     */
    public void configure(boolean pickingContact, String pickAccount,
            boolean fromSearch, String highlightText, long groupId,
            boolean firstInPager) {
        this.firstLoad = firstInPager;
        this.currentGroupId = groupId;
        this.pickingContact = pickingContact;
        this.pickAccount = pickAccount;
        this.fromSearch = fromSearch;
        this.highlightText = highlightText;
    }

    /**
     * The order matters. setupActionBar must come before initTitleBar, which reads actionBar.
     * initListView must come before initSearchView, because a search opened from outside already
     * calls contactListView.setPullEnabled. initAccountBindView must come before showAccountBind,
     * which makes that panel visible.
     */
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        activity = getActivity();
        // This inflater is kept because createFooterView inflates the empty-state footer with it.
        this.inflater = activity.getLayoutInflater();

        currentAccount = CalendarManager.getInstance().getActiveAccount();
        final View rootView = inflater.inflate(LayoutIds.M1, container, false);
        setupActionBar(rootView);
        initTitleBar(rootView);
        initListView(rootView);
        initSearchView(rootView);
        initActionViews(rootView);
        initAccountBindView(rootView);

        // With no active account, the title set by initTitleBar is replaced by a disabled one, and
        // the bind panel covers the list.
        if (currentAccount == null) {
            setupEditTitle(rootView);
            showAccountBind();
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Nothing is loaded without an active account. onResume or the calendar-account receiver
        // binds one later through bindAccount.
        super.onActivityCreated(savedInstanceState);
        if (this.currentAccount == null) {
            return;
        }

        Preferences prefs = Preferences.getPreferences(activity);
        Account[] accounts = prefs.getAccounts();
        // Finds the mail account whose address, after CommonUtils.ensure189Address, equals the
        // calendar account's address. The first match wins. With no match, account stays null and
        // no receivers or load are started.
        if (accounts != null && accounts.length > 0) {
            for (Account a : accounts) {
                String email = CommonUtils.ensure189Address(activity, a.getEmail());
                String currentAccountAddress = this.currentAccount.getAccountEmail();
                if (currentAccountAddress.equals(email)) {
                    this.account = a;
                    break;
                }
            }

            if (this.account == null) {
                return;
            }

            accountUuid = account.getUuid();
            String username = CommonUtils.getAccountUserName(account);
            // A new avatar loader is built for each bound account, using the account's address and
            // user name and the app's shared task executor.
            imageCache = new AvatarLoader2();
            imageCache.configure(account.getEmail(), username, ((Mail189App) K9.app).getTaskExecutor());

            registerReceivers();

            // Receivers are registered before the first refresh, so contact changes broadcast
            // while loading are not missed.
            refreshContacts();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Receivers are removed before the executor is shut down. shutdown() refuses new tasks but
        // lets queued ones finish, and the field is nulled so getExecutor starts a new pool for a
        // new view.
        unregisterReceivers();
        ExecutorService service = executorService;
        if (service != null) {
            service.shutdown();
            executorService = null;
        }
    }

    private void hideAccountBind() {
        // Hides the bind panel and puts back the enabled search icon and title.
        accountBindView.setVisibility(View.GONE);
        showDefaultTitle();
    }

    private void showAccountBind() {
        // Shows the bind panel and swaps in the disabled search icon and title.
        accountBindView.setVisibility(View.VISIBLE);
        showDisabledTitle();
    }

    private void bindAccount() {
        // Works like onActivityCreated, but first clears all state tied to the previous account.
        // It is called when the active calendar account changes, from onResume or from the
        // calendar-account receiver.
        resetState();
        if (this.currentAccount == null) {
            return;
        }

        Preferences prefs = Preferences.getPreferences(activity);
        Account[] accounts = prefs.getAccounts();
        if (accounts != null && accounts.length > 0) {
            for (Account a : accounts) {
                String email = CommonUtils.ensure189Address(activity, a.getEmail());
                String currentAccountAddress = this.currentAccount.getAccountEmail();
                if (currentAccountAddress.equals(email)) {
                    this.account = a;
                    break;
                }
            }

            if (this.account == null) {
                return;
            }

            accountUuid = account.getUuid();
            String username = CommonUtils.getAccountUserName(account);
            imageCache = new AvatarLoader2();
            imageCache.configure(account.getEmail(), username, ((Mail189App) K9.app).getTaskExecutor());

            registerReceivers();

            refreshContacts();
        }
    }

    private void resetState() {
        // The items list is cleared in place, and cachedContacts is then pointed at that same
        // empty list, so a later empty search restores nothing from the old account.
        if (((ContactListAdapter) adapter).items != null) {
            ((ContactListAdapter) adapter).items.clear();
        }
        cachedContacts = ((ContactListAdapter) adapter).items;
        adapter.notifyDataSetChanged();
        emptyState = 0;
        updateEmptyState(emptyState);
        account = null;
        accountUuid = null;
        imageCache = null;
        // A group id of -1 matches the value the adapter is created with in initListView.
        // reloadContacts is set to true for the next load.
        currentGroupId = -1L;
        contactManager = null;
        reloadContacts = true;
        // Receivers are removed here so that bindAccount's registerReceivers does not register a
        // second pair next to the old ones.
        unregisterReceivers();
    }

    private void refreshContacts() {
        // Without a network the user gets a toast and reloadContacts is false. Otherwise
        // reloadContacts is true except on the first load in the pager. The task is started in
        // both cases.
        if (CommonUtils.getActiveConnectedNetwork(activity) == null) {
            CommonUtils.showShortToast(activity, getString(StringRes.e0));
            reloadContacts = false;
        } else {
            reloadContacts = !firstLoad;
        }
        new RefreshContactTask(getTaskManager(), currentGroupId)
                .executeOnExecutor(getExecutor(), new Void[0]);
    }

    private void setupEditTitle(View rootView) {
        // Only used when no account is bound: no edit mode, the disabled left icon, and one search
        // item whose view is disabled.
        actionBar.setEditMode(false);
        actionBar.setLeftIconResource(DrawableRes.f5);
        actionBar.clearItems();
        SearchAction searchAction = new SearchAction(activity, DrawableRes.l5);
        actionBar.addItem(searchAction);
        actionBar.setTitle(activity.getResources()
                .getString(StringRes.F3));
        // clearItems() ran just before, so child 0 of the item container is the SearchAction view
        // added above.
        LinearLayout searchContainer = (LinearLayout) actionBar
                .getItemContainer().getChildAt(0);
        searchContainer.getChildAt(0).setEnabled(false);
        actionBar.getNormalTitleView().setEnabled(false);
    }

    private void showDisabledTitle() {
        // Same layout as the default title but with the l5 search icon and f5 left icon, and with
        // both the search item and the title disabled.
        actionBar.clearItems();
        SearchAction searchAction = new SearchAction(activity, DrawableRes.l5);
        actionBar.addItem(searchAction);
        LinearLayout searchContainer = (LinearLayout) actionBar
                .getItemContainer().getChildAt(0);
        searchContainer.getChildAt(0).setEnabled(false);
        actionBar.setLeftIconResource(DrawableRes.f5);
        actionBar.getNormalTitleView().setEnabled(false);
    }

    private void showDefaultTitle() {
        // Restores the k5 search icon and e5 left icon and enables both. It is called when an
        // account becomes bound.
        actionBar.clearItems();
        SearchAction searchAction = new SearchAction(activity, DrawableRes.k5);
        actionBar.addItem(searchAction);
        LinearLayout searchContainer = (LinearLayout) actionBar
                .getItemContainer().getChildAt(0);
        searchContainer.getChildAt(0).setEnabled(true);
        actionBar.setLeftIconResource(DrawableRes.e5);
        actionBar.getNormalTitleView().setEnabled(true);
    }

    private void initAccountBindView(View rootView) {
        accountBindView = rootView.findViewById(IdRes.x8);
        // Registering even an empty listener makes the panel clickable, so taps on it are handled
        // there and do not reach the list under it.
        accountBindView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });
        accountHintIcon = (ImageView) accountBindView
                .findViewById(IdRes.Pf);
        accountHintText = (TextView) accountBindView
                .findViewById(IdRes.Qf);
        addAccountButton = (Button) accountBindView.findViewById(IdRes.Of);
        extraButton = (Button) accountBindView.findViewById(IdRes.Nf);

        accountHintIcon.setImageResource(DrawableRes.w2);
        accountHintText.setText("使用通讯录功能需绑定189邮箱账号");
        addAccountButton.setText("添加账号");
        // The add-account button opens the mailbox setup screen. Binding then happens when the
        // active account changes and onResume or the receiver notices.
        addAccountButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MailSetCustomActivity.openMailboxFrom2(activity, 0);
            }
        });
        extraButton.setVisibility(View.GONE);

    }

    private void updateActionButtons() {
        // The compose and expand buttons are enabled only while at least one contact is checked,
        // with active or greyed icons and text colour to match.
        if (selectedCount > 0) {
            composeView.setEnabled(true);
            composeIcon.setImageResource(DrawableRes.T1);
            composeText.setTextColor(getResources().getColor(ColorRes.V));
            
            expandIcon.setEnabled(true);
            expandIcon.setImageResource(DrawableRes.I);
        } else {
            composeView.setEnabled(false);
            composeIcon.setImageResource(DrawableRes.S1);
            composeText.setTextColor(getResources().getColor(ColorRes.B0));
            
            expandIcon.setEnabled(false);
            expandIcon.setImageResource(DrawableRes.J);            
        }
    }

    private void showBackupDialog() {
        // The import time is recorded before the dialog is shown, so it is stored whether the user
        // accepts or cancels.
        ContactImporter.markImportTime(activity);
        String message = getResources().getString(StringRes.s6);
        String yes = getResources().getString(StringRes.W);
        String no = getResources().getString(StringRes.R1);
        DialogUtils.showCharSequenceConfirmDialog(activity, "", message, yes, no, new DialogUtils.ConfirmCallback() {
            @Override
            public void cancelClicked(TextView textView) {
                AppStatistic.trackEvent(activity, "BackContactCancel");
            }

            @Override
            public void yesClicked(TextView textView, final Dialog dialog) {
                ((MainFunctionActivity) activity).requestPermissionsWithCallback(new String[] {"android.permission.WRITE_CONTACTS", "android.permission.READ_CONTACTS"}, 0, new PermissionResultHandler() {
                    @Override
                    public void onFail() {
                        dialog.dismiss();
                    }

                    @Override
                    public void onPass() {
                        try {
                            AppStatistic.trackEvent(activity, "BackContactAllow");
                            ContactImporter importer = new ContactImporter(activity, getTaskManager(), account);
                            showProgress("正在备份，请稍候...");
                            // The progress text is shown before the import starts. The result
                            // toast and the progress dismissal happen only if the activity is
                            // still running and tab 2 is current. A successful import triggers a
                            // refresh either way.
                            importer.startImport(new ContactImporter.ImportCallback() {
                                @Override
                                public void onImportResult(boolean success, String resultMessage) {
                                    if (activity != null
                                            && !activity.isFinishing()
                                            && ((MainFunctionActivity) activity).getCurrentTab() == 2) {
                                        CommonUtils.showShortToast(activity, resultMessage);
                                        dismissProgress();
                                    }
                                    if (success) {
                                        refreshContacts();
                                    }
                                }
                            }, getExecutor());
                            // The dialog is closed right after the import is started, not when it
                            // finishes. An exception thrown while starting is only logged.
                            dialog.dismiss();
                        } catch (Exception e) {
                            Log.i("k9", "Permissions Request e:" + e.getMessage());
                        }
                    }
                });
            }
        });
    }

    protected void initTitleBar(View view) {
        // Both title views send clicks to onClick: the normal title starts a new contact, and the
        // edit title acts as back. Picking mode uses the edit layout with an empty title.
        leftTitleView = actionBar.getNormalTitleView();
        navigationBackView = actionBar.getEditTitleView();
        if (!pickingContact) {
            actionBar.setEditMode(false);
            actionBar.setLeftIconResource(DrawableRes.e5);
            actionBar.setTitle(activity.getResources()
                    .getString(StringRes.F3));
        } else {
            actionBar.setEditMode(true);
            actionBar.setTitle("");
        }
        leftTitleView.setOnClickListener(MailContactActivity.this);
        navigationBackView.setOnClickListener(MailContactActivity.this);
        actionBar.clearItems();
        SearchAction searchAction = new SearchAction(activity, DrawableRes.k5);
        actionBar.addItem(searchAction);
        actionBar.setActionText(activity.getResources()
                .getString(StringRes.V4));
        // The action button starts hidden. showSearchTitle reveals it in edit mode, and its click
        // calls toggleActionPanel, which leaves edit mode.
        actionBar.getActionButton().setVisibility(View.GONE);
        actionBar.getActionButton().setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // 添加统计代码-编辑按钮点击
                        AppStatistic.trackEvent(activity, "EditAddr");

                        toggleActionPanel();
                    }
                });
    }

    protected void confirmDelete(final ContactSummary[] summaries) {
        // A null or empty selection only shows a toast. Otherwise a confirm dialog is shown, and
        // only its yes button goes on to deleteContacts.
        if (summaries == null || summaries.length == 0) {
            CommonUtils.showShortToast(
                    activity,
                    activity.getResources()
                            .getString(StringRes.E3));
            return;
        }

        String title = activity.getResources()
                .getString(StringRes.H2);
        String body = activity.getResources()
                .getString(StringRes.G2);
        String yes = activity.getResources()
                .getString(StringRes.Ea);
        String no = activity.getResources()
                .getString(StringRes.R1);
        DialogUtils.showCharSequenceConfirmDialog(activity, title, body, yes, no, new DialogUtils.ConfirmCallback() {
			@Override
			public void yesClicked(TextView textView, Dialog dialog) {
				dialog.dismiss();
                deleteContacts(summaries);
			}

			@Override
			public void cancelClicked(TextView textView) {
			}
		});
    }

    public void initSearchView(View rootView) {
        // Tapping the cancel bar closes search and then forwards a back press to the activity.
        searchCancelBar = rootView.findViewById(IdRes.c8);
        searchCancelBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitSearch();
                activity.onBackPressed();
            }
        });


        searchBar = rootView.findViewById(IdRes.bh);
        searchIcon = (ImageView) rootView.findViewById(IdRes.fk);
        searchIcon.setImageResource(DrawableRes.Y5);
        searchInput = (EditText) rootView
                .findViewById(IdRes.ch);
        // The watcher is attached before any setText below, so the pre-fill for fromSearch already
        // runs filterContacts.
        searchInput.addTextChangedListener(searchWatcher);

        backButton = rootView.findViewById(IdRes.Qj);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
        cancelButton = (TextView) rootView
                .findViewById(IdRes.Sj);
        // The cancel button returns RESULT_OK with the extra search_cancel=true before going back,
        // so the caller can tell a cancel from a plain back.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("search_cancel", true);
                activity.setResult(Activity.RESULT_OK, intent);
                activity.onBackPressed();
            }
        });
        clearButtonLayout = (LinearLayout) rootView
                .findViewById(IdRes.ah);
        clearButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchInput.setText("");
            }
        });

        // When opened from a search, the input is pre-filled with highlightText and the cursor is
        // placed at its end. setText fires searchWatcher and so filters before enterSearchMode
        // sets searchActive.
        if (fromSearch) {
            backButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
            searchInput.setText(highlightText);
            searchInput.setSelection(highlightText.length());
            clearButtonLayout.setVisibility(View.VISIBLE);
            enterSearchMode();
        } else {
            cancelButton.setVisibility(View.GONE);
        }
    }

    /**
     * 进入搜索.
     */
    public void enterSearchMode() {
        // Pull-to-refresh is turned off while searching, so a refresh cannot run under a filtered
        // list.
        searchActive = true;
        showSearchBar();
        contactListView.setPullEnabled(false);
    }

    /**
     * 退出搜索.
     */
    public void exitSearch() {
    	// searchActive is cleared first. The setText("") below then fires searchWatcher, whose
    	// filterContacts("") puts cachedContacts back without showing the cancel bar again. The
    	// count check after it therefore sees the full list.
    	searchActive = false;
        contactListView.setPullEnabled(true);
        searchBar.setVisibility(View.GONE);
        searchCancelBar.setVisibility(View.GONE);
        searchInput.setText("");
        // With contacts present, the side bar comes back and every empty panel is hidden. With
        // none, the last emptyState is shown again.
        if(adapter.getCount() > 0) {
        	contactSideBar.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            emptyText.setVisibility(View.GONE);
            emptyState = 0;
            updateEmptyState(emptyState);            
        } else {
            updateEmptyState(emptyState);
        }
        hideKeyboard();
    }

    protected TextWatcher searchWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // highlightText always mirrors the input, so onGroupLoaded can re-run the same filter
            // when new data arrives during a search.
            highlightText = searchInput.getText().toString();

            // The clear button is shown only while the query has text.
            if (TextUtils.isEmpty(highlightText) == false) {
                clearButtonLayout.setVisibility(View.VISIBLE);
            } else {
                clearButtonLayout.setVisibility(View.GONE);
            }
            filterContacts(highlightText);

        }
    };

    /**
     * synchronized makes lazy creation race-free, so only one pool is ever live. Because it has
     * one thread, a refresh started while another load runs waits for it.
     */
    public synchronized Executor getExecutor() {
        if (executorService == null) {
            executorService = Executors.newFixedThreadPool(1);
        }
        return executorService;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 20 is the pick-and-edit flow, so an OK result closes this screen. Any other
        // OK result, such as the import screen started with code 0, reloads the current group with
        // a plain ContactLoadTask, which shows no pull spinner and runs no backup check.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 20) {
                activity.onBackPressed();
                return;
            }

            new ContactLoadTask(getTaskManager(), currentGroupId).executeOnExecutor(
                    getExecutor());
        }
    }

    protected void initListView(View view) {
    	emptyView = view.findViewById(IdRes.Ld);
        emptyText = (TextView) view.findViewById(IdRes.fm);
        sideBarLetter = (TextView) view.findViewById(IdRes.x7);
        // The letter hint starts hidden, and the side bar is given this view to show the letter
        // being touched.
        sideBarLetter.setVisibility(View.INVISIBLE);
        contactSideBar = (ContactSideBar) view.findViewById(IdRes.f8);
        contactSideBar.setHintView(sideBarLetter);

        itemLayoutId = LayoutIds.N1;
        contactListView = (PullToRefreshListView) view.findViewById(IdRes.g8);
        contactListView.setPullEnabled(true);
        contactListView.setFastScrollEnabled(true);
        contactListView.setScrollingCacheEnabled(true);
        contactListView.setTouchInterceptDisabled(true);
        // The click handler subtracts this offset from the list position to get the adapter index.
        // For example, list position 3 reads adapter item 2.
        contactSideBar.offset = 1;

        // The footer must exist before updateEmptyState runs just below, since that method reads
        // the footer's tag. A new view hierarchy gets a new footer.
        footerListView = null;
        footerListView = createFooterView(contactListView);
        contactListView.addFooterView(footerListView);

        emptyState = 0;
        updateEmptyState(emptyState);

        // The adapter starts with group id -1 and is shared with the side bar through bindListView
        // below.
        adapter = new ContactListAdapter(-1L, activity);
        contactListView.setMenuAdapter(adapter);
        contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                    int position, long id) {
               // 防止1秒内重复点击
               if( MailContactActivity.this.lastClickTime != 0
                       && System.currentTimeMillis() - lastClickTime < 1000
                       && System.currentTimeMillis() - lastClickTime > 0)
               {
                   return;
               }
               MailContactActivity.this.lastClickTime = System.currentTimeMillis(); 
                
                // A null item, such as a position outside the adapter, is ignored.
                ContactItem ci = (ContactItem) adapter.getItem(position
                        - contactSideBar.offset);
                if (ci == null) {
                    return;
                }
                ContactSummary summary = ci.getSummary();
                Long id1 = summary.getLinkManID();

                // Modes are checked in a fixed order: picking, then phone-contact mode, then edit
                // mode (showPrimaryCheck), then normal viewing. Picking wins even if another flag
                // is set.
                if (pickingContact) {
                    MailContactEditActivity.startEditForResult(activity,
                            accountUuid, id1.longValue(), pickAccount, 20);
                } else if (selectMode) { // select mode
                    MailContactDetailActivity.startAsLocalContact(activity,
                            accountUuid, summary.getLinkManName(),
                            summary.getPrimaryEmail(),
                            summary.getPrimaryPhoneNum());
                } else if (showPrimaryCheck) { // edit mode
                    onItemChecked(view, ci);
                } else { // normal mode
                    MailContactDetailActivity.startWithAccount(activity,
                            accountUuid, id1.longValue());
                }
            }
        });

        contactSideBar.bindListView(contactListView,
                (ContactListAdapter) adapter);
        contactListView
                .setLoadListener(new PullToRefreshListView.RefreshListener() {
                    @Override
                    public void onRefresh() {
                        // 添加统计代码-下拉刷新
                        AppStatistic.trackEvent(activity, "ReFleshAddr");

                        // Without a network, an empty list switches to the network-error panel,
                        // and the spinner is reset at once so the pull does not stay open.
                        if (CommonUtils.getActiveConnectedNetwork(activity) == null) {
                            CommonUtils
                                    .showShortToast(
                                            activity,
                                            getString(StringRes.e0));
                            if (adapter.getCount() <= 0) {
                                emptyState = 2;
                                updateEmptyState(emptyState);
                            }
                            contactListView.resetState();
                            return;
                        }
                        
                        // A pull within 10 s of the last accepted one is ignored. The spinner is
                        // reset after 1 s so the gesture still looks answered. With the last
                        // refresh at t, a pull at t+4000 is dropped.
                        if(System.currentTimeMillis() - lastRefreshTime < 10 * 1000) {
                            contactListView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    contactListView.resetState();
                                }
                            }, 1000);
                            return;
                        }
                        
                        lastRefreshTime = System.currentTimeMillis();
                        
                        // An accepted pull always asks for a full reload and uses
                        // RefreshContactTask, whose onPostExecute stops the spinner.
                        reloadContacts = true;
                        new RefreshContactTask(getTaskManager(), currentGroupId)
                                .executeOnExecutor(getExecutor());
                    }

                    @Override
                    public void onLoadMore() {
                    }
                });

        // This view (T7) is separate from the empty-state footer added to the list above. It opens
        // the phone-contacts mode and is hidden when picking or when opened from a search.
        footerView = view.findViewById(IdRes.T7);

        if (pickingContact || fromSearch) {
            footerView.setVisibility(View.GONE);
        }

        // 显示手机本地联系人
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	((K9Activity) activity).requestPermissionsWithCallback(new String[] {"android.permission.WRITE_CONTACTS", "android.permission.READ_CONTACTS"}, 0, new PermissionResultHandler() {
            		@Override
            		public void onPass() {
                        if (searchActive) {
                            exitSearch();
                        }
                        enterSelectMode();
                    }
                });
            }
        });
    }

    private View createFooterView(ViewGroup parent) {
    	// Inflated once per view hierarchy. The holder is kept as the view's tag and reused by updateEmptyState.
    	if (footerListView == null) {
    		footerListView = inflater.inflate(LayoutIds.q3, parent, false);
        	ContactItemHolder holder = new ContactItemHolder();
        	holder.emptyLayout = (LinearLayout) footerListView.findViewById(IdRes.Mf);
        	holder.emptyIcon = (ImageView) footerListView.findViewById(IdRes.Pf);
        	holder.emptyMessage = (TextView) footerListView.findViewById(IdRes.Qf);
        	holder.primaryButton = (Button) footerListView.findViewById(IdRes.Of);
        	holder.secondaryButton = (Button) footerListView.findViewById(IdRes.Nf);

        	holder.primaryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	// The button's tag, set by updateEmptyState, picks the action: add opens a
                	// new-contact screen, and reload refreshes unless a refresh is already
                	// running.
                	if ("add".equals(v.getTag())) {
                		// 添加统计代码-新建人点击
                		AppStatistic.trackEvent(activity, "AddAddr");
                		MailContactEditActivity.startNewContact(activity, account.getUuid());
                	} else if ("reload".equals(v.getTag())) {
                		if (contactListView.isRefreshing()) {
                			return ;
                		}
                		refreshContacts();
                	}
                }
            });

        	holder.secondaryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	// The feedback button does nothing until an account is bound, since the page
                	// is opened for that account's address.
                	if (account != null) {
                		// 添加统计代码-意见反馈点击
                		AppStatistic.trackEvent(activity, "Feedback");

                		PortalPageLauncher launcher = new PortalPageLauncher(activity, account.getEmail(), getResources().getString(StringRes.k5));
                		launcher.openPage();                		
                	}
                }
            });
        	
        	// The holder is stored as the footer's tag, and updateEmptyState reads it back from
        	// there.
        	footerListView.setTag(holder);
    	}
    	return footerListView;
    }

    private void updateEmptyState(int emptyState) {
    	// Requires the footer from createFooterView, because its tag holds the views. State 0 and
    	// any unknown value hide the panel.
    	ContactItemHolder holder = (ContactItemHolder) footerListView.getTag();
    	if (emptyState == 0) {
    		holder.emptyLayout.setVisibility(View.GONE);
    	} else {
    		holder.emptyLayout.setVisibility(View.VISIBLE);
        	// State 4 shows only an icon and a message with no buttons. States 1 to 3 also show
        	// the primary button and set its add or reload tag. Only state 3 shows the feedback
        	// button.
        	if (emptyState == 4) {
        		holder.emptyIcon.setImageResource(DrawableRes.u2);
        		holder.emptyMessage.setText(getString(StringRes.t9));
        		holder.primaryButton.setVisibility(View.GONE);
        		holder.secondaryButton.setVisibility(View.GONE);
        	} else if (emptyState == 1) { // no contacts
        		holder.emptyIcon.setImageResource(DrawableRes.x2);
        		holder.emptyMessage.setText(getString(StringRes.I3));
        		holder.primaryButton.setVisibility(View.VISIBLE);
        		holder.primaryButton.setText(getString(StringRes.H3));
        		holder.primaryButton.setTag("add");
        		holder.secondaryButton.setVisibility(View.GONE);
        	} else if (emptyState == 2) { // network error
        		holder.emptyIcon.setImageResource(DrawableRes.y2);
        		holder.emptyMessage.setText(getString(StringRes.s9));
        		holder.primaryButton.setVisibility(View.VISIBLE);
        		holder.primaryButton.setText(getString(StringRes.vb));
        		holder.primaryButton.setTag("reload");
        		holder.secondaryButton.setVisibility(View.GONE);
        	} else if (emptyState == 3) { // other error
        		holder.emptyIcon.setImageResource(DrawableRes.z2);
        		holder.emptyMessage.setText(getString(StringRes.w9));
        		holder.primaryButton.setVisibility(View.VISIBLE);
        		holder.primaryButton.setText(getString(StringRes.ub));
        		holder.primaryButton.setTag("reload");
        		holder.secondaryButton.setVisibility(View.VISIBLE);
        	} else {
        		holder.emptyLayout.setVisibility(View.GONE);
        	}
    	}
    }
    
    @Override
    protected void onItemChecked(View itemView, ContactItem item) {
        // toggleChecked returns the item's new checked state, so the counter follows it by one.
        // The checkbox on this row's holder is set directly, without redrawing the whole list.
        if (item.toggleChecked()) {
            selectedCount++;
        } else {
            selectedCount--;
        }
        ((ContactViewHolder) itemView.getTag()).checkBox
                .setChecked(item.checked);
        // When every item is checked the label switches to the V string, otherwise it shows the U
        // string, matching what the select-all button will do next.
        if (selectedCount == adapter.getCount()) {
            selectAllText.setText(activity.getResources()
                    .getString(StringRes.V));
        } else {
            selectAllText.setText(activity.getResources()
                    .getString(StringRes.U));
        }

        updateActionButtons();
    }

    public void handleTokenExpired(Account account) {
        if (account != null) {
            String email = account.getEmail();
            // For an address ending in the checked suffix, the token cache key is the part before
            // @. Any other address is used whole. Lower-casing is only used for the suffix test,
            // and the key keeps the original case.
            String userName = email.toLowerCase().endsWith("@189.cn") && email.contains("@")
                    ? email.substring(0, email.indexOf("@")) : email;
            TokenCache.getInstance().invalidate(userName);
            // The current contact manager is cancelled and dropped.
            ContactManager manager = this.contactManager;
            if (manager != null) {
                manager.cancel();
                this.contactManager = null;
            }
            // A re-login screen is opened only if account notices are enabled, the app is in the
            // foreground and the account has a uuid.
            if (Mail189App.accountNotifyEnabled && !CommonUtils.isAppInBackground(K9.app)
                    && !TextUtils.isEmpty(account.getUuid())) {
                M189AccountEdit.startReLogin(K9.app, account.getUuid());
            }
        }
    }

    protected void deleteContacts(final ContactSummary[] summaries) {
        // The ids are collected first, and then the network is checked. Without a network nothing
        // is deleted, and edit mode stays open with the items still checked.
        List<Long> ids = new ArrayList<Long>();

        for (ContactSummary summary : summaries) {
            ids.add(summary.getLinkManID());
        }

        if (CommonUtils.getActiveConnectedNetwork(activity) == null) {
            CommonUtils
                    .showShortToast(
                            activity, getString(StringRes.e0));
            return;
        }

        // Edit mode is closed before the delete task starts, which also unchecks every item
        // through toggleActionPanel.
        if (showPrimaryCheck) {
            toggleActionPanel();
        }

        new ContactGroupTask(getTaskManager(),
                activity, ids, account)
                .executeOnExecutor(getExecutor(), new Void[0]);        
    }

    protected void selectAll(boolean action) {
        // Every item gets the same checked state, so selectedCount ends at either the item count
        // or 0. One redraw updates all checkboxes.
        selectedCount = 0;
        for (ContactItem item : ((ContactListAdapter) adapter).items) {
            item.setChecked(action);
            selectedCount += action ? 1 : 0;
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (v == selectAllView) {

            // If every item is checked, the button unchecks all. In any other case, including when
            // some are checked, it checks all.
            if (selectedCount == adapter.getCount()) {
                selectAllText.setText(activity.getResources()
                        .getString(StringRes.U));

                selectAll(false);
            } else {
                selectAllText.setText(activity.getResources()
                        .getString(StringRes.V));

                selectAll(true);
            }
        } else if (v == composeView) {
            List<ContactSummary> summaries = new ArrayList<ContactSummary>();
            // The checked items are collected while holding the items list's lock, the same lock
            // filterContacts takes while scanning cachedContacts.
            synchronized (((ContactListAdapter) adapter).items) {
                for (ContactItem item : ((ContactListAdapter) adapter).items) {
                    if (item.isChecked()) {
                        summaries.add(item.getSummary());
                    }
                }
            }

            composeMail(summaries.toArray(EMPTY_SUMMARIES));
        } else if (v == importView) {
            // Importing needs a bound account, and the import screen's OK result reloads through
            // onActivityResult.
            Intent it = new Intent(activity, LocalContactImportActivity.class);
            it.putExtra("account", account.getUuid());
            activity.startActivityForResult(it, 0);
        } else if (v == addContactView || v == leftTitleView) {
            // 添加统计代码-新建人点击
            AppStatistic.trackEvent(activity, "AddAddr");

            MailContactEditActivity.startNewContact(activity, account.getUuid());
        } else if (v == navigationBackView) {
            activity.onBackPressed();

        } else if (v == reloadView) {
            // 添加统计代码-刷新点击
            AppStatistic.trackEvent(activity, "ReFleshAddr");

            // Refreshing here without a network behaves like a pull without one, but it is not
            // subject to the 10-second limit.
            if (CommonUtils.getActiveConnectedNetwork(activity) == null) {
                CommonUtils
                        .showShortToast(
                                activity, getString(StringRes.e0));
                if (adapter.getCount() <= 0) {
                    emptyState = 2;
                    updateEmptyState(emptyState);
                }
                return;
            }

            reloadContacts = true;
            new ContactLoadTask(getTaskManager(), currentGroupId).executeOnExecutor(getExecutor());
        } else if (id == IdRes.K2) {
            // The expand icon opens the more menu, and tapping the menu's own background closes
            // it.
            moreMenuView.setVisibility(View.VISIBLE);
        } else if (id == IdRes.V7) {
            moreMenuView.setVisibility(View.GONE);
        } else if (id == IdRes.wg) {
            moreMenuView.setVisibility(View.GONE);
            // Batch delete closes the menu, collects the checked contacts as compose does, and
            // hands them to confirmDelete, which shows a toast when none are checked.
            List<ContactSummary> summaries = new ArrayList<ContactSummary>();
            synchronized (((ContactListAdapter) adapter).items) {
                for (ContactItem item : ((ContactListAdapter) adapter).items) {
                    if (item.isChecked()) {
                        summaries.add(item.getSummary());
                    }
                }
            }

            confirmDelete(summaries.toArray(EMPTY_SUMMARIES));
        }
    }

    protected void initActionViews(View rootView) {
        // The header view's height is used as the distance for the action panel's slide-in
        // animation.
        headerView = rootView.findViewById(IdRes.m7);

        importView = rootView.findViewById(IdRes.Y6);
        TextView importText = (TextView) rootView
                .findViewById(IdRes.X6);
        importView.setOnClickListener(this);

        addContactView = rootView.findViewById(IdRes.e7);
        TextView addContactText = (TextView) rootView
                .findViewById(IdRes.d7);
        addContactView.setOnClickListener(this);
        
        reloadView = rootView.findViewById(IdRes.g7);
        TextView reloadText = (TextView) rootView
                .findViewById(IdRes.f7);
        reloadView.setOnClickListener(this);
        
        actionPanel = rootView.findViewById(IdRes.n7);
        selectAllView = rootView.findViewById(IdRes.i7);
        selectAllText = (TextView) rootView
                .findViewById(IdRes.h7);
        selectAllView.setOnClickListener(this);
        composeView = rootView.findViewById(IdRes.l7);
        composeIcon = (ImageView) rootView
                .findViewById(IdRes.k7);
        composeText = (TextView) rootView
                .findViewById(IdRes.j7);
        composeView.setOnClickListener(this);
        expandIcon = (ImageView) rootView.findViewById(IdRes.K2);
        expandIcon.setOnClickListener(this);

        moreMenuView = rootView.findViewById(IdRes.V7);
        moreMenuView.setOnClickListener(this);
        batchDeleteText = (TextView) rootView.findViewById(IdRes.wg);
        batchDeleteText.setOnClickListener(this);
    }

    protected void showActionPanel() {
        // Only acts if the panel is not already visible. It hides the host's tab bar, when the
        // host has one, so the panel takes its place. The panel then slides up from one header
        // height below to rest.
        if (actionPanel.getVisibility() != View.VISIBLE) {
            if (activity instanceof MainFunctionActivity) {
                MainFunctionActivity mfact = (MainFunctionActivity) activity;
                mfact.hideTabBar();
            }

            actionPanel.setVisibility(View.VISIBLE);

            Animation am = new TranslateAnimation(0, 0,
                    headerView.getHeight(), 0);
            am.setDuration(300);
            actionPanel.setAnimation(am);
        }
    }

    public synchronized void filterContacts(final String text) {

        // An empty query puts the full list back. The cancel bar is shown only while search is
        // active. The side bar appears only if something was loaded, otherwise the current
        // emptyState panel is shown.
        if (text.equals("")) {
            if (searchActive) {
                searchCancelBar.setVisibility(View.VISIBLE);
            }
            if(cachedContacts != null && !cachedContacts.isEmpty()) {
            	contactSideBar.setVisibility(View.VISIBLE);            	
            } else {
            	contactSideBar.setVisibility(View.GONE);
            	updateEmptyState(emptyState);
            }
            emptyView.setVisibility(View.GONE);
            emptyText.setVisibility(View.GONE);

            // With nothing cached, the adapter's own list is emptied in place. Otherwise the
            // adapter is pointed back at the cached list.
            if (cachedContacts == null) {
                if (((ContactListAdapter) adapter).items != null) {
                    ((ContactListAdapter) adapter).items.clear();
                }
            } else {
                ((ContactListAdapter) adapter).items = cachedContacts;
            }

            adapter.notifyDataSetChanged();
            return;
        }

        // A non-empty query hides the footer panel and the cancel bar. The filter's own empty
        // text, the B3 string, shows when nothing matches.
        updateEmptyState(0);
        searchCancelBar.setVisibility(View.GONE);
        List<ContactItem> filtered = new ArrayList<ContactItem>();
        if (cachedContacts != null && cachedContacts.size() > 0) {
            synchronized (((ContactListAdapter) adapter).items) {
                for (ContactItem ci : cachedContacts) {
                    String sortKey = ci.getSortKey();
                    String personName = ci.getSummary().getLinkManName();
                    String mailAddr = ci.getSummary().getPrimaryEmail();

                    // The query matches the sort key in any case, but the display name and the
                    // email only with the same case. For example, the query ab matches a sort key
                    // containing AB, but not a name containing only AB.
                    if (containsIgnoreCase(sortKey, text)
                            || personName.contains(text)) {

                        filtered.add(ci);
                    } else if (mailAddr.contains(text)) {
                        filtered.add(ci);
                    }
                }
            }
        }
        ((ContactListAdapter) adapter).items = filtered;

        if (filtered.isEmpty()) {
            contactSideBar.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.VISIBLE);
            emptyText.setText(activity.getResources()
                    .getString(StringRes.B3));
        } else {
            contactSideBar.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            emptyText.setVisibility(View.GONE);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * 给选中的联系人写信.
     */
    protected void composeMail(ContactSummary[] summaries) {
        // Each contact becomes a choice with a single address, its primary email. Contacts whose
        // email is empty are left out, so the compose screen may get fewer choices than there are
        // checked items.
        ArrayList<com.fsck.k9.helper.ContactItem> choices = new ArrayList<com.fsck.k9.helper.ContactItem>();
        for (ContactSummary summary : summaries) {
            String personNamePrimary = summary.getLinkManName();

            String mailAddr = summary.getPrimaryEmail();

            ArrayList<String> addrs = new ArrayList<String>(1);
            addrs.add(mailAddr);
            com.fsck.k9.helper.ContactItem choice = new com.fsck.k9.helper.ContactItem(personNamePrimary, addrs);
            if (!TextUtils.isEmpty(mailAddr)) {
                choices.add(choice);
            }
        }

        // Edit mode is closed before the compose screen opens, which also clears every check.
        if (showPrimaryCheck) {
            toggleActionPanel();
        }

        MessageCompose.startMailContactCompose(activity, account, choices);
    }

    @Override
    protected boolean onGroupLoaded(ContactGroup group, boolean distinct,
            Exception e) {
        // cachedContacts now shares the adapter's newly loaded list and becomes the base for any
        // later search.
        cachedContacts = ((ContactListAdapter) adapter).items;
        
        // For an empty result with distinct set, no network gives state 2, ContactException code
        // 10 gives state 4, and any other error or no error gives state 3. Without distinct the
        // list is just empty, which gives state 1. The value returned is always true.
        if (adapter.getCount() <= 0) {
            contactSideBar.setVisibility(View.GONE);
            if(distinct) {
                if(CommonUtils.getActiveConnectedNetwork(activity) == null) {
                    emptyState = 2;
                } else if(e != null && e instanceof ContactException) {
                    if(((ContactException)e).getErrorCode() == 10) {
                        emptyState = 4;
                    } else {
                        emptyState = 3;
                    }
                } else {
                    emptyState = 3;
                }
            } else {
                emptyState = 1;
            }
            // During a search the new data is filtered again with the current query instead of
            // showing a panel. The empty-query branch of filterContacts still shows the chosen
            // emptyState.
            if(searchActive) {
            	filterContacts(highlightText);
            } else {
                updateEmptyState(emptyState);
            }
        } else {
        	if (searchActive) {
        		filterContacts(highlightText);
            } else {
                contactSideBar.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                emptyText.setVisibility(View.GONE);
                emptyState = 0;
            	updateEmptyState(emptyState);
            }
        }
        return true;
    }

    private void showKeyboard(View view) {
        try {
            InputMethodManager inputMgr = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // Any failure from the input method service is ignored.
            inputMgr.showSoftInput(view, 0);
        } catch (Exception e) {}
    }

    /**
     * 隐藏控制面板.
     */
    protected void hideActionPanel() {
        // Only acts if the panel is showing. It brings back the host's tab bar, hides the panel
        // and plays a slide-down animation over the panel's own height.
        if (actionPanel.getVisibility() != View.GONE) {
            if (activity instanceof MainFunctionActivity) {
                MainFunctionActivity mfact = (MainFunctionActivity) activity;
                mfact.showTabBar();
            }

            actionPanel.setVisibility(View.GONE);
            Animation am = new TranslateAnimation(0, 0, 0,
                    actionPanel.getHeight());
            am.setDuration(300);
            actionPanel.startAnimation(am);
        }
    }

    /**
     * 显示标题.
     */
    public void showEditTitle() {
        // Puts back the title for leaving edit mode: the action button text becomes the V4 string,
        // the button is hidden and the search item is shown again.
        actionBar.setActionText(activity.getResources()
                .getString(StringRes.V4));
        actionBar.getActionButton().setVisibility(View.GONE);
        actionBar.getItemContainer().setVisibility(View.VISIBLE);
    }

    /**
     * 显示编辑模式标题.
     */
    public void showSearchTitle() {
        // Used on entering edit mode: the action button shows the cancel string and becomes
        // visible, and the search item is hidden.
        actionBar.setActionText(activity.getResources()
                .getString(StringRes.R1));
        actionBar.getActionButton().setVisibility(View.VISIBLE);
        // 当在编辑模式时 搜索是不可用的
        actionBar.getItemContainer().setVisibility(View.GONE);
    }

    public void showSearchBar() {
        // The input gets focus before the keyboard is requested, because showSoftInput targets the
        // focused view.
        searchBar.setVisibility(View.VISIBLE);
        searchCancelBar.setVisibility(View.VISIBLE);
        searchInput.requestFocus();
        showKeyboard(searchInput);
    }

    /**
     * 显示手机本地联系人.
     */
    private void enterSelectMode() {
        // Pull-to-refresh and the entry footer are turned off while phone contacts are shown. The
        // title changes to the x3 string and the bar uses edit mode, so its back view calls
        // onBackPressed.
        contactListView.setPullEnabled(false);

        selectMode = true;
        footerView.setVisibility(View.GONE);

        actionBar.setEditMode(true);
        actionBar.setTitle(activity.getResources().getString(StringRes.x3));

        // With nothing kept from before, the phone contacts are read on the executor. Otherwise
        // the kept list replaces the adapter items in place.
        if (loadedContacts == null || loadedContacts.size() == 0) {
            new LocalContactLoadTask(getTaskManager()).executeOnExecutor(getExecutor(),
                    new Void[0]);
        } else {
            ((ContactListAdapter) adapter).items.clear();
            ((ContactListAdapter) adapter).items.addAll(loadedContacts);
            adapter.notifyDataSetChanged();
        }

    }

    private List<ContactItem> loadLocalContacts() {
        // Runs on the executor thread inside LocalContactLoadTask. The set comes from
        // queryLocalContacts, and each entry is turned into a contact item sorted by name.
        LinkedHashSet<FourPartKey> set = new LinkedHashSet<FourPartKey>();
        List<ContactItem> list = new ArrayList<ContactItem>();
        queryLocalContacts(set);
        if (!set.isEmpty()) {
            for (FourPartKey key : set) {
                String email = key.getEmail();
                String name = key.getName();
                // Only digits are kept, so a phone written as (555) 010-2 becomes 5550102.
                String phone = key.getPhone().replaceAll("\\D", "");
                // An entry with no email but a mobile number gets an address built from the
                // normalized number. A missing name falls back to the email. Entries still lacking
                // a name or an @ in the email are skipped.
                if (TextUtils.isEmpty(email) && !TextUtils.isEmpty(phone)
                        && CommonUtils.isMobileNumber(phone)) {
                    email = CommonUtils.buildEmailAddress(CommonUtils.normalizePhoneNumber(phone));
                }
                if (TextUtils.isEmpty(name)) {
                    name = email;
                }
                if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(email) && email.contains("@")) {
                    // These items have no server id (null) and an empty display name. The sort key
                    // from SearchKeyBuilder decides both the letter flag and the sorted position.
                    ContactSummary summary = ContactManager.createContactSummary((Long) null);
                    ContactItem item = new ContactItem();
                    item.setDisplayName("");
                    summary.setPrimaryEmail(email);
                    summary.setLinkManName(name);
                    summary.setPrimaryPhoneNum(phone);
                    item.setSummary(summary);
                    String sortKey = SearchKeyBuilder.build(name);
                    item.setLetterNamed(AbsMailContactActivity.startsWithLetter(sortKey));
                    item.setSortKey(sortKey);
                    // 按排序键插入到有序位置
                    int index = Collections.binarySearch(list, item,
                            new AbsMailContactActivity.ContactNameComparator());
                    // binarySearch returns -(insertion point) - 1 when no equal key exists, so -3
                    // becomes 2. With an equal key it returns that key's index, and the new item
                    // goes in front of it. Either way the list stays sorted by
                    // ContactNameComparator after every insert.
                    if (index < 0) {
                        // Turns the negative insertion result into an index, for example -1
                        // becomes 0 and -4 becomes 3.
                        index = index * -1 - 1;
                    }
                    list.add(index, item);
                }
            }
            // The set is only a working buffer and is cleared once every entry has been copied
            // into the list.
            set.clear();
        }
        return list;
    }

    private void queryLocalContacts(LinkedHashSet<FourPartKey> set) {
        // A single FourPartKey is filled for the current raw contact and replaced with a new one
        // after it is added, so entries already in the set are not changed afterwards.
        FourPartKey contact = new FourPartKey();
        ContentResolver contentResolver = activity.getContentResolver();
        Cursor cursor;
        try {
            // The data rows are sorted by raw_contact_id, so all rows of one raw contact come next
            // to each other, and a change of id marks the end of a contact. If the query throws or
            // returns null, the set is left as it was.
            cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI,
                    new String[] {"raw_contact_id", "_id", "is_primary", "mimetype", "display_name", "data1",
                            "data2", "data1"}, null, null, "raw_contact_id");
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        if (cursor == null) {
            return;
        }
        try {
            String rawId = null;
            String lastRawId = null;
            String displayName = null;
            String email = null;
            String phone = null;
            while (cursor.moveToNext()) {
                rawId = cursor.getString(cursor.getColumnIndex("raw_contact_id"));
                // 切换到下一个联系人时保存上一个
                if (lastRawId != null && !lastRawId.equals(rawId)) {
                    contact.setRawId(lastRawId);
                    if (displayName != null) {
                        contact.setName(displayName);
                    } else if (email != null) {
                        contact.setName(email);
                    } else {
                        contact.setName("");
                    }
                    contact.setEmail(email != null ? email : "");
                    contact.setPhone(phone != null ? phone : "");
                    // Contacts without an email or a phone are dropped here, so the set only holds
                    // entries with a non-empty email or phone.
                    if (!TextUtils.isEmpty(email) || !TextUtils.isEmpty(phone)) {
                        set.add(contact);
                    }
                    contact = new FourPartKey();
                    email = null;
                    phone = null;
                }
                String mimeType = cursor.getString(cursor.getColumnIndex("mimetype"));
                // The display name is read from every row, so the name stored for a contact is the
                // one on its last row.
                displayName = cursor.getString(cursor.getColumnIndex("display_name"));
                // Only phone types 1 and 2, home and mobile in ContactsContract, become the
                // contact's phone, and a later matching row overwrites an earlier one. For email,
                // the last email row wins.
                if (mimeType.equals("vnd.android.cursor.item/phone_v2")) {
                    int type = cursor.getInt(cursor.getColumnIndex("data2"));
                    if (type == 1 || type == 2) {
                        phone = cursor.getString(cursor.getColumnIndex("data1"));
                    } else if (type == 3) {
                        cursor.getString(cursor.getColumnIndex("data1"));
                    }
                } else if (mimeType.equals("vnd.android.cursor.item/email_v2")) {
                    email = cursor.getString(cursor.getColumnIndex("data1"));
                }
                lastRawId = rawId;
            }
            // The loop stores a contact only when the next one begins, so the last contact is
            // stored here. rawId is null only when the cursor had no rows.
            if (rawId != null) {
                contact.setRawId(lastRawId);
                if (displayName != null) {
                    contact.setName(displayName);
                } else if (email != null) {
                    contact.setName(email);
                } else {
                    contact.setName("");
                }
                contact.setEmail(email != null ? email : "");
                contact.setPhone(phone != null ? phone : "");
                if (!TextUtils.isEmpty(email) || !TextUtils.isEmpty(phone)) {
                    set.add(contact);
                }
            }
        } finally {
            // The cursor is closed in finally, so it is released even if reading a row throws.
            cursor.close();
        }
    }

    /**
     * 隐藏键盘
     */
    private void hideKeyboard() {
        // Any exception is ignored, including the one thrown when no view has focus and
        // getCurrentFocus() returns null.
        try {
            InputMethodManager imm = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getCurrentFocus()
                    .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {}
    }

    /**
     * 切换编辑模式.
     */
    public void toggleActionPanel() {
        // Entering edit mode turns on the row checkboxes, shows the panel and sets the edit title.
        // Leaving reverses all three and unchecks every item, so selectedCount goes back to 0. One
        // redraw at the end shows or hides the checkboxes.
        if (!showPrimaryCheck) {
            showPrimaryCheck = true;
            showActionPanel();
            showSearchTitle();
        } else {
            showPrimaryCheck = false;
            hideActionPanel();
            showEditTitle();
            selectAll(false);
        }
        adapter.notifyDataSetChanged();
    }

    public boolean handleBackPressed() {
        // Returns false when it handled the press itself by closing a mode, and true when nothing
        // was open. A search started from outside, or a destroyed view, always returns true.
        if (fromSearch) {
            return true;
        }

        if (destroyed) {
            return true;
        }

        // Only the innermost open mode is closed per press, in this order: search, then phone
        // contacts, then edit mode, which also closes the more menu.
        if (searchActive) {
            exitSearch();
            return false;
        }

        if (selectMode) {
            exitSelectMode();
            return false;
        }

        if (showPrimaryCheck) {
            toggleActionPanel();
            if (moreMenuView.getVisibility() == View.VISIBLE) {
                moreMenuView.setVisibility(View.GONE);
            }
            return false;
        } else {
            return true;
        }
    }

    private void exitSelectMode() {
        // Reverses enterSelectMode and puts back the account list saved in contactsSnapshot by the
        // last refresh.
        contactListView.setPullEnabled(true);

        selectMode = false;
        footerView.setVisibility(View.VISIBLE);
        actionBar.setEditMode(false);

        actionBar.setTitle(activity.getResources().getString(StringRes.F3));

        ((ContactListAdapter) adapter).items.clear();
        ((ContactListAdapter) adapter).items.addAll(contactsSnapshot);
        adapter.notifyDataSetChanged();
    }

    // ////////////////////////////////////////////////////////////////////////////////
    // broadcast receiver
    // ////////////////////////////////////////////////////////////////////////////////
    public class ContactModifyBroadCastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Search is closed first, so the adapter holds the full list, not a filtered one,
            // before an item is removed or the list is reloaded.
            String action = intent.getAction();
            if (action.equals("com.contact.modify")) {
                if (searchActive) {
                    exitSearch();
                }

                boolean contactDeleted = intent.getBooleanExtra(
                        "com.contact.delete", false);

                if (contactDeleted) { // 删除联系人
                    // A missing id reads as -1000 and so matches no contact.
                    long contactid = intent.getLongExtra(
                            "contact_id", -1000L);

                    // The matching item is removed from the list and the loop stops at once with
                    // break, so the iterator is not advanced after that change. cachedContacts is
                    // pointed at the edited list.
                    Iterator<ContactItem> iter = ((ContactListAdapter) adapter).items.iterator();
                    while (iter.hasNext()) {

                        ContactItem item = iter.next();
                        if (item == null || item.getSummary() == null) {
                            continue;
                        }

                        long foundid = item.getSummary().getLinkManID().longValue();

                        if (contactid == foundid) {
                            ((ContactListAdapter) adapter).items.remove(item);

                            cachedContacts = ((ContactListAdapter) adapter).items;

                            adapter.notifyDataSetChanged();

                            // Removing the last contact hides the side bar and shows the
                            // no-contacts panel.
                            if (adapter.getCount() <= 0) {
                                contactSideBar.setVisibility(View.GONE);
                                emptyState = 1;
                                updateEmptyState(emptyState);
                            }

                            break;
                        }
                    }

                    return;
                }

                // 更新联系人
                reloadContacts = false;
                // Any other change reloads the current group with reloadContacts false, through
                // RefreshContactTask so the spinner and snapshot are updated too.
                new RefreshContactTask(getTaskManager(),
                        currentGroupId).executeOnExecutor(getExecutor());
            }
        }
    }

    public class CalendarAccountModifyBroadCastReceiver extends
            BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A changed calendar account is read again and everything is rebound. bindAccount
            // first unregisters both receivers, this one included, and then registers new ones if
            // an account matches.
            if (action.equals("com.calendaraccount.modify")) {
                CalendarAccount activeAccount = CalendarManager.getInstance()
                        .getActiveAccount();
                currentAccount = activeAccount;
                bindAccount();
            }
        }
    }

    public void registerReceivers() {
        // Each call builds new receiver objects. Callers unregister the old ones first, as
        // resetState does before bindAccount registers again. Both listen only on
        // LocalBroadcastManager, so only broadcasts sent inside the app reach them.
        contactReceiver = new ContactModifyBroadCastReceiver();
        IntentFilter intent = new IntentFilter();
        intent.addAction("com.contact.modify");
        LocalBroadcastManager.getInstance(activity).registerReceiver(
                contactReceiver, intent);

        calendarReceiver = new CalendarAccountModifyBroadCastReceiver();
        IntentFilter intent2 = new IntentFilter();
        intent2.addAction("com.calendaraccount.modify");
        LocalBroadcastManager.getInstance(activity).registerReceiver(
                calendarReceiver, intent2);

    }

    @Override
    public void onResume() {
        super.onResume();
        CalendarAccount activeAccount = CalendarManager.getInstance()
                .getActiveAccount();
        // Four cases: the account was removed (show the bind panel and clear), one was added (hide
        // the panel and load), it changed to a different uuid (rebind), or it is unchanged (only
        // redraw rows).
        if (activeAccount == null && this.currentAccount != null) {
            this.currentAccount = null;
            showAccountBind();
            bindAccount();
        } else if (activeAccount != null && this.currentAccount == null) {
            this.currentAccount = activeAccount;
            hideAccountBind();
            bindAccount();
        } else if (activeAccount != null && this.currentAccount != null
                && !activeAccount.getUuid().equals(this.currentAccount.getUuid())) {
            this.currentAccount = activeAccount;
            bindAccount();
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    public void unregisterReceivers() {
        // Each receiver is nulled after it is removed, so a second call, from resetState and then
        // onDestroyView, does nothing.
        if (contactReceiver != null) {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(
                    contactReceiver);
            contactReceiver = null;
        }
        if (calendarReceiver != null) {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(
                    calendarReceiver);
            calendarReceiver = null;
        }
    }

    // ////////////////////////////////////////////////////////////////////////////////
    // tasks
    // ////////////////////////////////////////////////////////////////////////////////
    public class LocalContactLoadTask extends AutoCancelTask<Void, Void, List<ContactItem>> {

        /**
         * Registered with the task manager passed in as its cancel registry. It reads phone
         * contacts off the main thread and swaps them into the adapter in place, unless the view
         * was destroyed meanwhile.
         */
        public LocalContactLoadTask(CancelRegistry registry) {
            super(registry);
        }

        @Override
        protected void onPostExecute(List<ContactItem> list) {
            super.onPostExecute(list);
            if (destroyed) {
                return;
            }
            ((ContactListAdapter) adapter).items.clear();
            ((ContactListAdapter) adapter).items.addAll(list);
            adapter.notifyDataSetChanged();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (destroyed) {
                return;
            }
            showLoading(true);
        }

        @Override
        protected List<ContactItem> doInBackground(Void... params) {
            return loadLocalContacts();
        }

        public void showLoading(boolean show) {
        }
    }

    public class RefreshContactTask extends ContactLoadTask {

        public RefreshContactTask(CancelRegistry registry, long groupId) {
            // Behaves like ContactLoadTask but also runs the pull spinner, token-expiry handling,
            // the snapshot, the footer visibility and the backup offer.
            super(registry, groupId);
        }

        @Override
        protected void onPostExecute(AbsMailContactActivity.ContactResult result) {
            super.onPostExecute(result);
            // The spinner is reset whether or not the load failed.
            synchronized (MailContactActivity.this.activity) {
                contactListView.resetState();
            }
            Exception error = this.error;
            // ContactException code 10 with a bound account moves lastRefreshTime back by 10 s, so
            // the next pull is not throttled, and then handles the expired token.
            if (error instanceof ContactException
                    && ((ContactException) error).getErrorCode() == 10
                    && MailContactActivity.this.account != null) {
                lastRefreshTime = lastRefreshTime - 10000L;
                handleTokenExpired(MailContactActivity.this.account);
            }
            // The snapshot is taken from the adapter as it stands now, which may be a filtered
            // list if a search is open.
            contactsSnapshot.clear();
            contactsSnapshot.addAll(((ContactListAdapter) adapter).items);
            if (!pickingContact) {
                if (!selectMode && !fromSearch) {
                    footerView.setVisibility(View.VISIBLE);
                }
            }
            // The backup dialog is offered only in normal mode after an error-free load with fewer
            // than 20 contacts, while tab 2 is showing and the importer reports that an import is
            // due. For example, a load of 5 contacts on tab 2 can show it.
            if (!pickingContact && !fromSearch) {
                BaseAdapter listAdapter = adapter;
                if (listAdapter != null && error == null && listAdapter.getCount() < 20
                        && ((MainFunctionActivity) MailContactActivity.this.activity).getCurrentTab() == 2
                        && ContactImporter.isImportDue(MailContactActivity.this.activity)) {
                    showBackupDialog();
                }
            }
        }

        @Override
        public void cancel() {
            super.cancel();
        }

        @Override
        protected void onPreExecute() {
            // The spinner is started only for a live view that was not opened from a search.
            if (!destroyed && !fromSearch) {
                synchronized (MailContactActivity.this.activity) {
                    contactListView.startRefresh();
                }
            }
        }
    }

    // ////////////////////////////////////////////////////////////////////////////////
    // misc class
    // ////////////////////////////////////////////////////////////////////////////////
    class SearchAction extends NavigationActionBar.IconActionItem {

        public SearchAction(Context context, int icon) {
            super(context, icon);
        }

        @Override
        public void onItemClick() {
            // With no bound account, the search icon does nothing beyond the base handling.
            super.onItemClick();
            if (currentAccount == null) {
                return;
            }
            enterSearchMode();

            // 添加统计代码-搜索按钮点击
            AppStatistic.trackEvent(activity, "SearchAddr");
        }
    }

    /**
     * The views of the empty-state footer, found once in createFooterView and stored as the
     * footer's tag so updateEmptyState does not look them up again.
     */
    static class ContactItemHolder {
    	private LinearLayout emptyLayout;
        private ImageView emptyIcon;
        private TextView emptyMessage;
        private Button primaryButton;
        private Button secondaryButton;
    }
}
