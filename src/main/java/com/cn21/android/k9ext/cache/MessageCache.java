/*
 * A two-level cache that maps a folder name to a FolderCache and then a uid to a CachedMessage.
 * acquireMessage finds or creates the entry for a mail message, creating the folder entry on first
 * use, and raises its reference count. clearCompleted sweeps every folder for finished messages.
 * Most lookups hold the folders lock only to find the folder or message and then work on that
 * object outside it. The attachment queries return AttachmentInfo copies, not the live PartState.
 */
package com.cn21.android.k9ext.cache;

import com.fsck.k9.mail.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MessageCache
{
    private HashMap<String, FolderCache> folders;

    public MessageCache(String accountName, String dbPath) {
        folders = new HashMap<String, FolderCache>();
    }

    /**
     * This is also called inside synchronized(folders) blocks. Java monitors are reentrant, so the
     * nested lock does not block.
     */
    public CachedMessage getMessage(String folderFullname, String uid) {
        synchronized (folders) {
            FolderCache folder = folders.get(folderFullname);
            if (folder != null) {
                return folder.getMessage(uid);
            } else {
                return null;
            }
        }
    }

    /**
     * The whole find-or-create and the acquire run under one lock, so two callers asking for the
     * same uid share one CachedMessage and both acquisitions are counted.
     */
    public CachedMessage acquireMessage(Message message) {
        String folderFullname = message.getFolder().getName();
        synchronized (folders) {
            CachedMessage sm = getMessage(folderFullname, message.getUid());
            if (sm == null) {
                // Walks the message's parts while the folders lock is held.
                sm = new CachedMessage(message);
                FolderCache folder = folders.get(folderFullname);
                if (folder == null) {
                    folder = new FolderCache(folderFullname);
                    folders.put(folderFullname, folder);
                }

                folder.addMessage(sm);
            }

            sm.acquire();
            return sm;
        }
    }

    public int clearCompleted() {
        synchronized (folders) {
            int removed = 0;
            for (FolderCache folder: folders.values()) {
                removed += folder.removeCompleted();
            }

            return removed;
        }
    }

    public boolean removeMessage(Message message) {
        FolderCache folder;
        synchronized (folders) {
            folder = folders.get(message.getFolder().getName());
        }

        if (folder != null) {
            return folder.removeMessage(message.getUid());
        } else {
            return false;
        }
    }

    /**
     * Returns null when the folder, the message or the part is not found.
     */
    public AttachmentInfo getAttachment(String folderFullname, String messageUid, String storeData) {
        CachedMessage message;
        synchronized (folders) {
            message = getMessage(folderFullname, messageUid);
        }

        if (message != null) {
            PartState part;
            synchronized (message) {
                part = message.getPart(storeData);
            }
            if (part != null) {
                synchronized (part) {
                    return part.toAttachmentInfo();
                }
            }
        }

        return null;
    }

    /**
     * Returns null for an unknown folder, but an empty list when the folder exists and no part has
     * the given status.
     */
    public List<AttachmentInfo> getAttachments(String folderFullname, int status) {
        FolderCache folder;

        synchronized (folders) {
            folder = folders.get(folderFullname);
        }

        if (folder != null) {
            ArrayList<AttachmentInfo> attachments = new ArrayList<AttachmentInfo>();

            synchronized (folder) {
                folder.collectAttachments(status, attachments);
                return attachments;
            }
        } else {
            return null;
        }
    }
}
