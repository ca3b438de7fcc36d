// Replacement of the mail engine's AddressUtils, written from the app's calls.
package com.fsck.k9.helper;

import com.fsck.k9.mail.Address;

public class AddressUtils {
    public static boolean contains(Address[] list, Address a) {
        if (list == null || a == null) return false;
        for (Address x : list) if (x.equals(a)) return true;
        return false;
    }
}
