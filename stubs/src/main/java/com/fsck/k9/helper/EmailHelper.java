// Replacement of the mail engine's EmailHelper, written from the app's calls: small text and address checks.
package com.fsck.k9.helper;

import com.fsck.k9.AddressValidator;

public class EmailHelper {
    public static boolean isNullOrEmpty(String s) { return s == null || s.length() == 0; }
    public static boolean isEmpty(String s) { return s == null || s.trim().length() == 0; }
    public static boolean hasText(String s) { return !isEmpty(s); }
    public static boolean isValidAddress(String s) { return new AddressValidator().isValidAddress(s); }
    /** A display name may not hold the characters that delimit addresses. */
    public static boolean isValidName(String s) { return s != null && s.trim().length() > 0 && !s.matches(".*[<>\"@,;].*"); }
}
