// Replacement of the mail engine's ContactItem, written from the app's calls: a contact's name and addresses as the pickers pass them.
package com.fsck.k9.helper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ContactItem implements Serializable {
    public String displayName;
    public ArrayList<String> emailAddresses = new ArrayList<String>();
    public ContactItem() { }
    public ContactItem(String displayName, List<String> emailAddresses) {
        this.displayName = displayName;
        if (emailAddresses != null) this.emailAddresses.addAll(emailAddresses);
    }
}
