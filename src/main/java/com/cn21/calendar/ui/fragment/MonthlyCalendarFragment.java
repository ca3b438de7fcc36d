/*
 * Shows a month calendar for the active calendar account, with a date picker view, a pager of
 * per-day event lists and a rotating ad strip. The selected day drives the data flow: reloadRange
 * asks the account's sync manager for event instances over a window of about three months around
 * it, EventLoadCallback stores them in events, and the range listener then calls distributeEvents
 * to bucket them by Julian day for the pager and the picker's day counts. Account switches and
 * changes of the account's time window arrive through onResume and a local broadcast receiver,
 * which reset state, recompute the month bounds and reload. Sync results and label reload requests
 * arrive as event-bus handlers on the main thread.
 */
package com.cn21.calendar.ui.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.calendar.CalendarAccount;
import app.calendar.CalendarLabel;
import app.calendar.CalendarManager;
import app.calendar.CalendarSyncManager;
import app.calendar.EventInstance;
import app.calendar.ResultCallback;
import app.calendar.SyncResult;
import app.calendar.cache.DateUtils;
import app.calendar.exception.CalendarException;

import com.cn21.android.k9ext.MailMessageFetcher;
import com.cn21.android.sharabletask.AdActivityTask;
import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.CommonUtils;
import com.cn21.calendar.sync.LocalCalendarSyncTask;
import com.cn21.calendar.ui.activity.EventEditActivity;
import com.cn21.calendar.ui.view.CalendarView;
import com.cn21.calendar.ui.view.DataProvider;
import com.cn21.calendar.ui.view.EventPagerAdapter;
import com.cn21.calendar.ui.view.LunarView;
import com.cn21.calendar.ui.view.MonthPagerAdapter;
import com.cn21.calendar.ui.view.ResultListener;
import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.activity.DialogUtils;
import com.cyrovio.mailapp.activity.K9Activity;
import com.cyrovio.mailapp.activity.MailSetCustomActivity;
import com.cyrovio.mailapp.activity.MainFunctionActivity;
import com.cyrovio.mailapp.activity.MessageView;
import com.cyrovio.mailapp.activity.PermissionResultHandler;
import com.cyrovio.mailapp.fragment.NavigationFragment;
import com.cyrovio.mailapp.image.WebLinkHelper;
import com.cyrovio.mailapp.log.AppStatistic;
import com.cyrovio.mailapp.mailapi.data.ActivityInfo;
import com.cyrovio.mailapp.view.CustomScrollViewPager;
import com.cyrovio.mailapp.view.NavigationActionBar;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.fsck.k9.Preferences;
import com.fsck.k9.activity.MessageReference;
import com.fsck.k9.mail.Message;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class MonthlyCalendarFragment extends NavigationFragment implements
        LunarView.OnDateSelectedListener, DataProvider<EventInstance, Long>,
        LunarView.OnModeChangeListener {

    /**
     * Page last used by the mode toggle; it is fetched again from lunarView on each click.
     */
    private CalendarView viewMode;

    /**
     * Date picker view; it reports selections to onDateSelected and mode switches to
     * onModeChanged.
     */
    private LunarView lunarView;

    /**
     * At most one label load and one event load are outstanding; each new load cancels and
     * unregisters the previous callback first, so stale results are ignored.
     */
    private EventLoadCallback eventCallback;
    private TaskLoadCallback taskCallback;

    /**
     * Account the screen currently shows; onResume compares its UUID with the manager's active
     * account to detect a switch.
     */
    private CalendarAccount account2;
    /**
     * Millisecond time of the selected day; 0 means not set yet, in which case createContentView
     * uses the current time.
     */
    private long selectedTime;

    /**
     * Account window bounds, truncated to local midnight by updateMonthBounds; static, so every
     * instance shares them and they are readable without a fragment reference.
     */
    public static Time monthStartTime, monthEndTime;

    /**
     * Millisecond forms of the bounds; the add-event action and isWithinAccountRange compare
     * selectedTime against them inclusively.
     */
    private long monthStartMillis, monthEndMillis;

    /**
     * Julian-day forms of the bounds; reloadRange and distributeEvents clamp their ranges to them.
     */
    private long monthStartJulian, monthEndJulian;

    /**
     * Calendar id to show; null, empty or "-1" shows events from every calendar.
     */
    private String accountFilter;

    private LayoutInflater layoutInflater;

    private CalendarSyncManager syncManager;

    /**
     * Time the last non-empty label list arrived; 0 means labels still have to be loaded, which
     * onResume and the receiver check before calling loadEvents.
     */
    private long lastSyncTime;

    private View bindTipView;

    private ImageView bindTipIcon;
    private TextView bindTipText;
    private Button addAccountButton;
    private Button skipButton;
    /**
     * Registered in onActivityCreated and unregistered in onDestroyView; null while not
     * registered.
     */
    protected CalendarAccountModifyBroadCastReceiver accountReceiver;

    private View modeToggleView;

    private ImageView modeToggleIcon;

    private View adLayout, adCard;
    /**
     * Index into adList of the ad shown in card mode; advanced after each card click and wrapped
     * to 0 by refreshAd.
     */
    private int adIndex = 0;
    private ImageView adLogoView;
    private TextView adTitleView, adContentView;
    private ViewPager adPager;
    private AdPagerAdapter adPagerAdapter;

    private CustomScrollViewPager monthPager;

    private EventPagerAdapter monthAdapter;

    /**
     * Refreshed by createContentView; used for the action bar title and by isToday.
     */
    final Time today = new Time(Time.getCurrentTimezone());

    /**
     * Range computed by setPendingRange before it is copied into rangeStart and rangeEnd; -1 means
     * unset.
     */
    private long pendingStart = -1, pendingEnd = -1;

    // Julian days of the currently loaded event range
    private long rangeStart = -1, rangeEnd = -1;

    /**
     * Event instances of the loaded range; resetState, removeEventsOutside and EventLoadCallback
     * change it inside blocks synchronized on the list itself.
     */
    private ArrayList<EventInstance> events = new ArrayList<EventInstance>();

    /**
     * Ads loaded by refreshAd; fetched again only while null or empty.
     */
    private ArrayList<ActivityInfo.ActivityData> adList;

    /**
     * Display type from AdActivityTask: 0 selects the swiping pager, any other value the single
     * card.
     */
    private int adCount;

    /**
     * Gets this fragment as data provider after each load; set in createContentView to
     * redistribute events over the current range.
     */
    private ResultListener<EventInstance, Long> rangeListener;

    /**
     * Posts adRotateTask; refreshAd replaces it with a new Handler after removing pending
     * rotations.
     */
    private Handler handler = new Handler();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The receiver is tied to the activity callback here, and onDestroyView unregisters it.
        super.onActivityCreated(savedInstanceState);
        registerAccountReceiver();
    }

    /**
     * Advances the ad pager by one page every 3000 ms and wraps to the first page; with 3 ads,
     * page 2 is followed by page 0. While the pager is hidden it only reschedules itself, and an
     * exception ends the cycle because nothing posts it again.
     */
    Runnable adRotateTask = new Runnable() {
        @Override
        public void run() {
            // Ends the cycle once the fragment is destroyed, since no further post happens.
            if (isDestroyed()) {
                return;
            }
            if (adPager.getVisibility() == View.GONE) {
                handler.postDelayed(this, 3000);
                return;
            }
            try {
                int index = adPager.getCurrentItem();
                int nextIndex = index + 1;
                if (nextIndex >= adPagerAdapter.getCount()) {
                    nextIndex = 0;
                }
                adPager.setCurrentItem(nextIndex);
                handler.postDelayed(this, 3000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Only a successful edit carrying a nonzero save time reloads the event range; cancelled
        // edits and missing extras leave the view as is.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (intent == null) {
            return;
        }
        long saveTime = intent.getLongExtra("event_edit_save_time", 0);
        if (saveTime != 0) {
            reloadRange();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onActivityCreated so the local broadcast manager drops
        // the receiver along with the view.
        unregisterAccountReceiver();
    }


    /**
     * Event-bus handler for sync results. Status 0 and 4 reload the event range; status 0 also
     * records a statistic and starts a LocalCalendarSyncTask. Results arriving after the activity
     * finishes or the fragment is destroyed are dropped.
     */
    public void onEventMainThread(SyncResult result) {
        Activity activity = this.activity;
        if (activity == null || activity.isFinishing() || isDestroyed()) {
            return;
        }
        // Clears a stored error of an idle sync manager before the reload.
        cancelSync();
        if (result.getStatus() == 0 || result.getStatus() == 4) {
            reloadRange();
        }
        if (result.getStatus() == 0) {
            AppStatistic.trackEvent(this.activity, "SynchronizationToMailbox");
            new LocalCalendarSyncTask(this.activity, ((Mail189App) K9.app).getTaskExecutor()).start(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        boolean accountChanged = false;
        // Three cases count as an account change: the account disappeared, one appeared, or its
        // UUID differs. Each resets selection, callbacks and cached events.
        CalendarAccount currentAccount = CalendarManager.getInstance().getActiveAccount();
        if (currentAccount == null && account2 != null) {
            accountChanged = true;
            account2 = null;
            resetState();
        } else if (currentAccount != null && account2 == null) {
            account2 = currentAccount;
            accountChanged = true;
            resetState();
        } else if (currentAccount != null
                && account2 != null
                && !currentAccount.getUuid().equals(account2.getUuid())) {
            accountChanged = true;
            account2 = currentAccount;
            resetState();
        }
        // Ads are refreshed on every resume, even without an account change; refreshAd hides them
        // when there is no account.
        refreshAd();
        if (accountChanged) {
            // Without an account the drawer is locked and the bind prompt replaces the calendar
            // bar; with one, the drawer is unlocked and the calendar bar restored.
            if (account2 == null) {
                if (activity instanceof MainFunctionActivity) {
                    MainFunctionActivity mainFunctionActivity = (MainFunctionActivity) activity;
                    mainFunctionActivity.updateDrawerLock(true, 1);
                }
                showBindPrompt();
                return;
            } else {
                if (activity instanceof MainFunctionActivity) {
                    MainFunctionActivity mainFunctionActivity = (MainFunctionActivity) activity;
                    mainFunctionActivity.updateDrawerLock(false, 1);
                }
                showCalendarBar();
            }
        }
        if (account2 == null) {
            return;
        }
        // After a switch the window bounds, picker and pager are rebuilt for the new account
        // before its events are requested; lastSyncTime 0 forces the label load below.
        if (accountChanged) {
            updateMonthBounds();
            lastSyncTime = 0;
            lunarView.reset();
            monthAdapter.initRange();
            monthAdapter.notifyDataSetChanged();
            reloadRange();
        }
        // The manager is taken from the active account again because resetState may have cleared
        // it; a sync time of 0 counts as never synced and also triggers a sync.
        syncManager = CalendarManager.getInstance().getActiveAccount().getStatus();
        // sync again when the last sync is older than 15 minutes
        if (syncManager != null
                && (syncManager.getSyncTime() == 0
                || syncManager.getSyncTime() + 900000L <= System.currentTimeMillis())
                && !syncManager.isSyncing()) {
            syncManager.requestSync();
        }
        // Labels are loaded on each resume until a non-empty list sets lastSyncTime.
        if (lastSyncTime == 0) {
            loadEvents(false);
        }
        // Clears a stored error of an idle sync manager so a failed earlier sync does not linger.
        cancelSync();
    }

    /**
     * Shows the bind prompt over the calendar and swaps in the disabled action bar.
     */
    private void showBindPrompt() {
        bindTipView.setVisibility(View.VISIBLE);
        setupEmptyActionBar();
    }

    /**
     * Asks before requesting calendar permissions; confirming stores a flag so later views request
     * them directly, while cancelling does nothing and the dialog shows again the next time the
     * view is created.
     */
    private void showPermissionDialog() {
        String title = activity.getResources().getString(StringRes.calendar_permission_message);
        String ok = activity.getResources().getString(StringRes.dialog_confirm);
        String cancel = activity.getResources().getString(StringRes.dialog_cancel);

        DialogUtils.showCustomConfirmDialog(activity, "", title, ok, cancel, new DialogUtils.ConfirmCallback() {
            @Override
            public void yesClicked(TextView confirmTextView, Dialog dialog) {
                dialog.dismiss();
                CommonUtils.markPrefFlag(activity, "calendar_permission_confirm");
                requestCalendarPermission();
            }

            @Override
            public void cancelClicked(TextView cancelTextView) {
            }
        }, true);
    }

    /**
     * Takes the root view but only shows the calendar bar; bindTipView must already be set because
     * showCalendarBar hides it.
     */
    private void initCalendarBar(View view) {
        showCalendarBar();
    }

    /**
     * The empty click listener makes the prompt consume taps so they do not reach the calendar
     * below it; the add button opens the account setup screen with argument 0.
     */
    private void initBindPrompt(View view) {
        bindTipView = view.findViewById(IdRes.bind_tip_layout);
        bindTipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        bindTipIcon = (ImageView) view.findViewById(IdRes.bind_tip_icon);
        bindTipText = (TextView) view.findViewById(IdRes.bind_tip_text);
        addAccountButton = (Button) view.findViewById(IdRes.bind_tip_add_button);
        skipButton = (Button) view.findViewById(IdRes.bind_tip_skip_button);

        bindTipIcon.setImageResource(DrawableRes.calendar_bind_account_icon);
        bindTipText.setText("\u4f7f\u7528\u65e5\u7a0b\u529f\u80fd\u9700\u7ed1\u5b9a189\u90ae\u7bb1\u8d26\u53f7");
        addAccountButton.setText("\u6dfb\u52a0\u8d26\u53f7");
        addAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MailSetCustomActivity.launch(activity, 0);
            }
        });
        // The prompt offers only the add button.
        skipButton.setVisibility(View.GONE);
    }


    /**
     * Drops all per-account state: cancels and unregisters both pending callbacks, forgets the
     * sync manager, empties events and the filter, redistributes the empty list, clears labels and
     * moves the view to the current month. It touches monthAdapter, so the view must already
     * exist.
     */
    private void resetState() {
        selectedTime = System.currentTimeMillis();
        if (taskCallback != null) {
            taskCallback.setCancelled(true);
            // Unregistering is skipped when no sync manager is known, but the cancelled flag still
            // makes the callback ignore its result.
            if (syncManager != null)
                syncManager.removeCallback(taskCallback);
            taskCallback = null;
        }

        if (eventCallback != null) {
            eventCallback.setCancelled(true);
            if (syncManager != null)
                syncManager.removeCallback(eventCallback);
            eventCallback = null;
        }

        // Cleared so later loads fetch the status object of the new account.
        syncManager = null;

        synchronized (events) {
            events.clear();
        }
        accountFilter = null;
        // Redistributes the now empty list so the pager and day counts lose the old account's
        // events.
        if (rangeListener != null)
            rangeListener.setDataProvider(this);
        monthAdapter.getDataStore().clearLabels();
        monthAdapter.getUpdater().notifyLabelsChanged();
        showMonthAt(System.currentTimeMillis());
    }


    /**
     * Resets only an idle manager that holds an error; a running sync or a clean state is left
     * alone.
     */
    private void cancelSync() {
        if (syncManager != null && !syncManager.isSyncing() && syncManager.getLastError() != null) {
            syncManager.resetSync();
        }
    }

    /**
     * Disabled variant of the action bar for the no-account state: the add item has a no-op
     * handler, and its view, the first child of the first item container, is disabled along with
     * search.
     */
    private void setupEmptyActionBar() {
        actionBar.setEditMode(false);
        actionBar.setLeftIconResource(DrawableRes.ic_nav_menu_disabled);
        actionBar.clearItems();
        actionBar.addItem(new NavigationActionBar.ActionItem() {
            @Override
            public int getIconResource() {
                return DrawableRes.ic_add_event_disabled;
            }

            @Override
            public void onItemClick3() {
            }
        });
        // Time.month is zero-based, hence the +1 for the title.
        actionBar.setTitle(getResources().getString(StringRes.calendar_title_year_month, today.year, today.month + 1));

        ((LinearLayout) actionBar.getItemContainer().getChildAt(0)).getChildAt(0).setEnabled(false);
        actionBar.getSearchButton().setEnabled(false);
    }

    /**
     * Inclusive check of selectedTime against the account window in milliseconds.
     */
    private boolean isWithinAccountRange() {
        return selectedTime >= monthStartMillis && selectedTime <= monthEndMillis;
    }

    /**
     * Called when the selected day leaves the loaded range. A jump to a different year or more
     * than one month away reloads a fresh window around the selection; a nearer move within the
     * account bounds shifts the window by a month, prunes events now outside it and issues a load
     * for the shifted range.
     */
    private void refreshRangeIfNeeded() {

        long selectedDay = DateUtils.toJulianDay(selectedTime);
        // Selection lies before the loaded range.
        if (selectedDay < rangeStart) {
            if (isFarApart(selectedDay, rangeStart))
                reloadRange();
            else {
                if (selectedDay > monthStartJulian) {
                    setPendingRange(DateUtils.shiftJulianDayMonthsAlt(getRangeStart(), true), DateUtils.shiftJulianDayMonths(getRangeEnd(), true));
                    getRangeStart();
                    DateUtils.shiftJulianDayMonthsAlt(getRangeStart(), true);
                    // The assignments inside the call commit the pending range first, then events
                    // outside it are dropped.
                    removeEventsOutside(rangeStart = pendingStart, rangeEnd = pendingEnd, true);
                    loadNextRange();
                }

            }
        } else if (selectedDay >= rangeEnd) {
            // Selection is at or past rangeEnd; isFarApart takes the earlier day first, so
            // rangeEnd is passed before the selected day here.
            if (isFarApart(rangeEnd, selectedDay))
                reloadRange();
            else {

                if (selectedDay < monthEndJulian) {
                    setPendingRange(DateUtils.shiftJulianDayMonthsAlt(getRangeStart(), false), DateUtils.shiftJulianDayMonths(getRangeEnd(), false));
                    getRangeEnd();
                    DateUtils.shiftJulianDayMonths(getRangeEnd(), false);
                    removeEventsOutside(rangeStart = pendingStart, rangeEnd = pendingEnd, true);
                    loadPreviousRange();
                }
            }
        }

    }

    /**
     * Derives the account's event window from its low and high boundary times: each is set in the
     * default zone, truncated to local midnight, and stored as milliseconds and as a Julian day.
     * Both static Time fields are replaced with new objects rather than modified.
     */
    private void updateMonthBounds() {

        long lowBound = CalendarManager.getInstance().getActiveAccount().getLowBoundaryMs();
        monthStartTime = new Time();
        monthStartTime.timezone = TimeZone.getDefault().getID();
        monthStartTime.set(lowBound);
        monthStartTime.hour = monthStartTime.minute = monthStartTime.second = 0;
        // Millis are taken before normalize; toMillis(false) reads the fields as set, including
        // the zeroed time of day.
        monthStartMillis = monthStartTime.toMillis(false);
        monthStartTime.normalize(false);

        // normalize(true) returns the UTC millis that getJulianDay pairs with gmtoff to find the
        // local day.
        monthStartJulian = Time.getJulianDay(monthStartTime.normalize(true), monthStartTime.gmtoff);
        long highBound = CalendarManager.getInstance().getActiveAccount().getHighBoundaryMs();
        monthEndTime = new Time();
        monthEndTime.timezone = TimeZone.getDefault().getID();
        monthEndTime.set(highBound);
        monthEndTime.hour = monthEndTime.minute = monthEndTime.second = 0;
        monthEndMillis = monthEndTime.toMillis(false);
        monthEndTime.normalize(false);

        monthEndJulian = Time.getJulianDay(monthEndTime.normalize(true), monthEndTime.gmtoff);

    }


    /**
     * Requests events from the first day of the month before the selection to the first day of the
     * month two after it, clamped to the account bounds. With the selection in month index 4,
     * localTime becomes day 1 of month 3 for rangeStart, then day 1 of month 6 for rangeEnd, so
     * months 3 to 5 are covered.
     */
    private void reloadRange() {

        Time localTime = new Time(TimeZone.getDefault().getID());
        localTime.clear(TimeZone.getDefault().getID());
        localTime.set(selectedTime);
        localTime.monthDay = 1;
        // In the first month this gives -1; normalize rolls it to the last month of the previous
        // year.
        localTime.month--;
        rangeStart = Time.getJulianDay(localTime.normalize(false), localTime.gmtoff);
        if (rangeStart < monthStartJulian) {
            rangeStart = monthStartJulian;
        }

        localTime.month += 3;
        rangeEnd = Time.getJulianDay(localTime.normalize(false), localTime.gmtoff);
        if (rangeEnd > monthEndJulian) {
            rangeEnd = monthEndJulian;
        }

        // A pending event load is cancelled and unregistered so its results cannot overwrite the
        // new range.
        if (eventCallback != null) {
            eventCallback.setCancelled(true);
            if (syncManager != null)
                syncManager.removeCallback(eventCallback);
            eventCallback = null;
        }

        // syncManager is refreshed from the active account because resetState may have cleared it.
        if (CalendarManager.getInstance().getActiveAccount() != null) {
            eventCallback = new EventLoadCallback(true);
            syncManager = CalendarManager.getInstance().getActiveAccount().getStatus();

            syncManager.loadEventInstances(rangeStart, rangeEnd, eventCallback);
        }
    }

    /**
     * Requests read and write calendar permissions through the host, which must be a K9Activity;
     * when they are granted, calSynMailToTel and calSynTelToMail are both set to true and each is
     * committed to preferences at once.
     */
    private void requestCalendarPermission() {
        ((K9Activity) activity).requestPermissionsWithCallback(new String[] { "android.permission.READ_CALENDAR",
                "android.permission.WRITE_CALENDAR" }, 0, new PermissionResultHandler() {

            @Override
            public void onPass() {
                Mail189App.calSynMailToTel = true;
                Preferences.getPreferences(activity).getPreferences().edit()
                        .putBoolean("isCalSynMailToTel", Mail189App.calSynMailToTel).commit();

                Mail189App.calSynTelToMail = true;
                Preferences.getPreferences(activity).getPreferences().edit()
                        .putBoolean("isCalSynTelToMail", Mail189App.calSynTelToMail).commit();
            }
        });
    }

    /**
     * Full action bar for an account: hides the bind prompt, enables search, and adds two items,
     * back-to-today at index 0 and add-event at index 1.
     */
    private void showCalendarBar() {
        bindTipView.setVisibility(View.GONE);
        actionBar.setEditMode(false);
        actionBar.setLeftIconResource(DrawableRes.ic_nav_menu);
        actionBar.getSearchButton().setEnabled(true);
        actionBar.getSearchButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Search forwards to the navigation action listener only when one is set.
                if (actionListener != null) {
                    actionListener.onActionClick();
                    AppStatistic.trackEvent(activity, "Calendar");
                }
            }
        });
        actionBar.clearItems();

        actionBar.addItem(new NavigationActionBar.ActionItem() {

            @Override
            public int getIconResource() {
                return DrawableRes.ic_back_today;
            }

            @Override
            public void onItemClick3() {
                lunarView.backToToday();
                actionBar.setTitle(getResources().getString(StringRes.calendar_title_year_month, today.year, today.month + 1));
            }
        });
        // Hidden at first; onDateSelected shows it for any day other than today.
        actionBar.getItemView(0).setVisibility(View.GONE);

        actionBar.addItem(new NavigationActionBar.ActionItem() {

            @Override
            public int getIconResource() {
                return DrawableRes.ic_add_event;
            }

            @Override
            public void onItemClick3() {
                if (account2 == null) return;
                // Days outside the account window only get a toast; otherwise the editor opens on
                // the selected time and its result returns through onActivityResult.
                if (selectedTime > monthEndMillis
                        || selectedTime < monthStartMillis) {
                    CommonUtils.showShortToast(activity, getResources().getString(StringRes.calendar_date_out_of_range));
                } else {
                    AppStatistic.trackEvent(activity, "NewCalendar");
                    EventEditActivity.launch(activity, 1, selectedTime, false, "", false);
                }
            }
        });


        actionBar.setTitle(getResources().getString(StringRes.calendar_title_year_month, today.year, today.month + 1));
    }


    /**
     * Manual sync: resolves the sync manager from the active account if none is held, and does
     * nothing while a sync runs. Without a connected network only a toast is shown.
     */
    public void requestSync() {
        if (syncManager == null) {
            if (CalendarManager.getInstance().getActiveAccount() != null) {
                syncManager = CalendarManager.getInstance().getActiveAccount().getStatus();
            }
        }
        if (syncManager != null && !syncManager.isSyncing()) {
            if (CommonUtils.getActiveConnectedNetwork(activity) == null)
                CommonUtils.showShortToast(activity.getApplicationContext(), getResources().getString(StringRes.network_unavailable));
            else {
                syncManager.requestSync();
                // Clears an error left by an earlier failed sync if the manager is idle after the
                // request.
                cancelSync();
            }
        }
    }

    /**
     * Boxed getters for the loaded range in Julian days; both are -1 before the first load.
     */
    public Long getRangeEnd() {
        return rangeEnd;
    }

    public Long getRangeStart() {
        return rangeStart;
    }

    /**
     * Cancels any pending event load and requests the current rangeStart to rangeEnd with a fresh
     * callback; does nothing without a sync manager.
     */
    public void loadNextRange() {
        if (eventCallback != null) {
            eventCallback.setCancelled(true);
            if (syncManager != null)
                syncManager.removeCallback(eventCallback);
            eventCallback = null;
        }
        if (syncManager != null) {
            eventCallback = new EventLoadCallback(false);
            syncManager.loadEventInstances(rangeStart, rangeEnd, eventCallback);
        }
    }


    /**
     * Same request flow as loadNextRange; callers set rangeStart and rangeEnd before calling.
     */
    public void loadPreviousRange() {
        if (eventCallback != null) {
            eventCallback.setCancelled(true);
            if (syncManager != null)
                syncManager.removeCallback(eventCallback);
            eventCallback = null;
        }
        if (syncManager != null) {
            eventCallback = new EventLoadCallback(false);
            syncManager.loadEventInstances(rangeStart, rangeEnd, eventCallback);
        }
    }

    /**
     * Listens on the local broadcast manager for account changes and for changes of the account's
     * time window; each call replaces the field with a new receiver.
     */
    public void registerAccountReceiver() {
        accountReceiver = new CalendarAccountModifyBroadCastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.calendaraccount.modify");
        intentFilter.addAction("com.calendar.time.modify");
        LocalBroadcastManager.getInstance(activity).registerReceiver(accountReceiver, intentFilter);
    }

    /**
     * Reloads the held account: a sync is requested when idle and the last sync is missing or
     * older than 900000 ms, and the event range is reloaded either way.
     */
    public void reloadAccount() {
        if (account2 != null) {
            syncManager = account2.getStatus();
            if (!syncManager.isSyncing() && (syncManager.getSyncTime() == 0
                    || syncManager.getSyncTime() + 900000L <= System.currentTimeMillis()))
                syncManager.requestSync();
            reloadRange();
            cancelSync();
        }
    }

    /**
     * Decides whether and how ads show. They stay hidden without an account and for one day after
     * the stored showCalendarAdTime; otherwise the list is fetched if needed and shown either as a
     * swiping pager or as a single card.
     */
    public void refreshAd() {
        // Counts whole elapsed days: 10 hours after that time gives 36000000 / 86400000 = 0, so
        // ads stay hidden until a full day has passed.
        if ((System.currentTimeMillis() - Mail189App.showCalendarAdTime) / (1000 * 60 * 60 * 24) < 1 || account2 == null) {
            setAdVisible(false);
            return;
        }
        // The list is fetched only when empty, and each fetch restarts the rotation on a new
        // Handler so only one cycle runs.
        if (adList == null || adList.size() == 0) {
            adList = AdActivityTask.loadBillActivities(
                    "MyCalendarAdListInfo_",
                    "MarketingActivity",
                    false, "");
            handler.removeCallbacks(adRotateTask);
            handler = new Handler();
            handler.postDelayed(adRotateTask, 3000);
        }

        try {
            if (adList != null && adList.size() > 0) {
                if (adPagerAdapter == null) {
                    adPagerAdapter = new AdPagerAdapter();
                }
                adPagerAdapter.notifyDataSetChanged();
                adLayout.setVisibility(View.VISIBLE);
                // Keeps adIndex valid when the list has shrunk or card clicks have moved it past
                // the end.
                if (adIndex >= adList.size()) {
                    adIndex = 0;
                }
                adCount = AdActivityTask.getDisplayType(
                        "MyCalendarAdListInfo_",
                        "MarketingActivity",
                        false, "");
                if (adCount == 0) {
                    adPager.setVisibility(View.VISIBLE);
                    adCard.setVisibility(View.GONE);
                } else {
                    adPager.setVisibility(View.GONE);
                    ActivityInfo.ActivityData data = adList.get(adIndex);
                    // A card needs logo, name and colour; if any is missing the whole ad area is
                    // hidden.
                    if (TextUtils.isEmpty(data.logoUrl) || TextUtils.isEmpty(data.name) || TextUtils.isEmpty(data.bgColor)) {
                        setAdVisible(false);
                    } else {
                        adCard.setVisibility(View.VISIBLE);
                        WebLinkHelper.loadImage(activity, data.logoUrl, adLogoView);
                        adTitleView.setText(data.name);
                        adContentView.setText(data.content);
                        adCard.setBackgroundColor(Color.parseColor(data.bgColor));
                    }
                }
            } else {
                setAdVisible(false);
            }
        } catch (Exception e) {
            // Any failure, such as Color.parseColor rejecting bgColor, hides the ads.
            setAdVisible(false);
        }
    }

    /**
     * A second call does nothing because the field is cleared after unregistering.
     */
    public void unregisterAccountReceiver() {
        if (accountReceiver != null) {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(accountReceiver);
            accountReceiver = null;
        }
    }

    /**
     * Wires the ad area. A card click opens the current ad's url for the current mail account,
     * clears the red-dot flag once and persists it, then advances adIndex so the next refreshAd
     * shows the following ad.
     */
    private void initAdViews(View view) {
        adLayout = view.findViewById(IdRes.calendar_ad_layout);
        adCard = view.findViewById(IdRes.calendar_ad_card);
        adLogoView = (ImageView) view.findViewById(IdRes.calendar_ad_logo);
        adPager = (ViewPager) view.findViewById(IdRes.calendar_ad_pager);
        adPagerAdapter = new AdPagerAdapter();
        adPager.setAdapter(adPagerAdapter);
        adCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adList == null || adList.size() <= 0) {
                    return;
                }
                // An ad without a url, or a missing mail account, leaves the click without effect
                // and without advancing the index.
                if (TextUtils.isEmpty(adList.get(adIndex).url)) {
                    return;
                }
                Account account = AccountUtils.getCurrentAccount(activity);
                if (account == null) {
                    return;
                }
                AppStatistic.trackEvent(activity, "BottowCalendarAdd");
                WebLinkHelper.openUrlByType(activity, adList.get(adIndex).paraType,
                        adList.get(adIndex).url, account);
                if (Mail189App.showCalendarAdRedicon) {
                    Mail189App.showCalendarAdRedicon = false;
                    Preferences.getPreferences(activity).getPreferences().edit().putBoolean("isShowCalendarAdRedicon",
                            Mail189App.showCalendarAdRedicon).commit();
                    ((MainFunctionActivity) activity).setTabBarPosition(1);
                }
                adIndex++;
            }
        });
        adTitleView = (TextView) view.findViewById(IdRes.calendar_ad_title);
        adContentView = (TextView) view.findViewById(IdRes.calendar_ad_content);
    }

    /**
     * Connects the day pager to the picker: the pager starts at today's position, and swiping to a
     * page selects that page's day in lunarView, which calls back into onDateSelected.
     */
    private void initMonthPager(View raw) {
        monthPager = (CustomScrollViewPager) raw.findViewById(IdRes.month_event_pager);
        monthAdapter = new EventPagerAdapter(activity);
        monthPager.setAdapter(monthAdapter);

        Time time = new Time(TimeZone.getDefault().getID());
        time.setToNow();
        int julianDay = Time.getJulianDay(time.normalize(true), time.gmtoff);
        int pos = monthAdapter.clampPosition(julianDay);
        monthPager.setCurrentItem(pos);
        monthPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int
                    positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                int julianDay = (int) monthAdapter.getDayAt(position);
                Time time = new Time();
                time.clear(TimeZone.getDefault().getID());
                time.normalize(false);
                time.setJulianDay(julianDay);
                Calendar calendar = Calendar.getInstance();
                calendar.clear();
                calendar.set(time.year, time.month, time.monthDay);
                // Prevents a loop: onDateSelected updates selectedTime before it moves the pager,
                // so the page change it causes returns here.
                if (DateUtils.isSameDayAsMillis(calendar, selectedTime))
                    return;
                lunarView.selectDate(calendar);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Item actions from the pager: a click hands the event to deleteEvent, finishing hands it
        // to updateEvent, and the delete action opens the mail the event is linked to.
        monthAdapter.setListener(new EventPagerAdapter.EventActionListener() {
            @Override
            public void onEventClick(EventInstance event) {
                syncManager.deleteEvent(event.getEvent(), null);
            }

            @Override
            public void onEventFinished(EventInstance event) {
                syncManager.updateEvent(event.getEvent(), null);
            }

            @Override
            public void onEventDelete(EventInstance event) {
                // Events without a mail uid have no mail to open.
                String ruid = event.getEvent().getMailUid();
                if (TextUtils.isEmpty(ruid)) {
                    return;
                }
                Account account = AccountUtils.getCurrentAccount(activity);
                Message message;
                // Lookup failures are treated like a missing message and end in the toast.
                try {
                    message = MailMessageFetcher.create().findNonSpecialMessage(account, ruid);
                } catch (Exception e) {
                    message = null;
                }
                if (message == null) {
                    CommonUtils.showShortToast(activity, "找不到对应邮件，邮件查看失败");
                    return;
                }
                AppStatistic.trackEvent(activity, "EmailCalendar");
                MessageReference reference = new MessageReference();
                reference.a = account.getUuid();
                reference.b = message.getFolder().getName();
                reference.c = message.getUid();
                Intent intent = new Intent();
                MessageView.start(activity, reference, new ArrayList<MessageReference>(), intent);
            }
        });
    }

    /**
     * Sets account and filter without reloading; the next onResume compares this account's UUID
     * with the active one.
     */
    public void setAccount(CalendarAccount account, String filter) {
        this.account2 = account;
        this.accountFilter = filter;
    }

    @Override
    public void onModeChanged(final int status) {
        // Status 1 shows the on icon, any other value the off icon.
        if (status == 1) {
            this.modeToggleIcon.setBackgroundResource(DrawableRes.calendar_mode_toggle_on);
        } else {
            this.modeToggleIcon.setBackgroundResource(DrawableRes.calendar_mode_toggle_off);
        }
    }

    /**
     * Event-bus handler: true reloads labels quietly, so an empty result does not request another
     * sync; false is ignored.
     */
    public void onEventMainThread(Boolean result) {
        if (result) {
            Activity activity = this.activity;
            if (activity == null || activity.isFinishing() || isDestroyed()) {
                return;
            }
            loadEvents(true);
        }
    }

    /**
     * Builds the view in dependency order: account and selected time first, bounds only when an
     * account exists, then picker, action bar, bind prompt, day pager and ads, so that
     * showCalendarBar, reloadRange and the final showMonthAt find every view they touch.
     */
    @TargetApi(21)
    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (account2 == null) {
            account2 = CalendarManager.getInstance().getActiveAccount();
        }
        today.setToNow();
        View root = inflater.inflate(LayoutIds.fragment_monthly_calendar, container, false);
        layoutInflater = LayoutInflater.from(activity);
        // On first creation the current time is stored as the account's window start and the
        // account is saved.
        if (selectedTime == 0) {
            selectedTime = System.currentTimeMillis();
            if (account2 != null) {
                account2.setWindowFromTime(selectedTime);
                account2.save();
            }
        }
        if (account2 != null)
            updateMonthBounds();
        modeToggleView = root.findViewById(IdRes.mode_toggle_layout);
        modeToggleIcon = (ImageView) root.findViewById(IdRes.mode_toggle_icon);
        modeToggleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewMode = (CalendarView) ((MonthPagerAdapter) lunarView.getAdapter())
                        .getCurrentView();
                if (!viewMode.isExpanded())
                    viewMode.expand();
                // Expands a collapsed page, then flips between modes 2 and 1; any mode other than
                // 2 goes to 2.
                viewMode.animateToMode(viewMode.getMode() == 2 ? 1 : 2);
            }
        });
        lunarView = (LunarView) root.findViewById(IdRes.lunar_view);
        lunarView.setOnDateSelectedListener(MonthlyCalendarFragment.this);
        lunarView.setOnModeChangeListener(this);

        setupActionBar(root);

        initBindPrompt(root);
        initMonthPager(root);
        initAdViews(root);
        cancelSync();

        // Each load result is bucketed over the range current at delivery time.
        setRangeListener(new ResultListener<EventInstance, Long>() {
            @Override
            public void setDataProvider(DataProvider<EventInstance, Long> dataProvider) {

                distributeEvents(rangeStart, rangeEnd, dataProvider.provide());

            }
        });
        if (account2 == null) {
            showBindPrompt();
        } else {
            initCalendarBar(root);
            reloadRange();
            requestSync();
        }
        // The confirm dialog appears until the user has accepted it once.
        if (!CommonUtils.getPrefBoolean(activity, "calendar_permission_confirm")) {
            showPermissionDialog();
        } else {
            requestCalendarPermission();
        }
        // Runs in both branches, so even behind the bind prompt the title and pager follow the
        // selected month.
        showMonthAt(selectedTime);
        return root;
    }


    /**
     * Moves title, pager and picker to the day of timeMillis; the picker then reports through
     * onDateSelected, which returns early if that day is already selected.
     */
    private void showMonthAt(long timeMillis) {
        Time time = new Time(TimeZone.getDefault().getID());
        time.set(timeMillis);
        actionBar.setTitle(getResources().getString(StringRes.calendar_title_year_month, time.year, time.month + 1));
        int julianDay = Time.getJulianDay(time.normalize(true), time.gmtoff);
        int pos = monthAdapter.clampPosition(julianDay);
        monthPager.setCurrentItem(pos);
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(time.year, time.month, time.monthDay);
        lunarView.selectDate(calendar);
    }

    /**
     * Requires the host activity to be a MainFunctionActivity: showing calls showGuide(1), hiding
     * calls setTabBarPosition(1). Before initAdViews nothing happens.
     */
    private void setAdVisible(boolean visible) {
        if (adLayout != null) {
            if (visible) {
                adLayout.setVisibility(View.VISIBLE);
                ((MainFunctionActivity) activity).showGuide(1);
            } else {
                adLayout.setVisibility(View.GONE);
                ((MainFunctionActivity) activity).setTabBarPosition(1);
            }
        }
    }

    /**
     * Loads calendar labels with a fresh TaskLoadCallback, cancelling any pending one; autoSync
     * becomes the callback's quiet flag, so true suppresses the sync an empty result would
     * otherwise request.
     */
    public void loadEvents(boolean autoSync) {
        if (taskCallback != null) {
            taskCallback.setCancelled(true);
            if (syncManager != null)
                syncManager.removeCallback(taskCallback);
            taskCallback = null;
        }
        if (syncManager != null) {
            taskCallback = new TaskLoadCallback(autoSync);
            syncManager.loadLabels(taskCallback);
        }
    }

    /**
     * Whether the two Julian days lie in different years or more than one month apart.
     */
    public static boolean isFarApart(long startDay, long endDay) {
        // Each day is turned into local millis and read back through Calendar. Months 0 and 2 of
        // one year give 2 > 1 and true, months 4 and 5 give false, and month 11 followed by month
        // 0 of the next year is true through the year test.
        Time startTime = new Time(TimeZone.getDefault().getID());
        startTime.setJulianDay((int) startDay);
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(startTime.toMillis(true));
        Time endTime = new Time(TimeZone.getDefault().getID());
        endTime.setJulianDay((int) endDay);
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(endTime.toMillis(true));
        if (start.get(Calendar.YEAR) != end.get(Calendar.YEAR)) {
            return true;
        }
        return end.get(Calendar.MONTH) - start.get(Calendar.MONTH) > 1;
    }

    public void setSelectedTime(long selectedTime) {
        this.selectedTime = selectedTime;
    }

    /**
     * Compares year, month and day with today as captured at view creation; Time.month and
     * Calendar.MONTH are both zero-based.
     */
    private boolean isToday(Calendar selectedDate) {
        return today.year == selectedDate.get(Calendar.YEAR)
                && today.month == selectedDate.get(Calendar.MONTH)
                && today.monthDay == selectedDate.get(Calendar.DAY_OF_MONTH);
    }

    @TargetApi(21)
    @Override
    public void onDateSelected(LunarView view, Calendar selectedDate) {
        if (DateUtils.isSameDayAsMillis(selectedDate, selectedTime))
            return;
        if (isToday(selectedDate))
            actionBar.getItemView(0).setVisibility(View.GONE);
        else
            actionBar.getItemView(0).setVisibility(View.VISIBLE);
        int year = selectedDate.get(Calendar.YEAR);
        int month = selectedDate.get(Calendar.MONTH);
        int day = selectedDate.get(Calendar.DAY_OF_MONTH);
        int week = selectedDate.get(Calendar.DAY_OF_WEEK);
        actionBar.setTitle(getResources().getString(StringRes.calendar_title_year_month, year, month + 1));
        // Calendar.MONTH is zero-based, so month index 4 is written as 5 in the pattern.
        selectedTime = DateUtils.parseDateWithPattern("yyyy-MM-dd", year + "-" + (month + 1) + "-" + day);
        Time time = new Time();
        time.clear(TimeZone.getDefault().getID());
        // Time.set(day, month, year) also takes a zero-based month, so the index is passed
        // unchanged.
        time.set(day, month, year);
        int julianDay = Time.getJulianDay(time.normalize(true), time.gmtoff);
        long selectedDay = DateUtils.toJulianDay(selectedTime);
        int pos = monthAdapter.clampPosition(julianDay);
        if (monthPager.getCurrentItem() != pos)
            monthPager.setCurrentItem(pos);
        // rangeEnd is exclusive here: a day equal to it counts as outside.
        if (selectedDay >= rangeEnd || selectedDay < rangeStart) {
            refreshRangeIfNeeded();
        }

    }

    /**
     * Buckets events by Julian day for the pager and counts them per day for the picker, after
     * clamping the range to the account bounds and applying accountFilter. Multi-day events are
     * clamped and added to every day they cover; single-day events are kept only inside the
     * half-open range.
     */
    private void distributeEvents(long startDay, long endDay, List<EventInstance> data) {
        if (startDay < monthStartJulian)
            startDay = monthStartJulian;
        if (endDay > monthEndJulian)
            endDay = monthEndJulian;
        Map<Long, List<EventInstance>> store = new HashMap<Long, List<EventInstance>>();
        HashMap<Long, Integer> dayCounts = new HashMap<Long, Integer>();
        for (EventInstance each : data) {
            long start = each.getStartDay();
            long end = each.getEndDay();

            if (!TextUtils.isEmpty(accountFilter) && !accountFilter.equals("-1")
                    && !accountFilter.equals(each.getEvent().getCalendarId())) {
                continue;
            }

            // Example: an event over days 100 to 103 with startDay 101 is clamped to 101..103, and
            // the loop adds it to days 101, 102 and 103, raising each day's count by one.
            if (start != end) {
                if (start < startDay)
                    start = startDay;
                if (end >= endDay)
                    end = endDay;
                for (long i = 0, l = end - start; i <= l; i++) {
                    if (dayCounts.get(start + i) != null) {
                        dayCounts.put(start + i, dayCounts.get(start + i) + 1);
                        store.get(start + i).add(each);
                    } else {
                        dayCounts.put(start + i, 1);
                        List<EventInstance> list = new ArrayList<EventInstance>();
                        list.add(each);
                        store.put(start + i, list);
                    }
                }
            } else {
                // Single-day events need start >= startDay and end < endDay, so an event on endDay
                // itself is left out.
                if (each.getStartDay() >= startDay && each.getEndDay() < endDay) {
                    if (dayCounts.get(each.getStartDay()) != null) {
                        dayCounts.put(each.getStartDay(), dayCounts.get(each.getStartDay()) + 1);
                        store.get(each.getStartDay()).add(each);
                    } else {
                        dayCounts.put(each.getStartDay(), 1);
                        List<EventInstance> list = new ArrayList<EventInstance>();
                        list.add(each);
                        store.put(each.getStartDay(), list);
                    }
                }
            }
        }

        updateDayCounts(dayCounts);
        EventComparator comparator = new EventComparator();
        // Each day's list is sorted with all-day events first, then by start time.
        for (long l : store.keySet()) {
            Collections.sort(store.get(l), comparator);
        }
        monthAdapter.getDataStore().onEventDataSetChanged(store);
        monthAdapter.getUpdater().notifyEventsChanged();
    }


    /**
     * DataProvider contract: hands out the live list itself, which the range listener reads during
     * distributeEvents.
     */
    @Override
    public List<EventInstance> provide() {
        return events;

    }

    /**
     * Returns false and keeps the old pending values when either bound is null or no range has
     * been loaded yet, with rangeStart or rangeEnd still -1.
     */
    public boolean setPendingRange(Long start, Long end) {
        if (start == null || end == null || rangeStart < 0 || rangeEnd < 0)
            return false;
        pendingStart = start;
        pendingEnd = end;
        return true;
    }

    /**
     * Removes events that end on or before start or begin on or after end, walking backwards so
     * removals do not shift indices still to be visited; returns whether anything was removed.
     */
    private boolean removeEventsOutside(long start, long end, boolean block) {
        boolean dirty = false;
        synchronized (events) {
            if (events != null && events.size() > 0) {
                for (int i = events.size() - 1; i >= 0; i--) {
                    if (events.get(i).getEndDay() <= start
                            || events.get(i).getStartDay() >= end) {
                        events.remove(events.get(i));
                        dirty = true;
                    }
                }
            }
        }
        return dirty;
    }


    public void setRangeListener(ResultListener<EventInstance, Long> rangeListener) {

        this.rangeListener = rangeListener;
    }

    /**
     * Orders all-day events ahead of timed ones and timed ones by start time; a null on either
     * side compares as equal.
     */
    public static class EventComparator implements Comparator<EventInstance> {
        @Override
        public int compare(EventInstance lhs, EventInstance rhs) {
            if (lhs == null || rhs == null) {
                return 0;
            }
            if (lhs.getEvent().isAllDay()) {
                return -1;
            } else if (rhs.getEvent().isAllDay()) {
                return 1;
            } else if (!lhs.getEvent().isAllDay() && !rhs.getEvent().isAllDay()) {
                if (lhs.getStartTime() < rhs.getStartTime()) {
                    return -1;
                } else if (lhs.getStartTime() > rhs.getStartTime()) {
                    return 1;
                }
            }
            return 0;
        }
    }

    /**
     * Pages for the swiping ad mode, one per entry of adList, each inflated fresh;
     * isViewFromObject uses the page view itself as key, which destroyItem removes from the
     * container.
     */
    class AdPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return adList != null?adList.size(): 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final View adLayout = layoutInflater.inflate(LayoutIds.calendar_ad_item, null, false);
            ImageView adLogoView = (ImageView) adLayout.findViewById(IdRes.ad_item_logo);
            TextView adTitleView = (TextView) adLayout.findViewById(IdRes.ad_item_title);
            TextView adContentView = (TextView) adLayout.findViewById(IdRes.ad_item_content);
            final ActivityInfo.ActivityData data = adList.get(position);
            WebLinkHelper.loadImage(activity, data.logoUrl, adLogoView);
            adTitleView.setText(data.name);
            adContentView.setText(data.content);
            // A malformed colour leaves the default background instead of failing the page.
            if (!TextUtils.isEmpty(data.bgColor)) {
                try {
                    adLayout.setBackgroundColor(Color.parseColor(data.bgColor));
                } catch (Exception e) {
                }
            }
            adLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WebLinkHelper.openUrlByType(activity, data.paraType, data.url,
                            AccountUtils.getCurrentAccount(activity));
                }
            });
            container.addView(adLayout);
            return adLayout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * Hands per-day counts, keyed by Julian day, to the picker.
     */
    private void updateDayCounts(HashMap<Long, Integer> dayCounts) {
        lunarView.setEventCounts(dayCounts);
    }

    /**
     * Handles the two actions registered in registerAccountReceiver. An account change resets all
     * state and reloads like an account switch in onResume, requesting a sync when the last one is
     * missing or older than 900000 ms; a time-window change recomputes the bounds, keeps the
     * selection only if it is still inside them, rebuilds picker and pager and reloads events.
     */
    public class CalendarAccountModifyBroadCastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.calendaraccount.modify")) {
                CalendarAccount currentAccount = CalendarManager.getInstance().getActiveAccount();
                account2 = currentAccount;
                resetState();
                updateMonthBounds();
                lastSyncTime = 0;
                lunarView.reset();
                monthAdapter.initRange();
                monthAdapter.notifyDataSetChanged();
                syncManager = CalendarManager.getInstance().getActiveAccount().getStatus();
                if (syncManager.getSyncTime() == 0
                        || syncManager.getSyncTime() + 900000L <= System.currentTimeMillis()) {
                    syncManager.requestSync();
                }
                if (lastSyncTime == 0) {
                    loadEvents(false);
                }
                cancelSync();
            } else if (intent.getAction().equals("com.calendar.time.modify")) {
                updateMonthBounds();
                if (!isWithinAccountRange()) {
                    selectedTime = System.currentTimeMillis();
                }
                lunarView.reset();
                monthAdapter.initRange();
                monthAdapter.notifyDataSetChanged();
                showMonthAt(selectedTime);
                reloadRange();
            }
        }
    }



    /**
     * Receives the label list. Results are applied on the UI thread through runIfFragmentActive,
     * and the cancelled flag is checked inside the runnable so a load cancelled in the meantime
     * changes nothing.
     */
    class TaskLoadCallback implements ResultCallback<CalendarLabel> {
        private boolean cancelled = false;
        private boolean quiet = false;

        public TaskLoadCallback(boolean quiet) {
            this.quiet = quiet;
        }

        public final void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }


        @Override
        public void onSuccess(final List<CalendarLabel> result) {
            if ((K9Activity) getActivity() ==null||isDestroyed()){
                return;
            }
            ((K9Activity) getActivity()).runIfFragmentActive(MonthlyCalendarFragment.this, new Runnable() {

                @Override
                public void run() {
                    if (cancelled)
                        return;
                    // A non-empty list marks labels as loaded; an empty one asks for a sync unless
                    // the load was quiet.
                    if (result != null && result.size() > 0)
                        lastSyncTime = System.currentTimeMillis();
                    else {
                        if (!quiet)
                            requestSync();
                    }
                    monthAdapter.getDataStore().setLabels(result);
                    monthAdapter.getUpdater().notifyLabelsChanged();
                }
            });

        }

        /**
         * Failures leave labels and lastSyncTime unchanged, so the next resume loads labels again.
         */
        @Override
        public void onFailure(CalendarException exception) {

        }
    }

    /**
     * Receives event instances for the requested range; on success it replaces events wholesale
     * under the list lock and then has the range listener redistribute them.
     */
    class EventLoadCallback implements ResultCallback<EventInstance> {
        private boolean cancelled = false;

        public EventLoadCallback(boolean quiet) {
        }

        public final void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }


        @Override
        public void onSuccess(final List<EventInstance> result) {

            if ((K9Activity) getActivity() ==null||isDestroyed()){
                return;
            }

            ((K9Activity) getActivity()).runIfFragmentActive(MonthlyCalendarFragment.this, new Runnable() {

                @TargetApi(21)
                @Override
                public void run() {
                    if (cancelled)
                        return;

                    synchronized (events) {
                        events.clear();
                        for (EventInstance each : result)
                            events.add(each);
                    }

                    if (rangeListener != null)
                        rangeListener.setDataProvider(MonthlyCalendarFragment.this);

                }
            });

        }

        /**
         * On failure the events already held are redistributed, so the view still reflects the
         * current range.
         */
        @Override
        public void onFailure(CalendarException exception) {
            if ((K9Activity) getActivity() ==null||isDestroyed()){
                return;
            }
            ((K9Activity) getActivity()).runIfFragmentActive(MonthlyCalendarFragment.this, new Runnable() {
                @Override
                public void run() {

                    if (rangeListener != null)
                        rangeListener.setDataProvider(MonthlyCalendarFragment.this);

                }
            });

        }
    }

    /**
     * Returns true to enable event-bus use, which the two onEventMainThread handlers rely on.
     */
    @Override
    protected boolean needsEventBus() {
        return true;
    }

}
