/*
 * Shows the active calendar account as a group in an expandable drawer list, with its calendar
 * labels as children, and tells a listener when the user picks a label. The active account is read
 * from CalendarManager when the view is created, on resume and when an account-modify local
 * broadcast arrives. A change clears the adapter, and reloadCalendars asks the account's sync
 * manager for labels. CalendarDataCallback then fills the first label list and chooses a selection
 * on the UI thread, and each reload cancels the callback before it. Selection is split between the
 * fragment's selectedTitle and the adapter's group index, and rendering and notification both
 * compare the pair.
 */
package com.cn21.calendar.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import app.calendar.CalendarAccount;
import app.calendar.CalendarLabel;
import app.calendar.CalendarManager;
import app.calendar.CalendarSyncManager;
import app.calendar.ResultCallback;
import app.calendar.exception.CalendarException;

import com.cn21.android.utils.AvatarUtils;
import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mailapp.ColorRes;
import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.activity.IndividuationActivity;
import com.cyrovio.mailapp.activity.K9Activity;
import com.cyrovio.mailapp.fragment.DrawerFragment;
import com.cyrovio.mailapp.view.DrawerViewGroup;

import java.util.ArrayList;
import java.util.List;

public class CalendarNavigationFragment extends DrawerFragment {

    private ExpandableListView listView;
    private CalendarNavigationAdapter adapter;
    private CalendarAccount account;
    private CalendarSyncManager calendarLoader;
    private CalendarDataCallback dataCallback;
    private View rootView;
    
    /**
     * Zero means no non-empty label list has arrived since the last clearState. onResume reloads
     * only while it is still zero.
     */
    private long lastLoadTime = 0;
    
    protected CalendarAccountModifyBroadCastReceiver accountReceiver;
    private OnCalendarSelectedListener calendarSelectedListener;

    /**
     * Resets to the empty, unselected state. Putting lastLoadTime back to 0 makes the next
     * onResume with an account reload. The adapter must already exist, so this only works after
     * initList has run in onCreateView.
     */
    private void clearState() {
        lastLoadTime = 0;
        adapter.setSelectedGroupIndex(-1);
        adapter.accounts.clear();
        adapter.calendarsByAccount.clear();
        adapter.notifyDataSetChanged();
    }
    
    /**
     * accounts always ends up holding the single active account, or nothing when there is none.
     * calendarsByAccount is grown so that every account index has a label list, and existing lists
     * are kept.
     */
    private void buildAccountGroups() {
        // accounts is rebuilt on each call, so it holds at most one entry.
        adapter.accounts.clear();
        if (this.account != null) {
            adapter.accounts.add(this.account);
        }
        // onSuccess calls get(0).clear() and addAll without a null check, so index 0 must hold a
        // list before any load result arrives. For example, after clearState calendarsByAccount
        // has size 0, which is below 1, so an empty list is added at index 0.
        for (int i = 0; i < adapter.accounts.size(); i++) {
            if (adapter.calendarsByAccount.size() < i + 1) {
                List<CalendarLabel> label = new ArrayList<CalendarLabel>();
                adapter.calendarsByAccount.add(i, label);
            } else {
                if (adapter.calendarsByAccount.get(i) == null) {
                    List<CalendarLabel> label = new ArrayList<CalendarLabel>();
                    adapter.calendarsByAccount.add(i, label);
                }
            }
        }
    }
    
    private void applyBackground() {
        int[] skinIds = IndividuationActivity.getSkinBackgroundIds();
        int skinResId = -1;
        // An out-of-range or negative skin position leaves skinResId at -1. Example: position -1
        // skips the lookup, and the next check falls back to the default navigation background.
        if (Mail189App.naviSkinBackgroundPosition >= 0 && Mail189App.naviSkinBackgroundPosition < skinIds.length) {
            skinResId = skinIds[Mail189App.naviSkinBackgroundPosition];
        }
        
        if (skinResId <= 0) {
            skinResId = DrawableRes.navDefaultBackground;
        }
        
        // The chosen resource is decoded to a bitmap and set as the root view's background,
        // replacing whatever background was set before.
        Bitmap b = AvatarUtils.decodeResource(getContext(), skinResId);
        BitmapDrawable db = new BitmapDrawable(getResources(), b);
        
        rootView.setBackgroundDrawable(db);
    }

    public class CalendarAccountModifyBroadCastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any modify broadcast swaps in the current active account and clears and reloads,
            // even if the account is unchanged.
            if (intent.getAction().equals("com.calendaraccount.modify")) {
                CalendarAccount account = CalendarManager.getInstance().getActiveAccount();
                CalendarNavigationFragment.this.account = account;
                clearState();
                reloadCalendars();
            }
        }
    }

    public void unregisterAccountReceiver() {
        if (accountReceiver != null) {
            LocalBroadcastManager instance = LocalBroadcastManager.getInstance(activity);
            instance.unregisterReceiver(accountReceiver);
            // Clearing the field makes a second call do nothing and lets registerAccountReceiver
            // create a fresh receiver.
            accountReceiver = null;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This relies on the activity field set in onCreateView, and onDestroyView undoes it.
        registerAccountReceiver();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (activity != null) {
            // requestCode is not checked. Every RESULT_OK result re-reads the skin position and
            // redraws the background.
            if (Activity.RESULT_OK == resultCode) {
                applyBackground();
            }
        }
    }

    @Override
    protected boolean needsEventBus() {
        return true;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // activity is set before initList because the adapter constructor builds its inflater from
        // it, and registerAccountReceiver uses it later.
        this.activity = getActivity();
        // The flag is reset because onDestroyView sets it to true and the same fragment instance
        // can later build a new view.
        this.destroyed = false;
        this.account = CalendarManager.getInstance().getActiveAccount();
        
        View rootView = inflater.inflate(LayoutIds.calendarNavigationFragment, container, false);
        this.rootView = rootView;
        applyBackground();
        
        initList(rootView);
        return rootView;
    }

    private boolean destroyed = false;
    
    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }
    
    @Override
    public void onDestroyView() {
        destroyed = true;
        super.onDestroyView();
        unregisterAccountReceiver();
    }
    
    public void onEventMainThread(Boolean changed) {
        // Only a true event triggers a reload, and nothing happens once the host is finishing or
        // this fragment is marked destroyed.
        if (changed) {
            if (activity == null || activity.isFinishing() || isDestroyed()) {
                return;
            }
            
            reloadCalendars();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        
        CalendarAccount newAccount = CalendarManager.getInstance().getActiveAccount();
        
        // Three transitions clear the data: the account was removed, an account appeared, or the
        // uuid changed. Example: old uuid A and new uuid B swap the account and clear state, so
        // lastLoadTime is 0 and the reload below runs. When the uuid is the same, the labels are
        // kept.
        if (newAccount == null && account != null) {
            // 退出日历，清空数据
            CalendarNavigationFragment.this.account = null;
            clearState();
        } else if (newAccount != null && account == null) {
            CalendarNavigationFragment.this.account = newAccount;
            clearState();
        } else if (newAccount != null && account != null) {
            // 新/旧两个都不为null，因此对比新账号和旧账号是否为同一个
            if (!newAccount.getUuid().equals(account.getUuid())) {
                CalendarNavigationFragment.this.account = newAccount;
                clearState();
            }
        }
        
        if (account == null) {
            return;
        }
        // This also retries when the last load returned an empty list, because that leaves
        // lastLoadTime at 0.
        if (lastLoadTime == 0) {
            reloadCalendars();
        }
    }

    private void initList(View rootView) {
        listView = (ExpandableListView) rootView.findViewById(IdRes.calendarNavigationList);
        adapter = new CalendarNavigationAdapter();
        listView.setAdapter(adapter);
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                CalendarAccount account = (CalendarAccount) adapter.getGroup(groupPosition);
                // A group whose account has a null uuid never expands. Clicking it only closes the
                // drawer. notifyCalendarSelected treats the same null uuid as the holiday flag.
                if (account.getUuid() == null) {
                    callback.closeDrawer(new DrawerViewGroup.DrawerListener() {

                        @Override
                        public void onOpened() {
                            
                        }

                        @Override
                        public void onClosed() {
                            
                        }
                    });
                    
                    return true;
                }
                
                // The expansion is toggled by hand, and true is returned to consume the click so
                // the list does not toggle it a second time.
                if (parent.isGroupExpanded(groupPosition)) {
                    parent.collapseGroup(groupPosition);
                } else {
                    parent.expandGroup(groupPosition);
                }
                return true;
            }
        });
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, final int childPosition,
                    long id) {
                final CalendarLabel label = (CalendarLabel) adapter.getChild(groupPosition, childPosition);
                // A null label at that position is ignored but the click is still consumed.
                if (label == null) {
                    return true;
                }
                callback.closeDrawer(new DrawerViewGroup.DrawerListener() {
                    @Override
                    public void onOpened() {}

                    @Override
                    public void onClosed() {
                        // The notification must come before selectedTitle and the group index are
                        // updated, because notifyCalendarSelected compares the click against the
                        // previous selection.
                        notifyCalendarSelected(groupPosition, label.title);
                        

                        // The adapter is refreshed only when the group or title actually changed,
                        // so re-clicking the current label redraws nothing.
                        if (adapter.getSelectedGroupIndex() != groupPosition || !label.title.equals(selectedTitle)) {
                            selectedTitle = label.title;
                            adapter.setSelectedPosition(groupPosition, childPosition);
                            adapter.notifyDataSetChanged();
                        }
                    }
                });

                return true;
            }
        });
    }
    
    /**
     * The result depends on the previous selection. Example: the selected group is 0 with title
     * "A". Clicking "B" in group 0 fires the listener, and clicking "A" again does not. The
     * account passed is the fragment's own field, and isHoliday is read from the currently
     * selected group's account, not from the clicked group.
     */
    private void notifyCalendarSelected(int groupPosition, String title) {
        int selectedGroup = adapter.getSelectedGroupIndex();
        String calTitle = title;
        CalendarAccount calAccount = account;
        CalendarAccount selectedCalAccount = (CalendarAccount) adapter.getGroup(selectedGroup);
        boolean isHoliday = selectedCalAccount.getUuid() == null;

        if (selectedGroup != groupPosition
                || (!TextUtils.isEmpty(calTitle) && !calTitle.equals(selectedTitle))) {

            // 触发日历选择监听
            if (calendarSelectedListener != null) {
                calendarSelectedListener.onCalendarSelected(calAccount, calTitle, isHoliday);
            }

        }
    }

    /**
     * Maps the theme from getThemeType to a highlight colour. Theme 2 and theme 3 have their own
     * colours, and theme 1 uses the default.
     */
    public int getSelectedColor() {
        int theme = getThemeType();
        if (theme == 2) {
            return getResources().getColor(ColorRes.navSelectedTheme2);
        } else if (theme == 3) {
            return getResources().getColor(ColorRes.navSelectedTheme3);
        } else {
            return getResources().getColor(ColorRes.navSelectedDefault);
        }
    }

    /**
     * Groups skin positions into themes. Example: position 0 or 6 gives theme 1, position 4 or 5
     * gives theme 2, and every other value, including -1, gives theme 3.
     */
    public int getThemeType() {

        if (Mail189App.naviSkinBackgroundPosition == 0 
                || Mail189App.naviSkinBackgroundPosition == 6) {
            return 1;
        } else if (Mail189App.naviSkinBackgroundPosition == 4 
                || Mail189App.naviSkinBackgroundPosition == 5) {
            return 2;
        } else {
            return 3;
        }

    }

    /**
     * One holder type serves both row kinds. Child rows never assign thirdIcon, and only group
     * rows use the extra icon.
     */
    class ViewHolder {
        private View container;
        private TextView titleView;
        private ImageView firstIcon;
        private ImageView secondIcon;
        private ImageView thirdIcon;
        private ImageView fourthIcon;

        private View divider;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    class CalendarDataCallback implements ResultCallback<CalendarLabel> {
        /**
         * Set by reloadCalendars when a newer load replaces this one, so a late result from this
         * callback is dropped inside run.
         */
        private boolean cancelled = false;
        
        public final void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }

        @Override
        public void onSuccess(List<CalendarLabel> list) {
            Activity hostActivity = getActivity();
            // A result that arrives after the fragment is detached is discarded.
            if (hostActivity == null) {
                return;
            }
            ((K9Activity) hostActivity).runIfFragmentActive(CalendarNavigationFragment.this, new Runnable() {
                @Override
                public void run() {
                    // The flag is checked inside the posted runnable, so a cancel that lands
                    // between delivery and execution still drops the result.
                    if (CalendarDataCallback.this.cancelled) {
                        return;
                    } 
                    int selectedIndex = adapter.getSelectedGroupIndex();
                    String needSelectedTitle = selectedTitle;
                    
                    int mailAccountExpand = 0;
                    synchronized (adapter.calendarsByAccount) {
                        // A null or empty result leaves the existing labels and lastLoadTime
                        // untouched, which keeps an onResume retry possible.
                        if (list != null && list.size() > 0) {
                            List<CalendarLabel> child = adapter.calendarsByAccount.get(mailAccountExpand);
                            child.clear();
                            lastLoadTime = System.currentTimeMillis();
                            adapter.calendarsByAccount.get(mailAccountExpand).addAll(list);
                        }
                    }
                    // With no valid selection, group 0 is expanded and its first label is
                    // selected. Example: after clearState selectedIndex is -1, so the first
                    // label's title becomes selectedTitle and group 0 becomes the selected group.
                    if (selectedIndex == -1 || (selectedIndex >= adapter.getGroupCount())) {
                        listView.expandGroup(mailAccountExpand);
                        int childCount = adapter.getChildrenCount(mailAccountExpand);
                        if (childCount > 0) {
                            CalendarLabel labelObj = adapter.calendarsByAccount
                                                    .get(mailAccountExpand)
                                                    .get(mailAccountExpand);
                            if (labelObj != null) {
                                needSelectedTitle = labelObj.title;
                                selectedTitle = needSelectedTitle;
                                adapter.setSelectedPosition(mailAccountExpand, 0);
                            }
                        }
                    } else {
                        // Otherwise the selected group is expanded and the label is matched again
                        // by title. If no title matches, the group index stays as it was and no
                        // child row shows as selected.
                        if (selectedIndex < adapter.getGroupCount()) {
                            listView.expandGroup(selectedIndex);
                            int childCount = adapter.getChildrenCount(selectedIndex);
                            if (!TextUtils.isEmpty(needSelectedTitle) && (childCount > 0)) {
                                for (int i = 0; i < adapter.calendarsByAccount.get(selectedIndex).size(); i++) {
                                    CalendarLabel label = adapter.calendarsByAccount.get(selectedIndex)
                                                          .get(i);
                                    if (label != null && needSelectedTitle.equals(label.title)) {
                                        adapter.setSelectedPosition(selectedIndex, i);
                                    }
                                }
                            }
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void onFailure(CalendarException e) {
        }
    }

    /**
     * The groups are built before the load starts so that index 0 exists when the callback fills
     * it. The previous callback is cancelled and detached first so its results cannot overwrite
     * newer ones. The account is read again from CalendarManager here rather than taken from the
     * field.
     */
    public void reloadCalendars() {
        buildAccountGroups();
        
        if (dataCallback != null) {
            dataCallback.setCancelled(true);
            if (calendarLoader != null) {
                calendarLoader.removeCallback(dataCallback);
            }
            dataCallback = null;
        }

        CalendarAccount account = CalendarManager.getInstance().getActiveAccount();
        if (account != null) {
            dataCallback = new CalendarDataCallback();
            calendarLoader = account.getStatus();
            calendarLoader.loadLabels(dataCallback);
        } else {
            calendarLoader = null;
        }
        
    }

    /**
     * Group i is accounts[i], and its children are calendarsByAccount[i]. Both lists are filled by
     * buildAccountGroups and CalendarDataCallback.
     */
    class CalendarNavigationAdapter extends BaseExpandableListAdapter {
        private List<List<CalendarLabel>> calendarsByAccount = new ArrayList<List<CalendarLabel>>();
        private int selectedGroupIndex = -1;
        private LayoutInflater inflater;
        private List<CalendarAccount> accounts = new ArrayList<CalendarAccount>();
        public CalendarNavigationAdapter() {
            this.inflater = LayoutInflater.from(activity);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // A null slot reads as no children, and getChildrenCount and isChildSelectable rely on
            // the same check.
            if (calendarsByAccount.get(groupPosition) == null) {
                return null;
            }
            return calendarsByAccount.get(groupPosition).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {

            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                ViewGroup parent) {
            ViewHolder holder = null;
            View view = null;

            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
                view = convertView;
            } else {
                holder = new ViewHolder();
                view = inflater.inflate(LayoutIds.calendarNavigationChild, parent, false);

                holder.container = view.findViewById(IdRes.childContent);
                holder.titleView = (TextView) view.findViewById(IdRes.childTitle);
                holder.firstIcon = (ImageView) view.findViewById(IdRes.childIcon);
                holder.secondIcon = (ImageView) view.findViewById(IdRes.childColorIcon);
                holder.fourthIcon = (ImageView) view.findViewById(IdRes.childArrowIcon);
                holder.divider = view.findViewById(IdRes.childDivider);
                view.setTag(holder);
            }

            CalendarLabel label = (CalendarLabel) getChild(groupPosition, childPosition);

            // A label with an empty description draws only a divider. isChildSelectable rejects
            // the same case, so the divider row cannot be clicked.
            if (TextUtils.isEmpty(label.description)) {
                holder.divider.setVisibility(View.VISIBLE);
                holder.container.setVisibility(View.GONE);
            } else {
                holder.divider.setVisibility(View.GONE);
                holder.container.setVisibility(View.VISIBLE);

                holder.titleView.setText(CommonUtils.normalizeAddress(label.description, true));

                // A row is highlighted only when both the title and the group match the stored
                // selection.
                boolean isSelected = label.title.equals(selectedTitle) && groupPosition == selectedGroupIndex;
                if (isSelected) {
                    int selectedColor = getSelectedColor();
                    holder.titleView.setTextColor(selectedColor);
                } else {

                    holder.titleView.setTextColor(getResources().getColor(ColorRes.navTextNormal));
                }

                holder.firstIcon.setVisibility(View.GONE);
                holder.fourthIcon.setVisibility(View.GONE);

                holder.secondIcon.setVisibility(View.VISIBLE);
                // label.owner is parsed as a colour string, for example "#ff0000" gives a 15dp
                // solid red dot. Color.parseColor throws on any string it cannot parse, and then
                // the dot is drawn white instead.
                try {
                    int owner = Color.parseColor(label.owner);
                    int bitmapSize = CommonUtils.dpToPx(activity, 15.0F);
                    Bitmap bitmap = AvatarUtils.createSolidAvatar(activity, owner, bitmapSize);
                    holder.secondIcon.setImageBitmap(bitmap);
                } catch (Exception e) {
                    int owner = Color.parseColor("#ffffff");
                    int bitmapSize = CommonUtils.dpToPx(activity, 15.0F);

                    Bitmap bitmap = AvatarUtils.createSolidAvatar(activity, owner, bitmapSize);
                    holder.secondIcon.setImageBitmap(bitmap);
                }

            }

            return view;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            if (calendarsByAccount.get(groupPosition) == null) {
                return 0;
            }
            return calendarsByAccount.get(groupPosition).size();
        }

        @Override
        public Object getGroup(int groupPosition) {

            return accounts.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return accounts.size();
        }

        @Override
        public long getGroupId(int groupPosition) {

            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            View view = null;

            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
                view = convertView;
            } else {
                holder = new ViewHolder();
                view = inflater.inflate(LayoutIds.calendarNavigationGroup, parent, false);

                holder.container = view.findViewById(IdRes.groupContent);
                holder.titleView = (TextView) view.findViewById(IdRes.groupTitle);
                holder.firstIcon = (ImageView) view.findViewById(IdRes.groupAccountIcon);
                holder.secondIcon = (ImageView) view.findViewById(IdRes.groupPlaceholderIcon);
                holder.fourthIcon = (ImageView) view.findViewById(IdRes.groupArrowIcon);
                holder.thirdIcon = (ImageView) view.findViewById(IdRes.groupExtraIcon);

                view.setTag(holder);
            }

            CalendarAccount account = accounts.get(groupPosition);
            holder.titleView.setText(CommonUtils.normalizeAddress(account.getAccountEmail(), true));

            // Null-uuid groups show the placeholder icon with no account icon or arrow. When
            // selected they always use the theme-2 colour, whatever the current theme.
            if (account.getUuid() == null) {
                holder.secondIcon.setVisibility(View.VISIBLE);
                holder.firstIcon.setVisibility(View.GONE);
                holder.fourthIcon.setVisibility(View.GONE);

                boolean isSelected = groupPosition == selectedGroupIndex;
                if (isSelected) {
                    holder.titleView.setTextColor(getResources().getColor(ColorRes.navSelectedTheme2));
                } else {
                    holder.titleView.setTextColor(getResources().getColor(ColorRes.navTextNormal));
                }


            } else {
                holder.secondIcon.setVisibility(View.GONE);
                holder.firstIcon.setVisibility(View.VISIBLE);
                holder.fourthIcon.setVisibility(View.VISIBLE);
                // The arrow image follows the expansion state passed in by the list for each
                // redraw.
                if (isExpanded) {
                    holder.fourthIcon.setImageResource(DrawableRes.groupArrowExpanded);
                } else {
                    holder.fourthIcon.setImageResource(DrawableRes.groupArrowCollapsed);
                }


            }

            return view;
        }

        @Override
        public boolean hasStableIds() {

            // Ids are plain positions, which change when the lists are rebuilt, so they are
            // reported as unstable.
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            Object child = getChild(groupPosition, childPosition);
            if (child == null) {
                return false;
            }
            CalendarLabel label = (CalendarLabel) child;
            if (TextUtils.isEmpty(label.description)) {
                return false;
            }
            return true;
        }

        public void setSelectedGroupIndex(int groupIndex) {
            this.selectedGroupIndex = groupIndex;
        }

        /**
         * Only the group index is stored. The selected child within that group is identified by
         * the fragment's selectedTitle.
         */
        public void setSelectedPosition(int groupIndex, int childIndex) {

            selectedGroupIndex = groupIndex;
        }

        public int getSelectedGroupIndex() {
            return selectedGroupIndex;
        }

    }

    /**
     * A new receiver is created on each call. The action string matches the check in
     * CalendarAccountModifyBroadCastReceiver.
     */
    public void registerAccountReceiver() {
        accountReceiver = new CalendarAccountModifyBroadCastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.calendaraccount.modify");
        LocalBroadcastManager instance = LocalBroadcastManager.getInstance(activity);
        instance.registerReceiver(accountReceiver, filter);
    }
    
    /**
     * Title of the selected label. It is written by the child click handler and the load callback,
     * and read by the adapter when drawing rows and by notifyCalendarSelected.
     */
    String selectedTitle;
    
    /**
     * 设置日历选择监听器
     */
    public void setOnCalendarSelectedListener(OnCalendarSelectedListener listener) {
        this.calendarSelectedListener = listener;
    }
    
    public interface OnCalendarSelectedListener {
        /**
         * 日历选择或已选中回调
         * 
         * @param account
         * @param calTitle
         * @param holiday
         */
        public void onCalendarSelected(CalendarAccount account, String calTitle, boolean holiday);
    }
}
