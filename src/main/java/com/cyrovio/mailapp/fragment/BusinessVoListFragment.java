/*
 * Shows a pull-to-refresh list of business entries for one mail account: either entries whose
 * vo.attention is set, with their latest mail, or, in recommend mode, recommended entries without
 * attention. createContentView builds the title bar, list, search bar and avatar loader, then asks
 * the BusinessVoCenter singleton for the list. VoLoadCallback passes results through the host
 * activity's runIfActive to loadBusinessVos, which rebuilds the adapter's items, filters them and
 * sorts them. Typed search text goes through a watcher into a debounced SearchRunnable that sets
 * each item's matchesSearch; rows that don't match collapse their container but stay in the
 * adapter. Avatars come from AvatarUtils' cache first, then from AvatarLoader2, whose callback
 * repaints any visible row tagged with the same email. setParams is expected before the view is
 * built, because createContentView reads the account and both mode flags it stores.
 */
package com.cyrovio.mailapp.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cn21.android.utils.AvatarUtils;
import com.cn21.android.utils.Base64Util;
import com.cn21.android.utils.CommonUtils;
import com.cn21.android.utils.TextViewHelper;
import com.cn21.android.utils.task.MailSyncScheduler;
import com.cyrovio.mailapp.ColorRes;
import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.activity.BusinessCardListActivty;
import com.cyrovio.mailapp.activity.BusinessVoListActivitySkip;
import com.cyrovio.mailapp.activity.DialogUtils;
import com.cyrovio.mailapp.activity.K9Activity;
import com.cyrovio.mailapp.activity.MainFunctionActivity;
import com.cyrovio.mailapp.avatar.AvatarLoader2;
import com.cyrovio.mailapp.business.BusinessVoCenter;
import com.cyrovio.mailapp.business.ResultCallback;
import com.cyrovio.mailapp.helper.Account189Helper;
import com.cyrovio.mailapp.mailapi.data.BusinessListInfo;
import com.cyrovio.mailapp.view.PullToRefreshListView;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.fsck.k9.Preferences;
import com.fsck.k9.mail.Address;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class BusinessVoListFragment extends NavigationFragment {

    /**
     * Every keystroke goes to onSearchChanged, which reschedules the filter instead of running it
     * at once.
     */
    protected TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            onSearchChanged();
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void afterTextChanged(Editable s) {}
    };

    /**
     * Caches a row's child views in the row's tag, so recycled rows skip the findViewById lookups.
     */
    public static class ItemViewHolder {
        public View container;
        public TextView titleView;
        public TextView dateView;
        public TextView subjectView;
        public TextView summaryView;
        public TextView countView;
        public ImageView avatarView;
        public ImageView avatarIcon;
    }

    /**
     * Backs the list with BusinessVoItem objects; items is only cleared and refilled, never
     * reassigned, so it also serves as the monitor for the loops that walk it here and in
     * sortList.
     */
    private class BusinessVoAdapter extends BaseAdapter {

        private List<BusinessVoItem> items = new ArrayList<BusinessVoItem>(0);

        /**
         * Copies Mail189App.mailModeSimplify into each item's hideAvatar; the screen changes only
         * after notifyDataSetChanged, which onActivityResult calls right after this.
         */
        public void refreshAvatarVisibility() {
            synchronized (items) {
                for (BusinessVoItem item : items) {
                    item.hideAvatar = Mail189App.mailModeSimplify;
                }
            }
        }

        @Override
        public int getCount() {
            return (items != null) ? items.size() : 0;
        }

        /**
         * Positions at or past the end return null instead of throwing; a negative position is not
         * checked.
         */
        @Override
        public Object getItem(int position) {
            if (items != null && items.size() > position) {
                return items.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {

            // Inflating with a null parent means the inflater applies no layout params from a
            // parent.
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(LayoutIds.business_vo_list_item, null);
            }

            ItemViewHolder holder = (ItemViewHolder) convertView.getTag();

            // A recycled view already carries its holder in its tag; only freshly inflated views
            // take this branch.
            if (holder == null) {

                holder = new ItemViewHolder();

                holder.container = convertView.findViewById(IdRes.item_container);
                holder.subjectView = (TextView) convertView.findViewById(IdRes.item_subject);
                holder.titleView = (TextView) convertView.findViewById(IdRes.item_title);
                holder.dateView = (TextView) convertView.findViewById(IdRes.item_date);
                holder.summaryView = (TextView) convertView.findViewById(IdRes.item_summary);
                holder.countView = (TextView) convertView.findViewById(IdRes.item_count);
                convertView.findViewById(IdRes.item_flag);

                holder.avatarView = (ImageView) convertView.findViewById(IdRes.item_avatar);
                holder.avatarIcon = (ImageView) convertView.findViewById(IdRes.item_avatar_icon);
                convertView.setTag(holder);
            }

            // getCount equals items.size(), so any position the list asks for maps to an item and
            // item is not null here.
            BusinessVoItem item = (BusinessVoItem) getItem(position);

            // Non-matching items stay in the adapter and only collapse their container, so a
            // search changes neither getCount nor positions.
            if (item.matchesSearch) {
                holder.container.setVisibility(View.VISIBLE);
            } else {
                holder.container.setVisibility(View.GONE);
            }

            // Each field is highlighted against the live searchKeyword, and these are the same
            // three fields applyFilter matches on.
            TextViewHelper.setHighlightText(holder.titleView, item.title, searchKeyword);
            TextViewHelper.setHighlightText(holder.subjectView, item.subject, searchKeyword);
            TextViewHelper.setHighlightText(holder.summaryView, item.summary, searchKeyword);

            // Every item added in loadBusinessVos has a date, so it is never null here; the date
            // is hidden for recommended items, whose date is just the load time, and for items
            // whose timestamp is exactly 0.
            int dateVisbility = (item.isRecommend || item.date.getTime() == 0) ? View.GONE : View.VISIBLE;
            holder.dateView.setVisibility(dateVisbility);
            holder.dateView.setText(Base64Util.formatTime(item.date));

            int count = item.mailCount;
            String mailCount;
            // Caps the badge text: a count of 100 shows "99+" and 42 shows "42".
            if (count > 99) {
                mailCount = "99+";
            } else {
                mailCount = String.valueOf(count);
            }
            holder.countView.setText(mailCount);
            // The badge shows only for non-recommended items with a count other than 0; a count of
            // 0 renders "0" and is hidden.
            if (!item.isRecommend & !"0".equals(mailCount)) {
                holder.countView.setVisibility(View.VISIBLE);
            } else {
                holder.countView.setVisibility(View.GONE);
            }

            // hideAvatar copies Mail189App.mailModeSimplify at load or refresh time, and both
            // avatar views follow it together.
            if (!item.hideAvatar) {
                holder.avatarView.setVisibility(View.VISIBLE);
                holder.avatarIcon.setVisibility(View.VISIBLE);
                // loadContactAvatar and applyAvatar match an asynchronously loaded bitmap to this
                // row through this email tag, so it must be set before the load starts.
                holder.avatarView.setTag(item.email);
                // Any exception from building the Address or loading the avatar is dropped so the
                // row still renders; the image view then keeps its previous bitmap.
                try {
                    Address address = new Address(item.email, item.title);
                    loadContactAvatar(holder.avatarView, address);
                } catch (Exception e) {
                }
            } else {
                holder.avatarView.setVisibility(View.GONE);
                holder.avatarIcon.setVisibility(View.GONE);
            }

            return convertView;
        }

        /**
         * Recomputes matchesSearch for every item from searchActive and searchKeyword, then sets
         * the footer text. While search is on, an empty keyword hides every row; otherwise a row
         * stays when the keyword occurs case-insensitively in its title, subject or summary, so
         * "bank" matches the title "My Bank". With search off every row matches. The no-result
         * message appears only when the keyword is non-empty and nothing matched.
         */
        public void applyFilter() {
            synchronized (items) {
                boolean hasVisibleItems = false;
                for (BusinessVoItem item : items) {
                    if (searchActive) {
                        String searchText = searchKeyword;
                        if (searchText == null) {
                            searchText = "";
                        }
                        // Null fields are treated as empty strings so contains() can run on each
                        // of them.
                        String titleText = (item.title == null) ? "" : item.title;
                        String subjectText = (item.subject == null) ? "" : item.subject;
                        String summaryText = (item.summary == null) ? "" : item.summary;
                        if (TextUtils.isEmpty(searchText)) {
                            item.matchesSearch = false;
                        } else if (!titleText.toLowerCase().contains(searchText.toLowerCase())
                                && !subjectText.toLowerCase().contains(searchText.toLowerCase())
                                && !summaryText.toLowerCase().contains(searchText.toLowerCase())) {
                            item.matchesSearch = (false);
                        } else {
                            item.matchesSearch = (true);
                            hasVisibleItems = true;
                        }
                    } else {
                        item.matchesSearch = (true);
                        hasVisibleItems = true;
                    }
                }

                if (TextUtils.isEmpty(searchKeyword)) {
                    emptyView.setText("");
                } else {
                    emptyView.setText(hasVisibleItems ? "" : activity.getResources().getString(StringRes.search_no_result));
                }
            }
        }
    }

    /**
     * Created by initImageLoader only when an account can be chosen, and stopped and nulled in
     * onDestroy; while it is null, rows use AvatarUtils.setAvatar.
     */
    private AvatarLoader2 avatarLoader;
    private PullToRefreshListView listView;
    private BusinessVoAdapter adapter;
    /**
     * Set by setParams; syncs, item navigation, the more button and the avatar fallback all use
     * this account.
     */
    private Account account5;
    private BusinessVoCenter businessVoCenter;
    /**
     * The pending debounced filter; it is replaced on each text change, so at most one is queued
     * on searchInput.
     */
    protected SearchRunnable searchRunnable;
    private View searchBar;
    private ImageView searchIcon;
    private EditText searchInput;
    private LinearLayout clearButton;
    /**
     * The footer's text view, reused by applyFilter to show the no-result message.
     */
    private TextView emptyView;
    private ProgressBar loadingBar;
    private View footerView;
    private TextView cancelButton;
    private View backButton;
    private LayoutInflater layoutInflater;
    private VoLoadCallback loadCallback;
    /**
     * Changes the title bar, which items loadBusinessVos keeps (no attention and order other than
     * -1), and the sort, which goes by order instead of date.
     */
    private boolean recommendMode = false;
    /**
     * When true the fragment opens straight into search with back and cancel buttons, back never
     * closes search, and loadBusinessVos keeps both attended and recommended items.
     */
    private boolean openSearchOnStart = false;
    /**
     * Replaced by setParams with the initial query and kept equal to the input text by
     * onSearchChanged.
     */
    private String searchKeyword = "";
    /**
     * Rows ahead of the first adapter item; the click listener subtracts this to turn a list
     * position into an adapter index.
     */
    private int headerCount = 1;

    /**
     * True while the search bar is showing; applyFilter and loadBusinessVos read it to decide
     * matchesSearch.
     */
    private boolean searchActive = false;

    /**
     * One row's data, built from a BusinessListInfo.BusinessVo; matchesSearch controls whether the
     * row shows and hideAvatar whether its avatar views show.
     */
    public static class BusinessVoItem {
        public String title;//服务号名称
        public Date date;//最新邮件时间
        public String subject;//邮件主题
        public String summary;//邮件内容
        public int mailCount;//来信总数
        public boolean isRecommend;
        public String id;
        public int order;//服务号排序
        public String email;
        public boolean matchesSearch = true;
        private boolean hideAvatar;
    }

    /**
     * Flips searchActive and switches the UI between list mode and search mode. Turning search on
     * hides the tab bar and locks the drawer when the host is a MainFunctionActivity, disables
     * pull and the list footer, focuses the input and filters at once. Turning it off reverses
     * these steps, clears the keyword and input and hides the keyboard.
     */
    private void toggleSearch() {

        if (searchActive) {
			/*
			 * Toggle off search
			 */
            searchActive = !searchActive;
            if (activity instanceof MainFunctionActivity) {
                ((MainFunctionActivity) activity).showTabBar();
                ((MainFunctionActivity) activity).updateDrawerLock(false, 0);
            }
            listView.setPullEnabled(true);
            listView.setFooterVisibility(View.VISIBLE);
            searchBar.setVisibility(View.GONE);
            searchKeyword = "";
            // Clearing the input fires the watcher, so the debounced SearchRunnable later filters
            // again with searchActive false and every row reappears.
            searchInput.setText("");
            CommonUtils.hideSoftInput(activity, searchInput);

        } else {
			/*
			 * Toggle on search
			 */
            searchActive = !searchActive;
            if (activity instanceof MainFunctionActivity) {
                ((MainFunctionActivity) activity).hideTabBar();
                ((MainFunctionActivity) activity).updateDrawerLock(true, 0);
            }
            listView.setPullEnabled(false);
            listView.setFooterVisibility(View.GONE);
            searchBar.setVisibility(View.VISIBLE);
            searchInput.requestFocus();
            adapter.applyFilter();
            adapter.notifyDataSetChanged();
            CommonUtils.showSoftInput2(activity, searchInput);
        }
    }

    /**
     * Builds avatarLoader at most once until onDestroy clears it, configuring it with the chosen
     * account's email and user name and the app's task executor.
     */
    private void initImageLoader() {
        if (avatarLoader == null) {

            Account account = null;

            // account5 is used only when its getEmail() ends with "@189.cn"; otherwise the default 189
            // account is used. If neither exists, avatarLoader stays null and rows fall back to
            // AvatarUtils.setAvatar.
            if (account5 != null && account5.getEmail().endsWith("@189.cn")) {
                account = account5;
            } else {
                account = Account189Helper.findDefault189Account();
            }

            if (account != null) {
                String accountName = account.getEmail();

                avatarLoader = new AvatarLoader2();
                String userName = CommonUtils.getAccountUserName(account);

                avatarLoader.configure(accountName, userName, ((Mail189App) K9.app).getTaskExecutor());
            }
        }
    }

    /**
     * The pref flag is marked before the dialog shows, so createContentView won't offer it again
     * even if no button is pressed; cancel turns the switch off, and confirm dismisses the dialog
     * and turns it on.
     */
    private void showAuthorizeDialog() {
        // 显示开票开关提示
        CommonUtils.markPrefFlag(activity, "authorize_invoice_switch_dialog");
        String message = activity.getResources().getString(StringRes.authorize_invoice_message);
        String title = activity.getResources().getString(StringRes.authorize_invoice_title);
        String cancelText = activity.getResources().getString(StringRes.dialog_cancel);
        String confirmText = activity.getResources().getString(StringRes.dialog_confirm);
        final String canceltext2 = activity.getResources().getString(StringRes.authorize_invoice_note);
        DialogUtils.showIosDialog(activity, title, message, cancelText, confirmText, canceltext2, new DialogUtils.ConfirmCallback() {
            @Override
            public void cancelClicked(TextView tvCancel) {
                applyInvoiceSwitch(false);
            }

            @Override
            public void yesClicked(TextView tvYes, Dialog dialog) {
                dialog.dismiss();
                applyInvoiceSwitch(true);
            }
        }, true, true);

    }

    /**
     * Ignores any result other than RESULT_OK. Request 2061 syncs the list again when the returned
     * message_action is message_delete; request 3001 reapplies the avatar-hiding flag and redraws
     * the rows.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case 2061:
                String action = data.getStringExtra("message_action");
                if ("message_delete".equals(action)) {
                    businessVoCenter.requestSyncBusinessVo(account5, loadCallback);
                }
                break;
            case 3001:
                adapter.refreshAvatarVisibility();
                adapter.notifyDataSetChanged();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (avatarLoader != null) {
            avatarLoader.stop();
            avatarLoader = null;
        }
    }

    /**
     * Wires up the list: a header tap toggles search, a pull starts a throttled sync, an item tap
     * opens that item's card list, and a footer with a text view and progress bar is added to hold
     * status text.
     */
    private void initListView(View contentView) {

        listView = (PullToRefreshListView) contentView.findViewById(IdRes.business_vo_list);

        listView.setAccount(account5);
        listView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
        listView.setFastScrollEnabled(true);
        listView.setLongClickable(true);
        listView.setScrollingCacheEnabled(true);
        listView.setFooterVisibility(View.VISIBLE);
        listView.setFooterText(activity.getResources().getString(StringRes.business_vo_footer));
        listView.setHeaderClickListener(new PullToRefreshListView.HeaderClickListener() {
            @Override
            public void onHeaderClick() {
                toggleSearch();
            }
        });

        listView.setPullEnabled(true);

        listView.setLoadListener(new PullToRefreshListView.RefreshListener() {

            @Override
            public void onRefresh() {

                // Throttles pulls: if the last sync under key "bo_sync_acion" was less than 5000
                // ms ago, no request is sent and the pull state resets 500 ms later. With a last
                // sync 3 s ago the pull is skipped; 6 s ago, or with no recorded sync (0), a new
                // request goes out and its callback resets the state.
                long lastSyncTime = businessVoCenter.getLastSyncTime(account5.getEmail(), "bo_sync_acion");
                if (lastSyncTime != 0 && System.currentTimeMillis() - lastSyncTime < 5 * 1000) {
                    // No callback will arrive in this branch, so without this reset the list would
                    // stay in its refreshing state.
                    listView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            listView.resetState();
                        }
                    }, 500);

                } else
                    businessVoCenter.requestSyncBusinessVo(account5, loadCallback);
            }

            @Override
            public void onLoadMore() {
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions count the header rows, so headerCount is subtracted: with one
                // header, position 1 opens adapter item 0.
                BusinessVoItem item = (BusinessVoItem) adapter.getItem(position - headerCount);
                BusinessCardListActivty.start(activity, account5.getUuid(), item.id);

            }
        });

        // The adapter has to exist before initSearchBar runs, because that method may call
        // toggleSearch and through it applyFilter.
        adapter = new BusinessVoAdapter();
        listView.setListAdapter(adapter);
        footerView = layoutInflater.inflate(LayoutIds.list_footer, listView, false);
        footerView.setBackgroundColor(activity.getResources().getColor(ColorRes.list_footer_background));
        // applyFilter writes its result message into this view, so it also has to be assigned
        // before initSearchBar runs.
        emptyView = (TextView) footerView.findViewById(IdRes.footer_text);
        loadingBar = (ProgressBar) footerView.findViewById(IdRes.footer_progress);
        loadingBar.setVisibility(View.GONE);
        listView.addFooterView(footerView);

        // Consume clicks on the footer
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * Recommend mode shows a fixed title with a working back arrow and hides the right button.
     * Normal mode hides back and makes the right text start BusinessVoListActivitySkip for the
     * same account with flags true and false and an empty query.
     */
    protected void initTitleBar(View contentView) {
        if (recommendMode) {
            actionBar.setTitle("推荐服务号");
            actionBar.setBackVisible(true);
            actionBar.getBackView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.onBackPressed();
                }
            });

            actionBar.getRightView().setVisibility(View.GONE);
        } else {

            actionBar.setTitle(activity.getResources().getString(StringRes.business_vo_title));

            actionBar.setBackVisible(false);

            actionBar.getRightView().setVisibility(View.VISIBLE);
            actionBar.setRightText(activity.getResources().getString(StringRes.business_vo_more));
            actionBar.setRightTextColor(activity.getResources().getColor(ColorRes.title_right_text_color));
            actionBar.getRightView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BusinessVoListActivitySkip.start(activity, account5.getUuid(), true, false, "");
                }
            });
        }
    }

    /**
     * Binds the search bar's controls; only in open-on-start mode are back and cancel shown and
     * search entered at once with the preset keyword.
     */
    protected void initSearchBar(View contentView) {
        backButton = contentView.findViewById(IdRes.search_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
        cancelButton = (TextView) contentView.findViewById(IdRes.search_cancel);
        // Cancel returns RESULT_OK with search_cancel set to true before going back, unlike the
        // plain back button.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("search_cancel", true);
                activity.setResult(Activity.RESULT_OK, intent);
                activity.onBackPressed();
            }
        });

        searchBar = contentView.findViewById(IdRes.search_bar);

        searchIcon = (ImageView) contentView.findViewById(IdRes.search_icon);
        searchIcon.setImageResource(DrawableRes.search_icon);

        searchInput = (EditText) contentView.findViewById(IdRes.search_input);

        searchInput.addTextChangedListener(searchWatcher);

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // The search key only hides the keyboard; both paths return false, so the editor's
                // default action handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    CommonUtils.hideSoftInput(activity, searchInput);
                    return false;
                }
                return false;
            }

        });

        clearButton = (LinearLayout) contentView.findViewById(IdRes.search_clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing goes through the text watcher, which hides this button and schedules a
                // new filter pass.
                searchInput.setText("");
            }
        });

        // setText here fires the watcher, which was added above, so a debounced filter is queued
        // alongside the immediate one in toggleSearch; the selection puts the cursor after the
        // preset keyword.
        if (openSearchOnStart) {
            backButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
            searchInput.setText(searchKeyword);
            searchInput.setSelection(searchKeyword.length());
            clearButton.setVisibility(View.VISIBLE);
            toggleSearch();
        } else
            cancelButton.setVisibility(View.GONE);
    }

    /**
     * Returns true when the caller may go back normally, and false when the press closed search
     * instead.
     */
    public boolean handleBackPressed() {
        if (openSearchOnStart) {
            return true;
        }
        if (searchActive) {
            toggleSearch();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Brings BusinessVoCenter results back to the UI. It returns early once the fragment has no
     * activity, and otherwise wraps the work in runIfActive of the host, which is cast to
     * K9Activity. Success and error both reset the pull state; only success reloads the items.
     */
    class VoLoadCallback implements ResultCallback<BusinessListInfo.BusinessVo> {

        @Override
        public void onSuccess(final List<BusinessListInfo.BusinessVo> businessVos, boolean fromCache) {

            Activity current = getActivity();
            if (current == null) {
                return;
            }
            ((K9Activity) current).runIfActive(new Runnable() {
                @Override
                public void run() {
                    listView.resetState();
                    loadBusinessVos(businessVos);
                }
            });
        }

        @Override
        public void onError(Exception error) {
            Activity current = getActivity();
            if (current == null) {
                return;
            }
            ((K9Activity) current).runIfActive(new Runnable() {
                @Override
                public void run() {
                    listView.resetState();
                }
            });
        }
    }

    /**
     * One debounced filter pass; cancel only sets a flag that run checks, so an instance that is
     * cancelled but still queued does nothing.
     */
    protected class SearchRunnable implements Runnable {

        public boolean cancelled = false;

        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            if (!cancelled) {
                adapter.applyFilter();
                adapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Keeps searchKeyword and the clear button in step with the input, then debounces the filter:
     * each change drops the pending runnable and queues a new one 250 ms later, so typing "abc"
     * quickly filters once, 250 ms after the "c".
     */
    protected void onSearchChanged() {
        searchKeyword = searchInput.getText().toString();

        if (!TextUtils.isEmpty(searchKeyword)) {
            clearButton.setVisibility(View.VISIBLE);
        } else {
            clearButton.setVisibility(View.GONE);
        }

        // removeCallbacks takes the old runnable off the queue, and the cancel flag stops it if it
        // still gets to run.
        if (searchRunnable != null) {
            searchRunnable.cancel();
            searchInput.removeCallbacks(searchRunnable);
            searchRunnable = null;
        }

        searchRunnable = new SearchRunnable();
        searchInput.postDelayed(searchRunnable, 250);
    }

    /**
     * Newest first: object2 is compared to object1, so times 200 and 100 sort as 200 then 100.
     */
    protected class DateComparator implements Comparator<BusinessVoItem> {
        @Override
        public int compare(BusinessVoItem object1, BusinessVoItem object2) {
            return object2.date.compareTo(object1.date);
        }
    }

    /**
     * Highest order first: orders 3, 7 and 1 sort as 7, 3, 1.
     */
    protected class OrderComparator implements Comparator<BusinessVoItem> {
        @Override
        public int compare(BusinessVoItem object1, BusinessVoItem object2) {
            return new Integer(object2.order).compareTo(new Integer(object1.order));
        }
    }

    /**
     * Sorts by date unless in recommend mode, where order decides; sorting leaves matchesSearch
     * untouched, so it can follow filtering, and the notify here redraws both.
     */
    protected void sortList() {
        Comparator<BusinessVoItem> comparator = new DateComparator();
        if (recommendMode) {
            comparator = new OrderComparator();
        }
        synchronized (adapter.items) {
            Collections.sort(adapter.items, comparator);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Stores the account, both modes and the initial query for createContentView; the query
     * becomes searchKeyword and is put into the input only when openSearchOnStart is true.
     */
    public void setParams(Account account, boolean recommendMode, boolean openSearchOnStart, String query) {
        account5 = account;
        this.recommendMode = recommendMode;
        this.openSearchOnStart = openSearchOnStart;
        searchKeyword = query;
    }


    /**
     * Picks an avatar source for one row. With no loader, AvatarUtils.setAvatar draws the default.
     * With a loader, a cached bitmap is rounded to 80 dp and shown, a cache entry without a bitmap
     * falls back to the default, and a cache miss shows the default and asks the loader, whose
     * callback later updates the row through applyAvatar. The listener is replaced on each call;
     * every instance forwards to applyAvatar, so the current one handles any email.
     */
    private void loadContactAvatar(ImageView avatarView, final Address address) {
        if (avatarView == null) {
            return;
        }
        // Only visible avatar views load anything.
        if (avatarView.getVisibility() != View.VISIBLE) {
            return;
        }
        // The email is read back from the tag getView set just before this call.
        String email = (String) avatarView.getTag();
        if (avatarLoader != null) {

            avatarLoader.setListener(new AvatarLoader2.AvatarListener() {
                @Override
                public void onAvatarLoaded(final String email, final Bitmap bitmap) {
                    // Null bitmaps are ignored, leaving the default avatar; results are applied
                    // inside runIfActive and skipped once listView is null.
                    if (bitmap != null) {
                        ((K9Activity) activity).runIfActive(new Runnable() {
                            @Override
                            public void run() {
                                if (listView != null)
                                    applyAvatar(email, bitmap);
                            }
                        });
                    }
                }

                @Override
                public void onAvatarFailed(String email, Throwable e) {
                }

                @Override
                public void onFinished() {
                }
            });

            AvatarUtils.CachedAvatar cachedAvatar = AvatarUtils.loadAvatar(activity, email);
            if (cachedAvatar != null) {

                Bitmap bitmap = cachedAvatar.bitmap;
                if (bitmap != null) {

                    int size = CommonUtils.dpToPx(activity, 80.0F);
                    bitmap = AvatarUtils.toRoundedBitmap(bitmap, size);
                    avatarView.setImageBitmap(bitmap);

                } else {

                    AvatarUtils.setAvatar(activity, account5, avatarView, address);
                    return;
                }
            } else {

                AvatarUtils.setAvatar(activity, account5, avatarView, address);

                avatarLoader.requestAvatar(email);

            }
        } else {
            AvatarUtils.setAvatar(activity, account5, avatarView, address);
        }
    }

    /**
     * Walks only the rows currently attached to the list, headers and footer included, skips any
     * without an avatar view or tag, and sets the bitmap, rounded to 80 dp, on each row whose tag
     * equals email.
     */
    private void applyAvatar(String email, Bitmap bitmap) {
        for (int i = 0; i < listView.getChildCount(); i++) {
            View view = listView.getChildAt(i);
            if (view == null) {
                continue;
            }
            ImageView avatarView = (ImageView) view.findViewById(IdRes.item_avatar);
            if (avatarView == null) {
                continue;
            }
            String tag = (String) avatarView.getTag();
            if (tag == null) {
                continue;
            }
            if (tag.equals(email)) {
                int size = CommonUtils.dpToPx(activity, 80.0F);
                bitmap = AvatarUtils.toRoundedBitmap(bitmap, size);
                avatarView.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Build order matters: the list and adapter are set up before initSearchBar, which may enter
     * search at once. The first load is requested only when an account was set, and the invoice
     * dialog shows until its pref flag has been marked.
     */
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        layoutInflater = getLayoutInflater();
        View contentView = inflater.inflate(LayoutIds.business_vo_list_fragment, container, false);

        setupActionBar(contentView);
        initTitleBar(contentView);
        initListView(contentView);
        initSearchBar(contentView);
        initImageLoader();
        businessVoCenter = BusinessVoCenter.getInstance();
        loadCallback = new VoLoadCallback();
        if (account5 != null) {
            businessVoCenter.loadBusinessVoList(account5, loadCallback);
        }
        if (!CommonUtils.getPrefBoolean(activity, "authorize_invoice_switch_dialog")) {
            showAuthorizeDialog();
        }
        return contentView;
    }

    /**
     * Stores the choice in Mail189App, saves the app preferences and starts a sync of account5
     * with the choice as the last argument.
     */
    private void applyInvoiceSwitch(boolean b) {
        Mail189App.authorizeInvoiceSwitch = b;
        Mail189App.savePreferences(Preferences.getPreferences(activity).getPreferences().edit());
        MailSyncScheduler.getInstance().syncAccount(activity, account5, false, b);
    }

    /**
     * Rebuilds the items from a fresh result; a null list keeps the current items but still
     * filters and sorts again. Each vo becomes an item with its id, its text as title, and the
     * email of the first business email entry, or "" when there is none.
     */
    private void loadBusinessVos(List<BusinessListInfo.BusinessVo> businessVoInfoHolders) {
        if (null != businessVoInfoHolders) {
            adapter.items.clear();
            Log.d("business_vo_test", "loadBusinessVos businessVoInfoHolders clear");
            for (BusinessListInfo.BusinessVo vo : businessVoInfoHolders) {
                BusinessVoItem item = new BusinessVoItem();
                item.id = vo.id;
                item.title = vo.text;
                if (vo.businessEmailTableList != null && vo.businessEmailTableList.size() > 0) {
                    item.email = vo.businessEmailTableList.get(0).email;
                } else {
                    item.email = "";
                }
                item.order = vo.order;

                // subject and summary are still null at this point, so only the title can match;
                // when search is active, applyFilter checks all three fields again after the loop.
                if (searchActive) {
                    String searchText = searchKeyword;
                    if (searchText == null) {
                        searchText = "";
                    }
                    String titleText = (item.title == null) ? "" : item.title;
                    String subjectText = (item.subject == null) ? "" : item.subject;
                    String summaryText = (item.summary == null) ? "" : item.summary;
                    if (TextUtils.isEmpty(searchText)) {
                        item.matchesSearch = false;
                    } else if (!titleText.toLowerCase().contains(searchText.toLowerCase())
                            && !subjectText.toLowerCase().contains(searchText.toLowerCase())
                            && !summaryText.toLowerCase().contains(searchText.toLowerCase())) {
                        item.matchesSearch = (false);
                    } else {
                        item.matchesSearch = (true);
                    }
                } else {
                    item.matchesSearch = (true);
                }

                // Open-on-start keeps both kinds. Attended items are kept only with a latest mail
                // header; unattended ones with an order other than -1 become recommended, with the
                // recommend text as subject, the current time as date and a count of 0.
                if (openSearchOnStart) {
                    if (vo.attention) {
                        item.isRecommend = (false);
                        if (vo.simpleMailHeader != null) {
                            item.subject = (vo.simpleMailHeader.subject);
                            item.summary = (vo.simpleMailHeader.mailAbstract);
                            // sendDate is taken as epoch milliseconds; a value of 0 gives a date
                            // that getView hides.
                            item.date = new Date(vo.simpleMailHeader.sendDate);
                            item.mailCount = (vo.mailCount);
                            item.hideAvatar = Mail189App.mailModeSimplify;

                            adapter.items.add(item);
                        }
                    } else {
                        if (vo.order == -1) {
                        } else {
                            item.isRecommend = (true);
                            item.subject = (vo.recommend);
                            item.summary = "";
                            item.date = new Date();
                            item.mailCount = (0);
                            item.hideAvatar = Mail189App.mailModeSimplify;

                            adapter.items.add(item);
                        }
                    }
                } else {
                    // Otherwise the mode picks one kind: normal mode keeps only attended items
                    // that have a header, and recommend mode keeps only unattended items whose
                    // order is not -1. In recommend mode, for example, an attended vo and an
                    // unattended vo with order -1 are both dropped.
                    if (!recommendMode && vo.attention) {
                        item.isRecommend = (false);
                        if (vo.simpleMailHeader != null) {
                            item.subject = (vo.simpleMailHeader.subject);
                            item.summary = (vo.simpleMailHeader.mailAbstract);
                            item.date = new Date(vo.simpleMailHeader.sendDate);
                            item.mailCount = (vo.mailCount);
                            item.hideAvatar = Mail189App.mailModeSimplify;

                            adapter.items.add(item);
                        }
                    } else {
                        if (recommendMode && vo.order != -1) {
                            if (!vo.attention) {
                                item.isRecommend = (true);
                                item.subject = (vo.recommend);
                                item.summary = "";
                                item.date = new Date();
                                item.mailCount = (0);
                                item.hideAvatar = Mail189App.mailModeSimplify;

                                adapter.items.add(item);
                            }
                        }
                    }
                }
            }
        }
        // applyFilter updates matchesSearch and the footer text, and sortList sends the single
        // notifyDataSetChanged that redraws both.
        if (searchActive) {
            adapter.applyFilter();
        }
        sortList();
    }
}
