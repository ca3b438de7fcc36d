// Replacement of the mail engine's identity-field decoder, written from the app's calls.
package com.fsck.k9.helper;

import android.net.Uri;

public class DraftIdentityHelper {
    /** Decodes one URL-encoded field of a stored draft identity. */
    public static String decodeField(String s) { return s == null ? null : Uri.decode(s); }
}
