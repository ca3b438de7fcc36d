// Replacement of the mail engine's remote folder, written for the app's sync and fetch calls: a javax.mail folder seen through the engine's Folder.
package com.fsck.k9.mail.store;

import com.fsck.k9.mail.Flag;
import com.fsck.k9.mail.Folder;
import com.fsck.k9.mail.Message;
import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.mail.internet.MimeConvert;
import com.fsck.k9.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.FetchProfile;
import javax.mail.UIDFolder;
import javax.mail.search.BodyTerm;
import javax.mail.search.FromStringTerm;
import javax.mail.search.OrTerm;
import javax.mail.search.RecipientStringTerm;
import javax.mail.search.SearchTerm;
import javax.mail.search.SubjectTerm;

public class RemoteFolder extends Folder {
    private final RemoteStore store;
    private final String name;
    private javax.mail.Folder folder;

    RemoteFolder(RemoteStore store, String name) {
        super(store.getAccount());
        this.store = store;
        this.name = store.isImap() ? name : "INBOX";
    }

    public String getName() { return name; }
    private static MessagingException wrap(String what, Exception e) {
        return e instanceof MessagingException ? (MessagingException) e : new MessagingException(what + ": " + e.getMessage(), e);
    }

    public synchronized void open(OpenMode mode) throws MessagingException {
        try {
            if (folder != null && folder.isOpen()) return;
            folder = store.connect().getFolder(name);
            folder.open(mode == OpenMode.READ_WRITE ? javax.mail.Folder.READ_WRITE : javax.mail.Folder.READ_ONLY);
        } catch (javax.mail.MessagingException e) { folder = null; throw wrap("Unable to open " + name, e); }
    }
    public synchronized void close() {
        try { if (folder != null && folder.isOpen()) folder.close(true); } catch (javax.mail.MessagingException ignored) { }
        folder = null;
    }
    public synchronized boolean isOpen() { return folder != null && folder.isOpen(); }
    public boolean exists() throws MessagingException {
        try { return store.connect().getFolder(name).exists(); } catch (javax.mail.MessagingException e) { throw wrap("exists", e); }
    }
    public boolean create(FolderType type) throws MessagingException {
        try {
            javax.mail.Folder f = store.connect().getFolder(name);
            return f.exists() || f.create(type == FolderType.HOLDS_FOLDERS ? javax.mail.Folder.HOLDS_FOLDERS : javax.mail.Folder.HOLDS_MESSAGES);
        } catch (javax.mail.MessagingException e) { throw wrap("create", e); }
    }
    public void delete(boolean recurse) throws MessagingException {
        try { close(); store.connect().getFolder(name).delete(recurse); } catch (javax.mail.MessagingException e) { throw wrap("delete", e); }
    }
    public int getMessageCount() throws MessagingException {
        open(OpenMode.READ_WRITE);
        try { return folder.getMessageCount(); } catch (javax.mail.MessagingException e) { throw wrap("count", e); }
    }

    private String uidOf(javax.mail.Message m) throws javax.mail.MessagingException {
        if (folder instanceof UIDFolder) return String.valueOf(((UIDFolder) folder).getUID(m));
        if (folder instanceof com.sun.mail.pop3.POP3Folder) return ((com.sun.mail.pop3.POP3Folder) folder).getUID(m);
        return String.valueOf(m.getMessageNumber());
    }

    /** UID to flags of every message in the folder, newest last. */
    public synchronized Map<String, Set<Flag>> listUids() throws MessagingException {
        open(OpenMode.READ_WRITE);
        Map<String, Set<Flag>> out = new LinkedHashMap<String, Set<Flag>>();
        try {
            javax.mail.Message[] ms = folder.getMessages();
            FetchProfile fp = new FetchProfile();
            fp.add(FetchProfile.Item.FLAGS);
            if (folder instanceof UIDFolder) fp.add(UIDFolder.FetchProfileItem.UID);
            else fp.add(UIDFolder.FetchProfileItem.UID);
            folder.fetch(ms, fp);
            for (javax.mail.Message m : ms) {
                if (m.isExpunged()) continue;
                out.put(uidOf(m), flagsOf(m.getFlags()));
            }
        } catch (javax.mail.MessagingException e) { throw wrap("Unable to list " + name, e); }
        return out;
    }

