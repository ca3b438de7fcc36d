// Replacement of the mail engine's SmtpTransport, written from the app's calls: sends through SMTP with javax.mail.
package com.fsck.k9.mail.transport;

import com.cn21.android.k9ext.cache.DownloadProgress;
import com.cn21.android.k9ext.socket.ConnectionSettings;
import com.fsck.k9.Account;
import com.fsck.k9.mail.Address;
import com.fsck.k9.mail.AuthenticationFailedException;
import com.fsck.k9.mail.Message;
import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.mail.Transport;
import com.fsck.k9.mail.internet.MimeConvert;
import com.fsck.k9.mail.internet.MimeMessage;
import com.fsck.k9.mail.store.RemoteStore;
import com.fsck.k9.mail.store.ServerUri;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Session;
import javax.mail.internet.InternetAddress;

public class SmtpTransport extends Transport {
    /** The settings of one SMTP connection. */
    public static class SmtpConnectSetting implements ConnectionSettings {
        private final Account account; private final ServerUri server;
        public SmtpConnectSetting(Account account, ServerUri server) { this.account = account; this.server = server; }
        public URI getTunnelUri() { return ServerUri.tunnelUri(account, "transportTunnelUri"); }
        public String getHost() { return server.host; }
        public int getPort() { return server.port; }
        public int getConnectTimeout() { return RemoteStore.TIMEOUT; }
        /** None: JavaMail adds TLS itself. */ public String getSecketType() { return ""; }
        public Account getAccount() { return account; }
    }

    private final Account account;
    private final ServerUri server;
    private javax.mail.Transport transport;

    public SmtpTransport(Account account, String uri) throws MessagingException {
        this.account = account;
        server = new ServerUri(uri);
    }

    public SmtpConnectSetting getConnectSetting() { return new SmtpConnectSetting(account, server); }

    public synchronized void open() throws MessagingException {
        try {
            if (transport != null && transport.isConnected()) return;
            transport = Session.getInstance(server.properties(RemoteStore.TIMEOUT, "send", getConnectSetting())).getTransport(server.protocol());
            transport.connect(server.host, server.port, server.user, server.password);
        } catch (javax.mail.AuthenticationFailedException e) {
            transport = null;
            throw new AuthenticationFailedException(e.getMessage() == null ? "Authentication failed" : e.getMessage(), e);
        } catch (javax.mail.MessagingException e) {
            transport = null;
            throw new MessagingException("Unable to connect to " + server.host + ": " + e.getMessage(), e);
        }
    }

    public synchronized void close() {
        try { if (transport != null) transport.close(); } catch (javax.mail.MessagingException ignored) { }
        transport = null;
    }

    public synchronized void sendMessage(Message message, DownloadProgress progress) throws MessagingException {
        List<InternetAddress> rcpt = new ArrayList<InternetAddress>();
        for (Message.RecipientType t : Message.RecipientType.values()) {
            for (Address a : message.getRecipients(t)) {
                try { rcpt.add(new InternetAddress(a.getAddress(), true)); } catch (javax.mail.internet.AddressException e) { throw new MessagingException("Bad recipient " + a.getAddress(), e); }
            }
        }
        if (rcpt.isEmpty()) throw new MessagingException("Message has no recipients", true);
        MimeMessage mm = (MimeMessage) message;
        String[] bcc = mm.getHeader("BCC");
        mm.removeHeader("BCC");
        try {
            // Written out first, so a part that cannot be read fails before the SMTP transaction starts.
            java.io.ByteArrayOutputStream raw = new java.io.ByteArrayOutputStream();
            try { MimeConvert.toJavax(mm).writeTo(raw); }
            catch (java.io.IOException | RuntimeException e) { throw new MessagingException("Unable to read message: " + e.getMessage(), true); }
            javax.mail.internet.MimeMessage jm = new javax.mail.internet.MimeMessage(MimeConvert.SESSION, new java.io.ByteArrayInputStream(raw.toByteArray()));
            open();
            if (progress != null) progress.setTotal(Math.max(1, jm.getSize()));
            transport.sendMessage(jm, rcpt.toArray(new InternetAddress[0]));
            if (progress != null) progress.addDownloaded(Math.max(1, jm.getSize()));
        } catch (javax.mail.SendFailedException e) {
            throw new MessagingException("Sending failed: " + e.getMessage(), true);
        } catch (javax.mail.MessagingException e) {
            close();
            throw new MessagingException("Sending failed: " + e.getMessage(), e);
        } finally {
            if (bcc != null) for (String b : bcc) mm.addHeader("BCC", b);
        }
    }
}
