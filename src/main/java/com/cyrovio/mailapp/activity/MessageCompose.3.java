package com.cyrovio.mailapp.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.cn21.android.k9ext.MailApp;
import com.cn21.android.utils.CommonUtils;
import com.cn21.android.utils.task.SecretLevelUtil;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.adapter.AddressListAdapter;
import com.cyrovio.mailapp.adapter.EventListAdapter;
import com.cyrovio.mailapp.jsapi.EditorStyle;
import com.cyrovio.mailapp.jsapi.WebEditor;
import com.cyrovio.mailapp.mailapi.data.AccountSecretLevelInfo;
import com.cyrovio.mailapp.util.SoftKeyboardHelper;
import com.cyrovio.mailapp.view.MessageWebView;
import com.cyrovio.mailapp.view.Text2BubblesViewGroup;
import app.task.CancelRegistry;
import app.calendar.CalendarAccount;
import app.calendar.CalendarManager;
import app.calendar.CalendarSyncManager;
import com.fsck.k9.Account;
import com.fsck.k9.Identity;
import com.fsck.k9.K9;
import com.fsck.k9.controller.MessageController;
import com.fsck.k9.crypto.PgpData;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

/**
 * Compose screen: keeps recipient bubbles, attachments, the web body editor and draft state across
 * focus changes, pause and restore.
 */
public class MessageCompose extends K9Activity implements View.OnClickListener, View.OnFocusChangeListener {

    /**
     * Holds the views of one attachment row.
     */
    class AttachmentViewHolder {
        ImageView thumbnail;
        ImageView icon;
        TextView nameView;
        TextView sizeView;
        RelativeLayout container;
        View divider;
    }

    private enum VisibilityState {
        NONE,
        SHOW,
        HIDE
    }

    private BroadcastReceiver broadcastReceiver;

    private Account account;
    private ComposeListener eventReceiver;
    private CancelRegistry asyncTaskHelper;
    private String identityName;
    /**
     * The currently used identity for this message.
     */
    private Identity identity;
    private boolean identityChanged = false;
    private Account.MessageFormat messageFormat;
    private int draftFlags = 0;

    boolean sendingFlag;

    private boolean sourceMessageProcessed = false;

    // Whether the sender row is shown instead of the cc bubbles
    private  boolean ccVisible = false;

    private LinearLayout bccContainer;
    private LinearLayout bccLayout2;
    private TextView ccLabel;
    private View attachmentHeader;
    private View attachPanel;
    private TextView ccLabel3;
    private Text2BubblesViewGroup bccBubbles;
    private Text2BubblesViewGroup ccBubbles;
    private Text2BubblesViewGroup toBubbles;
    private MultiAutoCompleteTextView toInput;
    private MultiAutoCompleteTextView ccInput;
    private MultiAutoCompleteTextView bccInput;
    private MultiAutoCompleteTextView focusedInput;
    private EditText subjectInput;
    private MessageWebView bodyWebView;
    private View bodyDivider;
    private View footerView;
    private TextView titleView;
    private ScrollView scrollView2;


    private RecyclerView attachmentList2;
    private LinearLayout bottomBar2;
    private ImageView boldButton;
    private ImageView attachIconOne,attachIconThree;
    private ImageView alignCenterButton;
    private TextView accountLabel;
    private TextView ccSummaryView;

    private ImageButton addBccButton;
    private ImageButton addCcButton;
    private ImageButton addAttachmentButton;

    /**
     * NONE means no quote panel; it also skips restoring the HTML quote.
     */
    private VisibilityState panelState = VisibilityState.NONE;
    private MessageWebView quoteWebView;
    private WebEditor htmlBridge;
    private AttachmentLoader attachmentLoader;

    public AttachmentAdapter attachmentAdapter;
    private AddressListAdapter addressAdapter;
    private EventListAdapter attachmentAdapter2;
    private PgpData pgpData = null;

    private boolean hasChanges = false;

    private long draftId;

    private String quotedText;

