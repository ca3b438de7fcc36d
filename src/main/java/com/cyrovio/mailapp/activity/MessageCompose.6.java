package com.cyrovio.mailapp.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.CommonUtils;
import com.cn21.android.utils.UriUtils;
import com.cyrovio.mailapp.AppStorage;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.MailAccount;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.mailapi.data.SignatureAndPersonalInfo;
import com.cyrovio.mailapp.view.MessageWebView;
import com.cyrovio.mailapp.view.Text2BubblesViewGroup;
import com.cyrovio.mailapp.adapter.AddressListAdapter;
import com.cyrovio.mailapp.jsapi.WebEditor;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.fsck.k9.Identity;
import com.fsck.k9.Preferences;
import com.fsck.k9.crypto.PgpData;
import com.fsck.k9.helper.HtmlHelper;
import com.fsck.k9.helper.StringHelper;
import com.fsck.k9.mail.Address;
import com.fsck.k9.mail.internet.TextBody;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MessageCompose extends K9Activity implements View.OnClickListener, View.OnFocusChangeListener {

    private static int RESIZE_ACTUAL = 0;
    private static int RESIZE_SMALL = 1;
    private static int RESIZE_MEDIUM = 2;
    private static int RESIZE_LARGE = 3;

    private TextView accountLabel;
    private FrameLayout attachmentPanelLeft;
    private boolean isEncrypted;
    private FrameLayout attachmentLayout;
    private FrameLayout alignFrame;
    private FrameLayout highlightFrame;
    private View bodyDivider;
    private Text2BubblesViewGroup toBubbles;
    private TextView toLabel;
    private ImageView contactIconTo;
    private Text2BubblesViewGroup ccBubbles;
    private TextView ccLabel2;
    private Text2BubblesViewGroup bccBubbles;
    private TextView bccLabel2;
    private View attachmentHeader;
    private EditText subjectInput;
    /**
     * Cached summary width in pixels; zero or less means it has not been measured yet.
     */
    int pendingRequest;
    private ImageView attachIcon;

    // 附件
    public AttachmentAdapter attachmentAdapter;
    private EditText bodyEdit;
    private AttachmentLoader attachmentLoader;
    private CheckBox signCheckBox;
    private String quotedText;
    private TextView bccSummaryView;
    private TextView signerNameView;
    private TextView ccSummaryView;
    private TextView signerEmailView;
    private TextView replyToLabel;
    private TextView addCcLabel;
    private TextView addBccLabel;
    private Context context;
    private View attachmentArea2;
    private Account account;
    private TextView attachHintLabel;
    private LinearLayout contactBar;
    private Identity identity;
    private ImageView attachIcon2;
    private TextView attachmentCountText;
    private RecyclerView attachmentList2;
    private WebEditor htmlBridge;
    private WebEditor editorBridge;
    private String extraText;

    // 联系人建议
    private View bubbleHintView;
    private boolean contentChanged;
    private Account.MessageFormat messageFormat;
    private AddressListAdapter suggestionAdapter;
    private MultiAutoCompleteTextView focusedInput;
    private boolean ccVisible;
    private LinearLayout bodyLayout;
    private TextView fromLabel;
    private LinearLayout textStyleBar;
    private LinearLayout attachmentLayout2;
    private View attachPanel;
    private FrameLayout attachmentContainer;

    /**
     * While this is NONE, a TEXT body leaves out the bodyEdit text.
     */
    private VisibilityState panelState = VisibilityState.NONE;

    /**
     * Starts null; the PGP methods below dereference it without a check.
     */
    private PgpData pgpData = null;

    private ArrayList<AttachmentInfo> imageAttachments; // 涂鸦的图片

    private int currentTaskId; // 缩放图片的当前resize比列

    private BroadcastReceiver broadcastReceiver;

    /**
     * True after recipients were collapsed into summaries.
     */
    boolean sendingFlag;

    private enum VisibilityState {
        NONE, SHOW, HIDE
    }

    class AttachmentInfo {

        String address;
        String value;
    }

    /**
     * Collapses recipients into one-line summaries when flag is false and restores the bubbles
     * when flag is true. The restore runs only if the previous call collapsed them. sendingFlag
     * starts false and only a collapsing call sets it to true, so a first call with true changes
     * nothing.
     */
    private void updateRecipientsVisibility(boolean flag) {
        boolean flag1 = true;
        if (flag != sendingFlag) {
            flag1 = false;
        }
        if (flag) {
            sendingFlag = false;
        } else {
            sendingFlag = true;
        }
        if (flag && flag1) {
            toLabel.setVisibility(View.GONE);
            ccLabel2.setVisibility(View.GONE);
            bccLabel2.setVisibility(View.GONE);
            toBubbles.setVisibility(View.VISIBLE);
            if (ccBubbles.hasRecipients()) {
                ccBubbles.setVisibility(View.VISIBLE);
            }
            if (bccBubbles.hasRecipients()) {
                bccBubbles.setVisibility(View.VISIBLE);
            }
        } else if (!flag) {
            // 计算收件人摘要可用的文本宽度
            if (pendingRequest <= 0 && bodyDivider != null) {
                // The available width is measured once and cached while pendingRequest stays above
                // zero. Example: a divider 720 px wide with 16 px padding each side, and a label
                // with 8 px each side, gives 720 - 16 - 16 - 8 - 8 = 672.
                pendingRequest = (bodyDivider.getMeasuredWidth() - bodyDivider.getPaddingLeft()
                        - bodyDivider.getPaddingRight() - toLabel.getPaddingLeft() - toLabel.getPaddingRight());
            }

            TextPaint textpaint = toLabel.getPaint();
            String to = toBubbles.getTruncatedSummary(pendingRequest, textpaint);
            String cc = ccBubbles.getTruncatedSummary(pendingRequest, textpaint);
            String bcc = bccBubbles.getTruncatedSummary(pendingRequest, textpaint);
            // A field whose summary is blank keeps its bubbles as they were, so an empty Cc or Bcc
            // row is not replaced by a label.
            if (!StringHelper.isBlank(to)) {
                toLabel.setVisibility(View.VISIBLE);
                toLabel.setText(to);
                toBubbles.setVisibility(View.GONE);
            }
            if (!StringHelper.isBlank(cc)) {
                ccLabel2.setVisibility(View.VISIBLE);
                ccLabel2.setText(cc);
                ccBubbles.setVisibility(View.GONE);
            }
            if (!StringHelper.isBlank(bcc)) {
                bccLabel2.setVisibility(View.VISIBLE);
                bccLabel2.setText(bcc);
                bccBubbles.setVisibility(View.GONE);
            }
        }
    }

    private void showSendOptions() {
        ShareDialog2.show(MessageCompose.this, account, new ShareDialog2.ShareListener() {

            @Override
            public void onShareSelected(int selectId) {
            	trackSendChannel(selectId);
            }

            @Override
            public void onShareDismissed(DialogInterface dialoginterface) {
            }

            @Override
            public void onPromptChanged(boolean flag, DialogInterface dialoginterface) {
            }

        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialoginterface) {
            }
        }, true);
    }

    /**
     * Returns null rather than an empty list when the body has no inline attachments. Each parsed
     * attachment starts out selected.
     */
    private ArrayList<Attachment> extractAttachments(String body) {
        ArrayList<Attachment> attachments = new ArrayList<Attachment>();
        ArrayList<MessageWebView.InlineAttachment> ialist = MessageWebView.parseAttachments(body);
        if (ialist == null || ialist.isEmpty()) {
            return null;
        }
        for (MessageWebView.InlineAttachment a : ialist) {
            Attachment attachment = new Attachment();
            attachment.size = a.getSize();
            attachment.partId = a.getPartId();
            attachment.setName(a.getName());
            attachment.selected = true;
            attachments.add(attachment);
        }
        return attachments;
    }

    private void openSocialPrompt() {
        MessageSocialComposePromptActivity.start(MessageCompose.this);
    }

    private void updateSuggestions() {
        // Does nothing while the hint is already showing. Addresses from To, Cc and Bcc are listed
        // in that order with duplicates kept, and the hint appears only if the adapter ends up
        // non-empty.
        if (bubbleHintView.getVisibility() == View.VISIBLE) {
            return;
        }
        Address[] to = toBubbles.getAddresses();
        Address[] cc = ccBubbles.getAddresses();
        Address[] bcc = bccBubbles.getAddresses();
        ArrayList<Address> list = new ArrayList<Address>();
        if (to != null && to.length > 0) {
            list.addAll(Arrays.asList(to));
        }
        if (cc != null && cc.length > 0) {
            list.addAll(Arrays.asList(cc));
        }
        if (bcc != null && bcc.length > 0) {
            list.addAll(Arrays.asList(bcc));
        }
        suggestionAdapter.setItems(list);
        if (!suggestionAdapter.isEmpty()) {
            suggestionAdapter.notifyDataSetChanged();
            bubbleHintView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 发件帐户与当前帐户相同时才显示列表。
     */
    private void updateAttachmentListVisibility() {
        Account ac = AccountUtils.getCurrentAccount(context);
        String acId = ac != null ? ac.getUuid() : "";
        if (account.getUuid().equals(acId)) {
            attachmentList2.setVisibility(View.VISIBLE);
        } else {
            attachmentList2.setVisibility(View.GONE);
        }
    }

    /**
     * 按当前比例压缩图片附件。
     */
    private void resizeImageAttachments() {
        if (attachmentAdapter == null) {
            return;
        }
        final ArrayList<Attachment> list = attachmentAdapter.attachments;
        if (list == null || list.size() <= 0) {
            return;
        }
        File file = AppStorage.getAttachmentDir(); // 暂存目录
        // The directory is emptied before compressing because each copy is written here under the
        // attachment's name. Clearing it afterwards would delete the new copies.
        File[] files = file.listFiles(); // 清空暂存目录
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                files[i].delete();
            }
        }


        // Compresses only images still marked downloading that have no sourceUri. The uri switches
        // to the copy only if the copy was written; otherwise the original uri stays.
        for (Attachment a : attachmentAdapter.attachments) {
            if (a.downloading && a.sourceUri == null && a.mimeType.startsWith("image/")) {
                File newfile = new File(AppStorage.getAttachmentDir(), a.name);
                File oldfile = new File(UriUtils.getRealPath(context, a.uri));
                CommonUtils.compressImage(oldfile, getImageScaleRatio(), getImageQuality(), newfile);
                if (newfile.exists()) {
                    a.uri = Uri.fromFile(newfile);
                }
            }
        }
        // Reset to RESIZE_ACTUAL, so later scale and quality lookups return 1.0 until a new level
        // is chosen.
        currentTaskId = RESIZE_ACTUAL;
    }

    /**
     * RESIZE_SMALL, RESIZE_MEDIUM and RESIZE_LARGE map to 0.2, 0.4 and 0.8. Any other level,
     * including RESIZE_ACTUAL, gives 1.0.
     */
    private float getImageScaleRatio() {
        float scale = 1.0f;

        if (currentTaskId == RESIZE_SMALL) {
            scale = 0.2f;
        } else if (currentTaskId == RESIZE_MEDIUM) {
            scale = 0.4f;
        } else if (currentTaskId == RESIZE_LARGE) {
            scale = 0.8f;
        }

        return scale;
    }

    /**
     * Uses the same levels as getImageScaleRatio; any level other than the three reduced ones
     * gives quality 1.0.
     */
    private float getImageQuality() {
        float quality = 1.0f;

        if (currentTaskId == RESIZE_SMALL) {
            quality = 0.09990001f;
        } else if (currentTaskId == RESIZE_MEDIUM) {
            quality = 0.17760001f;
        } else if (currentTaskId == RESIZE_LARGE) {
            quality = 0.4f;
        }

        return quality;
    }

    /**
     * 去除可用帐号中的不合格的天翼邮箱
     *
     */
    private Account[] getSendableAccounts() {
        Preferences prefs = Preferences.getPreferences(MessageCompose.this);
        Account accounts[] = prefs.getAccounts();
        // Accounts are narrowed to those passing is189Account only when contentChanged is set; the
        // result can then be an empty array.
        if (contentChanged) {
            List<Account> list = new ArrayList<Account>();
            for (int i = 0; i < accounts.length; i++) {
                Account a = accounts[i];
                if (AccountUtils.is189Account(a)) {
                    list.add(a);
                }
            }

            accounts = new Account[list.size()];
            list.toArray(accounts);
        }
        return accounts;
    }

    /**
     * 获取签名内容。
     */
    private String resolveSignatureText() {
        // The app-wide signature is used unless per-account signatures are enabled. In both cases
        // structured personal info wins over plain text, and per-account info is read only from a
        // MailAccount.
        String signature = "";
        if (!MessageSignatureSetupActivity.isAccountsSignatureEnabled()) {
            SignatureAndPersonalInfo data = MessageSignatureSetupActivity.getPersonalInfo();
            if (data != null) {
                signature = buildSignatureHtml(data);
            } else {
                signature = MessageSignatureSetupActivity.getAppMessageSignature();
                // A null signature becomes "" so setText and toHtmlDocument never receive null.
                if (TextUtils.isEmpty(signature)) {
                    signature = "";
                }
                // Only in the plain-text fallback are these rows hidden. The raw text is shown in
                // attachHintLabel before it is turned into an HTML document.
                bccSummaryView.setVisibility(View.GONE);
                ccSummaryView.setVisibility(View.GONE);
                replyToLabel.setVisibility(View.GONE);
                addCcLabel.setVisibility(View.GONE);
                addBccLabel.setVisibility(View.GONE);
                attachmentArea2.setVisibility(View.GONE);
                attachHintLabel.setVisibility(View.VISIBLE);
                attachHintLabel.setText(signature);
                signature = toHtmlDocument(signature);
            }
        } else {
            SignatureAndPersonalInfo data = null;
            if (account instanceof MailAccount) {
                data = ((MailAccount) account).getSignatureInfo();
            }
            if (data != null) {
                signature = buildSignatureHtml(data);
            } else {
                signature = account.getSignature();
                if (TextUtils.isEmpty(signature)) {
                    signature = "";
                }
                bccSummaryView.setVisibility(View.GONE);
                ccSummaryView.setVisibility(View.GONE);
                replyToLabel.setVisibility(View.GONE);
                addCcLabel.setVisibility(View.GONE);
                addBccLabel.setVisibility(View.GONE);
                attachmentArea2.setVisibility(View.GONE);
                attachHintLabel.setVisibility(View.VISIBLE);
                attachHintLabel.setText(signature);
                signature = toHtmlDocument(signature);
            }
        }
        return signature;
    }

    /**
     * 计算编辑内容的HashCode。
     */
    private int computeContentHash() {
        int ret = 0;
        String subject = subjectInput.getText().toString().trim();
        if (!TextUtils.isEmpty(subject)) {
            ret += subject.hashCode();
        }
        String content = editorBridge.getHtml().trim();
        if (!TextUtils.isEmpty(content)) {
            ret += content.hashCode();
        }
        int count = 0;
        Address[] to = toBubbles.getAddresses();
        if (to != null && to.length > 0) {
            count = to.length;
            for (int i = 0; i < count; i++) {
                ret += to[i].toString().hashCode();
            }
        }
        Address[] cc = ccBubbles.getAddresses();
        if (cc != null && cc.length > 0) {
            count = cc.length;
            for (int i = 0; i < count; i++) {
                ret += cc[i].toString().hashCode();
            }
        }
        Address[] bcc = bccBubbles.getAddresses();
        if (bcc != null && bcc.length > 0) {
            count = bcc.length;
            for (int i = 0; i < count; i++) {
                ret += bcc[i].toString().hashCode();
            }
        }

        if (attachmentAdapter.attachments != null) {
            Log.e("dbg", "az:" + attachmentAdapter.attachments.size());
            for (Attachment a : attachmentAdapter.attachments) {
                if (!TextUtils.isEmpty(a.name)) {
                    ret += a.name.hashCode();
                }
                if (a.uri != null && !TextUtils.isEmpty(a.uri.toString())) {
                    ret += a.uri.toString().hashCode();
                }
                if (!TextUtils.isEmpty(a.partId)) {
                    ret += a.partId.hashCode();
                }
            }
        }

        return ret;
    }

    public void onEncryptedDataCheck() {
        // Sends only when encrypted data exists; otherwise a toast is shown and nothing is sent.
        if (pgpData.getEncryptedData() != null) {
            validateAndSend();
        } else {
            CommonUtils.showShortToast(
                context, context.getResources().getString(StringRes.PGP_UNAVAILABLE));
        }
    }

    public void onEncryptionKeysCheck() {
        if (pgpData.hasEncryptionKeys()) {
            validateAndSend();
        } else {
            CommonUtils.showShortToast(
                context, context.getResources().getString(StringRes.PGP_UNAVAILABLE));
        }
    }

    public void registerErrorReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("err_code");
        // Registered with LocalBroadcastManager, so only in-process broadcasts with action
        // "err_code" reach the receiver.
        LocalBroadcastManager.getInstance(MessageCompose.this).registerReceiver(broadcastReceiver, filter);
    }

    public void updateSignatureUi() {
        // update the sign toggle
        if (!pgpData.hasSignatureKey()) {
            signCheckBox.setText(StringRes.SIGN_UNAVAILABLE);
            signCheckBox.setChecked(false);
            signerNameView.setVisibility(View.INVISIBLE);
            signerEmailView.setVisibility(View.INVISIBLE);
        } else {
            signCheckBox.setText("");
            signCheckBox.setChecked(true);
            signerNameView.setVisibility(View.VISIBLE);
            signerEmailView.setVisibility(View.VISIBLE);
            signerNameView.setText(StringRes.SIGNATURE_SIGNED_BY);
            signerEmailView.setText("");
            String userId = pgpData.getSignatureUserId();

            if (userId == null) {
                // Looked up from the crypto provider and stored in pgpData, so later calls reuse
                // it.
                userId = account.getCryptoProvider().getUserId(this, pgpData.getSignatureKeyId());
                pgpData.setSignatureUserId(userId);
            }

            if (userId != null) {
                String[] email = pgpData.getSignatureUserId().split(" <", 2);
                signerNameView.setText(email[0]);

                if (email.length > 1) {
                    signerEmailView.setText("<" + email[1]);
                }
            }
        }
    }

    private String appendSignatureText(String text) {
        // When quoted text is present, appendSignature handles the signature. Otherwise the
        // signature is added only if the identity uses one and it is not empty.
        if (!TextUtils.isEmpty(quotedText)) {
            return appendSignature(text);
        }
        if (identity.getSignatureUse()) {
            String signature = getSignatureText();
            if (signature != null && !signature.contentEquals("")) {
                text = text + HtmlHelper.textToHtml("\n\n" + signature);
            }
        }
        return text;
    }

    private TextBody buildMessageBody(boolean savingDraft) {
        getIntent().getAction();
        String referenceIntent = getIntent().getStringExtra("action_extra_str");
        boolean replyAfterQuote = false;
        // True only when the account has quoting enabled and the extra names a reply or reply-all
        // action.
        if (account.isQuoteEnabled()
            && ("com.cyrovio.mailapp.intent.action.REPLY".equals(referenceIntent)
                || "com.cyrovio.mailapp.intent.action.REPLY_ALL".equals(referenceIntent))) {

            replyAfterQuote = true; // 是否在原文后回复
        }

        String content = editorBridge.getHtml();

        String signatureContent = buildSignatureFooter();

        StringBuilder builder = new StringBuilder();
        boolean hasChecked;

        // Holds the list's monitor while iterating. Code that changes the list must lock the same
        // object, or this lock does not exclude it.
        synchronized (attachmentAdapter.attachments) {
            builder
                .append("<!-- ATTACHDOWNLOAD --><table id=\"attachDownload\" width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"1\" "
                    + "style=\"background-color:#DADADA;\"><tr><td style=\"background-color:#F4F4F4; color:#000; font-size:14px; padding:3px 5px;\">分享我的天翼云盘文件，点击下载:"
                    + "</td></tr><tr><td "
                    + "style=\"background-color:#FAFAFA; color:#000; font-size:12px; padding:5px; line-height:100%;\">");
            // Set only when at least one non-null attachment is selected, and the table is added
            // to the body only then.
            hasChecked = false;
            for (Attachment a : attachmentAdapter.attachments) {
                if (a != null && a.selected) {
                    // The href is the attachment's partId and the alt text is its size. Example: a
                    // 2048-byte file gives alt "(2048)".
                    String format = String.format("%s<a alt=\"(%s)\" href=\"%s\" target=\"_blank\">%s</a>%s",
                            "<div style=\"clear:both;\">", String.valueOf(a.size), a.partId, a.name,
                            "</div>");
                    builder.append(format);
                    hasChecked = true;
                }
            }

            builder.append("</td></tr></table><!-- ATTACHDOWNLOADEND -->");

        }


        String str = initTimeFormat();
        // 回复时若设置为不引用原文，则只拼接正文、签名和附件链接
        boolean replyOriginal = true;
        // Only REPLY and REPLY_ALL consult Mail189App.replyOriginal; every other action keeps the
        // original.
        if (getIntent() != null) {
            if ("com.cyrovio.mailapp.intent.action.REPLY".equals(referenceIntent)
                || "com.cyrovio.mailapp.intent.action.REPLY_ALL".equals(referenceIntent)) {
                replyOriginal = Mail189App.replyOriginal;
            }
        }
        // This path returns before the format checks, so messageFormat plays no part when the
        // original is not quoted.
        if (!replyOriginal) {
            // 普通文本后面附加上 换行和签名
            content += "<br>\n";

            if (imageAttachments != null && imageAttachments.size() > 0) {
                // 插入涂鸦图片
                content += "<!-- HANDDRAWERIMAGE --><div>";
                for (AttachmentInfo imgAttachment : imageAttachments) {
                    content = joinEncoded(content, imgAttachment.value);
                }
                content += "</div><!-- HANDDRAWERIMAGEEND -->";
            }

            // Drafts get no signature and no time prefix, only the body, drawing images and
            // attachment links.
            if (!savingDraft) {
                content = appendSignatureText(content);
                if (!TextUtils.isEmpty(signatureContent)) {
                    content += "<br>\n<br>\n" + signatureContent;
                }
            }

            if (!TextUtils.isEmpty(content)) {
                // 如果添加了附件，将拼接的文本增加到最后
                content = content + "\n\n" + (hasChecked ? builder.toString() : "");
            } else if (hasChecked) {
                // 普通文本为空，附件不空，直接赋值
                content = builder.toString();
            } else {
                content = "";
            }
            if (!savingDraft && !TextUtils.isEmpty(str)) {
                content = str + content;
            }
            TextBody body = new TextBody(content);
            // The whole content counts as composed, starting at offset 0.
            body.setComposedMessageLength(content.length());
            body.setComposedMessageOffset(0);
            Log.d("MessageCompose", "body: " + "不引用" + content);
            return body;
        }

        if (messageFormat == Account.MessageFormat.HTML) {
            content += "<br>\n";

            if (imageAttachments != null && imageAttachments.size() > 0) {
                // 插入涂鸦图片
                content += "<!-- HANDDRAWERIMAGE --><div>";

                for (AttachmentInfo image : imageAttachments) {
                    content = joinEncoded(content, image.value);
                }

                content += "</div><!-- HANDDRAWERIMAGEEND -->";
            }

            if (!savingDraft) {
                content = appendSignatureText(content);
                if (!TextUtils.isEmpty(signatureContent)) {
                    content += "<br>\n<br>\n" + signatureContent;
                }
            }

            if (!TextUtils.isEmpty(content)) {
                content = content + "\n\n" + (hasChecked ? builder.toString() : "");
            } else if (hasChecked) {
                content = builder.toString();
            } else {
                content = "";
            }

            if (!savingDraft && !TextUtils.isEmpty(str)) {
                content = str + content;
            }

            // Concatenate the body
            if (K9.DEBUG && attachmentLoader != null) {
                Log.d("k9", "insertable: " + attachmentLoader.getContent());
            }
            if (attachmentLoader != null) {
                // AFTER_QUOTE is chosen only for PREFIX quote style on a reply placed after the
                // quote. Every other case puts the content before the quote.
                if (account.getQuoteStyle() == Account.QuoteStyle.PREFIX && replyAfterQuote) {
                    attachmentLoader.setQuotePosition(AttachmentLoader.QuotePosition.AFTER_QUOTE);
                    if (!savingDraft) {
                        content = "<br clear=\"all\">" + content;
                    }
                } else {
                    attachmentLoader.setQuotePosition(AttachmentLoader.QuotePosition.BEFORE_QUOTE);
                    if (!savingDraft) {
                        content += "<br><br>";
                    }
                }
                if (htmlBridge != null) {
                    attachmentLoader.setPrefix(new StringBuilder(htmlBridge.getHtml()));
                }
                stripDrawerImage(attachmentLoader.getBody());

                attachmentLoader.setContent(content);
                // The body holds the loader's full text, but the length covers only the composed
                // content and the offset comes from the loader, so the composed part can be
                // located inside it.
                TextBody body1 = new TextBody(attachmentLoader.toString());
                body1.setComposedMessageLength(content.length());
                body1.setComposedMessageOffset(attachmentLoader.getOffset());
                return body1;
            } else {
                Log.d("MessageCompose", "body: " + content);
                TextBody body1 = new TextBody(content);
                body1.setComposedMessageLength(content.length());
                body1.setComposedMessageOffset(0);
                return body1;
            }
        } else if (messageFormat == Account.MessageFormat.TEXT) {
            // Captured before any signature or bodyEdit text is added, so the recorded length
            // covers only the editor content.
            int index = content.length();
            int replyOffset = 0;
            if (!replyAfterQuote && !savingDraft) {
                // The signature goes in here only when the account puts it before the quote and
                // the reply is not placed after the quote. In every other case the check further
                // down appends it at the end, so it is added exactly once.
                if (account.isSignatureBeforeQuote()) {
                    content = appendSignatureText(content);
                }
            }
            if (panelState != VisibilityState.NONE) {
                if (replyAfterQuote) {
                    // The extra 1 counts the "\n" placed between the bodyEdit text and the
                    // content. Example: bodyEdit holding "abc" gives an offset of 4.
                    replyOffset = bodyEdit.getText().toString().length() + 1;
                    content = bodyEdit.getText().toString() + "\n" + content;
                } else {
                    StringBuilder newText = new StringBuilder();
                    if (bodyEdit != null && bodyEdit.getText() != null) {
                        content = content + "\n\n" + newText.append(bodyEdit.getText());
                    }
                }
            }
            if (!savingDraft && (!account.isSignatureBeforeQuote() || replyAfterQuote)) {
                content = appendSignatureText(content);
            }
            content = !TextUtils.isEmpty(content) ? content + "\n\n" + (hasChecked ? builder.toString() : "") : (hasChecked ? builder.toString() : "");
            TextBody body1 = new TextBody(content);
            body1.setComposedMessageLength(index);
            body1.setComposedMessageOffset(replyOffset);

            return body1;
        }

        // Any format other than HTML or TEXT yields an empty body.
        return new TextBody("");
    }

    /**
     * While the style bar is shown, the attachment, alignment and highlight frames are hidden, and
     * the reverse when inactive.
     */
    private void setTextStyleMode(boolean isActive) {
        contactIconTo.setSelected(isActive);
        textStyleBar.setVisibility(isActive ? View.VISIBLE : View.GONE);
        attachmentContainer.setVisibility(isActive ? View.GONE : View.VISIBLE);
        attachmentPanelLeft.setVisibility(isActive ? View.GONE : View.VISIBLE);
        attachmentLayout.setVisibility(isActive ? View.GONE : View.VISIBLE);
        alignFrame.setVisibility(isActive ? View.GONE : View.VISIBLE);
        highlightFrame.setVisibility(isActive ? View.GONE : View.VISIBLE);
    }

    class BubbleChangeListener implements Text2BubblesViewGroup.ChangeListener {
        @Override
        public void onRecipientsChanged() {
            // Any change to the recipients marks the message as changed.
            hasChanges = true;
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

    private enum DraftParamKey {

        /**
         * Each key is identified by the one-letter code that getCode returns.
         */
        LENGTH("l"), OFFSET("o"), MESSAGE_FORMAT("f"), SIGNATURE("s"), NAME("n"), EMAIL("e"), ORIGINAL_MESSAGE(
            "m"), CURSOR_POSITION("p"), QUOTED_TEXT_MODE("q");

        private final String code;

        private DraftParamKey(String code) {
            this.code = code;
        }

        /**
         * Returns a new array on each call, so a caller may change it without affecting other
         * callers.
         */
        public static DraftParamKey[] defaultKeys() {
            return new DraftParamKey[] {LENGTH, OFFSET};
        }

        public String getCode() {
            return code;
        }
    }

}