    private static Set<Flag> flagsOf(javax.mail.Flags f) {
        Set<Flag> s = EnumSet.noneOf(Flag.class);
        if (f.contains(javax.mail.Flags.Flag.SEEN)) s.add(Flag.SEEN);
        if (f.contains(javax.mail.Flags.Flag.FLAGGED)) s.add(Flag.FLAGGED);
        if (f.contains(javax.mail.Flags.Flag.ANSWERED)) s.add(Flag.ANSWERED);
        if (f.contains(javax.mail.Flags.Flag.DELETED)) s.add(Flag.DELETED);
        if (f.contains(javax.mail.Flags.Flag.DRAFT)) s.add(Flag.DRAFT);
        return s;
    }
    private static javax.mail.Flags toFlags(Flag[] flags) {
        javax.mail.Flags f = new javax.mail.Flags();
        for (Flag x : flags) {
            if (x == Flag.SEEN) f.add(javax.mail.Flags.Flag.SEEN);
            else if (x == Flag.FLAGGED) f.add(javax.mail.Flags.Flag.FLAGGED);
            else if (x == Flag.ANSWERED) f.add(javax.mail.Flags.Flag.ANSWERED);
            else if (x == Flag.DELETED) f.add(javax.mail.Flags.Flag.DELETED);
            else if (x == Flag.DRAFT) f.add(javax.mail.Flags.Flag.DRAFT);
        }
        return f;
    }

    private javax.mail.Message find(String uid) throws javax.mail.MessagingException {
        if (folder instanceof UIDFolder) {
            try { return ((UIDFolder) folder).getMessageByUID(Long.parseLong(uid)); } catch (NumberFormatException e) { return null; }
        }
        for (javax.mail.Message m : folder.getMessages()) if (uid.equals(uidOf(m))) return m;
        return null;
    }

