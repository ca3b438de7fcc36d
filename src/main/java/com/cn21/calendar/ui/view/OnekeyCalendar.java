/*
 * A bottom-sheet dialog that turns a given title into an all-day calendar event for today,
 * tomorrow or the day after, with a reminder time worked out from the chosen day. A list click
 * takes the day from the current time, getStartMillis derives the reminder millis, and createEvent
 * fills a CalendarItem through EventHelper. The item then goes to the active account's sync
 * manager. A toast posted to the main thread reports the save result, and the dialog closes as
 * soon as the save is requested. The static quickCreateEvent builds a similar item for a given
 * date and color without the dialog.
 */
package com.cn21.calendar.ui.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.MiscRes;
import com.cyrovio.mailapp.StringRes;

import app.calendar.CalendarAccount;
import app.calendar.CalendarItem;
import app.calendar.CalendarManager;
import app.calendar.CalendarSyncManager;
import app.calendar.cache.DateUtils;
import app.calendar.cache.EventHelper;
import app.calendar.cache.EventListenerAdapter;
import app.calendar.exception.CalendarException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

public class OnekeyCalendar extends Dialog implements CalendarPickerDialog.OnDateTimeSetListener {

    private DisplayMetrics displayMetrics;

    private Context context;

    private CalendarAccount session;

    private OptionAdapter adapter;

    private ListView listView;

    /**
     * Reused for every click: it is reset to now before each option is handled, then set to the
     * event's day in createEvent.
     */
    private Time time;

    private String eventTitle;

    public OnekeyCalendar(Context context, String eventTitle) {
        super(context, MiscRes.bottomDialogTheme);
        this.context = context;
        this.eventTitle = eventTitle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.onekeyCalendar);
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        time = new Time(TimeZone.getDefault().getID());

        session = CalendarManager.getInstance().getActiveAccount();
        if (session == null)
            dismiss();

        setupList();

