package com.cyrovio.mailapp.activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.cyrovio.mailapp.AppStorage;
import com.cyrovio.mailapp.mailapi.data.ServerSideAttachmentRef;
import com.cyrovio.mailapp.view.MessageWebView;
import com.cyrovio.mailapp.jsapi.WebEditor;
import com.cyrovio.mailapp.adapter.AddressListAdapter;
import com.fsck.k9.Account;
import com.fsck.k9.Identity;
import com.fsck.k9.K9;
import com.fsck.k9.activity.MessageReference;
import com.fsck.k9.controller.MessageController;
import com.fsck.k9.helper.AddressUtils;
import com.fsck.k9.helper.HtmlUtil;
import com.fsck.k9.mail.Address;
import com.fsck.k9.mail.Body;
import com.fsck.k9.mail.Message;
import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.mail.Multipart;
import com.fsck.k9.mail.Part;
import com.fsck.k9.mail.internet.MimeUtility;
import com.fsck.k9.mail.store.LocalStore;
import app.task.AutoCancelTask;
import app.task.CancelRegistry;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

public class MessageCompose extends K9Activity
        implements View.OnClickListener, View.OnFocusChangeListener {
    /**
     * Regular expression to remove a leading "AW:" prefix from subjects.
     */
    private static final Pattern replyPrefixPattern = Pattern.compile(
            "^AW[:\\s]\\s*",
            Pattern.CASE_INSENSITIVE);
    /**
     * The greedy leading .* makes group 1 match the last </body> tag. The flags make the match
     * case-insensitive and let dot cross line breaks.
     */
    private static final Pattern bodyEndPattern = Pattern.compile("(?si:.*(</body>).*?)");

    private boolean useServerAttachments;
    private MultiAutoCompleteTextView toInput;
    private MultiAutoCompleteTextView ccInput;
    private MultiAutoCompleteTextView bccInput;
    private EditText subjectInput;
    private EditText cursorInput;
    private View editorArea;
    private ArrayList<Attachment> attachDownloadList;
    public AttachmentAdapter attachmentAdapter;
    private EditText bodyEdit;
    private MessageWebView quoteWebView;
    private AttachmentLoader attachmentLoader;
    private TextView attachmentPlusView;
    /*
     * Account
     */
    private Account account;
    private LinearLayout attachmentsView;
    private Identity identity;
    private RecyclerView attachmentList2;
    /*
     * Store the message reference for reply/forward/edit draft
     */
    private MessageReference messageReference;
    private WebEditor editorBridge;
    private String extraText;
    private String references;
    private String inReplyTo;
    private boolean contentChanged;
    private Account.MessageFormat messageFormat;
    private AddressListAdapter suggestionsAdapter;
    private TextView ccLabel3;
    private boolean identityChanged = false;
    /**
     * Indicates that the source message has been processed at least once and should not
     * be processed on any subsequent loads. This protects us from adding attachments that
     * have already been added from the restore of the view state.
     */
    private boolean sourceMessageProcessed = false;
    private boolean hasChanges = false;

    /**
     * The database ID of this message's draft.
     */
    private long draftId;

    ArrayList<ServerSideAttachmentRef> serverAttachments;

    private HashMap<String, String> contentIdMap;

    private CancelRegistry asyncTaskHelper;

    private ExecutorService executor;

    /*
     * 上传附件时用到
     */
    private int attachmentCounter;

    private class HandDrawSaveTask extends AutoCancelTask<Void, Void, String> {
        Uri uri;

        public HandDrawSaveTask(CancelRegistry helper, Uri uri) {
            super(helper);
            this.uri = uri;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result != null) {
                addAttachmentView(result);
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            // If opening the stream throws, outFile stays null. The task then returns null and no
            // attachment view is added.
            File outFile = null;
            try {
                InputStream inputstream = context.getContentResolver().openInputStream(uri);
                String name = String.valueOf(System.currentTimeMillis());
                File folder = AppStorage.getTempDir();
                // The file name comes from the current time in milliseconds, so two saves in the
                // same millisecond use the same path.
                outFile = new File(folder, "handdraw_" + name + ".jpg");
                IOUtils.copy(inputstream, new FileOutputStream(outFile));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return outFile != null ? outFile.getPath() : null;
        }
    }

    /**
     * Keys of the parameters stored in the identity header of a draft.
     */
    private enum DraftParamKey {
        /**
         * These single-letter codes are the keys stored in the identity header of a draft.
         */
        LENGTH("l"), OFFSET("o"), MESSAGE_FORMAT("f"), SIGNATURE("s"), NAME("n"), EMAIL("e"), ORIGINAL_MESSAGE("m"), CURSOR_POSITION("p"), QUOTED_TEXT_MODE("q");

        private final String code;

        DraftParamKey(String code) {
            this.code = code;
        }

        /**
         * Returns only LENGTH and OFFSET.
         */
        public static DraftParamKey[] defaultKeys() {
            return new DraftParamKey[]{
                    LENGTH, OFFSET,};
        }

        public String getCode() {
            return code;
        }
    }

    class LabelClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The recipient fields are expanded before the tapped label's field takes focus.
            setRecipientsExpanded(true);
            if (view == toLabel) {
                toInput.requestFocus();
                showKeyboard(toInput);
            } else if (view == ccLabel2) {
                ccInput.requestFocus();
                showKeyboard(ccInput);
            } else if (view == bccLabel2) {
                bccInput.requestFocus();
                showKeyboard(bccInput);
            }
        }

    }

    class AttachmentViewHolder {
        ImageView icon;
        ImageView thumbnail;
        TextView nameView;
        TextView sizeView;
        RelativeLayout container;
        View divider;
    }

    private enum VisibilityState {
        NONE, SHOW, HIDE
    }

    public void collectAttachments(Part part, int collecttype, String cid) throws MessagingException {

        Body body = part.getBody();
        if (body instanceof Multipart) {
            Multipart multipart = (Multipart) body;
            int num = multipart.getCount();
            for (int i = 0; i < num; i++) {
                // The cid tag is passed down unchanged. Only LocalAttachmentBodyPart leaves are
                // collected; other leaves are ignored.
                collectAttachments(multipart.getBodyPart(i), collecttype + 1, cid);
            }
        } else if (part instanceof LocalStore.LocalAttachmentBodyPart) {
            MimeUtility.unfoldAndDecode(part.getDisposition());
            String contentType = MimeUtility.unfold(part.getContentType());
            String name = MimeUtility.getHeaderParameter(contentType, "name");
            String decodedName = MimeUtility.decode(name);

            if (decodedName == null) {
                name = MimeUtility.unfold(part.getDisposition());
                decodedName = MimeUtility.getHeaderParameter(name, "filename");
                decodedName = MimeUtility.decode(decodedName);
            }
            // A missing or non-numeric size parameter makes parseInt throw NumberFormatException.
            // That exception is not a MessagingException, so the caller's catch does not handle
            // it.
            long size = Integer.parseInt(MimeUtility.getHeaderParameter(
                    MimeUtility.unfold(part.getDisposition()), "size"));
            String mimeType = MimeUtility.getMimeTypeForViewing(part.getMimeType(), decodedName);
            ServerSideAttachmentRef sAttachment = new ServerSideAttachmentRef();
            // Parts with neither a Content-Type name nor a Content-Disposition filename are
            // skipped and do not advance the counter.
            if (decodedName != null) {
                // The same counter value becomes the server reference id and the attachment's
                // sourceUri, which links the two entries.
                int count = attachmentCounter++;
                Uri uri = null;
                Body bodypart = part.getBody();
                long id = ((LocalStore.LocalAttachmentBodyPart) part).getAttachmentId();
                if (bodypart != null) {
                    uri = ((LocalStore.LocalAttachmentBody) bodypart).getContentUri();
                }
                String contentIdRaw = MimeUtility.unfoldAndDecode(part.getContentId());

				/* XXX 避免下载手绘图 */
                if (!contentIdMap.containsKey(contentIdRaw)) {
                    addAttachment(count, uri, mimeType, decodedName, size, id, cid, contentIdRaw);

                    /* server side attachment ref generation begins */
                    sAttachment.id = String.valueOf(count);
                    sAttachment.fileName = decodedName;
                    sAttachment.type = cid;
                    sAttachment.size = size;
                    sAttachment.contentType = mimeType;
                    sAttachment.contentId = contentIdRaw;
                    sAttachment.uri = uri != null ? uri.toString() : null;

                    // The list is locked on its own monitor, so any other access must hold the
                    // same lock.
                    synchronized (serverAttachments) {
                        serverAttachments.add(sAttachment);
                    }
					/* server side attachment ref generation ends */
                } else {
                    new HandDrawSaveTask(asyncTaskHelper, uri).executeOnExecutor(executor, null);
                }
            }
        }
    }

    private void addAttachment(int count, Uri uri, String mimeType, String decodedName, long size, long id, String cid, String contentIdRaw) {
        Attachment attachment = new Attachment();
        attachment.uri = uri;
        attachment.mimeType = mimeType;
        attachment.setName(decodedName);
        attachment.size = size;
        attachment.attachmentId = id;
        // The path field holds the content ID, and sourceUri holds the counter value.
        attachment.path = contentIdRaw;
        // cid must not be null. Only the "upload" tag marks the entry as downloading.
        attachment.downloading = cid.equals("upload");
        attachment.inline = false;
        // An attachment counts as loaded only when its body supplied a content URI.
        attachment.loaded = uri != null;
        attachment.sourceUri = String.valueOf(count);

        attachmentAdapter.attachments.add(attachment);
        refreshAttachmentList(false);
    }

    private void loadSourceMessage(Message message) {
        Intent intent = getIntent();
        intent.getAction();
        // The reply, forward and edit-draft modes are chosen by this extra, not by the intent's
        // action.
        final String intentActionExtraStr = getIntent().getStringExtra("action_extra_str");
        try {
            if ("com.cyrovio.mailapp.intent.action.REPLY".equals(intentActionExtraStr)
                    || "com.cyrovio.mailapp.intent.action.REPLY_ALL".equals(intentActionExtraStr)) {
                if (message.getSubject() != null) {
                    // Only one leading "AW:" is removed. Example: "AW: Hello" becomes "Re: Hello",
                    // and "AW: Re: Hi" stays "Re: Hi".
                    String matchString = replyPrefixPattern.matcher(message.getSubject()).replaceFirst("");

                    // Check if the subject already starts with "Re:".
                    if ((matchString.toLowerCase().startsWith("re:"))) {
                        subjectInput.setText(matchString);
                    } else {
                        final String REPLY_PREFIX = "Re: ";
                        subjectInput.setText(REPLY_PREFIX + matchString);
                    }
                } else {
                    subjectInput.setText("");
                }

                Address[] replyToAddresses;
                // Reply-To takes precedence over From. The same array later keeps reply-all from
                // listing these addresses twice.
                if (message.getReplyTo().length > 0) {
                    replyToAddresses = message.getReplyTo();
                } else {
                    replyToAddresses = message.getFrom();
                }
                addAddresses(toInput, replyToAddresses);

                if ((message.getMessageId() != null) && (message.getMessageId().length() > 0)) {
                    inReplyTo = message.getMessageId();
                    if ((message.getReferences() != null) && (message.getReferences().length > 0)) {
                        StringBuffer refBuffer = new StringBuffer();
                        for (int i = 0; i < message.getReferences().length; i++) {
                            refBuffer.append(message.getReferences()[i]);
                        }
                        // Example: a References value of "<a>" and a Message-ID of "<b>" give "<a>
                        // <b>".
                        references = refBuffer.toString() + " " + inReplyTo;
                    } else {
                        references = inReplyTo;
                    }
                } else {
                    if (K9.DEBUG) {
                        Log.d("k9", "could not get Message-ID.");
                    }
                }
                // Quote the message and setup the UI.
                loadMessageBody(false);
                if ("com.cyrovio.mailapp.intent.action.REPLY_ALL".equals(intentActionExtraStr)
                        || "com.cyrovio.mailapp.intent.action.REPLY".equals(intentActionExtraStr)) {
                    Address[] tmpToAddrs = message.getRecipients(Message.RecipientType.TO);

                    Identity useIdentity = null;
                    // The first To address that matches one of the account's identities wins. Cc
                    // is searched only when no To address matches.
                    for (Address addr : tmpToAddrs) {
                        Identity identity = account.findIdentity(addr);
                        if (identity != null) {
                            useIdentity = identity;
                            break;
                        }
                    }
                    if (useIdentity == null) {
                        Address[] ccAddrs = message.getRecipients(Message.RecipientType.CC);
                        if (ccAddrs.length > 0) {
                            for (Address addr : ccAddrs) {
                                Identity identity = account.findIdentity(addr);
                                if (identity != null) {
                                    useIdentity = identity;
                                    break;
                                }
                            }
                        }
                    }

					/*
                     *  增加当回复邮件的时候,自动切换回复邮箱账号为真正收到邮件的邮箱地址
					 */
                    if (useIdentity != null && useIdentity != account.getIdentity(0)) {
                        setIdentity(useIdentity);
                    }
                }

                if ("com.cyrovio.mailapp.intent.action.REPLY_ALL".equals(intentActionExtraStr)) {
                    // From is added separately only when Reply-To was used. Otherwise From is
                    // already in the To field.
                    if (message.getReplyTo().length > 0) {
                        for (Address address : message.getFrom()) {
                            if (!account.isAnIdentity(address)) {
                                addRecipient(toInput, address);
                            }
                        }
                    }
                    for (Address address : message.getRecipients(Message.RecipientType.TO)) {
                        if (!account.isAnIdentity(address) &&
                                !AddressUtils.contains(replyToAddresses, address)) {
                            addRecipient(toInput, address);
                        }
                    }
                    if (message.getRecipients(Message.RecipientType.CC).length > 0) {
                        for (Address address : message.getRecipients(Message.RecipientType.CC)) {
                            if (!account.isAnIdentity(address) &&
                                    !AddressUtils.contains(replyToAddresses, address)) {
                                addRecipient(ccInput, address);
                            }
                        }
                        // The Cc field is shown whenever the source had Cc recipients, even if all
                        // of them were filtered out as own identities.
                        ccInput.setVisibility(View.VISIBLE);
                    }
                }
            } else if ("com.cyrovio.mailapp.intent.action.FORWARD".equals(intentActionExtraStr)) {
                subjectInput.setText("Fw: " + message.getSubject());

                // Let MessageCompose do the quoting.
                loadMessageBody(false);
                // Attachments are added only on the first pass. This keeps a restored view from
                // getting them twice.
                if (!sourceMessageProcessed) {
                    if (!useServerAttachments) {
                        attachSourceParts(message, 0);
                    } else {
                        collectAttachments(message, 0, "internal");
                        if (contentChanged) {
                            ccLabel3.setVisibility(View.VISIBLE);
                        }
                    }
                }
            } else if ("com.cyrovio.mailapp.intent.action.EDIT_DRAFT".equals(intentActionExtraStr)) {
                final String VISIBILITY_NONE = "NONE";
                String shouldVisible = VISIBILITY_NONE;
                draftId = MessageController.getInstance(getApplication()).getDatabaseId(message);
                subjectInput.setText(message.getSubject());
                addAddresses(toInput, message.getRecipients(Message.RecipientType.TO));
                if (message.getRecipients(Message.RecipientType.CC).length > 0) {
                    addAddresses(ccInput, message.getRecipients(Message.RecipientType.CC));
                    ccInput.setVisibility(View.VISIBLE);
                }
                Address[] bccRecipients = message.getRecipients(Message.RecipientType.BCC);
                if (bccRecipients.length > 0) {
                    addAddresses(bccInput, bccRecipients);
                    String senderAddress = account.getAlwaysBcc();
                    // The Bcc field stays hidden when its only entry is the account's always-Bcc
                    // address.
                    if (bccRecipients.length == 1 && senderAddress != null && senderAddress.equals(bccRecipients[0].toString())) {
                        bccInput.setVisibility(View.GONE);
                    } else {
                        bccInput.setVisibility(View.VISIBLE);
                    }
                    showRecipientFields();
                }

                // Have the old In-Reply-To header
                String[] inReplyToHeaders = message.getHeader("In-Reply-To");
                if (inReplyToHeaders != null && inReplyToHeaders.length >= 1) {
                    inReplyTo = inReplyToHeaders[0];
                }
                // And also the old References headers
                String[] referencesHeaders = message.getHeader("References");
                if (referencesHeaders != null && referencesHeaders.length >= 1) {
                    references = referencesHeaders[0];
                }

				/*
                 * Parse the identity header used for signature, replyTo, etc.
				 */
                Map<DraftParamKey, String> params = new HashMap<DraftParamKey, String>();
                // Without this header, params stays empty and every field below falls back to the
                // current identity.
                if (message.getHeader("X-K9mail-Identity") != null && message.getHeader("X-K9mail-Identity").length > 0 && (message.getHeader("X-K9mail-Identity")[0] != null)) {
                    params = parseIdentity(message.getHeader("X-K9mail-Identity")[0]);
                }

                Identity dump = new Identity();
                if (params.containsKey(DraftParamKey.SIGNATURE)) {
                    // A signature stored in the draft forces signature use on.
                    dump.setSignatureUse(true);
                    dump.setSignature(params.get(DraftParamKey.SIGNATURE));
                } else {
                    dump.setSignatureUse(message.getFolder().getAccount().getSignatureUse());
                    dump.setSignature(identity.getSignature());
                }
                if (params.containsKey(DraftParamKey.NAME)) {
                    dump.setName(params.get(DraftParamKey.NAME));
                    identityChanged = true;
                } else {
                    dump.setName(identity.getName());
                }
                if (params.containsKey(DraftParamKey.EMAIL)) {
                    dump.setEmail(params.get(DraftParamKey.EMAIL));
                    identityChanged = true;
                } else {
                    dump.setEmail(identity.getEmail());
                }

                // Try to load message reference from identity
                if (params.containsKey(DraftParamKey.ORIGINAL_MESSAGE)) {
                    // The reference is cleared first, so a value that fails to decode leaves it
                    // null.
                    messageReference = null;

                    try {
                        messageReference = new MessageReference(params.get(DraftParamKey.ORIGINAL_MESSAGE));
                    } catch (MessagingException e) {
                        Log.e("k9", "Could not decode message reference in identity.", e);
                    }
                }

                // The cursor position falls back to 0 when the stored value is not a number.
                int cursorPosition = 0;
                if (params.containsKey(DraftParamKey.CURSOR_POSITION)) {
                    try {
                        cursorPosition = Integer.valueOf(params.get(DraftParamKey.CURSOR_POSITION));
                    } catch (Exception e) {
                        Log.e("k9", "Could not parse cursor position for MessageCompose; continuing.", e);
                    }
                }
                if (params.containsKey(DraftParamKey.QUOTED_TEXT_MODE)) {
                    shouldVisible = params.get(DraftParamKey.QUOTED_TEXT_MODE);
                }

                // The fallbacks above still read the previous identity, so this replacement must
                // come after them.
                identity = dump;

                Integer lengthPosition = 0;
                Integer offsetPosition = 0;
                if (params.get(DraftParamKey.LENGTH) != null) {
                    lengthPosition = Integer.valueOf(params.get(DraftParamKey.LENGTH));
                }
                if (params.get(DraftParamKey.OFFSET) != null) {
                    offsetPosition = Integer.valueOf(params.get(DraftParamKey.OFFSET));
                }

                String messageFormatString = params.get(DraftParamKey.MESSAGE_FORMAT);
                // Drafts without a stored format load the whole body as HTML and return early. The
                // finally block still runs.
                if (messageFormatString == null) {
                    editorBridge.setBodyContent(extractBodyText(message, Account.MessageFormat.HTML, true));
                    messageFormat = Account.MessageFormat.HTML;
                    // shouldVisible must name a VisibilityState constant; valueOf throws
                    // IllegalArgumentException otherwise.
                    setPanelState(VisibilityState.valueOf(shouldVisible));
                    if (!useServerAttachments) {
                        if (!attachSourceParts(message, 0)) {
                            showConfirmDialog(message);
                        }
                    } else {
                        collectAttachments(message, 0, "upload");
                    }
                    return;
                }
                // Use the message format stored with the draft
                messageFormat = Account.MessageFormat.valueOf(messageFormatString);

                //Get the text limited to content
                if (messageFormat == Account.MessageFormat.HTML) {
                    Part part = MimeUtility.findFirstPartByMimeType(message, "text/html");
                    if (part != null) {
                        String text = MimeUtility.getTextFromPart(part);
                        if (K9.DEBUG) {
                            Log.d("k9", "Loading message with offset " + offsetPosition +
                                    ", length " + lengthPosition + ". Text length is " +
                                    text.length() + ".");
                        }
                        String textcontent = "";
                        try {
                            // Example: with a 100-character text, offset 10 and length 30,
                            // characters 10 to 39 go to the editor and the rest is treated as
                            // quoted. When offset plus length runs past the end, the editor takes
                            // everything from the offset on.
                            textcontent = text.substring(offsetPosition, offsetPosition + lengthPosition);
                        } catch (StringIndexOutOfBoundsException e) {
                            textcontent = text.substring(offsetPosition);
                        }

                        String intactText = extractHandDrawerImages(extractAttachments(textcontent));

                        editorBridge.setBodyContent(HtmlUtil.prepareForEditor(intactText));

                        StringBuilder quoted = new StringBuilder();
                        // The quoted part is everything outside the edited range: the head before
                        // the offset plus any tail after it. In the example above, that is
                        // characters 0 to 9 plus 40 to 99.
                        quoted.append(text.substring(0, offsetPosition));
                        try {
                            quoted.append(text.substring(offsetPosition + lengthPosition));
                        } catch (StringIndexOutOfBoundsException e) {
                            // the stored length reaches past the end, so nothing follows it
                        }

                        // The quote view is built only when text exists outside the edited range.
                        if (quoted.length() > 0) {
                            attachmentLoader = new AttachmentLoader();
                            attachmentLoader.setQuotedContent(quoted);
                            attachmentLoader.setInsertionPoint(offsetPosition);

                            quoteWebView.loadDataWithBaseURL("http://", attachmentLoader.toHtml(), "text/html", "utf-8", null);

                        }
                    }
                } else if (messageFormat == Account.MessageFormat.TEXT) {
                    Part part = MimeUtility.findFirstPartByMimeType(message, "text/plain");
                    if (part != null) {
                        String text = MimeUtility.getTextFromPart(part);
                        // Plain-text drafts split on LENGTH alone; OFFSET is not used here. The
                        // character at index LENGTH is dropped as a separator. Example: with
                        // length 5, "Hello\n> q" gives the head "Hello" and the tail "> q". The +1
                        // check keeps the tail non-empty.
                        if (lengthPosition != null && lengthPosition + 1 < text.length()) {
                            String head = text.substring(0, lengthPosition);
                            String tail = text.substring(lengthPosition + 1, text.length());
                            head = extractAttachments(head);
                            head = extractHandDrawerImages(head);
                            editorBridge.setBodyContent(head);
                            bodyEdit.setText(tail);
                        } else {
                            String textadd = extractAttachments(text);
                            textadd = extractHandDrawerImages(textadd);
                            editorBridge.setBodyContent(textadd);
                        }
                    }
                } else {
                    Log.e("k9", "Unhandled message format.");
                }
                // Set the cursor position if we have it.
                try {
                    // An out-of-range position throws here and is logged, leaving the selection
                    // unchanged.
                    cursorInput.setSelection(cursorPosition);
                } catch (Exception e) {
                    Log.e("k9", "Could not set cursor position in MessageCompose; ignoring.", e);
                }

                setPanelState(VisibilityState.valueOf(shouldVisible));
                if (!useServerAttachments) {
                    if (!sourceMessageProcessed) {
                        if (!attachSourceParts(message, 0)) {
                            showConfirmDialog(message);
                        }
                    }
                } else {
                    collectAttachments(message, 0, "upload");
                }
            }
        } catch (MessagingException me) {
            Log.e("k9", "Error while processing source message: ", me);
        } finally {
            // Runs on every exit, including the early return and a MessagingException, so a failed
            // load is not retried. Other exceptions still propagate, such as a
            // NumberFormatException from LENGTH, OFFSET or the size parameter, or an unknown
            // format or quoted-text mode.
            sourceMessageProcessed = true;
            if ("com.cyrovio.mailapp.intent.action.EDIT_DRAFT".equals(intentActionExtraStr)) {
                // Filling the fields from a draft counts as no user change.
                hasChanges = false;
            }
        }
    }

    /**
     * Recursively cuts every block between the start and end markers out of the content. Text
     * before each block goes into the builder, and each block's parsed entries go into
     * attachDownloadList. The text after the last block is returned rather than appended, so the
     * caller must add it. Each start marker must be followed by an end marker, because a missing
     * end marker makes indexOf return -1 and substring throw. Recursion depth equals the number of
     * blocks.
     */
    private String stripAttachmentBlocks(StringBuilder builder, String content) {
        if (content == null || !content.contains("<!-- ATTACHDOWNLOAD -->") || !content.contains("attachDownload")) {
            return content;
        }
        int index = content.indexOf("<!-- ATTACHDOWNLOAD -->");
        int endIndex = content.indexOf("<!-- ATTACHDOWNLOADEND -->");
        String contentBefore = content.substring(0, index);
        builder.append(contentBefore == null ? "" : contentBefore);
        index += "<!-- ATTACHDOWNLOAD -->".length();
        ArrayList<Attachment> atts = parseAttachmentBlock(content.substring(index, endIndex));
        if (atts != null && !atts.isEmpty()) {
            attachDownloadList.addAll(atts);
        }
        endIndex += "<!-- ATTACHDOWNLOADEND -->".length();
        return stripAttachmentBlocks(builder, content.substring(endIndex));
    }

}
