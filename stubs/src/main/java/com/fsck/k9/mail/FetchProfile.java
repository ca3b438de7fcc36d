// Replacement of the mail engine's FetchProfile, written from the app's calls: what a fetch should bring.
package com.fsck.k9.mail;

import java.util.ArrayList;

public class FetchProfile extends ArrayList<FetchProfile.Item> {
    public enum Item { FLAGS, ENVELOPE, STRUCTURE, BODY_SANE, BODY }
}
