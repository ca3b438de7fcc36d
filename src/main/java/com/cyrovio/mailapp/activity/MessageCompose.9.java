package com.cyrovio.mailapp.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.OpenableColumns;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.cn21.android.utils.CommonUtils;
import com.cn21.android.utils.task.SignetManager;
import com.cyrovio.mailapp.AppStorage;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.adapter.AddressListAdapter;
import com.cyrovio.mailapp.mailapi.data.ServerSideAttachmentRef;
import com.cyrovio.mailapp.mailapi.data.ServerSideAttachmentsHeader;
import com.cyrovio.mailapp.mailapi.helper.AttachmentHeaderUtils;
import com.cyrovio.mailapp.view.MessageWebView;
import com.cyrovio.mailapp.view.Text2BubblesViewGroup;
import com.fsck.k9.Account;
import com.fsck.k9.Identity;
import com.fsck.k9.crypto.PgpData;
import com.fsck.k9.helper.HtmlConverter;
import com.fsck.k9.helper.SizeFormatter;
import com.fsck.k9.mail.Address;
import com.fsck.k9.mail.Body;
import com.fsck.k9.mail.Message;
import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.mail.Multipart;
import com.fsck.k9.mail.Part;
import com.fsck.k9.mail.internet.MimeBodyPart;
import com.fsck.k9.mail.internet.MimeMessage;
import com.fsck.k9.mail.internet.MimeMultipart;
import com.fsck.k9.mail.internet.MimeUtility;
import com.fsck.k9.mail.internet.TextBody;
import com.fsck.k9.mail.store.LocalStore;
import app.task.AutoCancelTask;
import app.task.CancelRegistry;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.james.mime4j.codec.EncoderUtil;

public class MessageCompose extends K9Activity implements View.OnClickListener, View.OnFocusChangeListener {

    /**
     * currentTaskId takes one of these values from the resize dialog.
     */
    private static int RESIZE_ACTUAL = 0;

    private static int RESIZE_SMALL = 1;

    private static int RESIZE_MEDIUM = 2;

    private static int RESIZE_LARGE = 3;

    /**
     * Case-insensitive and dot-all. The greedy prefix makes group 1 the last `</body>` in the
     * text.
     */
    private static final Pattern bodyEndPattern = Pattern.compile("(?si:.*(</body>).*?)");

    private boolean isCloudAccount;

    private Text2BubblesViewGroup toBubbles;

    private MultiAutoCompleteTextView mToView;

    private Text2BubblesViewGroup ccBubbles;

    private boolean isDirty;

    private TextView mFromView;

    private Text2BubblesViewGroup bccBubbles;

    private EditText mSubjectView;

    private View mQuotedTextBar;

    private ImageView mQuotedTextShowIcon;

    private ImageView mQuotedTextHideIcon;

    private View mQuotedTextPanel;

    public AttachmentAdapter mAttachmentAdapter;

    private EditText mQuotedText;

    private MessageWebView mQuotedTextWebView;

    private View mBottomBar;

    private String mDraftUid;

    private TextView mTitleView;

    private TextView mHintView;

    private ImageButton mAddAttachmentButton;

    private Context mContext;

    private Account account;

    private LinearLayout mAttachmentPanel;

    private Identity identity;

    private ImageView mAttachmentIcon;

    private RecyclerView mAttachmentList;

    private Message mSourceMessage;

    private String mReferences;

    private String mInReplyTo;

    private boolean contentChanged;

    private Account.MessageFormat mMessageFormat;

    private AddressListAdapter mAllAddressAdapter;

    private MultiAutoCompleteTextView mLastFocusedEditText;

    private boolean identityChanged = false;

    private VisibilityState mQuotedTextView = VisibilityState.NONE;

    private PgpData mPgpData = null;

    private boolean hasChanges = false;

    private List<String> mAttachmentUris;

    private ArrayList<AttachmentInfo> mImageAttachments;

    private HashMap<String, String> mContentIdMap;

    private CancelRegistry asyncTaskHelper;

    private ExecutorService executor;

