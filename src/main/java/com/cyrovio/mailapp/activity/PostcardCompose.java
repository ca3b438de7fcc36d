/*
 * Composes and sends a postcard mail from an image page shown in a WebView and a recipient field.
 * Tapping send runs JavaScript in the page, and the page's answer goes through PostCardSendAction
 * into PostcardInfoCallback, which stores the image reference and calls sendPostcard. After
 * validation, sendPostcard saves the recipients as recent contacts on a thread, builds the MIME
 * mail from an HTML template asset, sends it in an AsyncTask and closes the screen. The hasSent
 * flag, set when the send task is created, stops later page answers from sending again.
 */
package com.cyrovio.mailapp.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Rfc822Tokenizer;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.cloudapm.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.cn21.android.utils.AppUtils;
import com.cn21.android.utils.MailUtils;
import com.cyrovio.mailapp.R;
import com.cyrovio.mailapp.adapter.ContactsCursorAdapter;
import com.cyrovio.mailapp.activity.mailcontact.AbsMailContactActivity;
import com.cyrovio.mailapp.activity.mailcontact.MailContactChooseActivitySkip;
import com.cyrovio.mailapp.mailapi.MailApi;
import com.cyrovio.mailapp.mailcontact.ContactEntry;
import com.cyrovio.mailapp.mailcontact.db.RecentContactDb;
import com.cyrovio.mailapp.mailapi.data.ServerSideAttachmentsHeader;
import com.cyrovio.mailapp.view.MessageWebView;
import com.cyrovio.mailapp.view.NavigationActionBar;
import com.cyrovio.mailapp.view.Text2BubblesViewGroup;
import com.fsck.k9.AddressValidator;
import com.fsck.k9.Account;
import com.fsck.k9.Identity;
import com.fsck.k9.Preferences;
import com.fsck.k9.controller.MessageController;
import com.fsck.k9.helper.ContactChoice;
import com.fsck.k9.helper.HtmlConverter;
import com.fsck.k9.mail.Address;
import com.fsck.k9.mail.Message;
import com.fsck.k9.mail.internet.MimeBodyPart;
import com.fsck.k9.mail.internet.MimeMessage;
import com.fsck.k9.mail.internet.MimeMultipart;
import com.fsck.k9.mail.internet.MimeUtility;
import com.fsck.k9.mail.internet.TextBody;
import com.fsck.k9.mail.store.LocalStore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.commons.io.IOUtils;
import org.apache.james.mime4j.codec.EncoderUtil;

public class PostcardCompose extends K9Activity implements View.OnFocusChangeListener {
    
    /**
     * 启动方法
     */
    public static void start2(Activity activity, int requestCode, String accountUuid, 
            String imgUrl, boolean isDiy) {
        // The extras written here are read back in onCreate under the same keys. In normal mode
        // imgUrl is loaded as the page URL; in DIY mode buildMessage treats it as a local image
        // file path.
        Intent i = new Intent(activity, PostcardCompose.class);
        i.putExtra("account", accountUuid);
        i.putExtra("POSTCARD_IMG_URL", imgUrl);
        i.putExtra("POSTCARD_DIY", isDiy);
        activity.startActivityForResult(i, 5);
    }
    
    public static void startForResult(Activity activity, int requestCode, String accountUuid,
            String imgUrl, boolean isDiy) {
        start2(activity, requestCode, accountUuid, imgUrl, isDiy);
    }

    /**
     * Registered with the WebView as the JavaScript object named PostCardSendAction, and it keeps
     * this activity so the page's answer can reach sendPostcard.
     */
    private PostCardSendAction sendAction = new PostCardSendAction(this);
    /**
     * Set in onCreate from the "account" extra, falling back to the default account; read by
     * buildMessage, the recent-contacts thread and the send task.
     */
    Account mAccount;
    /**
     * First identity of the account; it supplies From, Reply-To, the subject prefix, the sender
     * name in the template and the signature.
     */
    private Identity identity;
    private Context mContext;
    
