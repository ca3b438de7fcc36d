/*
 * Builds the HTTP tunnel socket factory for SMTP and IMAP connections. When the settings' account
 * email ends in @gmail.com, ignoring case, it attaches a proxy credentials provider backed by
 * GmailAuthCache. It returns null when the settings carry no tunnel URI, and configures the
 * factory from the URI only when the scheme is HTTP.
 */
package com.cyrovio.mailapp.mailapi;

import com.cn21.android.k9ext.socket.ConnectionSettings;
import com.cn21.android.k9ext.socket.HttpTunnelSocketFactory;
import com.cn21.android.k9ext.socket.MailSocketConnector;
import com.cn21.android.k9ext.socket.SocketFactory;
import com.fsck.k9.mail.transport.SmtpTransport;
import com.fsck.k9.mail.transport.imap.ImapSettings;

import java.io.IOException;
import java.net.URI;

public class GmailAuthenticatorFactory extends MailSocketConnector {

    @Override
    protected SocketFactory createTunnelFactory(ConnectionSettings connSettings) throws IOException {
        HttpTunnelSocketFactory factory = new HttpTunnelSocketFactory();

        String aaccoount = null;

        if (connSettings instanceof SmtpTransport.SmtpConnectSetting)
            aaccoount = ((SmtpTransport.SmtpConnectSetting) connSettings).getAccount().getEmail();
        else if (connSettings instanceof ImapSettings)
            aaccoount = ((ImapSettings) connSettings).getAccount().getEmail();

        // Other addresses, or settings that are neither SMTP nor IMAP, leave the factory without
        // proxy credentials.
        if (aaccoount != null && aaccoount.toLowerCase().endsWith("@gmail.com")) {
            HttpTunnelSocketFactory.CredentialsProvider2 credProvider = new GmailPasswordAuthenticator(aaccoount);
            factory.setProxyCredentials(credProvider);
        }

        URI uri = connSettings.getTunnelUri();

        if (uri  == null)
            return null;

        String scheme = uri.getScheme();

        // With any other scheme the factory is still returned, just not configured from the URI.
        if (scheme.equalsIgnoreCase("HTTP")) {
            factory.configure(uri);
        }

        return factory;
    }
}
