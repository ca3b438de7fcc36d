// Replacement of the mail engine's Folder, written from the app's calls: a mailbox of a store.
package com.fsck.k9.mail;

import com.fsck.k9.Account;

public abstract class Folder {
    public enum OpenMode { READ_WRITE, READ_ONLY }
    public enum FolderType { HOLDS_FOLDERS, HOLDS_MESSAGES }

    protected final Account mAccount;
    protected Folder(Account account) { mAccount = account; }

    public Account getAccount() { return mAccount; }
    public abstract String getName();
    public abstract void open(OpenMode mode) throws MessagingException;
    public abstract void close();
    public abstract boolean isOpen();
    public abstract boolean exists() throws MessagingException;
    public abstract boolean create(FolderType type) throws MessagingException;
    public abstract void delete(boolean recurse) throws MessagingException;
    public abstract int getMessageCount() throws MessagingException;
    public abstract Message getMessage(String uid) throws MessagingException;
    public abstract void appendMessages(Message[] messages) throws MessagingException;
    public abstract void setFlags(Message[] messages, Flag[] flags, boolean value) throws MessagingException;

    @Override public String toString() { return getName(); }
}