        displayMetrics = new DisplayMetrics();
        displayMetrics = context.getResources().getDisplayMetrics();
        // Sizes the window to the full screen width with wrap-content height and anchors it to the
        // bottom.
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = displayMetrics.widthPixels;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.BOTTOM;
        getWindow().setAttributes(layoutParams);
    }

    /**
     * 根据开始时间计算提醒时间
     *
     * @param reminderOption 选择选项
     * @param rightNow       开始时间
     * @return 提醒时间
     */
    private long getStartMillis(int reminderOption, long rightNow) {
        Calendar.getInstance();
        //当天
        if (reminderOption == 0) {
            // Option 0 first rounds the time up to a five-minute mark, then picks one of two
            // results depending on whether that time plus 7,200,000 ms passes hour 22 today.
            rightNow = DateUtils.roundUpToFiveMinutes(rightNow);
            if (DateUtils.isAfterHourToday(rightNow + 7200000L, 22)) {
                rightNow = 115200000L;
            } else {
                // In this case the result is the time's offset from that day's hour 0, plus
                // 7,200,000 ms.
                rightNow = rightNow - DateUtils.atHourOfDay(rightNow, 0) + 7200000L;
            }
        } else {
            // Every other option, including the 3 that onResult passes, returns this fixed value
            // whatever rightNow is.
            rightNow = 28800000L;
        }
        return rightNow;
    }


    private void setupList() {
        listView = (ListView) findViewById(IdRes.optionList);
        // The order of these four strings is what the position switch below relies on, so
        // inserting an option shifts every case.
        List<String> list = new ArrayList<String>();
        list.add(context.getString(StringRes.today));
        list.add(context.getString(StringRes.tomorrow));
        list.add(context.getString(StringRes.dayAfterTomorrow));
        list.add(context.getString(StringRes.selectDate));
        adapter = new OptionAdapter(context, list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clearing seconds keeps the event time on a whole minute.
                time.setToNow();
                time.second = 0;

                switch (position) {

                    case 0:  //Today
                        createEvent(getStartMillis(0, time.toMillis(true)), time.toMillis(true));
                        break;
                    case 1:  //Tomorrow
                        // Tomorrow and the day after add one or two days of 86,400,000 ms to the
                        // current time; the same shifted value is passed as endMillis, the event's
                        // day.
                        createEvent(getStartMillis(1, time.toMillis(true) + 86400000L), time.toMillis(true) + 86400000L);
                        break;
                    case 2:  //The next day
                        createEvent(getStartMillis(2, time.toMillis(true) + 172800000L), time.toMillis(true) + 172800000L);
                        break;
                    case 3:  //Select date
                        // Select date only dismisses the dialog; no event is created here.
                        OnekeyCalendar.this.close(context);
                        break;
                }
            }


        });
    }

    private void close(Context context) {
        OnekeyCalendar.this.dismiss();
    }

    @Override
    public void onResult(int reminderOption, long startWhen) {
        // The incoming option is replaced with 3, so getStartMillis takes its non-today branch;
        // startWhen becomes the event's day.
        reminderOption = 3;
        createEvent(getStartMillis(reminderOption, startWhen), startWhen);
    }

    private void createEvent(long startMillis, long endMillis) {
        /*
         * 创建日程表
         *
         * @param startMillis 提醒开始的时间
         * @param endMillis 记录的时间
         * */
        time.set(endMillis);
        // The title check runs after time is moved, so an empty title leaves time changed, saves
        // nothing and keeps the dialog open.
        if (TextUtils.isEmpty(eventTitle)) {
            CommonUtils.showShortToast(context, context.getResources().getString(StringRes.eventTitleEmpty));
            return;
        }

        final CalendarItem item = new CalendarItem();
        EventHelper helper = new EventHelper(item);
        // A fresh random UUID in extra gives each created item its own value; the blank etag and
        // sync key -1 are the same in both creation paths here.
        item.setExtra(UUID.randomUUID().toString());
        item.setDescription(eventTitle);
        item.setEtag("");
        item.setSyncKey("-1");
        item.setStatus(0);
        item.setColor("");
        // The all-day range comes from time, which now holds endMillis, while startMillis only
        // sets the reminder.
        helper.setAllDayTime(time, null, null);
        helper.setReminder(0, startMillis);
        EventListenerAdapter eventListenerAdapter = new EventListenerAdapter() {
            @Override
            public void onItemAdded(CalendarItem event, CalendarException exception) {
                // The result is posted to the main looper before showing the toast, so it works
                // whichever thread reports it.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (exception == null) {
                            CommonUtils.showShortToast(context, context.getResources().getString(StringRes.eventAddSuccess));
                        } else {
                            CommonUtils.showShortToast(context, context.getResources().getString(StringRes.eventAddFailed));

                        }
                    }
                });

            }
        };
        // With no sync manager, nothing is saved and no toast appears, but the dialog below still
        // closes.
        CalendarSyncManager mgr = session.getStatus();
        if (mgr != null) {
            mgr.saveEvent(item, eventListenerAdapter);
        }
        if (isShowing()) {
            OnekeyCalendar.this.dismiss();
        }
    }

    /*
     * quick create event
     * */
    public static void quickCreateEvent(Context context, String title, String colorRemindInfo, Date date) {
        if (TextUtils.isEmpty(title)) {
            CommonUtils.showShortToast(context, context.getResources().getString(StringRes.eventTitleEmpty));
            return;
        }

        final CalendarItem item = new CalendarItem();
        EventHelper helper = new EventHelper(item);
        item.setExtra(UUID.randomUUID().toString());
        item.setDescription(title);
        item.setEtag("");
        item.setSyncKey("-1");
        item.setStatus(0);
        item.setColor(colorRemindInfo);

        // Start and end are both the given date's millis, so the item has zero length; setReminder
        // gets 0 for both arguments.
        helper.setTimeRange(date.getTime(), date.getTime());
        helper.setReminder(0, 0);
        EventListenerAdapter eventListenerAdapter = new EventListenerAdapter() {
            @Override
            public void onItemAdded(CalendarItem event, CalendarException exception) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (exception == null) {
                            CommonUtils.showShortToast(context, context.getResources().getString(StringRes.eventAddSuccess));
                        } else {
                            CommonUtils.showShortToast(context, context.getResources().getString(StringRes.eventAddFailed));

                        }
                    }
                });
            }
        };
        CalendarAccount session = CalendarManager.getInstance().getActiveAccount();
        CalendarSyncManager mgr = session.getStatus();
        if (mgr != null) {
            mgr.saveEvent(item, eventListenerAdapter);
        }
    }

    private class OptionAdapter extends BaseAdapter {
        private Context context;
        private List<String> items = new ArrayList<String>();

        public OptionAdapter(Context context, List<String> list) {
            this.context = context;
            // Keeps the caller's list itself, not a copy.
            items = list;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }


        @Override
        public long getItemId(int i) {
            // Every row reports id 0; the click handler uses position, not id.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View v = view;
            if (v == null) {
                // The cast requires the dialog to be built with an Activity context.
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                v = inflater.inflate(LayoutIds.onekeyCalendarItem, null);
            }
            TextView textView = (TextView) v.findViewById(IdRes.itemText);
            View splitLine = v.findViewById(IdRes.itemSplitLine);

            textView.setText((String) getItem(i));

            // Rows are recycled, so the line is hidden first and then shown only on the
            // second-to-last row; with the four options that is index 2.
            splitLine.setVisibility(View.GONE);
            if (i == getCount() - 2)
                splitLine.setVisibility(View.VISIBLE);
            return v;
        }


    }
}
