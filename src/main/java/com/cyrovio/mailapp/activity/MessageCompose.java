package com.cyrovio.mailapp.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import app.calendar.CalendarAccount;
import app.calendar.CalendarItem;
import app.calendar.CalendarSyncManager;
import app.calendar.ResultCallback;
import app.calendar.exception.CalendarException;
import app.task.AutoCancelTask;
import app.task.CancelRegistry;
import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mail189.share.QqShareListener;
import com.cyrovio.mailapp.AppStorage;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.adapter.AddressListAdapter;
import com.cyrovio.mailapp.adapter.ContactsCursorAdapter;
import com.cyrovio.mailapp.adapter.EventListAdapter;
import com.cyrovio.mailapp.jsapi.EditorStyle;
import com.cyrovio.mailapp.jsapi.WebEditor;
import com.cyrovio.mailapp.log.AppStatistic;
import com.cyrovio.mailapp.mailapi.data.ServerSideAttachmentRef;
import com.cyrovio.mailapp.view.AttachmentGridView;
import com.cyrovio.mailapp.view.ImageActionDialog;
import com.cyrovio.mailapp.view.MessageWebView;
import com.cyrovio.mailapp.view.NavigationActionBar;
import com.cyrovio.mailapp.view.Text2BubblesViewGroup;
import com.fsck.k9.Account;
import com.fsck.k9.activity.MessageReference;
import com.fsck.k9.crypto.PgpData;
import com.fsck.k9.helper.ContactItem;
import com.fsck.k9.helper.Contacts;
import com.fsck.k9.mail.Address;
import com.fsck.k9.mail.Message;
import com.tencent.tauth.Tencent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import org.apache.commons.io.IOUtils;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Rfc822Tokenizer;
import android.util.Log;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import com.cn21.android.k9ext.MailMessageFetcher;
import com.cn21.android.utils.TextViewHelper;
import com.cyrovio.mailapp.AppFlavor;
import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.MiscRes;
import com.cyrovio.mailapp.handdraw.HandDrawerActivity;
import com.fsck.k9.AddressValidator;
import com.fsck.k9.Identity;
import com.fsck.k9.Preferences;
import com.fsck.k9.controller.MessageController;
import com.fsck.k9.controller.MessagingListener;
import com.fsck.k9.crypto.CryptoProvider;
import com.fsck.k9.helper.ContactHelper;
import com.fsck.k9.helper.EmailHelper;
import com.fsck.k9.mail.Flag;
import com.fsck.k9.mail.Part;
import com.fsck.k9.mail.internet.MimeUtility;
import java.util.concurrent.CancellationException;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.view.KeyEvent;
import com.cn21.android.k9ext.MailApp;
import com.cn21.android.utils.task.SecretLevelUtil;
import com.cyrovio.mailapp.mailapi.data.AccountSecretLevelInfo;
import com.cyrovio.mailapp.util.SoftKeyboardHelper;
import app.calendar.CalendarManager;
import com.fsck.k9.K9;
import android.Manifest;
import android.content.ContentValues;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.inputmethod.InputMethodManager;
import com.cn21.android.utils.AccountUtils;
import java.text.SimpleDateFormat;
import java.util.Date;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import com.cn21.android.utils.GalleryImageUtils;
import com.cn21.android.utils.task.ContactSaver;
import com.cn21.android.utils.task.SignetManager;
import com.cn21.android.utils.task.TimesContactManager;
import com.cn21.calendar.ui.activity.EventEditActivity;
import com.cyrovio.mail189.activity.setup.M189AccountEdit;
import android.content.IntentFilter;
import android.text.TextPaint;
import com.cn21.android.utils.UriUtils;
import com.cyrovio.mailapp.MailAccount;
import com.cyrovio.mailapp.mailapi.data.SignatureAndPersonalInfo;
import com.fsck.k9.helper.HtmlHelper;
import com.fsck.k9.helper.StringHelper;
import com.fsck.k9.mail.internet.TextBody;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import com.cyrovio.mailapp.activity.mailcontact.AbsMailContactActivity;
import com.cyrovio.mailapp.activity.mailcontact.MailContactChooseActivitySkip;
import com.fsck.k9.mail.MessagingException;
import java.io.ByteArrayInputStream;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import android.annotation.TargetApi;
import android.content.res.AssetManager;
import com.cyrovio.mailapp.ColorRes;
import com.cyrovio.mailapp.SelectorRes;
import com.fsck.k9.Account.QuoteStyle;
import com.fsck.k9.helper.ContactChoice;
import com.fsck.k9.mail.Message.RecipientType;
import java.net.URLDecoder;
import java.util.Iterator;
import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.OpenableColumns;
import com.cyrovio.mailapp.mailapi.data.ServerSideAttachmentsHeader;
import com.cyrovio.mailapp.mailapi.util.AttachmentHeaderUtils;
import com.fsck.k9.helper.HtmlConverter;
import com.fsck.k9.helper.SizeFormatter;
import com.fsck.k9.mail.Body;
import com.fsck.k9.mail.Multipart;
import com.fsck.k9.mail.internet.MimeBodyPart;
import com.fsck.k9.mail.internet.MimeMessage;
import com.fsck.k9.mail.internet.MimeMultipart;
import com.fsck.k9.mail.store.LocalStore;
import org.apache.james.mime4j.codec.EncoderUtil;
import com.fsck.k9.helper.AddressUtils;
import com.fsck.k9.helper.HtmlUtil;
import com.cn21.android.k9ext.factory.MailComponents;
import com.cyrovio.mailapp.mailapi.MailApiClient;
import com.cyrovio.mailapp.mailapi.data.RetInfo;
import com.cyrovio.mailapp.mailapi.data.SociaEmaillinfo;
import com.cyrovio.mailapp.mailapi.exception.MailApiException;
import com.cyrovio.mailapp.x.upload.AttachmentUploadTransport;
import com.fsck.k9.controller.MessagingController;
import com.fsck.k9.mail.AuthenticationFailedException;
import com.fsck.k9.mail.Folder;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.cn21.android.sharabletask.AccountGradeTask;
import com.cn21.android.sharabletask.GradePromptTask;
import com.cn21.android.utils.task.BehaviorReporter;
import com.fsck.k9.helper.TimeFormatter;
import com.fsck.k9.provider.AttachmentProvider;

/**
 * Compose screen: keeps recipient bubbles, attachments, the web body editor and draft state across
 * focus changes, pause and restore.
 * <p>
 * Compose screen. It handles the normal send path, the fast-mail path (when contentChanged is
 * set), draft saving, recipient bubbles for To/CC/BCC, attachments and optional PGP signing or
 * encryption.
 */
public class MessageCompose extends K9Activity implements View.OnClickListener, View.OnFocusChangeListener {

    /**
     * Caches the child views of one attachment grid cell; AttachmentAdapter.getView stores it as
     * the cell's tag, so a recycled cell skips the findViewById lookups.
     */
    class AttachmentViewHolder {
        ImageView icon;
        ImageView thumbnail;
        TextView nameView;
        TextView sizeView;
        RelativeLayout container;
        View divider;
    }

    /**
     * Three-way state of the quoted-text panel: NONE hides the whole quote area, SHOW displays the
     * quote (web view for HTML, EditText otherwise) with the collapse button, and HIDE keeps only
     * the expand button. setPanelState applies it, and it is saved under the QuotedTextShown key.
     */
    private enum VisibilityState {
        NONE,
        SHOW,
        HIDE
    }
    /**
     * Removes one leading "AW:" (or "AW" plus whitespace), case-insensitively, before
     * loadSourceMessage checks for "Re:"; e.g. "aw: Re: Plan" becomes "Re: Plan" and is kept as
     * is, while "AW: Plan" becomes "Plan" and then "Re: Plan".
     */
    private static final Pattern replyPrefixPattern = Pattern.compile("^AW[:\\s]\\s*", Pattern.CASE_INSENSITIVE);
    /**
     * Image compression levels held in currentTaskId. getImageScaleRatio and getImageQuality map
     * SMALL, MEDIUM and LARGE to a scale and a quality; ACTUAL, which is also the value of
     * defaultTaskId, means the send tasks skip resizing.
     */
    private static int RESIZE_ACTUAL = 0;
    private static int RESIZE_SMALL = 1;
    private static int RESIZE_MEDIUM = 2;
    private static int RESIZE_LARGE = 3;
    /**
     * Whole-string match under the DOTALL and case-insensitive flags whose group 1 is the first
     * <html> opening tag, with or without attributes; buildHtmlDocument uses the group's end as an
     * insertion point. The head and body patterns below work the same way for <head> and <body>.
     */
    private static final Pattern htmlTagPattern = Pattern.compile("(?si:.*?(<html(?:>|\\s+[^>]*>)).*)");
    private static final Pattern headStartPattern = Pattern.compile("(?si:.*?(<head(?:>|\\s+[^>]*>)).*)");
    private static final Pattern BODY_PATTERN = Pattern.compile("(?si:.*?(<body(?:>|\\s+[^>]*>)).*)");
    /**
     * The closing-tag patterns have a greedy prefix, so group 1 is the last </html> or </body> in
     * the text; buildHtmlDocument takes its start as the end of the editable content.
     */
    private static final Pattern htmlEndPattern = Pattern.compile("(?si:.*(</html>).*?)");
    private static final Pattern bodyEndPattern = Pattern.compile("(?si:.*(</body>).*?)");
    private TextView fromLabel;
    private FrameLayout fontSizeFrame;
    private boolean sendRequested;
    private boolean ccBccShown;
    private FrameLayout fontColorFrame;
    private LinearLayout fromContainer;
    private FrameLayout boldFrame;
    private TextView fromAddressView;
    private FrameLayout listFrame;
    private View fromDivider;
    private TextView toCountView;
    private Text2BubblesViewGroup toBubbles;
    private TextView ccCountView;
    private MultiAutoCompleteTextView toInput;
    private TextView bccCountView;
    private TextView toLabel;
    private ImageView fontSizeIcon;
    /**
     * Remote UID of the saved draft. ComposeListener.messageUidChanged follows renames in this
     * account's Drafts folder, and SaveDraftTask gives the saved message this UID.
     */
    private String draftUid;
    private Text2BubblesViewGroup ccBubbles;
    private ImageView fontColorIcon;
    private boolean isReplyAll;
    private MultiAutoCompleteTextView ccInput;
    private ImageView boldIcon;
    private TextView ccLabel;
    private ImageView listIcon;
    private TextView bccLabel;
    private ImageView alignCenterIcon;
    private Text2BubblesViewGroup bccBubbles;
    private ImageView quoteIcon;
    private MultiAutoCompleteTextView bccInput;
    private ImageView alignLeftIcon;
    private ContactsCursorAdapter contactsAdapter;
    private TextView subjectLabel;
    private ImageView alignRightIcon;
    private AddressValidator mailSettings;
    private View subjectDivider;
    private ImageView undoIcon;
    private EditText subjectInput;
    private ImageView redoIcon;
    private EditText bodyEdit;
    private MessageWebView bodyWebView;
    int keyboardHeight;
    private View attachmentDivider;
    NavigationActionBar actionBar;
    private ImageView addAttachmentIcon;
    private ScrollView scrollView;
    private ImageView addImageIcon;
    public AttachmentGridView attachmentGrid;
    private ArrayList<Attachment> attachmentList;
    private View quoteContainer;
    public AttachmentAdapter attachmentAdapter;
    private EditText quotedTextEdit;
    private View formatToolbar;
    private MessageWebView quoteWebView;
    private View formatPanel;
    private LinearLayout eventContainer;
    private View encryptLayout;
    private TextView eventTitleView;
    private CheckBox signCheckBox;
    private String signatureText;
    private CheckBox encryptCheckBox;
    private TextView formatTab1;
    private TextView cryptoSignatureUserId;
    private TextView formatTab2;
    private TextView cryptoSignatureUser;
    private TextView formatTab3;
    private ImageButton addToContactButton;
    private TextView formatTab4;
    private ImageButton addCcContactButton;
    private TextView formatTab5;
    private Context context;
    private ImageButton addBccContactButton;
    private View calendarDivider;
    private Account account;
    private ImageView attachmentIcon;
    private TextView calendarLabel;
    private Contacts contacts;
    private View attachmentArea;
    private LinearLayout calendarContainer;
    private com.fsck.k9.ComposeHelper mailHelper;
    private ImageView attachmentArrow;
    private ImageView calendarIcon;
    private TextView attachmentSummaryView;
    private TextView calendarTitleView;
    private RecyclerView eventList;
    private MessageReference messageReference;
    /**
     * JavaScript bridge to bodyWebView: the body HTML is read from and loaded into it, and its
     * style callbacks keep the format toolbar icons in step (registerStyleListener).
     */
    private WebEditor editorBridge;
    private EventListAdapter eventAdapter;
    private Message message;
    /**
     * Bridge to quoteWebView, created lazily in loadMessageBody; when present, buildMessageBody
     * takes the quote view's current HTML from it as the quote document's prefix.
     */
    private WebEditor htmlBridge;
    /**
     * Calendar sync source of the active calendar account, set in initEventList; it stays null
     * without a calendar account, and then onActivityResult does not reload an edited event.
     */
    private CalendarSyncManager calendarService;
    private String inReplyTo;
    private String references;
    private CalendarAccount calendarAccount;
    private Handler handler;
    /**
     * Holds the signature HTML fragment last built by toHtmlDocument or buildSignatureHtml;
     * appendSignature adds it after two line breaks, and a non-empty value makes
     * appendSignatureText use it instead of the plain identity signature.
     */
    private String quotedText;
    private ImageActionDialog imageActionDialog;
    /**
     * Output Uri handed to the camera in takePhoto. While it is set, onActivityResult takes any
     * successful result as the photo, attaches it and clears it; a cancelled result clears it too.
     * It survives recreation under the ATTACHMENT_PHOTO_URI key.
     */
    private Uri cameraImageUri;
    /**
     * Container of the horizontal contact suggestion strip; shown when recent contacts load or
     * updateSuggestions finds addresses, hidden while the subject or body has focus.
     */
    private View bubbleHintView;
    private RecyclerView suggestionList;
    /**
     * Set from the social_email extra and later by clearAddressAndRefresh. When true the screen
     * runs the fast-mail path: onSendClicked calls sendFastMail, the contact bar replaces the body
     * layout, getSendableAccounts offers only accounts AccountUtils.is189Account accepts, and
     * failed sends keep the screen open.
     */
    private boolean contentChanged;
    private Account.MessageFormat composeMode;
    private AddressListAdapter suggestionAdapter;
    /**
     * Holds the no_remind_compose_social_email preference read in onCreate; when true, handleExit
     * finishes right after queuing the send instead of showing the share dialog.
     */
    private boolean isEncrypted;
    /**
     * Recipient input that suggestion clicks add to; updateFocusHint sets it when an empty input
     * gains focus, and body focus clears it, so clicks then add nothing.
     */
    private MultiAutoCompleteTextView focusedInput;
    /**
     * From the social_email_tips extra; together with fast-mail mode it makes onCreate open the
     * social compose prompt.
     */
    private boolean hasAttachments;
    private LinearLayout toContainer;
    private LinearLayout fontSizeBar;
    private TextView fromTitleView;
    private LinearLayout fontColorBar;
    private LinearLayout ccContainer;
    private LinearLayout styleBar;
    private String identityName;
    private LinearLayout bccContainer;
    private FrameLayout attachmentFrame;
    private View ccBccDivider;
    private FrameLayout imageFrame;
    /**
     * Set in loadSourceMessage's finally block and saved across recreation, so a recreated screen
     * neither reloads the source message nor re-adds always-BCC addresses, and source attachments
     * are not collected twice.
     */
    private boolean sourceMessageProcessed = false;
    /**
     * Content hash recorded by updateDraftFlags after a source message loads; hasChanges() reports
     * unsaved edits whenever computeContentHash differs from it. Restoring state reads -1 when no
     * value was stored.
     */
    private int draftFlags = 0;
    /**
     * Indicates that the source message has been processed at least once.
     */
    private boolean isForwarding = false;
    private VisibilityState panelState = VisibilityState.NONE;
    /**
     * PGP signing and encryption state. ensurePgpData creates it in onCreate and after restore;
     * when it holds encrypted data, buildMimeMessage uses that text in place of the composed body.
     */
    private PgpData pgpData = null;
    /**
     * Set when the sender identity is replaced, by setIdentity or by a draft identity header that
     * names a name or email; it is saved and restored with the other state.
     */
    private boolean identityChanged = false;
    /**
     * Loose dirty flag raised by the text watchers, bubble changes, attachment edits and panel
     * toggles. validateRecipients does nothing while it is false; onBackPressed uses the hash
     * comparison of hasChanges() instead.
     */
    private boolean hasChanges = false;
    /**
     * True while a crypto provider activity (key selection or encryption) is pending;
     * validateRecipients does nothing meanwhile, and onActivityResult clears it before anything
     * else.
     */
    private boolean isRequestingReceipt = false;
    DialogUtils.LoadingDialog progressDialog;
    /**
     * Set while a draft deletion runs (showConfirmDialog). It blocks validateAndSend, makes
     * ComposeListener ignore body-available callbacks, and lets loadMessageForViewFinished or
     * loadMessageForViewFailed end the deletion's progress dialog.
     */
    boolean discardPending;
    /**
     * The database ID of this message's draft.
     */
    private long draftId;
    /**
     * File ids of cloud attachments already listed; addServerAttachments checks it to skip
     * duplicates and adds to it under its own lock.
     */
    private List<String> attachmentUris;
    /**
     * References to the source message's attachments built by collectAttachments. The send tasks
     * pass them to buildMimeMessage, which puts them in the server-side attachment header when one
     * is of type internal. Access is synchronized on the list because send tasks read it on worker
     * threads.
     */
    ArrayList<ServerSideAttachmentRef> serverAttachments;
    /**
     * Hand-drawn images: address is the file path, value the name used both as Content-ID and as
     * the div name in the body. addAttachmentView disables the add button once the list reaches 10
     * entries.
     */
    private ArrayList<AttachmentInfo> imageAttachments;
    /**
     * Maps the names of hand-drawn images found in a draft body to their img src. A Content-ID
     * present here marks a part that collectAttachments and loadInlineParts copy back as a drawing
     * instead of listing it as an attachment.
     */
    private HashMap<String, String> contentIdMap;
    /**
     * Registry of AutoCancelTasks; onPause cancels everything registered in it.
     */
    private CancelRegistry asyncTaskHelper;
    private ExecutorService saveExecutor;
    private ExecutorService uploadExecutor;
    private long lastSaveTime;
    /**
     * Index, in the AccountSwitchListener account array, of the chosen sender; it preselects the
     * chooser dialog and is compared with the new choice to tell whether the sender changed.
     */
    private int pendingCount;
    /**
     * Width in pixels available to recipient summaries, measured once from bodyDivider in
     * updateRecipientsVisibility; 0 until measured.
     */
    int pendingRequest;
    /**
     * Receives message-load, UID-change and send-progress callbacks; added in onResume and before
     * loadMessage in onCreate, removed in onPause.
     */
    private ComposeListener messagingListener;
    /**
     * True after a share dialog reports success for a fast mail. onResume then finishes the screen
     * after 100 ms, and the error broadcast receiver ignores intents while it is false.
     */
    private boolean receiverRegistered;
    private BroadcastReceiver broadcastReceiver;
    boolean isSaving;
    /**
     * Source of the ids given to attachments collected from the source message; collectAttachments
     * post-increments it, so ids start at 1 and each attachment gets its own.
     */
    private int attachmentCounter;

