// Replacement of the mail engine's Message, written from the app's calls: a message with its folder, UID and flags.
package com.fsck.k9.mail;

import com.fsck.k9.activity.MessageReference;

import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.Set;

public abstract class Message implements Part {
    public enum RecipientType { TO, CC, BCC }

    protected String mUid;
    protected Folder mFolder;
    protected final Set<Flag> mFlags = EnumSet.noneOf(Flag.class);
    protected Date mInternalDate;

    public String getUid() { return mUid; }
    public void setUid(String uid) { mUid = uid; }
    public Folder getFolder() { return mFolder; }
    public void setFolder(Folder folder) { mFolder = folder; }
    public Date getInternalDate() { return mInternalDate; }
    public void setInternalDate(Date d) { mInternalDate = d; }

    public boolean isSet(Flag flag) { synchronized (mFlags) { return mFlags.contains(flag); } }
    public Set<Flag> getFlags() { synchronized (mFlags) { return Collections.unmodifiableSet(EnumSet.copyOf(mFlags.isEmpty() ? EnumSet.noneOf(Flag.class) : mFlags)); } }
    public void setFlag(Flag flag, boolean set) throws MessagingException { synchronized (mFlags) { if (set) mFlags.add(flag); else mFlags.remove(flag); } }
    public void setFlags(Flag[] flags, boolean set) throws MessagingException { for (Flag f : flags) setFlag(f, set); }

    public abstract String getSubject();
    public abstract void setSubject(String subject) throws MessagingException;
    public abstract Date getSentDate();
    public abstract void setSentDate(Date date) throws MessagingException;
    public abstract Address[] getRecipients(RecipientType type) throws MessagingException;
    public abstract void setRecipients(RecipientType type, Address[] addresses) throws MessagingException;
    public abstract Address[] getFrom();
    public abstract void setFrom(Address from) throws MessagingException;
    public abstract Address[] getReplyTo();
    public abstract void setReplyTo(Address[] replyTo) throws MessagingException;
    public abstract String getMessageId() throws MessagingException;
    public abstract String[] getReferences() throws MessagingException;
    public abstract Set<String> getHeaderNames() throws com.fsck.k9.mail.store.UnavailableStorageException;
    /** Labels of the message (a comma separated list), or null. */
    public abstract String getLabelList();
    /** Identifier of the signet attached to the message, or null. */
    public abstract String getSignetId();
    /** Label shown beside the subject, or null. */
    public abstract String getXSubjectLabel();

    /** Reference naming this message by account, folder and UID. */
    public MessageReference makeMessageReference() {
        MessageReference r = new MessageReference();
        if (mFolder != null) {
            r.folderName = mFolder.getName();
            if (mFolder.getAccount() != null) r.accountUuid = mFolder.getAccount().getUuid();
        }
        r.uid = mUid;
        r.a = r.accountUuid; r.b = r.folderName; r.c = r.uid;
        return r;
    }

    /**
     * Equality here checks only the UID and the folder name, while the engine's Message also
     * requires the folders' accounts to match, so messages of two accounts with the same folder
     * and UID count as equal here.
     */
    @Override public boolean equals(Object o) {
        if (!(o instanceof Message)) return false;
        Message m = (Message) o;
        return mUid != null && mUid.equals(m.mUid) && (mFolder == null ? m.mFolder == null : m.mFolder != null && mFolder.getName().equals(m.mFolder.getName()));
    }
    @Override public int hashCode() { return mUid == null ? 0 : mUid.hashCode(); }
}
