// Replacement of the mail engine's LocalStore, written from the app's calls: folders, messages and attachments of one account in Android SQLite.
package com.fsck.k9.mail.store;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.fsck.k9.Account;
import com.fsck.k9.helper.HtmlConverter;
import com.fsck.k9.mail.Address;
import com.fsck.k9.mail.Body;
import com.fsck.k9.mail.Flag;
import com.fsck.k9.mail.Folder;
import com.fsck.k9.mail.Message;
import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.mail.Multipart;
import com.fsck.k9.mail.Part;
import com.fsck.k9.mail.Store;
import com.fsck.k9.mail.internet.MimeBodyPart;
import com.fsck.k9.mail.internet.MimeMessage;
import com.fsck.k9.mail.internet.MimeUtility;
import com.fsck.k9.mail.internet.TextBody;
import com.fsck.k9.provider.AttachmentProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class LocalStore extends Store {
    private final Application application;
    private final File dbFile;
    private SQLiteDatabase db;

    public LocalStore(Account account, Application application) throws MessagingException {
        super(account);
        this.application = application;
        dbFile = application.getDatabasePath(account.getUuid() + ".db");
        open();
    }

    public boolean isFor(Application app) { return app == application && db != null && db.isOpen(); }

    private synchronized void open() throws MessagingException {
        try {
            dbFile.getParentFile().mkdirs();
            db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
            db.execSQL("CREATE TABLE IF NOT EXISTS folders (id INTEGER PRIMARY KEY, name TEXT UNIQUE, last_updated INTEGER DEFAULT 0)");
            // The whole message is kept as one raw blob and parsed again when it is needed, unlike
            // the mail engine's LocalStore, which stores its decoded text and HTML content in
            // separate columns of the messages table.
            db.execSQL("CREATE TABLE IF NOT EXISTS messages (id INTEGER PRIMARY KEY, folder_id INTEGER, uid TEXT, subject TEXT, date INTEGER, internal_date INTEGER, flags TEXT, sender_list TEXT, to_list TEXT, cc_list TEXT, bcc_list TEXT, reply_to_list TEXT, message_id TEXT, preview TEXT, attachment_count INTEGER DEFAULT 0, size INTEGER DEFAULT 0, raw BLOB, UNIQUE(folder_id, uid))");
            // Only the attachment metadata is stored here, and getAttachmentInputStream decodes
            // the content again from the raw message. The mail engine's LocalStore instead writes
            // attachment content to separate files in the account's attachment storage.
            db.execSQL("CREATE TABLE IF NOT EXISTS attachments (id INTEGER PRIMARY KEY, message_id INTEGER, part_path TEXT, name TEXT, mime_type TEXT, size INTEGER, content_id TEXT)");
        } catch (RuntimeException e) {
            throw new UnavailableStorageException("Unable to open local store: " + e.getMessage());
        }
    }

    synchronized SQLiteDatabase db() throws MessagingException {
        if (db == null || !db.isOpen()) open();
        return db;
    }

    public Application getApplication() { return application; }

    public LocalFolder getFolder(String name) { return new LocalFolder(name); }

    public List<LocalFolder> getPersonalNamespaces(boolean forceListAll) throws MessagingException {
        List<LocalFolder> out = new ArrayList<LocalFolder>();
        Cursor c = db().rawQuery("SELECT name FROM folders ORDER BY name", null);
        try { while (c.moveToNext()) out.add(new LocalFolder(c.getString(0))); } finally { c.close(); }
        return out;
    }

    public void checkSettings() throws MessagingException { db(); }

    /** Deletes the database of this account. */
    public synchronized void delete() {
        if (db != null) db.close();
        db = null;
        SQLiteDatabase.deleteDatabase(dbFile);
        Store.removeLocalInstance(mAccount);
    }

    // ---- attachments ----
    /** Decoded content of an attachment, or null when its message is not fully downloaded. */
    public InputStream getAttachmentInputStream(long attachmentId) throws MessagingException {
        Cursor c = db().rawQuery("SELECT a.part_path, m.raw FROM attachments a JOIN messages m ON m.id = a.message_id WHERE a.id = ?", new String[] {String.valueOf(attachmentId)});
        try {
            if (!c.moveToFirst() || c.getBlob(1) == null) return null;
            MimeMessage m = new MimeMessage(new ByteArrayInputStream(c.getBlob(1)));
            Part p = partAt(m, c.getString(0));
            return p == null || p.getBody() == null ? null : p.getBody().getInputStream();
        } finally { c.close(); }
    }

    /** Name, MIME type and size of an attachment, or null. */
    public String[] getAttachmentInfo(long attachmentId) throws MessagingException {
        Cursor c = db().rawQuery("SELECT name, mime_type, size FROM attachments WHERE id = ?", new String[] {String.valueOf(attachmentId)});
        try { return c.moveToFirst() ? new String[] {c.getString(0), c.getString(1), String.valueOf(c.getLong(2))} : null; } finally { c.close(); }
    }

    static Part partAt(Part root, String path) {
        Part p = root;
        if (path == null || path.length() == 0) return p;
        for (String s : path.split("\\.")) {
            if (!(p.getBody() instanceof Multipart)) return null;
            Multipart mp = (Multipart) p.getBody();
            int i = Integer.parseInt(s);
            if (i >= mp.getCount()) return null;
            p = mp.getBodyPart(i);
        }
        return p;
    }

    static boolean isAttachment(Part p) throws MessagingException {
        String disp = p.getDisposition();
        if (disp != null && disp.trim().toLowerCase().startsWith("attachment")) return true;
        String mt = p.getMimeType();
        return !(mt.startsWith("text/plain") || mt.startsWith("text/html")) || MimeUtility.getHeaderParameter(p.getContentType(), "name") != null && !mt.startsWith("text/");
    }

    static String nameOf(Part p) throws MessagingException {
        String n = MimeUtility.getHeaderParameter(MimeUtility.unfoldAndDecode(p.getDisposition()), "filename");
        if (n == null) n = MimeUtility.getHeaderParameter(MimeUtility.unfoldAndDecode(p.getContentType()), "name");
        return n == null ? "noname" : n;
    }

    /** Collects the attachment parts with their paths. */
    static void collect(Part p, String path, List<Object[]> out) throws MessagingException {
        if (p.getBody() instanceof Multipart) {
            Multipart mp = (Multipart) p.getBody();
            for (int i = 0; i < mp.getCount(); i++) collect(mp.getBodyPart(i), path.length() == 0 ? String.valueOf(i) : path + "." + i, out);
        } else if (path.length() > 0 && isAttachment(p)) {
            out.add(new Object[] {path, p});
        }
    }

    // ---- flags ----
    static String flagsToString(Set<Flag> flags) {
        StringBuilder sb = new StringBuilder();
        for (Flag f : flags) { if (sb.length() > 0) sb.append(','); sb.append(f.name()); }
        return sb.toString();
    }
    static Set<Flag> flagsFrom(String s) {
        Set<Flag> out = EnumSet.noneOf(Flag.class);
        if (s != null) for (String f : s.split(",")) { try { if (f.length() > 0) out.add(Flag.valueOf(f)); } catch (IllegalArgumentException ignored) { } }
        return out;
    }

    /** A folder of the local store. */
    public class LocalFolder extends Folder {
        private final String name;
        private long id = -1;
        private boolean open;

        public LocalFolder(String name) { super(LocalStore.this.mAccount); this.name = name; }
        public String getName() { return name; }
        public LocalStore getStore() { return LocalStore.this; }

        long id(boolean create) throws MessagingException {
            if (id >= 0) return id;
            Cursor c = db().rawQuery("SELECT id FROM folders WHERE name = ?", new String[] {name});
            try { if (c.moveToFirst()) id = c.getLong(0); } finally { c.close(); }
            if (id < 0 && create) {
                ContentValues v = new ContentValues();
                v.put("name", name);
                id = db().insert("folders", null, v);
            }
            return id;
        }

        public void open(OpenMode mode) throws MessagingException { id(true); open = true; }
        public void close() { open = false; }
        public boolean isOpen() { return open; }
        public boolean exists() throws MessagingException { return id(false) >= 0; }
        public boolean create(FolderType type) throws MessagingException { return id(true) >= 0; }
        public void delete(boolean recurse) throws MessagingException {
            long fid = id(false);
            if (fid < 0) return;
            String[] a = {String.valueOf(fid)};
            db().delete("attachments", "message_id IN (SELECT id FROM messages WHERE folder_id = ?)", a);
            db().delete("messages", "folder_id = ?", a);
            db().delete("folders", "id = ?", a);
            id = -1;
        }
        public long getLastUpdate() throws MessagingException {
            Cursor c = db().rawQuery("SELECT last_updated FROM folders WHERE id = ?", new String[] {String.valueOf(id(true))});
            try { return c.moveToFirst() ? c.getLong(0) : 0; } finally { c.close(); }
        }
        public void setLastUpdate(long time) throws MessagingException {
            ContentValues v = new ContentValues();
            v.put("last_updated", time);
            db().update("folders", v, "id = ?", new String[] {String.valueOf(id(true))});
        }

        public int getMessageCount() throws MessagingException {
            Cursor c = db().rawQuery("SELECT COUNT(*) FROM messages WHERE folder_id = ?", new String[] {String.valueOf(id(true))});
            try { return c.moveToFirst() ? c.getInt(0) : 0; } finally { c.close(); }
        }

        /** Messages not marked SEEN (nor DELETED). */
        public int countUnread() throws MessagingException {
            int n = 0;
            for (LocalMessage m : getMessages()) if (!m.isSet(Flag.SEEN) && !m.isSet(Flag.DELETED)) n++;
            return n;
        }

        private static final String COLS = "id, uid, subject, date, internal_date, flags, sender_list, to_list, cc_list, bcc_list, reply_to_list, message_id, preview, attachment_count, size";

        private LocalMessage row(Cursor c) {
            LocalMessage m = new LocalMessage(this, c.getLong(0), c.getString(1));
            m.fill(c);
            return m;
        }

        public LocalMessage getMessage(String uid) throws MessagingException {
            if (uid == null) return null;
            Cursor c = db().rawQuery("SELECT " + COLS + " FROM messages WHERE folder_id = ? AND uid = ?", new String[] {String.valueOf(id(true)), uid});
            try { return c.moveToFirst() ? row(c) : null; } finally { c.close(); }
        }

        /** All messages, newest first. */
        public List<LocalMessage> getMessages() throws MessagingException { return query(null, null, -1); }

        /** Messages whose subject, sender, recipients or preview contain the text (all when null), newest first. */
        public List<LocalMessage> query(String text, String uidPrefix, int limit) throws MessagingException {
            List<String> args = new ArrayList<String>();
            StringBuilder sql = new StringBuilder("SELECT " + COLS + " FROM messages WHERE folder_id = ?");
            args.add(String.valueOf(id(true)));
            if (text != null && text.length() > 0) {
                sql.append(" AND (subject LIKE ? OR sender_list LIKE ? OR to_list LIKE ? OR cc_list LIKE ? OR preview LIKE ?)");
                for (int i = 0; i < 5; i++) args.add("%" + text + "%");
            }
            sql.append(" ORDER BY date DESC, id DESC");
            if (limit > 0) sql.append(" LIMIT ").append(limit);
            List<LocalMessage> out = new ArrayList<LocalMessage>();
            Cursor c = db().rawQuery(sql.toString(), args.toArray(new String[0]));
            try { while (c.moveToNext()) out.add(row(c)); } finally { c.close(); }
            return out;
        }

        public List<String> getUids() throws MessagingException {
            List<String> out = new ArrayList<String>();
            Cursor c = db().rawQuery("SELECT uid FROM messages WHERE folder_id = ?", new String[] {String.valueOf(id(true))});
            try { while (c.moveToNext()) out.add(c.getString(0)); } finally { c.close(); }
            return out;
        }

        /** Stores copies of the messages; ones without a UID get a local one. */
        public void appendMessages(Message[] messages) throws MessagingException {
            for (Message m : messages) storeMessage(m, !m.isSet(Flag.X_DOWNLOADED_PARTIAL) || m.getBody() != null);
        }

        /** Stores the message (replacing one with the same UID); returns the stored copy. */
        public LocalMessage storeMessage(Message m, boolean withBody) throws MessagingException {
            // The local UID prefix here is "Local", but the mail engine uses its own local UID
            // prefix constant. Any code that checks for that prefix will not recognise UIDs made
            // here.
            if (m.getUid() == null) m.setUid("Local" + UUID.randomUUID());
            long fid = id(true);
            byte[] raw = null;
            String preview = null;
            List<Object[]> atts = new ArrayList<Object[]>();
            if (m instanceof MimeMessage) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try { m.writeTo(out); } catch (IOException e) { throw new MessagingException("Unable to store message", e); }
                raw = out.toByteArray();
                if (withBody && m.getBody() != null) {
                    MimeMessage copy = new MimeMessage(new ByteArrayInputStream(raw));
                    collect(copy, "", atts);
                    preview = previewOf(copy);
                }
            }
            Set<Flag> flags = EnumSet.noneOf(Flag.class);
            flags.addAll(m.getFlags());
            if (withBody && m.getBody() != null) { flags.add(Flag.X_DOWNLOADED_FULL); flags.remove(Flag.X_DOWNLOADED_PARTIAL); }
            else if (!flags.contains(Flag.X_DOWNLOADED_FULL)) flags.add(Flag.X_DOWNLOADED_PARTIAL);
            ContentValues v = new ContentValues();
            v.put("folder_id", fid);
            v.put("uid", m.getUid());
            v.put("subject", m.getSubject());
            Date sent = m.getSentDate();
            Date internal = m.getInternalDate() != null ? m.getInternalDate() : new Date();
            v.put("date", (sent != null ? sent : internal).getTime());
            v.put("internal_date", internal.getTime());
            v.put("flags", flagsToString(flags));
            v.put("sender_list", Address.toString(m.getFrom()));
            v.put("to_list", Address.toString(m.getRecipients(Message.RecipientType.TO)));
            v.put("cc_list", Address.toString(m.getRecipients(Message.RecipientType.CC)));
            v.put("bcc_list", Address.toString(m.getRecipients(Message.RecipientType.BCC)));
            v.put("reply_to_list", Address.toString(m.getReplyTo()));
            v.put("message_id", m.getMessageId());
            v.put("preview", preview);
            v.put("attachment_count", atts.size());
            v.put("size", m.getSize() > 0 ? m.getSize() : raw == null ? 0 : raw.length);
            v.put("raw", raw);
            SQLiteDatabase d = db();
            d.beginTransaction();
            try {
                LocalMessage old = getMessage(m.getUid());
                long mid;
                if (old != null) {
                    mid = old.getId();
                    d.update("messages", v, "id = ?", new String[] {String.valueOf(mid)});
                    d.delete("attachments", "message_id = ?", new String[] {String.valueOf(mid)});
                } else {
                    mid = d.insert("messages", null, v);
                }
                for (Object[] a : atts) {
                    Part p = (Part) a[1];
                    ContentValues av = new ContentValues();
                    av.put("message_id", mid);
                    av.put("part_path", (String) a[0]);
                    av.put("name", nameOf(p));
                    av.put("mime_type", p.getMimeType());
                    av.put("size", sizeOf(p.getBody()));
                    av.put("content_id", p.getContentId());
                    d.insert("attachments", null, av);
                }
                d.setTransactionSuccessful();
            } finally { d.endTransaction(); }
            m.setFlag(Flag.X_DOWNLOADED_FULL, flags.contains(Flag.X_DOWNLOADED_FULL));
            return getMessage(m.getUid());
        }

        public void setFlags(Message[] messages, Flag[] flags, boolean value) throws MessagingException {
            for (Message m : messages) {
                LocalMessage lm = getMessage(m.getUid());
                if (lm == null) continue;
                for (Flag f : flags) { lm.setFlagInternal(f, value); if (m instanceof LocalMessage) ((LocalMessage) m).setFlagInternal(f, value); else m.setFlag(f, value); }
                ContentValues v = new ContentValues();
                v.put("flags", flagsToString(lm.getFlags()));
                db().update("messages", v, "id = ?", new String[] {String.valueOf(lm.getId())});
            }
        }

        /** Moves (or copies) the messages into another local folder; returns the copies. */
        public List<LocalMessage> moveMessages(List<? extends Message> messages, LocalFolder target, boolean copy) throws MessagingException {
            List<LocalMessage> out = new ArrayList<LocalMessage>();
            for (Message m : messages) {
                LocalMessage lm = getMessage(m.getUid());
                if (lm == null) continue;
                if (copy) {
                    lm.loadBody();
                    LocalMessage c = target.storeMessage(lm, lm.isSet(Flag.X_DOWNLOADED_FULL));
                    out.add(c);
                } else {
                    ContentValues v = new ContentValues();
                    v.put("folder_id", target.id(true));
                    db().update("messages", v, "id = ?", new String[] {String.valueOf(lm.getId())});
                    out.add(target.getMessage(lm.getUid()));
                }
            }
            return out;
        }

        public void destroyMessages(List<String> uids) throws MessagingException {
            for (String uid : uids) {
                LocalMessage lm = getMessage(uid);
                if (lm == null) continue;
                db().delete("attachments", "message_id = ?", new String[] {String.valueOf(lm.getId())});
                db().delete("messages", "id = ?", new String[] {String.valueOf(lm.getId())});
            }
        }

        public void changeUid(String oldUid, String newUid) throws MessagingException {
            ContentValues v = new ContentValues();
            v.put("uid", newUid);
            db().update("messages", v, "folder_id = ? AND uid = ?", new String[] {String.valueOf(id(true)), oldUid});
        }

        /** Reads the stored raw message into the given LocalMessage. */
        void loadRaw(LocalMessage m) throws MessagingException {
            Cursor c = db().rawQuery("SELECT raw FROM messages WHERE id = ?", new String[] {String.valueOf(m.getId())});
            byte[] raw = null;
            try { if (c.moveToFirst()) raw = c.getBlob(0); } finally { c.close(); }
            if (raw == null) return;
            m.parse(new ByteArrayInputStream(raw));
            List<Object[]> atts = new ArrayList<Object[]>();
            collect(m, "", atts);
            Cursor a = db().rawQuery("SELECT id, part_path, size FROM attachments WHERE message_id = ?", new String[] {String.valueOf(m.getId())});
            try {
                while (a.moveToNext()) {
                    for (Object[] at : atts) {
                        if (!a.getString(1).equals(at[0])) continue;
                        MimeBodyPart src = (MimeBodyPart) at[1];
                        LocalAttachmentBodyPart lp = new LocalAttachmentBodyPart(new LocalAttachmentBody(AttachmentProvider.getAttachmentUri(mAccount, a.getLong(0)), application), a.getLong(0));
                        for (String hn : src.getHeaderNames()) for (String hv : src.getHeader(hn)) lp.addHeader(hn, hv);
                        lp.setSize((int) a.getLong(2));
                        // the reading screen takes the stored size from the disposition, as the engine always wrote it there
                        if (MimeUtility.getHeaderParameter(lp.getDisposition(), "size") == null) lp.setHeader("Content-Disposition", (lp.getDisposition() == null ? "attachment" : lp.getDisposition()) + "; size=" + a.getLong(2));
                        replace(m, (String) at[0], lp);
                    }
                }
            } finally { a.close(); }
        }
    }

    private static void replace(Part root, String path, MimeBodyPart with) {
        int dot = path.lastIndexOf('.');
        Part parent = partAt(root, dot < 0 ? "" : path.substring(0, dot));
        if (parent == null || !(parent.getBody() instanceof Multipart)) return;
        Multipart mp = (Multipart) parent.getBody();
        int i = Integer.parseInt(path.substring(dot + 1));
        mp.getBodyParts().set(i, with);
        with.setParent(mp);
    }

    static long sizeOf(Body b) {
        if (b == null) return 0;
        if (b instanceof TextBody) return ((TextBody) b).getText().length();
        if (b instanceof com.fsck.k9.mail.internet.BinaryTempFileBody) return ((com.fsck.k9.mail.internet.BinaryTempFileBody) b).getSize();
        try {
            InputStream in = b.getInputStream();
            long n = 0;
            try { byte[] buf = new byte[8192]; for (int r; (r = in.read(buf)) > 0; ) n += r; } finally { in.close(); }
            return n;
        } catch (Exception e) { return 0; }
    }

    static String previewOf(Message m) throws MessagingException {
        String text = null;
        Part p = MimeUtility.findFirstPartByMimeType(m, "text/plain");
        if (p != null) text = MimeUtility.getTextFromPart(p);
        if (text == null) {
            p = MimeUtility.findFirstPartByMimeType(m, "text/html");
            if (p != null) text = HtmlConverter.htmlToText(MimeUtility.getTextFromPart(p));
        }
        if (text == null) return "";
        text = text.replaceAll("(?m)^>.*$", "").replaceAll("\\s+", " ").trim();
        return text.length() > 512 ? text.substring(0, 512) : text;
    }

    /** A message of the local store; headers and body are read from the database on demand. */
    public class LocalMessage extends MimeMessage {
        private final long id;
        private String preview;
        private int attachmentCount;
        private boolean bodyLoaded;
        private String subject;
        private Address[] from, to, cc, bcc, replyTo;
        private Date sentDate;
        private String messageId;

        LocalMessage(LocalFolder folder, long id, String uid) { this.id = id; mUid = uid; mFolder = folder; }

        void fill(Cursor c) {
            subject = c.getString(2);
            sentDate = new Date(c.getLong(3));
            mInternalDate = new Date(c.getLong(4));
            for (Flag f : flagsFrom(c.getString(5))) setFlagInternal(f, true);
            from = Address.parseUnencoded(c.getString(6));
            to = Address.parseUnencoded(c.getString(7));
            cc = Address.parseUnencoded(c.getString(8));
            bcc = Address.parseUnencoded(c.getString(9));
            replyTo = Address.parseUnencoded(c.getString(10));
            messageId = c.getString(11);
            preview = c.getString(12);
            attachmentCount = c.getInt(13);
            mSize = c.getInt(14);
        }

        public long getId() { return id; }
        public String getPreview() { return preview == null ? "" : preview; }
        public int getAttachmentCount() { return attachmentCount; }
        public LocalFolder getLocalFolder() { return (LocalFolder) mFolder; }

        /** Reads the stored body (and attachment parts) once. */
        public synchronized void loadBody() throws MessagingException {
            if (bodyLoaded) return;
            bodyLoaded = true;
            ((LocalFolder) mFolder).loadRaw(this);
        }

        @Override public Body getBody() {
            try { loadBody(); } catch (MessagingException e) { return null; }
            return super.getBody();
        }
        @Override public String[] getHeader(String name) {
            try { loadBody(); } catch (MessagingException e) { return null; }
            return super.getHeader(name);
        }
        @Override public Set<String> getHeaderNames() {
            try { loadBody(); } catch (MessagingException e) { return java.util.Collections.emptySet(); }
            return super.getHeaderNames();
        }
        @Override public String getContentType() { try { loadBody(); } catch (MessagingException ignored) { } return super.getContentType(); }
        @Override public void writeTo(OutputStream out) throws IOException, MessagingException { loadBody(); super.writeTo(out); }
        @Override public String getSubject() { return bodyLoaded ? super.getSubject() : subject; }
        @Override public Date getSentDate() { return sentDate; }
        @Override public Address[] getFrom() { return bodyLoaded ? super.getFrom() : from; }
        @Override public Address[] getRecipients(RecipientType t) {
            if (bodyLoaded) return super.getRecipients(t);
            return t == RecipientType.TO ? to : t == RecipientType.CC ? cc : bcc;
        }
        @Override public Address[] getReplyTo() { return bodyLoaded ? super.getReplyTo() : replyTo; }
        @Override public String getMessageId() throws MessagingException { return bodyLoaded ? super.getMessageId() : messageId; }
        @Override public String getLabelList() { try { loadBody(); } catch (MessagingException ignored) { } return super.getLabelList(); }
        @Override public String getXSubjectLabel() { try { loadBody(); } catch (MessagingException ignored) { } return super.getXSubjectLabel(); }
        @Override public String getSignetId() { try { loadBody(); } catch (MessagingException ignored) { } return super.getSignetId(); }

        /** Changes the flag in memory only. */
        public void setFlagInternal(Flag flag, boolean set) {
            try { super.setFlag(flag, set); } catch (MessagingException ignored) { }
        }
        /** Changes the flag and stores it. */
        @Override public void setFlag(Flag flag, boolean set) throws MessagingException {
            setFlagInternal(flag, set);
            ((LocalFolder) mFolder).setFlags(new Message[] {this}, new Flag[] {flag}, set);
        }

        /** HTML of the message for display (text parts are converted). */
        public String getTextForDisplay() throws MessagingException {
            Part p = MimeUtility.findFirstPartByMimeType(this, "text/html");
            if (p != null) return MimeUtility.getTextFromPart(p);
            p = MimeUtility.findFirstPartByMimeType(this, "text/plain");
            return p == null ? "" : HtmlConverter.textToHtml(MimeUtility.getTextFromPart(p));
        }
    }

    /** An attachment part whose content the attachment provider serves. */
    public static class LocalAttachmentBodyPart extends MimeBodyPart {
        private final long attachmentId;
        public LocalAttachmentBodyPart(Body body, long attachmentId) { super(body); this.attachmentId = attachmentId; }
        public long getAttachmentId() { return attachmentId; }
    }

    /** Content of a stored attachment, read through its content URI. */
    public static class LocalAttachmentBody implements Body {
        private final Uri uri;
        private final Application application;
        public LocalAttachmentBody(Uri uri, Application application) { this.uri = uri; this.application = application; }
        public Uri getContentUri() { return uri; }
        public InputStream getInputStream() throws MessagingException {
            java.util.List<String> seg = uri.getPathSegments();
            if (uri.toString().startsWith(AttachmentProvider.CONTENT_URI.toString()) && seg.size() >= 2) {
                // the engine's own attachment: read it from the account's store directly
                Account acc = com.fsck.k9.Preferences.getPreferences(application).getAccount(seg.get(0));
                if (acc != null) {
                    try {
                        InputStream in = acc.getLocalStore().getAttachmentInputStream(Long.parseLong(seg.get(1)));
                        if (in != null) return in;
                    } catch (NumberFormatException ignored) { }
                }
            }
            try {
                InputStream in = application.getContentResolver().openInputStream(uri);
                if (in == null) throw new MessagingException("No content for " + uri);
                return in;
            } catch (java.io.FileNotFoundException e) {
                throw new MessagingException("Attachment not available: " + uri, e);
            }
        }
        public void writeTo(OutputStream out) throws IOException, MessagingException {
            InputStream in = getInputStream();
            try { byte[] buf = new byte[8192]; for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n); } finally { in.close(); }
        }
    }
}
