// Replacement of the mail engine's address validator under a short name, written from the app's calls.
package com.fsck.k9;

public class c_2 extends AddressValidator {
    public boolean a(CharSequence text) { return isValid(text); }
    public boolean a(String text) { return isValid(text); }
    /** Whether the text is a single bare address. */
    public boolean b(CharSequence text) { return isValidAddress(text); }
}