    private int currentTaskId;

    private int counter;

    private class HandDrawSaveTask extends AutoCancelTask<Void,Void,String> {
        Uri _uri;

        public HandDrawSaveTask(CancelRegistry helper, Uri oldDrawingUri) {
            super(helper);
            _uri = oldDrawingUri;
        }

        @Override
        protected void onPostExecute(String path) {
            super.onPostExecute(path);
            // A null path means nothing was saved, and no attachment view is added.
            if (path != null) {
                addAttachmentView(path);
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            // file is assigned before the copy, so a copy that fails part way still returns the
            // path of that file. Only a failure while opening the uri gives null.
            File file = null;
            String path = null;
            try {
                InputStream openInputStream = mContext.getContentResolver().openInputStream(_uri);
                String timestamp = String.valueOf(System.currentTimeMillis());
                File dir = AppStorage.getStorageDir();
                // The name is unique per millisecond, so two saves in the same millisecond write
                // to the same file.
                file = new File(dir, "handdraw_" + timestamp + ".jpg");
                IOUtils.copy(openInputStream, new FileOutputStream(file));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (file != null) {
                path = file.getPath();
            }
            return path;

        }
    }

    class AttachmentViewHolder {
        ImageView iconview;
        ImageView thumbnail;
        TextView nameview;
        TextView sizeview;
        RelativeLayout llshade;
        View gap;
    }

    /**
     * address holds a file path and value holds a Content-ID, as read by addAttachmentParts.
     */
    class AttachmentInfo {
        String address;

        String value;
    }

    private enum VisibilityState {
        NONE, SHOW, HIDE
    }

    private void addRecipient(MultiAutoCompleteTextView v, Address address) {
        // A null or empty address shows a toast and leaves the field unchanged.
        if (address != null && !TextUtils.isEmpty(address.getAddress())) {
            // Adds a separator first so the field always ends in a comma before the next entry.
            if (v.getText().toString().trim().length() > 0
                    && !v.getText().toString().trim().endsWith(",")) {
                v.append(", ");
            }
            // 去重
            String[] fetchNumbers = v.getText().toString().split(",");
            // Clears any earlier error on the field, even when the address turns out to be a
            // duplicate.
            v.setError(null);
            boolean canInput = true;
            if (fetchNumbers != null && fetchNumbers.length > 0) {
                for (String number : fetchNumbers) {
                    // Entries are compared by the bare address against the comma-split field text,
                    // so an address already present is not appended again.
                    if (number.trim().equals(address.getAddress().trim())) {
                        canInput = false;
                        break;
                    }
                }
            }
            if (canInput) {
                v.append(address + ", ");
            }
        } else {
            CommonUtils.showLongToast(mContext, mContext.getResources().getString(StringRes.invalid_address_tip));
        }
    }

    public String joinEncoded(String value, String plainText) {
        return value + buildInlineImageHtml(plainText);
    }

    private MimeMessage buildMimeMessage(boolean saveRemotely, ArrayList<ServerSideAttachmentRef> ssar)
            throws MessagingException {
        MimeMessage message = new MimeMessage();

        AttachmentHeaderUtils.initHeaders(message);

        message.addSentDate(new Date());
        message.setFrom(new Address(identity.getEmail(), identity.getName()));

        message.setRecipients(Message.RecipientType.TO, toBubbles.getAddresses());
        message.setRecipients(Message.RecipientType.CC, ccBubbles.getAddresses());
        message.setRecipients(Message.RecipientType.BCC, bccBubbles.getAddresses());
        message.setSubject(mSubjectView.getText().toString());
        message.setHeader("User-Agent", getString(StringRes.user_agent));
        // The signet id is set only for a dirty compose that is not being saved remotely.
        if (isDirty && !saveRemotely) {
            String signetId = SignetManager.getSignetId(account.b());
            message.setSignetId(signetId);
        }
        final String replyTo = identity.getReplyTo();
        if (replyTo != null) {
            message.setReplyTo(new Address[] {
                new Address(replyTo)
            });
        }

        if (mInReplyTo != null) {
            message.setInReplyTo(mInReplyTo);
        }
        if (mReferences != null) {
            message.setReferences(mReferences);
        }

        TextBody body;
        // Encrypted PGP text replaces the composed body. mPgpData starts as null, so it must be
        // assigned before a message is built.
        if (mPgpData.getEncryptedData() != null) {
            String text = mPgpData.getEncryptedData();
            body = new TextBody(text);
        } else {
            body = buildMessageBody(saveRemotely);
        }

        // This counts every adapter entry, including cloud ones that addAttachmentParts skips. A
        // draft holding only cloud attachments still gets a multipart/mixed body whose only part
        // is the text.
        final boolean hasAttachments = (mAttachmentAdapter.attachments.size() > 0 ? true : false);
        if (mMessageFormat == Account.MessageFormat.HTML) {
            // Build a multipart message, with alternative text / html
            // parts
            MimeMultipart alternativeParts = new MimeMultipart();
            alternativeParts.setSubType("alternative");
            // html part
            MimeBodyPart htmlTextPart = new MimeBodyPart(body, "text/html");
            alternativeParts.addBodyPart(htmlTextPart);

            String plainText = HtmlConverter.htmlToText(body.getText());
            TextBody plainBody = new TextBody(plainText);

            MimeBodyPart plainTextPart = new MimeBodyPart(plainBody, "text/plain");
            alternativeParts.addBodyPart(plainTextPart);

            // HTML goes out as multipart/alternative with the html part first and the plain-text
            // conversion second. With any attachment or inline image, that alternative block
            // becomes the first part of a multipart/mixed.
            if (!hasAttachments && mImageAttachments.size() <= 0) {
                // If no attachments, our multipart/alternative part
                // is the only one we need.
                message.setBody(alternativeParts);
            } else {
                // Need to add attachments, put into a
                // multipart/mixed part
                MimeMultipart mixedParts = new MimeMultipart();
                MimeBodyPart mp = new MimeBodyPart(alternativeParts);

                mixedParts.addBodyPart(mp);

                addAttachmentParts(mixedParts);

                message.setBody(mixedParts);

            }
        } else {

            // Text-Only message
            if (!hasAttachments && mImageAttachments.size() <= 0) {
                // If no attachments, we are done.
                message.setBody(body);
            } else {
                // Need to add attachments, put into a
                // multipart/mixed part
                MimeMultipart mixedParts = new MimeMultipart();
                MimeBodyPart mp = new MimeBodyPart(body, "text/plain");
                mixedParts.addBodyPart(mp);

                addAttachmentParts(mixedParts);
                message.setBody(mixedParts);
            }
        }

        // Cloud accounts always get the server-side attachment header. The original message's
        // subject, date and Message-ID are filled in only when some ref has type "internal".
        // Without a source message these stay null, or 0 for the date.
        if (isCloudAccount) {
            ServerSideAttachmentsHeader ssah = new ServerSideAttachmentsHeader();
            boolean hasFwd = false;
            if (ssar != null && ssar.size() > 0) {
                synchronized (ssar) {
                    // Each ref's type must be non-null, since equals is called on it. The lock on
                    // ssar is held for the whole scan.
                    for (ServerSideAttachmentRef ssa : ssar) {
                        if (ssa.type.equals("internal")) {
                            hasFwd = true;
                            break;
                        }
                    }
                }
            }
            if (hasFwd) {
                ssah.orgSubject = mSourceMessage == null ? null : mSourceMessage.getSubject();
                ssah.orgInternalDate = mSourceMessage == null ? 0L : mSourceMessage
                        .getInternalDate().getTime();
                ssah.orgMailMessageID = mSourceMessage == null ? null : mSourceMessage
                        .getMessageId();

                ssah.attachmentRefs = ssar;
            }
            AttachmentHeaderUtils.attachHeader(message, ssah);
        }

        return message;
    }

    private void addAttachmentParts(MimeMultipart mp) throws MessagingException {
        // Add attachments as parts into the MimeMultipart
        for (Attachment attachment : mAttachmentAdapter.attachments) {
            // Cloud attachments, entries without a uri and entries not marked sendWithMessage
            // never become MIME parts here, even though they count toward hasAttachments.
            if (attachment == null || attachment.fromCloud || attachment.uri == null
                    || !attachment.sendWithMessage) {
                continue;
            }
            MimeBodyPart bp = buildAttachmentPart(attachment, attachment.contentId, false);
            mp.addBodyPart(bp);
        }

        // Inline images come from mImageAttachments: address holds a file path and value holds the
        // Content-ID. Entries without a Content-ID are skipped. A missing file ends the whole
        // method, so images after it are not added.
        if (mImageAttachments.size() > 0) {
            for (AttachmentInfo ai : mImageAttachments) {
                String contentId = ai.value;
                String filePath = ai.address;
                if (!TextUtils.isEmpty(contentId)) {
                    File file = new File(filePath);

                    if (!file.exists()) {
                        return;
                    }
                    Uri contentUri = Uri.fromFile(file);
                    String name = file.getName();
                    long size = file.length();
                    String mimeType = MimeUtility.getMimeTypeByExtension(name);
                    LocalStore.LocalAttachmentBody body = new LocalStore.LocalAttachmentBody(contentUri, getApplication());
                    MimeBodyPart bp = new MimeBodyPart(body);

                    bp.addHeader(
                            "Content-Type",
                            String.format("%s;\n name=\"%s\"",
                                    mimeType,
                                    EncoderUtil.encodeIfNecessary(name,
                                            EncoderUtil.Usage.WORD_ENTITY, 7)));
                    // The 7 is the length of ` name="`, which already sits on the header line
                    // before the encoded name, so encoded words are wrapped with that offset
                    // counted.
                    bp.addHeader("Content-Transfer-Encoding", "base64");
                    bp.addHeader("Content-ID", "<" + contentId + ">");
                    bp.addHeader("Content-Disposition",
                            String.format(
                                    "%s;\n filename=\"%s\";\n size=%d",
                                    "inline", name, size));
                    mp.addBodyPart(bp);
                }
            }
        }
    }

    private MimeBodyPart buildAttachmentPart(Attachment attachment, String contentId,
            boolean inline)
            throws MessagingException {
        LocalStore.LocalAttachmentBody body = new LocalStore.LocalAttachmentBody(attachment.uri, getApplication());
        MimeBodyPart bp = new MimeBodyPart(body);

        bp.addHeader(
                "Content-Type",
                String.format("%s;\n name=\"%s\"",
                        attachment.contentType,
                        EncoderUtil.encodeIfNecessary(attachment.name,
                                EncoderUtil.Usage.WORD_ENTITY, 7)));
        bp.addHeader("Content-Transfer-Encoding", "base64");
        // Content-ID is written only for a non-empty id. inline selects the disposition type.
        if (!TextUtils.isEmpty(contentId)) {
            bp.addHeader("Content-ID", "<" + contentId + ">");
        }
        bp.addHeader("Content-Disposition",
                String.format(
                        "%s;\n filename=\"%s\";\n size=%d",
                        inline ? "inline" : "attachment", attachment.name,
                        attachment.size));
        return bp;
    }

    public Part findAttachmentPart(Part part, long attachmentId, Account account) {
        // Depth first; returns the first local attachment part whose id matches, or null.
        if (part.getBody() instanceof Multipart) {
            Multipart mp = (Multipart)part.getBody();
            for (int i = 0; i < mp.getCount(); i++) {
                Part alternativePart = mp.getBodyPart(i);
                Part res = findAttachmentPart(alternativePart, attachmentId, account);
                if (res != null) {
                    return res;
                }
            }
        } else if (part instanceof LocalStore.LocalAttachmentBodyPart) {
            if (attachmentId == ((LocalStore.LocalAttachmentBodyPart)part).getAttachmentId()) {
                return part;
            }
        }
        return null;
    }

    private void showResizeDialog(final long originalSize, final boolean needSave) {
        // Estimated total image sizes for each compression level
        double originalSizeD = originalSize;
        // Estimates are fixed fractions of the original: large = 0.4, medium = 0.444 × 0.4 ≈
        // 0.178, small = 0.5625 × 0.178 ≈ 0.1. For 10 MB that shows about 4 MB, 1.78 MB and 1 MB.
        double large = 0.4 * originalSizeD;
        double medium = 0.444 * large;
        String smallSizeStr = SizeFormatter.formatSize(this, (long)(0.5625 * medium));
        String mediumSizeStr = SizeFormatter.formatSize(this, (long)medium);
        String largeSizeStr = SizeFormatter.formatSize(this, (long)large);
        List<String> items = new ArrayList<String>();
        items.add("小(" + smallSizeStr + ")");
        items.add("中(" + mediumSizeStr + ")");
        items.add("大(" + largeSizeStr + ")");
        items.add("实际大小(" + SizeFormatter.formatSize(this, originalSize) + ")");
        items.add("取消");
        DialogUtils.showIconListDialog(this,
                "你可以压缩附件中的图片，使图片附件总大小为:", false, items, null,
                new DialogUtils.IndexSelectCallback() {
                    @Override
                    public void onIndexSelected(int which) {
                        // List positions map to resize levels in display order: 0 small, 1 medium,
                        // 2 large, 3 actual. Position 4 (cancel) returns without sending or
                        // saving.
                        switch (which) {
                            case 0:
                                currentTaskId = RESIZE_SMALL;
                                break;
                            case 1:
                                currentTaskId = RESIZE_MEDIUM;
                                break;
                            case 2:
                                currentTaskId = RESIZE_LARGE;
                                break;
                            case 3:
                                currentTaskId = RESIZE_ACTUAL;
                                break;
                            case 4:
                                return;
                        }
                        // With needSave the send task starts at once. Otherwise sending goes on
                        // only when showEmptySubjectDialog returns false. Changed content goes
                        // through the send options first.
                        if (needSave) {
                            startSendTask();
                        } else {
                            if (contentChanged) {
                                if (!showEmptySubjectDialog()) {
                                    showSendOptions();
                                }
                            } else {
                                if (!showEmptySubjectDialog()) {
                                    checkAccountThenSend();
                                }
                            }
                        }
                    }
                });

    }

    private void addAttachment(android.net.Uri uri, String name) {
        addAttachmentWithDetails(uri, name, null, null);
    }

    private void addAttachmentWithDetails(android.net.Uri uri, String mimeType, String name,
            String cid) {
        ContentResolver contentResolver = this.getContentResolver();
        String displayName = null;
        long size = -1;

        Cursor metadataCursor = null;
        try {
            metadataCursor = contentResolver.query(uri, new String[] {
                    OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE
            }, null, null,
                    null);
        } catch (Exception e1) {
            e1.printStackTrace();
            metadataCursor = null;
        }

        if (metadataCursor != null) {
            try {
                if (metadataCursor.moveToFirst()) {
                    displayName = metadataCursor.getString(0);
                    // getInt truncates the SIZE column to int range. An unknown size stays -1 and
                    // is written as is into the Content-Disposition size.
                    size = metadataCursor.getInt(1);
                }
            } finally {
                metadataCursor.close();
            }
        }

        // Providers that return no display name fall back to the uri's last path segment.
        if (displayName == null) {
            displayName = uri.getLastPathSegment();
        }

        // A null or wildcard mime type is replaced by the resolver's type, then by a guess from
        // the display name's extension.
        if (mimeType == null || mimeType.indexOf('*') != -1) {
            mimeType = contentResolver.getType(uri);
        }
        if (mimeType == null) {
            mimeType = MimeUtility.getMimeTypeByExtension(displayName);
        }
        if (size <= 0) {
            String uriString = java.net.URLDecoder.decode(uri.toString());
            if (uriString.startsWith("file://")) {
                Log.v("k9", uriString.substring("file://".length()));
                File f = new File(uriString.substring("file://".length()));
                size = f.length();
                if (size <= 0) {
                    String path = uri.getPath();
                    File file = new File(path);
                    size = file.length();
                }
            } else {
                Log.v("k9", "Not a file: " + uriString);
            }
        } else {
            Log.v("k9", "old attachment.size: " + size);
        }
        Log.v("k9", "new attachment.size: " + size);

        // temporary id for attachments from content:// uris
        int localId = counter++;
        Attachment attachment = new Attachment();
        attachment.uri = uri;
        attachment.contentType = mimeType;
        attachment.setName(name == null ? displayName : name);
        attachment.size = size;
        attachment.sendWithMessage = true;
        attachment.compressed = false;
        attachment.available = true;
        attachment.localId = (java.net.URLDecoder.decode(uri.toString()).startsWith("content://")) ? String
                .valueOf(localId) : null;
        attachment.contentId = cid;

        // A uri already in the list is dropped silently, and the list is not refreshed.
        boolean isNew = true;
        for (Attachment a : mAttachmentAdapter.attachments) {
            if (a.uri != null && a.uri.equals(uri)) {
                isNew = false;
                break;
            }
        }
        if (isNew) {
            mAttachmentAdapter.attachments.add(attachment);
            refreshAttachmentList(true);
        }
    }

    private void addServerAttachments(ArrayList<HashMap<String, String>> serverAttachments) {
        if (serverAttachments != null && serverAttachments.size() > 0) {
            // These are declared outside the loop, so a map missing one of the entries reuses the
            // value from the previous map.
            String fid = null, name = null;
            String size = null;
            String sFid = null;
            for (HashMap<String, String> ssar : serverAttachments) {
                // Within one map, a key equal to its own value is the file id.
                // "FILE_SIZE_ON_ECLOUD" holds the size. Any other key is the file key, and its
                // value is the name.
                for (String string : ssar.keySet()) {
                    if (string.equals(ssar.get(string))) {
                        fid = string;
                    } else if (string.equals("FILE_SIZE_ON_ECLOUD")) {
                        size = ssar.get(string);
                    } else {
                        name = ssar.get(string);
                        sFid = string;
                    }
                }
                boolean isNew = true;
                for (String uri : mAttachmentUris) {
                    if (uri.equals(fid)) {
                        isNew = false;
                        break;
                    } else {
                        continue;
                    }
                }

                if (isNew) {
                    synchronized (mAttachmentUris) {
                        mAttachmentUris.add(fid);
                    }
                    Attachment attachment = new Attachment();
                    attachment.fromCloud = true;
                    attachment.cloudFileKey = sFid;
                    attachment.cloudFileId = fid;
                    attachment.setName(name);
                    // A missing or non-numeric size throws NumberFormatException here.
                    attachment.size = Long.parseLong(size);
                    // Cloud entries are listed but not sent as MIME parts. They are deduplicated
                    // by file id through mAttachmentUris.
                    attachment.sendWithMessage = false;
                    mAttachmentAdapter.attachments.add(attachment);
                }
            }
            // Set whenever the list is non-empty, even if every entry was a duplicate.
            hasChanges = true;
        }
    }

    /**
     * Returns the first mobile number among the contact's phone rows, ordered by display name, or
     * null. A null uri or any query failure also gives null.
     */
    public String findContactName(Uri uri) {
        String contactName = null;
        Cursor cursor = null;
        if (uri != null) {
            String contactId = uri.getLastPathSegment();
            ContentResolver cr = getContentResolver();
            try {
                cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] {
                        "display_name", "data1"
                }, "contact_id=?",
                        new String[] {
                            contactId
                        }, "display_name" + " asc");
                if (cursor != null) {
                    cursor.moveToFirst();
                    if (cursor.getCount() > 0) {
                        while (!cursor.isAfterLast()) {
                            cursor.getString(cursor.getColumnIndex("display_name"));
                            String phoneNumber = cursor.getString(cursor.getColumnIndex("data1"));
                            cursor.moveToNext();
                            if (CommonUtils.isMobileNumber(phoneNumber)) {
                                contactName = phoneNumber;
                                break;
                            }
                        }
                    }
                    cursor.close();
                }
                return contactName;
            } catch (Exception e) {
                e.printStackTrace();
                return contactName;
            } finally {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }
        }
        return contactName;
    }

