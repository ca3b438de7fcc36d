// Replacement of the mail engine's CoreReceiver, written from the app's calls: a receiver that holds a wake lock while receive() runs.
package com.fsck.k9.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CoreReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        Intent holder = new Intent();
        CoreService.addWakeLockId(context, holder, null, true);
        CoreService.releaseWakeLock(receive(context, intent, holder.getIntExtra(CoreService.WAKE_LOCK_ID, -1)));
    }

    /** Handles the broadcast; returns the wake lock id to release here, or null when it was handed on. */
    public Integer receive(Context context, Intent intent, Integer wakeLockId) { return wakeLockId; }
}
