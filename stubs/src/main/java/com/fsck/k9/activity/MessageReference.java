// Replacement of the mail engine's MessageReference, written from the app's calls: names one message by account, folder and UID.
package com.fsck.k9.activity;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import com.fsck.k9.mail.Flag;

import java.util.StringTokenizer;

public class MessageReference implements Parcelable {
    public String accountUuid;
    public String folderName;
    public String uid;
    public String messageUid;
    public Flag flag;
    /** Short names written by part of the app: account UUID, folder and UID. */
    public String a, b, c;
    /** The thread the message belongs to. */
    public String threadId;

    public MessageReference() { }

    /** Rebuilds a reference from toIdentityString(). */
    public MessageReference(String identity) throws com.fsck.k9.mail.MessagingException {
        if (identity == null || !identity.startsWith("!")) throw new com.fsck.k9.mail.MessagingException("Invalid message reference: " + identity);
        StringTokenizer t = new StringTokenizer(identity.substring(1), ":", false);
        // Fewer than three fields leave account, folder and UID null in this stub, where K-9
        // throws a MessagingException.
        if (t.countTokens() >= 3) {
            accountUuid = dec(t.nextToken());
            folderName = dec(t.nextToken());
            uid = dec(t.nextToken());
            // An unknown flag name gives a null flag in this stub, unlike K-9, which throws a
            // MessagingException.
            if (t.hasMoreTokens()) { try { flag = Flag.valueOf(t.nextToken()); } catch (IllegalArgumentException e) { flag = null; } }
        }
    }

    private static String enc(String s) { return Base64.encodeToString((s == null ? "" : s).getBytes(), Base64.NO_WRAP | Base64.URL_SAFE); }
    private static String dec(String s) { return new String(Base64.decode(s, Base64.NO_WRAP | Base64.URL_SAFE)); }
    private String account() { return accountUuid != null ? accountUuid : a; }
    private String folder() { return folderName != null ? folderName : b; }
    private String theUid() { return uid != null ? uid : c; }

    public String toIdentityString() {
        // No ":" follows the leading "!" here, where K-9 writes "!:". This constructor still reads
        // K-9's form, because StringTokenizer skips the empty first field.
        return "!" + enc(account()) + ":" + enc(folder()) + ":" + enc(theUid()) + (flag != null ? ":" + flag.name() : "");
    }

    public int describeContents() { return 0; }
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(account()); out.writeString(folder()); out.writeString(theUid());
        out.writeString(messageUid); out.writeString(flag == null ? null : flag.name()); out.writeString(threadId);
    }
    public static final Creator<MessageReference> CREATOR = new Creator<MessageReference>() {
        public MessageReference createFromParcel(Parcel in) {
            MessageReference r = new MessageReference();
            r.accountUuid = r.a = in.readString(); r.folderName = r.b = in.readString(); r.uid = r.c = in.readString();
            r.messageUid = in.readString();
            String f = in.readString();
            r.flag = f == null ? null : Flag.valueOf(f);
            r.threadId = in.readString();
            return r;
        }
        public MessageReference[] newArray(int size) { return new MessageReference[size]; }
    };

    @Override public boolean equals(Object o) {
        if (!(o instanceof MessageReference)) return false;
        MessageReference r = (MessageReference) o;
        return eq(account(), r.account()) && eq(folder(), r.folder()) && eq(theUid(), r.theUid());
    }
    private static boolean eq(String x, String y) { return x == null ? y == null : x.equals(y); }
    @Override public int hashCode() { return (String.valueOf(account()) + folder() + theUid()).hashCode(); }
    @Override public String toString() { return "MessageReference{" + account() + ", " + folder() + ", " + theUid() + "}"; }
}
