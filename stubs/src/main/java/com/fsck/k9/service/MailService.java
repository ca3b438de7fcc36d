// Replacement of the mail engine's MailService, written from the app's calls: checks the accounts' mail at their intervals.
package com.fsck.k9.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.fsck.k9.Account;
import com.fsck.k9.Preferences;
import com.fsck.k9.controller.MessagingController;

public class MailService extends CoreService {
    private static final String ACTION_CHECK_MAIL = "com.fsck.k9.intent.action.MAIL_SERVICE_WAKEUP";
    private static final String ACTION_RESET = "com.fsck.k9.intent.action.MAIL_SERVICE_RESET";
    private static final String ACTION_RESCHEDULE_POLL = "com.fsck.k9.intent.action.MAIL_SERVICE_RESCHEDULE_POLL";
    private static final String ACTION_CANCEL = "com.fsck.k9.intent.action.MAIL_SERVICE_CANCEL";
    private static final String ACTION_RESTART_PUSHERS = "com.fsck.k9.intent.action.MAIL_SERVICE_RESTART_PUSHERS";

    private static void start(Context context, String action, Integer wakeLockId) {
        Intent i = new Intent(context, MailService.class);
        i.setAction(action);
        addWakeLockId(context, i, wakeLockId, true);
        context.startService(i);
    }
    public static void actionReset(Context context, Integer wakeLockId) { start(context, ACTION_RESET, wakeLockId); }
    public static void actionReschedulePoll(Context context, Integer wakeLockId) { start(context, ACTION_RESCHEDULE_POLL, wakeLockId); }
    public static void actionCancel(Context context, Integer wakeLockId) { start(context, ACTION_CANCEL, wakeLockId); }
    public static void actionRestartPushers(Context context, Integer wakeLockId) { start(context, ACTION_RESTART_PUSHERS, wakeLockId); }

    private Intent checkIntent() { Intent i = new Intent(this, MailService.class); i.setAction(ACTION_CHECK_MAIL); return i; }

    @Override public int startService(Intent intent, int startId) {
        String action = intent == null ? ACTION_RESET : intent.getAction();
        if (ACTION_CANCEL.equals(action)) {
            BootReceiver.cancelIntent(this, checkIntent());
        } else if (ACTION_CHECK_MAIL.equals(action)) {
            // The mail engine's service runs checkMail over each account's poll folders and skips
            // polling when there is no network. This stub syncs only the inbox of each enabled
            // account that has an interval, whatever the connectivity.
            MessagingController c = MessagingController.getInstance(getApplication());
            for (Account a : Preferences.getPreferences(this).getAccounts()) {
                if (!a.isEnabled() || a.getAutomaticCheckIntervalMinutes() <= 0) continue;
                c.synchronizeMailbox(a, a.getInboxFolderName(), null, null);
                c.sendPendingMessages(a, null);
            }
            reschedule();
        } else {
            reschedule();
        }
        stopSelf(startId);
        return Service.START_NOT_STICKY;
    }

    /** Sets the next check after the shortest interval of the enabled accounts (none when no account checks). */
    private void reschedule() {
        int shortest = -1;
        for (Account a : Preferences.getPreferences(this).getAccounts()) {
            int m = a.getAutomaticCheckIntervalMinutes();
            if (a.isEnabled() && m > 0 && (shortest < 0 || m < shortest)) shortest = m;
        }
        BootReceiver.cancelIntent(this, checkIntent());
        if (shortest > 0) BootReceiver.scheduleIntent(this, System.currentTimeMillis() + shortest * 60000L, checkIntent());
    }
}