    /**
     * Any identity change marks the draft as changed.
     */
    private void setIdentity(Identity identity) {
        this.identity = identity;
        identityChanged = true;
        hasChanges = true;
    }

    private void setPanelState(VisibilityState panelState) {
        mQuotedTextView = panelState;
        // NONE hides the bar and both quoted views. HIDE keeps the bar with only the show icon.
        // SHOW uses the web view for HTML and the text field otherwise.
        if (mQuotedTextView == VisibilityState.NONE) {
            mQuotedTextBar.setVisibility(View.GONE);
            mQuotedTextPanel.setVisibility(View.GONE);
            mQuotedText.setVisibility(View.GONE);
            mQuotedTextWebView.setVisibility(View.GONE);
        } else if (mQuotedTextView == VisibilityState.SHOW) {
            mQuotedTextBar.setVisibility(View.VISIBLE);
            mQuotedTextShowIcon.setVisibility(View.GONE);
            mQuotedTextHideIcon.setVisibility(View.VISIBLE);
            mQuotedTextPanel.setVisibility(View.VISIBLE);
            if (mMessageFormat == Account.MessageFormat.HTML) {
                mQuotedText.setVisibility(View.GONE);
                mQuotedTextWebView.setVisibility(View.VISIBLE);
            } else {
                mQuotedText.setVisibility(View.VISIBLE);
                mQuotedTextWebView.setVisibility(View.GONE);
            }
        } else if (mQuotedTextView == VisibilityState.HIDE) {
            mQuotedTextBar.setVisibility(View.VISIBLE);
            mQuotedTextShowIcon.setVisibility(View.VISIBLE);
            mQuotedTextHideIcon.setVisibility(View.GONE);
            mQuotedTextPanel.setVisibility(View.GONE);
            mQuotedText.setVisibility(View.GONE);
            mQuotedTextWebView.setVisibility(View.GONE);
        }
    }

