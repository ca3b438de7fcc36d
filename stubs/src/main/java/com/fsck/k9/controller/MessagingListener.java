// Replacement of the mail engine's MessagingListener, written from the app's calls: the controller's callbacks; each does nothing unless a subclass overrides it (a new message is also reported as added or updated).
package com.fsck.k9.controller;

import android.content.Context;

import com.cn21.android.k9ext.cache.AttachmentInfo;
import com.cn21.android.k9ext.cache.FetchAttachInfo;
import com.cn21.android.k9ext.fetch.FetchInfo;
import com.cn21.android.k9ext.fetch.FetchProgressInfo;
import com.fsck.k9.Account;
import com.fsck.k9.AccountStats;
import com.fsck.k9.mail.AuthenticationFailedException;
import com.fsck.k9.mail.Folder;
import com.fsck.k9.mail.Message;
import com.fsck.k9.mail.Part;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class MessagingListener {
    // folders
    public void listFoldersStarted(Account account) { }
    public void listFolders(Account account, Folder[] folders) { }
    public void listFoldersFinished(Account account) { }
    public void listFoldersFailed(Account account, String message) { }

    // local lists and searches
    public void listLocalMessagesStarted(Account account, String folder) { }
    public void listLocalMessagesAddMessages(Account account, String folder, List<Message> messages) { }
    public void listLocalMessagesFinished(Account account, String folder) { }
    public void listLocalMessagesFailed(Account account, String folder, String message) { }
    public void searchStats(AccountStats stats) { }
    /** Messages a search found (searchMessages), apart from folder listings. */
    public void listLocalMessagesAddMessagesBySearch(Account account, String folder, List<Message> messages) { }
    /** A server search ended; numNewMessages were found there that were not stored yet. */
    public void synchronizeMailboxFinishedBySearch(Account account, String folder, int totalMessagesInMailbox, int numNewMessages) { }
    public void synchronizeMailboxFailedBySearch(Account account, String folder, String message, Exception e) { }

    // synchronisation
    public void synchronizeMailboxStarted(Account account, String folder) { }
    /** The engine's report of a stored message reaches listeners as an added or updated one. */
    public void synchronizeMailboxNewMessage(Account account, String folder, Message message) {
        synchronizeMailboxAddOrUpdateMessage(account, folder, message);
    }
    /** A message a synchronisation stored, new or changed; list listeners show or refresh its row. */
    public void synchronizeMailboxAddOrUpdateMessage(Account account, String folder, Message message) { }
    public void synchronizeMailboxRemovedMessage(Account account, String folder, Message message) { }
    public void synchronizeMailboxFinished(Account account, String folder, int totalMessagesInMailbox, int numNewMessages) { }
    public void synchronizeMailboxFailed(Account account, String folder, String message, Exception e) { }
    public void folderStatusChanged(Account account, String folder, int unreadCount) { }
    public void messageDeleted(Account account, String folder, Message message) { }
    public void messageUidChanged(Account account, String folder, String oldUid, String newUid) { }

    // viewing
    public void loadMessageForViewStarted(Account account, String folder, String uid) { }
    public void loadMessageForViewHeadersAvailable(Account account, String folder, String uid, Message message) { }
    public void loadMessageForViewBodyAvailable(Account account, String folder, String uid, Message message) { }
    public void loadMessageForViewFinished(Account account, String folder, String uid, Message message) { }
    public void loadMessageForViewFailed(Account account, String folder, String uid, Throwable t) { }

    // attachments
    public void loadAttachmentStarted(Account account, Message message, Part part, Object tag, boolean requiresDownload) { }
    public void loadAttachmentFinished(Account account, Message message, Part part, Object tag) { }
    public void loadAttachmentFailed(Account account, Message message, Part part, Object tag, String reason) { }
    public void onPartFetchStart(Message message, Part part, AttachmentInfo info) { }
    public void onPartFetchStart(Message message, Part part, com.cn21.android.k9ext.fetch.AttachmentInfo info) { }
    public void onPartFetchStart(Message message, Part part, FetchInfo info) { }
    public void onPartFetchStart(Message message, Part part, FetchAttachInfo info) { }
    public void onPartFetchStart(Message message, Part part, FetchProgressInfo info) { }
    public void onPartFetchStopped(Message message, Part part, AttachmentInfo info, Throwable error) { }
    public void onPartFetchStopped(Message message, Part part, com.cn21.android.k9ext.fetch.AttachmentInfo info, Throwable error) { }
    public void onPartFetchStopped(Message message, Part part, FetchInfo info, Throwable error) { }
    public void onPartFetchStopped(Message message, Part part, FetchAttachInfo info, Throwable error) { }
    public void onPartFetchStopped(Message message, Part part, FetchProgressInfo info, Throwable error) { }

    // sending
    public void sendPendingMessagesStarted(Account account) { }
    public void sendPendingMessagesCompleted(Account account) { }
    public void sendPendingMessagesFailed(Account account) { }
    public void sendMessageSucc(Account account) { }
    public void notifySendFailed(Account account, Exception e, String subject) { }
    public void notifyWhileSending(Account account, int count) { }
    public void notifyWhileSendingAdd(Account account) { }
    public void notifyWhileSendingDone(Account account) { }

    // notifications
    public void notifyAccount(Context context, Account account, Message message, int unread, AtomicInteger newCount) { }
    public void notifyAccountCancel(Context context, Account account) { }
    public void notifyFetchingMail(Account account, Folder folder) { }
    public void notifyFetchingMailCancel(Account account) { }
    public void notifyPassWordErrorException(String accountUuid, AuthenticationFailedException e) { }
}
