/*
 * Copies upcoming events from the device calendar provider into the active mail calendar account.
 * doInBackground checks, in order, the user setting, READ_CALENDAR permission, a 24-hour throttle
 * stored in shared preferences and whether an account is active. It then has readCalendarEvents
 * turn provider rows into CalendarItem objects and hands each one to the account's sync manager
 * through addEvent. The throttle time is written only when a run passes every check, whether or
 * not any events were found.
 */
package com.cn21.calendar.sync;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import app.calendar.CalendarItem;
import app.calendar.CalendarManager;
import app.calendar.CalendarSyncManager;
import app.calendar.cache.EventHelper;

import com.cn21.android.sharabletask.ExecutorSharableTask;
import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.R;
import com.cyrovio.mailapp.log.AppStatistic;
import com.fsck.k9.K9;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executor;

import net.fortuna.ical4j.model.Dur;

/**
 * 把系统日历事件同步到邮箱
 */
public class LocalCalendarSyncTask extends ExecutorSharableTask {
    /**
     * Application context taken in the constructor. Every provider query and resource lookup in
     * this task uses it.
     */
    private Context context;
    /**
     * Stays false, so log() prints nothing.
     */
    private boolean debugEnabled = false;

    public LocalCalendarSyncTask(Context context, Executor executor) {
        super(executor);
        this.context = context.getApplicationContext();
    }

    /**
     * Returns true when at least interval ms have passed since the stored time, or when the clock
     * now reads earlier than that time. With interval 86400000, a stored time 23 hours old gives
     * false, and a stored 0 (never run) gives true.
     */
    public static boolean isIntervalElapsed(int interval) {
        long currentTime = System.currentTimeMillis();
        long nextTime = getLastSyncTime();
        return ((currentTime - nextTime) >= interval) || (currentTime < nextTime);
    }

    public static long getLastSyncTime() {
        SharedPreferences sp = K9.app.getSharedPreferences(
                "REPORT_INFO", Context.MODE_PRIVATE);
        // Locking the SharedPreferences object, which the platform returns as one instance per
        // file name, orders this read with the write in saveLastSyncTime.
        synchronized (sp) {
            return sp.getLong(
                    "Local_Cal_lastTime", 0);
        }
    }

