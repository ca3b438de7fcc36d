// Replacement of the mail engine's Identity, written from the app's calls: a sender name, address and signature.
package com.fsck.k9;

public class Identity implements java.io.Serializable {
    private String name, email, signature, replyTo;
    private boolean signatureUse;
    public String getName() { return name; }
    public void setName(String n) { name = n; }
    public String getEmail() { return email; }
    public void setEmail(String e) { email = e; }
    public String getSignature() { return signature; }

    public void setSignature(String s) { signature = s; }
    public boolean getSignatureUse() { return signatureUse; }
    public void setSignatureUse(boolean u) { signatureUse = u; }
    public String getReplyTo() { return replyTo; }
    public void setReplyTo(String r) { replyTo = r; }
}
