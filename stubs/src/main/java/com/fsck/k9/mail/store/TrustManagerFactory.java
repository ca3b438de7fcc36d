// Replacement of the mail engine's TrustManagerFactory, written from the app's calls: the trust manager for a mail server connection.
package com.fsck.k9.mail.store;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public final class TrustManagerFactory {
    private TrustManagerFactory() { }

    /** The platform's trust manager when secure, otherwise one that accepts the server's chain as given. */
    public static X509TrustManager get(String host, boolean secure) {
        if (secure) {
            try {
                javax.net.ssl.TrustManagerFactory f = javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
                f.init((KeyStore) null);
                for (TrustManager tm : f.getTrustManagers()) if (tm instanceof X509TrustManager) return (X509TrustManager) tm;
            } catch (Exception e) {
                throw new IllegalStateException("No trust manager", e);
            }
        }
        return new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException { }
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                if (chain == null || chain.length == 0) throw new CertificateException("No server certificate");
            }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
    }
}
