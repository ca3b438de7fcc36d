/*
 * Tracks the attachment downloads of one message. The constructor walks the message's MIME tree
 * and records a PartState for each local attachment part that has a file name and a store-data
 * header. acquire raises a reference count and release lowers it, and isComplete reports true only
 * once that count is zero or less and every part has finished. cancelParts sets status 3 on every
 * part, which CancellableInputStream checks before each read. Where both locks are taken, the
 * parts list is locked before the individual PartState.
 */
package com.cn21.android.k9ext.cache;

import app.task.Logger;

import com.fsck.k9.mail.Message;
import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.mail.Multipart;
import com.fsck.k9.mail.Part;
import com.fsck.k9.mail.internet.MimeUtility;
import com.fsck.k9.mail.store.LocalStore;

import java.util.ArrayList;
import java.util.List;

public class CachedMessage
{
    private String uid;

    /**
     * acquire raises this and release lowers it. While it is positive, isComplete returns false,
     * so FolderCache.removeCompleted keeps the message.
     */
    private long refCount;

    private ArrayList<PartState> parts;

    public CachedMessage(Message message) {
        parts = new ArrayList<PartState>();
        uid = message.getUid();
        collectParts(message);
    }

    /**
     * Recurses into every body part of a multipart. A leaf is recorded only when it is a
     * LocalAttachmentBodyPart, and any other leaf is ignored.
     */
    private void collectParts(Part part) {
        if (part.getBody() instanceof Multipart) {
            Multipart mp = (Multipart) part.getBody();
            for (int i = 0; i < mp.getCount(); i++) {
                collectParts(mp.getBodyPart(i));
            }
        } else if (part instanceof LocalStore.LocalAttachmentBodyPart) {
            LocalStore.LocalAttachmentBodyPart body = (LocalStore.LocalAttachmentBodyPart) part;
            try {
                String contentDisposition = MimeUtility.unfoldAndDecode(body.getDisposition());
                String contentType = MimeUtility.unfoldAndDecode(body.getContentType());
                // The name parameter of Content-Type wins, and filename from Content-Disposition
                // is the fallback. A part with neither is not tracked.
                String name = MimeUtility.getHeaderParameter(contentType, "name");
                if (name == null) {
                    name = MimeUtility.getHeaderParameter(contentDisposition, "filename");
                }

                if (name == null) {
                    return;
                }
                
                MimeUtility.getMimeTypeForViewing(body.getMimeType(), name);
                String[] contentIDs = null;
                try {
                	contentIDs = body.getHeader("X-Android-Attachment-StoreData");
				} catch (MessagingException e) {
					e.printStackTrace();
				}
                if (contentIDs == null) {
                	 return;
                }
                // Only the first store-data value is kept, and it becomes the key that getPart
                // matches on.
                String storeData = contentIDs[0];

                PartState ps = new PartState(this, storeData, body);
                parts.add(ps);
            } catch (Exception e) {
				e.printStackTrace();
			}
        }
    }

    public void cancelParts() {
        synchronized (parts) {
            for (PartState ps : parts) {
                synchronized (ps) {
                    // status 3: cancelled
                    ps.setStatus(3);
                }
            }
        }
    }

    public String getUid() {
        return uid;
    }

    public synchronized long acquire() {
        refCount++;
        Logger.debug("", "Message sync ref count after inc:" + refCount);
        return refCount;
    }

    public boolean isComplete() {
        synchronized (parts) {
            // Example: with refCount 0, a part whose status went 0, then 1, then back to 0 (which
            // set lastUpdate), and whose state is 4, gives true. A part whose status never changed
            // still has lastUpdate 0 and gives false. A message with no parts and refCount 0 gives
            // true.
            if (refCount > 0) {
                return false;
            }

            for (PartState ps : parts) {
                synchronized (ps) {
                    if (ps.getLastUpdate() == 0) {
                        return false;
                    }

                    int state = ps.getState();
                    int status = ps.getStatus();

                    if (3 == state) {
                        return false;
                    }

                    // only parts whose status is back to 0 count as finished
                    if (status == 0) {
                        continue;
                    }

                    return false;
                }
            }

            return true;
        }
    }

    public PartState getPart(String storeData) {
        synchronized (parts) {
            for (PartState ps : parts) {
                if (ps.getStoreData().equals(storeData)) {
                    return ps;
                }
            }
        }

        return null;
    }

    /**
     * Appends a snapshot of each part whose status equals the argument to out, and returns how
     * many were added.
     */
    public int collectAttachments(int status, List<AttachmentInfo> out) {
        int collected = 0;

        synchronized (parts) {
            for (PartState ps : parts) {
                if (ps.getStatus() == status) {
                    out.add(ps.toAttachmentInfo());
                    collected++;
                }
            }
        }

        return collected;
    }

    public synchronized long release() {
        refCount--;
        Logger.debug("", "Message sync ref count after dec:" + refCount);
        return refCount;
    }
}
