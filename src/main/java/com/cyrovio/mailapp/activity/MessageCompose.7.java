package com.cyrovio.mailapp.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.activity.mailcontact.AbsMailContactActivity;
import com.cyrovio.mailapp.activity.mailcontact.MailContactChooseActivitySkip;
import com.cyrovio.mailapp.jsapi.WebEditor;
import com.cyrovio.mailapp.log.AppStatistic;
import com.cyrovio.mailapp.mailapi.data.ServerSideAttachmentRef;
import com.cyrovio.mailapp.view.MessageWebView;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.fsck.k9.mail.Message;
import com.fsck.k9.mail.MessagingException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MessageCompose extends K9Activity implements View.OnClickListener,
        View.OnFocusChangeListener {

    private static final Pattern htmlTagPattern = Pattern.compile("(?si:.*?(<html(?:>|\\s+[^>]*>)).*)");
    private static final Pattern headStartPattern = Pattern.compile("(?si:.*?(<head(?:>|\\s+[^>]*>)).*)");
    private static final Pattern BODY_PATTERN = Pattern.compile("(?si:.*?(<body(?:>|\\s+[^>]*>)).*)");
    private static final Pattern htmlEndPattern = Pattern.compile("(?si:.*(</html>).*?)");
    private static final Pattern bodyEndPattern = Pattern.compile("(?si:.*(</body>).*?)");
    private FrameLayout attachmentPanelLeft;
    private FrameLayout attachmentLayout;
    private FrameLayout alignFrame;
    private FrameLayout highlightFrame;
    private MultiAutoCompleteTextView toView;
    private ImageView colorIcon;
    private MultiAutoCompleteTextView ccView;
    private MultiAutoCompleteTextView bccView;
    private ImageView alignNormalIcon;
    private ImageView addIcon;
    private com.fsck.k9.c_2 identity;
    private View headerView;
    private ImageView alignRightIcon;
    private EditText subjectView;
    private ImageView alignJustifyIcon;
    private ImageView toolbarIcon;
    private ScrollView scrollView2;
    private ArrayList<Attachment> downloadAttachments;
    public AttachmentAdapter attachmentAdapter;
    private EditText bodyEdit;
    private MessageWebView quoteWebView;
    private AttachmentLoader attachmentLoader;
    private LinearLayout attachmentBar;
    private String quotedText;
    private CheckBox optionCheckBox;
    private TextView senderText;
    private TextView titleText;
    private TextView hintText;
    private Context context;
    private Account account;
    private ImageView addImageButton;
    private LinearLayout extraLayout;
    private ImageView attachIcon2;
    private TextView attachmentCountText;
    private WebEditor htmlBridge;
    private Message message;
    private WebEditor bodyEditor;
    private String composeAction;
    private boolean socialEmail;
    private Account.c_2 messageFormat;
    private MultiAutoCompleteTextView fromView;
    private LinearLayout bccLayout;
    private FrameLayout bodyFrame;
    private boolean hasChanges = false;
    DialogUtils.LoadingDialog progressDialog;
    ArrayList<ServerSideAttachmentRef> serverAttachments;
    private ArrayList<AttachmentInfo> imageAttachments;
    private HashMap<String, String> contentIdMap;
    private ExecutorService executor;
    private boolean initialized;

    private enum DraftParamKey {
        LENGTH("l"),
        OFFSET("o"),
        MESSAGE_FORMAT("f"),
        SIGNATURE("s"),
        NAME("n"),
        EMAIL("e"),
        ORIGINAL_MESSAGE("m"),
        CURSOR_POSITION("p"),
        QUOTED_TEXT_MODE("q"),
        ;

        private final String code;

        DraftParamKey(String code) {
            this.code = code;
        }

        public static DraftParamKey[] defaultKeys(){
            return new DraftParamKey[]{LENGTH,OFFSET};
        }

        public String getCode() {
            return code;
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

    class AttachmentInfo {
        String address;
        String value;
    }

    private enum VisibilityState{
        NONE,SHOW,HIDE
    }

    /**
     * 返回解析的identity, 它包含保存草稿时记录的正文长度, signature,
     * quoted 文本模式等信息.
     */
    private Map<DraftParamKey, String> parseIdentity(String mIdentity) {
        Map<DraftParamKey, String> params = new HashMap<DraftParamKey, String>();
        if (K9.h)
            Log.d("k9", "Decoding identity: " + mIdentity);

        if (mIdentity == null || mIdentity.length() < 1)
        {
            // mIdentity为空, 直接返回空的map
        }

        // 新格式以'!'开头, 后面是URL编码的查询串; 否则按旧的以':'分隔的格式解析.
        else if ((mIdentity.charAt(0) == "!".charAt(0)) && (mIdentity.length() > 2))
        {
            Uri mUri = new Uri.Builder().encodedQuery(mIdentity.substring(1)).build();

            // 取出所有已知的键
            for (DraftParamKey key : DraftParamKey.values()) {
                String param = mUri.getQueryParameter(key.getCode());
                if (param != null) params.put(key, param);
            }

            if (K9.h) Log.d("k9", "Decoded identity: ");


            for(DraftParamKey key:DraftParamKey.defaultKeys())
            {
                if (params.get(key) != null) {
                    try {
                        //noinspection ResultOfMethodCallIgnored
                        Integer.parseInt(params.get(key));
                    } catch (NumberFormatException e) {
                        Log.e("k9", "Invalid " + key.name() + " field in identity: " + params.get(key));
                    }
                }
            }
        }
        else
        {

            if (K9.h)
                Log.d("k9", "Got a saved legacy identity: " + mIdentity);

            StringTokenizer st = new StringTokenizer(mIdentity, ":", false);

            if (st.hasMoreTokens())
            {
                String len = com.fsck.k9.helper.n.a(st.nextToken());
                try
                {
                    int bodyLen = Integer.valueOf(len);
                    params.put(DraftParamKey.LENGTH, Integer.valueOf(bodyLen).toString());
                }
                catch (Exception e)
                {
                    Log.e("k9", "Unable to parse bodyLength '" + len + "'");
                }
            }
            if (st.hasMoreTokens())
                params.put(DraftParamKey.SIGNATURE, com.fsck.k9.helper.n.a(st.nextToken()));
            if (st.hasMoreTokens())
                params.put(DraftParamKey.NAME, com.fsck.k9.helper.n.a(st.nextToken()));
            if (st.hasMoreTokens())
                params.put(DraftParamKey.EMAIL, com.fsck.k9.helper.n.a(st.nextToken()));
            if (st.hasMoreTokens())
                params.put(DraftParamKey.QUOTED_TEXT_MODE, com.fsck.k9.helper.n.a(st.nextToken()));
        }
        return params;
    }

    public void setExpanded(boolean expanded) {
        colorIcon.setSelected(expanded);
        bccLayout.setVisibility(expanded ? View.VISIBLE:View.GONE);
        bodyFrame.setVisibility(expanded ? View.GONE:View.VISIBLE  );
        attachmentPanelLeft.setVisibility(expanded? View.GONE:View.VISIBLE);
        attachmentLayout.setVisibility(expanded ? View.GONE:View.VISIBLE);

        alignFrame.setVisibility( expanded ? View.GONE:View.VISIBLE );
        highlightFrame.setVisibility( expanded ? View.GONE:View.VISIBLE );
    }

    public void setRichTextSelected(boolean selected)
    {
        alignNormalIcon.setSelected(!selected);
        addIcon.setSelected(!selected);
        alignRightIcon.setSelected(selected);
        alignJustifyIcon.setSelected(!selected);

    }

    public static void startShareFiles(Context context, Account account,
                                       ArrayList<HashMap<String, String>> filesToShare) {
        Intent i = new Intent(context, MessageCompose.class);
        i.putExtra("action_extra_str", "com.cyrovio.mailapp.intent.action.SHARE_FILES");
        i.putExtra("account", account.getUuid());
        i.putExtra("share_files", filesToShare);
        context.startActivity(i);
    }

    /**
     * 将messageBody包装成html文档, 并记下处理后的正文
     */
    private String toHtmlDocument(String messageBody) {
        quotedText = wrapParagraph(messageBody, 3);
        StringBuilder result = new StringBuilder("<html><body><meta charset=\"utf-8\">");
        result.append(quotedText);
        result.append("\n</body></html>");
        return result.toString();
    }

    private String extractHandDrawerImages(String str) {
        StringBuilder result = new StringBuilder();
        if (str != null && str.contains("<!-- HANDDRAWERIMAGE -->")) {
            int mHandStartIndex = str.indexOf("<!-- HANDDRAWERIMAGE -->");
            int mHandEndIndex = str.indexOf("<!-- HANDDRAWERIMAGEEND -->");
            String attachments = str.substring(mHandStartIndex + 24, mHandEndIndex);
            parseImageSources(attachments);
            String temp = str.substring(0, mHandStartIndex);
            result.append(temp == null ? "" : temp);
            str = str.substring(mHandEndIndex + 27);
        }
        result.append(str);
        return result.toString();
    }

    private void parseImageSources(String info) {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setExpandEntityReferences(false);
        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(new ByteArrayInputStream(info.getBytes()));
            Element rootEle = doc.getDocumentElement();

            NodeList divs = rootEle.getElementsByTagName("div");
            if (divs == null)
                return;
            for (int i = 0; i < divs.getLength(); i++) {
                Element div = (Element) divs.item(i);
                if (div == null)
                    continue;
                AttachmentInfo imageInfo = new AttachmentInfo();
                imageInfo.value = div.getAttribute("name");
                Element img = (Element) div.getElementsByTagName("img").item(0);
                imageInfo.address = img.getAttribute("src");
                contentIdMap.put(imageInfo.value, imageInfo.address);
            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void startMailContactCompose(Context context,
                                               Account account, ArrayList<com.fsck.k9.helper.b_2> emails) {
        Intent i = new Intent(context, MessageCompose.class);
        i.putExtra("action_extra_str", "com.cyrovio.mailapp.intent.action.MAILCONTACT_COMPOSE");
        i.putExtra("account", account.getUuid());
        i.putExtra("emails", emails);
        context.startActivity(i);
    }

    private void removeAttachmentByUri(Uri uri) {
        boolean isRemove = false;
        for (Attachment att : attachmentAdapter.attachments) {
            if (null != att.uri && att.uri.equals(uri)) {
                isRemove = true;
                attachmentAdapter.attachments.remove(att);
                break;
            }
        }
        if (isRemove)
            refreshAttachmentList(false);
    }

    private void refreshAttachmentList(boolean needScroll) {
        if (null == attachmentAdapter || null == attachmentAdapter.attachments) {
            attachIcon2.setBackgroundResource(DrawableRes.ic_attach_none);
            attachmentCountText.setText("");
        } else {
            attachmentAdapter.notifyDataSetChanged();
            if (attachmentAdapter.getCount() == 0) {
                attachIcon2.setBackgroundResource(DrawableRes.ic_attach_none);
                attachmentCountText.setText("");
            } else {
                attachIcon2.setBackgroundResource(DrawableRes.ic_attach_count);
                attachmentCountText.setText("" + (attachmentAdapter.getCount() - 1));
            }
        }

        if (needScroll) {
            scrollView2.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollView2.fullScroll(ScrollView.FOCUS_DOWN);
                }
            }, 50);
        }

    }

    private String appendSignature(String messageBody) {
        return messageBody + "<br>\n<br>\n"+quotedText;
    }

    /**
     * 构建html文档的内容和在html正文开头或者结尾的偏移量
     * @param body
     *          html 正文
     * @return
     *          包含 html 标签的 html的正文和偏移量
     *
     */
    private AttachmentLoader buildHtmlDocument(String body) {
        AttachmentLoader result = new AttachmentLoader();
        if (body == null || body.equals("")) {
            // empty body, do nothing
        } else {
            // regex to check if the HTML already has a html tag
            Matcher htmlMatcher = htmlTagPattern.matcher(body);
            boolean hasHtmlTag = htmlMatcher.matches();

            // regex to check if the HTML already has a head section
            Matcher headMatcher = headStartPattern.matcher(body);
            boolean hasHeadTag = headMatcher.matches();

            // regex to check if the HTML already has a body tag
            Matcher bodyMatcher = BODY_PATTERN.matcher(body);
            boolean hasBodyTag = bodyMatcher.matches();

            if (K9.h)
                Log.d("k9", "Open: hasHtmlTag:" + hasHtmlTag + " hasHeadTag:"
                        + hasHeadTag + " hasBodyTag:" + hasBodyTag);
            if (hasBodyTag) {
                // It's got a <body> tag already, so just edit the existing html: do nothing
                result.setContent(new StringBuilder(body));
                result.setContentStart(bodyMatcher.end(1));
            } else if (hasHeadTag) {
                // it has a head, but no body, so the content starts after the head
                result.setContent(new StringBuilder(body));
                result.setContentStart(headMatcher.end(1));
            } else if (hasHtmlTag) {
                // it has a html tag, but no head or body, so insert a head after the html tag
                StringBuilder content = new StringBuilder(body);
                content.insert(htmlMatcher.end(1),
                        "<head><meta content=\"text/html; charset=utf-8\" "
                                + "http-equiv=\"Content-Type\"></head>");
                result.setContent(content);
                result.setContentStart(htmlMatcher.end(1) + 80);
            } else {
                // It doesn't have an html tag, head, or body; wrap all with doctype, html and head tags
                StringBuilder content = new StringBuilder(body);
                content.insert(0,"<head><meta content=\"text/html; charset=utf-8\" "
                        + "http-equiv=\"Content-Type\"></head>");
                content.insert(0, "<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.0 " +
                        "Transitional//EN\">\n<html>");
                content.append("</html>");
                result.setContent(content);
                result.setContentStart(149);	// "<!DOCTYPE...><html><head....</head>" is 149 chars
            }

            // 用正则表达式匹配结尾的html标签
            Matcher htmlEndMatcher = htmlEndPattern.matcher(result.getContent());
            boolean hasHtmlEndTag = htmlEndMatcher.matches();
            // 用正则表达式匹配结尾的body标签
            Matcher bodyEndMatcher = bodyEndPattern.matcher(result.getContent());
            boolean hasBodyEndTag = bodyEndMatcher.matches();
            if (K9.h)
                Log.d("k9",
                        "Close: hasHtmlEndTag:" + hasHtmlEndTag + " hasBodyEndTag:"
                                + hasBodyEndTag);
            if (hasBodyEndTag) {
                result.setContentEnd(bodyEndMatcher.start(1));
            } else if (hasHtmlEndTag) {
                result.setContentEnd(htmlEndMatcher.start(1));
            } else {
                result.setContentEnd(result.getContent().length());
            }
        }
        return result;
    }

    public void setTextSelected(boolean selected)
    {
        alignNormalIcon.setSelected(!selected);
        alignRightIcon.setSelected(!selected);
        addIcon.setSelected(!selected);
        alignJustifyIcon.setSelected(selected);
    }

    private void loadMessageBody(boolean isDraft) throws MessagingException {
        String body = extractBodyText(message, messageFormat, false);
        if (messageFormat == Account.c_2.HTML) {
            attachmentLoader = buildQuoteHeader(message, body, account.P());
            if (attachmentLoader.getContent().contains("<div id=\"underSignet\">"))
                quoteWebView.loadDataWithBaseURL("http://", attachmentLoader.getContent(), "text/html", "utf-8", null);
            else {
                if (null == htmlBridge) {
                    htmlBridge = new WebEditor(quoteWebView);
                }
                htmlBridge.loadHtml(attachmentLoader.getContent());
            }
        } else if (messageFormat == Account.c_2.TEXT) {
            bodyEdit.setText(buildQuotedText(message, body, account.P()));
        }

        if (isDraft) {
            setPanelState(VisibilityState.SHOW);
        } else {
            setPanelState(VisibilityState.HIDE);
        }

    }

    private void addAttachmentView(String file){
        String name = replaceDots(new File(file).getName());
        AttachmentInfo info = new AttachmentInfo();
        info.address = file;
        info.value = name;
        View v = LayoutInflater.from(context).inflate(LayoutIds.hand_draw_image_item, null);
        ImageView img = (ImageView)v.findViewById(IdRes.hand_draw_image);
        ImageView deleteIco = (ImageView)v.findViewById(IdRes.hand_draw_delete);
        img.setImageBitmap(BitmapFactory.decodeFile(file));
        v.setTag(info);
        deleteIco.setTag(v);

        attachmentBar.addView(v);
        deleteIco.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hasChanges = true;
                View mView = (View)v.getTag();
                AttachmentInfo info = (AttachmentInfo)mView.getTag();
                imageAttachments.remove(info);
                attachmentBar.removeView(mView);
                addImageButton.setEnabled(true);
                addImageButton.setBackgroundResource(DrawableRes.btn_add_image);
            }
        });
        imageAttachments.add(info);
        if(imageAttachments.size() == 10){
            addImageButton.setEnabled(false);
            addImageButton.setBackgroundResource(DrawableRes.btn_add_image_disabled);
        }

    }

    public void setHtmlSelected(boolean selected)
    {
        alignNormalIcon.setSelected(!selected);
        addIcon.setSelected(selected);
        alignRightIcon.setSelected(!selected);
        alignJustifyIcon.setSelected(!selected);

    }

    protected void dismissProgressDialog() {
        if(progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    // 渠道 5、1、2 分别对应 QQ、微信、易信
    private void trackSendChannel(int channel) {
        if (socialEmail) {
            if (channel == 5) {
                AppStatistic.trackEvent(getApplicationContext(), "SendQQ");
            } else if (channel == 1) {
                AppStatistic.trackEvent(getApplicationContext(), "SendWeChat");
            } else if (channel == 2) {
                AppStatistic.trackEvent(getApplicationContext(), "SendEasyChat");
            }
        } else if (channel == 5) {
            AppStatistic.trackEvent(getApplicationContext(), "RemindSendQQ");
        } else if (channel == 1) {
            AppStatistic.trackEvent(getApplicationContext(), "RemindSendWeChat");
        } else if (channel == 2) {
            AppStatistic.trackEvent(getApplicationContext(), "RemindSendEasyChat");
        }
        if (account != null && account.b().contains("@189.cn") && CommonUtils.isAccountReady(account)) {
            new SendMailTask(serverAttachments, getLoader(), channel, false).executeOnExecutor(executor, new Void[0]);
        }
    }

    private void showAddressListDialog(ArrayList<String> addresses) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < addresses.size(); i++) {
            if (i == 0) {
                builder.append("\"" + addresses.get(i) + "\"");
            } else {
                builder.append(",\"" + addresses.get(i) + "\"");
            }
        }
        DialogUtils.showMessageDialog(this, "", getResources().getString(StringRes.address_list_message, builder),
                getResources().getString(StringRes.confirm), "", new DialogUtils.OnDialogButtonListener() {
            @Override
            public void yesClicked(TextView view, Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void cancelClicked(TextView view) {}
        });
    }

    public static void actionCompose(Context context, Account account) {
        Account composeAccount = account == null ? com.fsck.k9.g.a(context).c() : account;
        Intent i = new Intent(context, MessageCompose.class);
        i.putExtra("account", composeAccount.getUuid());
        context.startActivity(i);
    }

    private String extractDownloadAttachments(String html) {
        StringBuilder result = new StringBuilder();
        if (html != null && html.contains("<!-- ATTACHDOWNLOAD -->") && html.contains("attachDownload")) {
            int startIndex = html.indexOf("<!-- ATTACHDOWNLOAD -->");
            int endIndex = html.indexOf("<!-- ATTACHDOWNLOADEND -->");
            String attachments = html.substring(startIndex + 23, endIndex);
            downloadAttachments = new ArrayList<>();
            ArrayList<Attachment> parsed = parseAttachmentList(attachments);
            if (parsed != null && !parsed.isEmpty()) {
                downloadAttachments.addAll(parsed);
            }
            String temp = html.substring(0, startIndex);
            result.append(temp == null ? "" : temp);
            endIndex += 26;
            html = processRemainingHtml(result, html.substring(endIndex));
        }
        String content = result.toString() + html;
        ArrayList<Attachment> list = downloadAttachments;
        if (list != null && !list.isEmpty()) {
            attachmentAdapter.attachments.addAll(downloadAttachments);
            refreshAttachmentList(false);
        }
        return content;
    }

    public static void actionSocialCompose(Context context, Account account, boolean showTips) {
        Intent i = new Intent(context, MessageCompose.class);
        i.putExtra("account", account.getUuid());
        i.putExtra("social_email", true);
        i.putExtra("social_email_tips", showTips);
        context.startActivity(i);
    }

    private void chooseContacts(int requestCode) {
        String accountUuid = account.getUuid();
        boolean is189Account = account.b().contains("@189");
        int chooseType = 2;
        if (!is189Account) {
            Account contactAccount = AccountUtils.getContactAccount(context);
            if (contactAccount != null) {
                accountUuid = contactAccount.getUuid();
            } else {
                chooseType = 3;
            }
        }
        Intent intent = new Intent(this, MailContactChooseActivitySkip.class);
        intent.putExtra("directly_into", AbsMailContactActivity.EntrySource.MAIL_COMPOSE.toString());
        intent.putExtra("contact_choose_type", chooseType);
        intent.putExtra("contact_account_uuid", accountUuid);
        startActivityForResult(intent, requestCode);
    }

    protected void showProgressDialog(String tip){
        progressDialog = DialogUtils.showLoadingDialog(this, tip);
    }

    private void initializeFromMailto(Uri mailtoUri) {
        String schemeSpecificPart = mailtoUri.getSchemeSpecificPart();
        int end = schemeSpecificPart.indexOf('?');
        String recipient = Uri.decode(schemeSpecificPart.substring(0, end == -1 ? schemeSpecificPart.length() : end));
        Uri uri = Uri.parse("foo://bar?" + mailtoUri.getEncodedQuery());
        List<String> to = uri.getQueryParameters("to");
        if (recipient.length() != 0) {
            to = new ArrayList<>(to);
            to.add(0, recipient);
        }
        addRecipients(toView, to);
        if (addRecipients(ccView, uri.getQueryParameters("cc")) | addRecipients(bccView, uri.getQueryParameters("bcc"))) {
            showRecipientFields();
        }
        List<String> subject = uri.getQueryParameters("subject");
        if (subject.size() > 0) {
            subjectView.setText(subject.get(0));
        }
        List<String> body = uri.getQueryParameters("body");
        if (body.size() > 0) {
            bodyEditor.loadHtml(body.get(0));
        }
    }

    public static void actionReply(Context context, Account account, Message message, boolean replyAll,
                                   String messageBody, Uri uri) {
        Intent i = new Intent(context, MessageCompose.class);
        i.putExtra("messageBody", messageBody);
        i.putExtra("message_reference", message.makeMessageReference());
        i.putExtra("action_extra_str",
                replyAll ? "com.cyrovio.mailapp.intent.action.REPLY_ALL" : "com.cyrovio.mailapp.intent.action.REPLY");
        if (uri != null) {
            i.setData(uri);
        }
        context.startActivity(i);
    }

    public static void actionForward(Context context, Account account, Message message, String messageBody,
                                     boolean socialEmail, Uri uri) {
        Intent i = new Intent(context, MessageCompose.class);
        i.putExtra("messageBody", messageBody);
        i.putExtra("message_reference", message.makeMessageReference());
        i.putExtra("social_email", socialEmail);
        i.putExtra("action_extra_str", "com.cyrovio.mailapp.intent.action.FORWARD");
        i.setData(uri);
        context.startActivity(i);
    }

    private void handleIncomingUri(Uri uri) {
        addAttachment(uri, null);
    }
}
