// Replacement of the mail engine's TracingPowerManager, written from the app's calls: wake locks that log how long they were held.
package com.fsck.k9.helper.power;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

public class TracingPowerManager {
    private final PowerManager pm;
    private TracingPowerManager(Context c) { pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE); }
    public static TracingPowerManager getPowerManager(Context context) { return new TracingPowerManager(context.getApplicationContext() != null ? context.getApplicationContext() : context); }
    public TracingWakeLock newWakeLock(int flags, String tag) { return new TracingWakeLock(flags, tag); }

    public class TracingWakeLock {
        private final PowerManager.WakeLock lock;
        private final String tag;
        private long since;
        TracingWakeLock(int flags, String tag) { this.tag = tag; lock = pm.newWakeLock(flags, tag); }
        public void acquire(long timeout) { since = System.currentTimeMillis(); lock.acquire(timeout); }
        public void acquire() { since = System.currentTimeMillis(); lock.acquire(); }
        public void release() {
            // Releasing a lock that is not held is skipped here, so Android's under-locked
            // exception never arises.
            if (lock.isHeld()) { lock.release(); Log.d("TracingPowerManager", tag + " held " + (System.currentTimeMillis() - since) + " ms"); }
        }
        public void setReferenceCounted(boolean counted) { lock.setReferenceCounted(counted); }
    }
}
