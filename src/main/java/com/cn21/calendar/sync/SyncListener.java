/*
 * Callbacks for sync progress: start, failure with its record and cause, state changes, and each
 * synchronized event.
 */
package com.cn21.calendar.sync;

public interface SyncListener {
    public void onSyncStart();
    public void onSyncFailed(SyncRecord record, Throwable e);
    public void onSyncStateChanged(boolean state);
    public void onEventSynchronized(SyncRecord record);
}
