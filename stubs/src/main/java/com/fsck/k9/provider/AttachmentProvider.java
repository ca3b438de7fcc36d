// Replacement of the mail engine's AttachmentProvider, written from the app's calls: serves stored attachments as content://<authority>/<account uuid>/<attachment id>[/RAW|/VIEW].
package com.fsck.k9.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.fsck.k9.Preferences;
import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.mail.internet.MimeUtility;
import com.fsck.k9.mail.store.LocalStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class AttachmentProvider extends ContentProvider {
    /** Base URI of the provider; the app sets it from its authority. */
    public static Uri CONTENT_URI = Uri.parse("content://com.fsck.k9.attachmentprovider");
    public static final String FORMAT_RAW = "RAW";
    public static final String FORMAT_VIEW = "VIEW";

    public static Uri getAttachmentUri(String accountUuid, long id, boolean raw) {
        return CONTENT_URI.buildUpon().appendPath(accountUuid).appendPath(Long.toString(id)).appendPath(raw ? FORMAT_RAW : FORMAT_VIEW).build();
    }
    public static Uri getAttachmentUri(Account account, long id) { return getAttachmentUri(account.getUuid(), id, true); }
    public static Uri getRawAttachmentUri(Account account, long id) { return getAttachmentUri(account.getUuid(), id, true); }
    public static Uri getContentUri(Account account, long id) { return getAttachmentUri(account.getUuid(), id, true); }
    public static Uri getAttachmentViewUri(Account account, long id) { return getAttachmentUri(account.getUuid(), id, false); }
    public static Uri getViewUri(Account account, long id) { return getAttachmentUri(account.getUuid(), id, false); }

    @Override public boolean onCreate() { return true; }

    private Context ctx() { return getContext() != null ? getContext() : K9.app; }

    private LocalStore storeOf(Uri uri) throws FileNotFoundException {
        List<String> seg = uri.getPathSegments();
        if (seg.size() < 2) throw new FileNotFoundException("Bad attachment URI " + uri);
        Account acc = Preferences.getPreferences(ctx()).getAccount(seg.get(0));
        if (acc == null) throw new FileNotFoundException("No account for " + uri);
        try { return acc.getLocalStore(); } catch (MessagingException e) { throw new FileNotFoundException(e.getMessage()); }
    }
    private static long idOf(Uri uri) throws FileNotFoundException {
        try { return Long.parseLong(uri.getPathSegments().get(1)); } catch (RuntimeException e) { throw new FileNotFoundException("Bad attachment URI " + uri); }
    }

    /** Makes sure the attachment's content is in the cache file and returns that file. */
    public File ensureFile(Uri uri, String mode) throws FileNotFoundException {
        long id = idOf(uri);
        File dir = new File(ctx().getCacheDir(), "attachments/" + uri.getPathSegments().get(0));
        dir.mkdirs();
        File f = new File(dir, Long.toString(id));
        if (f.exists() && f.length() > 0) return f;
        try {
            InputStream in = storeOf(uri).getAttachmentInputStream(id);
            if (in == null) throw new FileNotFoundException("Attachment not downloaded: " + uri);
            OutputStream out = new FileOutputStream(f);
            try { byte[] buf = new byte[8192]; for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n); } finally { out.close(); in.close(); }
        } catch (MessagingException e) {
            throw new FileNotFoundException(e.getMessage());
        } catch (IOException e) {
            f.delete();
            throw new FileNotFoundException(e.getMessage());
        }
        return f;
    }
    public File checkAttachment(Uri uri) throws FileNotFoundException { return ensureFile(uri, null); }
    public File verifyAttachment(Uri uri, String mode) throws FileNotFoundException { return ensureFile(uri, mode); }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(ensureFile(uri, mode), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) {
        try {
            String[] info = storeOf(uri).getAttachmentInfo(idOf(uri));
            if (info == null) return null;
            return FORMAT_VIEW.equals(uri.getLastPathSegment()) ? MimeUtility.getMimeTypeForViewing(info[1], info[0]) : info[1];
        } catch (Exception e) { return null; }
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        String[] cols = projection != null ? projection : new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor c = new MatrixCursor(cols);
        try {
            String[] info = storeOf(uri).getAttachmentInfo(idOf(uri));
            if (info == null) return c;
            Object[] row = new Object[cols.length];
            for (int i = 0; i < cols.length; i++) {
                if (OpenableColumns.DISPLAY_NAME.equals(cols[i])) row[i] = info[0];
                else if (OpenableColumns.SIZE.equals(cols[i])) row[i] = Long.parseLong(info[2]);
                else if ("mime_type".equals(cols[i])) row[i] = info[1];
            }
            c.addRow(row);
        } catch (Exception ignored) { }
        return c;
    }

    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
