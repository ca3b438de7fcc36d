/*
 * Holds the CachedMessages of one folder, keyed by uid, and every access to the map is guarded by
 * the map's own monitor. addMessage replaces any entry with the same uid. removeCompleted drops
 * the messages whose isComplete is true, and removeMessage takes one message out and cancels its
 * parts.
 */
package com.cn21.android.k9ext.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FolderCache
{
    private HashMap<String, CachedMessage> messages;

    public FolderCache(String fullname) {
        messages = new HashMap<String, CachedMessage>();
    }

    public boolean addMessage(CachedMessage sm) {
        synchronized (messages) {
            messages.put(sm.getUid(), sm);

            return true;
        }
    }

    public CachedMessage getMessage(String uid) {
        synchronized (messages) {
            return messages.get(uid);
        }
    }

    public int removeCompleted() {
        ArrayList<String> uids = null;

        synchronized (messages) {
            // The uids are gathered first and removed after the loop, because removing entries
            // from a HashMap while iterating its entrySet throws ConcurrentModificationException.
            for (Map.Entry<String, CachedMessage> entry : messages.entrySet()) {
                if (entry.getValue().isComplete()) {
                    if (uids == null) {
                        uids = new ArrayList<String>();
                    }

                    uids.add(entry.getKey());
                }
            }

            if (uids != null) {
                for (String uid : uids) {
                    messages.remove(uid);
                }
            }
        }

        return uids != null ? uids.size() : 0;
    }

    public boolean removeMessage(String uid) {
        CachedMessage message = null;

        synchronized (messages) {
            message = messages.remove(uid);
            if (message == null) {
                return false;
            }
        }

        // Runs after the map lock is released, so the map is not held while each part is locked in
        // turn.
        message.cancelParts();

        return false;
    }

    /**
     * Appends across all messages in HashMap iteration order, which is unspecified, and returns
     * the total added.
     */
    public int collectAttachments(int status, List<AttachmentInfo> out) {
        int collected = 0;

        synchronized (messages) {
            for (CachedMessage message : messages.values()) {
                collected += message.collectAttachments(status, out);
            }
        }

        return collected;
    }
}
