// Replacement of the mail engine's ContactChoice, written from the app's calls: a contact and the addresses chosen for it.
package com.fsck.k9.helper;

import java.io.Serializable;
import java.util.ArrayList;

public class ContactChoice implements Serializable {
    public String name;
    public String displayName;
    public ArrayList<String> emails;
    public ContactChoice(String name, ArrayList<String> emails) {
        this.name = name;
        this.displayName = name;
        this.emails = emails == null ? new ArrayList<String>() : emails;
    }
}
