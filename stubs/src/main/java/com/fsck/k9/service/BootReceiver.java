// Replacement of the mail engine's BootReceiver, written from the app's calls: restarts mail checks after boot and runs alarms set with scheduleIntent.
package com.fsck.k9.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends CoreReceiver {
    public static final String FIRE_INTENT = "com.fsck.k9.service.BootReceiver.fireIntent";
    public static final String ALARMED_INTENT = "com.fsck.k9.service.BootReceiver.alarmedIntent";

    /**
     * Only boot and alarm broadcasts are handled in this stub. The mail engine's receiver also
     * cancels or resets mail checks when storage runs low or recovers, or when connectivity or the
     * background-data setting changes; here such broadcasts only release the wake lock.
     */
    @Override public Integer receive(Context context, Intent intent, Integer wakeLockId) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            MailService.actionReset(context, wakeLockId);
            return null;
        }
        if (FIRE_INTENT.equals(intent.getAction())) {
            Intent alarmed = intent.getParcelableExtra(ALARMED_INTENT);
            if (alarmed != null) {
                CoreService.addWakeLockId(context, alarmed, wakeLockId, false);
                context.startService(alarmed);
                return null;
            }
        }
        return wakeLockId;
    }

    private static PendingIntent pending(Context context, Intent alarmed) {
        Intent i = new Intent(context, BootReceiver.class);
        i.setAction(FIRE_INTENT);
        i.putExtra(ALARMED_INTENT, alarmed);
        i.setData(android.net.Uri.parse("alarm:" + alarmed.toUri(0)));
        return PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Starts the service intent at the given time (ms since the epoch). */
    public static void scheduleIntent(Context context, long atTime, Intent alarmedIntent) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, atTime, pending(context, alarmedIntent));
    }

    public static void cancelIntent(Context context, Intent alarmedIntent) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pending(context, alarmedIntent));
    }
}
