// Replacement of the mail engine's Multipart, written from the app's calls: an ordered list of body parts.
package com.fsck.k9.mail;

import java.util.ArrayList;
import java.util.List;

public abstract class Multipart implements Body {
    protected final List<BodyPart> parts = new ArrayList<BodyPart>();
    private Part parent;
    public void addBodyPart(BodyPart part) { parts.add(part); part.setParent(this); }
    public BodyPart getBodyPart(int index) { return parts.get(index); }
    public int getCount() { return parts.size(); }
    public List<BodyPart> getBodyParts() { return parts; }
    public abstract String getContentType();
    public Part getParent() { return parent; }
    public void setParent(Part parent) { this.parent = parent; }
}