    /**
     * Walks the part tree depth first and returns false if any named leaf could not be loaded. i1
     * only counts the depth.
     */
    private boolean loadInlineParts(Part part, int i1) throws MessagingException {
        if (part.getBody() instanceof Multipart) {
            Multipart body = (Multipart)part.getBody();
            int count = body.getCount();
            boolean isok = true;
            for (int i = 0; i < count; i++) {
                Part bodyPart = body.getBodyPart(i);
                if (!loadInlineParts(bodyPart, i1 + 1)) {
                    isok = false;
                }
            }
            return isok;
        }
        // Leaves whose Content-Type has a name parameter are treated as attachments. Leaves
        // without one count as success.
        String name = MimeUtility.unfold(part.getContentType());
        name = MimeUtility.decode(MimeUtility.getHeaderParameter(name, "name"));
        if (name != null) {
            Body body = part.getBody();
            // A named leaf without a local attachment body makes the result false. Sibling parts
            // are still visited.
            if (body == null || !(body instanceof LocalStore.LocalAttachmentBody)) {
                return false;
            } else {
                LocalStore.LocalAttachmentBody localAttachmentBody = (LocalStore.LocalAttachmentBody)body;
                Uri contentUri = localAttachmentBody.getContentUri();
                String bodyContentId = MimeUtility.unfoldAndDecode(part.getContentId());
                // An unmapped Content-ID is added directly as an attachment carrying that id. An
                // id already in mContentIdMap is instead copied to a new file in the background
                // and added by path.
                if (!mContentIdMap.containsKey(bodyContentId)) {
                    addAttachmentWithDetails(contentUri, null, name, bodyContentId);
                    return true;
                } else {
                    new HandDrawSaveTask(asyncTaskHelper, contentUri).executeOnExecutor(executor,
                            null);
                    return true;
                }
            }
        }
        return true;
    }

}