    /**
     * Chooses which page is loaded and whether the mail carries the image file as an inline part.
     */
    boolean isDiy;
    /**
     * Holds two meanings: the page URL when not DIY, and the path of the image file to attach when
     * DIY.
     */
    String imageUrl;
    
    /**
     * Made visible by PostcardWebViewClient.onPageFinished once the page has loaded.
     */
    View webContainer;
    
    // 收件人输入重用的是写信那套
    
    // 收件人区域,整体
    Text2BubblesViewGroup recipientsView;
    // 收件人输入框
    MultiAutoCompleteTextView recipientInput;
    // 收件人输入框的下划线
    private View inputUnderline;
    // 增加收件人按钮
    ImageButton addRecipientButton;
    
    // 明信片显示区域
    MessageWebView webView;
    
    /**
     * Its action button starts the send flow and is enabled only while recipient bubbles or typed
     * recipient text exist.
     */
    NavigationActionBar actionBar;
    private TextView sendLink;
    
    // 邮件地址校验
    private AddressValidator addressValidator;
    /**
     * Suggests contacts for the recipient input and is built with the account's own address.
     */
    private ContactsCursorAdapter suggestAdapter;
    
    // 是否已发送
    boolean hasSent = false;
    
    // 图片确定后，添加到content
    String imageTag;
    /**
     * Content id reported by the page. In DIY mode it names the inline image both in the HTML's
     * cid: reference and in the part's Content-ID header, so the two stay equal.
     */
    String contentId;
    // 留言信息
    String messageText;
    /**
     * Wires the views, loads the postcard page and calls MailApi.prepare. Nothing is sent from
     * here; sending starts only from the page's answer.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mContext = this;
        
        setContentView(R.layout.compose_postcard);
        
        Intent i = getIntent();
        String uid = i.getStringExtra("account");
        this.mAccount = Preferences.getPreferences(this).getAccount(uid);
        
        // An unknown or missing account uuid falls back to the default account, and the rest of
        // onCreate dereferences mAccount without another check.
        if (mAccount == null) {
            // 账号不存在，使用默认账号
            mAccount = Preferences.getPreferences(this).getDefaultAccount();
        }
        
        this.identity = mAccount.getIdentity(0);
        
        isDiy = i.getBooleanExtra("POSTCARD_DIY", false);
        imageUrl = i.getStringExtra("POSTCARD_IMG_URL");
        
        findViewById(R.id.pull_scroll_view);
        
        actionBar = (NavigationActionBar) findViewById(R.id.action_bar);
        actionBar.setTitle(mContext.getResources().getString(R.string.postcard_send));
        actionBar.setActionText(mContext.getResources().getString(R.string.postcard_cancel));
        // Starts disabled; RecipientsChangeListener and RecipientTextWatcher enable it once
        // recipients or typed text exist.
        actionBar.setActionEnabled(false);
        actionBar.getActionButton().setVisibility(View.VISIBLE);
        
        actionBar.getActionButton().setOnClickListener(new ActionBarLeftListener(this));
        actionBar.getBackButton().setOnClickListener(new ActionBarRightListener(this));
        
        recipientsView = (Text2BubblesViewGroup) findViewById(R.id.text2_bubbles_view_group);
        // Each bubble change updates the action button through RecipientsChangeListener.
        recipientsView.changeListener = new RecipientsChangeListener(this);
        
        recipientInput = recipientsView.getInputView();
        
        recipientInput.setOnFocusChangeListener(this);
        suggestAdapter = new ContactsCursorAdapter(this, mAccount.getEmail());
        addressValidator = new AddressValidator();
        recipientInput.setAdapter(suggestAdapter);
        // The RFC 822 tokenizer splits the input at commas, so each address is completed and
        // checked by AddressValidator on its own.
        recipientInput.setTokenizer(new Rfc822Tokenizer());
        recipientInput.setValidator(addressValidator);
        
        inputUnderline = findViewById(R.id.underline);
        addRecipientButton = (ImageButton) findViewById(R.id.add_recipient_button);
        addRecipientButton.setOnClickListener(new AddRecipientClickListener(this));
        
        RecipientTextWatcher startWatcher = new RecipientTextWatcher(this);
        
        webView = (MessageWebView) findViewById(R.id.wv_postcard_view);
        webView.configure(mContext, null);
        // The page must call getPostcardInfo on this name. Methods marked @JavascriptInterface run
        // on a WebView background thread, not on the UI thread.
        webView.addJavascriptInterface(sendAction, "PostCardSendAction");
        webView.setWebViewClient(new PostcardWebViewClient(this));
        
        // In DIY mode a fixed template page is loaded, and imageUrl is used only later for
        // attaching the file.
        if (!isDiy) {
            webView.loadUrl(imageUrl);
        } else {
            webView.loadUrl("http://webmail.example/w2/mingxinpian/postcard1.html?isDiy=yes");
        }
        
        webContainer = findViewById(R.id.rl_web_container);
        
        sendLink = (TextView) findViewById(R.id.tv_send_mail);
        sendLink.setOnClickListener(new SendLinkClickListener(this));
        
        recipientInput.addTextChangedListener(startWatcher);
        
        // Hands the account address and account info to MailApi.prepare when the screen opens,
        // before any send.
        MailApi.prepare(this.mAccount.getEmail(), AppUtils.getAccountInfo(this.mAccount));
    }
    
    // 打开联系人选择界面，结果在onActivityResult中处理
    private void chooseContacts(int source, int chooseType) {
        // Request code 8 is the one onActivityResult handles; the chosen addresses come back under
        // "contact_choose_emails".
        Intent intent = new Intent(this, MailContactChooseActivitySkip.class);
        intent.putExtra("directly_into", AbsMailContactActivity.ContactMode.MAIL_COMPOSE.toString());
        intent.putExtra("contact_choose_type", chooseType);
        intent.putExtra("contact_account_uuid", mAccount.getUuid());
        startActivityForResult(intent, 8);
    }
    
    /**
     * The checks run in order: recipients present, addresses valid, network available. Only the
     * last branch sends and closes the screen, and a failed check leaves it open so the user can
     * correct it and retry.
     */
    private void sendPostcard() {
        // getCurrentFocus() can be null when no view has focus. The resulting exception is
        // swallowed so that hiding the keyboard cannot stop the send.
        try {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
        }
        if (!recipientsView.hasRecipients()) {
            recipientInput.requestFocus();
            recipientInput.setError(getString(2131231944));
        } else if (recipientsView.hasInvalidAddress()) {
            recipientInput.requestFocus();
            AppUtils.showWarning(this, getResources().getString(2131232411));
        } else if (AppUtils.getActiveNetwork(this) == null) {
            AppUtils.showToast(this, getString(2131231117));
        } else {
            // Its constructor copies the recipient addresses at this point, before finish() below.
            new PostcardThread(this).start();
            // Constructing the task sets hasSent and builds the message from the current views on
            // this thread; only the actual send runs in the background.
            PostcardSendTask sendTask = new PostcardSendTask(this);
            Void[] params = new Void[0];
            if (!(sendTask instanceof AsyncTask)) {
                sendTask.execute(params);
            } else {
                AsyncTaskInstrumentation.execute((AsyncTask) sendTask, params);
            }
            // The caller gets RESULT_OK as soon as the send is queued, not when it completes.
            setResult(RESULT_OK);
            finish();
        }
    }
    
