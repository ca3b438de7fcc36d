package com.cn21.android.k9ext;

import com.fsck.k9.Account;
import com.fsck.k9.mail.Message;
import com.fsck.k9.mail.MessagingException;

import java.io.IOException;
import java.util.concurrent.CancellationException;

/**
 * Loads one local message with its body for background tasks, which stop once their thread is
 * interrupted.
 */
public final class MessageLoader {
	private static final MessageLoader instance = new MessageLoader();

	public static MessageLoader getInstance() {
		return instance;
	}

	/** Throws CancellationException when the calling thread has been interrupted. */
	public static void checkCancelled() {
		if (Thread.currentThread().isInterrupted())
			throw new CancellationException();
	}

	public static Message loadMessage(Account account, String folderName, String uid) throws MessagingException, IOException {
		checkCancelled();
		return MailMessageFetcher.create().fetchMessage(account, folderName, uid);
	}
}
