/*
 * Per-item sync state keyed by uuid, with flags and a timestamp. reset returns every field to its
 * default value.
 */
package com.cn21.calendar.sync;

public class SyncRecord {
    String uuid;
    boolean dirty;
    boolean deleted;
    boolean synced;
    boolean pending;
    boolean inserted;
    long timestamp;

    void reset() {
        uuid = null;
        dirty = deleted = synced = pending = inserted = false;
        timestamp = 0;
    }
}
