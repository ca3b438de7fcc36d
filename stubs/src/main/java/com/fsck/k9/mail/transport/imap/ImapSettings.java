// Replacement of the mail engine's ImapSettings, written from the app's calls: the settings of one IMAP connection.
package com.fsck.k9.mail.transport.imap;

import com.cn21.android.k9ext.socket.ConnectionSettings;
import com.fsck.k9.Account;
import com.fsck.k9.mail.store.RemoteStore;
import com.fsck.k9.mail.store.ServerUri;

import java.net.URI;

public class ImapSettings implements ConnectionSettings {
    private final Account account; private final ServerUri server;
    public ImapSettings(Account account, ServerUri server) { this.account = account; this.server = server; }
    public URI getTunnelUri() { return ServerUri.tunnelUri(account, "storeTunnelUri"); }
    public String getHost() { return server.host; }
    public int getPort() { return server.port; }
    public int getConnectTimeout() { return RemoteStore.TIMEOUT; }
    /** None: JavaMail adds TLS itself. */ public String getSecketType() { return ""; }
    public Account getAccount() { return account; }
}
