/*
 * Inserts one mail calendar item into the device calendar provider, under the first calendar row
 * found. doInBackground first checks read and write calendar permission. syncEventToLocal then
 * looks up the calendar ID and skips the insert when any provider event already has the same
 * title. Otherwise it writes the event and, for all-day items, adds one alert reminder. Exceptions
 * from the sync are printed and swallowed, so the task returns null in every case.
 */
package com.cn21.calendar.sync;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.util.Log;

import java.util.List;

import app.task.BackgroundTask;
import app.calendar.CalendarInfo;
import app.calendar.CalendarItem;
import com.cn21.android.utils.CommonUtils;

/**
 * 把邮箱日历事件同步到系统日历
 */
public class LocalEventSyncTask extends BackgroundTask {
    private Context context;
    private CalendarItem event;
    /**
     * Set true, so log() writes every message to logcat.
     */
    private boolean debugEnabled = true;

    public LocalEventSyncTask(Context context, CalendarItem item) {
        this.context = context;
        this.event = item;
    }

    /**
     * Returns the _ID of the first row in the Calendars table, or -1 when the query gives null or
     * no rows. The loop body returns on its first pass.
     */
    private  int queryCalendarId(Context context) {
        ContentResolver contentResolver = context.getContentResolver();

        //日历账号表
        Cursor calendars = contentResolver.query(CalendarContract.Calendars.CONTENT_URI,
                null, null, null, null);
        try {
            if (calendars == null) {
                return -1;
            }
            if (calendars.getCount() > 0) {
                while (calendars.moveToFirst()) {
                    //取出第一个日历账号的ID
                    return calendars.getInt(calendars.getColumnIndex(CalendarContract.Calendars._ID));
                }
            }
        } finally {
            if (calendars != null) {
                calendars.close();
            }
        }
        return -1;
    }

    public void syncEventToLocal(Context context) {
        int calId = queryCalendarId(context);
        if (calId == -1) {
            log("EventSyncToLocalTask", "无系统日历账号");
            return;
        }

        //存在相同标题的事件，就不重复了
        String title = event.getDescription();
        boolean hasExists = hasEventWithTitle(this.context, title);

        if(hasExists) {
            //不需要重复添加
            log("EventSyncToLocalTask", "已经存在相同标题“"+title+"”的事件，不需要重复添加");
            return;
        }

        ContentResolver contentResolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.DTSTART, event.getStartTime());
        values.put(CalendarContract.Events.DTEND, event.getEndTime());
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.DESCRIPTION, event.getEtag());
        values.put(CalendarContract.Events.CALENDAR_ID, calId);
        // The timezone is fixed instead of taken from the device. Start and end are written as the
        // item's epoch milliseconds.
        values.put(CalendarContract.Events.EVENT_TIMEZONE, "Asia/Shanghai");//这个是时区
        // HAS_ALARM is 1 only for all-day items, which is the only case where a reminder row is
        // written below.
        values.put(CalendarContract.Events.HAS_ALARM, event.isAllDay() ? 1 : 0);//设置有闹钟提醒
        Uri newEvent = contentResolver.insert(CalendarContract.Events.CONTENT_URI, values);
        if (newEvent == null) {
            return;
        }

        if(event.isAllDay()) {
            //存一个提醒
            ContentValues reminders = new ContentValues();
            long eventId = ContentUris.parseId(newEvent);
            reminders.put(CalendarContract.Reminders.EVENT_ID, eventId);
            List list = event.getAttendees();
            // The reminder offset comes from the first attendee entry, cast to CalendarInfo and
            // read as milliseconds, then turned into positive minutes: -900000 gives -15, then 15.
            // An empty attendee list throws here, after the event row is already inserted, and
            // doInBackground catches it.
            long lastSyncTime = ((CalendarInfo) list.get(0)).getLastSyncTime();
            lastSyncTime = lastSyncTime / 1000/60;
            if (lastSyncTime < 0) {
                lastSyncTime *= -1;
            }
            reminders.put(CalendarContract.Reminders.MINUTES, lastSyncTime);
            reminders.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);

            Uri newReminder = context.getContentResolver().insert(CalendarContract.Reminders.CONTENT_URI, reminders);
            if (newReminder == null) {
            }
        }

    }

    @Override
    protected Object doInBackground(Object[] params) {
        // Both permissions are needed because syncEventToLocal queries existing events before
        // inserting.
        if (! CommonUtils.hasAllPermissions(context,
                new String[] {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR})) {
            log("EventSyncToLocalTask", "无系统日历写入权限");
            return null;
        }

        try {
            syncEventToLocal(context); //每次同步一个事件到本地日历
        } catch (Exception e) {

            e.printStackTrace();
        }

        return null;
    }

    //查看有无此标题，有就不添加
    private boolean hasEventWithTitle(Context context, String title) {
        ContentResolver resolver = context.getContentResolver();

        String selection = CalendarContract.Events.TITLE + " = ?";

        // Matches the title exactly across all calendars on the device, not just the one chosen by
        // queryCalendarId.
        Cursor cursor = resolver.query(CalendarContract.Events.CONTENT_URI,
                null, selection, new String[]{title}, null);
        try {
            return cursor.moveToNext();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public void log(String tag, String message) {
        if (!debugEnabled) {
            return;
        }
        Log.d(tag, message);
    }
}