    /**
     * Builds the mail from the identity, the recipient bubbles and buildBody's HTML. The core is a
     * multipart/alternative with an HTML part and a plain-text part; in DIY mode that is wrapped
     * in an outer multipart with the image part added after it.
     */
    final MimeMessage buildMessage() {

        MimeMessage mMsg = new MimeMessage();

        // 异常处理
        try {
            // Marks the mail with the value "1" in the app's mail-type header. A failure while
            // setting it is ignored and the mail is built without the header.
            mMsg.setHeader("X-MAILAPP-MAIL-TYPE", "1");
        } catch (Exception e) {
        }

        Date currentTime = new Date();
        mMsg.addSentDate(currentTime);
        
        mMsg.setFrom(new Address(identity.getEmail(), identity.getName()));
        mMsg.setRecipients(Message.RecipientType.TO, recipientsView.getAddresses());
        
        // 主题只可以是@注册的用户名
        mMsg.setSubject((identity.getName() == null ? identity.getEmail() : identity.getName()) 
                + mContext.getResources().getString(R.string.postcatd_send_mail_subject));
        mMsg.setHeader("User-Agent", getString(R.string.message_header_mua));
        
        // Reply-To is set only when the identity defines one; otherwise the header is left out.
        String ckId = identity.getReplyTo();
        // 回复邮件地址
        if (ckId != null) {
            mMsg.setReplyTo(new Address[] {
                new Address(ckId)
            });
        }
        
        TextBody body = buildBody();
        
        MimeMultipart composedMimeMessage = new MimeMultipart();
        composedMimeMessage.setSubType("alternative"); // Let the receiver select either the text or the HTML part.
        composedMimeMessage.addBodyPart(new MimeBodyPart(body, "text/html"));
        // The plain-text alternative is derived from the finished HTML, so both parts carry the
        // same text, signature included.
        String bodyPlain = HtmlConverter.htmlToText(body.getText());
        composedMimeMessage.addBodyPart(new MimeBodyPart(new TextBody(bodyPlain), "text/plain"));
        // 明信片，如果是个性化，图片作为附件
        if (isDiy) {
            MimeMultipart newComposedMimeMessage = new MimeMultipart();
            // The whole alternative part becomes the first child of the outer multipart, and the
            // image part, if any, follows it.
            newComposedMimeMessage.addBodyPart(new MimeBodyPart(composedMimeMessage));
            
            File imageFile = new File(imageUrl);
            // If no file exists at imageUrl, no image part is added, while the HTML still refers
            // to cid:contentId.
            if (imageFile.exists()) {
                Uri attachmentUri = Uri.fromFile(imageFile);
                String fileName = imageFile.getName();
                long fileLength = imageFile.length();
                String mimeType = MimeUtility.getMimeTypeByExtension(fileName);
                MimeBodyPart attachPart = new MimeBodyPart(
                        new LocalStore.LocalAttachmentBody(attachmentUri, getApplication()));
                // The file name is encoded as an RFC 2047 word only when needed, so a plain name
                // such as card.jpg is written unchanged.
                attachPart.addHeader("Content-Type", String.format(
                        "%s;\n name=\"%s\"",
                        mimeType,
                        EncoderUtil.encodeIfNecessary(fileName, EncoderUtil.Usage.WORD_ENTITY, 7)));
                attachPart.addHeader("Content-Transfer-Encoding", "base64");
                // A Content-ID value goes inside angle brackets, and the HTML's cid:contentId
                // reference resolves to this part.
                attachPart.addHeader("Content-ID", "<" + contentId + ">");
                // Example: a 52000-byte file card.jpg gives inline; filename="card.jpg";
                // size=52000, split over folded lines.
                attachPart.addHeader("Content-Disposition", String.format(
                        "%s;\n filename=\"%s\";\n size=%d", "inline", fileName, fileLength));
                newComposedMimeMessage.addBodyPart(attachPart);
            }
            
            mMsg.setBody(newComposedMimeMessage);
        } else {
            mMsg.setBody(composedMimeMessage);
        }
        
        final ServerSideAttachmentsHeader serverAttachmentsHeader = new ServerSideAttachmentsHeader();
        String sendEmail = mAccount.getEmail();
        // Only accounts whose address contains this mail domain get the server-side attachments
        // header, which MailUtils adds using the fresh header object above.
        if (sendEmail.contains("@mail.example")) {
            MailUtils.addServerSideAttachmentsHeader(mMsg, serverAttachmentsHeader);
        }
        
        return mMsg;
    }

