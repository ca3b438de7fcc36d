/*
 * Interface that builds the outgoing-mail Transport for an account and may throw
 * MessagingException.
 */
package com.cn21.android.k9ext.factory;

import com.fsck.k9.Account;
import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.mail.Transport;

public interface TransportFactory {
	Transport createTransport(Account account) throws MessagingException;
}
