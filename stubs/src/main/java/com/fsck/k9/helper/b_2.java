// Replacement of the mail engine's picked-contact type under a short name, written from the app's calls.
package com.fsck.k9.helper;

import java.util.List;

public class b_2 extends ContactItem {
    public b_2(String displayName, List<String> emailAddresses) { super(displayName, emailAddresses); }
}
