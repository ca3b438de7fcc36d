// Replacement of the mail engine's SleepService, written from the app's calls: waits the given time on a wake lock, then ends.
package com.fsck.k9.service;

import android.app.Service;
import android.content.Intent;

public class SleepService extends CoreService {
    public static final String SLEEP_MS = "com.fsck.k9.service.SleepService.sleepMs";
    @Override public int startService(Intent intent, final int startId) {
        final long ms = intent == null ? 0 : intent.getLongExtra(SLEEP_MS, 0);
        new Thread(new Runnable() { public void run() {
            try { Thread.sleep(Math.min(Math.max(ms, 0), 60000)); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            stopSelf(startId);
        }}, "SleepService").start();
        return Service.START_NOT_STICKY;
    }
}
