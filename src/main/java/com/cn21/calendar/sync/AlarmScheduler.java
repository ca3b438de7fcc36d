/*
 * Keeps a process-wide set of wake-up alarms, one per uuid, each firing a broadcast to
 * CalendarAlarmReceiver that carries that uuid. schedule replaces whatever alarm this instance
 * already holds for the uuid. cancel, through cancel3, removes and cancels it. Both work under the
 * lock of the shared map, and getPendingIntent fills that map while the lock is held.
 */
package com.cn21.calendar.sync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class AlarmScheduler {

    private static AlarmScheduler instance;

    public synchronized static AlarmScheduler getInstance() {
        if (instance == null) {
            instance = new AlarmScheduler();
        }
        return instance;
    }

    /**
     * Holds the intent last scheduled for each uuid. It is read and written only inside
     * synchronized (pendingIntents) blocks, and getPendingIntent relies on its caller holding that
     * lock.
     */
    private Map<String, PendingIntent> pendingIntents = new HashMap<>();

    public void schedule(Context context, String uuid, long triggerAtTime) {
        if (uuid == null || context == null)
            return;

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        synchronized (pendingIntents) {
            PendingIntent operation = pendingIntents.get(uuid);
            if (operation != null) {
                am.cancel(operation);
            }
            operation = getPendingIntent(context, uuid);
            // RTC_WAKEUP reads triggerAtTime as wall-clock epoch milliseconds and wakes the device
            // when that time passes.
            am.set(AlarmManager.RTC_WAKEUP, triggerAtTime, operation);
        }
    }

    public void cancel(Context context, String uuid) {
        cancel3(context, uuid);
    }

    /**
     * Does nothing for a uuid that this instance never scheduled, because only intents held in the
     * map are cancelled.
     */
    public void cancel3(Context context, String uuid) {
        if (uuid == null || context == null)
            return;

        synchronized (pendingIntents) {
            PendingIntent operation = pendingIntents.remove(uuid);
            if (operation != null) {
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                am.cancel(operation);
            }
        }
    }

    private PendingIntent getPendingIntent(Context context, String uuid) {
        Intent intentToFire = new Intent(context, CalendarAlarmReceiver.class);
        intentToFire.putExtra("uuid", uuid);
        // Request code uuid.hashCode() with FLAG_UPDATE_CURRENT reuses a matching existing
        // broadcast intent and refreshes its uuid extra instead of creating a new one.
        PendingIntent recurringPendingIntent = PendingIntent.getBroadcast(context,
                uuid.hashCode(), intentToFire, PendingIntent.FLAG_UPDATE_CURRENT);
        pendingIntents.put(uuid, recurringPendingIntent);
        return recurringPendingIntent;
    }
}
