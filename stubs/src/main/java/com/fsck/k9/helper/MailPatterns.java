// Replacement of the mail engine's MailPatterns, written from the app's calls.
package com.fsck.k9.helper;

import java.util.regex.Pattern;

public class MailPatterns {
    public static final Pattern MAIL_ADDRESS = k.d;
}