    public MessageCompose() {
        Arrays.asList(new EditorStyle[] { EditorStyle.SIZE, EditorStyle.COLOR, EditorStyle.BOLD,
                EditorStyle.UNORDERED_LIST, EditorStyle.JUSTIFY_CENTER, EditorStyle.BLOCK_QUOTE });
        progressDialog = null;
        discardPending = false;
        draftId = -1L;
        attachmentUris = new ArrayList<>();
        serverAttachments = new ArrayList<>();
        imageAttachments = new ArrayList<>();
        contentIdMap = new HashMap<>();
        asyncTaskHelper = new CancelRegistry();
        // Each executor has a single thread, so tasks on the same one run strictly in order:
        // executor2 takes sends, draft saves and the security-level fetch, executor takes
        // recent-contact loads, drawing copies and channel sends.
        executor2 = Executors.newFixedThreadPool(1);
        executor = Executors.newFixedThreadPool(1);
        lastSaveTime = 0L;
        pendingCount = 0;
        pendingRequest = 0;
        messagingListener = new ComposeListener();
        receiverRegistered = false;
        // Receives the local err_code broadcast registered in registerErrorReceiver; it acts only
        // while receiverRegistered is true.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!receiverRegistered) {
                    return;
                }
                // Only the codes -4 to 1 are remapped, anything else passes through unchanged, and
                // only a result other than 0 shows the toast; e.g. -2 maps to 1 and shows it,
                // while a missing ERR_NUMBER defaults to 0 and shows nothing.
                if (intent.getAction().equals("err_code")) {
                    int errorCode = intent.getIntExtra(ShareDialog.ERR_NUMBER, 0);
                    intent.getStringExtra("client");
                    // Translate the reported code into the app's own error codes
                    switch (errorCode) {
                        case -4:
                            errorCode = -2;
                            break;
                        case -3:
                            errorCode = -1;
                            break;
                        case -2:
                            errorCode = 1;
                            break;
                        case -1:
                            errorCode = -4;
                            break;
                        case 0:
                            errorCode = 0;
                            break;
                        case 1:
                            errorCode = -3;
                            break;
                        default:
                            break;
                    }
                    if (errorCode != 0) {
                        CommonUtils.showShortToast(MessageCompose.this,
                                "\u90ae\u4ef6\u5df2\u4fdd\u5b58\u81f3\u5df2\u53d1\u9001");
                    }
                }
            }
        };
        isSaving = false;
        attachmentCounter = 1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cleared first because whatever activity returned, no crypto activity is pending any
        // more.
        isRequestingReceipt = false;
        // PGP results are handled by CommonUtils.handlePgpActivityResult with pgpData; when it
        // reports the result as handled, nothing else here runs.
        if (CommonUtils.handlePgpActivityResult(this, requestCode, resultCode, data, pgpData)) {
            return;
        }

        // A cancelled or failed result also forgets the camera Uri, so a later unrelated result is
        // not taken for a photo.
        if (resultCode != RESULT_OK) {
            cameraImageUri = null;
            return;
        }

        // QQ share result
        if (requestCode == 10103) {
            Tencent.onActivityResultData(requestCode, resultCode, data, new QqShareListener(MessageCompose.this));
        }

        // Any successful result while a camera Uri is pending is taken as the photo, whatever the
        // request code, and this happens before the null-data check so a result without an Intent
        // still attaches it.
        if (cameraImageUri != null) {
            handleIncomingUri(cameraImageUri);
            hasChanges = true;
            cameraImageUri = null;
            return;
        }
        if (data == null) {
            return;
        }
        // Request codes handled: 1 file, image and camera pickers; 7 shared cloud files; 12 to 14
        // the in-app contact chooser for To, CC and BCC; 4 to 6 a contact picker result for To, CC
        // and BCC; 1001 a calendar event edit; 9 the drawing screen.
        switch (requestCode) {
            case 1: {
                // The file chooser and the local image picker both return under code 1; whichever
                // list extra is present is attached Uri by Uri.
                if (data.getSerializableExtra("FILE_DATA_LIST") != null) {
                    ArrayList<Uri> uriList =
                            (ArrayList<Uri>) data.getSerializableExtra("FILE_DATA_LIST");
                    if (!uriList.isEmpty()) {
                        for (Uri uri : uriList) {
                            handleIncomingUri(uri);
                        }
                    }
                } else if (data.getSerializableExtra("SELECTED_IMAGES_URI") != null) {
                    ArrayList<Uri> uriList =
                            (ArrayList<Uri>) data.getSerializableExtra("SELECTED_IMAGES_URI");
                    if (!uriList.isEmpty()) {
                        for (Uri uri : uriList) {
                            handleIncomingUri(uri);
                        }
                    }
                } else if (data.getSerializableExtra("FILE_DATA_LIST") != null) {
                    ArrayList<Uri> uriList =
                            (ArrayList<Uri>) data.getSerializableExtra("FILE_DATA_LIST");
                    if (!uriList.isEmpty()) {
                        for (Uri uri : uriList) {
                            handleIncomingUri(uri);
                        }
                    }
                }

                // Marked as changed even when no list extra was present.
                hasChanges = true;
            }
                break;
            case 7:
                // Cloud file entries arrive as maps of file id, name and size;
                // addServerAttachments skips duplicates before the grid is refreshed.
                ArrayList shareFiles = (ArrayList) data.getSerializableExtra("share_files");
                if (shareFiles != null) {
                    addServerAttachments(shareFiles);
                    refreshAttachmentList(false);
                }
                break;
            case 12:
            case 13:
            case 14:
                ArrayList<ContactItem> contactItems =
                        (ArrayList<ContactItem>) data.getSerializableExtra("contact_choose_emails");
                if (contactItems != null) {
                    for (ContactItem contactItem : contactItems) {
                        if (contactItem.emailAddresses.size() > 0) {
                            for (String item : contactItem.emailAddresses) {
                                // The contact's display name is dropped when it equals the
                                // address, so the entry carries only the address.
                                String name = item.equals(contactItem.displayName) ? "" : contactItem.displayName;
                                switch (requestCode) {
                                    case 12:
                                        addRecipient(toInput, new Address(item, name));
                                        break;
                                    case 13:
                                        addRecipient(ccInput, new Address(item, name));
                                        break;
                                    case 14:
                                        addRecipient(bccInput, new Address(item, name));
                                        break;
                                    default:
                                        return;
                                }
                            }
                        }
                    }
                }
                break;
            case 4:
            case 5:
            case 6:
                ContactItem contact = contacts.extractInfoFromContactPickerIntent(data);
                if (contact == null) {
                    // findContactName returns the contact's first phone number that
                    // CommonUtils.isMobileNumber accepts, or null, which ends with the no-email
                    // toast.
                    String name = findContactName(data.getData());
                    if (name == null) {
                        CommonUtils.showLongToast(this,
                                getString(StringRes.contact_no_email));
                        return;
                    }
                    // The picked number is used as a 189 mailbox
                    name = name + "@189.cn";
                    // Code 6 is reached through default here, so BCC is the fallback field.
                    switch (requestCode) {
                        case 4:
                            addRecipient(toInput, new Address(name, ""));
                            break;
                        case 5:
                            addRecipient(ccInput, new Address(name, ""));
                            break;
                        default:
                            addRecipient(bccInput, new Address(name, ""));
                            break;
                    }
                    return;
                }
                if (contact.emailAddresses.size() == 0) {
                    CommonUtils.showLongToast(this,
                            getString(StringRes.contact_no_email));
                } else if (contact.emailAddresses.size() > 0) {
                    // A contact with addresses adds each of them, with the contact's display name,
                    // to the field of the request code.
                    for (String item : contact.emailAddresses) {
                        switch (requestCode) {
                            case 4:
                                addRecipient(toInput, new Address(item, contact.displayName));
                                break;
                            case 5:
                                addRecipient(ccInput, new Address(item, contact.displayName));
                                break;
                            case 6:
                                addRecipient(bccInput, new Address(item, contact.displayName));
                                break;
                            default:
                                return;
                        }
                    }
                }

                break;
            case 1001:
                // An event edit returns the event id: a delete flag removes the event locally and
                // names it in the toast, otherwise the event is reloaded from the calendar service
                // and replaces or joins the list entry.
                long eventId = data.getLongExtra("event_id", -1L);
                if (data.getBooleanExtra("event_delete", false)) {
                    String chooseEventName = eventAdapter.removeEventById(eventId);
                    CommonUtils.showShortToast(context, chooseEventName + "日程邀请已成功删除");
                    break;
                } else if (calendarService != null) {
                    calendarService.loadEvents(new long[] {eventId}, new ResultCallback<CalendarItem>() {
                        @Override
                        public void onSuccess(final List<CalendarItem> items) {
                            runIfActive(new Runnable() {
                                @Override
                                public void run() {
                                    // Only the first returned item is used, as a single id was
                                    // requested.
                                    if (items != null && items.size() > 0) {
                                        eventAdapter.addOrUpdateEvent(items.get(0));
                                    }
                                }
                            });
                        }

                        @Override
                        public void onFailure(CalendarException e) {

                        }
                    });
                }
                break;
            case 9:
                // The drawing screen returns a file path; addAttachmentView shows it in the
                // drawing strip and records it for inline embedding.
                String handDrawFile = data.getStringExtra("hand_draw_bitmap_file");
                if (handDrawFile != null) {
                    addAttachmentView(handDrawFile);
                    hasChanges = true;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Focus moves to the subject and, outside fast-mail mode, each bubble group is told its
        // input lost focus, before hasChanges() compares content hashes.
        subjectInput.requestFocus();
        if (!contentChanged) {
            toBubbles.onInputFocusChanged(null, false);
            ccBubbles.onInputFocusChanged(null, false);
            bccBubbles.onInputFocusChanged(null, false);
        }

        // The dialog appears only when the content hash differs from the one recorded after
        // loading; with a draftId it offers to update the existing draft instead of saving a new
        // one.
        if (hasChanges()) {
            String title = getResources().getString(StringRes.compose_exit_title);
            String msg = getResources().getString(StringRes.compose_save_draft_prompt);
            String confirmTitle = getResources().getString(StringRes.compose_save);
            String editDoc = getResources().getString(StringRes.compose_discard);

            if (draftId != -1L) {
                editDoc = getResources().getString(StringRes.compose_discard_changes);
                msg = getResources().getString(StringRes.compose_update_draft_prompt);
            }
            // Cancel discards and finishes; confirm saves through clearAddressAndRefresh, which
            // empties a hidden BCC input, sets contentChanged and runs validateRecipients, and
            // that saves only while the hasChanges field is set.
            DialogUtils.showCharSequenceConfirmDialog(MessageCompose.this, title, msg, confirmTitle, editDoc,
                    new DialogUtils.ConfirmCallback() {

                        @Override
                        public void cancelClicked(TextView btnConfirm) {
                            discardAndFinish();
                        }

                        @Override
                        public void yesClicked(TextView btnConfirm, Dialog dlg) {
                            dlg.dismiss();
                            AppStatistic.trackEvent(context, "SaveDrafts");
                            clearAddressAndRefresh();
                        }
                    });
        } else {
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        // Expand and collapse buttons of the quoted-text panel; each toggle counts as a change.
        if (viewId == IdRes.compose_expand_button) {
            setPanelState(VisibilityState.SHOW);
            hasChanges = true;
        } else if (viewId == IdRes.compose_collapse_button) {
            setPanelState(VisibilityState.HIDE);
            hasChanges = true;
        } else if (viewId == IdRes.compose_to_contact_button) {
            // The first contact pick shows the contacts explanation dialog (type 3), which sets
            // contact_permission_confirm before asking for permissions; later picks go straight to
            // the permission request. Codes 4, 5 and 6 stand for To, CC and BCC and become 12 to
            // 14 in pickMailAddressWithPermission.
            if (!CommonUtils.getPrefBoolean(context, "contact_permission_confirm")) {
                showPermissionDialog(3, 4);
            } else {
                pickMailAddressWithPermission(4);
            }
        } else if (viewId == IdRes.compose_cc_contact_button) {
            if (!CommonUtils.getPrefBoolean(context, "contact_permission_confirm")) {
                showPermissionDialog(3, 5);
            } else {
                pickMailAddressWithPermission(5);
            }
        } else if (viewId == IdRes.compose_bcc_contact_button) {
            if (!CommonUtils.getPrefBoolean(context, "contact_permission_confirm")) {
                showPermissionDialog(3, 6);
            } else {
                pickMailAddressWithPermission(6);
            }
        }
    }

	private View signatureContainer;
	private View attachmentPanel2;

	private TextView attachmentLabel;
	private ImageView attachIcon, attachIconEight;
	private View attachmentPanel;
	private EditText plainBodyEdit;

	/**
	 * True unless the screen opened for reply, reply-all, forward or draft editing. Then ccLabel,
	 * showing the sender address, stands in for the CC bubbles until tapped, and
	 * showRecipientFields also reveals the extra rows bccLayout2 and attachPanel.
	 */
	private boolean ccVisible;

	private View bodyDivider;

	private View bottomBar;

	private LinearLayout bodyLayout;
	private LinearLayout contactBar;

	private LinearLayout attachmentBar;
	private TextView ccToggleLabel;

	private ImageView attachIconView;
	private TextView attachNameLabel;
	private LinearLayout tipsLayout;
	private View attachPanel;
	private LinearLayout bccLayout2;

	private AddressValidator addressValidator;
	private ContactHelper contactHelper;
	/**
	 * Autocomplete source shared by the three recipient inputs, keyed to the sender's address;
	 * setupAccount replaces it when the sender changes.
	 */
	private ContactsCursorAdapter recipientAdapter;
	private ImageButton addCcButton, addBccButton;
	private TextView attachHintLabel;
	private View bccListDivider;
	private ImageView addImageButton; // handwriting insert button
	private TextView ccLabel2;
	private TextView ccLabel3;
	private TextView accountLabel; // sender account label
	private View attachButton;
	private ImageView attachIcon2;
	private TextView attachLabel;
	private ScrollView scrollView2;
	private TextView attachNameLabel2;
	private TextView bccLabel2;
	private ImageButton addAttachmentButton;
	private TextView ccSummaryView;
	private TextView bccSummaryView;
	private TextView addCcLabel;
	private TextView addBccLabel;
	private View attachmentArea2;
	private TextView replyToLabel;
	int currentIndex;
	private ComposeListener eventReceiver;
	private Account.MessageFormat messageFormat;
	private boolean is189Account;
	/**
     * The currently used identity for this message.
     */
	private Identity identity;

	/**
	 * Copies a hand-drawn image into the app's image directory and adds it as an attachment.
	 */
	private class HandDrawSaveTask extends AutoCancelTask<Void, Void, String> {

		Uri uri;

		public HandDrawSaveTask(CancelRegistry cr, Uri uri) {
			super(cr);
			this.uri = uri;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// A null result means the source could not be opened, and then no drawing is added.
			if (result != null) {
				addAttachmentView(result);
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			File imgFile = null;
			try {
				InputStream is = context.getContentResolver().openInputStream(uri);
				String dateString = String.valueOf(System.currentTimeMillis());
				// The name uses the current time in milliseconds, handdraw_<millis>.jpg, so
				// successive copies get distinct files.
				imgFile = new File(AppStorage.getImageDir(), "handdraw_" + dateString + ".jpg");
				IOUtils.copy(is, new FileOutputStream(imgFile));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return imgFile != null ? imgFile.getPath() : null;
		}
	}

	class ItemViewHolder {
		ImageView iconView;
		ImageView actionView;
		TextView titleView;
		TextView subtitleView;
		RelativeLayout layout;
		View overlayView;
	}

	class TextPair {
		String first;
		String second;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Theme and layout are set before any findViewById call below.
		setTheme(MiscRes.compose_theme);
		setContentView(LayoutIds.message_compose);
		Mail189App app = (Mail189App) getApplication();
		if (app != null)
			app.setAppSuspended(false);
		context = MessageCompose.this;
		handler = new Handler();

		Intent intent = getIntent();
		intent.getAction();

		String intentAction = intent.getStringExtra("action_extra_str");

		// Launch extras: social_email selects fast-mail mode, social_email_tips asks for the
		// prompt, message_reference names the source message for reply, forward and draft editing,
		// and messageBody carries HTML that replies and forwards load into the editor.
		contentChanged = intent.getBooleanExtra("social_email", false);
		hasAttachments = intent.getBooleanExtra("social_email_tips", false);
		messageReference = (MessageReference) intent.getParcelableExtra("message_reference");
		identityName = intent.getStringExtra("messageBody");
		isEncrypted = Preferences.getInstance(this).getDefaultPrefs().getBoolean("no_remind_compose_social_email", false);
		// The source message's account wins over the account extra; an unknown or missing uuid
		// falls back to the default account.
		String accountUuid = (messageReference != null) ? messageReference.accountUuid
				: intent.getStringExtra("account");
		account = Preferences.getInstance(this).getAccount(accountUuid);

		if (account == null) {
			account = Preferences.getInstance(this).getDefaultAccount();
		}

		// Without any account, the account setup chooser opens and receives this intent under
		// FromMessageComposeIntent; hasChanges is cleared before the screen finishes.
		if (account == null) {
			Intent intent2 = new Intent(this, MailSetSelectActivity.class);
			intent2.putExtra("FromMessageCompose", true);
			intent2.putExtra("FromMessageComposeIntent", intent);
			startActivity(intent2);

			hasChanges = false;
			finish();
			return;
		}

		// In this flavor, when the sender extra is not a valid address, the account whose email
		// equals it becomes the sender; if none matches, the default account's folder opens with
		// an illegal-sender toast and compose ends.
		if (AppFlavor.isCyrovio()) {
			String sender = intent.getStringExtra("cyrovio_intent_extra_sender");
			if (!EmailHelper.isValidAddress(sender)) {
				boolean executed = false;
				Account[] accounts = Preferences.getInstance(this).getAccounts();
				for (Account account1 : accounts) {
					if (account1.getEmail().equals(sender)) {
						account = account1;
						executed = true;
						break;
					}
				}
				if (!executed) {
					Account defaultAccount = Preferences.getInstance(this).getDefaultAccount();
					MainFunctionActivity.startFolder(this, defaultAccount, defaultAccount.getDefaultFolder());

					CommonUtils.showLongToast(this, this.getResources().getString(StringRes.sender_illegal));
					finish();
					return;
				}
			}
		}

		// The same test is repeated in setupAccount whenever the sender changes.
		if (account.getEmail().contains("@189.cn")) {
			is189Account = true;
		} else {
			is189Account = false;
		}

		contactHelper = ContactHelper.getInstance(this);
		contacts = Contacts.getInstance(this);
		recipientAdapter = new ContactsCursorAdapter(this, account.getEmail());

		addressValidator = new AddressValidator();

		// Fast-mail mode swaps the normal body layout for the contact bar.
		contactBar = (LinearLayout) findViewById(IdRes.contact_bar);
		bodyLayout = (LinearLayout) findViewById(IdRes.body);
		if (contentChanged) {
			contactBar.setVisibility(View.VISIBLE);
			bodyLayout.setVisibility(View.GONE);
		} else {
			contactBar.setVisibility(View.GONE);
			bodyLayout.setVisibility(View.VISIBLE);
		}

		bodyDivider = findViewById(IdRes.divider);

		// # 收件人
		toBubbles = (Text2BubblesViewGroup) findViewById(IdRes.cc_bcc);
		// Each recipient row is a bubble group whose embedded input is the
		// MultiAutoCompleteTextView used for typing; any bubble change sets hasChanges through
		// BubbleChangeListener.
		toBubbles.setChangeListener(new BubbleChangeListener());
		toInput = toBubbles.getInputField();
		toLabel = (TextView) findViewById(IdRes.to);

		// # 抄送
		ccBubbles = (Text2BubblesViewGroup) findViewById(IdRes.signature);
		ccBubbles.setChangeListener(new BubbleChangeListener());
		ccInput = ccBubbles.getInputField();
		ccLabel2 = (TextView) findViewById(IdRes.signature_label);

		attachmentLabel = (TextView) findViewById(IdRes.notificatin_Tag);

		// # 密送
		bccBubbles = (Text2BubblesViewGroup) findViewById(IdRes.notification);
		bccBubbles.setChangeListener(new BubbleChangeListener());
		bccInput = bccBubbles.getInputField();
		bccLabel2 = (TextView) findViewById(IdRes.notification_label);

		toBubbles.setCharBudget(1000);
		ccBubbles.setCharBudget(1000);
		bccBubbles.setCharBudget(1000);
		// The activity itself handles focus for the three inputs, the subject and the body; see
		// onFocusChange.
		toInput.setOnFocusChangeListener(this);
		ccInput.setOnFocusChangeListener(this);
		bccInput.setOnFocusChangeListener(this);
		
		
		// Summary labels start hidden. updateRecipientsVisibility shows them when the fields fold,
		// and tapping one unfolds the fields and focuses the matching input.
		toLabel.setVisibility(View.GONE);
		ccLabel2.setVisibility(View.GONE);
		bccLabel2.setVisibility(View.GONE);

		toLabel.setOnClickListener(new LabelClickListener());
		ccLabel2.setOnClickListener(new LabelClickListener());
		bccLabel2.setOnClickListener(new LabelClickListener());

		subjectInput = (EditText) findViewById(IdRes.subject);
		// The 360-character cap matches the subject length check in validateAndSend and
		// sendFastMail.
		TextViewHelper.setInputLimit(this, subjectInput, 360);
		subjectInput.getInputExtras(true).putBoolean("allowEmoji", true);

		// The three contact buttons are shown only while their own input has focus
		// (onFocusChange).
		addAttachmentButton = (ImageButton) findViewById(IdRes.compose_to_contact_button);
		addAttachmentButton.setOnClickListener(this);

		addCcButton = (ImageButton) findViewById(IdRes.compose_cc_contact_button);
		addCcButton.setOnClickListener(this);

		addBccButton = (ImageButton) findViewById(IdRes.compose_bcc_contact_button);
		addBccButton.setOnClickListener(this);

		// ccLabel shows the sender address in place of the CC bubbles; tapping it swaps the
		// bubbles in, unfolds the recipients and opens the keyboard on the CC input.
		ccLabel = (TextView) findViewById(IdRes.signature_btn);
		ccLabel.setText(CommonUtils.normalizeAddress(account.getEmail(), true));
		ccLabel.setOnClickListener(new OnClickListener() { // 点击回到邮箱编辑状态
					@Override
					public void onClick(View v) {
						ccLabel.setVisibility(View.GONE);
						ccBubbles.setVisibility(View.VISIBLE);

						setRecipientsExpanded(true);
						ccInput.requestFocus();
						showKeyboard(ccInput);
					}
				});

		bccContainer = (LinearLayout) findViewById(IdRes.text_name);
		bccListDivider = findViewById(IdRes.notificatin);
		// The drawing button opens the drawing screen with request code 9; onActivityResult adds
		// the returned image.
		addImageButton = (ImageView) findViewById(IdRes.tips_text);
		addImageButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MessageCompose.this, HandDrawerActivity.class);
				startActivityForResult(intent, 9);
			}
		});

		attachButton = findViewById(IdRes.tips_titup);
		attachIcon2 = (ImageView) findViewById(IdRes.tips_title);
		attachNameLabel2 = (TextView) findViewById(IdRes.tips);
		// First use shows the photo explanation dialog; afterwards the keyboard is hidden and the
		// picker opens from a runnable posted 50 ms later on the button, after the hide request.
		attachButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!CommonUtils.getPrefBoolean(context, "photo_permission_confirm")) {
					showPermissionDialog(1, 0);
				} else {
					CommonUtils.hideSoftInput(getApplicationContext(), subjectInput);

					attachButton.postDelayed(new Runnable() {
						@Override
						public void run() {
							showAttachmentPicker();
						}
					}, 50L);
				}
			}
		});

		scrollView2 = (ScrollView) findViewById(IdRes.text_layout);
		actionBar = (NavigationActionBar) findViewById(IdRes.actionBar);
		actionBar.setTitle(context.getResources().getString(StringRes.write));
		// The title follows the action extra; any other value, including none, shows the write
		// title.
		if ("com.cyrovio.mailapp.intent.action.REPLY".equals(intentAction)) {
			actionBar.setTitle(context.getResources().getString(StringRes.reply));
		} else if ("com.cyrovio.mailapp.intent.action.REPLY_ALL".equals(intentAction)) {
			actionBar.setTitle(context.getResources().getString(StringRes.reply_all));
		} else if ("com.cyrovio.mailapp.intent.action.FORWARD".equals(intentAction)) {
			actionBar.setTitle(context.getResources().getString(StringRes.forward));
		} else if ("com.cyrovio.mailapp.intent.action.EDIT_DRAFT".equals(intentAction)) {
			actionBar.setTitle(context.getResources().getString(StringRes.edit_draft));
		} else {
			actionBar.setTitle(context.getResources().getString(StringRes.write));
		}

		actionBar.setActionText(context.getResources().getString(StringRes.send));
		// Send starts disabled and RecipientTextWatcher enables it once the To field has text or
		// bubbles; fast mail enables it at once, as sendFastMail does not check recipients.
		actionBar.setActionEnabled(false);
		if (contentChanged) {
			actionBar.setActionEnabled(true);

			if (hasAttachments) {
				openSocialPrompt();
			}
		}
		actionBar.getActionButton().setVisibility(View.VISIBLE);
		// Send first moves focus to the subject, then runs onSendClicked from a runnable posted 50
		// ms later, after the focus change has been handled.
		actionBar.getActionButton().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				subjectInput.requestFocus();
				actionBar.postDelayed(new Runnable() {
					@Override
					public void run() {
						onSendClicked();
					}
				}, 50L);
			}
		});
		actionBar.setEditMode(false);
		actionBar.setLeftIconResource(DrawableRes.title_bar_red_close_selector);
		actionBar.getNormalTitleView().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		attachmentBar = (LinearLayout) findViewById(IdRes.text_camero);
		ccToggleLabel = (TextView) findViewById(IdRes.from_new);
		fromLabel = (TextView) findViewById(IdRes.from);
		replyToLabel = (TextView) findViewById(IdRes.from_bottom);
		attachLabel = (TextView) findViewById(IdRes.notification_image);
		addCcLabel = (TextView) findViewById(IdRes.from_new_image);
		addBccLabel = (TextView) findViewById(IdRes.tips_image2);
		attachmentArea2 = findViewById(IdRes.from_image);
		attachHintLabel = (TextView) findViewById(IdRes.tips_bottom);

		// The plain signature goes into ccToggleLabel, and refreshSignatureLabel rebuilds the
		// personal-info rows through resolveSignatureText.
		String signature = getSignatureText();
		ccToggleLabel.setText(signature);
		refreshSignatureLabel();

		tipsLayout = (LinearLayout) findViewById(IdRes.tips_lable);
		attachIconView = (ImageView) findViewById(IdRes.from_icon);
		attachNameLabel = (TextView) findViewById(IdRes.tips_lable_txt);
		attachNameLabel.setText(Html.fromHtml("此邮件使用<font color='#FF8502'>电子名章</font>，发件人诚信与您沟通"));
		// loadAvatar decides whether the e-seal notice is shown and whether buildSignetHtml later
		// appends the seal.
		loadAvatar();

		bccLayout2 = (LinearLayout) findViewById(IdRes.for_example);
		attachPanel = findViewById(IdRes.tips_scuess);

		ccVisible = !"com.cyrovio.mailapp.intent.action.REPLY".equals(intentAction)
				&& !"com.cyrovio.mailapp.intent.action.REPLY_ALL".equals(intentAction)
				&& !"com.cyrovio.mailapp.intent.action.FORWARD".equals(intentAction)
				&& !"com.cyrovio.mailapp.intent.action.EDIT_DRAFT".equals(intentAction);

		if (ccVisible) {
			attachmentLabel.setText(getResources().getString(StringRes.add_cc));
			ccLabel.setVisibility(View.VISIBLE);
			ccBubbles.setVisibility(View.GONE);
		} else {
			attachmentLabel.setText(getResources().getString(StringRes.add_bcc));
			ccLabel.setVisibility(View.GONE);
			ccBubbles.setVisibility(View.VISIBLE);
		}

		accountLabel = (TextView) findViewById(IdRes.from_name);
		accountLabel.setText(CommonUtils.normalizeAddress(account.getEmail(), true));

		// Both sender labels open the chooser over the same account array; in fast-mail mode it
		// holds only accounts AccountUtils.is189Account accepts.
		Account[] accounts = getSendableAccounts();
		accountLabel.setOnClickListener(new AccountSwitchListener(accounts));

		// #以上部分处理了"回复/转发/草稿"时的界面显隐情况

		plainBodyEdit = (EditText) findViewById(IdRes.plain_body);
		TextViewHelper.setInputLimit(this, plainBodyEdit, 10000);
		plainBodyEdit.getInputExtras(true).putBoolean("allowEmoji", true);

		bodyWebView = (MessageWebView) findViewById(IdRes.toolbarview);

		// 绑定格式工具栏
		bindFormatToolbar();

		// JS 回调注册
		setupEditorCallback();

		// Body focus drives the format bar here and in registerKeyboardListener.
		bodyWebView.setOnFocusChangeListener(this);
		registerKeyboardListener();

		attachmentPanel2 = findViewById(IdRes.addBubble);
		signatureContainer = findViewById(IdRes.webview_bg);

		// Two-column grid whose adapter adds one trailing cell (see AttachmentAdapter.getCount);
		// tapping that cell opens the attachment picker.
		attachmentGrid = (AttachmentGridView) findViewById(IdRes.tabLayout);
		attachmentGrid.setNumColumns(2);
		attachmentAdapter = new AttachmentAdapter();
		attachmentGrid.setAdapter(attachmentAdapter);
		attachmentGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
				// The last position is the trailing cell; every other position is a real
				// attachment.
				if (position == (attachmentAdapter.getCount() - 1)) {
					if (!CommonUtils.getPrefBoolean(context, "photo_permission_confirm")) {
						showPermissionDialog(1, 0);
						return;
					}
					showAttachmentPicker();
				} else {
					final Attachment attachment = (Attachment) attachmentAdapter.getItem(position);
					// Entries marked selected (cloud files and download-link entries) and entries
					// marked failed by an earlier re-fetch only show a toast.
					if (attachment.selected) {
						CommonUtils.showShortToast(MessageCompose.this, context.getResources().getString(StringRes.move_ing));
						return;
					}
					if (attachment.failed) {
						CommonUtils.showShortToast(context, context.getResources().getString(StringRes.attach_check));
						return;
					}
					Uri uri = attachment.uri;
					// The MIME type comes from the name's extension; images open in the in-app
					// preview, anything else in an external ACTION_VIEW activity that is granted
					// read access to the Uri.
					String mimeType = MimeUtility.getMimeTypeByExtension(attachment.name);

					if (uri != null) {
						if (MimeUtility.mimeTypeMatches(mimeType, "image/*")) {
							ArrayList<Uri> uriList = new ArrayList<Uri>();
							uriList.add(uri);
							LocalImagePreviewActivity.start(MessageCompose.this, uriList);
						} else {
							final Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							intent.setDataAndType(uri, mimeType);
							try {
								startActivity(intent);
							} catch (Exception e) {
								Log.e("k9",
										"Could not display attachment of type " + attachment.mimeType,
										e);
								CommonUtils.showLongToast(context, context.getString(
										StringRes.message_view_no_viewer, attachment.mimeType));
							}
						}
					} else {
						// Without a Uri the attachment is not on the device; confirming fetches
						// the source message and asks the controller to store the part with this
						// attachment id.
						String title = context.getResources().getString(StringRes.attach_error);
						CharSequence text = context.getResources()
								.getString(StringRes.delete_attach);
						String yes = context.getResources().getString(StringRes.attach_del_redowd);
						String cancel = context.getResources().getString(StringRes.cancel);
						DialogUtils.showCharSequenceConfirmDialog(context, title, text, yes, cancel,
								new DialogUtils.ConfirmCallback() {
									@Override
									public void yesClicked(TextView textView, Dialog dialog) {
										dialog.dismiss();

										// Marked failed first, so later taps on this entry only
										// show the check toast.
										attachment.failed = true;

										Message attachmentMessage;
										try {
											attachmentMessage = MailMessageFetcher.create()
													.fetchMessage(account,
													messageReference.folderName,
													messageReference.uid);
										} catch (CancellationException e) {
											e.printStackTrace();
											return;
										} catch (Exception e) {
											e.printStackTrace();
											return;
										}
										Part attachmentPart = findAttachmentPart(attachmentMessage,
												attachment.attachmentId, account);
										MessageController.getInstance(getApplication())
												.storeAttachment(account, attachmentMessage,
														attachmentPart);
									}

									@Override
									public void cancelClicked(TextView textView) {

									}
								});
					}
				}
			}
		});

		attachmentArea = findViewById(IdRes.view11);
		attachIcon = (ImageView) findViewById(IdRes.compose_expand_button);
		this.attachIconEight = (ImageView) findViewById(IdRes.compose_collapse_button);
		this.attachmentPanel = findViewById(IdRes.title_bar);
		bodyEdit = (EditText) findViewById(IdRes.lyt_title);
		bodyEdit.getInputExtras(true).putBoolean("allowEmoji", true);

		quoteWebView = (MessageWebView) findViewById(IdRes.lyt_message_view);
		quoteWebView.init(this, null);
		// Returning true swallows link clicks, so the quote view never navigates away.
		quoteWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return true;
			}
		});

		// Shared by the subject and bodyEdit: any non-empty text after an edit sets hasChanges,
		// and once the trimmed text reaches 25000 characters every further edit shows the
		// paste-limit toast.
		TextWatcher sw = new TextWatcher() {

			@Override
			public void afterTextChanged(Editable editable) {
				if (editable.toString().length()>0)
					MessageCompose.this.hasChanges = true;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.toString().trim().length() >= 25000) {
					CommonUtils.showLongToast(MessageCompose.this, context.getResources().getString(StringRes.out_paste_max));
				}
			}
		};
		toInput.addTextChangedListener(new RecipientTextWatcher(toInput));
		ccInput.addTextChangedListener(new RecipientTextWatcher(ccInput));
		bccInput.addTextChangedListener(new RecipientTextWatcher(bccInput));
		subjectInput.addTextChangedListener(sw);

		// When the last To bubble is removed and the To input is blank, Send is disabled again.
		toBubbles.setEmptyListener(new Text2BubblesViewGroup.BubbleEmptyListener() {

			@Override
			public void onAllRemoved() {
				if (!toBubbles.hasRecipients() && toInput.getText().toString().trim().length() == 0) {
					actionBar.setActionEnabled(false);
				}
			}
		});

		bodyEdit.addTextChangedListener(sw);

		// The quote panel starts hidden; loadMessageBody or restored state shows it.
		setPanelState(VisibilityState.NONE);

		attachIcon.setOnClickListener(this);
		attachIconEight.setOnClickListener(this);

		// Each input splits on RFC 822 separators and checks tokens with AddressValidator, all
		// three sharing one autocomplete adapter.
		toInput.setAdapter(recipientAdapter);
		toInput.setTokenizer(new Rfc822Tokenizer());
		toInput.setValidator(addressValidator);

		ccInput.setAdapter(recipientAdapter);
		ccInput.setTokenizer(new Rfc822Tokenizer());
		ccInput.setValidator(addressValidator);

		bccInput.setAdapter(recipientAdapter);
		bccInput.setTokenizer(new Rfc822Tokenizer());
		bccInput.setValidator(addressValidator);

		subjectInput.setOnFocusChangeListener(this);

		// ccLabel3 is the fast-mail sender label; setupAccount writes the address to it instead of
		// accountLabel while contentChanged is set.
		ccLabel3 = (TextView) findViewById(IdRes.chioce_1);
		ccLabel3.setText(CommonUtils.normalizeAddress(account.getEmail(), true));
		ccLabel3.setOnClickListener(new AccountSwitchListener(accounts));

		// Only this flag is read from saved state here; the rest is applied by
		// onRestoreInstanceState, which the platform calls after onCreate.
		if (savedInstanceState != null) {
			sourceMessageProcessed = savedInstanceState
					.getBoolean(
							"com.cyrovio.mailapp.activity.MessageCompose.stateKeySourceMessageProced",
							false);
		}

		// initRecipientList creates the suggestion strip that loadRecentContacts fills, and
		// initRecyclerView the event list that finishSetup later shows or hides.
		initRecipientList();
		initRecyclerView();
		handleIntent(intent);

		// Recent contacts are skipped for reply, reply-all, draft, contact-list, shared-file,
		// shared-local-file and shared-message launches and in fast-mail mode; every other launch,
		// forwards included, fetches them.
		if (!("com.cyrovio.mailapp.intent.action.REPLY".equals(intentAction)
				|| "com.cyrovio.mailapp.intent.action.REPLY_ALL".equals(intentAction)
				|| "com.cyrovio.mailapp.intent.action.EDIT_DRAFT".equals(intentAction)
				|| "com.cyrovio.mailapp.intent.action.MAILCONTACT_COMPOSE".equals(intentAction)
				|| "com.cyrovio.mailapp.intent.action.SHARE_FILES".equals(intentAction)
				|| "com.cyrovio.mailapp.intent.action.SHARE_LOCAL_FILES".equals(intentAction)
				|| "com.cyrovio.mailapp.intent.action.SHARE_MESSAGE".equals(intentAction)
				|| contentChanged)) {
			// 进入写信页面, 自动拉取常联系人
			loadRecentContacts();
		}

		// Defaults to the account's first identity; a reply may switch it later in
		// loadSourceMessage.
		if (identity == null) {
			identity = account.getIdentity(0);
		}
		messageFormat = account.getMessageFormat();

		// Skipped once the source message was processed, so recreation does not reload it or add
		// the always-BCC addresses again.
		if (!sourceMessageProcessed) {
			if ("com.cyrovio.mailapp.intent.action.REPLY".equals(intentAction)
					|| "com.cyrovio.mailapp.intent.action.REPLY_ALL".equals(intentAction)
					|| "com.cyrovio.mailapp.intent.action.FORWARD".equals(intentAction)
					|| "com.cyrovio.mailapp.intent.action.EDIT_DRAFT".equals(intentAction)) {

				MessageController controller = MessageController
						.getInstance(getApplication());

				// The listener is registered before loadMessage, so the load results reach
				// messagingListener. messageReference must be non-null for these four actions.
				controller.addListener(messagingListener);
				String accountUuid1 = messageReference.accountUuid;
				Account account1 = Preferences.getInstance(this).getAccount(accountUuid1);

				String folderName = messageReference.folderName;
				String messageUid = messageReference.uid;

				// 获取当前邮件内容
				controller.loadMessage(account1, folderName, messageUid, (MessagingListener) null);
			}

			// Always-BCC addresses from the account settings go into every launch except draft
			// editing, whose BCC list comes from the draft itself.
			if (!"com.cyrovio.mailapp.intent.action.EDIT_DRAFT".equals(intentAction)) {
				String addrs = account.getAlwaysBcc();
				if (addrs != null && !"".equals(addrs)) {
					String[] bccAddresses = addrs.split(",");
					for (String bccAddress : bccAddresses) {
						addRecipient(bccInput, new Address(bccAddress, ""));
					}
				}
			}
		}

		if ("com.cyrovio.mailapp.intent.action.REPLY".equals(intentAction)
				|| "com.cyrovio.mailapp.intent.action.REPLY_ALL".equals(intentAction)) {
			messageReference.flag = Flag.ANSWERED;
		}

		// Replies, reply-alls and fast forwards start with body focus and load the messageBody
		// extra into the editor.
		if ("com.cyrovio.mailapp.intent.action.REPLY".equals(intentAction)
				|| "com.cyrovio.mailapp.intent.action.REPLY_ALL".equals(intentAction)
				|| ("com.cyrovio.mailapp.intent.action.FORWARD".equals(intentAction) && contentChanged)) {
			bodyWebView.requestFocus();
			if (!TextUtils.isEmpty(identityName)) {
				editorBridge.loadHtml(identityName);
			}
		}

		bottomBar = findViewById(IdRes.id_strip);
		signCheckBox = (CheckBox) findViewById(IdRes.finishWithoutSave);
		ccSummaryView = (TextView) findViewById(IdRes.subject_value);
		bccSummaryView = (TextView) findViewById(IdRes.from_value);
		encryptCheckBox = (CheckBox) findViewById(IdRes.nameplate_clear_button);
		// updateSignatureUi writes the signer name and address into these views, the same ones
		// bound to the two summary fields just above.
		signerNameView = (TextView) findViewById(IdRes.subject_value);
		signerEmailView = (TextView) findViewById(IdRes.from_value);

		// pgpData must exist before the checkbox listener and the key lookup below use it.
		ensurePgpData();
		final CryptoProvider cryptoProvider = account.getCryptoProvider();
		// The crypto bar is shown only when the account's crypto provider is available.
		if (cryptoProvider.isAvailable(this)) {
			bottomBar.setVisibility(View.VISIBLE);

			// Checking starts secret-key selection and unchecks the box at once; updateSignatureUi
			// checks it again only when a signature key ends up selected. Unchecking drops the
			// key.
			signCheckBox.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					final CheckBox checkbox = (CheckBox) v;
					if (checkbox.isChecked()) {
						isRequestingReceipt = true;
						if (!cryptoProvider.selectSecretKey(MessageCompose.this, pgpData)) {
							isRequestingReceipt = false;
						}

						checkbox.setChecked(false);
					} else {
						pgpData.setSignatureKeyId(0L);
						updateSignatureUi();
					}
				}
			});

			if (account.isCryptoEnabled()) {
				// Find first key that matches an identity
				long[] keyIds = cryptoProvider.getSecretKeyIdsFromEmail(this, identity.getEmail());
				if (keyIds != null && keyIds.length > 0) {
					pgpData.setSignatureKeyId(keyIds[0]);
					pgpData.setSignatureUserId(cryptoProvider.getUserId(this, keyIds[0]));
				} else {
					pgpData.setSignatureKeyId(0L);
					pgpData.setSignatureUserId(null);
				}
			}
			updateSignatureUi();
		} else {
			bottomBar.setVisibility(View.GONE);
		}

		// The hasChanges field is reset after setup, then raised again for launches arriving with
		// content worth keeping: shared files with at least one attachment, contact lists and
		// forwards.
		hasChanges = false;
		if ("com.cyrovio.mailapp.intent.action.SHARE_FILES".equals(intentAction)) {
			if (attachmentAdapter.attachments != null && attachmentAdapter.attachments.size() > 0) {
				hasChanges = true;
			}
		} else if ("com.cyrovio.mailapp.intent.action.SHARE_LOCAL_FILES"
				.equals(intentAction)) {
			if (attachmentAdapter.attachments != null && attachmentAdapter.attachments.size() > 0) {
				hasChanges = true;
			}
		} else if ("com.cyrovio.mailapp.intent.action.MAILCONTACT_COMPOSE"
				.equals(intentAction)) {
			hasChanges = true;
		} else if ("com.cyrovio.mailapp.intent.action.FORWARD".equals(intentAction)) {
			hasChanges = true;
		} else if ("com.cyrovio.mailapp.intent.action.EDIT_DRAFT".equals(intentAction)) {
			hasChanges = false;
		}

		finishSetup();
	}

    /**
     * True while recipients are folded into summary labels; updateRecipientsVisibility sets it,
     * and the text watchers unfold the fields when typing resumes.
     */
    boolean sendingFlag;
    private View attachmentHeader;
    private View footerView;
    private TextView titleView;

    private RecyclerView attachmentList2;
    private LinearLayout bottomBar2;
    private ImageView boldButton;
    private ImageView attachIconOne,attachIconThree;
    private ImageView alignCenterButton;
    /**
     * Quoted HTML document of the source message with its content bounds; buildMessageBody splices
     * the new text into it, and it is saved across recreation under the HTMLQuote key.
     */
    private AttachmentLoader attachmentLoader;
    private AddressListAdapter addressAdapter;
    /**
     * Calendar invitation list; after initAdapterData, eventAdapter refers to the same adapter.
     */
    private EventListAdapter attachmentAdapter2;

    private ShareDialog2 draftSender;

    private ExecutorService executor;
    private ExecutorService executor2;
    private CalendarAccount contactsRepository;
    /**
     * True when an e-seal picture was loaded for the sender; buildSignetHtml and buildMimeMessage
     * add the seal only then.
     */
    private boolean isDirty;
    /**
     * Base64 PNG of the e-seal, embedded as a data URI by buildSignetHtml and decoded for the
     * preview image.
     */
    private String avatarData;