    /**
     * 用明信片模板生成HTML正文，并附加签名。
     */
    private TextBody buildBody() {
        
        // The try block leaves text as the filled template, or as an empty string if the template
        // is empty. An IOException sets it to null before the signature step.
        String text = null;
        try {
            // Reads the template from the app assets as lines; joining them with \n rebuilds the
            // file with each line ending in a newline.
            List<String> lines = IOUtils.readLines(mContext.getAssets().open("postcard_content1.html"));
            StringBuffer strBuffer = new StringBuffer();
            for(String line : lines){
                strBuffer.append(line).append("\n");
            }
            text = strBuffer.toString();
            if(!MailUtils.isEmpty(text)) {
                // 图片内容
                String imgContent = isDiy ? "\"cid:" + contentId + "\"" : imageTag;
                // The pattern matches the placeholder with a quote or a dollar sign at either end.
                // For example, src="postcard_imgUrl" becomes src="cid:abc", with the quotes
                // supplied by imgContent.
                text = text.replaceAll("[\"$]postcard_imgUrl[$\"]", imgContent);
                // The message and the sender are HTML-escaped and then quoted for replaceAll.
                // Characters such as < or $ in them therefore appear literally, not as markup or
                // group references.
                text = text.replaceAll("[$]postcard_message[$]",
                        Matcher.quoteReplacement(TextUtils.htmlEncode(messageText)));
                text = text.replaceAll("[$]postcard_sender[$]", 
                        Matcher.quoteReplacement(TextUtils.htmlEncode(
                                identity.getName() == null ? identity.getEmail() : identity.getName())));
            } else {
                text = null;
            }
            if (text == null){
                text = "";
            }
        } catch (IOException e) {
            e.printStackTrace();
            text = null;
        }

        // The signature is appended only when the identity uses one and it is non-empty, converted
        // to an HTML fragment and followed by two line breaks.
        if (identity.getSignatureUse()) {
            String sig = identity.getSignature().toString();
            if((sig != null) && (!sig.contentEquals(""))){
                text += HtmlConverter.textToHtmlFragment(sig) + "\n<br>\n<br>";
            }
        }

        TextBody body = new TextBody(text);
        // The composed length covers the whole text from offset 0; for example, a 1200-character
        // body gives length 1200 and offset 0.
        body.setComposedMessageLength(text.length());
        body.setComposedMessageOffset(0);
        return body;
    }