    private ShareDialog2 draftSender;
    
    private String inReplyTo;
    private String references;

    private Context context;

    private Uri cameraImageUri;

    private ExecutorService executor;
    private ExecutorService executor2;

    private CalendarSyncManager calendarService;
    private CalendarAccount contactsRepository;
    private WebEditor editorBridge;

    private boolean receiverRegistered;
    int pendingRequest;
    private boolean isDirty;
    private String avatarData;
    private String draftUid;

@Override
protected void onDestroy() {
    super.onDestroy();
    if(broadcastReceiver!=null){
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }
    // shutdown stops new submissions but lets already queued tasks run; the field is nulled so
    // nothing submits to a dead executor.
    if(executor!=null){//关闭
        Log.d("executor_test","MessageCompose mExecutor shutdown");
        executor.shutdown();
        executor = null;
    }
    if(executor2!=null){
        executor2.shutdown();
        executor2 = null;
    }
}

    public void onEventMainThread(AccountSecretLevelInfo eventBus) {
        Log.d("secret_test", "MessageCompose onEventMainThread");
        // The security warning appears only for level -1 and only while fewer than three such
        // dialogs have been counted for this account; a null event, any other level or a reached
        // limit goes straight to handleExit.
        if(eventBus != null && eventBus.accountSecretLevel == -1
                && SecretLevelUtil.getDialogCount(account.getEmail()) < 3) {
            showSecurityWarning();
        }else {
            handleExit();
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        int viewId = v.getId();
        if (v == subjectInput) {
            if (hasFocus) {
                updateInputFocus(true);
                updateFocusHint(subjectInput);
            } else {

            }
        } else if (v == bodyWebView) {

            // The formatting bar is tied to body focus: gaining focus clears focusedInput and
            // shows the bar, losing focus hides it again.
            if (hasFocus) {
                updateInputFocus(false);
                focusedInput = null;
                updateFocusHint(bodyWebView);
                bottomBar2.setVisibility(View.VISIBLE);
            } else {
                bottomBar2.setVisibility(View.GONE);
            }

        } else if (v == toInput) {

            if (hasFocus) {//当联系人输入右边时就显示联系人选择按钮
                updateInputFocus(true);

                if (addAttachmentButton.getVisibility() != View.VISIBLE) {
                    addAttachmentButton.setVisibility(View.VISIBLE);
                }

                updateFocusHint(toInput);

            } else {

                if (addAttachmentButton.getVisibility() != View.GONE) {
                    addAttachmentButton.setVisibility(View.GONE);
                }

            }
        } else if (v == ccInput) {
            if (hasFocus) {//当联系人输入右边时就显示联系人选择按钮
                updateInputFocus(true);
                if (addCcButton.getVisibility() != View.VISIBLE) {
                    addCcButton.setVisibility(View.VISIBLE);
                }
                showRecipientFields();

                updateFocusHint(ccInput);
            } else {
                if (addCcButton.getVisibility() != View.GONE) {
                    addCcButton.setVisibility(View.GONE);

                }
            }
        } else if (v == bccInput) {

            if (hasFocus) {//当联系人输入右边时就显示联系人选择按钮
                updateInputFocus(true);
                if (addBccButton.getVisibility() != View.VISIBLE) {
                    addBccButton.setVisibility(View.VISIBLE);
                }

                updateFocusHint(bccInput);

            } else {
                if (addBccButton.getVisibility() != View.GONE) {
                    addBccButton.setVisibility(View.GONE);
                }

            }
        }

        // Runs for every focus change outside the cc and bcc inputs, on gain and on loss. Any cc
        // or bcc bubble keeps those rows open; with none, the rows collapse and the cc line shows
        // either the account address (sender mode) or the empty cc bubbles.
        if (v != bccInput && v != ccInput) {
            /* 当抄送输入框和密送输入框失焦时，如果联系人添加到气泡中
             * 就默认显示抄送框*/
            if (ccBubbles.hasBubbles() || bccBubbles.hasBubbles()) {
                showRecipientFields();
            } else {

                // The visibility check makes the collapse run once; later focus changes leave an
                // already hidden row untouched.
                if (bccContainer.getVisibility() != View.GONE) {
                    bccContainer.setVisibility(View.GONE);
                    attachmentHeader.setVisibility(View.GONE);

                    bccLayout2.setVisibility(View.GONE);
                    attachPanel.setVisibility(View.GONE);
                    if(this.ccVisible){
                        accountLabel.setText(getResources().getString(StringRes.compose_sender_cc_bcc));
                        ccBubbles.setVisibility(View.GONE);
                        ccLabel.setVisibility(View.VISIBLE);
                        ccLabel.setText(CommonUtils.normalizeAddress(account.getEmail(), true));
                    }
                    else {
                        accountLabel.setText(getResources().getString(StringRes.compose_cc_bcc));
                        ccBubbles.setVisibility(View.VISIBLE);
                        ccLabel.setVisibility(View.GONE);
                    }

                }
            }
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Only the first BACK event is routed to onBackPressed, so a held key does not
                // fire it repeatedly; repeats and other keys fall through to the default handling.
                if (event.getRepeatCount() == 0 && K9.handlesBackKey()) {
                    onBackPressed();
                    return true;
                }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pending async work is cancelled and the controller listener removed here; onResume adds
        // the listener back, so the two calls must stay paired.
        if (asyncTaskHelper != null) {
            asyncTaskHelper.cancelAll();
        }
        MessageController.getInstance(getApplication())
                .removeListener(eventReceiver);

    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // The adapter list is cleared first so restored attachments replace, rather than add to,
        // whatever was loaded before the restore.
        if (null != attachmentAdapter) {
            if (null != attachmentAdapter.attachments) {
                attachmentAdapter.attachments.clear();
            }
        }

        // Every key read here must match the one written in onSaveInstanceState, including the
        // draftId key with its different prefix; a renamed key on one side silently yields null, 0
        // or false after rotation or process death.
        ArrayList<Attachment> attachments =
                savedInstanceState.getParcelableArrayList("com.cyrovio.mailapp.activity.MessageCompose.attachments");
        for (Attachment attachment : attachments) {
            attachmentAdapter.attachments.add(attachment);
        }
        refreshAttachmentList(false);

        // A camera URI already set on this instance wins over the saved one; the saved key exists
        // only when a URI was present at save time.
        if (cameraImageUri == null && savedInstanceState.getString("ATTACHMENT_PHOTO_URI") != null) {
            cameraImageUri = Uri.parse(savedInstanceState.getString("ATTACHMENT_PHOTO_URI"));
        }

        messageFormat = (Account.MessageFormat)savedInstanceState.getSerializable("com.cyrovio.mailapp.activity.MessageCompose.messageFormat");
        ccVisible = savedInstanceState.getBoolean("isShowSender");
        // -1 is the default when no hash was saved, and updateDraftFlags treats -1 as "nothing
        // recorded yet".
        draftFlags = savedInstanceState.getInt("com.cyrovio.mailapp.activity.MessageCompose.forSaveDraftCode", -1);
        boolean bccShown = savedInstanceState.getBoolean("com.cyrovio.mailapp.activity.MessageCompose.bccShown");
        bccContainer.setVisibility(bccShown ? View.VISIBLE : View.GONE);
        attachmentHeader.setVisibility(bccShown ? View.VISIBLE:View.GONE);
        // ccVisible is restored above, so the second bcc row and panel follow the saved bcc state
        // only in sender mode; otherwise they keep their current visibility.
        if(ccVisible){
            bccLayout2.setVisibility(bccShown ? View.VISIBLE:View.GONE);
            attachPanel.setVisibility(bccShown ? View.VISIBLE:View.GONE);

        }
        setPanelState(
                (VisibilityState) savedInstanceState.getSerializable("com.cyrovio.mailapp.activity.MessageCompose.QuotedTextShown"));
        // The saved quote is reloaded only for HTML drafts whose quote panel is not NONE, so
        // messageFormat and panelState must both be restored before this check; moving it above
        // either assignment would read stale values.
        if (panelState != VisibilityState.NONE && messageFormat == Account.MessageFormat.HTML) {
            attachmentLoader = (AttachmentLoader) savedInstanceState.getSerializable("com.cyrovio.mailapp.activity.MessageCompose.HTMLQuote");
            if (null != attachmentLoader && null != attachmentLoader.getHtml()) {
                quoteWebView.loadDataWithBaseURL("http://", attachmentLoader.getHtml(), "text/html", "utf-8", null);
            }
        }
        draftUid = savedInstanceState.getString("com.cyrovio.mailapp.activity.MessageCompose.draftUid");
        draftId = savedInstanceState.getLong("com.fsck.k9.activity.MessageCompose.draftId");
        identity = (Identity)savedInstanceState.getSerializable("com.cyrovio.mailapp.activity.MessageCompose.identity");
        identityChanged = savedInstanceState.getBoolean("com.cyrovio.mailapp.activity.MessageCompose.identityChanged");
        pgpData = (PgpData) savedInstanceState.getSerializable("pgpData");
        inReplyTo = savedInstanceState.getString("com.cyrovio.mailapp.activity.MessageCompose.inReplyTo");
        references = savedInstanceState.getString("com.cyrovio.mailapp.activity.MessageCompose.references");
        ensurePgpData();
        refreshIdentity();
        hasChanges = savedInstanceState.getBoolean("com.cyrovio.mailapp.activity.MessageCompose.save_attachment", false);

        if(toBubbles!=null){
        toBubbles.restoreState(savedInstanceState, "to");
         }
        if(ccBubbles!=null){
        ccBubbles.restoreState(savedInstanceState, "cc");
           }
        if(bccBubbles!=null){
        bccBubbles.restoreState(savedInstanceState, "bcc");
    }

    }

    @Override
    public void onResume() {
        super.onResume();
            MessageController.getInstance(getApplication()).addListener(eventReceiver);
        // The progress dialog is completed at most once per flag: both MailApp flags are cleared
        // after the update. The second argument depends on whether background sync was active, and
        // only the single domain tested below is handled.
        if(MailApp.notificationsEnabled){
            if(null != draftSender&&draftSender.isShowing()){
                if(null != account&&account.getEmail().contains("@189.cn")){
                    if(MailApp.backgroundSyncActive){
                        draftSender.updateProgress(100, false);
                    }else{
                        draftSender.updateProgress(100, true);
                    }
                    MailApp.notificationsEnabled = false;
                    MailApp.backgroundSyncActive = false;
                }
            }
        }

        // With receiverRegistered set, the activity closes itself 100 ms after resuming instead of
        // showing the compose screen again.
        if(receiverRegistered){
            scrollView2.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d("compose_test","onResume postDelayed");
                    finish();
                }
            },100);

        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        ArrayList<Attachment> attachments = new ArrayList<Attachment>();

            for (Attachment attachment: attachmentAdapter.attachments) {
                attachments.add(attachment);
            }
        outState.putParcelableArrayList("com.cyrovio.mailapp.activity.MessageCompose.attachments", attachments);

        outState.putBoolean("com.cyrovio.mailapp.activity.MessageCompose.bccShown", bccContainer.getVisibility() == View.VISIBLE);
        outState.putSerializable("com.cyrovio.mailapp.activity.MessageCompose.QuotedTextShown", panelState);
        outState.putBoolean("com.cyrovio.mailapp.activity.MessageCompose.stateKeySourceMessageProced", sourceMessageProcessed);
        outState.putString("com.cyrovio.mailapp.activity.MessageCompose.draftUid", draftUid);
        outState.putLong("com.fsck.k9.activity.MessageCompose.draftId", draftId);
        outState.putSerializable("com.cyrovio.mailapp.activity.MessageCompose.identity", identity);
        outState.putBoolean("com.cyrovio.mailapp.activity.MessageCompose.identityChanged", identityChanged);
        outState.putSerializable("pgpData", pgpData);
        outState.putString("com.cyrovio.mailapp.activity.MessageCompose.inReplyTo", inReplyTo);
        outState.putString("com.cyrovio.mailapp.activity.MessageCompose.references", references);
        outState.putSerializable("com.cyrovio.mailapp.activity.MessageCompose.HTMLQuote", attachmentLoader);
        outState.putSerializable("com.cyrovio.mailapp.activity.MessageCompose.messageFormat", messageFormat);
        outState.putBoolean("com.cyrovio.mailapp.activity.MessageCompose.save_attachment", hasChanges);
        outState.putBoolean("isShowSender", this.ccVisible);
        outState.putInt("com.cyrovio.mailapp.activity.MessageCompose.forSaveDraftCode", draftFlags);

        if (null != cameraImageUri) {
            /*
             * 保存图片路径
             */
            outState.putString("ATTACHMENT_PHOTO_URI", cameraImageUri.toString());
        }
        if(toBubbles!=null) {
            toBubbles.saveState(outState, "to");
        }
        if(ccBubbles!=null){
            ccBubbles.saveState(outState, "cc");
              }
        if(bccBubbles!=null){
            bccBubbles.saveState(outState, "bcc");
          }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The window regains focus only after sending has started and no request is pending
        // (pendingRequest <= 0); the bodyDivider check skips this before the views are bound.
        if (hasFocus && sendingFlag && pendingRequest <= 0) {
            if (null != bodyDivider) {
                updateInputFocus(false);
            }

        }

    }

