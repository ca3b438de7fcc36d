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
import app.calendar.error.CalendarException;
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

public class MessageCompose extends K9Activity implements View.OnClickListener, View.OnFocusChangeListener {

    /**
     * Copies the content behind uri into a new file in the hand-draw directory on a background
     * thread, then adds it as an attachment on the UI thread. The registry is handed to the
     * superclass.
     */
    private class HandDrawSaveTask extends AutoCancelTask<Void, Void, String> {
        Uri uri;

        public HandDrawSaveTask(CancelRegistry registry, Uri uri) {
            super(registry);
            this.uri = uri;
        }

        @Override
        protected void onPostExecute(String path) {
            super.onPostExecute(path);
            if (path != null) {
                addAttachmentView(path);
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            String path = null;
            File file = null;
            try {
                InputStream stream = context.getContentResolver().openInputStream(uri);
                String timestamp = String.valueOf(System.currentTimeMillis());
                File dir = AppStorage.getHandDrawDir();
                // The name depends only on the current millisecond. For example, 1700000000000
                // gives handdraw_1700000000000.jpg.
                file = new File(dir, "handdraw_" + timestamp + ".jpg");
                IOUtils.copy(stream, new FileOutputStream(file));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Returns null only when opening the stream or resolving the directory throws, because
            // file is still unassigned then. An exception during the copy still returns the path
            // of the partly written file, and onPostExecute adds it.
            return file != null ? file.getPath() : path;
        }
    }

    /**
     * Holds the views of one attachment row.
     */
    class AttachmentViewHolder {
        ImageView icon;
        ImageView thumbnail;
        TextView nameView;
        TextView sizeView;
        RelativeLayout container;
        View divider;
    }

    class AttachmentInfo {
        String value;
        String address;
    }

    /**
     * NONE is the state before setPanelState is first called.
     */
    private enum VisibilityState {
        NONE,
        SHOW,
        HIDE
    }
    /**
     * This matches a leading "AW" followed by ':' or whitespace, plus any further whitespace, in
     * any case. For "aw:  Hello" the match is "aw:  ".
     */
    private static final Pattern replyPrefixPattern = Pattern.compile("^AW[:\\s]\\s*", Pattern.CASE_INSENSITIVE);
    private static int RESIZE_ACTUAL = 0;
    private static int RESIZE_SMALL = 1;
    private static int RESIZE_MEDIUM = 2;
    private static int RESIZE_LARGE = 3;
    /**
     * Group 1 captures the first opening tag with its attributes, matched case-insensitively
     * across lines. "<HTML lang=en>" is captured. "<htmlx>" is not, because "html" must be
     * followed by '>' or whitespace.
     */
    private static final Pattern htmlTagPattern = Pattern.compile("(?si:.*?(<html(?:>|\\s+[^>]*>)).*)");
    private static final Pattern headStartPattern = Pattern.compile("(?si:.*?(<head(?:>|\\s+[^>]*>)).*)");
    private static final Pattern BODY_PATTERN = Pattern.compile("(?si:.*?(<body(?:>|\\s+[^>]*>)).*)");
    /**
     * The greedy prefix makes group 1 the last closing tag in the text, not the first.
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
    private com.fsck.k9.c_2 mailSettings;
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
    /**
     * quoteContainer holds the quoted text, shown either as an edit field or as a web view.
     */
    private View quoteContainer;
    public AttachmentAdapter attachmentAdapter;
    private EditText quotedTextEdit;
    private View formatToolbar;
    private MessageWebView quoteWebView;
    private View formatPanel;
    private ComposeDraft composeDraft;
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
    private com.fsck.k9.e_2 mailHelper;
    private ImageView attachmentArrow;
    private ImageView calendarIcon;
    private TextView attachmentSummaryView;
    private TextView calendarTitleView;
    private RecyclerView eventList;
    private MessageReference messageReference;
    private WebEditor editorBridge;
    private EventListAdapter eventAdapter;
    private Message message;
    private WebEditor htmlBridge;
    private CalendarSyncManager calendarService;
    private String inReplyTo;
    private String references;
    private CalendarAccount calendarAccount;
    private Handler handler;
    private String quotedText;
    private ImageActionDialog imageActionDialog;
    private Uri cameraImageUri;
    private View bubbleHintView;
    private RecyclerView suggestionList;
    private boolean contentChanged;
    private Account.c_2 composeMode;
    private AddressListAdapter suggestionAdapter;
    private boolean isEncrypted;
    private MultiAutoCompleteTextView focusedInput;
    private boolean hasAttachments;
    private LinearLayout toContainer;
    private LinearLayout fontSizeBar;
    private TextView fromTitleView;
    private LinearLayout fontColorBar;
    private ComposeSession composeSession;
    private LinearLayout ccContainer;
    private LinearLayout styleBar;
    private String identityName;
    private LinearLayout bccContainer;
    private FrameLayout attachmentFrame;
    private View ccBccDivider;
    private FrameLayout imageFrame;
    private boolean sourceMessageProcessed = false;
    private int draftFlags = 0;
    private boolean isForwarding = false;
    private VisibilityState panelState = VisibilityState.NONE;
    private PgpData pgpData = null;
    private boolean identityChanged = false;
    private boolean hasChanges = false;
    private boolean isRequestingReceipt = false;
    DialogUtils.LoadingDialog progressDialog;
    boolean discardPending;
    private long draftId;
    private List<String> attachmentUris;
    ArrayList<ServerSideAttachmentRef> serverAttachments;
    private ArrayList<AttachmentInfo> imageAttachments;
    private HashMap<String, String> contentIdMap;
    private CancelRegistry asyncTaskHelper;
    private ExecutorService saveExecutor;
    private ExecutorService uploadExecutor;
    private long lastSaveTime;
    private int pendingCount;
    int pendingRequest;
    private ComposeListener messagingListener;
    private boolean receiverRegistered;
    private BroadcastReceiver broadcastReceiver;
    boolean isSaving;
    private int attachmentCounter;

    public MessageCompose() {
        Arrays.asList(new EditorStyle[] { EditorStyle.SIZE, EditorStyle.COLOR, EditorStyle.BOLD,
                EditorStyle.UNORDERED_LIST, EditorStyle.JUSTIFY_CENTER, EditorStyle.BLOCK_QUOTE });
        progressDialog = null;
        discardPending = false;
        // -1 means no saved draft. onBackPressed uses it to choose between the discard wording and
        // the update wording.
        draftId = -1L;
        attachmentUris = new ArrayList<>();
        serverAttachments = new ArrayList<>();
        imageAttachments = new ArrayList<>();
        contentIdMap = new HashMap<>();
        asyncTaskHelper = new CancelRegistry();
        // With one thread each, saves run one at a time in submission order, and uploads do too. A
        // save and an upload can still overlap.
        saveExecutor = Executors.newFixedThreadPool(1);
        uploadExecutor = Executors.newFixedThreadPool(1);
        lastSaveTime = 0L;
        pendingCount = 0;
        pendingRequest = 0;
        messagingListener = new ComposeListener();
        receiverRegistered = false;
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts are ignored while receiverRegistered is false.
                if (!receiverRegistered) {
                    return;
                }
                if (intent.getAction().equals("err_code")) {
                    int errorCode = intent.getIntExtra(ShareResult.EXTRA_ERROR_CODE, 0);
                    intent.getStringExtra("client");
                    // Translate the reported code into the app's own error codes
                    switch (errorCode) {
                        // For example, a reported -4 becomes -2 and a reported 1 becomes -3. Codes
                        // outside -4..1 keep their value.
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
                    // After the mapping only a reported 0 ends up as 0, and unknown codes pass
                    // through unchanged. So the toast is skipped only when the reported code is 0.
                    if (errorCode != 0) {
                        CommonUtils.showShortToast(MessageCompose.this,
                                "\u90ae\u4ef6\u5df2\u4fdd\u5b58\u81f3\u5df2\u53d1\u9001");
                    }
                }
            }
        };
        // Set to true while a save is in progress.
        isSaving = false;
        // Attachment numbering starts at 1.
        attachmentCounter = 1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This is cleared first, so every result resets it, including PGP results and cancelled
        // ones.
        isRequestingReceipt = false;
        // PGP results are consumed here and get no further handling.
        if (CommonUtils.handlePgpActivityResult(this, requestCode, resultCode, data, pgpData)) {
            return;
        }

        // A cancelled or failed result drops any pending camera uri. Otherwise a later successful
        // result for another request would attach a stale capture.
        if (resultCode != RESULT_OK) {
            cameraImageUri = null;
            return;
        }

        // QQ share result
        if (requestCode == 10103) {
            Tencent.onActivityResultData(requestCode, resultCode, data, new QqShareListener(MessageCompose.this));
        }

        // A capture result is read from the stored uri, not from the intent. That is why this runs
        // before the data null check, and it returns whatever the requestCode is.
        if (cameraImageUri != null) {
            handleIncomingUri(cameraImageUri);
            hasChanges = true;
            cameraImageUri = null;
            return;
        }
        if (data == null) {
            return;
        }
        switch (requestCode) {
            case 1: {
                // When both extras are present, FILE_DATA_LIST takes precedence over
                // SELECTED_IMAGES_URI.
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

                // This is marked changed even when no list was present or the list was empty.
                hasChanges = true;
            }
                break;
            case 7:
                ArrayList shareFiles = (ArrayList) data.getSerializableExtra("share_files");
                if (shareFiles != null) {
                    addServerAttachments(shareFiles);
                    refreshAttachmentList(false);
                }
                break;
            case 12:
            case 13:
            case 14:
                // 12, 13 and 14 are the multi-contact results for To, Cc and Bcc. Every address of
                // every chosen contact is added.
                ArrayList<ContactItem> contactItems =
                        (ArrayList<ContactItem>) data.getSerializableExtra("contact_choose_emails");
                if (contactItems != null) {
                    for (ContactItem contactItem : contactItems) {
                        if (contactItem.emailAddresses.size() > 0) {
                            for (String item : contactItem.emailAddresses) {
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
                // 4, 5 and 6 are single-contact picker results for To, Cc and Bcc. When no contact
                // info can be extracted, the picked entry's name is looked up instead.
                ContactItem contact = contacts.extractInfoFromContactPickerIntent(data);
                if (contact == null) {
                    String name = findContactName(data.getData());
                    // If the lookup fails, a toast is shown and nothing is added.
                    if (name == null) {
                        CommonUtils.showLongToast(this,
                                getString(StringRes.contact_no_email));
                        return;
                    }
                    // The picked number is used as a 189 mailbox
                    name = name + "@189.cn";
                    // The default branch covers 6.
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
                // A contact with no email address only gets a toast. Otherwise each address is
                // added with the same display name.
                if (contact.emailAddresses.size() == 0) {
                    CommonUtils.showLongToast(this,
                            getString(StringRes.contact_no_email));
                } else if (contact.emailAddresses.size() > 0) {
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
                // -1 when the extra is missing.
                long eventId = data.getLongExtra("event_id", -1L);
                if (data.getBooleanExtra("event_delete", false)) {
                    // A deletion only updates the adapter. The calendar service is not contacted.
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
                                    // Only the first returned item is applied. A null or empty
                                    // result leaves the list unchanged.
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
                // Here the drawing screen has already written the file, so its path is attached
                // directly. No copy is made as in HandDrawSaveTask.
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
        // Focus moves to the subject first, so that no recipient input still holds focus when
        // changes are checked.
        subjectInput.requestFocus();
        // When contentChanged is false, each bubble group is told its input lost focus.
        if (!contentChanged) {
            toBubbles.onInputFocusChanged(null, false);
            ccBubbles.onInputFocusChanged(null, false);
            bccBubbles.onInputFocusChanged(null, false);
        }

        if (hasChanges()) {
            String title = getResources().getString(StringRes.compose_exit_title);
            String msg = getResources().getString(StringRes.compose_save_draft_prompt);
            String confirmTitle = getResources().getString(StringRes.compose_save);
            String editDoc = getResources().getString(StringRes.compose_discard);

            // For an existing draft, the prompt offers to update it or discard only the changes.
            if (draftId != -1L) {
                editDoc = getResources().getString(StringRes.compose_discard_changes);
                msg = getResources().getString(StringRes.compose_update_draft_prompt);
            }
            DialogUtils.showCharSequenceConfirmDialog(MessageCompose.this, title, msg, confirmTitle, editDoc,
                    new DialogUtils.ConfirmCallback() {

                        @Override
                        public void cancelClicked(TextView btnConfirm) {
                            // The cancel button means discard and close.
                            discardAndFinish();
                        }

                        @Override
                        public void yesClicked(TextView btnConfirm, Dialog dlg) {
                            // Only the save path dismisses the dialog here.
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
        // Expanding or collapsing the panel counts as a change, so pressing back afterwards shows
        // the save prompt.
        if (viewId == IdRes.compose_expand_button) {
            setPanelState(VisibilityState.SHOW);
            hasChanges = true;
        } else if (viewId == IdRes.compose_collapse_button) {
            setPanelState(VisibilityState.HIDE);
            hasChanges = true;
        } else if (viewId == IdRes.compose_to_contact_button) {
            // Until the contact_permission_confirm preference is true, a permission dialog comes
            // first and carries the target request code. Codes 4, 5 and 6 match the To, Cc and Bcc
            // cases in onActivityResult.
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
}