    /**
     * Reacts only to the recipient input. Focus swaps the underline drawable, is passed on to the
     * bubble group, and decides the add button's visibility as the comment below explains.
     */
    @Override
    public void onFocusChange(View v, boolean focus) {
        if (v == recipientInput) {
            View underline = inputUnderline;
            if (focus) {
                underline.setBackgroundResource(R.drawable.text_field_active_holo);
            } else {
                underline.setBackgroundResource(R.drawable.text_field_disabled_holo);
            }

            recipientsView.setInputFocused(focus);

            // 收件人输入框有焦点，添加收件人按钮可见。
            // 如果焦点在其他控件，只有已有收件人的时候，添加按钮可见
            if (focus) {
                if (addRecipientButton.getVisibility() != View.VISIBLE) {
                    addRecipientButton.setVisibility(View.VISIBLE);
                }
            } else {
                if (!recipientsView.hasRecipients()) {
                    if (addRecipientButton.getVisibility() != View.GONE) {
                        addRecipientButton.setVisibility(View.GONE);
                    }
                } else {
                    if (addRecipientButton.getVisibility() != View.VISIBLE) {
                        addRecipientButton.setVisibility(View.VISIBLE);
                    }
                }
            }         
        }
    }
    
    /**
     * Acts only on RESULT_OK for request code 8 from chooseContacts. Every e-mail address of every
     * chosen contact is added, and a cancelled chooser changes nothing.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 8: {
                    // 多选结果
                    ArrayList<ContactChoice> contactChoices = (ArrayList<ContactChoice>) data
                            .getSerializableExtra("contact_choose_emails");
                    if (contactChoices != null) {
                        for (ContactChoice choice : contactChoices) {
                            if (choice.emails.size() > 0) {
                                for (String email : choice.emails) {
                                    // 如果选择的邮箱地址和显示名一样，显示名为空
                                    String displayName = choice.displayName;
                                    // A display name equal to the address is cleared, so the
                                    // recipient is added as a bare address.
                                    if (email.equals(displayName)) {
                                        displayName = "";
                                    }
                                    // Each address goes through addRecipientToEditText, which
                                    // skips addresses already present in the input.
                                    addRecipientToEditText(recipientInput,
                                            new Address(email, displayName));
                                }
                            }
                        }
                    }
                }
                    break;
                default:
                    break;
            }
        }
    }
   
    
    /**
     * Appends one address to the recipient input as text followed by ", ". An empty address only
     * shows a toast and adds nothing.
     */
    private static void addRecipientToEditText(
            MultiAutoCompleteTextView multiAutoCompleteTextView, Address address) {
        if (TextUtils.isEmpty(address.getAddress())) {
            AppUtils.showToast(multiAutoCompleteTextView.getContext(),
                    multiAutoCompleteTextView.getContext().getString(R.string.make_sure_account_info));
            return;
        }
        
        // 把最新添加的地址加到输入框最后
        if (multiAutoCompleteTextView.getText().toString().trim().length() > 0
                && !multiAutoCompleteTextView.getText().toString().trim().endsWith(",")) {
            multiAutoCompleteTextView.append(", ");
        }
        
        // 如果输入框的邮箱地址已经存在，就不添加
        String[] emails = multiAutoCompleteTextView.getText().toString()
                .split(",");
        // span stays true unless a comma-separated entry, once trimmed, equals the new bare
        // address.
        boolean span = true;
        // Clears any earlier error on the input, such as the one sendPostcard sets when there are
        // no recipients.
        multiAutoCompleteTextView.setError(null);
        if(emails != null) {
            int emailLength = emails.length;
            if (emailLength > 0) {
                for (int i = 0; i < emailLength; i++) {
                    if (emails[i].trim().equals(address.getAddress().trim())) {
                        // 此邮件已经选择过
                        span = false;
                        break;
                    }
                }
            }
        }
        if (span) {
            // Appends the Address's string form with a trailing separator, ready for the next
            // entry.
            multiAutoCompleteTextView.append(address + ", ");
        }
    }