    /**
     * Per-account signatures take priority when enabled; otherwise the global personal signature
     * is used, with null mapped to an empty string.
     */
    private String getDefaultSignature() {
        String defaultSignature = "";
        if (!MessageSignatureSetupActivity.isAccountsSignatureEnabled()) {// 全局签名
            String personalSignature = MessageSignatureSetupActivity.getPersonalSignatureText();
            if (null == personalSignature) {
                defaultSignature = "";
            } else {
                defaultSignature = personalSignature;
            }
        } else {
            defaultSignature = account.getSignature();
        }

        return defaultSignature;
    }

    /**
     * 追加电子印章
     */
    private String buildSignetHtml() {
        String signetImgStr = null;
        if(isDirty && !TextUtils.isEmpty(avatarData)) {
            signetImgStr =
                    "<div id=\"underSignet\">\n" +
                        "  <img src=" + "\"data:image/png;base64," + avatarData+ "\" " +
                            "alt=\"电子名章\" width=\"40\" height=\"40\" border=\"0\" style=\"display:block;margin:0;padding-bottom:10px;\" />\n" +
                        "  <p style=\"width:690px;color: #929292;font-size:13px;mso-line-height-rule: exactly;line-height: 13px;margin:0;padding-top: 10px;border-top:1px dashed #dddddd;\">此邮件" +
                            "使用<a id=\"mail189JumpSignet\" style=\"text-decoration:none;color: #ff8502\">电子名章</a>，发件人诚信与您沟通！</p>\n" +
                    "</div>";
        }
        return signetImgStr;
    }

