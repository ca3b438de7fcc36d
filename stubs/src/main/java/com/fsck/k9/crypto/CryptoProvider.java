// Replacement of the mail engine's CryptoProvider, written from the app's calls. No OpenPGP app can be reached from this engine, so the provider reports itself unavailable and every key or encrypt request is refused.
package com.fsck.k9.crypto;

import android.app.Activity;
import android.content.Context;

public class CryptoProvider {
    private final String name;
    protected CryptoProvider(String name) { this.name = name; }
    public static CryptoProvider createInstance(String name) { return new CryptoProvider(name == null ? "" : name); }
    public String getName() { return name; }

    public boolean isAvailable(Context context) { return false; }
    /** Starts choosing the signing key; false when it cannot start. */
    public boolean selectSecretKey(Activity activity, PgpData pgpData) { return false; }
    /** Starts choosing the encryption keys; false when it cannot start. */
    public boolean selectEncryptionKeys(Activity activity, String emails, PgpData pgpData) { return false; }
    /** Starts encrypting the text; false when it cannot start. */
    public boolean encrypt(Activity activity, String data, PgpData pgpData) { return false; }
    /** Ids of the secret keys for the address (none known here). */
    public long[] getSecretKeyIdsFromEmail(Context context, String email) { return new long[0]; }
    /** User id of a key, or null when the key is unknown. */
    public String getUserId(Context context, long keyId) { return null; }
}
