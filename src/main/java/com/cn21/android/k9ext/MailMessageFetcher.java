package com.cn21.android.k9ext;

import com.fsck.k9.Account;
import com.fsck.k9.mail.Folder;
import com.fsck.k9.mail.Message;
import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.mail.store.LocalStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;

/**
 * Loads messages of an account's local store with their bodies. A fetcher can be cancelled from
 * another thread; its next step then throws CancellationException.
 */
public class MailMessageFetcher {
	private volatile boolean cancelled;

	public static MailMessageFetcher create() {
		return new MailMessageFetcher();
	}

	/** Cancels a fetcher that is no longer needed; null is ignored. */
	public static void discard(MailMessageFetcher fetcher) {
		if (fetcher != null)
			fetcher.cancel();
	}

	public void cancel() {
		cancelled = true;
	}

	private void checkCancelled() {
		if (cancelled)
			throw new CancellationException();
	}

	/** The local message with envelope and body loaded, or null if the folder has no such uid. */
	public Message fetchMessage(Account account, String folderName, String uid) throws MessagingException, IOException {
		checkCancelled();
		LocalStore.LocalFolder folder = account.getLocalStore().getFolder(folderName);
		try {
			folder.open(Folder.OpenMode.READ_WRITE);
			LocalStore.LocalMessage message = folder.getMessage(uid);
			if (message == null)
				return null;
			checkCancelled();
			message.loadBody();
			return message;
		} finally {
			folder.close();
		}
	}

	/** All local messages of the folder (headers only). */
	public List<Message> collectFolderMessages(Account account, String folderName) throws MessagingException {
		checkCancelled();
		LocalStore.LocalFolder folder = account.getLocalStore().getFolder(folderName);
		try {
			folder.open(Folder.OpenMode.READ_WRITE);
			return new ArrayList<Message>(folder.getMessages());
		} finally {
			folder.close();
		}
	}

	/**
	 * The message with this uid from the first folder that has it, leaving out trash, spam, sent,
	 * drafts and the app's virtual ("%X-") folders; null if none has it.
	 */
	public Message findNonSpecialMessage(Account account, String uid) throws MessagingException, IOException {
		List<String> special = Arrays.asList(account.getTrashFolderName(), account.getSentFolderName(), account.getDraftsFolderName(), account.getSpamFolderName());
		for (Folder folder : account.getLocalStore().getPersonalNamespaces(false)) {
			String name = folder.getName();
			if (special.contains(name) || name.startsWith("%X-"))
				continue;
			Message message = fetchMessage(account, name, uid);
			if (message != null)
				return message;
		}
		return null;
	}
}