    /** The whole message with this UID, parsed, or null when the server no longer has it. */
    public synchronized MimeMessage fetchMessage(String uid) throws MessagingException {
        open(OpenMode.READ_WRITE);
        try {
            javax.mail.Message m = find(uid);
            if (m == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            m.writeTo(out);
            MimeMessage mm = new MimeMessage(new ByteArrayInputStream(out.toByteArray()));
            mm.setUid(uid);
            mm.setSize(out.size());
            for (Flag f : flagsOf(m.getFlags())) mm.setFlag(f, true);
            if (m.getReceivedDate() != null) mm.setInternalDate(m.getReceivedDate());
            return mm;
        } catch (javax.mail.MessagingException e) { throw wrap("Unable to fetch " + uid, e); }
        catch (IOException e) { throw wrap("Unable to fetch " + uid, e); }
    }
    public Message getMessage(String uid) throws MessagingException { return fetchMessage(uid); }

    /** UIDs of the messages whose subject (searchType 2), sender (3), recipients (4), or any of these or the body (other) contain the text. */
    public synchronized List<String> search(String text, int searchType) throws MessagingException {
        open(OpenMode.READ_WRITE);
        try {
            SearchTerm from = new FromStringTerm(text), subject = new SubjectTerm(text);
            SearchTerm to = new OrTerm(new RecipientStringTerm(javax.mail.Message.RecipientType.TO, text), new RecipientStringTerm(javax.mail.Message.RecipientType.CC, text));
            SearchTerm term = searchType == 3 ? from : searchType == 4 ? to : searchType == 2 ? subject : new OrTerm(new SearchTerm[] {from, to, subject, new BodyTerm(text)});
            List<String> out = new ArrayList<String>();
            for (javax.mail.Message m : folder.search(term)) if (!m.isExpunged()) out.add(uidOf(m));
            return out;
        } catch (javax.mail.MessagingException e) { throw wrap("Unable to search " + name, e); }
    }

    /** Sets or clears flags on the messages with these UIDs (IMAP only). */
    public synchronized void setFlags(List<String> uids, Flag[] flags, boolean value) throws MessagingException {
        if (!store.isImap()) return;
        open(OpenMode.READ_WRITE);
        try {
            List<javax.mail.Message> ms = new ArrayList<javax.mail.Message>();
            for (String u : uids) { javax.mail.Message m = find(u); if (m != null) ms.add(m); }
            if (!ms.isEmpty()) folder.setFlags(ms.toArray(new javax.mail.Message[0]), toFlags(flags), value);
        } catch (javax.mail.MessagingException e) { throw wrap("Unable to set flags", e); }
    }
    public void setFlags(Message[] messages, Flag[] flags, boolean value) throws MessagingException {
        List<String> uids = new ArrayList<String>();
        for (Message m : messages) uids.add(m.getUid());
        setFlags(uids, flags, value);
    }

    /** Removes the messages (POP3 deletes them when the folder closes). */
    public synchronized void deleteMessages(List<String> uids) throws MessagingException {
        open(OpenMode.READ_WRITE);
        try {
            for (String u : uids) { javax.mail.Message m = find(u); if (m != null) m.setFlag(javax.mail.Flags.Flag.DELETED, true); }
            if (store.isImap()) folder.expunge(); else close();
        } catch (javax.mail.MessagingException e) { throw wrap("Unable to delete", e); }
    }

    /** Copies the messages to another folder of the same IMAP server, then deletes them here when moving. */
    public synchronized void copyMessages(List<String> uids, String target, boolean move) throws MessagingException {
        if (!store.isImap()) throw new MessagingException("Only IMAP can move messages");
        open(OpenMode.READ_WRITE);
        try {
            List<javax.mail.Message> ms = new ArrayList<javax.mail.Message>();
            for (String u : uids) { javax.mail.Message m = find(u); if (m != null) ms.add(m); }
            if (ms.isEmpty()) return;
            javax.mail.Folder t = store.connect().getFolder(target);
            if (!t.exists()) t.create(javax.mail.Folder.HOLDS_MESSAGES);
            folder.copyMessages(ms.toArray(new javax.mail.Message[0]), t);
            if (move) { folder.setFlags(ms.toArray(new javax.mail.Message[0]), new javax.mail.Flags(javax.mail.Flags.Flag.DELETED), true); folder.expunge(); }
        } catch (javax.mail.MessagingException e) { throw wrap("Unable to copy", e); }
    }

    /** Uploads the messages (IMAP only; used for drafts and sent mail). */
    public synchronized void appendMessages(Message[] messages) throws MessagingException {
        if (!store.isImap()) return;
        try {
            javax.mail.Folder f = store.connect().getFolder(name);
            if (!f.exists()) f.create(javax.mail.Folder.HOLDS_MESSAGES);
            List<javax.mail.Message> ms = new ArrayList<javax.mail.Message>();
            for (Message m : messages) {
                javax.mail.internet.MimeMessage jm = MimeConvert.toJavax((MimeMessage) m);
                if (m.isSet(Flag.SEEN)) jm.setFlag(javax.mail.Flags.Flag.SEEN, true);
                ms.add(jm);
            }
            // With UIDPLUS the server names the copies' UIDs; the messages take them.
            com.sun.mail.imap.AppendUID[] uids = ((com.sun.mail.imap.IMAPFolder) f).appendUIDMessages(ms.toArray(new javax.mail.Message[0]));
            for (int i = 0; uids != null && i < uids.length; i++) if (uids[i] != null) messages[i].setUid(String.valueOf(uids[i].uid));
        } catch (javax.mail.MessagingException e) { throw wrap("Unable to append", e); }
    }
}
