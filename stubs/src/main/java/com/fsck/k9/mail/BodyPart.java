// Replacement of the mail engine's BodyPart, written from the app's calls: a part inside a multipart.
package com.fsck.k9.mail;

public abstract class BodyPart implements Part {
    private Multipart parent;
    public Multipart getParent() { return parent; }
    public void setParent(Multipart parent) { this.parent = parent; }
    public abstract void setHeader(String name, String value);
}
