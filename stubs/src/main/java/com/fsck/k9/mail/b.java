// Replacement of the mail engine's body-part base under a short name, written from the app's calls.
package com.fsck.k9.mail;

public abstract class b implements Part {
    public abstract void setHeader(String name, String value);
}
