/*
 * Interface for making a mail store for an account: a remote one from the account alone, or a
 * local one that also needs the Application.
 */
package com.cn21.android.k9ext.factory;

import android.app.Application;

import com.fsck.k9.Account;
import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.mail.Store;
import com.fsck.k9.mail.store.LocalStore;

public interface StoreFactory {
	Store createRemoteStore(Account account) throws MessagingException;

	LocalStore createLocalStore(Account account, Application app)
			throws MessagingException;
}