    /** The action button sends: the page is asked for its postcard, which comes back through getPostcardInfo. */
    static final class ActionBarLeftListener implements View.OnClickListener {
        private final PostcardCompose activity;

        ActionBarLeftListener(PostcardCompose activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // Sending starts from the page's answer, because imageTag and contentId are set in
            // PostcardInfoCallback just before it calls sendPostcard.
            activity.requestPostcardInfo();
        }
    }

    /** Back leaves without sending. */
    static final class ActionBarRightListener implements View.OnClickListener {
        private final PostcardCompose activity;

        ActionBarRightListener(PostcardCompose activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.finish();
        }
    }

    /** The send link under the card does what the send action does. */
    static final class SendLinkClickListener implements View.OnClickListener {
        private final PostcardCompose activity;

        SendLinkClickListener(PostcardCompose activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.requestPostcardInfo();
        }
    }

    /** The add button opens the contact chooser (several e-mail addresses). */
    static final class AddRecipientClickListener implements View.OnClickListener {
        private final PostcardCompose activity;

        AddRecipientClickListener(PostcardCompose activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.chooseContacts(0, 1);
        }
    }

    /** Sending is possible once there is a recipient. */
    static final class RecipientsChangeListener implements Text2BubblesViewGroup.ChangeListener {
        private final PostcardCompose activity;

        RecipientsChangeListener(PostcardCompose activity) {
            this.activity = activity;
        }

        @Override
        public void onRecipientsChanged() {
            // On its own this enables the button only while a bubble exists; RecipientTextWatcher
            // can also enable it for typed text.
            activity.actionBar.setActionEnabled(activity.recipientsView.hasRecipients());
        }
    }

    /** Typed recipient text also enables sending; the bubbles check it when sending. */
    static final class RecipientTextWatcher implements TextWatcher {
        private final PostcardCompose activity;

