/*
 * Keeps at most one pending wake-up alarm per uuid: scheduling again for the same uuid cancels the
 * earlier alarm before setting the new one. When the alarm fires, the system broadcasts an intent
 * carrying the uuid to QosSpeedupAlarmReceiver. One shared instance from getInstance holds the map
 * of pending intents, so only alarms set through it can be cancelled this way.
 */
package com.cyrovio.mailapp.qos;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Qos定时工具 用定时发送广播事件的方式 使qos提速定时激活
 *
 */
public class QosAlarmScheduler {

    private static QosAlarmScheduler instance;

    private Map<String, PendingIntent> pendingAlarms =
            new HashMap<String, PendingIntent>();

    public static QosAlarmScheduler getInstance() {
        if (instance == null) {
            instance = new QosAlarmScheduler();
        }

        return instance;
    }

    public void scheduleAlarm(Context context, String uuid,
            long time) {
        if (uuid == null || context == null) {
            return;
        }else{
        	Log.d("hong_test", "set alarm start");
        }

        AlarmManager alarmMgr =
                (AlarmManager) context
                        .getSystemService(Context.ALARM_SERVICE);

        synchronized (pendingAlarms) {
            PendingIntent pendingIntent = pendingAlarms.get(uuid);
            if (pendingIntent != null) {
                alarmMgr.cancel(pendingIntent);
                pendingIntent = null;
            }

            Intent intent = new Intent(context, QosSpeedupAlarmReceiver.class);
            intent.putExtra("uuid", uuid);

            // Request code uuid.hashCode() with FLAG_UPDATE_CURRENT gives each uuid its own
            // PendingIntent and refreshes its extras.
            pendingIntent =
                    PendingIntent
                            .getBroadcast(context, uuid.hashCode(), intent,
                                    PendingIntent.FLAG_UPDATE_CURRENT);
            pendingAlarms.put(uuid, pendingIntent);

            // RTC_WAKEUP reads time as absolute wall-clock milliseconds and wakes the device when
            // it fires.
            alarmMgr.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        }
        
        Log.d("hong_test", "set alarm end");
    }
}
