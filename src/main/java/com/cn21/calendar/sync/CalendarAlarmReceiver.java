/*
 * Handles the alarm broadcast set by AlarmScheduler. It reads the uuid extra and, when that uuid
 * names the active calendar account, asks the account's sync manager for a forced sync.
 */
package com.cn21.calendar.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import app.calendar.CalendarAccount;
import app.calendar.CalendarManager;
import app.calendar.CalendarSyncManager;

/**
 * 邮箱日程同步定时任务
 */
public class CalendarAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("", "Auto Sync time");
        String uuid = intent.getStringExtra("uuid");
        if(TextUtils.isEmpty(uuid))
            return;

        CalendarAccount calendarAccount = CalendarManager.getInstance().getActiveAccount();

        // Broadcasts carrying any other account's uuid are ignored.
        if(calendarAccount!=null && uuid.equals(calendarAccount.getUuid())) {
            CalendarSyncManager syncManager = calendarAccount.getStatus();
            syncManager.requestForcedSync();
        }
    }
}
