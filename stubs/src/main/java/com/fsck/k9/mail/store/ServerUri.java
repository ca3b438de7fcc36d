// Replacement of the mail engine's server settings, written for the app's store and transport URIs ("imap+ssl://PLAIN:user:pass@host:993/", "pop3://user:pass@host:110", "smtp+tls://user:pass:AUTOMATIC@host:587").
package com.fsck.k9.mail.store;

import com.fsck.k9.mail.MessagingException;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public final class ServerUri {
    public final String scheme, host, user, password, authType;
    public final int port;
    /** "ssl", "tls" or "" */
    public final String security;
    /** Certificates are checked (scheme ends with '+'). */
    public final boolean strict;

    public ServerUri(String uri) throws MessagingException {
        URI u;
        try { u = new URI(uri); } catch (URISyntaxException e) { throw new MessagingException("Bad server URI", e); }
        String s = u.getScheme() == null ? "" : u.getScheme().toLowerCase();
        strict = s.endsWith("+");
        if (strict) s = s.substring(0, s.length() - 1);
        String[] sp = s.split("\\+");
        scheme = sp[0];
        security = sp.length > 1 ? sp[1] : "";
        host = u.getHost();
        String[] ui = u.getUserInfo() == null ? new String[0] : u.getUserInfo().split(":");
        String usr = null, pw = null, auth = "PLAIN";
        if (scheme.equals("imap") && ui.length >= 3) { auth = dec(ui[0]); usr = dec(ui[1]); pw = dec(ui[2]); }
        else if (scheme.equals("smtp") && ui.length >= 3) { usr = dec(ui[0]); pw = dec(ui[1]); auth = dec(ui[2]); }
        else { if (ui.length > 0) usr = dec(ui[0]); if (ui.length > 1) pw = dec(ui[1]); }
        user = usr; password = pw; authType = auth.toUpperCase();
        int p = u.getPort();
        if (p < 0) p = scheme.equals("imap") ? (security.equals("ssl") ? 993 : 143) : scheme.equals("pop3") ? (security.equals("ssl") ? 995 : 110) : (security.equals("ssl") ? 465 : 25);
        port = p;
    }

    /** The account's tunnel (HTTP proxy) URI that the app keeps under the extra setting key ("storeTunnelUri" /
     *  "transportTunnelUri"), null when it has none. */
    public static java.net.URI tunnelUri(com.fsck.k9.Account account, String key) {
        String uri = account == null ? null : com.fsck.k9.Preferences.getPreferences(com.fsck.k9.K9.app).getPreferences().getString(account.getUuid() + "_extra." + key, null);
        return uri == null || uri.isEmpty() ? null : java.net.URI.create(uri);
    }

    private static String dec(String s) { try { return URLDecoder.decode(s, "UTF-8"); } catch (Exception e) { return s; } }

    /** javax.mail protocol name. */
    public String protocol() { return security.equals("ssl") ? scheme + "s" : scheme; }

    /** Session properties whose sockets are made by the app's socket factory as type ("store" / "send"); TLS stays JavaMail's. */
    public Properties properties(int timeoutMs, String type, com.cn21.android.k9ext.socket.ConnectionSettings cs) throws MessagingException {
        Properties p = properties(timeoutMs);
        AppSocketFactory sockets = new AppSocketFactory(type, cs);
        p.put("mail." + protocol() + ".socketFactory", sockets);
        // An SSL protocol takes its sockets from ssl.socketFactory: the app's, over which JavaMail then layers TLS
        // (the platform's trust, or any certificate when not strict).
        if (security.equals("ssl")) {
            p.put("mail." + protocol() + ".ssl.socketFactory", sockets);
            if (!strict) p.put("mail." + protocol() + ".ssl.trust", "*");
        }
        return p;
    }

    /** Session properties for this server. */
    public Properties properties(int timeoutMs) throws MessagingException {
        Properties p = new Properties();
        String pr = "mail." + protocol() + ".";
        p.put(pr + "host", host);
        p.put(pr + "port", String.valueOf(port));
        p.put(pr + "connectiontimeout", String.valueOf(timeoutMs));
        p.put(pr + "timeout", String.valueOf(timeoutMs));
        if (security.equals("tls")) { p.put(pr + "starttls.enable", "true"); p.put(pr + "starttls.required", "true"); }
        if (security.equals("ssl") || security.equals("tls")) {
            try {
                SSLContext ctx = SSLContext.getInstance("TLS");
                ctx.init(null, new TrustManager[] {TrustManagerFactory.get(host, strict)}, null);
                p.put(pr + "ssl.socketFactory", ctx.getSocketFactory());
                if (!strict) p.put(pr + "ssl.checkserveridentity", "false");
            } catch (GeneralSecurityException e) { throw new MessagingException("TLS unavailable", e); }
        }
        if (authType.equals("XOAUTH2")) { p.put(pr + "auth.mechanisms", "XOAUTH2"); p.put(pr + "sasl.enable", "true"); p.put(pr + "sasl.mechanisms", "XOAUTH2"); }
        if (scheme.equals("smtp")) p.put(pr + "auth", String.valueOf(user != null));
        if (scheme.equals("pop3")) p.put(pr + "rsetbeforequit", "true");
        // Downloading a message (a sync) must not mark it read on the server: IMAP fetches with BODY.PEEK.
        if (scheme.startsWith("imap")) p.put(pr + "peek", "true");
        return p;
    }
}