    private void initEventList() {
        // Without an active calendar account calendarService stays null and the adapter is built
        // with null.
        contactsRepository = CalendarManager.getInstance().getActiveAccount();
        if(contactsRepository != null){
            calendarService = CalendarManager.getInstance().getActiveAccount().getStatus();
        }
        attachmentList2 = (RecyclerView)findViewById(IdRes.event_list);
        LinearLayoutManager linearLayout = new LinearLayoutManager(context);
        linearLayout.setOrientation(LinearLayoutManager.VERTICAL);
        attachmentList2.setLayoutManager(linearLayout);
        attachmentAdapter2 = new EventListAdapter(this,calendarService);
        attachmentList2.setAdapter(attachmentAdapter2);
        initAdapterData();
    }

    // Remembers the current content hash unless it is already stored
    private void updateDraftFlags() {

        int hashcodes = computeContentHash();
        if(draftFlags == -1 || draftFlags != hashcodes) {
            draftFlags = hashcodes;
        }
    }

    // Shows the formatting bar only while the keyboard is up and the body has focus
    private void registerKeyboardListener() {

        // Hiding the keyboard always hides the bar, but showing it reveals the bar only when the
        // body editor has focus.
        SoftKeyboardHelper.registerListener(this, new SoftKeyboardHelper.SoftKeyboardListener() {
            @Override
            public void onKeyboardShown(int keyboardHeight) {
                if (bodyWebView.isFocused()) {
                    bottomBar2.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onKeyboardHidden(int newKeyboardHeight) {
                bottomBar2.setVisibility(View.GONE);
            }
        });

    }

    /*
     * 改变底部图标
     */
    private void registerStyleListener(){
        editorBridge.setListener(new WebEditor.StyleListener() {
            @Override
            public void onStyleChanged(final EditorStyle style, final String value) {

                // Style callbacks touch views, so each is posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        switch (style) {
                            case BOLD: {
                                // A null value leaves the button state as it is for bold, list and
                                // center.
                                if(value==null) {

                                } else if(value.equals("true")) {
                                    boldButton.setSelected(true);
                                } else {
                                    boldButton.setSelected(false);
                                }
                                break;
                            }
                            case UNORDERED_LIST:{
                                if(value==null) {

                                } else if(value.equals("true")) {
                                    attachIconOne.setSelected(true);
                                } else {
                                    attachIconOne.setSelected(false);
                                }
                                break;
                            }
                            case JUSTIFY_CENTER:{
                                if(value==null) {

                                } else if(value.equals("true")) {
                                    alignCenterButton.setSelected(true);
                                } else {
                                    alignCenterButton.setSelected(false);
                                }
                                break;
                            }
                            case BLOCK_QUOTE: {
                                // The highlight toggle is selected only by the exact highlight
                                // color; white deselects it, and null or any other color resets
                                // the background to white.
                                if(value==null) {
                                    editorBridge.setTextBackColor("rgb(255, 255, 255)");
                                } else if(value.equals("rgb(255, 224, 138)")) {
                                    attachIconThree.setSelected(true);
                                } else {
                                    if(value.equals("rgb(255, 255, 255)")) {
                                        attachIconThree.setSelected(false);
                                    } else {
                                        editorBridge.setTextBackColor("rgb(255, 255, 255)");
                                    }
                                }
                                break;
                            }
                            case COLOR: {
                                Log.d("MessageCompose", "notifyFontStyleChange: " + style + "-" + value);
                                // A null color resets the text to black; a color outside the four
                                // known values leaves every selection unchanged.
                                if (value == null) {
                                    editorBridge.setTextColor("rgb(0, 0, 0)");
                                } else if (value.equals("rgb(0, 0, 0)")) {//black
                                    MessageCompose.this.setFormatSelected(true);
                                } else if (value.equals("rgb(0, 0, 255)")) {//blue
                                    MessageCompose.this.setHtmlSelected(true);
                                } else if (value.equals("rgb(255, 0, 0)")) {//red
                                    MessageCompose.this.setRichTextSelected(true);
                                } else if (value.equals("rgb(0, 255, 0)")) {//green
                                    MessageCompose.this.setTextSelected(true);
                                }
                                break;
                            }
                            case SIZE:{
                                // Sizes 2, 3 and 5 select the matching tab; any other non-null
                                // size is forced back to 3, while null changes nothing.
                                if(value==null) {

                                }  else if(value.equals("2")) {
                                    MessageCompose.this.setTabSelected(value);
                                } else if(value.equals("3")) {
                                    MessageCompose.this.setTabSelected(value);
                                } else if(value.equals("5")) {
                                    MessageCompose.this.setTabSelected(value);
                                } else {
                                    editorBridge.setFontSize(3);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                });

            }
        });
    }


}
