// Replacement of the mail engine's CoreService, written from the app's calls: a service that holds a wake lock while it handles a start request.
package com.fsck.k9.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class CoreService extends Service {
    public static final String ACTION_EXTRA = "com.fsck.k9.service.CoreService.action";
    public static final String WAKE_LOCK_ID = "com.fsck.k9.service.CoreService.wakeLockId";
    private static final Map<Integer, PowerManager.WakeLock> LOCKS = new HashMap<Integer, PowerManager.WakeLock>();
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    /** Puts a wake lock id on the intent; a new lock is taken when there is no id and createIfNotExists. */
    public static void addWakeLockId(Context context, Intent intent, Integer wakeLockId, boolean createIfNotExists) {
        if (wakeLockId == null && createIfNotExists) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CoreService");
            wl.setReferenceCounted(false);
            wl.acquire(60000);
            wakeLockId = NEXT_ID.getAndIncrement();
            synchronized (LOCKS) { LOCKS.put(wakeLockId, wl); }
        }
        if (wakeLockId != null) intent.putExtra(WAKE_LOCK_ID, wakeLockId.intValue());
    }

    static void releaseWakeLock(Integer id) {
        if (id == null) return;
        PowerManager.WakeLock wl;
        synchronized (LOCKS) { wl = LOCKS.remove(id); }
        if (wl != null && wl.isHeld()) wl.release();
    }

    /** Runs the work on a background thread under a wake lock of at most timeout ms, then ends this start request. */
    public void execute(Context context, final Runnable runnable, int timeout, final Integer startId) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        final PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CoreService execute");
        wl.setReferenceCounted(false);
        wl.acquire(timeout);
        new Thread(new Runnable() {
            @Override public void run() {
                try { runnable.run(); } finally {
                    if (wl.isHeld()) wl.release();
                    if (startId != null) stopSelf(startId);
                }
            }
        }, "CoreService").start();
    }

    @Override public void onCreate() { super.onCreate(); }

    @Override public final int onStartCommand(Intent intent, int flags, int startId) {
        try { return startService(intent, startId); }
        finally { if (intent != null && intent.hasExtra(WAKE_LOCK_ID)) releaseWakeLock(intent.getIntExtra(WAKE_LOCK_ID, -1)); }
    }

    /** Handles one start request; returns the onStartCommand result. */
    public abstract int startService(Intent intent, int startId);

    @Override public void onDestroy() { super.onDestroy(); }
    @Override public IBinder onBind(Intent intent) { return null; }
}
