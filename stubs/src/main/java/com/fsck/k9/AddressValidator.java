// Replacement of the mail engine's AddressValidator, written from the app's calls: checks email addresses.
package com.fsck.k9;

import java.util.regex.Pattern;

public class AddressValidator implements android.widget.AutoCompleteTextView.Validator {
    static final Pattern ADDRESS = Pattern.compile("[A-Za-z0-9!#$%&'*+/=?^_`{|}~.-]+@[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?(?:\\.[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?)+");
    /** Whether the text is one plain address or a list of addresses (with optional names). */
    public boolean isValid(CharSequence text) {
        if (text == null) return false;
        com.fsck.k9.mail.Address[] as = com.fsck.k9.mail.Address.parse(text.toString());
        if (as.length == 0) return false;
        for (com.fsck.k9.mail.Address a : as) if (!isValidAddress(a.getAddress())) return false;
        return true;
    }
    /** Keeps only the parts of the text that parse as addresses. */
    public CharSequence fixText(CharSequence invalidText) {
        StringBuilder sb = new StringBuilder();
        for (com.fsck.k9.mail.Address a : com.fsck.k9.mail.Address.parseUnencoded(invalidText == null ? "" : invalidText.toString())) {
            if (!isValidAddress(a.getAddress())) continue;
            if (sb.length() > 0) sb.append(", ");
            sb.append(a.toString());
        }
        return sb.toString();
    }
    public boolean isValidAddress(CharSequence address) { return address != null && ADDRESS.matcher(address.toString().trim()).matches(); }
}