    public static void saveLastSyncTime() {
        SharedPreferences sp = K9.app.getSharedPreferences(
                "REPORT_INFO", Context.MODE_PRIVATE);
        synchronized (sp) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putLong("Local_Cal_lastTime",
                    System.currentTimeMillis());
            // commit writes synchronously, so the time is stored before the task returns.
            editor.commit();
        }
    }

    public void log(String tag, String message) {
        if (!debugEnabled) {
            return;
        }
        Log.d(tag, message);
    }

    @Override
    protected Object doInBackground() {
        // Each early return skips saveLastSyncTime, so these runs do not reset the 24-hour
        // throttle.
        if (!Mail189App.calSynTelToMail) {
            log("LocalCalendarSharableTask", "系统日程同步至邮箱设置开关为关闭状态！");
            return null;
        }
        if (! CommonUtils.hasAllPermissions(context, new String[]{Manifest.permission.READ_CALENDAR})) {
            log("LocalCalendarSharableTask", "无系统日历读取权限");
            return null;
        }

        //24小时内只许执行一次
        if (!isIntervalElapsed(86400000)) {
            log("LocalCalendarSharableTask", "离上次任务执行时间间隔太短，不需要执行");
            return null;
        }

        // 检测是否绑定日历帐号
        if (CalendarManager.getInstance().getActiveAccount() == null) {
            log("LocalCalendarSharableTask", "无日程账号");
            return null;
        }

        List<CalendarItem> calendarItems = readCalendarEvents();

        // The statistic is recorded on every run that reaches this point, even when no events were
        // read.
        AppStatistic.trackEvent(context, "SynCalendarSystem");
        if (calendarItems != null) {
            if (calendarItems.size() > 0) {
                log("LocalCalendarSharableTask", "开始执行同步任务，任务数量为 ： " + calendarItems.size());
                // The active account is looked up again here. Every item goes to addEvent with
                // null as the second argument.
                CalendarSyncManager syncManager = CalendarManager.getInstance().getActiveAccount().getStatus();
                for (CalendarItem event : calendarItems) {
                    syncManager.addEvent(event, null);
                }
            }
        }
        saveLastSyncTime();
        return null;
    }

    /**
     * Builds one CalendarItem for each provider event that starts after now and has either an end
     * time or a duration. Times are epoch milliseconds. Both cursors are closed in finally whether
     * the loop ends normally or through an exception.
     */
    public List<CalendarItem> readCalendarEvents() {
        List<CalendarItem> list = new ArrayList<>();

        Cursor cursor = null;
        Cursor cursor2 = null;
        try {
            cursor = context.getContentResolver().query(CalendarContract.Events.CONTENT_URI, null, null, null, null);

            if (cursor != null) {
                while (cursor.moveToNext()) {

                    String _id = cursor.getString(cursor.getColumnIndex(CalendarContract.Events._ID)); // 自增ID
                    String calendarId = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.CALENDAR_ID)); // 日历账号ID
                    String uid2445 = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.UID_2445));
                    String title = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.TITLE)); // 事件标题
                    String allDay = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.ALL_DAY)); // 全天事件标示(1表示全天事件，0表示非全天事件)
                    long dtstart = cursor.getLong(cursor.getColumnIndex(CalendarContract.Events.DTSTART)); // 事件发生时间
                    long dtend = cursor.getLong(cursor.getColumnIndex(CalendarContract.Events.DTEND)); // 事件结束时间
                    String description = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.DESCRIPTION)); // 事件描述

                    String duration = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.DURATION)); // 持续时长

                    // 重复事件信息
                    String rrule = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.RRULE));
                    String rdate = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.RDATE));
                    String organizer = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.ORGANIZER));

                    log("LocalCalendarSharableTask", "readCalendarEvent: _ID : " + _id);
                    log("LocalCalendarSharableTask", "readCalendarEvent: UID_2445 : " + uid2445);
                    log("LocalCalendarSharableTask", "readCalendarEvent: CALENDAR_ID : " + calendarId);
                    log("LocalCalendarSharableTask", "readCalendarEvent:  ORGANIZER : " + organizer);
                    log("LocalCalendarSharableTask", "readCalendarEvent: TITLE : " + title);
                    log("LocalCalendarSharableTask", "readCalendarEvent: ALL_DAY : " + allDay);
                    log("LocalCalendarSharableTask", "readCalendarEvent: DTSTART : " + dtstart);
                    log("LocalCalendarSharableTask", "readCalendarEvent: DTEND : " + dtend);
                    log("LocalCalendarSharableTask", "readCalendarEvent: DESCRIPTION : " + description);
                    log("LocalCalendarSharableTask", "readCalendarEvent: DURATION : " + duration);
                    log("LocalCalendarSharableTask", "readCalendarEvent: RRULE : " + rrule);
                    log("LocalCalendarSharableTask", "readCalendarEvent: RDATE : " + rdate);
                    log("LocalCalendarSharableTask", "readCalendarEvent: ORGANIZER : " + organizer);

                    // A recurring series is judged only by its first DTSTART, so a series that
                    // began in the past is skipped entirely.
                    if (dtstart < System.currentTimeMillis()) {
                        // 事件时间小于现在则忽略
                        log("LocalCalendarSharableTask", "readCalendarEvent: 不同步当前时间以前的事件");
                        continue;
                    }

                    CalendarItem calendarItem = new CalendarItem();

                    // The provider title goes into description and the provider description into
                    // etag. A fresh random UUID goes into extra, with a fixed syncKey of -1 and
                    // status 0.
                    calendarItem.setDescription(title);
                    calendarItem.setEtag(description);
                    calendarItem.setExtra(UUID.randomUUID().toString());
                    calendarItem.setSyncKey("-1");
                    calendarItem.setStatus(0);
                    calendarItem.setColor("");
                    // A dtend of 0 is treated as no end time, so the event is kept only if it has
                    // an end or a DURATION.
                    if (dtend != 0 || !TextUtils.isEmpty(duration)) {
                        Time timeStart = new Time(TimeZone.getDefault().getID());
                        timeStart.set(dtstart);
                        if ("1".equals(allDay)) {
                            // 全天事件
                            Time allDayTime = new Time(timeStart);
                            allDayTime.timezone = Time.TIMEZONE_UTC;
                            allDayTime.hour = 0;
                            allDayTime.minute = 0;
                            allDayTime.second = 0;
                            allDayTime.allDay = true;

                            // hasAttachments is set true here and false for timed events. The
                            // reminder check below reads it back to tell the two kinds apart.
                            calendarItem.setHasAttachments(true);
                            calendarItem.setStartTime(allDayTime.normalize(false));

                            Time dtendAllDay = new Time(timeStart);
                            dtendAllDay.timezone = Time.TIMEZONE_UTC;
                            dtendAllDay.hour = 0;
                            dtendAllDay.minute = 0;
                            dtendAllDay.second = 0;
                            dtendAllDay.allDay = true;
                            // The end is the following midnight UTC. normalize rolls an
                            // overflowing day, so day 31 of a 31-day month becomes day 1 of the
                            // next month.
                            dtendAllDay.monthDay = dtendAllDay.monthDay + 1;

                            calendarItem.setEndTime(dtendAllDay.normalize(false));
                        } else {
                            // ical4j's Dur parses DURATION as an RFC 5545 duration and adds it to
                            // the start. For example, PT1H on a start of 1000000 ms gives an end
                            // of 4600000 ms.
                            if (dtend == 0) {//如果持续时间不为空，则要计算DTEND
                                Date date = new Date(dtstart);
                                Dur dur = new Dur(duration);
                                Date dtendDate = dur.getTime(date);
                                dtend = dtendDate.getTime();
                                log("LocalCalendarSharableTask", "readCalendarEvent: DTEND 计算 DURATION后的 : " + dtend);
                            }

                            Time timeEnd = new Time(TimeZone.getDefault().getID());
                            timeEnd.set(dtend);


                            // normalize(true) ignores the stored DST flag and recomputes it,
                            // returning epoch milliseconds for the local-zone time.
                            calendarItem.setStartTime(timeStart.normalize(true));
                            calendarItem.setEndTime(timeEnd.normalize(true));
                            calendarItem.setHasAttachments(false);
                            // Timed items carry the device's default timezone ID in the organizer
                            // field.
                            calendarItem.setOrganizer(TimeZone.getDefault().getID());
                        }

                    } else {
                        // 既无结束时间也无持续时长的事件不同步
                        continue;
                    }

                    calendarItem.setLocation(null);

                    // 提醒信息处理
                    if (cursor2 != null) {
                        cursor2.close();
                    }
                    cursor2 = context.getContentResolver().query(CalendarContract.Reminders.CONTENT_URI,
                            null, CalendarContract.Reminders.EVENT_ID + "=?", new String[]{_id}, null);
                    // Only the first reminder row of an event is used. Events with no reminder row
                    // are added without passing through EventHelper.
                    if (cursor2 != null && cursor2.moveToNext()) {
                        long event_id = cursor2.getLong(cursor2.getColumnIndex(CalendarContract.Reminders.EVENT_ID));
                        String minutes = cursor2.getString(cursor2.getColumnIndex(CalendarContract.Reminders.MINUTES));

                        // MINUTES becomes a negative millisecond offset before the start, so 15
                        // gives -900000. A non-numeric value throws and ends the whole read.
                        int remindMillis = -1 * 60 * 1000 * Integer.valueOf(minutes);
                        log("LocalCalendarSharableTask", "readCalendarEvent: EVENT_ID : " + event_id);
                        log("LocalCalendarSharableTask", "readCalendarEvent: MINUTES : " + minutes);
                        log("LocalCalendarSharableTask", "readCalendarEvent: REMINDMILLIS : " + remindMillis);


                        int[] alarmNonAlldayValues = context.getResources().getIntArray(R.array.reminder_values_allday);
                        int[] alarmValues = context.getResources().getIntArray(R.array.reminder_values);

                        // The offset is kept only if it equals one entry of the integer array
                        // chosen by item kind below.
                        boolean isValid=false;

                        if (calendarItem.hasAttachments()) {
                            // 就是全天事件
                            for (int i : alarmValues) {
                                if (remindMillis == i) {
                                    // 提醒值属于预设选项
                                    isValid = true;
                                    break;
                                }
                            }
                        } else {
                            // 非全天事件
                            for (int i : alarmNonAlldayValues) {
                                if (remindMillis == i) {
                                    // 提醒值属于预设选项
                                    isValid = true;
                                    break;
                                }
                            }
                        }

                        EventHelper eventHelper = new EventHelper(calendarItem);

                        // A matching offset is stored as reminder 0 through EventHelper. Otherwise
                        // any reminders on the item are cleared.
                        if (isValid) {
                            eventHelper.setReminder(0, remindMillis);
                        } else {
                            eventHelper.clearReminders();
                        }
                    }
                    list.add(calendarItem);
                }
            }
        } catch (Exception e) {
            // 读取失败时返回已读取的事件
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (cursor2 != null) {
                cursor2.close();
            }
        }

        return list;
    }
}
