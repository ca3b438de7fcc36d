// Replacement of the mail engine's address pattern holder under a short name, written from the app's calls.
package com.fsck.k9.helper;

import java.util.regex.Pattern;

public class k {
    /** One email address. */
    public static final Pattern d = Pattern.compile("[a-zA-Z0-9+._%\\-]{1,256}@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
}
