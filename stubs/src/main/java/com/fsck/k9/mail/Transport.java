// Replacement of the mail engine's Transport, written from the app's calls: sends messages (SMTP through javax.mail).
package com.fsck.k9.mail;

import com.cn21.android.k9ext.cache.DownloadProgress;
import com.fsck.k9.Account;
import com.fsck.k9.mail.transport.SmtpTransport;

public abstract class Transport {
    protected Transport() { }

    public static Transport getInstance(Account account) throws MessagingException {
        String uri = account.getTransportUri();
        if (uri == null || !uri.toLowerCase().startsWith("smtp")) throw new MessagingException("Unsupported transport: " + uri);
        return new SmtpTransport(account, uri);
    }

    public abstract void open() throws MessagingException;
    public abstract void close();
    /** Sends the message; the progress, when given, counts the bytes sent. */
    public abstract void sendMessage(Message message, DownloadProgress progress) throws MessagingException;
    public void sendMessage(Message message) throws MessagingException { sendMessage(message, null); }
}