@Override
protected void onDestroy() {
    super.onDestroy();
    if(broadcastReceiver!=null){
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }
    // shutdown lets queued tasks finish but accepts no new ones; the fields are nulled afterwards.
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

    /**
     * A level of -1 shows the security warning while fewer than three warnings have been recorded
     * for the address (showSecurityWarning records each one); any other result, a null event
     * included, sends through handleExit.
     */
    public void onEventMainThread(AccountSecretLevelInfo eventBus) {
        Log.d("secret_test", "MessageCompose onEventMainThread");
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
        // Focusing the subject or a recipient input unfolds the recipient bubbles; focusing the
        // body folds them into summaries and shows the format bar.
        if (v == subjectInput) {
            if (hasFocus) {
                updateInputFocus(true);
                updateFocusHint(subjectInput);
            } else {

            }
        } else if (v == bodyWebView) {

            if (hasFocus) {
                updateInputFocus(false);
                // Clearing focusedInput means suggestion clicks add nothing while the body is
                // being written.
                focusedInput = null;
                updateFocusHint(bodyWebView);
                bottomBar2.setVisibility(View.VISIBLE);
            } else {
                bottomBar2.setVisibility(View.GONE);
            }

        } else if (v == toInput) {

            if (hasFocus) {//当联系人输入右边时就显示联系人选择按钮
                updateInputFocus(true);

                // Each recipient input shows its contact button only while it has focus.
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
                // CC focus also reveals the BCC rows.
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

        // After any focus change outside CC and BCC, the CC/BCC area stays open if either group
        // has bubbles; otherwise it collapses, and the sender and CC labels return to the layout
        // matching ccVisible.
        if (v != bccInput && v != ccInput) {
            /* 当抄送输入框和密送输入框失焦时，如果联系人添加到气泡中
             * 就默认显示抄送框*/
            if (ccBubbles.hasBubbles() || bccBubbles.hasBubbles()) {
                showRecipientFields();
            } else {

                if (bccContainer.getVisibility() != View.GONE) {
                    bccContainer.setVisibility(View.GONE);
                    bccListDivider.setVisibility(View.GONE);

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
                // Only the first key event is routed, and only when K9.handlesBackKey() allows it,
                // so holding the key does not stack dialogs.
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
        // Leaving the foreground cancels all registered tasks and removes the listener; onResume
        // adds it back, so callbacks arriving while paused are not received here.
        if (asyncTaskHelper != null) {
            asyncTaskHelper.cancelAll();
        }
        MessageController.getInstance(getApplication())
                .removeListener(messagingListener);

    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // The list is emptied first, so restored attachments replace, not duplicate, anything
        // onCreate added from the intent.
        if (null != attachmentAdapter) {
            if (null != attachmentAdapter.attachments) {
                attachmentAdapter.attachments.clear();
            }
        }

        ArrayList<Attachment> attachments =
                savedInstanceState.getParcelableArrayList("com.cyrovio.mailapp.activity.MessageCompose.attachments");
        for (Attachment attachment : attachments) {
            attachmentAdapter.attachments.add(attachment);
        }
        refreshAttachmentList(false);

        // A camera Uri still held in memory wins; otherwise the saved string is parsed back, so
        // the photo Uri survives recreation.
        if (cameraImageUri == null && savedInstanceState.getString("ATTACHMENT_PHOTO_URI") != null) {
            cameraImageUri = Uri.parse(savedInstanceState.getString("ATTACHMENT_PHOTO_URI"));
        }

        messageFormat = (Account.MessageFormat)savedInstanceState.getSerializable("com.cyrovio.mailapp.activity.MessageCompose.messageFormat");
        ccVisible = savedInstanceState.getBoolean("isShowSender");
        // A missing code reads as -1, which updateDraftFlags always overwrites.
        draftFlags = savedInstanceState.getInt("com.cyrovio.mailapp.activity.MessageCompose.forSaveDraftCode", -1);
        boolean bccShown = savedInstanceState.getBoolean("com.cyrovio.mailapp.activity.MessageCompose.bccShown");
        // BCC rows visible at save time are shown again; the extra rows follow only in ccVisible
        // layouts.
        bccContainer.setVisibility(bccShown ? View.VISIBLE : View.GONE);
        bccListDivider.setVisibility(bccShown ? View.VISIBLE:View.GONE);
        if(ccVisible){
            bccLayout2.setVisibility(bccShown ? View.VISIBLE:View.GONE);
            attachPanel.setVisibility(bccShown ? View.VISIBLE:View.GONE);

        }
        // The saved quote state is applied, and the HTML quote document is reloaded only when the
        // panel is not NONE.
        setPanelState(
                (VisibilityState) savedInstanceState.getSerializable("com.cyrovio.mailapp.activity.MessageCompose.QuotedTextShown"));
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
        // The hasChanges field is read back from the save_attachment key.
        hasChanges = savedInstanceState.getBoolean("com.cyrovio.mailapp.activity.MessageCompose.save_attachment", false);

        // Each bubble group restores its own contents under the to, cc and bcc prefixes written in
        // onSaveInstanceState.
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
            MessageController.getInstance(getApplication()).addListener(messagingListener);
        // When the notification flag is set and the share dialog is still open for an @189.cn
        // sender, its progress is completed at 100, passing false while
        // MailApp.backgroundSyncActive is set and true otherwise; both flags are then cleared.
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

        // A fast mail whose share reported success leaves receiverRegistered set, so coming back
        // to this screen closes it after 100 ms.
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

        // Attachments are copied into a new list for the Bundle; Attachment.writeToParcel decides
        // which of their fields are kept.
        ArrayList<Attachment> attachments = new ArrayList<Attachment>();

            for (Attachment attachment: attachmentAdapter.attachments) {
                attachments.add(attachment);
            }
        outState.putParcelableArrayList("com.cyrovio.mailapp.activity.MessageCompose.attachments", attachments);

        outState.putBoolean("com.cyrovio.mailapp.activity.MessageCompose.bccShown", bccContainer.getVisibility() == View.VISIBLE);
        outState.putSerializable("com.cyrovio.mailapp.activity.MessageCompose.QuotedTextShown", panelState);
        // Keeps a recreated screen from reprocessing the source message in onCreate.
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
        // When the window regains focus while recipients are folded but no summary width was
        // measured yet, folding is repeated so the summaries are computed with a measured layout.
        if (hasFocus && sendingFlag && pendingRequest <= 0) {
            if (null != bodyDivider) {
                updateInputFocus(false);
            }

        }

    }

    private String getDefaultSignature() {
        // Per-account signatures off means the app-wide personal signature (null becomes empty);
        // otherwise the account's own signature, returned as the account gives it.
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
        // Returns null unless a seal picture was loaded; buildMessageBody tests the result with
        // TextUtils.isEmpty, so null and empty behave alike.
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
        // Without an active calendar account calendarService stays null and the adapter receives
        // null.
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
        // initAdapterData points eventAdapter at this same adapter, which onActivityResult
        // updates.
        initAdapterData();
    }

    // Remembers the current content hash unless it is already stored
    private void updateDraftFlags() {

        int hashcodes = computeContentHash();
        // Whatever was stored, -1 after a restore or an older hash, ends up replaced by the
        // current hash, so hasChanges() is false until the content changes again.
        if(draftFlags == -1 || draftFlags != hashcodes) {
            draftFlags = hashcodes;
        }
    }

    // Shows the formatting bar only while the keyboard is up and the body has focus
    private void registerKeyboardListener() {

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

                // The style callback is bridged back through runOnUiThread, so the toolbar icons
                // are changed only on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        switch (style) {
                            case BOLD: {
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
                            // Highlight: a null or unrecognised background is reset to white in
                            // the editor; the yellow value selects the icon and white clears it.
                            case BLOCK_QUOTE: {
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
                            // Color: null resets the text to black; each of the four known colors
                            // selects its swatch, and any other value leaves the swatches as they
                            // are.
                            case COLOR: {
                                Log.d("MessageCompose", "notifyFontStyleChange: " + style + "-" + value);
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
                            // Size: 2, 3 and 5 select their tab; any other non-null value resets
                            // the editor to size 3.
                            case SIZE:{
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

    private FrameLayout attachmentPanelLeft;
    private FrameLayout attachmentLayout;
    private FrameLayout alignFrame;
    private FrameLayout highlightFrame;
    private ImageView contactIconTo;
    private ImageView colorIcon;
    private ImageView alignNormalIcon;
    private ImageView addIcon;
    private ImageView alignJustifyIcon;
    private EditText bodyInput;
    private View ccButton;
    private ImageView autoCompleteIcon;
    private LinearLayout attachmentLayout2;
    private RecyclerView attachRecyclerView;
    private boolean bShow;
    private LinearLayout textStyleBar;
    private LinearLayout bccLayout;
    private FrameLayout bodyFrame;
    private FrameLayout attachmentContainer;

    private void bindFormatToolbar() {
        bottomBar2 = (LinearLayout) findViewById(IdRes.compose_bottom_bar);
        textStyleBar = (LinearLayout) findViewById(IdRes.compose_text_style_bar);
        bccLayout = (LinearLayout) findViewById(IdRes.compose_style_options);
        bodyFrame = (FrameLayout) findViewById(IdRes.format_font_size_layout);
        attachmentContainer = (FrameLayout) findViewById(IdRes.format_text_color_layout);
        attachmentPanelLeft = (FrameLayout) findViewById(IdRes.format_bold_layout);
        attachmentLayout = (FrameLayout) findViewById(IdRes.format_list_layout);
        alignFrame = (FrameLayout) findViewById(IdRes.format_align_layout);
        highlightFrame = (FrameLayout) findViewById(IdRes.format_highlight_layout);

        contactIconTo = (ImageView) findViewById(IdRes.format_font_size_icon);
        bccLabel = (TextView) findViewById(IdRes.font_size_small);
        formatTab3 = (TextView) findViewById(IdRes.font_size_medium);
        formatTab5 = (TextView) findViewById(IdRes.font_size_large);
        colorIcon = (ImageView) findViewById(IdRes.format_text_color_icon);
        boldButton = (ImageView) findViewById(IdRes.format_bold_icon);
        attachIconOne = (ImageView) findViewById(IdRes.format_list_icon);
        alignCenterButton = (ImageView) findViewById(IdRes.format_align_icon);
        attachIconThree = (ImageView) findViewById(IdRes.format_highlight_icon);
        alignNormalIcon = (ImageView) findViewById(IdRes.text_color_black);
        addIcon = (ImageView) findViewById(IdRes.text_color_blue);
        alignRightIcon = (ImageView) findViewById(IdRes.text_color_red);
        alignJustifyIcon = (ImageView) findViewById(IdRes.text_color_green);

        // The body WebView is set up and its link navigation blocked before the bridge wraps it.
        bodyWebView.setup(this, null);
        bodyWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }
        });
        // editorBridge is created here, so setupEditorCallback and handleIntent, which both use
        // it, must run after this method.
        editorBridge = new WebEditor(bodyWebView);
        editorBridge.setFocus();

        // Icons and their frames share one listener, so tapping either part of a tool acts the
        // same.
        int[] ids = {IdRes.format_font_size_icon, IdRes.format_text_color_icon, IdRes.format_bold_icon,
                IdRes.format_list_icon, IdRes.format_align_icon, IdRes.format_highlight_icon,
                IdRes.text_color_black, IdRes.text_color_blue, IdRes.text_color_red, IdRes.text_color_green,
                IdRes.font_size_small, IdRes.font_size_medium, IdRes.font_size_large,
                IdRes.format_font_size_layout, IdRes.format_text_color_layout, IdRes.format_bold_layout,
                IdRes.format_list_layout, IdRes.format_align_layout, IdRes.format_highlight_layout};
        for (int id : ids) {
            findViewById(id).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int viewID = v.getId();
                    if (viewID == IdRes.format_font_size_layout || viewID == IdRes.format_font_size_icon) {
                        AppStatistic.trackEvent(context, "WriteSize");
                        // Size and color toggle their option row by the icon's selected state; the
                        // other tools hide while a row is open.
                        setFontSizeSelected(!contactIconTo.isSelected());
                    } else if (viewID == IdRes.format_text_color_layout || viewID == IdRes.format_text_color_icon) {
                        AppStatistic.trackEvent(context, "Writecolor");
                        setExpanded(!colorIcon.isSelected());
                    } else if (viewID == IdRes.format_bold_layout || viewID == IdRes.format_bold_icon) {
                        // Bold and list also toggle their icon locally; the editor's style
                        // callback sets it again from the actual selection.
                        editorBridge.setBold();
                        if (boldButton.isSelected()) { // 判断加粗
                            boldButton.setSelected(false);
                        } else {
                            boldButton.setSelected(true);
                        }
                    } else if (viewID == IdRes.format_list_layout || viewID == IdRes.format_list_icon) {
                        AppStatistic.trackEvent(context, "WriteSymbol");
                        editorBridge.setUnorderedList();
                        if (attachIconOne.isSelected()) { // 判断无序列表
                            attachIconOne.setSelected(false);
                        } else {
                            attachIconOne.setSelected(true);
                        }
                    } else if (viewID == IdRes.format_align_layout || viewID == IdRes.format_align_icon) {
                        // Alignment switches between center and left by the icon state, which only
                        // the style callback changes.
                        if (alignCenterButton.isSelected()) { // 判断居中
                            editorBridge.setJustifyLeft();
                        } else {
                            editorBridge.setJustifyCenter();
                        }
                    } else if (viewID == IdRes.format_highlight_layout || viewID == IdRes.format_highlight_icon) {
                        AppStatistic.trackEvent(context, "WritePoint");
                        if (attachIconThree.isSelected()) { // 判断高亮
                            editorBridge.setTextBackColor("rgb(255, 255, 255)");
                            attachIconThree.setSelected(false);
                        } else {
                            editorBridge.setTextBackColor("rgb(255, 224, 138)");
                            attachIconThree.setSelected(true);
                        }
                    } else if (viewID == IdRes.text_color_black) {
                        // A color or size choice applies it, marks the swatch or tab and closes
                        // its option row.
                        editorBridge.setTextColor("rgb(0, 0, 0)");
                        setFormatSelected(true);
                        setExpanded(false);
                    } else if (viewID == IdRes.text_color_blue) {
                        editorBridge.setTextColor("rgb(0, 0, 255)");
                        setHtmlSelected(true);
                        setExpanded(false);
                    } else if (viewID == IdRes.text_color_red) {
                        editorBridge.setTextColor("rgb(255, 0, 0)");
                        setRichTextSelected(true);
                        setExpanded(false);
                    } else if (viewID == IdRes.text_color_green) {
                        editorBridge.setTextColor("rgb(0, 255, 0)");
                        setTextSelected(true);
                        setExpanded(false);
                    } else if (viewID == IdRes.font_size_small) {
                        editorBridge.setFontSize(2);
                        setTabSelected("2");
                        setFontSizeSelected(false);
                    } else if (viewID == IdRes.font_size_medium) {
                        editorBridge.setFontSize(3);
                        setTabSelected("3");
                        setFontSizeSelected(false);
                    } else if (viewID == IdRes.font_size_large) {
                        editorBridge.setFontSize(5);
                        setTabSelected("5");
                        setFontSizeSelected(false);
                    }
                }
            });
        }
    }

    private void initRecipientList() {
        bubbleHintView = findViewById(IdRes.recipient_suggestion_layout);
        attachRecyclerView = (RecyclerView) findViewById(IdRes.recipient_suggestion_list);

        LinearLayoutManager manager = new LinearLayoutManager(context);
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        attachRecyclerView.setLayoutManager(manager);
        suggestionAdapter = new AddressListAdapter(this, account);
        attachRecyclerView.setAdapter(suggestionAdapter);
        // A suggestion click refreshes the strip, hiding it when empty, and adds the address to
        // the input that last took focus while empty; with the body focused nothing is added.
        suggestionAdapter.setSuggestionListener(new AddressListAdapter.SuggestionListener() {
            @Override
            public void onSuggestionClick(String name, String email) {
                suggestionAdapter.notifyDataSetChanged();
                if (suggestionAdapter.isEmpty()) {
                    // 气泡消失
                    bubbleHintView.setVisibility(View.GONE);
                }
                if (!TextUtils.isEmpty(email)) {
                    // 添加到当前获得焦点的地址栏
                    if (focusedInput == toInput) {
                        addRecipient(toInput, new Address(email, name));
                    } else if (focusedInput == ccInput){
                        addRecipient(ccInput, new Address(email, name));
                    } else if (focusedInput == bccInput) {
                        addRecipient(bccInput, new Address(email, name));
                    }
                }
            }

            @Override
            public void onMoreClick() {
                // The strip's more button opens the in-app contact chooser with code 12, whose
                // result goes to To.
                startContactChooser(12);
            }
        });

    }

    private void ensurePgpData() {
        if (pgpData != null) {
            return;
        }
        pgpData = new PgpData();
    }

    private boolean hasChanges() {
        // The hash is a sum, so reordering the same recipients or attachments does not count as a
        // change.
        return draftFlags != computeContentHash();
    }

    private void checkAccountThenSend(){
        // Accounts that AccountUtils.is189Account rejects send at once; the others first fetch the
        // security level on executor2, and nothing is sent from this method for them, as
        // handleExit is then reached from onEventMainThread or the warning dialog.
        if (!AccountUtils.is189Account(account)) {
            handleExit();
        } else {
            SecretLevelUtil.getInstance().fetchSecretLevel(this,account, executor2);
        }
    }

    private void openECloudAttachments() {
        Mail189App.cloudManager.reportAction(account, "loadattachment");

		// Senders whose address does not end with @189.cn open the cloud picker for the local
		// account whose address, after ensure189Address, equals the active calendar account's;
		// without a calendar account only a toast is shown, and targetAccount stays null when no
		// local account matches.
		if (account!=null) {
			String email = account.getEmail();
			if(TextUtils.isEmpty(email) || !email.endsWith("@189.cn")) {
				CalendarAccount calendarAccount = CalendarManager.getInstance().getActiveAccount();
				if(calendarAccount == null) {
					CommonUtils.showShortToast(context, 
							context.getResources().getString(
									StringRes.ecloud_account_not_found));
					return;
				}
				// 找到与该账号对应的本地邮箱账户
				Account targetAccount = null;
				for(Account acc : Preferences.getPreferences(context).getAccounts()) {
					if(calendarAccount.getAccountEmail().equals(CommonUtils.ensure189Address(context, acc.getEmail()))) {
						targetAccount = acc; break;
					}
				}
				ECloudAttachMentActivity.start(MessageCompose.this, targetAccount);
			} else {
				ECloudAttachMentActivity.start(MessageCompose.this, account);
			}
		}
    }

    private void openFolderAttachments(){
        Mail189App.cloudManager.reportAction(account, "loadattachment");
        AppStatistic.trackEvent(this, "FolderAtta");
        Intent intent = new Intent(this, ChooseFileActivity.class);
        // The chooser runs with operation 2 and returns under code 1 as FILE_DATA_LIST.
        intent.putExtra("theOperation", 2);
        startActivityForResult(intent, 1);
    }

    private void pickLocalPicture() {
        // After storage permission, the image folder picker opens with image_choose_by 1; its
        // SELECTED_IMAGES_URI result returns under code 1.
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0,
                new PermissionResultHandler() {
                    @Override
                    public void onPass() {
                        Mail189App.cloudManager.reportAction(account, "loadattachment");
                        AppStatistic.trackEvent(MessageCompose.this, "Picture");
                        Intent intent = new Intent(MessageCompose.this, LocalImageFolderActivity.class);
                        intent.putExtra("image_choose_by", 1);
                        startActivityForResult(intent, 1);
                    }
                });
    }

    private void takePhoto() {
        requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0,
                new PermissionResultHandler() {

                    @Override
                    public void onFail() {
                        super.onFail();
                        showSettingsDialog();
                    }

                    @Override
                    public void onPass() {
                        Mail189App.cloudManager.reportAction(account, "loadattachment");
                        AppStatistic.trackEvent(MessageCompose.this, "Photograph");
                        // Hides the keyboard first; with no focused view the call throws and is
                        // ignored.
                        try {
                            ((InputMethodManager) getSystemService("input_method")).hideSoftInputFromWindow(
                                    getCurrentFocus().getWindowToken(), 2);
                        } catch (Exception ignored) {
                            // ignore
                        }
                        Intent cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");
                        // Photos are named yyyyMMdd_HHmmss.jpg from the local time, in the app's
                        // photo directory, which is created on demand.
                        SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
                        String filename = timeStampFormat.format(new Date()) + ".jpg";
                        // 存储到专门文件夹
                        File dir = AppStorage.getPhotoDirectory();
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }
                        File file = new File(dir, filename);

                        try {
                            // Below API 24 the camera gets a file Uri for the target file; from 24
                            // on the output Uri comes from a MediaStore insert that records the
                            // file's path.
                            if(Build.VERSION.SDK_INT < 24){
                                //当sdk版本>=24时，需要构建FileProvider，配置共享文件的uri路径
                                if(Build.VERSION.SDK_INT >= 24) {
                                    cameraImageUri = FileProvider.getUriForFile(
                                            context,
                                            "com.cyrovio.mail189.fileprovider",
                                            file);
                                }else {
                                    cameraImageUri = Uri.fromFile(file);
                                }
                            } else {
                                // 通过媒体库生成输出uri
                                ContentValues contentValues = new ContentValues(1);
                                contentValues.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
                                cameraImageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                            }
                            // The Uri is kept in cameraImageUri so onActivityResult can attach the
                            // photo, and it is saved with the state in case the screen is
                            // recreated meanwhile.
                            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
                            startActivityForResult(cameraIntent, 1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Video capture with extra quality 0, the low-quality setting; the result returns under code 1
     * and a refused permission offers the settings dialog.
     */
    private void recordVideo() {
        requestPermissions(new String[]{Manifest.permission.CAMERA}, 0, new PermissionResultHandler() {
            @Override
            public void onFail() {
                super.onFail();
                showSettingsDialog();
            }

            @Override
            public void onPass() {
                AppStatistic.trackEvent(MessageCompose.this, "VideoAtta");
                Intent localIntent = new Intent("android.media.action.VIDEO_CAPTURE");
                localIntent.putExtra("android.intent.extra.videoQuality", 0);
                startActivityForResult(localIntent, 1);
            }
        });
    }

    private void showRecipientFields() {
		// Reveals the BCC rows once, plus the extra rows in ccVisible layouts, and switches the
		// toggle text to hide-cc-bcc; calling it while they are visible changes nothing.
		if (bccContainer.getVisibility() != View.VISIBLE) {
			bccContainer.setVisibility(View.VISIBLE);
			bccListDivider.setVisibility(View.VISIBLE);
			if (ccVisible) {
				bccLayout2.setVisibility(View.VISIBLE);
				attachPanel.setVisibility(View.VISIBLE);
			}
			attachmentLabel.setText(getResources().getString(StringRes.hide_cc_bcc));
		}
	}

    private void openDownloadedAttachments() {
        // Opens the downloaded-attachment manager with request code 1, the code the file pickers
        // also use.
        AbsAttachmentManagementActivity.launchDownloaded(this, account, 1);
    }

    private void discardAndFinish() {
        // Discarding removes the invitations from the list and forgets the source attachment
        // references before closing; no draft is written.
        if (this.attachmentAdapter2 != null) {
            this.attachmentAdapter2.notifyEventsRemoved();
        }
        synchronized (serverAttachments) {
            this.serverAttachments.clear();
        }
        finish();
    }

    private void clearAddressAndRefresh() {
        // Save option of the back dialog: a hidden BCC input is emptied, contentChanged is set,
        // and validateRecipients performs the save.
        if (bccContainer.getVisibility() == View.GONE) {
            bccInput.setText("");
        }
        contentChanged = true;
        validateRecipients();
    }
    /**
     * Resize level every send path starts from; 0 equals RESIZE_ACTUAL, so nothing is resized
     * unless the resize dialog picks another level.
     */
    private static int defaultTaskId = 0;
    private boolean composeFlag;
    private EditText contentEdit;
    private TextView attachmentText;
    private View headerContainer;
    private ImageView attachDelButton;
    private ImageActionDialog accountSwitcher;
    private ShareDialog2 shareDialog;
    /**
     * Total size of all image attachments, summed by hasImageAttachments and shown by
     * showResizeDialog.
     */
    private long imageBytes;
    /**
     * Current compression choice, one of the RESIZE_ values; the send tasks resize only when it
     * differs from RESIZE_ACTUAL, and resizeImageAttachments sets it back.
     */
    private int currentTaskId;

    /**
     * Any bubble added to or removed from a group marks the compose as changed.
     */
    class BubbleChangeListener implements
            Text2BubblesViewGroup.ChangeListener {
        @Override
        public void onRecipientsChanged() {
            hasChanges = true;
        }
    }

    /**
     * Folds the recipients into summaries, then focuses the input of the tapped label and opens
     * the keyboard on it.
     */
    class RecipientLabelClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            setRecipientsCollapsed(true);
            if (v == toLabel) {
                toInput.requestFocus();
                showKeyboard(toInput);
            } else if (v == ccLabel2) {
                ccInput.requestFocus();
                showKeyboard(ccInput);
            } else if (v == bccLabel2) {
                bccInput.requestFocus();
                showKeyboard(bccInput);
            }
        }
    }

    private void validateAndSend() {
        // A subject longer than 360 characters stops the send with a toast.
        if (subjectInput.getText().toString().length() > 360) {
            CommonUtils.showLongToast(context,
                    context.getResources().getString(StringRes.subject_too_long));
            return;
        }
        try {
            // Hiding the keyboard throws when nothing has focus; that is ignored.
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
        }
        // No sending while a draft deletion is pending.
        if (discardPending) {
            CommonUtils.showShortToast(context,
                    context.getResources().getString(StringRes.compose_busy_tip));
            return;
        }
        // The typed text of a hidden BCC input is cleared before validation.
        int visibility = bccContainer.getVisibility();
        if (visibility == View.GONE) {
            bccInput.setText("");
        }
        // At least one To bubble is required; otherwise the To input gets focus and an error.
        if (!toBubbles.hasRecipients()) {
            toInput.requestFocus();
            toInput.setError(getString(StringRes.recipient_required));
            return;
        }
        boolean valid = true;
        ArrayList<String> invalidAddresses = new ArrayList<String>();
        // Invalid recipients in To, or in a visible CC or BCC input, block the send; the dialog
        // then lists what getValidAddresses returns for each failing group.
        if (toBubbles.hasInvalidRecipients()) {
            valid = false;
            toInput.requestFocus();
            for (String address : toBubbles.getValidAddresses()) {
                invalidAddresses.add(address);
            }
        }
        if (ccInput.getVisibility() == View.VISIBLE
                && ccBubbles.hasInvalidRecipients()) {
            valid = false;
            ccInput.requestFocus();
            for (String address : ccBubbles.getValidAddresses()) {
                invalidAddresses.add(address);
            }
        }
        if (bccInput.getVisibility() == View.VISIBLE
                && bccBubbles.hasInvalidRecipients()) {
            valid = false;
            bccInput.requestFocus();
            for (String address : bccBubbles.getValidAddresses()) {
                invalidAddresses.add(address);
            }
        }
        if (!valid) {
            confirmAddresses(invalidAddresses);
            return;
        }
        // Without a connected network the send stops with a toast.
        if (CommonUtils.getActiveConnectedNetwork(this) == null) {
            CommonUtils.showShortToast(context,
                    context.getResources().getString(StringRes.network_unavailable));
            return;
        }
        // Three stages, each resumed by a crypto activity calling back into validateAndSend:
        // encryption checked but no keys selects keys for all recipients plus the sender; keys or
        // a signature key without encrypted data encrypts the text; otherwise the message goes on
        // to the resize and subject checks.
        if (encryptCheckBox.isChecked()
                && !pgpData.hasEncryptionKeys()) {
            Address[][] recipientGroups = {
                    toBubbles.getAddresses(),
                    ccBubbles.getAddresses(),
                    bccBubbles.getAddresses()
            };
            String encryptionEmails = "";

            for (Address[] recipients : recipientGroups) {
                for (Address recipient : recipients) {
                    if (encryptionEmails.length() != 0) {
                        encryptionEmails += ",";
                    }
                    encryptionEmails += recipient.getAddress();
                }
            }
            if (encryptionEmails.length() != 0) {
                encryptionEmails += ",";
            }
            encryptionEmails += identity.getEmail();
            isRequestingReceipt = true;
            if (!account.getCryptoProvider().selectEncryptionKeys(
                    this, encryptionEmails, pgpData)) {
                isRequestingReceipt = false;
            }
        } else if ((pgpData.hasEncryptionKeys()
                || pgpData.hasSignatureKey())
                && pgpData.getEncryptedData() == null) {
            // The encrypted text is the full body built for sending (savingDraft false).
            String text = buildTextBody(false).getText();
            isRequestingReceipt = true;
            if (!account.getCryptoProvider().encrypt(this, text, pgpData)) {
                isRequestingReceipt = false;
            }
        } else {
            // The resize level resets before every send; images needing a resize open the resize
            // dialog, otherwise an empty subject asks for confirmation, and only then is the
            // account checked.
            currentTaskId = defaultTaskId;
            if (hasImageAttachments()) {
                showResizeDialog(imageBytes, false);
            } else if (!showEmptySubjectDialog()) {
                checkAccountThenSend();
            }
        }
    }

    /**
     * Fast mail skips the recipient and crypto checks: after the subject, keyboard and network
     * steps it goes through the resize and empty-subject dialogs to the share channel options.
     */
    private void sendFastMail() {
        if (subjectInput.getText().toString().length() > 360) {
            CommonUtils.showLongToast(context,
                    context.getResources().getString(StringRes.subject_too_long));
            return;
        }
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
        }
        if (CommonUtils.getActiveConnectedNetwork(this) == null) {
            CommonUtils.showShortToast(context,
                    context.getResources().getString(StringRes.network_unavailable));
            return;
        }
        currentTaskId = defaultTaskId;
        if (hasImageAttachments()) {
            showResizeDialog(imageBytes, false);
        } else if (!showEmptySubjectDialog()) {
            showSendOptions();
        }
    }

    private void loadRecentContacts() {
        // Only accounts AccountUtils.is189Account accepts get recent contacts; the callback drops
        // results arriving once the screen is finishing and shows the strip only for a non-empty
        // list.
        if (account == null || !AccountUtils.is189Account(account)) {
            return;
        }
        TimesContactManager manager = new TimesContactManager(context, account);
        manager.fetchContacts(executor, new TimesContactManager.TimesContactCallback() {
            @Override
            public void onContactsLoaded(ArrayList<Address> contacts) {
                if (MessageCompose.this.isFinishing()) {
                    return;
                }
                if (contacts != null && contacts.size() > 0) {
                    bubbleHintView.setVisibility(View.VISIBLE);
                    suggestionAdapter.setItems((List) contacts);
                    suggestionAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    private void setupAccount() {
        // Applies a newly chosen sender: first identity, sender label, the @189.cn flag, a fresh
        // autocomplete adapter, signature preview and message format, then the crypto wiring as in
        // onCreate.
        identity = account.getIdentity(0);
        if (contentChanged)
            ccLabel3.setText(CommonUtils.normalizeAddress(account
                    .getEmail(), true));
        else
            accountLabel.setText(CommonUtils.normalizeAddress(account
                    .getEmail(), true));
        if (account.getEmail().contains("@189.cn")) {
            is189Account = true;
        } else {
            is189Account = false;
        }
        recipientAdapter = new ContactsCursorAdapter(this, account.getEmail());
        toInput.setAdapter(recipientAdapter);
        ccInput.setAdapter(recipientAdapter);
        bccInput.setAdapter(recipientAdapter);
        recipientAdapter.notifyDataSetChanged();
        ccToggleLabel.setText(getSignatureText());

        refreshSignature();

        messageFormat = account.getMessageFormat();

        // Always-BCC addresses of the new account are added unless the source message was
        // processed or a draft is being edited; a missing intent counts as not editing a draft.
        if (!sourceMessageProcessed
                && !"com.cyrovio.mailapp.intent.action.EDIT_DRAFT".equals(getIntent() != null ? getIntent()
                        .getStringExtra("action_extra_str") : "")) {
            String tmpBCCresult = account.getAlwaysBcc();
            if (tmpBCCresult != null && !"".equals(tmpBCCresult)) {
                String[] recipientsDatas = tmpBCCresult.split(",");
                for (String address : recipientsDatas) {
                    Address returnedAddr = new Address(address, "");
                    addRecipient(bccInput, returnedAddr);
                }
            }
        }

        final CryptoProvider cryptoProvider = account.getCryptoProvider();
        if (cryptoProvider.isAvailable(this)) {
            bottomBar.setVisibility(View.VISIBLE);
            signCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox checkBox = (CheckBox) v;
                    if (checkBox.isChecked()) {
                        isRequestingReceipt = true;
                        if (!cryptoProvider.selectSecretKey(
                                MessageCompose.this, pgpData)) {
                            isRequestingReceipt = false;
                        }
                        checkBox.setChecked(false);
                    } else {
                        pgpData.setSignatureKeyId(0);
                        updateSignatureUi();
                    }
                }
            });

            // Auto-signature takes the first secret key of the identity's email, or clears the key
            // when there is none.
            if (account.isCryptoAutoSignature()) {
                long keyIds[] = cryptoProvider.getSecretKeyIdsFromEmail(this, identity.getEmail());

                if (keyIds != null && keyIds.length > 0) {
                    pgpData.setSignatureKeyId(keyIds[0]);
                    pgpData.setSignatureUserId(cryptoProvider.getUserId(this, keyIds[0]));
                } else {
                    pgpData.setSignatureKeyId(0);
                    pgpData.setSignatureUserId(null);
                }
            }
            updateSignatureUi();
        } else {
            bottomBar.setVisibility(View.GONE);
        }
    }

    private void validateRecipients() {
        // Save path of the back dialog. It does nothing unless the hasChanges field is set and no
        // crypto activity or encryption keys are pending; pending bubble text is committed, each
        // invalid group shows a toast, and otherwise the draft is saved, through the resize dialog
        // when images need it.
        if (!hasChanges || isRequestingReceipt
                || pgpData.hasEncryptionKeys()) {
            return;
        }
        if (toBubbles != null) {
            toBubbles.commitPendingText();
        }
        if (ccBubbles != null) {
            ccBubbles.commitPendingText();
        }
        if (bccBubbles != null) {
            bccBubbles.commitPendingText();
        }
        boolean allValid = true;
        if (toBubbles != null && toBubbles.hasInvalidRecipients()) {
            allValid = false;
            toInput.requestFocus();
            CommonUtils.showShortToast(this,
                    getResources().getString(StringRes.to_address_invalid));
        }
        if (ccInput.getVisibility() == View.VISIBLE && ccBubbles != null
                && ccBubbles.hasInvalidRecipients()) {
            allValid = false;
            ccInput.requestFocus();
            CommonUtils.showShortToast(this,
                    getResources().getString(StringRes.cc_address_invalid));
        }
        if (bccInput.getVisibility() == View.VISIBLE && bccBubbles != null
                && bccBubbles.hasInvalidRecipients()) {
            allValid = false;
            bccInput.requestFocus();
            CommonUtils.showShortToast(this,
                    getResources().getString(StringRes.bcc_address_invalid));
        }
        if (!allValid) {
            return;
        }
        currentTaskId = defaultTaskId;
        if (hasImageAttachments()) {
            showResizeDialog(imageBytes, true);
        } else {
            startSendTask();
        }
    }

    /**
     * Accounts on that domain that isPopAccount accepts send directly through SendMailTask. Every
     * other account queues a draft save and finishes without waiting for the task.
     */
    private void startSendTask() {
        if (account != null && account.getEmail().contains("@189.cn")
                && CommonUtils.isPopAccount(account)) {
            // Send mode -1 with isSaveDraft true makes SendMailTask upload the message as a draft,
            // mode 1 of AttachmentUploadTransport.
            new SendMailTask(serverAttachments, collectAttachmentRefs(),
                    -1, true).executeOnExecutor(executor2);
        } else {
            new SaveDraftTask().executeOnExecutor(executor2);
            finish();
        }
    }

    private void recordRecipients() {
        // All three recipient lists are passed to ContactSaver for the sender's account.
        Address[][] addresses = new Address[][] {
                toBubbles.getAddresses(),
                ccBubbles.getAddresses(),
                bccBubbles.getAddresses()
        };
        ContactSaver.getInstance().saveContacts(account, addresses, true);
    }

    private void onSendClicked() {
        if (contentChanged) {
            AppStatistic.trackEvent(context, "SendFastMail");
            sendFastMail();
        } else {
            AppStatistic.trackEvent(context, "SendMail");
            // Normal mail forgets earlier encryption keys, folds the recipients and tells each
            // bubble group its input lost focus, so every attempt starts key selection afresh.
            pgpData.setEncryptionKeys(null);
            setRecipientsCollapsed(true);
            toBubbles.onInputFocusChanged(null, false);
            ccBubbles.onInputFocusChanged(null, false);
            bccBubbles.onInputFocusChanged(null, false);
            validateAndSend();
        }
    }

    private void handleExit() {
        // Final send step: contacts are recorded and SendMessageTask is queued on executor2; the
        // task keeps running whether or not the screen stays open.
        recordRecipients();
        new SendMessageTask(serverAttachments)
                .executeOnExecutor(executor2);
        // An @189.cn sender without the don't-remind choice and with Mail189App.kyEnabled keeps
        // the screen open with the share dialog, whose choices finish it; every other case
        // finishes at once.
        if (!isEncrypted) {
            if (account != null && account.getEmail().contains("@189.cn")
                    && !isRemindDisabled() && Mail189App.kyEnabled) {
                draftSender = ShareDialog2.show(this, account, new ShareDialog2.ShareListener() {
                    @Override
                    public void onShareSelected(int channel) {
                        trackSendChannel(channel);
                    }

                    @Override
                    public void onPromptChanged(boolean isChecked, DialogInterface dialog) {
                        // Ticking don't-remind stores the preference that isEncrypted and
                        // isRemindDisabled read.
                        if (isChecked == true) {
                            AppStatistic.trackEvent(getApplicationContext(),
                                    "NoRemindFastMail");
                            SharedPreferences.Editor editor = Preferences.getPreferences(MessageCompose.this)
                                    .getSharedPreferences().edit();
                            editor.putBoolean("no_remind_compose_social_email",
                                    true);
                            editor.commit();
                        }
                        dialog.dismiss();
                        finish();
                    }

                    @Override
                    public void onShareDismissed(DialogInterface dialog) {
                        dialog.dismiss();
                        finish();
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                }, false);
                return;
            }
        }
        finish();
    }

    private void loadAvatar() {
        // The seal shows only when the seal feature is on and the compose sender is the app's
        // current account; its picture is looked up by the seal id, and a missing picture also
        // turns Mail189App.signetOpened off.
        Account account = AccountUtils.getCurrentAccount(MessageCompose.this);
        if (Mail189App.signetOpened && Mail189App.signetEnabled && account != null && !TextUtils.isEmpty(account.getEmail())
                && this.account.getEmail().equals(account.getEmail())) {
            String signetId = SignetManager.getSignetId(account.getEmail());
            if (!TextUtils.isEmpty(signetId)) {
                avatarData = SignetManager.getSignetPic(signetId);
            }
            if (!TextUtils.isEmpty(avatarData)) {
                tipsLayout.setVisibility(View.VISIBLE);
                attachIconView.setImageBitmap(GalleryImageUtils.decodeBase64(avatarData));
                isDirty = true;
            } else {
                isDirty = false;
                Mail189App.signetOpened = false;
                tipsLayout.setVisibility(View.GONE);
            }
        } else {
            isDirty = false;
            tipsLayout.setVisibility(View.GONE);
        }
    }

    private boolean hasImageAttachments() {
        int resizeCount = 0;
        imageBytes = 0;
        if (attachmentAdapter != null && attachmentAdapter.attachments != null
                && attachmentAdapter.attachments.size() > 0) {
            for (Attachment attachment : attachmentAdapter.attachments) {
                String mimeType = attachment.mimeType;
                if (mimeType == null || !mimeType.startsWith("image/")) {
                    continue;
                }
                imageBytes += attachment.size;
                if (attachment.downloading && attachment.sourceUri == null) {
                    ++resizeCount;
                }
            }
        }
        return resizeCount > 0 ? true : false;
    }

    private boolean showEmptySubjectDialog() {
        String subject = subjectInput.getText().toString();
        // Returns true when it showed the dialog, so callers stop there; confirming continues to
        // the share options in fast-mail mode and to the account check otherwise.
        if (TextUtils.isEmpty(subject)) {
            DialogUtils.showConfirmDialog(this,
                    context.getResources().getString(StringRes.empty_subject_title),
                    context.getResources().getString(StringRes.empty_subject_message),
                    context.getResources().getString(StringRes.dialog_confirm),
                    context.getResources().getString(StringRes.dialog_cancel),
                    new DialogUtils.ConfirmCallback() {
                        @Override
                        public void cancelClicked(TextView mSummary) {
                        }

                        @Override
                        public void yesClicked(TextView mSummary, Dialog dialog) {
                            dialog.dismiss();
                            if (contentChanged) {
                                showSendOptions();
                            } else {
                                checkAccountThenSend();
                            }
                        }
                    });
            return true;
        }
        return false;
    }

    private void showSecurityWarning() {
        // Each call records one shown warning for the address, the count onEventMainThread checks
        // through SecretLevelUtil.getDialogCount; the user can change the password or send anyway
        // through handleExit.
        SecretLevelUtil.recordDialogShown(account.getEmail());
        String negative = context.getResources().getString(StringRes.security_risk_cancel);
        String message = "您的账号存在安全风险，无法正常发信；需您修改密码，恢复发信功能；";
        DialogUtils.showCustomConfirmDialog(context, "", message,
                "修改", negative, new DialogUtils.ConfirmCallback() {
                    @Override
                    public void cancelClicked(TextView mSummary) {
                        handleExit();
                    }

                    @Override
                    public void yesClicked(TextView mSummary, Dialog dialog) {
                        dialog.dismiss();
                        M189AccountEdit.start(K9.app, account.getUuid());
                    }
                }, false);
    }

    private void showAttachmentPicker() {
        // After storage permission the attachment panel opens, the page scrolls to the bottom and
        // the attachment dialog shows; the dialog is created once and reused until it is
        // dismissed.
        requestPermissionsWithCallback(new String[] {
                "android.permission.WRITE_EXTERNAL_STORAGE"
        }, 0, new PermissionResultHandler() {
            @Override
            public void onPass() {
                signatureContainer.setVisibility(View.VISIBLE);
                attachmentPanel2.setVisibility(View.VISIBLE);
                scrollView2.fullScroll(ScrollView.FOCUS_DOWN);
                if (accountSwitcher == null) {
                    accountSwitcher = new ImageActionDialog(MessageCompose.this,
                            account, contentChanged, MiscRes.attachment_dialog_style);
                    accountSwitcher.setCanceledOnTouchOutside(true);
                    // Callback map: onSave opens downloaded attachments, onRename the file
                    // chooser, onMarkRead the image picker, onFlag video capture, onUpload the
                    // camera (after its explanation dialog on first use), onForward the cloud
                    // picker, onMove hides the panel background and onDelete opens a new calendar
                    // event titled with the subject.
                    accountSwitcher.setCallback(new ImageActionDialog.ImageActionCallback() {
                        @Override
                        public void onSave() {
                            saveAttachments();
                        }

                        @Override
                        public void onRename() {
                            openFolderAttachments();
                        }

                        @Override
                        public void onMarkRead() {
                            pickLocalPicture();
                        }

                        @Override
                        public void onFlag() {
                            recordVideo();
                        }

                        @Override
                        public void onUpload() {
                            if (!CommonUtils.getPrefBoolean(context,
                                    "take_permission_confirm")) {
                                showPermissionDialog(2, 0);
                            } else {
                                takePhoto();
                            }
                        }

                        @Override
                        public void onForward() {
                            openECloudAttachments();
                        }

                        @Override
                        public void onMove() {
                            signatureContainer.setVisibility(View.GONE);
                        }

                        @Override
                        public void onDelete() {
                            String title = subjectInput.getText().toString().trim();
                            EventEditActivity.launch(MessageCompose.this.context, 1,
                                    System.currentTimeMillis(), false, title, true);
                        }

                        // A confirmed multi-selection attaches every path and drops the dialog
                        // reference, so the next open builds a fresh dialog.
                        @Override
                        public void onConfirmSelection(List<String> files) {
                            if (files == null || files.isEmpty()) {
                                return;
                            }
                            for (String filePath : files) {
                                Uri uri = Uri.fromFile(new File(filePath));
                                handleIncomingUri(uri);
                            }
                            accountSwitcher = null;
                            hasChanges = true;
                        }

                        // Single checks add or remove that file at once and count the attach
                        // action.
                        @Override
                        public void onItemChecked(String filePath, boolean selected) {
                            Uri uri = Uri.fromFile(new File(filePath));
                            if (selected) {
                                handleIncomingUri(uri);
                                Mail189App.cloudManager.trackAction(
                                        account, "loadattachment");
                            } else {
                                removeAttachmentByUri(uri);
                            }
                            hasChanges = true;
                        }
                    });
                    // On dismissal showContent is called on the dialog, the reference is cleared
                    // and the attachment panel hides.
                    accountSwitcher
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface arg0) {
                                    if (accountSwitcher != null) {
                                        accountSwitcher
                                                .showContent();
                                    }
                                    accountSwitcher = null;
                                    attachmentPanel2.setVisibility(View.GONE);
                                }
                            });
                }
                accountSwitcher.show();
            }
        });
    }

    private String buildInlineImageHtml(String uri) {
        // Wraps one inline image as a div named with the id and an img pointing at cid:id, e.g. id
        // sketch_jpg gives <div name="sketch_jpg"> and <img src="cid:sketch_jpg" …/>;
        // parseImageSources reads this shape back from a draft.
        StringBuffer html = new StringBuffer();
        html.append("<div name=\"" + uri + "\">");
        html.append("\n");
        html.append("<img src=\"cid:" + uri
                + "\" style=\"max-width: 420px;height: auto;display: block;border: none;\"/>");
        html.append("\n");
        html.append("</div>");
        html.append("\n");
        return html.toString();
    }

    private void showSettingsDialog() {
        // Modal dialog offering the app's settings page after a permission was refused; it cannot
        // be dismissed by touching outside or by back.
        Dialog dialog = DialogUtils.showYesNoDialog(context, false, true,
                new DialogUtils.ConfirmCallback() {
                    @Override
                    public void cancelClicked(TextView mSummary) {
                    }

                    @Override
                    public void yesClicked(TextView mSummary, Dialog dialog) {
                        CommonUtils.openAppSettings(context);
                    }
                });
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
    }
    private TextView signerNameView;
    private TextView signerEmailView;
    private TextView attachmentCountText;
    private String extraText;

    private void updateRecipientsVisibility(boolean flag) {
        // true unfolds and false folds. flag1 is true when the request matches sendingFlag, i.e.
        // unfolding acts only while the fields are folded, whereas folding always recomputes the
        // summaries.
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
                // Width = divider width minus its horizontal padding and the To label's padding,
                // e.g. 720 - 16 - 16 - 8 - 8 = 672 px; measured once and reused afterwards.
                pendingRequest = (bodyDivider.getMeasuredWidth() - bodyDivider.getPaddingLeft()
                        - bodyDivider.getPaddingRight() - toLabel.getPaddingLeft() - toLabel.getPaddingRight());
            }

            TextPaint textpaint = toLabel.getPaint();
            // Each group returns a summary cut to that width; a group with a non-blank summary
            // swaps its bubbles for the label, an empty group keeps its current views.
            String to = toBubbles.getTruncatedSummary(pendingRequest, textpaint);
            String cc = ccBubbles.getTruncatedSummary(pendingRequest, textpaint);
            String bcc = bccBubbles.getTruncatedSummary(pendingRequest, textpaint);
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
        // Fast-mail share dialog: choosing a channel sends through trackSendChannel, while dismiss
        // and cancel do nothing.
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

    private ArrayList<Attachment> parseAttachmentList(String body) {
        // Turns the links of a download-link block into attachments marked selected, so
        // buildMessageBody lists them again in its block; returns null, not an empty list, when
        // there are none.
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
        // While the strip is visible it keeps its entries; otherwise it is filled with the
        // addresses already in To, CC and BCC and shown when any exist.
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
        // Nothing to do without attachments; otherwise the staging directory is emptied before new
        // copies are written.
        final ArrayList<Attachment> list = attachmentAdapter.attachments;
        if (list == null || list.size() <= 0) {
            return;
        }
        File file = AppStorage.getAttachmentDir(); // 暂存目录
        File[] files = file.listFiles(); // 清空暂存目录
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                files[i].delete();
            }
        }


        for (Attachment a : attachmentAdapter.attachments) {
            // Only images with downloading set and no sourceUri are compressed, from their real
            // path into the staging directory under their own name; the attachment then points at
            // the copy.
            if (a.downloading && a.sourceUri == null && a.mimeType.startsWith("image/")) {
                File newfile = new File(AppStorage.getAttachmentDir(), a.name);
                File oldfile = new File(UriUtils.getRealPath(context, a.uri));
                CommonUtils.compressImage(oldfile, getImageScaleRatio(), getImageQuality(), newfile);
                if (newfile.exists()) {
                    a.uri = Uri.fromFile(newfile);
                }
            }
        }
        // The level resets afterwards, so a later task does not compress again.
        currentTaskId = RESIZE_ACTUAL;
    }

    /**
     * Scale and quality pairs per level, e.g. MEDIUM compresses at scale 0.4 and quality about
     * 0.178, LARGE at 0.8 and 0.4; ACTUAL gives 1.0 for both.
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
        // Only fast-mail mode filters; a normal compose offers every configured account.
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
        String signature = "";
        if (!MessageSignatureSetupActivity.isAccountsSignatureEnabled()) {
            // Personal-info signatures become styled HTML through buildSignatureHtml; a plain
            // signature hides the info rows, shows its text in attachHintLabel and is wrapped by
            // toHtmlDocument. Both branches set quotedText.
            SignatureAndPersonalInfo data = MessageSignatureSetupActivity.getPersonalInfo();
            if (data != null) {
                signature = buildSignatureHtml(data);
            } else {
                signature = MessageSignatureSetupActivity.getAppMessageSignature();
                if (TextUtils.isEmpty(signature)) {
                    signature = "";
                }
                fromLabel.setVisibility(View.GONE);
                attachLabel.setVisibility(View.GONE);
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
                fromLabel.setVisibility(View.GONE);
                attachLabel.setVisibility(View.GONE);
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
            // The parts are summed as ints, which wrap on overflow; the result is only compared
            // for equality. e.g. the subject "Hi" adds 72 * 31 + 105 = 2337.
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

        // Each attachment adds the hashes of its name, Uri string and partId when they are
        // present.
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
        // Callback after the encryption activity: with encrypted data present, validateAndSend
        // runs again and reaches the send stage.
        if (pgpData.getEncryptedData() != null) {
            validateAndSend();
        } else {
            CommonUtils.showShortToast(
                context, context.getResources().getString(StringRes.PGP_UNAVAILABLE));
        }
    }

    public void onEncryptionKeysCheck() {
        // Callback after key selection: with keys present, validateAndSend runs again and moves on
        // to encryption.
        if (pgpData.hasEncryptionKeys()) {
            validateAndSend();
        } else {
            CommonUtils.showShortToast(
                context, context.getResources().getString(StringRes.PGP_UNAVAILABLE));
        }
    }

    /** The PGP result handler's names (CommonUtils.handlePgpActivityResult). */
    public void onEncryptionKeySelectionDone() {
        onEncryptionKeysCheck();
    }

    public void onSignatureKeySelected() {
        updateSignatureUi();
    }

    public void registerErrorReceiver() {
        // Registered with LocalBroadcastManager, so only broadcasts sent inside this app reach it;
        // onDestroy unregisters it.
        IntentFilter filter = new IntentFilter();
        filter.addAction("err_code");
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
                // A missing user id is looked up from the key id once and cached in pgpData.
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
        // A non-empty quotedText, the HTML signature, is appended after two breaks; otherwise,
        // when the identity uses signatures, the plain signature is converted to HTML after two
        // newlines.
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
        // Reply-after-quote applies to replies from accounts with quoting enabled; in PREFIX style
        // it places the new text after the quote.
        boolean replyAfterQuote = false;
        if (account.isQuoteEnabled()
            && ("com.cyrovio.mailapp.intent.action.REPLY".equals(referenceIntent)
                || "com.cyrovio.mailapp.intent.action.REPLY_ALL".equals(referenceIntent))) {

            replyAfterQuote = true; // 是否在原文后回复
        }

        String content = editorBridge.getHtml();

        String signatureContent = buildSignatureFooter();

        StringBuilder builder = new StringBuilder();
        boolean hasChecked;

        // The link block lists every selected attachment (cloud or download-link entries) as an
        // anchor whose href is its partId and whose alt shows the size, e.g. a.pdf of 2048 bytes
        // becomes <a alt="(2048)" href="partId" …>a.pdf</a>; it is used only when at least one is
        // selected.
        synchronized (attachmentAdapter.attachments) {
            builder
                .append("<!-- ATTACHDOWNLOAD --><table id=\"attachDownload\" width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"1\" "
                    + "style=\"background-color:#DADADA;\"><tr><td style=\"background-color:#F4F4F4; color:#000; font-size:14px; padding:3px 5px;\">分享我的天翼云盘文件，点击下载:"
                    + "</td></tr><tr><td "
                    + "style=\"background-color:#FAFAFA; color:#000; font-size:12px; padding:5px; line-height:100%;\">");
            hasChecked = false;
            for (Attachment a : attachmentAdapter.attachments) {
                if (a != null && a.selected) {
                    String format = String.format("%s<a alt=\"(%s)\" href=\"%s\" target=\"_blank\">%s</a>%s",
                            "<div style=\"clear:both;\">", String.valueOf(a.size), a.partId, a.name,
                            "</div>");
                    builder.append(format);
                    hasChecked = true;
                }
            }

            builder.append("</td></tr></table><!-- ATTACHDOWNLOADEND -->");

        }


        // initTimeFormat renders the calendar invitations, or returns empty text when the event
        // list is hidden or empty.
        String str = initTimeFormat();
        // 回复时若设置为不引用原文，则只拼接正文、签名和附件链接
        boolean replyOriginal = true;
        if (getIntent() != null) {
            if ("com.cyrovio.mailapp.intent.action.REPLY".equals(referenceIntent)
                || "com.cyrovio.mailapp.intent.action.REPLY_ALL".equals(referenceIntent)) {
                replyOriginal = Mail189App.replyOriginal;
            }
        }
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

            // Draft saves leave out the signature, seal and invitations, so reopening the draft
            // does not add them twice.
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
            // Invitations go in front of everything else.
            if (!savingDraft && !TextUtils.isEmpty(str)) {
                content = str + content;
            }
            TextBody body = new TextBody(content);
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
                // PREFIX quoting on a reply puts the text after the quote, preceded by a clearing
                // break; otherwise it goes before the quote, followed by two breaks. Drafts omit
                // these separators.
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
                // The quote view's current HTML becomes the loader's prefix.
                if (htmlBridge != null) {
                    attachmentLoader.setPrefix(new StringBuilder(htmlBridge.getHtml()));
                }
                stripDrawerImage(attachmentLoader.getBody());

                attachmentLoader.setContent(content);
                TextBody body1 = new TextBody(attachmentLoader.toString());
                // The body records the length of the user's text and its offset within the whole
                // document.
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
            // TEXT format records the length of the user's text before signature and quote are
            // added; a reply after quote puts bodyEdit's quote first and offsets the user's text
            // past it and the newline, e.g. a 120-character quote gives offset 121.
            int index = content.length();
            int replyOffset = 0;
            if (!replyAfterQuote && !savingDraft) {
                if (account.isSignatureBeforeQuote()) {
                    content = appendSignatureText(content);
                }
            }
            if (panelState != VisibilityState.NONE) {
                if (replyAfterQuote) {
                    replyOffset = bodyEdit.getText().toString().length() + 1;
                    content = bodyEdit.getText().toString() + "\n" + content;
                } else {
                    StringBuilder newText = new StringBuilder();
                    if (bodyEdit != null && bodyEdit.getText() != null) {
                        content = content + "\n\n" + newText.append(bodyEdit.getText());
                    }
                }
            }
            // The signature goes after the quote unless the account wants it before the quote,
            // which was handled above; replies after quote always get it at the end.
            if (!savingDraft && (!account.isSignatureBeforeQuote() || replyAfterQuote)) {
                content = appendSignatureText(content);
            }
            content = !TextUtils.isEmpty(content) ? content + "\n\n" + (hasChecked ? builder.toString() : "") : (hasChecked ? builder.toString() : "");
            TextBody body1 = new TextBody(content);
            body1.setComposedMessageLength(index);
            body1.setComposedMessageOffset(replyOffset);

            return body1;
        }

        return new TextBody("");
    }

    private void setTextStyleMode(boolean isActive) {
        // Opens or closes the font-size row; while it is open the color, bold, list, align and
        // highlight tools hide.
        contactIconTo.setSelected(isActive);
        textStyleBar.setVisibility(isActive ? View.VISIBLE : View.GONE);
        attachmentContainer.setVisibility(isActive ? View.GONE : View.VISIBLE);
        attachmentPanelLeft.setVisibility(isActive ? View.GONE : View.VISIBLE);
        attachmentLayout.setVisibility(isActive ? View.GONE : View.VISIBLE);
        alignFrame.setVisibility(isActive ? View.GONE : View.VISIBLE);
        highlightFrame.setVisibility(isActive ? View.GONE : View.VISIBLE);
    }
    private MultiAutoCompleteTextView toView;
    private MultiAutoCompleteTextView ccView;
    private MultiAutoCompleteTextView bccView;
    private View headerView;
    private EditText subjectView;
    private ImageView toolbarIcon;
    private ArrayList<Attachment> downloadAttachments;
    private CheckBox optionCheckBox;
    private TextView senderText;
    private TextView titleText;
    private TextView hintText;
    private LinearLayout extraLayout;
    private WebEditor bodyEditor;
    private String composeAction;
    private boolean socialEmail;
    private MultiAutoCompleteTextView fromView;
    private boolean initialized;

    /**
     * 返回解析的identity, 它包含保存草稿时记录的正文长度, signature,
     * quoted 文本模式等信息.
     */
    private Map<DraftParamKey, String> parseIdentity(String mIdentity) {
        Map<DraftParamKey, String> params = new HashMap<DraftParamKey, String>();
        if (K9.DEBUG)
            Log.d("k9", "Decoding identity: " + mIdentity);

        if (mIdentity == null || mIdentity.length() < 1)
        {
            // mIdentity为空, 直接返回空的map
        }

        // 新格式以'!'开头, 后面是URL编码的查询串; 否则按旧的以':'分隔的格式解析.
        else if ((mIdentity.charAt(0) == "!".charAt(0)) && (mIdentity.length() > 2))
        {
            // e.g. "!l=120&o=40&f=HTML" yields LENGTH 120, OFFSET 40 and MESSAGE_FORMAT HTML;
            // unknown keys are ignored, and a two-character string such as "!l" goes to the legacy
            // parser.
            Uri mUri = new Uri.Builder().encodedQuery(mIdentity.substring(1)).build();

            // 取出所有已知的键
            for (DraftParamKey key : DraftParamKey.values()) {
                String param = mUri.getQueryParameter(key.getCode());
                if (param != null) params.put(key, param);
            }

            if (K9.DEBUG) Log.d("k9", "Decoded identity: ");


            // Non-numeric LENGTH or OFFSET values are only logged; they stay in the map.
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

            if (K9.DEBUG)
                Log.d("k9", "Got a saved legacy identity: " + mIdentity);

            StringTokenizer st = new StringTokenizer(mIdentity, ":", false);

            if (st.hasMoreTokens())
            {
                String len = com.fsck.k9.helper.DraftIdentityHelper.decodeField(st.nextToken());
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
                params.put(DraftParamKey.SIGNATURE, com.fsck.k9.helper.DraftIdentityHelper.decodeField(st.nextToken()));
            if (st.hasMoreTokens())
                params.put(DraftParamKey.NAME, com.fsck.k9.helper.DraftIdentityHelper.decodeField(st.nextToken()));
            if (st.hasMoreTokens())
                params.put(DraftParamKey.EMAIL, com.fsck.k9.helper.DraftIdentityHelper.decodeField(st.nextToken()));
            if (st.hasMoreTokens())
                params.put(DraftParamKey.QUOTED_TEXT_MODE, com.fsck.k9.helper.DraftIdentityHelper.decodeField(st.nextToken()));
        }
        return params;
    }

    public void setExpanded(boolean expanded) {
        // Opens or closes the color row, hiding the other tools while it is open; the color icon's
        // selected state records which.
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
        // Selects only the swatch bound to text_color_red; setFormatSelected, setHtmlSelected and
        // setTextSelected do the same for black, blue and green.
        alignNormalIcon.setSelected(!selected);
        addIcon.setSelected(!selected);
        alignRightIcon.setSelected(selected);
        alignJustifyIcon.setSelected(!selected);

    }

    public static void startShareFiles(Context context, Account account,
                                       ArrayList<HashMap<String, String>> filesToShare) {
        // Starts compose with cloud files given as maps; handleIntent passes them to
        // addServerAttachments.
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
        // Cuts the first hand-drawing block out of the text and registers its images in
        // contentIdMap; 24 and 27 are the lengths of the start and end markers, and the text
        // around the block is kept.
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
        // The block is parsed as XML with entity expansion off, so it must be well-formed, like
        // the <div><div name=…><img …/></div></div> shape buildMessageBody writes; a parse error
        // is logged and nothing is recorded. Each inner div maps its name to its first img's src.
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
                                               Account account, ArrayList<?> emails) {
        Intent i = new Intent(context, MessageCompose.class);
        // Starts compose with ContactChoice entries; handleIntent adds each of their addresses to
        // To.
        i.putExtra("action_extra_str", "com.cyrovio.mailapp.intent.action.MAILCONTACT_COMPOSE");
        i.putExtra("account", account.getUuid());
        i.putExtra("emails", emails);
        context.startActivity(i);
    }

    private void removeAttachmentByUri(Uri uri) {
        boolean isRemove = false;
        // Removes the first entry with that Uri; breaking right after the removal stops the
        // for-each loop over the changed list.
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
            attachNameLabel2.setText("");
        } else {
            attachmentAdapter.notifyDataSetChanged();
            // The count shown is getCount() - 1 because of the adapter's trailing cell, e.g. 3
            // attachments give 4 cells and the label "3".
            if (attachmentAdapter.getCount() == 0) {
                attachIcon2.setBackgroundResource(DrawableRes.ic_attach_none);
                attachNameLabel2.setText("");
            } else {
                attachIcon2.setBackgroundResource(DrawableRes.ic_attach_count);
                attachNameLabel2.setText("" + (attachmentAdapter.getCount() - 1));
            }
        }

        // The bottom scroll is posted 50 ms later, after the grid has laid out its new rows.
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

            if (K9.DEBUG)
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
                // 80 is the length of the inserted head element, so the content starts right after
                // it.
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
            if (K9.DEBUG)
                Log.d("k9",
                        "Close: hasHtmlEndTag:" + hasHtmlEndTag + " hasBodyEndTag:"
                                + hasBodyEndTag);
            // e.g. "<p>x</p>" wrapped in the last case ends in "</html>" with no "</body>", so the
            // content runs from 149 to 157, where that closing tag starts.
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
        // HTML quotes become a document shown in quoteWebView, loaded directly when it already
        // holds an e-seal div and through htmlBridge otherwise; TEXT quotes go into bodyEdit.
        // isDraft true opens the panel, false leaves it collapsed.
        String body = extractBodyText(message, messageFormat, false);
        if (messageFormat == Account.MessageFormat.HTML) {
            attachmentLoader = buildQuoteHeader(message, body, account.getQuoteStyle());
            if (attachmentLoader.getContent().contains("<div id=\"underSignet\">"))
                quoteWebView.loadDataWithBaseURL("http://", attachmentLoader.getContent(), "text/html", "utf-8", null);
            else {
                if (null == htmlBridge) {
                    htmlBridge = new WebEditor(quoteWebView);
                }
                htmlBridge.loadHtml(attachmentLoader.getContent());
            }
        } else if (messageFormat == Account.MessageFormat.TEXT) {
            bodyEdit.setText(buildQuotedText(message, body, account.getQuoteStyle()));
        }

        if (isDraft) {
            setPanelState(VisibilityState.SHOW);
        } else {
            setPanelState(VisibilityState.HIDE);
        }

    }

    private void addAttachmentView(String file){
        // The file name with dots replaced, e.g. handdraw_1.jpg to handdraw_1_jpg, becomes the
        // Content-ID and div name; the delete icon's tag holds the row and the row's tag holds the
        // info, so one click removes both and re-enables the add button.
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
        // The add button is disabled when the strip reaches 10 drawings.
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
        if (contentChanged) {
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
        // Besides the count, an @189.cn sender whose account CommonUtils.isAccountReady accepts
        // sends through SendMailTask with the channel as send mode, and the result is then shared
        // over that channel.
        if (account != null && account.getEmail().contains("@189.cn") && CommonUtils.isAccountReady(account)) {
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
        DialogUtils.showConfirmDialog(this, "", getResources().getString(StringRes.address_list_message, builder),
                getResources().getString(StringRes.confirm), "", new DialogUtils.ConfirmCallback() {
            @Override
            public void yesClicked(TextView view, Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void cancelClicked(TextView view) {}
        });
    }

    public static void actionCompose(Context context, Account account) {
        // A null account starts compose for the default account.
        Account composeAccount = account == null ? Preferences.getPreferences(context).getDefaultAccount() : account;
        Intent i = new Intent(context, MessageCompose.class);
        i.putExtra("account", composeAccount.getUuid());
        context.startActivity(i);
    }

    private String extractDownloadAttachments(String html) {
        StringBuilder result = new StringBuilder();
        // Removes the first download-link block (23 and 26 are the marker lengths), turns its
        // links into attachments and hands the rest to processRemainingHtml for further blocks;
        // everything found joins the grid.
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
        // A sender without @189 in the address reads the contacts of
        // AccountUtils.getContactAccount, or uses choose type 3 when there is none; others use
        // type 2 with their own account.
        boolean is189Account = account.getEmail().contains("@189");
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
        intent.putExtra("directly_into", AbsMailContactActivity.ContactMode.MAIL_COMPOSE.toString());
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
        // The non-short-circuit | fills both CC and BCC before deciding whether to reveal the
        // rows.
        if (addRecipients(ccView, uri.getQueryParameters("cc")) | addRecipients(bccView, uri.getQueryParameters("bcc"))) {
            showRecipientFields();
        }
        List<String> subject = uri.getQueryParameters("subject");
        if (subject.size() > 0) {
            subjectView.setText(subject.get(0));
        }
        List<String> body = uri.getQueryParameters("body");
        if (body.size() > 0) {
            bodyEditor.loadHtml(TextUtils.htmlEncode(body.get(0)).replace("\n", "<br>"));
        }
    }

    public static void actionReply(Context context, Account account, Message message, boolean replyAll,
                                   String messageBody, Uri uri) {
        // Reply intents carry the source reference, the pre-rendered messageBody and the reply or
        // reply-all action; handleIntent attaches an optional data Uri.
        Intent i = new Intent(context, MessageCompose.class);
        i.putExtra("messageBody", messageBody);
        i.putExtra("message_reference", (Parcelable) message.makeMessageReference());
        i.putExtra("action_extra_str",
                replyAll ? "com.cyrovio.mailapp.intent.action.REPLY_ALL" : "com.cyrovio.mailapp.intent.action.REPLY");
        if (uri != null) {
            i.setData(uri);
        }
        context.startActivity(i);
    }

    public static void actionForward(Context context, Account account, Message message, String messageBody,
                                     boolean socialEmail, Uri uri) {
        // socialEmail true opens the forward in fast-mail mode, which also focuses the body and
        // loads messageBody.
        Intent i = new Intent(context, MessageCompose.class);
        i.putExtra("messageBody", messageBody);
        i.putExtra("message_reference", (Parcelable) message.makeMessageReference());
        i.putExtra("social_email", socialEmail);
        i.putExtra("action_extra_str", "com.cyrovio.mailapp.intent.action.FORWARD");
        i.setData(uri);
        context.startActivity(i);
    }

    private void handleIncomingUri(Uri uri) {
        addAttachment(uri, null);
    }

    private LinearLayout ccLayout;
    private FrameLayout editorContainer;
    private FrameLayout menuContainer;
    private FrameLayout bottomContainer;

    private boolean gotAttachments = false;

    public String initTimeFormat()
    {
        // Hidden list: the events are removed and no invitations are rendered.
        String inviteText="";

        if(attachmentList2.getVisibility()==View.GONE){
            if(attachmentAdapter2!=null){
                attachmentAdapter2.notifyEventsRemoved();
            }
            return inviteText;
        }
        try {
        if (attachmentAdapter2 != null && attachmentAdapter2.getItemCount() > 0) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
            AssetManager assetManager1 = this.getAssets();
            List<String> inviteHtmlLines = IOUtils.readLines(assetManager1.open("calendar.html"));
            StringBuffer parserBuffer = new StringBuffer();
            for (final String line : inviteHtmlLines) {
                parserBuffer.append(line);
                parserBuffer.append("\n");
            }
            String inviteHtml = parserBuffer.toString();
            Iterator<CalendarItem> params = attachmentAdapter2.events.iterator();
            String allInvites = "";
            while (params.hasNext()) {
                CalendarItem params1 = params.next();
                String uid =params1.getExtra();
                String title = params1.getDescription();
                String note = params1.getEtag();
                Long startTime = params1.getStartTime();
                Long end = params1.getEndTime();
                String date = format.format(startTime) + " - " + format.format(end);
                // Each event fills the calendar.html asset's $uid$, $title$, $date$ and $note$
                // placeholders, the date being a "yyyy年MM月dd日 HH:mm - …" range; any exception,
                // such as a missing asset, leaves the result empty.
                String inviteTempHtml = inviteHtml.replace("$uid$", uid).replace("$title$", title).replace("$date$", date).replace("$note$", note);
                Log.d("inviteText_test", "inviteHtml : " + inviteTempHtml);
                allInvites = allInvites + inviteTempHtml;
            }
            inviteText = allInvites;

        }
    } catch (Exception e) {
    }

        return inviteText;
    }

    protected void removeAttachment(String id) {
    	// Drops the server reference whose id matches; grid cells pass their sourceUri, the same
    	// number collectAttachments gave the reference, and the break ends the loop right after
    	// the removal.
    	synchronized(serverAttachments){
    		for(ServerSideAttachmentRef attachment:serverAttachments){
    			if(attachment.id.equals(id)){
    				if(serverAttachments.remove(attachment))
    					break;
    			}
    		}
    	}
	}

    private void showConfirmDialog(final Message message){
        // Confirming sets discardPending, asks the controller to delete the draft with
        // messagingListener for callbacks and shows a progress dialog, which ComposeListener's
        // loadMessageForViewFinished and loadMessageForViewFailed dismiss.
        DialogUtils.showCharSequenceConfirmDialog(MessageCompose.this, context.getResources().getString(StringRes.draft_delete_title),
                (CharSequence) context.getResources().getString(StringRes.draft_delete_message), context.getResources().getString(StringRes.draft_delete_confirm), context.getResources().getString(StringRes.draft_delete_cancel),
                new DialogUtils.ConfirmCallback() {
                    @Override
                    public void yesClicked(TextView textView, Dialog dialog) {
                        discardPending = true;
                        MessageController.getInstance(getApplication()).deleteDraft(account,message.getFolder().getName() , message.getUid(), messagingListener);
                        runIfActive(new Runnable() {

                            @Override
                            public void run() {
                                showProgressDialog(context.getResources().getString(StringRes.draft_deleting));
                            }
                        });
                        dialog.dismiss();
                    }

                    @Override
                    public void cancelClicked(TextView textView) {

                    }
                });
    }

    public static void startEditDraft(Context context, Account account,
                                      MessageReference messageReference) {

        Intent intent = new Intent(context, MessageCompose.class);
        intent.putExtra("message_reference", (Parcelable) messageReference);
        intent.putExtra("action_extra_str", "com.cyrovio.mailapp.intent.action.EDIT_DRAFT");
        // IS_IN_DRAFT is added when the message lives in the account's Drafts folder.
        if(messageReference.folderName.toString().equals(account.getDraftsFolderName()))
            intent.putExtra("IS_IN_DRAFT", true);
        context.startActivity(intent);
    }

    /**
     * 组装转发收信的内容
     */
    private String buildQuotedText(Message message, String bodyText, QuoteStyle quoteStyle)
            throws MessagingException {
        //quoteStyle前缀
        if (bodyText == null) {
            bodyText = "";
        }
        String text="";
        if (quoteStyle == QuoteStyle.PREFIX) {
            StringBuilder quotedText = new StringBuilder(bodyText.length() + 512);
            quotedText.append(String.format(getString(com.cyrovio.mailapp.StringRes.reply_quote_prefix),
                                            Address.toString(message.getFrom())));
            String quoteString = account.getQuotePrefix();
            // Lines wrap at 72 minus the prefix length, e.g. prefix "> " wraps at 70, and every
            // line gets the prefix; backslashes and $ in it are escaped for replaceAll.
            int wrapLength = 72 - quoteString.length();
            String quoteReplacement = quoteString.replaceAll("(\\\\|\\$)", "\\\\$1");
            quotedText.append(com.fsck.k9.helper.Utility.wrap(bodyText, wrapLength).replaceAll("(?m)^", quoteReplacement));
            // Carriage returns are removed from the result.
            text=quotedText.toString().replaceAll("\\\r", "");
        } else if (quoteStyle == QuoteStyle.HEADER) {
        	//quoteStyle头
        	StringBuilder quotedText = new StringBuilder(bodyText.length() + 512);
			// HEADER style writes an original-message header with From, Sent, To, CC and Subject
			// lines for the values present, then a blank line and the body.
			quotedText.append("\n");
			quotedText.append(getString(StringRes.quote_header_original));
			quotedText.append("\n");
			if (message.getFrom() != null && Address.toString(message.getFrom()).length() != 0) {
				quotedText.append(getString(com.cyrovio.mailapp.StringRes.quote_header_from));
				quotedText.append(" ");
				quotedText.append(Address.toString(message.getFrom()));
				quotedText.append("\n");
			}
			if (message.getSentDate() != null) {
				quotedText.append(getString(com.cyrovio.mailapp.StringRes.quote_header_sent));
				quotedText.append(" ");
				quotedText.append(message.getSentDate());
				quotedText.append("\n");
			}
			if (message.getRecipients(RecipientType.TO) != null
					&& message.getRecipients(RecipientType.TO).length != 0) {
				quotedText.append(getString(com.cyrovio.mailapp.StringRes.quote_header_to));
				quotedText.append(" ");
				quotedText.append(Address.toString(message.getRecipients(RecipientType.TO)));
				quotedText.append("\n");
			}
			if (message.getRecipients(RecipientType.CC) != null
					&& message.getRecipients(RecipientType.CC).length != 0) {
				quotedText.append(getString(com.cyrovio.mailapp.StringRes.quote_header_cc));
				quotedText.append(" ");
				quotedText.append(Address.toString(message.getRecipients(RecipientType.CC)));
				quotedText.append("\n");
			}
			if (message.getSubject() != null) {
				quotedText.append(getString(com.cyrovio.mailapp.StringRes.quote_header_subject));
				quotedText.append(" ");
				quotedText.append(message.getSubject());
				quotedText.append("\n");
			}
			quotedText.append("\n");
			quotedText.append(bodyText);
        	text=quotedText.toString();
        }else{
        	// Any other quote style returns the body unchanged.
        	text=bodyText;
        }
        return text;
    }

    public static void startShareLocalFiles(Context context, Account account,
            ArrayList<Uri> files) {
        // Starts compose with local file Uris; handleIntent attaches each of them.
        Intent intent = new Intent(context, MessageCompose.class);
        intent.putExtra("action_extra_str", "com.cyrovio.mailapp.intent.action.SHARE_LOCAL_FILES");
        intent.putExtra("account", account.getUuid());
        intent.putExtra("share_files", files);
        context.startActivity(intent);
    }

    public static void startFileViewCompose(Context context, Account account,
            Uri uri) {
        // Starts compose with the file behind uri attached.
        Intent intent = new Intent(context, MessageCompose.class);
        intent.putExtra("action_extra_str", "com.cyrovio.mailapp.intent.action.FILE_VIEW_COMPOSE");
        intent.setData(uri);
        intent.putExtra("account", account.getUuid());
        context.startActivity(intent);
    }

    public static void startShareMessage(Context context, Account account,
            String message) {
        // Starts compose with messageBody loaded into the editor.
        Intent intent = new Intent(context, MessageCompose.class);
        intent.putExtra("messageBody", message);
        intent.putExtra("account", account.getUuid());
        intent.putExtra("action_extra_str", "com.cyrovio.mailapp.intent.action.SHARE_MESSAGE");
        context.startActivity(intent);
    }

    private String replaceDots(String in){
    	return in.replace('.', '_');
    }

    public void setFormatSelected(boolean isNormal) {
        alignNormalIcon.setSelected(isNormal);
        addIcon.setSelected(!isNormal);
        alignRightIcon.setSelected(!isNormal);
        alignJustifyIcon.setSelected(!isNormal);
    }

    public void setTabSelected(String tab) {
        // Highlights the tab matching "2", "3" or "5" and resets the other two.
        bccLabel.setBackgroundResource(tab.equals("2") ? SelectorRes.tab_selected_bg : ColorRes.tab_unselected_bg);
        formatTab3.setBackgroundResource(tab.equals("3") ? SelectorRes.tab_selected_bg : ColorRes.tab_unselected_bg);
        formatTab5.setBackgroundResource(tab.equals("5") ? SelectorRes.tab_selected_bg : ColorRes.tab_unselected_bg);
    }

    private void showPermissionDialog(final int type, final int requestCode) {
        // Explains a permission before asking: type 1 photos, then the attachment picker; type 2
        // the camera, then takePhoto; type 3 contacts, then the chooser for requestCode.
        // Confirming stores the type's flag, so each explanation appears once.
        String title = context.getResources().getString(StringRes.permission_dialog_title);
        String content = context.getResources().getString(StringRes.permission_photo_message);
        if (type == 2) {
            content = context.getResources().getString(StringRes.permission_camera_message);
        } else if(type == 3){
            content = context.getResources().getString(StringRes.permission_contacts_message);
        }
        String confirm = context.getResources().getString(StringRes.permission_dialog_confirm);
        DialogUtils.showCustomConfirmDialog(context, title, content, confirm, "", new DialogUtils.ConfirmCallback() {
            @Override
            public void yesClicked(TextView textView, Dialog dialog) {
                dialog.dismiss();
                if (type == 1) {
                    CommonUtils.markPrefFlag(context, "photo_permission_confirm");
                    attachButton.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showAttachmentPicker();
                        }
                    }, 50);

                } else if (type == 2){
                    CommonUtils.markPrefFlag(context, "take_permission_confirm");
                    takePhoto();
                } else if (type == 3) {
                    CommonUtils.markPrefFlag(context, "contact_permission_confirm");
                    pickMailAddressWithPermission(requestCode);
                }
            }

            @Override
            public void cancelClicked(TextView textView) {

            }
        }, true);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void handleIntent(Intent intent) {
        Uri uri = null;
        String action = intent.getAction();
        String actionExtra = intent.getStringExtra("action_extra_str");
        Log.d("action_test", "action : " + action);
        // VIEW and SENDTO intents may carry a mailto Uri plus the standard text, subject and
        // address extras; addresses become comma-separated text, and the CC/BCC rows open when
        // either list had entries.
        if(Intent.ACTION_VIEW.equals(action) || Intent.ACTION_SENDTO.equals(action)){
        	if (intent.getData() != null){
        		uri = intent.getData();
                Log.d("action_test", "uri : " + uri);
        		if ("mailto".equals(uri.getScheme())){
        			handleMailtoUri(uri);
        		}
        	}
        	if(intent != null){
        		CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        		if(text != null){
        			editorBridge.loadHtml(text.toString());
        		}
        		String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        		if(subject != null){
        			subjectInput.setText(subject);
        		}
        		String [] to = intent.getStringArrayExtra(Intent.EXTRA_EMAIL);
        		String [] cc = intent.getStringArrayExtra(Intent.EXTRA_CC);
        		String [] bcc = intent.getStringArrayExtra(Intent.EXTRA_BCC);
        		boolean needShowCcBcc = false;
        		if(to != null){
        			fillAddresses(toInput, Arrays.asList(to));
        		}
        		if(cc != null){
        			needShowCcBcc |= fillAddresses(ccInput, Arrays.asList(cc));
        		}
        		if (bcc != null){
        			needShowCcBcc |= fillAddresses(bccInput, Arrays.asList(bcc));
        		}
        		if(needShowCcBcc){
        			showRecipientFields();
        		}
        	}
        }else if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {

            // SEND and SEND_MULTIPLE load EXTRA_TEXT into the editor and attach EXTRA_STREAM, one
            // Uri or a list.
            CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
            if (text != null) {
                // Intent.EXTRA_TEXT may be a String or another CharSequence
                editorBridge.loadHtml(text.toString());
            }
            
            String type = intent.getType();
            if (Intent.ACTION_SEND.equals(action)) {
                try {
                    uri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    if(uri != null){
                    	// A persistable grant is taken with whichever read and write flags the
                    	// intent granted, so the Uri stays readable beyond this intent.
                    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
	                    	try{
	                    		int fileReadFlags = intent.getFlags()
	                    				& (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
	                    		context.getContentResolver().takePersistableUriPermission(uri, fileReadFlags);
	                    	}catch(Exception e){
	                    		//不考虑异常, 如果是file协议会抛异常
	                    	}
	                    }
                    	addAttachment(uri, type);
                    }
                } catch (Exception e) {
                }
            } else {
                ArrayList<Uri> list = intent
                        .getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (list != null) {
                    for (Uri u : list) {
                        if (u != null) {
                            addAttachment(u, type);
                        }
                    }
                }
            }
            String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
            if (subject != null) {
                subjectInput.setText(subject);
            }
            boolean needShowCcBcc = false;
            String[] addresses = intent
                    .getStringArrayExtra(Intent.EXTRA_EMAIL);
            String[] cc = intent.getStringArrayExtra(Intent.EXTRA_CC);
            String[] bcc = intent.getStringArrayExtra(Intent.EXTRA_BCC);
            if (addresses != null) {
                fillAddresses(toInput, Arrays.asList(addresses));
            }
            if (cc != null) {
                needShowCcBcc |= fillAddresses(ccInput, Arrays.asList(cc));
            }
            if (bcc != null) {
                needShowCcBcc |= fillAddresses(bccInput, Arrays.asList(bcc));
            }
            if (needShowCcBcc) {
                showRecipientFields();
            }
        } else if ("com.cyrovio.mailapp.intent.action.SHARE_FILES".equals(actionExtra)) {
            @SuppressWarnings("unchecked")
            ArrayList<HashMap<String, String>> sharedFiles =
                    (ArrayList<HashMap<String, String>>) intent.getSerializableExtra("share_files");
            if (sharedFiles != null) {
                addServerAttachments(sharedFiles);
                refreshAttachmentList(false);
            }
        } else if("com.cyrovio.mailapp.intent.action.SHARE_LOCAL_FILES".equals(actionExtra)) {
            try {
                @SuppressWarnings("unchecked")
                ArrayList<Uri> files = (ArrayList<Uri>) intent.getSerializableExtra("share_files");
                if (files != null) {
                    for (Uri uriFile : files) {
                        if (uriFile != null) {
                            handleIncomingUri(uriFile);
                        }
                    }
                }
            }catch (Exception e){
            }
        } else if ("com.cyrovio.mailapp.ecloud.compose".equals(action)) {
            try {
                // The cloud compose action builds one map from the URL-decoded access url to the
                // file name plus FILE_SIZE_ON_ECLOUD; a decoding failure or missing extra adds
                // nothing.
                ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
                HashMap<String, String> accessUrlFileNameMap= new HashMap<String, String>();
                String accessUrl = intent.getStringExtra("ecloud_file_url");
                String fileName = intent.getStringExtra("ecloud_file_name");
                String fileSize = intent.getStringExtra("ecloud_file_size");
                accessUrlFileNameMap.put(URLDecoder.decode(accessUrl, "utf-8"), URLDecoder.decode(fileName, "utf-8"));
                accessUrlFileNameMap.put("FILE_SIZE_ON_ECLOUD", fileSize);
                list.add(accessUrlFileNameMap);
                addServerAttachments(list);
                refreshAttachmentList(false);
            } catch (Exception e) {
            }
        } else if ("com.cyrovio.mailapp.intent.action.MAILCONTACT_COMPOSE".equals(actionExtra)) {
            @SuppressWarnings("unchecked")
            ArrayList<ContactChoice> emails = (ArrayList<ContactChoice>) intent.getSerializableExtra("emails");
            if(emails != null) {
                // Every address of each contact goes to To, the name blanked when it equals the
                // address.
                for (ContactChoice contact : emails) {
                    if (contact.emails.size() > 0) {
                        for (String email : contact.emails) {
                            String name = contact.name;
                            if (email.equals(name)) {
                                name = "";
                            }
                            addRecipient(toInput, new Address(email, name));
                        }
                    }
                }
            }
        } else if("com.cyrovio.mailapp.intent.action.SHARE_MESSAGE".equals(actionExtra)) {
        	String text = intent.getStringExtra("messageBody");
        	editorBridge.loadHtml(text);
        } else if ("com.cyrovio.mailapp.intent.action.FILE_VIEW_COMPOSE".equals(actionExtra)
                || "com.cyrovio.mailapp.intent.action.REPLY".equals(actionExtra)
                || "com.cyrovio.mailapp.intent.action.REPLY_ALL".equals(actionExtra)
                || "com.cyrovio.mailapp.intent.action.FORWARD".equals(actionExtra)) {
            // File-view, reply, reply-all and forward launches attach the data Uri when one was
            // given.
            Uri uriData = intent.getData();
            if(uriData != null) {
                handleIncomingUri(uriData);
            }
        }
    }

    private String buildSignature(SignatureAndPersonalInfo info){

    	if(info == null){
    		return "";
    	}

		// Builds the personal-info signature and fills the preview rows together: name, job,
		// company, address and phone each add a styled paragraph and show their row, empty ones
		// hide it; a non-empty "other" adds a dashed divider before its paragraph, and address and
		// phone get their localized labels.
		String name = info.name;
		String job = info.job;
		String company = info.company;
		String cell = info.phone;
		String address = info.address;
		String other = info.other;

    	String signature = "";
		if(!TextUtils.isEmpty(name)){
			signature += "\n" + wrapParagraph(name, 1);
			fromLabel.setVisibility(View.VISIBLE);
			fromLabel.setText(name);
		} else {
			fromLabel.setVisibility(View.GONE);
			fromLabel.setText("");
		}
		if(!TextUtils.isEmpty(job)){
			signature += "\n" + wrapParagraph(job, 1);
			replyToLabel.setVisibility(View.VISIBLE);
			replyToLabel.setText(job);

		} else {
			replyToLabel.setVisibility(View.GONE);
			replyToLabel.setText("");
		}
		if(!TextUtils.isEmpty(company)){
			signature += "\n" + wrapParagraph(company, 2);
			attachLabel.setVisibility(View.VISIBLE);
			attachLabel.setText(company);
		} else {
			attachLabel.setVisibility(View.GONE);
			attachLabel.setText("");
		}
		if(!TextUtils.isEmpty(address)){
			String addressLabel = K9.app.getResources().getString(StringRes.signature_address_label);
			signature += "\n" + wrapParagraph(addressLabel+" "+address, 1);
			addCcLabel.setVisibility(View.VISIBLE);
			addCcLabel.setText(addressLabel + " " + address);
		}else {
			addCcLabel.setVisibility(View.GONE);
			addCcLabel.setText("");
		}
		if(!TextUtils.isEmpty(cell)){
			String phone = K9.app.getResources().getString(StringRes.signature_phone_label);
			signature += "\n" + wrapParagraph(phone+" "+cell, 1);
			addBccLabel.setVisibility(View.VISIBLE);
			addBccLabel.setText(phone + " " + cell);
		}else {
			addBccLabel.setVisibility(View.GONE);
			addBccLabel.setText("");
		}
		if (!TextUtils.isEmpty(other)) {
			signature += "\n" + getDividerHtml();
			signature += "\n" + wrapParagraph(other, 3);
			attachmentArea2.setVisibility(View.VISIBLE);
			attachHintLabel.setVisibility(View.VISIBLE);
			attachHintLabel.setText(other);
		} else {
			attachmentArea2.setVisibility(View.GONE);
			attachHintLabel.setVisibility(View.GONE);
			attachHintLabel.setText("");
		}

		return signature;
	}

    private String stripDrawerImage(String html){

    	if (html.equals("<!-- HANDDRAWERIMAGE -->")){
    		html.replaceFirst("<!-- HANDDRAWERIMAGE -->", "");
    		html.replaceFirst("<!-- HANDDRAWERIMAGEEND -->", "");
    	}

    	return html;
    }

    private void updateFocusHint(View view){
		// Subject and body hide the strip, as does a recipient input that already has bubbles; an
		// empty input becomes the suggestion target and refreshes the strip.
		if(view == subjectInput || view == bodyWebView){
    		bubbleHintView.setVisibility(View.GONE);
    	}else if (view == toInput) {
    		if(toBubbles.hasRecipients()){
    			bubbleHintView.setVisibility(View.GONE);
    		}else{
    			focusedInput = toInput;
    			updateRecipientHint();
    		}
    	}else if(view == ccInput){
    		if(ccBubbles.hasRecipients()){
    			bubbleHintView.setVisibility(View.GONE);
    		}else{
    			focusedInput = ccInput;
    			updateRecipientHint();
    		}
    	}else if(view == bccInput){
    		if(bccBubbles.hasRecipients()){
    			bubbleHintView.setVisibility(View.GONE);
    		}else{
    			focusedInput = bccInput;
    			updateRecipientHint();
    		}
    	}
    }

    private boolean fillAddresses(TextView view, List<String> addresses) {
        // Writes the addresses as text, e.g. a@x and b@y become "a@x, b@y, "; a non-null list
        // replaces the field's text even when empty, and true means the list had entries.
        boolean filledAny = false;
        if (addresses != null) {
            StringBuffer sb = new StringBuffer();
            for (String address : addresses) {
                sb.append(address).append(", ");
                filledAny = true;
            }
            view.setText(sb);
        }
        return filledAny;
    }

    private void showKeyboard(View view){
    	try {
    		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    		imm.showSoftInput(view, 0);
    	} catch(Exception e){}
    }

    private void appendAll(MultiAutoCompleteTextView toInput, Address[] ls){
    	if(ls == null){
    		return ;
    	}

        Log.e("MessageCompose", "-->addAddresses");
        // Each address goes through addRecipient, which skips duplicates.
        for(Address address: ls){
            addRecipient(toInput, address);
        }
    }

    private boolean isCloudAccount;

    private MultiAutoCompleteTextView mToView;

    private TextView mFromView;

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

    private LinearLayout mAttachmentPanel;

    private ImageView mAttachmentIcon;

    private RecyclerView mAttachmentList;

    private Message mSourceMessage;

    private String mReferences;

    private String mInReplyTo;

    private Account.MessageFormat mMessageFormat;

    private AddressListAdapter mAllAddressAdapter;

    private MultiAutoCompleteTextView mLastFocusedEditText;

    private VisibilityState mQuotedTextView = VisibilityState.NONE;

    private PgpData mPgpData = null;

    private List<String> mAttachmentUris;

    private ArrayList<AttachmentInfo> mImageAttachments;

    private HashMap<String, String> mContentIdMap;

    private int counter;

    class AttachmentInfo {
        /**
         * For drawings, address is the file path and value the Content-ID; when parsed from a
         * draft, the img src and the div name.
         */
        String address;

        String value;
    }

    private void addRecipient(MultiAutoCompleteTextView v, Address address) {
        if (address != null && !TextUtils.isEmpty(address.getAddress())) {
            if (v.getText().toString().trim().length() > 0
                    && !v.getText().toString().trim().endsWith(",")) {
                v.append(", ");
            }
            // 去重
            String[] fetchNumbers = v.getText().toString().split(",");
            v.setError(null);
            boolean canInput = true;
            if (fetchNumbers != null && fetchNumbers.length > 0) {
                for (String number : fetchNumbers) {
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
            CommonUtils.showLongToast(context, context.getResources().getString(StringRes.invalid_address_tip));
        }
    }

    public String joinEncoded(String value, String plainText) {
        // Appends the inline-image div for a drawing's Content-ID.
        return value + buildInlineImageHtml(plainText);
    }

    private MimeMessage buildMimeMessage(boolean saveRemotely, ArrayList<ServerSideAttachmentRef> ssar)
            throws MessagingException {
        MimeMessage message = new MimeMessage();

        // Headers from AttachmentHeaderUtils are set up first; date, sender, recipients, subject
        // and User-Agent follow.
        AttachmentHeaderUtils.initHeaders(message);

        message.addSentDate(new Date());
        message.setFrom(new Address(identity.getEmail(), identity.getName()));

        message.setRecipients(Message.RecipientType.TO, toBubbles.getAddresses());
        message.setRecipients(Message.RecipientType.CC, ccBubbles.getAddresses());
        message.setRecipients(Message.RecipientType.BCC, bccBubbles.getAddresses());
        message.setSubject(subjectInput.getText().toString());
        message.setHeader("User-Agent", getString(StringRes.user_agent));
        // The seal id is set only when sending, never for draft saves: saveRemotely is true for
        // the save-draft callers.
        if (isDirty && !saveRemotely) {
            String signetId = SignetManager.getSignetId(account.getEmail());
            message.setSignetId(signetId);
        }
        final String replyTo = identity.getReplyTo();
        if (replyTo != null) {
            message.setReplyTo(new Address[] {
                new Address(replyTo)
            });
        }

        if (inReplyTo != null) {
            message.setInReplyTo(inReplyTo);
        }
        if (references != null) {
            message.setReferences(references);
        }

        TextBody body;
        // Encrypted PGP text replaces the composed body. pgpData starts as null, so it must be
        // assigned before a message is built.
        if (pgpData.getEncryptedData() != null) {
            String text = pgpData.getEncryptedData();
            body = new TextBody(text);
        } else {
            body = buildMessageBody(saveRemotely);
        }

        // HTML format builds multipart/alternative from the HTML body and its plain-text
        // conversion; attachments or drawings wrap it in multipart/mixed. TEXT format uses the
        // plain body, wrapped the same way when needed.
        final boolean hasAttachments = (attachmentAdapter.attachments.size() > 0 ? true : false);
        if (messageFormat == Account.MessageFormat.HTML) {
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

            if (!hasAttachments && imageAttachments.size() <= 0) {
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
            if (!hasAttachments && imageAttachments.size() <= 0) {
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

        // For @189.cn senders a server-side attachment header is always added; it carries the
        // references with the original subject, date and Message-ID only when one reference is of
        // type internal, as forwards create.
        if (is189Account) {
            ServerSideAttachmentsHeader ssah = new ServerSideAttachmentsHeader();
            boolean hasFwd = false;
            if (ssar != null && ssar.size() > 0) {
                synchronized (ssar) {
                    for (ServerSideAttachmentRef ssa : ssar) {
                        if (ssa.type.equals("internal")) {
                            hasFwd = true;
                            break;
                        }
                    }
                }
            }
            if (hasFwd) {
                ssah.orgSubject = this.message == null ? null : this.message.getSubject();
                ssah.orgInternalDate = this.message == null ? 0L : this.message
                        .getInternalDate().getTime();
                ssah.orgMailMessageID = this.message == null ? null : this.message
                        .getMessageId();

                ssah.attachmentRefs = ssar;
            }
            AttachmentHeaderUtils.attachHeader(message, ssah);
        }

        return message;
    }

    private void addAttachmentParts(MimeMultipart mp) throws MessagingException {
        // Add attachments as parts into the MimeMultipart
        for (Attachment attachment : attachmentAdapter.attachments) {
            // Cloud entries, entries without a Uri and entries not marked sendWithMessage are left
            // out; the rest become base64 attachment parts.
            if (attachment == null || attachment.fromCloud || attachment.uri == null
                    || !attachment.sendWithMessage) {
                continue;
            }
            MimeBodyPart bp = buildAttachmentPart(attachment, attachment.contentId, false);
            mp.addBodyPart(bp);
        }

        // Inline images come from imageAttachments: address holds a file path and value holds the
        // Content-ID. Entries without a Content-ID are skipped. A missing file ends the whole
        // method, so images after it are not added.
        if (imageAttachments.size() > 0) {
            for (AttachmentInfo ai : imageAttachments) {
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
        // Streams the file from its Uri; the name is encoded by EncoderUtil when needed in
        // Content-Type and written as is in Content-Disposition, e.g. report.pdf of 2048 bytes
        // gives filename="report.pdf"; size=2048.
        LocalStore.LocalAttachmentBody body = new LocalStore.LocalAttachmentBody(attachment.uri, getApplication());
        MimeBodyPart bp = new MimeBodyPart(body);

        bp.addHeader(
                "Content-Type",
                String.format("%s;\n name=\"%s\"",
                        attachment.contentType,
                        EncoderUtil.encodeIfNecessary(attachment.name,
                                EncoderUtil.Usage.WORD_ENTITY, 7)));
        bp.addHeader("Content-Transfer-Encoding", "base64");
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
        // Depth-first search through multiparts for the local attachment part with that id; null
        // when none matches.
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
        // Estimates: large is 40% of the total, medium 44.4% of large, small 56.25% of medium,
        // e.g. 10 MB gives 4 MB, about 1.78 MB and about 1 MB.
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
                        // A choice sets the level and Cancel returns without sending; needSave
                        // continues to the draft save, otherwise to the fast-mail or normal send
                        // through the empty-subject check.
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
        // The second argument arrives in addAttachmentWithDetails as the MIME type.
        addAttachmentWithDetails(uri, name, null, null);
    }

    private void addAttachmentWithDetails(android.net.Uri uri, String mimeType, String name,
            String cid) {
        ContentResolver contentResolver = this.getContentResolver();
        String displayName = null;
        long size = -1;

        Cursor metadataCursor = null;
        try {
            // Display name and size come from the provider's OpenableColumns when it answers; a
            // failing query is logged and treated as no metadata.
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
                    size = metadataCursor.getInt(1);
                }
            } finally {
                metadataCursor.close();
            }
        }

        // Fallbacks: the last path segment for the name, the resolver's type when the type is
        // missing or a wildcard, then the type from the extension.
        if (displayName == null) {
            displayName = uri.getLastPathSegment();
        }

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

        // An attachment whose Uri is already listed is ignored, so picking the same file twice
        // adds it once; a new one scrolls the page to the bottom.
        boolean isNew = true;
        for (Attachment a : attachmentAdapter.attachments) {
            if (a.uri != null && a.uri.equals(uri)) {
                isNew = false;
                break;
            }
        }
        if (isNew) {
            attachmentAdapter.attachments.add(attachment);
            refreshAttachmentList(true);
        }
    }

    private void addServerAttachments(ArrayList<HashMap<String, String>> serverAttachments) {
        // Each map describes one cloud file: a key equal to its own value is the file id,
        // FILE_SIZE_ON_ECLOUD holds the size, and any other key is the file key with the file name
        // as its value. fid, name and size keep the previous map's values when a later map lacks
        // them.
        if (serverAttachments != null && serverAttachments.size() > 0) {
            String fid = null, name = null;
            String size = null;
            String sFid = null;
            for (HashMap<String, String> ssar : serverAttachments) {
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
                // An entry whose file id is already in attachmentUris is skipped.
                for (String uri : attachmentUris) {
                    if (uri.equals(fid)) {
                        isNew = false;
                        break;
                    } else {
                        continue;
                    }
                }

                if (isNew) {
                    synchronized (attachmentUris) {
                        attachmentUris.add(fid);
                    }
                    Attachment attachment = new Attachment();
                    attachment.fromCloud = true;
                    attachment.cloudFileKey = sFid;
                    attachment.cloudFileId = fid;
                    attachment.setName(name);
                    attachment.size = Long.parseLong(size);
                    // Cloud entries are listed but not sent as MIME parts: the body's cloud-share
                    // block links each selected one by its download address (the file key). They
                    // are deduplicated by file id through attachmentUris.
                    attachment.sendWithMessage = false;
                    attachment.partId = sFid;
                    attachment.selected = true;
                    attachmentAdapter.attachments.add(attachment);
                }
            }
            // hasChanges is set even when every entry was a duplicate.
            hasChanges = true;
        }
    }

    public String findContactName(Uri uri) {
        String contactName = null;
        Cursor cursor = null;
        // Queries the phone rows of the contact named by the Uri's last segment, sorted by display
        // name, and returns the first number CommonUtils.isMobileNumber accepts, or null.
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

    private void setIdentity(Identity identity) {
        this.identity = identity;
        identityChanged = true;
        hasChanges = true;
    }

    private void setPanelState(VisibilityState panelState) {
        this.panelState = panelState;
        if (panelState == VisibilityState.NONE) {
            attachmentArea.setVisibility(View.GONE);
            attachmentPanel.setVisibility(View.GONE);
            bodyEdit.setVisibility(View.GONE);
            quoteWebView.setVisibility(View.GONE);
        } else if (panelState == VisibilityState.SHOW) {
            attachmentArea.setVisibility(View.VISIBLE);
            attachIcon.setVisibility(View.GONE);
            attachIconEight.setVisibility(View.VISIBLE);
            attachmentPanel.setVisibility(View.VISIBLE);
            if (messageFormat == Account.MessageFormat.HTML) {
                bodyEdit.setVisibility(View.GONE);
                quoteWebView.setVisibility(View.VISIBLE);
            } else {
                bodyEdit.setVisibility(View.VISIBLE);
                quoteWebView.setVisibility(View.GONE);
            }
        } else if (panelState == VisibilityState.HIDE) {
            attachmentArea.setVisibility(View.VISIBLE);
            attachIcon.setVisibility(View.VISIBLE);
            attachIconEight.setVisibility(View.GONE);
            attachmentPanel.setVisibility(View.GONE);
            bodyEdit.setVisibility(View.GONE);
            quoteWebView.setVisibility(View.GONE);
        }
    }

    private boolean loadInlineParts(Part part, int i1) throws MessagingException {
        // Walks the source message's parts; a named part without a local attachment body returns
        // false, which makes the whole result false and draft editing then offers to delete the
        // draft. Unnamed parts count as fine.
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
        String name = MimeUtility.unfold(part.getContentType());
        name = MimeUtility.decode(MimeUtility.getHeaderParameter(name, "name"));
        if (name != null) {
            Body body = part.getBody();
            if (body == null || !(body instanceof LocalStore.LocalAttachmentBody)) {
                return false;
            } else {
                LocalStore.LocalAttachmentBody localAttachmentBody = (LocalStore.LocalAttachmentBody)body;
                Uri contentUri = localAttachmentBody.getContentUri();
                String bodyContentId = MimeUtility.unfoldAndDecode(part.getContentId());
                // An unmapped Content-ID is added directly as an attachment carrying that id. An
                // id already in contentIdMap is instead copied to a new file in the background
                // and added by path.
                if (!contentIdMap.containsKey(bodyContentId)) {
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

    private boolean useServerAttachments;
    private EditText cursorInput;
    private View editorArea;
    private ArrayList<Attachment> attachDownloadList;
    private TextView attachmentPlusView;
    private LinearLayout attachmentsView;
    private AddressListAdapter suggestionsAdapter;

    /**
     * Keys of the parameters stored in the identity header of a draft.
     */
    private enum DraftParamKey {
        LENGTH("l"), OFFSET("o"), MESSAGE_FORMAT("f"), SIGNATURE("s"), NAME("n"), EMAIL("e"), ORIGINAL_MESSAGE("m"), CURSOR_POSITION("p"), QUOTED_TEXT_MODE("q");

        private final String code;

        DraftParamKey(String code) {
            this.code = code;
        }

        /**
         * The keys parseIdentity checks for numeric values.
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
            // Tapping a summary label unfolds all recipients and focuses the matching input with
            // the keyboard.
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

    public void collectAttachments(Part part, int collecttype, String cid) throws MessagingException {

        // Used for @189.cn senders: every named local attachment part either becomes a grid entry
        // plus a ServerSideAttachmentRef of type cid ("internal" for forwards, "upload" for
        // drafts) sharing one new counter id, or, when its Content-ID belongs to a drawing, is
        // copied back as a drawing.
        Body body = part.getBody();
        if (body instanceof Multipart) {
            Multipart multipart = (Multipart) body;
            int num = multipart.getCount();
            for (int i = 0; i < num; i++) {
                collectAttachments(multipart.getBodyPart(i), collecttype + 1, cid);
            }
        } else if (part instanceof LocalStore.LocalAttachmentBodyPart) {
            MimeUtility.unfoldAndDecode(part.getDisposition());
            String contentType = MimeUtility.unfold(part.getContentType());
            String name = MimeUtility.getHeaderParameter(contentType, "name");
            String decodedName = MimeUtility.decode(name);

            // Without a name in Content-Type the disposition's filename parameter is used.
            if (decodedName == null) {
                name = MimeUtility.unfold(part.getDisposition());
                decodedName = MimeUtility.getHeaderParameter(name, "filename");
                decodedName = MimeUtility.decode(decodedName);
            }
            // The size comes from the disposition's size parameter through Integer.parseInt, so a
            // missing or non-numeric value throws.
            long size = Integer.parseInt(MimeUtility.getHeaderParameter(
                    MimeUtility.unfold(part.getDisposition()), "size"));
            String mimeType = MimeUtility.getMimeTypeForViewing(part.getMimeType(), decodedName);
            ServerSideAttachmentRef sAttachment = new ServerSideAttachmentRef();
            if (decodedName != null) {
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
        // downloading marks draft uploads (cid "upload"), loaded means a local Uri exists, and
        // sourceUri holds the counter id that ties the entry to its ServerSideAttachmentRef for
        // removeAttachment.
        Attachment attachment = new Attachment();
        attachment.uri = uri;
        attachment.mimeType = mimeType;
        attachment.setName(decodedName);
        attachment.size = size;
        attachment.attachmentId = id;
        attachment.path = contentIdRaw;
        attachment.downloading = cid.equals("upload");
        attachment.inline = false;
        attachment.loaded = uri != null;
        attachment.sourceUri = String.valueOf(count);

        attachmentAdapter.attachments.add(attachment);
        refreshAttachmentList(false);
    }

    private void loadSourceMessage(Message message) {
        Intent intent = getIntent();
        intent.getAction();
        final String intentActionExtraStr = getIntent().getStringExtra("action_extra_str");
        try {
            // Reply: the subject gets "Re: " unless it already starts with re: after an AW prefix
            // is removed; recipients are the Reply-To addresses, or From when there are none.
            if ("com.cyrovio.mailapp.intent.action.REPLY".equals(intentActionExtraStr)
                    || "com.cyrovio.mailapp.intent.action.REPLY_ALL".equals(intentActionExtraStr)) {
                if (message.getSubject() != null) {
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
                if (message.getReplyTo().length > 0) {
                    replyToAddresses = message.getReplyTo();
                } else {
                    replyToAddresses = message.getFrom();
                }
                addAddresses(toInput, replyToAddresses);

                // Threading: In-Reply-To is the source Message-ID, and References joins the source
                // references without separators, then a space and that id, e.g. <a> and <b> with
                // id <c> give "<a><b> <c>".
                if ((message.getMessageId() != null) && (message.getMessageId().length() > 0)) {
                    inReplyTo = message.getMessageId();
                    if ((message.getReferences() != null) && (message.getReferences().length > 0)) {
                        StringBuffer refBuffer = new StringBuffer();
                        for (int i = 0; i < message.getReferences().length; i++) {
                            refBuffer.append(message.getReferences()[i]);
                        }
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
                // The sender switches to the first identity matching a To address, else a CC
                // address, when it differs from the account's first identity.
                if ("com.cyrovio.mailapp.intent.action.REPLY_ALL".equals(intentActionExtraStr)
                        || "com.cyrovio.mailapp.intent.action.REPLY".equals(intentActionExtraStr)) {
                    Address[] tmpToAddrs = message.getRecipients(Message.RecipientType.TO);

                    Identity useIdentity = null;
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

                // Reply-all adds the From addresses when Reply-To existed (From was not used
                // above), then To and CC addresses that are neither own identities nor among the
                // reply addresses, CC ones into CC.
                if ("com.cyrovio.mailapp.intent.action.REPLY_ALL".equals(intentActionExtraStr)) {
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
                        ccInput.setVisibility(View.VISIBLE);
                    }
                }
            } else if ("com.cyrovio.mailapp.intent.action.FORWARD".equals(intentActionExtraStr)) {
                // Forward: "Fw: " plus the subject, the quote collapsed, and the source
                // attachments added once, locally for other senders and as internal server
                // references for @189.cn senders.
                subjectInput.setText("Fw: " + message.getSubject());

                // Let MessageCompose do the quoting.
                loadMessageBody(false);
                if (!sourceMessageProcessed) {
                    if (!is189Account) {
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
                // Draft: draftId comes from the local database so a later save replaces this
                // draft; recipients, threading headers and the identity header are read back.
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
                    // BCC stays hidden when it holds only the always-BCC address.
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
                if (message.getHeader("X-K9mail-Identity") != null && message.getHeader("X-K9mail-Identity").length > 0 && (message.getHeader("X-K9mail-Identity")[0] != null)) {
                    params = parseIdentity(message.getHeader("X-K9mail-Identity")[0]);
                }

                // A new identity is built from the header values, falling back to the current
                // identity for missing ones, and then replaces identity.
                Identity dump = new Identity();
                if (params.containsKey(DraftParamKey.SIGNATURE)) {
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
                    messageReference = null;

                    try {
                        messageReference = new MessageReference(params.get(DraftParamKey.ORIGINAL_MESSAGE));
                    } catch (MessagingException e) {
                        Log.e("k9", "Could not decode message reference in identity.", e);
                    }
                }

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
                // Drafts without a stored format load whole as HTML, with link blocks and drawings
                // extracted, and return early.
                if (messageFormatString == null) {
                    editorBridge.setBodyContent(extractBodyText(message, Account.MessageFormat.HTML, true));
                    messageFormat = Account.MessageFormat.HTML;
                    setPanelState(VisibilityState.valueOf(shouldVisible));
                    if (!is189Account) {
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
                            // The user's text is the slice [offset, offset + length) of the saved
                            // HTML, or everything from offset when length runs past the end; e.g.
                            // offset 40 and length 100 in 300 characters take 40 to 139, leaving 0
                            // to 39 and 140 to 299 as the quote.
                            textcontent = text.substring(offsetPosition, offsetPosition + lengthPosition);
                        } catch (StringIndexOutOfBoundsException e) {
                            textcontent = text.substring(offsetPosition);
                        }

                        String intactText = extractHandDrawerImages(extractAttachments(textcontent));

                        editorBridge.setBodyContent(HtmlUtil.prepareForEditor(intactText));

                        StringBuilder quoted = new StringBuilder();
                        quoted.append(text.substring(0, offsetPosition));
                        try {
                            quoted.append(text.substring(offsetPosition + lengthPosition));
                        } catch (StringIndexOutOfBoundsException e) {
                            // the stored length reaches past the end, so nothing follows it
                        }

                        // Whatever lies outside the slice is the quote, shown in quoteWebView and
                        // spliced back in at offset.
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
                        // TEXT drafts split at length: the part before is the user's text, the
                        // part after the separating character goes to bodyEdit as the quote, e.g.
                        // length 10 in 30 characters gives 0 to 9 and 11 to 29; a shorter text
                        // loads whole.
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
                    plainBodyEdit.setSelection(cursorPosition);
                } catch (Exception e) {
                    Log.e("k9", "Could not set cursor position in MessageCompose; ignoring.", e);
                }

                setPanelState(VisibilityState.valueOf(shouldVisible));
                if (!is189Account) {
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
            // Processing counts as done even after an error, and a draft load clears hasChanges,
            // since loaded content is not an edit.
            sourceMessageProcessed = true;
            if ("com.cyrovio.mailapp.intent.action.EDIT_DRAFT".equals(intentActionExtraStr)) {
                hasChanges = false;
            }
        }
    }

    private String stripAttachmentBlocks(StringBuilder builder, String content) {
        // Recursive removal for the text after the first block: the text before each block is
        // appended to builder, its links are collected, and the text after the last block is
        // returned.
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

	int composeState;

	private enum Visibility {
		NONE,
		SHOW,
		HIDE
	}

	class AccountSwitchListener implements android.view.View.OnClickListener {
		Account[] accounts;

		public AccountSwitchListener(Account[] allAccounts) {
			accounts = allAccounts;
		}

		// 在onClick时弹出dialog,上面显示一个spinner,用户选择账户,下面显示账户的昵称等信息,用户可以修改;
		@Override
		public void onClick(View v) {
			// In fast-mail mode the chooser is inactive unless ccVisible is set.
			if (contentChanged && !ccVisible)
				return;
			try {
				InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				im.isActive();
				im.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 2);
			} catch (Exception e) {
			}
			// Dialog rows show each account's name as an editable nickname of at most 30
			// characters and its normalized address.
			String[] accountDisplayNames = new String[accounts.length];
			String[] accountUserAddresses = new String[accounts.length];
			for (int i = 0; i < accounts.length; i++) {
				Account account = accounts[i];
				accountDisplayNames[i] = account.getName();
				accountUserAddresses[i] = CommonUtils.normalizeAddress(account.getEmail(), true);
			}

			DialogUtils.showEditableChoiceDialog(MessageCompose.this,
					getResources().getString(StringRes.choose_sender_title),
					getResources().getString(StringRes.sender_nickname_hint), accountDisplayNames, 30,
					accountUserAddresses, pendingCount,
					getResources().getString(StringRes.dialog_confirm),
					getResources().getString(StringRes.dialog_cancel),
					new DialogUtils.InputChosenCallback() {

						@Override
						public void onConfirmedWithIndex(TextView editText,
								Dialog dismissDialog, int modifiedAccountName) {
							String newNick = editText.getText().toString();
							if (TextUtils.isEmpty(newNick)) {
								CommonUtils.showShortToast(
										MessageCompose.this,
										getResources()
												.getString(StringRes.nickname_empty));
								return;
							}
							// Empty nicknames and nicknames containing any of ( ) : ; , < > are
							// rejected with a toast.
							if (newNick.matches("^.*[():;,<>].*$")) {
								CommonUtils.showShortToast(
										MessageCompose.this,
										getResources()
												.getString(StringRes.nickname_invalid_chars));
								return;
							}

							dismissDialog.dismiss();
							int oldId = pendingCount;
							pendingCount = modifiedAccountName;
							// The chosen index selects the account, and setupAccount rebuilds
							// everything that depends on the sender.
							account = accounts[pendingCount];

							setupAccount();
							
							// A changed nickname is saved locally for other accounts, while
							// accounts AccountUtils.is189Account accepts update it on the server
							// first through NicknameUpdateTask.
							if (!account.getName().equals(newNick)) { // nick changed
								if (AccountUtils.is189Account(account)) {
									new NicknameUpdateTask(getLoader(), account, newNick).
										executeOnExecutor(
												((Mail189App)K9.app).getDefaultExecutor()
											);
								} else {
									account.setName(newNick);
									account.save(Preferences
											.getPreferences(MessageCompose.this));
								}
							}
							// Switching to another account in normal mode reloads recent contacts
							// for it; the seal, event-list visibility and the attachment dialog's
							// account are refreshed in every case.
							if(oldId!=pendingCount && !contentChanged){							
							    suggestionAdapter.clear();
							    suggestionAdapter.notifyDataSetChanged();
							    bubbleHintView.setVisibility(View.GONE);
								loadRecentContacts();
							}
							loadAvatar();
							quotedPrefixBuilder();						
							if (accountSwitcher != null) {
								accountSwitcher.setAccount(account);
								accountSwitcher.refresh();
							}
						}

						@Override
						public void cancelClicked(TextView editText) {
						
						}

					}, null);
		}
	}

	/**
	 * Sends the nickname to the mail API and, only on errorCode 0, stores it in the account; a
	 * failure shows a toast and keeps the old name.
	 */
	private class NicknameUpdateTask extends AutoCancelTask<Void, Void, Boolean> {
		private Account account;
		private String nickname;
		private DialogUtils.LoadingDialog progressDialog = null;

		public NicknameUpdateTask(CancelRegistry taskManager,
				Account acnt, String nickname) {
			super(taskManager);
			account = acnt;
			this.nickname = nickname;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (isFinishing()) {
				return;
			}
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (!result) {
				CommonUtils.showShortToast(
						context,
						"昵称修改失败"); // Failed to modify nickname
			}
		}

		@Override
		protected void onCancelled() {
			if (!isFinishing()
					&& (progressDialog != null && progressDialog.isShowing())) {
				progressDialog.dismiss();
			}
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			progressDialog = DialogUtils.showLoadingDialog(context, "");
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			Exception exception = null;
			RetInfo info = null;
			String acntUserName = CommonUtils.getAccountUserName(account);
			MailApiClient apiClient = MailApiClient 
                    .create(account.getEmail(), acntUserName);
			try {				
				info = apiClient.updateNickname(nickname);
			} catch (CancellationException CE) {
				exception = CE;
				CE.printStackTrace();
			} catch (MailApiException MAE) {
				exception = MAE;
				MAE.printStackTrace();
			} catch (Exception E) {
				exception = E;
				E.printStackTrace();
			}
			// Success needs no exception, a response, and errorCode 0.
			boolean result = exception == null && info != null
					&& info.errorCode == 0;
			if (result) {
				account.setName(nickname);
				account.save(Preferences.getPreferences(MessageCompose.this));
			}
			return result;
		}
	}

	/**
	 * Builds the message on a worker thread and uploads it with AttachmentUploadTransport, as a
	 * draft (mode 1) when isSaveDraft and as a send (mode 2) otherwise; the constructor adds the
	 * task to the registry and onPostExecute removes it.
	 */
	class SendMailTask extends
			AutoCancelTask<Void, Void, SociaEmaillinfo> {
		ArrayList<ServerSideAttachmentRef> attachmentRefs;
		private CancelRegistry taskManager;
		SociaEmaillinfo sendResult;
		Exception sendError;
		int sendMode;
		boolean isSaveDraft;
		DialogUtils.LoadingDialog progressDialog = null;

		public SendMailTask(
				ArrayList<ServerSideAttachmentRef> attachmentRefs,
				CancelRegistry taskManager, int sendMode,
				boolean isSaveDraft) {
			super(taskManager);
			this.attachmentRefs = attachmentRefs;
			this.taskManager = taskManager;
			taskManager.add(this);
			this.sendMode = sendMode;
			this.isSaveDraft = isSaveDraft;
		}

		@Override
		protected void onPostExecute(SociaEmaillinfo result) {
			taskManager.remove(this);
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			// Authentication failures open the account editor; other errors clear the references
			// and show a send or save error, a failed send closing the screen except in fast-mail
			// mode and a failed save marking the content changed.
			if (sendError != null) {
				if (sendError instanceof AuthenticationFailedException) {
					M189AccountEdit.start(context,
							account.getUuid());
				} else {
					receiverRegistered = false;

					synchronized (attachmentRefs) {
						attachmentRefs.clear();
					}

					if (!this.isSaveDraft) {
						String exceptionMessage = sendError.getMessage();
						if (exceptionMessage != null) {
							if (exceptionMessage
									.equals(context.getResources().getString(StringRes.send_error_detail))) {
								CommonUtils.showShortToast(context, context
										.getResources().getString(StringRes.send_error_detail));
							} else {
								CommonUtils.showShortToast(
										context,
										context.getResources().getString(
												StringRes.send_failed));
							}
						} else {
							CommonUtils.showShortToast(context,
									context.getResources().getString(StringRes.send_failed));
						}
						{// 发送失败应该退出
							if (!contentChanged) {
								finish();
							}
						}
					} else {
						CommonUtils.showShortToast(
								context,
								context.getResources().getString(StringRes.save_draft_failed));
						hasChanges = true;
					}

				}
			} else {
				// A saved draft syncs the Drafts folder, clears the event list and closes the
				// screen.
				if (this.isSaveDraft) {
					MessagingController msgController = MessagingController.getInstance(getApplication());
					// Synchronizes the folder given by account.getDraftsFolderName(), the same folder the local
					// draft copy is appended to below.
					msgController.synchronizeMailbox(account, account.getDraftsFolderName(),
									(MessagingListener) null, (Folder) null);
					CommonUtils.showShortToast(context, context
							.getResources().getString(StringRes.save_draft_success));
					if (attachmentAdapter2 != null) {
						attachmentAdapter2.clear();
					}

					finish();
				} else {
					// A null send result counts as a failure.
					if (result == null) {
						receiverRegistered = false;

						CommonUtils.showShortToast(context, context
								.getResources().getString(StringRes.send_failed));

						if (!contentChanged) {// 发送失败应该退出
							finish();
						}
						return;
					}

					String msgAbstract;

					if (result.mailAbstract != null) {
						msgAbstract = result.mailAbstract;
					} else {
						msgAbstract = "";
					}

					// Leading CRLF pairs are stripped before sharing, e.g. "\r\n\r\nHello" becomes
					// "Hello".
					while (msgAbstract.startsWith("\r\n")) {
						msgAbstract = msgAbstract.replaceFirst("\\r\\n", "");
					}
					ShareDialog2.share(MessageCompose.this, sendMode,
							result.subject, msgAbstract, result.shareUrl,
							new ShareDialog2.ResultCallback() {
								@Override
								public void onResult(boolean success) {
									// The share result sets receiverRegistered, which lets the
									// error receiver act and makes onResume close the screen.
									receiverRegistered = success;
								}
							});
				}
			}
		}

		@Override
		protected void onPreExecute() {
			if (isSaveDraft) {
				this.progressDialog = DialogUtils.showBlockingLoadingDialog(
					context,
					context.getResources().getString(StringRes.saving_draft));
			} else {
				this.progressDialog = DialogUtils.showBlockingLoadingDialog(
					context,
					context.getResources().getString(StringRes.sending_message));
			}
		}

		@Override
		protected SociaEmaillinfo doInBackground(Void... args) {
			try {
				// Resizing runs first; its errors are only logged.
				if (currentTaskId != RESIZE_ACTUAL)
					resizeImageAttachments();
			} catch (Exception e) {
				e.printStackTrace();
			}
			MimeMessage mimeMessage = null;
			try {
				mimeMessage = buildMimeMessage(isSaveDraft, attachmentRefs);
			} catch (MessagingException me) {
				MailComponents.getInstance().getReportProvider().getReporter()
						.report((account!=null)?account.getEmail():"","SendMail", 
								"create new message exception：" + me.getMessage());
				Log.e("k9",
						"Failed to create new message for send or save.", me);
				// A build failure is reported and rethrown as a RuntimeException.
				throw new RuntimeException(
						"Failed to create a new message for send or save.", me);
			}
			AttachmentUploadTransport transport = new AttachmentUploadTransport(
					account);
			try {
				if (isSaveDraft) {
					sendResult = transport.uploadAndSend(mimeMessage,
							1, null);
				} else {
					sendResult = transport.uploadAndSend(mimeMessage,
							2, null);
				}
			} catch (MessagingException me) {
				MailComponents.getInstance().getReportProvider().getReporter()
						.report((account!=null)?account.getEmail():"","SendMail", 
								"send message exception：" + me.getMessage());
				me.printStackTrace();
				sendError = me;
			}

			// After a successful upload of an existing draft, the message is also written to the
			// local Drafts folder under the source message's UID without the attachment-refs
			// header; errors there are ignored.
			if (isSaveDraft && sendError == null && draftId != -1L) {
				try {
					mimeMessage.setUid(message.getUid());
					mimeMessage.removeHeader("X-MAILAPP-ATTACH-REFS");
					LocalStore.LocalFolder saveDraftFolder = account.getLocalStore()
							.getFolder(account.getDraftsFolderName());
					saveDraftFolder.open(Folder.OpenMode.READ_WRITE);
					saveDraftFolder.appendMessages(new Message[] { mimeMessage });
				} catch (Exception e) {

				}
			}

			return sendResult;
		}
	}

    @Override
	protected boolean shouldRegisterEvents() {
        return true;
	}

	/**
	 * Per-input watcher: To enables Send while it has text or bubbles, typing into any input
	 * unfolds folded recipients, and every change raises hasChanges.
	 */
	class RecipientTextWatcher implements TextWatcher {
		private View watchedView;

		public RecipientTextWatcher(View widget) {
			watchedView = widget;
		}

		@Override
		public void afterTextChanged(Editable content) {
			// check length of content, set action bar item enabled flag accordingly
			if (watchedView == toInput) {
				if (content.toString().trim().length() > 0 || toBubbles.hasBubbles()) {
					actionBar.setActionEnabled(true);
					if (sendingFlag) {
					    setRecipientsCollapsed(false);
					}
				} else
					actionBar.setActionEnabled(false);
			} else {
				if (content.toString().trim().length() > 0) {
					if (sendingFlag) {
					    setRecipientsCollapsed(false);
					}
				}
			}
			// A text of exactly one non-blank character, such as the first typed letter, hides the
			// suggestion strip.
			if (content.toString().trim().length() == 1) {
				bubbleHintView.setVisibility(View.GONE);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			hasChanges = true;
			if (s.toString().trim().length() >= 25000) {
				CommonUtils.showLongToast(MessageCompose.this, context
						.getResources().getString(StringRes.content_too_long)); 
			}

			if (watchedView == toInput) {
				toInput.setError(null);
			} else if (watchedView == ccInput) {

			} else if (watchedView == bccInput) {

			}
		}

	}

	/**
	 * Prefers the text/html part in both formats. HTML format converts a plain part with
	 * HtmlConverter.textToHtml; TEXT format converts an HTML part with HtmlConverter.htmlToText. Attachments are
	 * extracted before any conversion. Returns "" when no text part exists or the format is
	 * neither.
	 */
	private String extractBodyText(Message message, Account.MessageFormat format,
			final boolean withAttachments) throws MessagingException {
		if (format == Account.MessageFormat.HTML) {
			Part textPart = MimeUtility.findFirstPartByMimeType(message, "text/html");

			if (textPart != null) {
				if (K9.DEBUG) {
					Log.d("k9", "getBodyTextFromMessage: HTML requested, HTML found."); 
				}
				String text = MimeUtility.getTextFromPart(textPart);
				if (withAttachments) {
					text = extractAttachments(text);
					text = extractHandDrawerImages(text);
				}
				return text;

			} else if ((textPart = MimeUtility.findFirstPartByMimeType(message, "text/plain"))
					!= null) {
				if (K9.DEBUG) {
					Log.d("k9", "getBodyTextFromMessage: HTML requested, text found.");
				}
				String text = MimeUtility.getTextFromPart(textPart);
				if (withAttachments) {
					text = extractAttachments(text);
					text = extractHandDrawerImages(text);
					return HtmlConverter.textToHtml(text, true);
				} else {
					return HtmlConverter.textToHtml(text, true);
				}
			}
		} else if (format == Account.MessageFormat.TEXT) {
			Part textPart = MimeUtility.findFirstPartByMimeType(message, "text/html");
			if (textPart != null) {
				if (K9.DEBUG) {
					Log.d("k9", "getBodyTextFromMessage: Text requested, HTML found.");
				}
				String text = MimeUtility.getTextFromPart(textPart);
				if (withAttachments) {
					text = extractAttachments(text);
					text = extractHandDrawerImages(text);
					return HtmlConverter.htmlToText(text);
				} else {
					return HtmlConverter.htmlToText(text);
				}
			} else if ((textPart = MimeUtility.findFirstPartByMimeType(message, "text/plain"))
					!= null) {
				if (K9.DEBUG) {
					Log.d("k9", "getBodyTextFromMessage: Text requested, text found.");
				}
				String text = MimeUtility.getTextFromPart(textPart);
				if (withAttachments) {
					text = extractAttachments(text);
					text = extractHandDrawerImages(text);
				}
				return text;
			}
		}

		return "";		
	}

	private String getDividerHtml() {
		StringBuilder divider = new StringBuilder();
		divider.append(
						"<div style=\"margin: 6px 0 8px;padding: 1px 0 0 0;border-top: dashed #dddddd 1px;\"></div>");

		return divider.toString();
	}

	private AttachmentLoader buildQuoteHeader(Message message,
			String originalText, final Account.QuoteStyle quotedTextMode)
			throws MessagingException {
		// PREFIX wraps the source HTML in a gmail_quote div with an escaped "wrote" line and a
		// blockquote, closed by the footer; HEADER adds a block of From, Sent, To, CC and Subject
		// taken from the message field.
		AttachmentLoader loader = buildHtmlDocument(originalText);

		if (quotedTextMode == Account.QuoteStyle.PREFIX) {

			StringBuilder header = new StringBuilder(512);
			header.append("<div class=\"gmail_quote\">"); 
			// The localized header's trailing newline is removed before the From addresses are
			// filled in.
			String base = String.format(
					getString(StringRes.reply_quote_header).replaceAll(
							"\n$", ""), Address.toString(message.getFrom()));
			header.append(HtmlConverter.escapeHtml(base));

			header.append(
							"<blockquote class=\"gmail_quote\" style=\"margin: 0pt 0pt 0pt 0.8ex; border-left: 1px solid rgb(204, 204, 204); padding-left: 1ex;\">\n")
									.toString(); 

			loader.insertHeader(header.toString());
			loader.insertFooter("</blockquote></div>");

		} else if (quotedTextMode == Account.QuoteStyle.HEADER) {
			StringBuilder header = new StringBuilder();
			header.append(
							"<div style='font-size:10.0pt;font-family:\"Tahoma\",\"sans-serif\";padding:3.0pt 0in 0in 0in'>\n"); 
			header.append(
							"<hr style='border:none;border-top:solid #B5C4DF 1.0pt'>\n"); 

			if (this.message.getFrom() != null
					&& Address.toString(this.message.getFrom()).length() != 0) {
				header.append("<b>"); 
				header.append(getString(StringRes.quote_header_from));
				header.append("</b> ")
						.append(HtmlConverter.escapeHtml(Address.toString(this.message
								.getFrom()))).append("<br>\n"); 
			}
			if (this.message.getSentDate() != null) {
				header.append("<b>"); 
				header.append(getString(StringRes.quote_header_sent));
				header.append("</b> ").append(this.message.getSentDate())
						.append("<br>\n");
			}
			if (this.message.getRecipients(Message.RecipientType.TO) != null
					&& this.message.getRecipients(Message.RecipientType.TO).length != 0) {
				header.append("<b>"); 
				header.append(getString(StringRes.quote_header_to));
				header.append("</b> ")
						.append(HtmlConverter.escapeHtml(Address.toString(this.message
								.getRecipients(Message.RecipientType.TO)))).append(
								"<br>\n"); 
			}
			if (this.message.getRecipients(Message.RecipientType.CC) != null
					&& this.message.getRecipients(Message.RecipientType.CC).length != 0) {
				header.append("<b>"); 
				header.append(getString(StringRes.quote_header_cc));
				header.append("</b> ")
						.append(HtmlConverter.escapeHtml(Address.toString(this.message
								.getRecipients(Message.RecipientType.CC)))).append(
								"<br>\n"); 
			}
			if (this.message.getSubject() != null) {
				header.append("<b>"); 
				header.append(getString(StringRes.quote_header_subject)); 
				header.append("</b> ")
						.append(HtmlConverter.escapeHtml(this.message.getSubject()))
						.append("<br>\n"); 
			}
			header.append("</div>\n").append("<br>\n"); 

			loader.insertHeader(header.toString());

		}

		return loader;
	}

	private String buildSignatureHtml(SignatureAndPersonalInfo signature) {
		// Wraps buildSignature's HTML in a minimal document and keeps the fragment in quotedText
		// for appendSignature.
		String sigHtml = buildSignature(signature);
		if (TextUtils.isEmpty(sigHtml))
			sigHtml = "";
		this.quotedText = sigHtml;
        return "<html><body><meta charset=\"utf-8\">" + sigHtml + "\n</body></html>";
	}

	private String wrapParagraph(String paragraph, int paragraphType) {
		// Type 1 is a 14px gray line, type 2 a 16px darker line with a top margin, anything else a
		// 13px gray line with a top margin.
		if (paragraphType == 1) {
			return "<p style=\"margin: 0;padding: 0;font-size: 14px;color: #929292;line-height: 20px;\">"
					+ paragraph + "</p>";
		} else if (paragraphType == 2) {
			return "<p style=\"margin: 5px 0 0 0;padding: 0;font-size: 16px;color: #525252;line-height: 25px;\">"
					+ paragraph + "</p>";
		} else {
			return "<p style=\"margin: 5px 0 0 0;padding: 0;font-size: 13px;color: #929292;line-height: 20px;\">"
					+ paragraph + "</p>";
		}
	}

	/**
	 * After contacts permission the chooser opens with code 8 + value, e.g. 4 becomes 12 for To; a
	 * refusal offers the settings dialog.
	 */
	private void pickMailAddressWithPermission(final int value) {
		requestPermissionsWithCallback(new String[] {
				Manifest.permission.WRITE_CONTACTS,
				Manifest.permission.READ_CONTACTS }, 0,
				new PermissionResultHandler() {
					@Override
					public void onFail() {
						super.onFail();
						showSettingsDialog();
					}

					@Override
					public void onPass() {
						AppStatistic.trackEvent(MessageCompose.this, "MailAddr");
						startContactChooser(8 + value);
					}
				});
	}


    /**
     * Attachment record used by the grid and saved state. The Parcel carries the name, types,
     * size, Uri, paths, ids, the inline, forwarded, downloaded, large, sendWithMessage, fromCloud
     * and selected flags and partId; other fields start at their defaults after a restore, and a
     * null Uri comes back as an empty non-null Uri.
     */
    public static class Attachment implements Parcelable
    {
        public String name;

        public String contentType;

        public long size;

        public boolean inline = false;

        public Uri uri;

        public String localPath;

        public String serverPath;

        public String contentId;

        public String path;

        public long attachmentId;

        public boolean downloaded;

        public boolean forwarded;

        public boolean large;

        public String cloudId;

        public boolean pendingDownload;

        public String mimeType;

        public String partId;

        public String sourceUri;

        public String localId;

        public String cloudFileKey;

        public String cloudFileId;

        public boolean selected;

        public boolean failed;

        public boolean downloading;

        public boolean loaded;

        public boolean sendWithMessage;

        public boolean compressed;

        public boolean available;

        public boolean fromCloud;

        /**
         * Reads fields in exactly the order writeToParcel writes them, so both must change
         * together.
         */
        public static final Parcelable.Creator<Attachment> CREATOR = new Parcelable.Creator<Attachment>()
                {
                    public Attachment createFromParcel(Parcel in)
                    {
                        Attachment attachment = new Attachment();
                        attachment.setName(in.readString());
                        attachment.contentType = in.readString();
                        attachment.size = in.readLong();
                        String uriStr = in.readString();
                        attachment.uri = Uri.parse(uriStr == null ? "" : uriStr);
                        attachment.serverPath = in.readString();
                        attachment.contentId = in.readString();
                        attachment.path = in.readString();
                        attachment.attachmentId = in.readLong();
                        attachment.cloudId = in.readString();
                        attachment.inline = (in.readInt() == 0 ? false : true);
                        attachment.forwarded = in.readInt() == 0 ? false : true;
                        attachment.downloaded = in.readInt() == 0 ? false : true;
                        attachment.large = in.readInt() == 0 ? false : true;
                        attachment.sendWithMessage = in.readInt() != 0;
                        attachment.fromCloud = in.readInt() != 0;
                        attachment.selected = in.readInt() != 0;
                        attachment.mimeType = in.readString();
                        attachment.partId = in.readString();

                        return attachment;
                    }

                    public Attachment[] newArray(int size)
                    {
                        return new Attachment[size];
                    }
                };

        /**
         * A null name becomes an empty string.
         */
        public void setName(String name)
        {
            this.name = (name == null ? "" : name);
        }

        public int describeContents()
        {
            return 0;
        }

        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeString(this.name);
            dest.writeString(this.contentType);
            dest.writeLong(this.size);
            dest.writeString(this.uri != null ? this.uri.toString() : "");
            dest.writeString(this.serverPath);
            dest.writeString(this.contentId);
            dest.writeString(this.path);
            dest.writeLong(this.attachmentId);
            dest.writeString(this.cloudId);
            dest.writeInt(this.inline ? 1 : 0);
            dest.writeInt(this.forwarded ? 1 : 0);
            dest.writeInt(this.downloaded ? 1 : 0);
            dest.writeInt(this.large ? 1 : 0);
            dest.writeInt(this.sendWithMessage ? 1 : 0);
            dest.writeInt(this.fromCloud ? 1 : 0);
            dest.writeInt(this.selected ? 1 : 0);
            dest.writeString(this.mimeType);
            dest.writeString(this.partId);
        }
    }

    /**
     * Controller callbacks, filtered to the source message by messageReference.uid, with UI work
     * posted to the main thread.
     */
    class ComposeListener extends MessagingListener
    {
        @Override
        public void loadMessageForViewBodyAvailable(Account account, String folder, String uid,
                final Message message)
        {
            // Ignored while a draft deletion is pending.
            if (messageReference == null
                    || (!messageReference.uid.equals(uid))
                    || discardPending)
            {
                return;
            }
            MessageCompose.this.message = message;
            runOnUiThread(new Runnable()
            {
                public void run()
                {

                    // The first body delivery runs the full loadSourceMessage; later ones only
                    // re-quote the body with the panel open, and a failure there hides the panel.
                    if (isForwarding)
                    {
                        try
                        {
                            loadMessageBody(true);
                        }
                        catch (MessagingException e)
                        {
                            setPanelState(VisibilityState.HIDE);
                            Log.e("k9", "Could not re-process source message; deleting quoted text to be safe.", e);
                        }
                    } else
                    {
                        loadSourceMessage(message);
                        isForwarding = true;
                    }
                    // Each delivery records the content hash, so loaded content does not count as
                    // unsaved.
                    updateDraftCode();
                }
            });
        }

        @Override
        public void loadMessageForViewFailed(Account account, String folder, String uid,
                Throwable t)
        {
            if (messageReference == null
                    || !(messageReference.uid.equals(uid)))
            {
                return;
            }
            // A failed load during a deletion dismisses the progress dialog with an error toast.
            if (discardPending)
            {
                runIfActive(new Runnable()
                {
                    public void run()
                    {
                        dismissProgressDialog();
                        CommonUtils.showErrorToast(context, context.getResources().getString(
                            StringRes.load_message_failed));
                    }
                });
                discardPending = false;
            }
        }

        @Override
        public void loadMessageForViewFinished(Account account, String folder, String uid,
                final Message message)
        {
            // Acts only during a deletion: it dismisses the progress dialog, adds the message's
            // inline parts and records the content hash.
            if (messageReference == null
                    || (!messageReference.uid.equals(uid))
                    || discardPending == false)
            {
                return;
            }
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    dismissProgressDialog();
                    try
                    {
                        loadInlineParts(message, 0);
                    }
                    catch (MessagingException e)
                    {
                        e.printStackTrace();
                    }
                    updateDraftCode();
                }
            });
            discardPending = false;
        }

        @Override
        public void loadMessageForViewStarted(Account account, String folder, String uid)
        {
            if (messageReference == null
                    || (!messageReference.uid.equals(uid)))
            {
                return;
            }
        }

        @Override
        public void messageUidChanged(Account account, String folder, String oldUid, String newUid)
        {
            // Keeps draftUid current when the saved draft is renamed in this account's Drafts
            // folder.
            if (account.equals(MessageCompose.this.account)
                    && folder.equals(MessageCompose.this.account.getDraftsFolderName()))
            {
                if (oldUid.equals(draftUid))
                {
                    draftUid = newUid;
                }
            }

            // Track UID changes of our source message
            if (messageReference != null)
            {
                Account srcAccount = Preferences.getPreferences(MessageCompose.this).getAccount(messageReference.accountUuid);
                String srcFolder = messageReference.folderName;
                String srcUid = messageReference.uid;
                if (account.equals(srcAccount)
                        && folder.equals(srcFolder))
                {
                    if (oldUid.equals(srcUid))
                    {
                        messageReference.uid = newUid;
                    }

                    if (message != null && oldUid.equals(message.getUid()))
                    {
                        message.setUid(newUid);
                    }
                }
            }
        }

        @Override
        public void notifyWhileSending(final Account account, final int percentage)
        {
            // Send progress for the same sender is forwarded to the share dialog of an @189.cn
            // sender.
            if (MessageCompose.this.account.getEmail().equals(account.getEmail()))
            {
                // 正在发送
                if ((draftSender != null) && draftSender.isShowing() && (MessageCompose.this.account != null)
                        && MessageCompose.this.account.getEmail().contains("@189.cn"))
                {
                    draftSender.updateProgress(percentage, true);
                }
            }
        }

        @Override
        public void notifyWhileSendingDone(Account account)
        {
            if (MessageCompose.this.account.getEmail().equals(account.getEmail()))
            {
                if ((draftSender != null) && draftSender.isShowing() && (MessageCompose.this.account != null)
                        && MessageCompose.this.account.getEmail().contains("@189.cn"))
                {
                    if (draftSender.getProgress() < 100)
                    {
                        // 100%
                        draftSender.updateProgress(100, false);
                    }
                }
            }
        }

        @Override
        public void notifySendFailed(Account account, final Exception e, final String uid)
        {
            if (MessageCompose.this.account.getEmail().equals(account.getEmail()))
            {
                // 发送失败
                if ((draftSender != null) && draftSender.isShowing() && (MessageCompose.this.account != null)
                        && MessageCompose.this.account.getEmail().contains("@189.cn"))
                {
                    draftSender.updateProgress(100, false);
                }
            }
        }

        @Override
        public void sendMessageSucc(Account account)
        {
            if (MessageCompose.this.account.getEmail().equals(account.getEmail()))
            {
                // 发送中状态转为发送成功状态
                if ((draftSender != null) && draftSender.isShowing() && (MessageCompose.this.account != null)
                        && MessageCompose.this.account.getEmail().contains("@189.cn"))
                {
                    draftSender.updateProgress(100, true);
                }
            }

            // A successful send from an @189.cn account also reports the behavior and starts the
            // grade prompt task for it.
            if (account != null && account.getEmail().contains("@189.cn"))
            {
                new BehaviorReporter(K9.app, account.getUuid()).reportBehavior(BehaviorReporter.sendMailAction);
                Account[] accounts = {account};
                new AccountGradeTask(accounts).start(GradePromptTask.getInstance(MessageCompose.this));
            }
        }

        @Override
        public void onPartFetchStart(Message message, Part part, com.cn21.android.k9ext.fetch.AttachmentInfo attachmentInfo)
        {
            super.onPartFetchStart(message, part, attachmentInfo);
        }

        @Override
        public void onPartFetchStopped(Message message, Part part, com.cn21.android.k9ext.fetch.AttachmentInfo attachmentInfo, Throwable e)
        {
            // A fetch error that was not cancelled shows a toast; a fetch ending in state 1 or 4
            // without error marks the matching attachment downloaded and points its Uri at the
            // attachment provider.
            if (messageReference == null
                    || messageReference.uid.equals(message.getUid()) == false)
            {
                return;
            }

            LocalStore.LocalAttachmentBodyPart attachPart = (LocalStore.LocalAttachmentBodyPart)part;
            Attachment oAttachment = null;
            long attachmentId = attachPart.getAttachmentId();
            // The list is searched under its own lock, and the toasts are posted through handler.
            synchronized (attachmentAdapter.attachments)
            {
                for (Attachment attachment : attachmentAdapter.attachments)
                {
                    if (attachment.attachmentId == attachmentId)
                    {
                        oAttachment = attachment;
                        break;
                    }
                }
            }

            if (attachmentInfo.isCancelled() == false && e != null)
            {
                MessageCompose.this.handler.post(new Runnable()
                {
                    public void run()
                    {
                        CommonUtils.showErrorToast(context, context.getResources().getString(
                            StringRes.attachment_download_failed));
                    }
                });
                return;
            }
            if ((attachmentInfo.state == 1 || attachmentInfo.state == 4)
                    && e == null)
            {
                if (oAttachment != null)
                {
                    oAttachment.pendingDownload = false;
                    oAttachment.downloaded = true;
                    oAttachment.uri = AttachmentProvider.getAttachmentUri(account, attachPart.getAttachmentId());
                    final String name = oAttachment.name;
                    MessageCompose.this.handler.post(new Runnable()
                    {
                        public void run()
                        {
                            CommonUtils.showToast(context, context.getResources().getString(
                                StringRes.attachment_downloaded, name));
                        }
                    });
                }
            }
        }

        @Override
        public void notifyPassWordErrorException(String mailName, AuthenticationFailedException e)
        {
            // A password error for this sender's mail name closes the share dialog.
            if (MessageCompose.this.account.getMailName().equals(mailName) == false)
            {
                return;
            }
            if (draftSender != null && draftSender.isShowing())
            {
                draftSender.dismiss();
                draftSender = null;
            }
        }

    }

    class AddressEntry
    {
        String value;

        String address;
    }

    /**
     * Saves locally through MessageController.saveDraft, reusing draftUid or, when editing a
     * draft, the source UID, and records the saved message's database id in draftId for later
     * saves or deletion.
     */
    private class SaveDraftTask extends AsyncTask<Void, Void, Void>
    {

        @Override
        protected Void doInBackground(Void... ignore)
        {
            if (currentTaskId != RESIZE_ACTUAL)
            {
                resizeImageAttachments();
            }

            Message message;

            try
            {
                message = buildMimeMessage(true, serverAttachments);
            }
            catch (MessagingException e)
            {
                Log.e("k9", "Failed to create new message for send or save.", e);
                throw new RuntimeException("Failed to create a new message for send or save.", e);
            }

            if (draftUid != null)
            {
                message.setUid(draftUid);
            }
            else
            {
                if ("com.cyrovio.mailapp.intent.action.EDIT_DRAFT".equals(MessageCompose.this.getIntent() == null ? ""
                        : MessageCompose.this.getIntent().getStringExtra("action_extra_str")))
                {
                    if (messageReference != null)
                    {
                        message.setUid(messageReference.uid);
                    }
                }
            }

            // Save the message to the store.
            MessageController mc = MessageController.getInstance(getApplication());
            Message saveTemp = mc.saveDraft(account, message, draftId);
            draftId = mc.getMessageId(saveTemp);
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            CommonUtils.showToast(context, context.getResources().getString(
                StringRes.draft_saved));
        }
    }

    /**
     * Normal send: builds the message, marks recipients as contacted (failures only logged),
     * reports the send for accounts that are not third-party, queues it on MessageController and
     * deletes the draft this compose saved, if any.
     */
    private class SendMessageTask extends AsyncTask<Void, Void, Void>
    {
        ArrayList<ServerSideAttachmentRef> attachmentRefs;

        public SendMessageTask(ArrayList<ServerSideAttachmentRef> attachmentRefs)
        {
            this.attachmentRefs = attachmentRefs;
        }

        @Override
        protected Void doInBackground(Void... ignore)
        {
            if (currentTaskId != RESIZE_ACTUAL)
            {
                resizeImageAttachments();
            }

            MimeMessage message;
            try
            {
                message = buildMimeMessage(false, attachmentRefs);
            }
            catch (MessagingException e)
            {
                MailComponents.getInstance().getManager()
                        .getErrorLogger()
                        .log(account != null ? account.getEmail() : "", "SendMail",
                                "create new message exception：" + e.getMessage());
                Log.e("k9", "Failed to create new message for send or save.", e);
                throw new RuntimeException("Failed to create a new message for send or save.", e);
            }

            try
            {
                contactHelper.markAsContacted(message.getRecipients(Message.RecipientType.TO));
                contactHelper.markAsContacted(message.getRecipients(Message.RecipientType.CC));
                contactHelper.markAsContacted(message.getRecipients(Message.RecipientType.BCC));
            }
            catch (Exception e)
            {
                MailComponents
                        .getInstance()
                        .getManager()
                        .getErrorLogger()
                        .log(account != null ? account.getEmail() : "", "SendMail",
                                "mark contact as contacted exception：" + e.getMessage());
                Log.e("k9", "Failed to mark contact as contacted.", e);
            }

            if (!AccountUtils.isThirdPartyAccount(account))
            {
                Mail189App.cloudManager.reportAction(account, "sendEmail");
            }

            MessageController.getInstance(getApplication()).sendMessage(account, message, null);

            // Read pending message ID before clearing state.
            long previousDraftId = draftId;
            draftId = -1;
            // draftId is reset before the delete, so a later run does not delete the same draft
            // again.
            if (previousDraftId != -1)
            {
                // Do not keep any previously saved draft.
                MessageController mc = MessageController.getInstance(getApplication());
                mc.deleteDraft(account, previousDraftId);
            }

            return null;
        }
    }

    /**
     * Grid adapter over attachments; getCount adds a trailing cell when any exist, e.g. 2
     * attachments give 3 cells, and that cell shows only the divider while getItem returns null
     * for it.
     */
    public class AttachmentAdapter extends BaseAdapter
    {
        public ArrayList<Attachment> attachments = new ArrayList<Attachment>();

        @Override
        public int getCount()
        {
            return attachments.size() == 0 ? 0 : (attachments.size() + 1);
        }

        @Override
        public long getItemId(int position)
        {
            // No need for this
            return 0;
        }

        @Override
        public Object getItem(int position)
        {
            if (position < attachments.size())
            {
                return attachments.get(position);
            }
            return null;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent)
        {

            if (null == v)
            {
                v = LayoutInflater.from(MessageCompose.this).inflate(LayoutIds.compose_attachment_item, null);
            }

            // The holder is created once per view and stored as its tag for reuse.
            AttachmentViewHolder h = (AttachmentViewHolder)v.getTag();
            if (h == null)
            {
                h = new AttachmentViewHolder();
                h.thumbnail = (ImageView)v.findViewById(IdRes.attachment_thumbnail);
                h.icon = (ImageView)v.findViewById(IdRes.attachment_icon);
                v.findViewById(IdRes.attachment_status);
                h.nameView = (TextView)v.findViewById(IdRes.attachment_name);
                h.sizeView = (TextView)v.findViewById(IdRes.attachment_size);
                h.container = (RelativeLayout)v.findViewById(IdRes.attachment_container);
                h.divider = v.findViewById(IdRes.attachment_divider);
                v.setTag(h);
            }
            if (position == getCount() - 1)
            {
                h.divider.setVisibility(View.VISIBLE);
                h.container.setVisibility(View.GONE);
                return v;
            }
            else
            {
                h.divider.setVisibility(View.GONE);
                h.container.setVisibility(View.VISIBLE);
            }

            final Attachment attachment = (Attachment)getItem(position);
            final String fileName = attachment.name;
            h.nameView.setText(fileName);
            h.sizeView.setText(attachment.size <= 0 ? "" : TimeFormatter.formatSize(MessageCompose.this,
                    attachment.size));
            // Images without a server path show a Glide thumbnail, center-cropped with a
            // placeholder; other files show a type icon and their name.
            if (attachment.serverPath == null && CommonUtils.isImageFile(fileName))
            {
                h.icon.setVisibility(View.GONE);
                h.nameView.setVisibility(View.GONE);
                h.thumbnail.setVisibility(View.VISIBLE);

                GlideBuilder builder = new GlideBuilder(context);
                int cacheSize = 50 * 1024 * 1024; // 50MB
                builder.setDiskCache(new InternalCacheDiskCacheFactory(context, cacheSize));

                com.bumptech.glide.DrawableTypeRequest<Uri> requestBuilder = Glide.with(context).load(
                    attachment.uri);
                requestBuilder.placeholder(DrawableRes.attachment_placeholder);
                requestBuilder.centerCrop();
                requestBuilder.into(h.thumbnail);
            }
            else
            {
                h.thumbnail.setVisibility(View.GONE);
                h.icon.setVisibility(View.VISIBLE);
                h.nameView.setVisibility(View.VISIBLE);
                CommonUtils.setFileTypeIcon(h.icon, fileName);
            }
            // Tapping a cell removes the attachment: its server reference goes by sourceUri, a
            // pending download has its part deleted from the fetched source message, and the grid
            // refreshes with the change recorded.
            h.container.setOnClickListener(new View.OnClickListener()
            {

                public void onClick(View v)
                {
                    removeAttachment(attachment.sourceUri);
                    if (attachment.pendingDownload)
                    {
                        Message message = null;
                        try
                        {
                            message = MailMessageFetcher.create().fetchMessage(
                                account, messageReference.folderName,
                                messageReference.uid);
                        }
                        catch (CancellationException e1)
                        {
                            e1.printStackTrace();
                            return;
                        }
                        catch (Exception e1)
                        {
                            e1.printStackTrace();
                            return;
                        }

                        Part removePart = findAttachmentPart(message, attachment.attachmentId, account);
                        MessageController.getInstance(getApplication()).deleteAttachmentPart(account, message, removePart);
                    }
                    AttachmentAdapter.this.attachments.remove(attachment);
                    refreshAttachmentList(false);
                    hasChanges = true;
                }
            });
            return v;
        }
    }
    // ---- Entries named by callers elsewhere in the app; each starts the compose screen through
    // the static above that does the work.

    public static void startCompose(Context context, Account account) {
        actionCompose(context, account);
    }

    public static void startSocialCompose(Context context, Account account, boolean showTips) {
        actionSocialCompose(context, account, showTips);
    }

    public static void actionComposeWithTips(Context context, Account account, boolean showTips) {
        actionSocialCompose(context, account, showTips);
    }

    public static void startReply(Context context, Account account, Message message, boolean replyAll,
                                  String messageBody, Uri uri) {
        actionReply(context, account, message, replyAll, messageBody, uri);
    }

    public static void startForward(Context context, Account account, Message message, String messageBody,
                                    boolean socialEmail, Uri uri) {
        actionForward(context, account, message, messageBody, socialEmail, uri);
    }

    public static void actionEditDraft(Context context, Account account, MessageReference messageReference) {
        startEditDraft(context, account, messageReference);
    }

    /**
     * A new mail with the file behind uri attached.
     */
    public static void actionComposeWithUri(Context context, Account account, Uri uri) {
        startFileViewCompose(context, account, uri);
    }

    public static void actionComposeWithCloudFiles(Context context, Account account,
                                                   ArrayList<HashMap<String, String>> files) {
        startShareFiles(context, account, files);
    }

    // ---- Members the pieces call but none of them holds.

    private void requestPermissions(String[] permissions, int requestCode, PermissionResultHandler handler) {
        requestPermissionsWithCallback(permissions, requestCode, handler);
    }

    private void initRecyclerView() {
        initEventList();
    }

    /**
     * The calendar-result handler in onActivityResult works on the event list built by
     * initEventList.
     */
    private void initAdapterData() {
        eventAdapter = attachmentAdapter2;
    }

    private void setupEditorCallback() {
        registerStyleListener();
    }

    /**
     * Last step of onCreate: listen for the send-error broadcast (onDestroy unregisters it) and
     * show the event list only for the current account.
     */
    private void finishSetup() {
        registerErrorReceiver();
        quotedPrefixBuilder();
    }

    private void quotedPrefixBuilder() {
        updateAttachmentListVisibility();
    }

    /**
     * Plain-text signature of the current account (or the app-wide one).
     */
    private String getSignatureText() {
        return getDefaultSignature();
    }

    /**
     * Rebuilds the signature preview rows from the current signature settings.
     */
    private void refreshSignature() {
        resolveSignatureText();
    }

    private void refreshSignatureLabel() {
        refreshSignature();
    }

    /**
     * Shows the sender of the restored identity and its signature.
     */
    private void refreshIdentity() {
        if (identity != null && !TextUtils.isEmpty(identity.getEmail())) {
            accountLabel.setText(CommonUtils.normalizeAddress(identity.getEmail(), true));
        }
        refreshSignature();
    }

    private String buildSignatureFooter() {
        // The footer is the e-seal HTML, or null when no seal was loaded.
        return buildSignetHtml();
    }

    private TextBody buildTextBody(boolean savingDraft) {
        return buildMessageBody(savingDraft);
    }

    private void updateDraftCode() {
        updateDraftFlags();
    }

    private void setFontSizeSelected(boolean selected) {
        setTextStyleMode(selected);
    }

    /**
     * true shows the recipient bubbles, false folds them into one-line summaries.
     */
    private void updateInputFocus(boolean expanded) {
        updateRecipientsVisibility(expanded);
    }

    private void setRecipientsExpanded(boolean expanded) {
        updateRecipientsVisibility(expanded);
    }

    private void setRecipientsCollapsed(boolean collapsed) {
        // Passes the negation, so true folds the recipients into summaries.
        updateRecipientsVisibility(!collapsed);
    }

    private void updateRecipientHint() {
        updateSuggestions();
    }

    private void startContactChooser(int requestCode) {
        chooseContacts(requestCode);
    }

    private void confirmAddresses(ArrayList<String> invalidAddresses) {
        showAddressListDialog(invalidAddresses);
    }

    /**
     * The attachment picker's "saved" entry: attachments already downloaded to the device.
     */
    private void saveAttachments() {
        openDownloadedAttachments();
    }

    /**
     * True once the user ticked "don't remind" in the share dialog after a send.
     */
    private boolean isRemindDisabled() {
        return Preferences.getPreferences(this).getSharedPreferences()
                .getBoolean("no_remind_compose_social_email", false);
    }

    private CancelRegistry collectAttachmentRefs() {
        // SendMailTask takes the registry from getLoader() as its CancelRegistry.
        return getLoader();
    }

    private void addAddresses(MultiAutoCompleteTextView view, Address[] addresses) {
        appendAll(view, addresses);
    }

    /**
     * Adds every address of the list to view; returns whether the list had any.
     */
    private boolean addRecipients(MultiAutoCompleteTextView view, List<String> addresses) {
        if (addresses == null || addresses.isEmpty()) {
            return false;
        }
        for (String address : addresses) {
            appendAll(view, Address.parse(address));
        }
        return true;
    }

    /**
     * initializeFromMailto fills these views; they are the compose screen's own fields.
     */
    private void handleMailtoUri(Uri uri) {
        toView = toInput;
        ccView = ccInput;
        bccView = bccInput;
        subjectView = subjectInput;
        bodyEditor = editorBridge;
        initializeFromMailto(uri);
    }

    /**
     * Attaches the source message's parts; false when one of them is not stored locally.
     */
    private boolean attachSourceParts(Part message, int depth) throws MessagingException {
        return loadInlineParts(message, depth);
    }

    /**
     * Removes the download-link blocks from html, adding their attachments to the list.
     */
    private String extractAttachments(String html) {
        return extractDownloadAttachments(html);
    }

    private ArrayList<Attachment> parseAttachmentBlock(String block) {
        return parseAttachmentList(block);
    }

    /**
     * Appends the text around the remaining link blocks to builder and returns the tail; the
     * blocks' attachments join downloadAttachments.
     */
    private String processRemainingHtml(StringBuilder builder, String html) {
        // attachDownloadList refers to the same list as downloadAttachments, so
        // stripAttachmentBlocks adds to the list that extractDownloadAttachments later shows.
        attachDownloadList = downloadAttachments;
        return stripAttachmentBlocks(builder, html);
    }
}
