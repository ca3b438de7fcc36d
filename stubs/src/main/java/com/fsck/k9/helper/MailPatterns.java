// Replacement of the mail engine's MailPatterns, written from the app's calls.
package com.fsck.k9.helper;

import java.util.regex.Pattern;

public class MailPatterns {
    public static final Pattern MAIL_ADDRESS = Pattern.compile("[a-zA-Z0-9+._%\\-]{1,256}@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
}