        RecipientTextWatcher(PostcardCompose activity) {
            this.activity = activity;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Example: with no bubbles, input " x " trims to "x" of length 1, so the button is
            // enabled; clearing the text disables it again.
            activity.actionBar.setActionEnabled(activity.recipientsView.hasRecipients() || s.toString().trim().length() > 0);
        }
    }

    /** Links do not open inside the view; the card area shows once the page is there. */
    static final class PostcardWebViewClient extends WebViewClient {
        private final PostcardCompose activity;

        PostcardWebViewClient(PostcardCompose activity) {
            this.activity = activity;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true tells the WebView that the app handled the URL, so the page cannot
            // navigate away from the card.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            activity.webContainer.setVisibility(View.VISIBLE);
        }
    }

    /** Asks the postcard page for its card; the page answers through PostCardSendAction.getPostcardInfo. */
    void requestPostcardInfo() {
        // Calls the page's getPostcardInfo function. Nothing is sent unless the page calls back
        // through the JavaScript interface.
        webView.loadUrl("javascript:getPostcardInfo()");
    }

    /** The page's answer: the card image (its url, or the content id of a DIY image), then the send. */
    static final class PostcardInfoCallback implements Runnable {
        private final PostcardCompose activity;
        /**
         * Reported by the page and quoted into imageTag for the non-DIY template.
         */
        private final String sourceUrl;
        private final String contentId;

        PostcardInfoCallback(PostCardSendAction action, String sourceUrl, String contentId) {
            this.activity = action.activity;
            this.sourceUrl = sourceUrl;
            this.contentId = contentId;
        }

        @Override
        public void run() {
            // Once a send task has been created, later answers from the page return here and do
            // not start a second send.
            if (activity.hasSent) {
                return;
            }
            // Example: sourceUrl card.png becomes "card.png" with quotes, which buildBody drops
            // into the template's image placeholder.
            activity.imageTag = "\"" + sourceUrl + "\"";
            activity.contentId = contentId;
            // buildBody HTML-escapes messageText, so an unset message is replaced by an empty
            // string first.
            if (activity.messageText == null) {
                activity.messageText = "";
            }
            activity.sendPostcard();
        }
    }

    /** Keeps the recipients among the account's recent mail contacts. */
    static final class PostcardThread extends Thread {
        private final Context context;
        private final String accountUuid;
        /**
         * All three are copied in the constructor on the caller's thread, so run() touches no
         * views and can keep going after the activity has finished.
         */
        private final Address[] recipients;

        PostcardThread(PostcardCompose activity) {
            context = activity.getApplicationContext();
            accountUuid = activity.mAccount.getUuid();
            recipients = activity.recipientsView.getAddresses();
        }

        @Override
        public void run() {
            RecentContactDb db = new RecentContactDb(context, accountUuid);
            for (Address address : recipients) {
                ContactEntry entry = new ContactEntry();
                entry.setName(TextUtils.isEmpty(address.getPersonal()) ? address.getAddress() : address.getPersonal());
                entry.setNumber(address.getAddress());
                db.insertContact("Mail_RecentContacts_Table", entry);
            }
        }
    }

    /** Builds the postcard mail (a MIME mail with its DIY image inline) and sends it as compose does; the screen is already closed then. */
    static final class PostcardSendTask extends AsyncTask<Void, Void, Boolean> {
        private final Context context;
        private final Account account;
        /**
         * Built in the constructor, so the mail reflects the views at the moment of sending. The
         * application context lets the task outlive the finished activity.
         */
        private final MimeMessage message;

        PostcardSendTask(PostcardCompose activity) {
            // Set before the message is built, so any later page answer that reaches
            // PostcardInfoCallback returns early.
            activity.hasSent = true;
            context = activity.getApplicationContext();
            account = activity.mAccount;
            message = activity.buildMessage();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs on the background thread and hands the message to MessageController with the
            // account and no listener.
            MessageController.getInstance(context).sendMessage(account, message, null);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean sent) {
            // Uses the application context because the activity has already called finish() by the
            // time this runs on the UI thread.
            AppUtils.showToast(context, context.getString(sent ? R.string.send_mail_succeeded : R.string.send_mail_failed));
        }
    }
}
