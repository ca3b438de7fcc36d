/*
 * Runs a chat-style screen over ordinary mail. A background thread asks MessagingController to
 * list the inbox and sent folders. LocalMessageListener keeps the messages that match the
 * partner's address in the shared messages list, and once both folders report finished it sorts
 * them by date and hands them to MessageListAdapter on the UI thread. The adapter picks one of six
 * row layouts from folder and subject, and for voice and picture rows locates the attachment part
 * so a tap can play, show or fetch it, with fetched parts returning through AttachmentLoadListener
 * and pendingAttachments. Text replies go through SendTextTask and media replies through
 * SendAttachmentTask, and a successful send clears the list and starts a new listing. The voice
 * and picture subject strings are the only thing that tells message kinds apart, both when sending
 * and when listing.
 */
package com.cyrovio.mailapp.activity;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cn21.android.k9ext.MailApp;
import com.cn21.android.k9ext.MailMessageFetcher;
import com.cn21.android.k9ext.cache.AttachmentInfo;
import com.cn21.android.utils.AttachmentIconLoader;
import com.cn21.android.utils.AvatarUtils;
import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mailapp.AppStorage;
import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.avatar.AvatarLoader2;
import com.cyrovio.mailapp.helper.Account189Helper;
import com.cyrovio.mailapp.helper.MessageInfoLoader;
import com.cyrovio.mailapp.helper.SpeechInput;
import com.cyrovio.mailapp.mailapi.data.ServerSideAttachmentsHeader;
import com.cyrovio.mailapp.mailapi.util.AttachmentHeaderUtils;
import com.cyrovio.mailapp.view.MailRecordView;
import com.cyrovio.mailapp.view.NavigationActionBar;
import com.fsck.k9.Account;
import com.fsck.k9.Identity;
import com.fsck.k9.K9;
import com.fsck.k9.Preferences;
import com.fsck.k9.activity.MessageReference;
import com.fsck.k9.controller.MessagingController;
import com.fsck.k9.controller.MessagingListener;
import com.fsck.k9.helper.HtmlConverter;
import com.fsck.k9.mail.Address;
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
import com.fsck.k9.provider.AttachmentProvider;

import app.task.BackgroundTask;
import app.task.CancelRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

import org.apache.commons.io.IOUtils;
import org.apache.james.mime4j.codec.EncoderUtil;

/**
 * One-to-one chat screen built on mail. It lists the messages exchanged with targetAddress from
 * two folders of the account (account.getInboxFolderName() and account.getSentFolderName()), and sends text, voice and picture
 * replies as ordinary mail. The list is cleared and rebuilt on every resume and after every
 * successful send.
 */
public class MessageConversation extends K9Activity {



    /**
     * Base directory of the app's files
     */
    public final static String baseDirectory = K9.getAttachmentDefaultPath() + File.separator + "189mail" + File.separator;



    /**
     * Built from baseDirectory, so like its parent it ends with a separator and a file name can be
     * appended directly.
     */
    private final static String baseTempDirectory = baseDirectory + "tmp" + File.separator;

    /**
     * Bundle keys used by onSaveInstanceState and onRestoreInstanceState. They keep
     * mediaMsgContent and cameraPath across a recreation, because onActivityResult and
     * SendAttachmentTask read them after the camera app returns.
     */
    private static final String MEDIA_MSG_CONTENT = "MEDIA_MSG_CONTENT";

    private static final String CAMARAM_NAME = "CAMARAM_NAME";

    /**
     * First address that parseAddress finds in the CONVERSATION_TARGETADDRESS extra. It is the
     * only To recipient of every reply and the text that listed messages are filtered by.
     */
    private Address targetAddress;
    private Account account;
    /**
     * Display name of the conversation partner
     */
    private String targetName;
    private ListView listView;
    /**
     * Created by refreshMessages on the first completed listing, so it stays null until both
     * folders have been listed once; code that can run earlier checks it for null.
     */
    MessageListAdapter adapter;

    /**
     * Written by LocalMessageListener from the controller's callbacks and read or cleared on the
     * UI thread, so every change is made inside synchronized (messages). It holds only the current
     * listing, which onResume and clearMessages empty before each reload.
     */
    private List<MessageSummary> messages = new ArrayList<MessageSummary>();

    /**
     * Set in loadFromIntent. onPause and onResume use it without a null check, so a successful
     * loadFromIntent has to come before them.
     */
    private MessagingController controller;

    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


    NavigationActionBar actionBar;

    View recordPanel;
    MailRecordView recordView;

    View cameraButton;
    ImageButton recordButton;
    ImageButton keyboardButton;
    View inputPanel;
    EditText messageInput;
    TextView sendButton;

    View recordingPanel;
    TextView recordCancelView;
    TextView recordSendView;

    /**
     * Read by clearMessages after a successful send. A text send sets it to true so the input is
     * emptied; picked and captured pictures set it to false so text typed in the meantime stays.
     */
    private boolean clearInputOnSend = true;

    private Context context;

    /**
     * Shared instance that fills a MessageSummary from each listed message and tests whether the
     * target is a recipient of a sent message.
     */
    private MessageInfoLoader helper = null;

    /**
     * Holds running SendTextTask instances; each one removes itself in onPostExecute unless the
     * activity was destroyed by then.
     */
    private CancelRegistry taskQueue = new CancelRegistry();
    /**
     * Set first thing in onDestroy and checked by both send tasks in onPostExecute.
     */
    private boolean destroyed;

    /**
     * Attachment of the media message to be sent
     */
    private MessageCompose.Attachment attachment;

    /**
     * The same instance is passed to listLocalMessages and sendMessage and registered with the
     * controller in onResume, so listing results and send callbacks both arrive here. Its fields
     * track which folders have finished listing.
     */
    final LocalMessageListener listener = new LocalMessageListener();

    /**
     * 输入消息控件id
     */
    private int inputId = IdRes.conversation_input;


    /**
     * Receives part-fetch and load-for-view callbacks. It is registered in onResume, removed in
     * onPause, and also passed directly to loadMessageForView from row taps.
     */
    AttachmentLoadListener attachmentListener = new AttachmentLoadListener();


    /**
     * Subject of the next media message: the camera button sets the picture subject and the record
     * send button sets the record subject. SendAttachmentTask uses it unchanged, and the list
     * later recognises voice and picture rows only by equality with these same strings.
     */
    public String mediaMsgContent;
    private AvatarLoader2 contactImageLoader = null;
    /**
     * Partner's avatar once known, from the avatar cache or the loader callback. While it is null,
     * received rows load their avatar through AvatarUtils one row at a time.
     */
    private Bitmap contactPhoto = null;

    /**
     * Attachments being downloaded, keyed by attachment key
     */
    HashMap<String, MessageItem> pendingAttachments = new HashMap<String, MessageItem>();

    /**
     * Request code 98 sends the photo written to the path that newCameraPath stored; request code
     * 1 sends the URI the picker returned. In both cases the subject is mediaMsgContent as it
     * stands, and any other code or a non-OK result is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // 1: picked file, 98: camera capture
            if (requestCode != 1) {
                if (requestCode == 98) {
                    // False keeps the input field's text when sendMessageSucc later calls
                    // clearMessages.
                    clearInputOnSend = false;
                    // consumeCameraPath clears the stored path, so a second result for the same
                    // capture would get a fresh path with no file and stop at the exists check.
                    String path = consumeCameraPath();
                    File file = new File(path);
                    if (file.exists()) {
                        setAttachment(Uri.fromFile(file));
                        // The attachment is recorded before the network check, so an offline
                        // attempt only shows the toast and sends nothing.
                        if (CommonUtils.getActiveNetwork(this) == null) {
                            CommonUtils.showToast(this, getString(StringRes.mail_task_network_disabled));
                            return;
                        }
                        // Runs on the app's task executor; the task reads attachment,
                        // mediaMsgContent and the input field only when it runs.
                        new SendAttachmentTask().executeOnExecutor(((Mail189App) getApplication()).getTaskExecutor(),
                                new Void[0]);
                    }
                }
            } else {
                clearInputOnSend = false;
                if (data != null) {
                    setAttachment(data.getData());
                    if (CommonUtils.getActiveNetwork(this) == null) {
                        CommonUtils.showToast(this, getString(StringRes.mail_task_network_disabled));
                        return;
                    }
                    new SendAttachmentTask().executeOnExecutor(((Mail189App) getApplication()).getTaskExecutor(),
                            new Void[0]);
                }
            }
        }
    }

    /**
     * Back first closes an open record panel without showing the keyboard; only a second press
     * leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (recordPanel.getVisibility() == View.VISIBLE) {
            hideRecordPanel(false);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Order matters here. requestWindowFeature must precede setContentView, initViews needs the
     * inflated layout, and loadFromIntent must set account before thumbnailLoader reads
     * account.getUuid().
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        helper = MessageInfoLoader.getInstance(this.getApplicationContext());

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(LayoutIds.message_conversation);

        actionBar = (NavigationActionBar) findViewById(IdRes.navigation_bar);
        actionBar.getEditTitleView().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        initViews();

        Intent intent = getIntent();
        loadFromIntent(intent);
        // loadFromIntent leaves account null when the account extra matches no available account.
        // Finishing here keeps SpeechInput and thumbnailLoader setup from running without one.
        if (account == null) {
            finish();
            return;
        }

        // Recognised speech is appended to the text field found by inputId and the cursor is moved
        // to its end, so dictation adds to what was typed instead of replacing it.
        new SpeechInput(this, new SpeechInput.RecognizerCallback() {
            @Override
            public void onResult2(String result) {
                EditText editText = (EditText) findViewById(inputId);
                if (editText != null ) {
                    editText.append(result);
                    editText.setSelection(editText.getText().length());
                }
            }
        }, false);

        thumbnailLoader = new AttachmentIconLoader();
        thumbnailLoader.configure(
                account.getUuid(),
                ((Mail189App) K9.app).getTaskExecutor()
        );

    }


    @Override
    protected void onDestroy() {
        // Set before the avatar loader stops, so send tasks that finish later skip their taskQueue
        // cleanup.
        destroyed = true;
        if (contactImageLoader != null) {
            contactImageLoader.stop();
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replaces account, target and title from the new intent. The message list is reloaded by
        // the onResume that follows, not here.
        loadFromIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        // Stops any voice playback and unregisters both listeners, so no listing or attachment
        // callbacks reach a paused screen; onResume adds them back.
        if (recordView != null) {
            recordView.stopPlayback();
        }
        MessagingController.getInstance(getApplication()).removeListener(listener);
        controller.removeListener(attachmentListener);
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Fills only fields that are still null, so values set after creation win over saved ones.
        if (null == mediaMsgContent && savedInstanceState.getString(MEDIA_MSG_CONTENT) != null) {
            mediaMsgContent = savedInstanceState.getString(MEDIA_MSG_CONTENT);
        }

        if (null == cameraPath && savedInstanceState.getString(CAMARAM_NAME) != null) {
            cameraPath = savedInstanceState.getString(CAMARAM_NAME);
        }
    }

    @Override
    public void onResume() {

        // Rows are cleared first so stale rows vanish while the asynchronous reload runs. The
        // adapter gets new rows only once both folders finish listing.
        if (controller != null && account != null) {
            if (messages != null && messages.size() > 0) {
                synchronized (messages) {
                    messages.clear();
                }
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            reloadMessages();
        }

        MessagingController.getInstance(getApplication()).addListener(listener);
        controller.addListener(attachmentListener);

        // Runs on every resume. The loader is built once, but the cache lookup or avatar request
        // is repeated each time.
        initContactImage();

        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only non-null values are written, so onRestoreInstanceState finds no entry for fields
        // that were unset.
        if (mediaMsgContent != null) {
            outState.putString(MEDIA_MSG_CONTENT, mediaMsgContent);
        }

        if (cameraPath != null ){
            outState.putString(CAMARAM_NAME, cameraPath);
        }
    }

    private Address parseAddress(String string) {
        Address[] addrs = Address.parseUnencoded(string);
        return ((addrs != null && addrs.length > 0) ? addrs[0] : null);
    }

    /**
     * The personal signature is used when account signatures are disabled, and a missing one
     * becomes an empty string. Otherwise account.getAccountSignature() is returned as is. Callers always append the
     * result after a blank line.
     */
    private String getSignature() {
        String signature;
        if (!MessageSignatureSetupActivity.isAccountsSignatureEnabled()) {
            signature = MessageSignatureSetupActivity.getPersonalSignatureText();
            if (null == signature) {
                signature = "";
            }
        } else {
            signature = account.getAccountSignature();
        }
        return signature;
    }

    /**
     * A missing focus view or input service ends in the empty catch, and the call then does
     * nothing.
     */
    private void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
        }
    }


    /**
     * The loader is created only once. It is bound to this account when getEmail() has the suffix checked
     * here, and otherwise to Account189Helper's default account; with neither there is no loader
     * and no avatar request. The listener is reinstalled on every call.
     */
    private void initContactImage() {
        if (contactImageLoader == null) {
            Account avatarFromAccount = account != null && account.getEmail().endsWith("@189.cn") ? account : Account189Helper.findDefault189Account();
            if (avatarFromAccount != null) {
                String accountUuid = avatarFromAccount.getEmail();
                contactImageLoader = new AvatarLoader2();
                String userName = CommonUtils.getLoginName(avatarFromAccount);
                contactImageLoader.configure(accountUuid,
                        userName,
                        ((Mail189App) K9.app).getTaskExecutor()
                );
                contactImageLoader.setMaxCacheSize(20);
            }
        }
        if (contactImageLoader != null) {
            contactImageLoader.setListener(new AvatarLoader2.AvatarListener() {
                @Override
                public void onAvatarLoaded(String address, final Bitmap bitmap) {
                    if (bitmap != null) {
                        runIfActive(new Runnable() {
                            @Override
                            public void run() {
                                contactPhoto = bitmap;
                                if (adapter != null ) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        });
                    }
                }

                @Override
                public void onAvatarFailed(String address, Throwable throwable) {
                }

                @Override
                public void onFinished() {

                }
            });
            String headImgUrl = CommonUtils.getAlias(MessageConversation.this, targetAddress.getAddress());
            String emailAddr = TextUtils.isEmpty(headImgUrl)
                    ? targetAddress.getAddress() :
                    headImgUrl + targetAddress.getAddress().substring(targetAddress.getAddress().indexOf("@"));
            AvatarUtils.CachedAvatar cache = AvatarUtils.getCachedAvatar(context, emailAddr);
            // A cache entry stops the request even when its bitmap is null; only a missing entry
            // calls requestAvatar.
            if (cache != null) {
                if (cache.bitmap != null) {
                    contactPhoto = cache.bitmap;
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else {
                contactImageLoader.requestAvatar(emailAddr);
            }
        }
    }

    /**
     * Does nothing when the target has no address. The account name is stored under two keys, but
     * loadFromIntent reads only CONVERSATION_ACCOUNT_EMAIL and matches it case-insensitively
     * against account.getEmail().
     */
    public static void startConversation(Context context, String targetName, String accountName, Address targetAddress) {

        if (targetAddress != null && !TextUtils.isEmpty(targetAddress.getAddress())) {
            Intent intent = new Intent(context, MessageConversation.class);
            intent.putExtra("CONVERSATION_ACCOUNT_EMAIL", accountName);
            intent.putExtra("CONVERSATION_TARGETADDRESS", targetAddress.toString());
            intent.putExtra("CONVERSATION_MYADDRESS", accountName);

            intent.putExtra("CONVERSATION_TARGETNAME", targetName);

            // With this flag, an instance of this activity already in the task is brought back and
            // the activities above it are finished.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }
    }

    /**
     * Asks the input service to show the keyboard for messageInput; errors are swallowed as in
     * hideKeyboard.
     */
    private void showKeyboard() {

        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(messageInput, 0);
        } catch (Exception e) {
        }
    }

    /**
     * Swaps the text row for the recording row. The record button and input panel go, cancel
     * shows, and send stays hidden until showRecordingControls runs; the keyboard is hidden only
     * after the panel's show animation ends.
     */
    private void showRecordPanel() {
        recordPanel.setVisibility(View.VISIBLE);
        recordView.showView(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                hideKeyboard();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        recordButton.setVisibility(View.GONE);
        inputPanel.setVisibility(View.GONE);
        recordingPanel.setVisibility(View.VISIBLE);
        recordCancelView.setVisibility(View.VISIBLE);
        recordSendView.setVisibility(View.GONE);
    }

    /**
     * Undoes showRecordPanel. show is true only for the keyboard button, which then gets the
     * keyboard after the reset animation ends; the keyboard button itself is hidden here.
     */
    private void hideRecordPanel(final boolean show) {
        recordPanel.setVisibility(View.GONE);
        recordView.resetView(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (show) {
                    showKeyboard();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        keyboardButton.setVisibility(View.GONE);
        inputPanel.setVisibility(View.VISIBLE);
        recordingPanel.setVisibility(View.GONE);
    }

    /**
     * Called from the record view's onRecordCancel callback. It hides the cancel label and shows
     * the send label, whose click sends the URI from recordView.getRecordUri().
     */
    public void showRecordingControls() {
        recordCancelView.setVisibility(View.GONE);
        recordSendView.setVisibility(View.VISIBLE);
    }

    /**
     * Each clickable view gets its own ClickHandler, which branches on the view id. A new button
     * has to be registered here and also given a branch in ClickHandler.
     */
    private void initViews() {
        recordPanel = findViewById(IdRes.record_panel);
        recordView = (MailRecordView) findViewById(IdRes.record_view);
        recordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        recordView.setRecordListener(new MailRecordView.RecordListener() {
            @Override
            public void onRecordStart() {

            }

            @Override
            public void onRecordCancel() {
                showRecordingControls();
            }

            @Override
            public void onPlaybackStop() {

            }

            @Override
            public void onCancelClick() {
                hideRecordPanel(false);
            }
        });

        cameraButton = findViewById(IdRes.conversation_camera);
        recordButton = (ImageButton) findViewById(IdRes.conversation_record);
        keyboardButton = (ImageButton) findViewById(IdRes.conversation_keyboard);
        inputPanel = findViewById(IdRes.conversation_input_panel);
        messageInput = (EditText) findViewById(inputId);
        sendButton = (TextView) findViewById(IdRes.conversation_send);
        recordingPanel = findViewById(IdRes.conversation_recording_panel);
        recordCancelView = (TextView) findViewById(IdRes.record_cancel);
        recordSendView = (TextView) findViewById(IdRes.record_send);

        sendButton.setOnClickListener(new ClickHandler());
        cameraButton.setOnClickListener(new ClickHandler());
        recordButton.setOnClickListener(new ClickHandler());
        keyboardButton.setOnClickListener(new ClickHandler());
        recordSendView.setOnClickListener(new ClickHandler());

    }

    class ClickHandler implements View.OnClickListener {


        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            // Text is sent as typed, without trimming, so a string of spaces passes the empty
            // check.
            if (viewId == IdRes.conversation_send) {
                hideKeyboard();
                String message = messageInput.getText().toString();
                if (message.equals("") || message == null) {
                    CommonUtils.showToast(MessageConversation.this, context.getResources().getString(StringRes.conversation_input_empty));
                } else {
                    // The flag is set before the send so the later success callback empties the
                    // field. The field is also emptied here right away.
                    clearInputOnSend = true;
                    sendTextMessage(message);
                    messageInput.setText("");
                }
            } else if (viewId == IdRes.conversation_record) {
                // The panel opens only after both microphone and storage permissions pass. Request
                // code 0 is also used by the camera request.
                requestPermissionsWithCallback(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0, new PermissionResultHandler() {

                    @Override
                    public void onPass() {
                        showRecordPanel();
                    }
                });


            } else if (viewId == IdRes.conversation_keyboard) {
                hideRecordPanel(true);
                messageInput.requestFocus();
            } else if (viewId == IdRes.conversation_camera) {
                requestPermissionsWithCallback(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0, new PermissionResultHandler() {

                    @Override
                    public void onPass() {
                        // The subject is fixed before the camera app starts and is kept by
                        // onSaveInstanceState, so the later onActivityResult still sends a picture
                        // message.
                        mediaMsgContent = getResources().getString(StringRes.subject_picture_conversation);
                        Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // newCameraPath stores the output path in cameraPath for onActivityResult.
                        // From Android N on, a file URI handed to another app throws
                        // FileUriExposedException, so a FileProvider content URI for the same file
                        // is passed instead.
                        it.putExtra(MediaStore.EXTRA_OUTPUT, Build.VERSION.SDK_INT >= Build.VERSION_CODES.N? FileProvider.getUriForFile(MessageConversation.this.context, "com.cyrovio.mail189.fileprovider", new File(newCameraPath())) :Uri.fromFile(new File(newCameraPath())));
                        startActivityForResult(it, 98);
                    }
                });

            } else if (viewId == IdRes.record_send) {
                // The input is cleared first because buildMessage copies messageInput into the
                // body. This branch starts the task with execute rather than the app's task
                // executor.
                mediaMsgContent = getResources().getString(StringRes.subject_record_conversation);
                messageInput.setText("");
                setAttachment(recordView.getRecordUri());
                if (CommonUtils.getActiveNetwork(MessageConversation.this) == null) {
                    CommonUtils.showToast(MessageConversation.this, getString(StringRes.mail_task_network_disabled));
                    return;
                }
                new SendAttachmentTask().execute(new Void[0]);
                // The panel closes right after the task starts; the attachment field already holds
                // the recording's URI, name and size.
                hideRecordPanel(false);
            }
        }
    }

    private String cameraPath = null;

    /**
     * Builds a new path from the storage directory and the current time in milliseconds, as
     * camera_s<millis>.jpg, creating the directory if needed. The path is kept in cameraPath for
     * consumeCameraPath.
     */
    String newCameraPath() {
        File cmrDir = AppStorage.getStorageDirectory();
        String cmrPath = cmrDir.getAbsolutePath() + File.separator;
        if (!cmrDir.exists()) {
            cmrDir.mkdirs();
        }
        cameraPath = cmrPath + "camera_s" + new Date().getTime() + ".jpg";
        return cameraPath;
    }

    /**
     * Returns the path stored by newCameraPath once and clears it. Without a stored path it
     * returns a fresh timestamped name that the camera never wrote, so the exists check in
     * onActivityResult fails and nothing is sent.
     */
    String consumeCameraPath() {
        File cmrDir = AppStorage.getStorageDirectory();
        String cmrPath = cmrDir.getAbsolutePath() + File.separator;
        if (!cmrDir.exists()) {
            cmrDir.mkdirs();
        }
        if (cameraPath != null) {
            String result = new String(cameraPath);
            cameraPath = null;
            return result;
        }
        return cmrPath + "camera_s" + new Date().getTime() + ".jpg";
    }

    class AttachmentLoadListener extends MessagingListener {

        AttachmentLoadListener() {
        }

        @Override
        public void loadAttachmentStarted(Account account, Message message, Part part, Object tag, boolean requiresDownload) {
        }

        @Override
        public void onPartFetchStart(Message message, final Part part,final  AttachmentInfo attInfo) {
        }

        /**
         * The key is rebuilt from info the same way prepareAttachment and fillAttachmentInfo build
         * item.key, so it finds the row whose tap started this fetch. A failure toast appears only
         * when the fetch was not stopped on purpose. A pending row is then opened as voice (mode
         * 1) when its subject is the record subject and as picture (mode 0) otherwise, and its key
         * is dropped.
         */
        @Override
        public void onPartFetchStopped(Message message, final Part part, final AttachmentInfo info, Throwable error) {
            String attachmentKey = makeAttachmentKey(info.messageUid, info.storeData);

            if (!info.isStopped() && error != null) {
                runIfActive(new Runnable() {
                    @Override
                    public void run() {
                        CommonUtils.showToast(MessageConversation.this, context.getResources().getString(StringRes.attachment_load_failed));
                    }
                });
            }

            final MessageItem item = pendingAttachments.get(attachmentKey);
            if (item != null) {
                int mode = 0;
                if (item.subject.equals(getResources().getString(StringRes.subject_record_conversation))) {
                    mode = 1;
                } else if (item.subject.equals(getResources().getString(StringRes.subject_picture_conversation))) {
                    mode = 0;
                }

                openAttachment(part, item.fileName, item.mimeType, mode);
            }
            synchronized (pendingAttachments) {
                pendingAttachments.remove(attachmentKey);
            }
        }

        @Override
        public void loadAttachmentFailed(Account account, Message message, Part part, Object tag, String reason) {
        }

        /**
         * A finished attachment load redraws the whole list, whichever message it belongs to.
         */
        @Override
        public void loadAttachmentFinished(Account account, Message message, final Part part, Object tag) {
            runIfActive(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void loadMessageForViewFailed(Account account, String folder, String uid, Throwable t) {
            super.loadMessageForViewFailed(account, folder, uid, t);
        }

        /**
         * Ignores callbacks for other accounts (compared by getUuid()) and for uids that have no row.
         * prepareAttachment fills the row's attachment fields and opens voice or picture
         * attachments, which completes a click on a row whose part was not yet loaded.
         */
        @Override
        public void loadMessageForViewFinished(Account account, String folder, String uid, final Message message) {
            if (!MessageConversation.this.account.getUuid().equals(account.getUuid())) {
                return;
            }
            final MessageItem msgItem = adapter.findItemByUid(uid);
            if (msgItem == null) {
                return;
            }
            try {
                prepareAttachment(message, 0, message, account, msgItem);
            } catch (MessagingException e) {
                e.printStackTrace();
            }
            runIfActive(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });

        }

    }

    /**
     * Joins uid and part key with an underscore, so uid 42 and key 7 give 42_7. Row taps and the
     * fetch callback both build keys this way, which is how they match.
     */
    private String makeAttachmentKey(String messageUid, String key) {
        return messageUid + "_" + key;
    }

    /**
     * One list row. uid, folder and reference identify the message. key, partId, fileName and
     * mimeType describe its attachment and keep their defaults until fillAttachmentInfo or
     * prepareAttachment finds an attachment part. unreadCount is copied from the summary's
     * attachmentCount and shown in countView.
     */
    class MessageItem {
        String uid;
        String key;
        long partId;
        String fileName;
        String mimeType;
        String subject;
        String preview;
        int unreadCount;
        boolean read;
        String time;
        String folder;
        MessageReference reference;
    }


    /**
     * Created in onCreate for the account's uuid. Every picture row's getView replaces its single
     * listener, and the listener finds the target ImageView by tag, so any row's listener can
     * serve any row's result.
     */
    private AttachmentIconLoader thumbnailLoader;

    class MessageListAdapter extends BaseAdapter {

        private List<MessageItem> items;

        private ArrayList<MessageReference> references;

        private LayoutInflater inflater;

        public MessageListAdapter(Context context, List<MessageSummary> messages) {
            updateItems(messages);
            inflater = LayoutInflater.from(context);
        }

        /**
         * Rebuilds rows from the given summaries on the calling thread; a null list changes
         * nothing. Rows whose subject is the record or picture subject also fetch the full message
         * and get their attachment fields from fillAttachmentInfo. A failed fetch leaves those
         * fields at defaults but keeps the row, which was added before the fetch.
         */
        public void updateItems(List<MessageSummary> messages) {

            if (messages == null) {
                return;
            }

            // The first call allocates the lists; later calls clear them in place instead of
            // replacing them.
            if (items == null || references == null) {
                items = new ArrayList<MessageItem>(messages.size());
                references = new ArrayList<MessageReference>(messages.size());

            } else {
                synchronized (items) {
                    items.clear();
                }
                references.clear();
            }

            // The lock on the activity's list is held for the whole loop, so the listener cannot
            // add to it mid-copy. This depends on refreshMessages passing that same list.
            synchronized (MessageConversation.this.messages) {

                for (MessageSummary msg : messages) {

                    MessageItem item = new MessageItem();
                    item.uid = msg.messageUid;
                    item.unreadCount = msg.attachmentCount;
                    item.preview = msg.preview;
                    item.read = msg.read;
                    item.folder = msg.folderName;
                    String address = msg.getRecipientAddress();
                    item.time = msg.getFormattedDate();
                    item.reference = msg.toMessageReference();
                    item.subject = msg.subject;
                    synchronized (items) {
                        items.add(item);
                    }
                    references.add(item.reference);

                    if (item.subject.equals(getResources().getString(StringRes.subject_record_conversation)) || item.subject.equals(getResources().getString(StringRes.subject_picture_conversation))) {
                        try {
                            Message messageDetail = MailMessageFetcher.create().fetchMessage(account, item.folder, item.uid);
                            fillAttachmentInfo(messageDetail, 0, messageDetail, account, item);
                        } catch (CancellationException e) {
                            e.printStackTrace();
                            continue;
                        } catch (MessagingException e) {
                            e.printStackTrace();
                            continue;
                        } catch (Exception e) {
                            e.printStackTrace();
                            continue;
                        }
                    }
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public MessageItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Must equal the number of values getItemViewType returns (0 to 5), or view recycling can
         * hand a row the layout of another type.
         */
        @Override
        public int getViewTypeCount() {
            return 6;// 6种布局类型
        }

        /**
         * A folder equal to account.getInboxFolderName() selects the received layouts (even types); any other
         * folder selects the sent ones (odd types). The subject then picks text, voice or picture.
         */
        @Override
        public int getItemViewType(int position) {
            MessageItem message = getItem(position);
            final int viewTypeReceivedText = 0;
            final int viewTypeSentText = 1;
            final int viewTypeReceivedRecord = 2;
            final int viewTypeSentRecord = 3;
            final int viewTypeReceivedPicture = 4;
            final int viewTypeSentPicture = 5;
            if (message.folder.equals(account.getInboxFolderName())) {
                if (message.subject.equals(getResources().getString(StringRes.subject_record_conversation))) {// 语音
                    return viewTypeReceivedRecord;
                } else if (message.subject.equals(getResources().getString(StringRes.subject_picture_conversation))) {// 图片
                    return viewTypeReceivedPicture;
                } else {// 默认文字
                    return viewTypeReceivedText;
                }

            } else {
                if (message.subject.equals(getResources().getString(StringRes.subject_record_conversation))) {// 语音
                    return viewTypeSentRecord;
                } else if (message.subject.equals(getResources().getString(StringRes.subject_picture_conversation))) {// 图片
                    return viewTypeSentPicture;
                } else {// 默认文字
                    return viewTypeSentText;
                }
            }
        }

        /**
         * On first use, inflates one of six layouts and stores its views in an ItemViewHolder kept
         * as the view's tag. A recycled view already has the right layout because the list
         * recycles per view type. Every call fetches the message from local storage again, both
         * for thumbnail loading and for the button actions.
         */
        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            final MessageItem item = getItem(position);
            int viewType = getItemViewType(position);

            ItemViewHolder finalHolder = null;
            View view = convertView;
            if (view == null) {
                ItemViewHolder holder = new ItemViewHolder();
                switch (viewType) {
                    case 0:// 文字收件
                        view = this.inflater.inflate(LayoutIds.conversation_text_received, null);
                        break;
                    case 1:// 文字发件
                        view = this.inflater.inflate(LayoutIds.conversation_text_sent, null);
                        break;
                    case 2:// 录音收件
                        view = this.inflater.inflate(LayoutIds.conversation_record_received, null);
                        break;
                    case 3:// 录音发件
                        view = this.inflater.inflate(LayoutIds.conversation_record_sent, null);
                        break;
                    case 4:// 图片收件
                        view = this.inflater.inflate(LayoutIds.conversation_picture_received, null);
                        break;
                    case 5:// 图片发件
                        view = this.inflater.inflate(LayoutIds.conversation_picture_sent, null);
                        break;

                    default:
                        break;
                }
                if (view != null) {
                    holder.timeView = (TextView) view.findViewById(IdRes.item_time);
                    holder.subjectView = (TextView) view.findViewById(IdRes.item_subject);
                    holder.snippetView = (TextView) view.findViewById(IdRes.item_snippet);
                    holder.badgeView = (ImageView) view.findViewById(IdRes.item_badge);
                    holder.countView = (TextView) view.findViewById(IdRes.item_count);
                    holder.unreadIcon = (ImageView) view.findViewById(IdRes.item_unread);
                    holder.container = (LinearLayout) view.findViewById(IdRes.item_container);
                    holder.saveButton = (ImageButton) view.findViewById(IdRes.item_record);
                    holder.openButton = (ImageView) view.findViewById(IdRes.item_picture);
                    holder.thumbnailView = (ImageView) view.findViewById(IdRes.item_avatar);

                    view.setTag(holder);
                }
                finalHolder = holder;
            } else {
                if (view != null) {
                    ItemViewHolder holder = (ItemViewHolder) view.getTag();
                    finalHolder = holder;
                }
            }

            // The tag is account.getUuid() followed by partId. The thumbnail listener finds the
            // ImageView by rebuilding the same string, so a recycled view with a new tag no longer
            // gets the old image.
            finalHolder.openButton.setTag(account.getUuid() + item.partId);
            // Only text rows show a subject; a blank one shows the no-subject string.
            String subject = item.subject;

            switch (viewType) {
                case 0:
                case 1:
                    boolean hasSubject = !com.fsck.k9.helper.StringHelper.isBlank(subject);
                    if (hasSubject) {
                        finalHolder.subjectView.setText(subject);
                    } else {
                        finalHolder.subjectView.setText(getResources().getString(StringRes.no_subject));
                    }

                    break;

                case 2:
                case 3:
                case 4:
                case 5:
                    // record message
                    break;

                default:
                    break;
            }

            String previewString = item.preview;
            // At most 48 characters are kept and "..." is always added. A 60-character preview
            // shows its first 48 plus "...", and a 10-character one shows all 10 plus "...".
            String emailSnippet = new StringBuilder().append((previewString.length() > 48) ? previewString.substring(0, 48) : previewString).append("...").toString();
            finalHolder.snippetView.setText(emailSnippet);
            int count = item.unreadCount;
            String countString = new StringBuilder().append("" + count).toString();
            finalHolder.countView.setText(countString);
            // For text rows countView is always hidden, and the badge shows when the count is
            // above zero and the layout has a badge view. Other row types leave both as inflated.
            switch (viewType) {
                case 0:
                case 1:
                    if (count > 0 && finalHolder.badgeView != null) {
                        finalHolder.countView.setVisibility(View.GONE);
                        finalHolder.badgeView.setVisibility(View.VISIBLE);
                    } else {
                        finalHolder.countView.setVisibility(View.GONE);
                        finalHolder.badgeView.setVisibility(View.GONE);
                    }
                    break;

                case 2:
                case 3:
                case 4:
                case 5:
                    // record message
                    break;

                default:
                    break;
            }
            boolean read = item.read;
            if (read) {
                finalHolder.unreadIcon.setVisibility(View.GONE);
            } else {
                finalHolder.unreadIcon.setVisibility(View.VISIBLE);
            }
            String time = item.time;
            finalHolder.timeView.setText(time);

            final ItemViewHolder rowHolder = finalHolder;
            // Opens the full message with an empty reference list and marks the row read; only the
            // in-memory item and its icon change here.
            finalHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<MessageReference> messageReferences = new ArrayList<MessageReference>();
                    MessageView.start(MessageConversation.this, item.reference, messageReferences, getIntent());
                    if (!item.read) {
                        item.read = true;
                        rowHolder.unreadIcon.setVisibility(View.GONE);
                    }
                }
            });
            Message mailMessage = null;
            try {
                // A failed fetch leaves message null, which skips the content-URI thumbnail and
                // makes the picture tap do nothing.
                mailMessage = MailMessageFetcher.create().fetchMessage(account, item.folder, item.uid);
            } catch (CancellationException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            final Message message = mailMessage;
            // Picture rows first try the stored body's content URI for the thumbnail. When the
            // message, part or body is missing, or that call throws, loadIcon is asked by part id
            // instead.
            if (viewType == 4 || viewType == 5) {
                boolean thumb = false;
                int width = CommonUtils.dip2px(getApplicationContext(), 66.0F);
                int height = CommonUtils.dip2px(getApplicationContext(), 90.0F);
                if (thumbnailLoader != null) {
                    thumbnailLoader.setListener(new AttachmentIconLoader.LoadListener() {
                        @Override
                        public void onLoaded(final long partId, final Bitmap bitmap) {
                            runIfActive(new Runnable() {
                                @Override
                                public void run() {
                                    // The view is looked up by the tag set above, so a row
                                    // recycled for another part since the request was made is not
                                    // updated.
                                    ImageView view = (ImageView) parent.findViewWithTag(account.getUuid() + partId);
                                    if (view != null) {
                                        Bitmap bitmapResize = AvatarUtils.resizeBitmap(bitmap, CommonUtils.dip2px(MessageConversation.this, 80.0F));
                                        view.setImageBitmap(bitmapResize);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onError(final long partId, Throwable t) {
                            // On error the matching view shows the default attachment picture.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ImageView view = (ImageView) parent.findViewWithTag(account.getUuid() + partId);
                                    if (view != null) {
                                        view.setImageResource(DrawableRes.attachment_image_default);
                                    }
                                }
                            });
                        }
                    });
                }
                if (message != null) {
                    Part part = findAttachmentPart(message, item.partId, account);
                    if (part != null && part.getBody() != null) {
                        Uri contentUri = null;
                        try {
                            contentUri = ((LocalStore.LocalAttachmentBody) part.getBody()).getContentUri();
                            thumbnailLoader.loadIconFromUri(getApplicationContext(),
                                    item.partId,
                                    width,
                                    height,
                                    contentUri);
                            thumb = true;
                        } catch (Exception e) {
                        }
                    }
                }
                if (!thumb) {
                    if (thumbnailLoader != null) {
                        try {
                            thumbnailLoader.loadIcon(getApplicationContext(),
                                    item.partId,
                                    width,
                                    height);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // Picture tap. With no message nothing happens. When the part is absent, the whole
            // message is loaded for view and loadMessageForViewFinished opens it. A present body
            // opens at once in mode 0. Otherwise earlier pending fetches are cancelled, a part
            // fetch starts, and the row is stored under item.key so onPartFetchStopped can open it
            // when the data arrives.
            finalHolder.openButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (message == null) {
                        return;
                    }

                    Part part = findAttachmentPart(message, item.partId, account);
                    if (part == null) {
                        controller.loadMessageForView(MessageConversation.this.account,
                                item.folder, item.uid,
                                attachmentListener
                        );
                        CommonUtils.showToast(getApplicationContext(), MessageConversation.this.context.getResources().getString(StringRes.attachment_loading));
                        return;
                    }

                    if (part.getBody() != null) {
                        openAttachment(part, item.fileName, item.mimeType, 0);
                        return;
                    }

                    // Clearing first keeps at most one attachment download pending at a time.
                    if (pendingAttachments != null && pendingAttachments.size() > 0) {
                        releasePendingAttachments();
                    }
                    if (controller.startPartFetch(MessageConversation.this.account,
                            message, part)) {
                        synchronized (pendingAttachments) {
                            pendingAttachments.put(item.key, item);
                        }
                    }

                    CommonUtils.showToast(getApplicationContext(), MessageConversation.this.context.getResources().getString(StringRes.attachment_loading));

                }
            });
            // Voice tap. It follows the same steps as the picture tap but opens in mode 1, so the
            // part plays in recordView, and it fetches the message again at tap time instead of
            // reusing the one from getView.
            finalHolder.saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row is marked read before any check, so it stays marked even when the
                    // fetch below fails.
                    item.read = true;
                    Message message = null;
                    try {
                        message = MailMessageFetcher.create().fetchMessage(account, item.folder, item.uid);
                    } catch (CancellationException e) {
                        e.printStackTrace();
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                    Part part = findAttachmentPart(message, item.partId, account);
                    if (part == null) {
                        controller.loadMessageForView(MessageConversation.this.account,
                                item.folder, item.uid,
                                attachmentListener
                        );
                        CommonUtils.showToast(getApplicationContext(), MessageConversation.this.context.getResources().getString(StringRes.attachment_loading));
                        return;
                    }

                    if (part.getBody() != null) {
                        openAttachment(part, item.fileName, item.mimeType, 1);
                        return;
                    }

                    if (pendingAttachments != null && pendingAttachments.size() > 0) {
                        releasePendingAttachments();
                    }
                    if (controller.startPartFetch(MessageConversation.this.account,
                            message, part)) {
                        synchronized (pendingAttachments) {
                            pendingAttachments.put(item.key, item);
                        }
                    }
                    CommonUtils.showToast(getApplicationContext(), MessageConversation.this.context.getResources().getString(StringRes.attachment_loading));
                }
            });
            // Only received rows (types 0, 2 and 4) show the partner's avatar.
            if ((viewType == 0 || viewType == 2 || viewType == 4) && finalHolder.thumbnailView != null) {
                if (contactPhoto == null){
                    if (targetAddress != null) {

                        String headImgUrl = CommonUtils.getAlias(MessageConversation.this, targetAddress.getAddress());
                        String emailAddress = TextUtils.isEmpty(headImgUrl)
                                ? targetAddress.getAddress() :
                                headImgUrl + targetAddress.getAddress().substring(targetAddress.getAddress().indexOf("@"));

                        AvatarUtils.loadAvatar(context, account, finalHolder.thumbnailView, new Address(emailAddress, targetAddress.getPersonal()));
                    } else{
                        // Reached only when targetAddress is null, and passes that null on.
                        AvatarUtils.loadAvatar(context, account, finalHolder.thumbnailView, targetAddress);
                    }
                } else {
                    Bitmap bitmapResize = AvatarUtils.resizeBitmap(contactPhoto, CommonUtils.dip2px(MessageConversation.this, 80.0F));
                    finalHolder.thumbnailView.setImageBitmap(bitmapResize);
                }
            }

            return view;
        }

        /**
         * Linear search under the items lock. The first row with the uid wins, and null means the
         * uid is not listed.
         */
        public MessageItem findItemByUid(String uid) {
            synchronized (items) {
                for (MessageItem msgItem : items) {
                    if (msgItem.uid.equals(uid)) {
                        return msgItem;
                    }
                }
            }
            return null;
        }

    }


    class ItemViewHolder {
        TextView subjectView;
        TextView snippetView;
        TextView countView;
        ImageView badgeView;
        TextView timeView;
        ImageView unreadIcon;
        LinearLayout container;
        ImageButton saveButton;
        ImageView openButton;
        ImageView thumbnailView;

    }

    /**
     * Picks the account whose getEmail() equals the extra, ignoring case. Without a match it shows a
     * message and returns, leaving account, targetAddress and controller as they were.
     */
    private void loadFromIntent(Intent intent) {
        Collection<Account> accounts = Preferences.getPreferences(this).getAvailableAccounts();

        String accountName = intent.getStringExtra("CONVERSATION_ACCOUNT_EMAIL");
        boolean valid = false;
        for (Account a : accounts) {
            // String.valueOf turns a null email into the text "null", so the comparison never
            // calls a method on null.
            if (String.valueOf(a.getEmail()).equalsIgnoreCase(accountName)) {
                account = a;
                valid = true;
                break;
            }
        }
        if (!valid) {
            CommonUtils.showMessage(this, "Invalid account id: " + accountName);
            return;
        }

        targetAddress = parseAddress(intent.getStringExtra("CONVERSATION_TARGETADDRESS"));
        targetName = intent.getStringExtra("CONVERSATION_TARGETNAME");

        // The list view is looked up here rather than in initViews, so onNewIntent looks it up
        // again too.
        listView = (ListView) findViewById(IdRes.conversation_list);
        controller = MessagingController.getInstance(getApplication());
        setActionBarTitle(targetName);
    }

    private void setActionBarTitle(String mcText) {
        actionBar.setTitle(mcText);
    }

    /**
     * The running task is recorded in taskQueue, and SendTextTask removes it in onPostExecute.
     */
    public void sendTextMessage(String message) {
        taskQueue.add(
                new SendTextTask(message)
                        .executeOnExecutor(((Mail189App) getApplication()).getTaskExecutor(),
                                new Void[0]
                        )
        );
    }


    /**
     * Collects the results of one reload. The two flags mark which folder has reported finished,
     * and both are reset together once both are true, so the next reload again waits for both
     * folders.
     */
    class LocalMessageListener extends MessagingListener {
        private boolean inboxLoaded = false;
        private boolean sentLoaded = false;

        @Override
        public void listLocalMessagesAddMessages(Account account, String folder, List<Message> localMessages) {

            // Each message is summarised first. Messages from other folders are then dropped,
            // since both checks below require the inbox or the sent folder.
            for (Message message : localMessages) {
                MessageSummary msgSum = new MessageSummary();
                helper.loadMessageInfo(msgSum, message,
                        new MessageFolderContext(context, message.getFolder(), MessageConversation.this.account),
                        MessageConversation.this.account
                );
                // From account.getInboxFolderName(), a message is kept when its recipient text contains the target
                // address. From account.getSentFolderName(), the recipient text must contain this account's getEmail()
                // and helper.isRecipient must accept the target. Both tests use substring
                // matching.
                if (folder.equals(MessageConversation.this.account.getInboxFolderName()) && msgSum.getRecipientAddress().contains(targetAddress.getAddress())) {
                    synchronized (messages) {
                        messages.add(msgSum);
                    }
                }
                if (folder.equals(MessageConversation.this.account.getSentFolderName()) && msgSum.getRecipientAddress().contains(MessageConversation.this.account.getEmail()) && helper.isRecipient(message, targetAddress.getAddress())) {
                    synchronized (messages) {
                        messages.add(msgSum);
                    }
                }
            }
            super.listLocalMessagesAddMessages(account, folder, localMessages);
        }

        @Override
        public void listLocalMessagesFinished(Account account, String folder) {

            // Example: the inbox finishes first, so inboxLoaded becomes true and nothing else
            // happens. When the sent folder finishes, both flags are true, they are reset, the
            // list is sorted and refreshMessages runs on the UI thread.
            boolean listFinished = false;
            if (folder.equals(account.getInboxFolderName())) {
                inboxLoaded = true;
            } else if (folder.equals(account.getSentFolderName())) {
                sentLoaded = true;
            }

            synchronized (this) {
                // Checking and resetting under one lock means only one callback sees both flags
                // set and triggers the refresh.
                if (inboxLoaded && sentLoaded) {
                    listFinished = true;
                    inboxLoaded = false;
                    sentLoaded = false;
                }
            }

            if (listFinished) {
                synchronized (messages) {
                    // Ascending dates put the newest message last, and refreshMessages scrolls to
                    // it.
                    Collections.sort(messages, new Comparator<MessageSummary>() {
                        public int compare(MessageSummary msg1, MessageSummary msg2) {
                            return msg1.date.compareTo(msg2.date);
                        }
                    });
                }
                runOnUiThread(new Runnable() {
                    public void run() {
                        refreshMessages();
                    }
                });
            }

            super.listLocalMessagesFinished(account, folder);
        }

        @Override
        public void messageUidChanged(Account account, String folder, String oldUid, String newUid) {

            runOnUiThread(new Runnable() {
                public void run() {
                }
            });
            super.messageUidChanged(account, folder, oldUid, newUid);
        }

        @Override
        public void notifyWhileSendingDone(Account account) {
            // Accounts whose getEmail() contains this domain return before super is called.
            if (account.getEmail().contains("@189.cn")) {
                return;
            }
            runOnUiThread(new Runnable() {
                public void run() {
                }
            });
            super.notifyWhileSendingDone(account);
        }

        /**
         * A successful send empties the list and starts a new listing, which picks the sent
         * message up from the sent folder.
         */
        @Override
        public void sendMessageSucc(Account account) {
            runOnUiThread(new Runnable() {
                public void run() {
                    clearMessages();
                }
            });
            super.sendMessageSucc(account);
        }

        @Override
        public void sendPendingMessagesCompleted(Account account) {
            super.sendPendingMessagesCompleted(account);
        }

        @Override
        public void sendPendingMessagesFailed(Account account) {
            super.sendPendingMessagesFailed(account);
        }

        @Override
        public void sendPendingMessagesStarted(Account account) {
            super.sendPendingMessagesStarted(account);
        }
    }

    /**
     * The first completed listing creates the adapter and attaches it; later ones rebuild its
     * rows. Selecting the last index shows the newest message, and with no rows the index is -1.
     */
    private void refreshMessages() {

        if (adapter == null) {
            adapter = new MessageListAdapter(this, messages);
            listView.setAdapter(adapter);
        } else {
            adapter.updateItems(messages);
        }
        listView.setSelection(adapter.getCount() - 1);
    }

    /**
     * Runs on the UI thread from sendMessageSucc. The input is cleared only when clearInputOnSend
     * was last set by a text send.
     */
    private void clearMessages() {
        synchronized (messages) {
            messages.clear();
        }
        if (clearInputOnSend) {
            if (messageInput != null) {
                messageInput.setText("");
            }
        }
        reloadMessages();
    }

    /**
     * Each call starts a new thread that lists the inbox and then the sent folder with the shared
     * listener. The list is rebuilt only when both report finished, and an exception from either
     * call is only printed.
     */
    private void reloadMessages() {
        new Thread() {
            public void run() {
                if (account != null) {
                    MailApp.currentAccountName = account.getEmail();
                    try {

                        controller.listLocalMessages(account, account.getInboxFolderName(), listener);
                        controller.listLocalMessages(account, account.getSentFolderName(), listener);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    /**
     * Cancels every pending part fetch, looking up each item's message and part again, then
     * empties the map.
     */
    public void releasePendingAttachments() {
        for (Map.Entry<String, MessageItem> entry : pendingAttachments.entrySet()) {
            MessageItem item = entry.getValue();
            Message message;
            try {
                message = MailMessageFetcher.create().fetchMessage(account, item.folder, item.uid);
            } catch (CancellationException e) {
                e.printStackTrace();
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            Part part = findAttachmentPart(message, item.partId, account);
            controller.cancelPartFetch(account, message, part);
        }
        synchronized (pendingAttachments) {
            pendingAttachments.clear();
        }
    }

    /**
     * Wraps the file at attachment.uri as a base64 body part. The Content-Type name goes through
     * EncoderUtil, which turns a name that needs it into an encoded word. The Content-Disposition
     * filename is written as given, together with attachment.size.
     */
    private void addAttachmentPart(MimeMultipart mimeMultipart) throws MessagingException {
        MimeBodyPart bodyPart = new MimeBodyPart(
                new LocalStore.LocalAttachmentBody(attachment.uri, getApplication()));
        bodyPart.addHeader("Content-Type",
                String.format("%s;\n name=\"%s\"",
                        attachment.mimeType,
                        EncoderUtil.encodeIfNecessary(attachment.name, EncoderUtil.Usage.WORD_ENTITY, 7)));
        bodyPart.addHeader("Content-Transfer-Encoding", "base64");
        bodyPart.addHeader("Content-Disposition",
                String.format("attachment;\n filename=\"%s\";\n size=%d",
                        attachment.name,
                        attachment.size));
        mimeMultipart.addBodyPart(bodyPart);
    }

    /**
     * Null text gives null. The sender is identity 0. The body is multipart/alternative: the HTML
     * text comes first, and a plain version made by HtmlConverter.htmlToText comes second. The input field
     * is cleared on the UI thread while the message is built.
     */
    private MimeMessage buildTextMessage(String text, boolean didSave) throws MessagingException {
        if (text == null) {
            return null;
        }
        Identity identity = account.getIdentity(0);

        MimeMessage mimeMessage = new MimeMessage();
        mimeMessage.addSentDate(new Date());
        mimeMessage.setFrom(new Address(identity.getEmail(), identity.getName()));
        mimeMessage.setRecipients(Message.RecipientType.TO, new Address[]{targetAddress});
        // This subject is neither the record nor the picture subject, so getItemViewType shows
        // such messages as text rows.
        String subject = getResources().getString(StringRes.subject_text_conversation);
        mimeMessage.setSubject(subject);
        String appName = getString(StringRes.app_phone_name);
        mimeMessage.setHeader("User-Agent", appName);
        String replyTo = identity.getReplyTo();
        if (replyTo != null) {
            mimeMessage.setReplyTo(new Address[]{new Address(replyTo)});
        }
        TextBody body = buildBody(identity, text, didSave);
        // The input is cleared through runIfActive because this builder runs on the send task's
        // background thread.
        runIfActive(new Runnable() {
            @Override
            public void run() {
                if (messageInput != null) {
                    messageInput.setText("");
                }
            }
        });
        MimeMultipart mimeMultipart = new MimeMultipart();
        mimeMultipart.setSubType("alternative");
        mimeMultipart.addBodyPart(new MimeBodyPart(body, "text/html"));
        // The plain part is derived from the HTML body, so both parts carry the same text and
        // signature.
        mimeMultipart.addBodyPart(new MimeBodyPart(new TextBody(HtmlConverter.htmlToText(body.getText())), "text/plain"));
        mimeMessage.setBody(mimeMultipart);

        // Accounts whose getEmail() contains this domain also get a ServerSideAttachmentsHeader.
        if(account.getEmail().contains("@189.cn")) {
            AttachmentHeaderUtils.attachHeader(mimeMessage, new ServerSideAttachmentsHeader());
        }

        return mimeMessage;
    }

    /**
     * Appends a blank line and the signature, then escapes the whole string for HTML; text hi with
     * signature S becomes hi, two newlines and S before escaping. The composed length covers the
     * whole escaped string from offset 0.
     */
    private TextBody buildBody(Identity identity, String text, boolean didSave) {
        Intent intent = getIntent();
        String action = intent.getAction();
        String text2 = HtmlConverter.escapeHtml(text + "\n\n" + getSignature());
        TextBody body = new TextBody(text2);
        body.setComposedMessageLength(text2.length());
        body.setComposedMessageOffset(0);
        return body;
    }

    /**
     * Searches nested multiparts depth-first and returns the first LocalAttachmentBodyPart whose
     * attachment id equals attachmentId, or null when none does.
     */
    public Part findAttachmentPart(Part p, long attachmentId, Account account) {
        Part found = null;
        if (p.getBody() instanceof Multipart) {
            Multipart mp = (Multipart) p.getBody();
            for (int i = 0; i < mp.getCount(); i++) {
                found = findAttachmentPart(mp.getBodyPart(i), attachmentId, account);
                if (found != null) {
                    return found;
                }
            }
        } else if (p instanceof LocalStore.LocalAttachmentBodyPart) {
            long id = ((LocalStore.LocalAttachmentBodyPart) p).getAttachmentId();
            if (attachmentId == id) {
                return p;
            }
        }

        return null;
    }

    /**
     * Walks the message depth-first like findAttachmentPart. Each attachment part overwrites the
     * item's name, mime type, part id and key, so with several attachments the last one stays. For
     * a record or picture subject each such part is also opened, voice in mode 1 and picture in
     * mode 0.
     */
    public void prepareAttachment(Part p, int depth, Message msg, Account account, MessageItem attachmentItem) throws MessagingException {
        if (p.getBody() instanceof Multipart) {
            Multipart mp = (Multipart) p.getBody();
            for (int i = 0; i < mp.getCount(); i++) {
                prepareAttachment(mp.getBodyPart(i), depth + 1, msg, account, attachmentItem);
            }
        } else if (p instanceof LocalStore.LocalAttachmentBodyPart) {
            String contentDisposition = MimeUtility.unfoldAndDecode(p.getDisposition());
            // getHeaderParameter with a null name yields the disposition value itself, and matches
            // needs all of it to be inline, in any letter case.
            if (contentDisposition != null && MimeUtility.getHeaderParameter(contentDisposition, null).matches("^(?i:inline)")
                    && p.getHeader("Content-ID") != null) {
                // Inline parts with a Content-ID are embedded content, not attachments
                return;
            }
            // The name comes from the Content-Type name parameter and falls back to the
            // Content-Disposition filename. Here both headers are unfolded and decoded before the
            // parameter is read.
            String name = MimeUtility.getHeaderParameter(MimeUtility.unfoldAndDecode(p.getContentType()), "name");
            if (name == null) {
                name = MimeUtility.getHeaderParameter(contentDisposition, "filename");
            }
            String mimeType = MimeUtility.getMimeTypeForViewing(p.getMimeType(), name);

            attachmentItem.fileName = name;
            attachmentItem.mimeType = mimeType;
            attachmentItem.partId = ((LocalStore.LocalAttachmentBodyPart) p).getAttachmentId();
            String key = controller.getPartKey(p);
            attachmentItem.key = makeAttachmentKey(msg.getUid(), key);

            String kind = msg.getSubject();
            if (kind != null && kind.equals(getResources().getString(StringRes.subject_record_conversation))) {// 播放语音
                openAttachment(p, name, mimeType, 1);
                return;
            }
            if (kind != null && kind.equals(getResources().getString(StringRes.subject_picture_conversation))) {
                openAttachment(p, name, mimeType, 0);
            }
        }
    }

    /**
     * Same walk and fields as prepareAttachment but opens nothing, so updateItems can call it
     * while building rows. Here the parameter is read from the unfolded header and decoded
     * afterwards.
     */
    public void fillAttachmentInfo(Part p, int depth, Message msg, Account account, MessageItem attachmentItem) throws MessagingException {
        if (p.getBody() instanceof Multipart) {
            Multipart mp = (Multipart) p.getBody();
            for (int i = 0; i < mp.getCount(); i++) {
                fillAttachmentInfo(mp.getBodyPart(i), depth + 1, msg, account, attachmentItem);
            }
        } else if (p instanceof LocalStore.LocalAttachmentBodyPart) {
            String contentDisposition = MimeUtility.unfoldAndDecode(p.getDisposition());
            if (contentDisposition != null && MimeUtility.getHeaderParameter(contentDisposition, null).matches("^(?i:inline)")
                    && p.getHeader("Content-ID") != null) {
                // Inline parts with a Content-ID are embedded content, not attachments
                return;
            }
            String name = MimeUtility.decode(MimeUtility.getHeaderParameter(MimeUtility.unfold(p.getContentType()), "name"));
            String disposition = MimeUtility.unfold(p.getDisposition());
            if (name == null) {
                name = MimeUtility.decode(MimeUtility.getHeaderParameter(disposition, "filename"));
            }
            String mimeType = MimeUtility.getMimeTypeForViewing(p.getMimeType(), name);

            attachmentItem.fileName = name;
            attachmentItem.mimeType = mimeType;
            attachmentItem.partId = ((LocalStore.LocalAttachmentBodyPart) p).getAttachmentId();
            String key = controller.getPartKey(p);
            attachmentItem.key = makeAttachmentKey(msg.getUid(), key);
        }
    }

    /**
     * First tries the provider URI for the attachment id. If AttachmentProvider.ensureFile rejects it, the
     * body's own content URI is used; if that also fails, an error is shown. Mode 1 hands the URI
     * to recordView for playback, mode 0 copies the content to a file and starts ACTION_VIEW, and
     * any other mode does nothing.
     */
    public void openAttachment(Part part, String filename, String mimeType, int mode) {
        Uri uri = AttachmentProvider.getAttachmentUri(
                account,
                ((LocalStore.LocalAttachmentBodyPart) part).getAttachmentId()
        );
        try {
            // ensureFile checks the provider URI; when it throws, the stored body's content URI is
            // tried instead.
            new AttachmentProvider().ensureFile(uri, null);
        } catch (Exception e2) {
            try {
                uri = ((LocalStore.LocalAttachmentBody) part.getBody()).getContentUri();
            } catch (Exception e) {
                runIfActive(new Runnable() {
                    @Override
                    public void run() {
                        CommonUtils.showMessage(MessageConversation.this, context.getResources().getString(StringRes.attachment_open_failed));
                    }
                });
                return;
            }

        }

        if (mode == 1) {
            recordView.setPlaybackSource(uri);
        } else if (mode == 0) {
            String storageRoot = K9.getAttachmentDefaultPath();
            if (filename == null) {
                // A part with no name is saved as attachment_temp.jpg in the attachment folder.
                filename = "attachment_temp.jpg";
            }
            // Slashes become underscores, so a/b.jpg is saved as a_b.jpg inside the storage root
            // rather than in a subfolder.
            String safeName = !com.fsck.k9.helper.StringHelper.isBlank(filename) ? filename.replaceAll("/", "_") : filename;
            File f = new File(CommonUtils.ensureDirectory(storageRoot), safeName);
            // An old file with the same name is removed before the copy.
            if (f.exists()) {
                f.delete();
            }
            FileOutputStream fis = null;
            InputStream ism = null;
            try {
                // If the copy throws, the exception is swallowed and uri keeps the value found
                // above, so the viewer is still started with it.
                fis = new FileOutputStream(f);
                ism = getApplicationContext().getContentResolver().openInputStream(uri);
                IOUtils.copy(ism, fis);
                uri = Uri.fromFile(f);
                // From Android N on, the viewer gets a FileProvider content URI for the copy, and
                // the intent flag grants it read access.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri = FileProvider.getUriForFile(context, "com.cyrovio.mail189.fileprovider", f);
                }
            } catch (Exception e) {
            } finally {
                IOUtils.closeQuietly(fis);
                IOUtils.closeQuietly(ism);
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, mimeType);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // When no app handles the type, the view-failed message naming the mime type is shown.
            try {
                startActivity(intent);
            } catch (Exception e) {
                Log.e("k9", "Could not display attachment of type " + mimeType, e);
                CommonUtils.showMessage(this.context, getString(StringRes.attachment_view_failed, mimeType));
            }

        }
    }

    /**
     * Builds and sends one text reply off the UI thread; a null text becomes the empty string. A
     * build failure is logged and rethrown. The send reports to listener, whose sendMessageSucc
     * reloads the list.
     */
    private class SendTextTask extends BackgroundTask<Void, Void, Void> {
        String text = "";

        public SendTextTask(String text) {
            super();
            if (text != null) {
                this.text = text;
            }
        }

        @Override
        protected void onPostExecute(Void param) {
            super.onPostExecute(param);
            // After onDestroy the task leaves taskQueue untouched.
            if (destroyed) {
                return;
            }
            taskQueue.remove(this);
        }

        @Override
        public void cancel() {
            super.cancel();
        }

        @Override
        protected Void doInBackground(Void... params) {
            MimeMessage mimeMessage = null;
            try {
                mimeMessage = buildTextMessage(text, false);
            } catch (MessagingException e) {
                Log.e("k9", "Failed to create new message for send or save.", e);
                throw new RuntimeException("Failed to create a new message for send or save.", e);
            }

            MessagingController.getInstance(getApplication()).sendMessage(account, mimeMessage, listener);
            return null;
        }
    }


    /**
     * Sends one media reply. The text field plus signature becomes a plain part and the file in
     * attachment a second part. The subject is mediaMsgContent as it is when the task runs, and
     * the send reports to listener.
     */
    private class SendAttachmentTask extends BackgroundTask<Void, Void, Void> {

        Exception error;

        @Override
        protected void onPostExecute(Void param) {
            super.onPostExecute(param);
            if (destroyed) {
                return;
            }
            taskQueue.remove(this);
        }

        @Override
        public void cancel() {
            super.cancel();
        }

        @Override
        protected Void doInBackground(Void... params) {
            MimeMessage mimeMessage = null;
            try {
                mimeMessage = buildMessage(mediaMsgContent, false);
            } catch (MessagingException e) {
                // error keeps the build failure before it is rethrown.
                error = e;
                Log.e("k9", "Failed to create new message for send or save.", e);
                throw new RuntimeException("Failed to create a new message for send or save.", e);
            }

            MessagingController.getInstance(getApplication()).sendMessage(account, mimeMessage, listener);
            return null;
        }

        /**
         * Reads targetAddress, messageInput and attachment at build time, so they must already
         * hold this send's values when the task starts.
         */
        private MimeMessage buildMessage(String content, boolean didSave) throws MessagingException {

            Identity identity = account.getIdentity(0);

            MimeMessage mimeMessage = new MimeMessage();
            mimeMessage.addSentDate(new Date());
            mimeMessage.setFrom(new Address(identity.getEmail(), identity.getName()));
            mimeMessage.setRecipients(Message.RecipientType.TO, new Address[]{targetAddress});
            mimeMessage.setSubject(content);
            String appName = getString(StringRes.app_phone_name);
            mimeMessage.setHeader("User-Agent", appName);
            String replyTo = identity.getReplyTo();
            if (replyTo != null) {
                mimeMessage.setReplyTo(new Address[]{new Address(replyTo)});
            }
            String text = messageInput.getText().toString() + "\n\n" + getSignature();
            TextBody body = new TextBody(text);
            MimeMultipart mimeMultipart = new MimeMultipart();
            mimeMultipart.addBodyPart(new MimeBodyPart(body, "text/plain"));
            addAttachmentPart(mimeMultipart);
            mimeMessage.setBody(mimeMultipart);
            return mimeMessage;
        }
    }

    /**
     * The one-argument form leaves both mime type and name to be worked out from the URI.
     */
    private void setAttachment(Uri uri) {
        setAttachment(uri, null);
    }

    private void setAttachment(Uri uri, String mimeType) {
        setAttachmentFromUri(uri, mimeType, null);
    }

    /**
     * Fills the attachment field that addAttachmentPart reads. Name and size come from the
     * provider's display name and size columns when the query returns a row. The name then falls
     * back to the URI's last path segment. The mime type falls back to the resolver's type when
     * none or a wildcard was given, then to the name's extension.
     */
    private void setAttachmentFromUri(Uri uri, String mimeType, String name) {
        ContentResolver contentResolver = getContentResolver();

        long size = -1;


        Cursor metadataCursor = null;
        try {
            metadataCursor = contentResolver.query(
                    uri,
                    new String[]{
                            OpenableColumns.DISPLAY_NAME,
                            OpenableColumns.SIZE
                    },
                    null,
                    null,
                    null
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (metadataCursor != null) {
            try {
                if (metadataCursor.moveToFirst()) {
                    name = metadataCursor.getString(0);
                    size = metadataCursor.getInt(1);
                }
            } finally {
                metadataCursor.close();
            }
        }

        if (name == null) {
            name = uri.getLastPathSegment();
        }

        if (mimeType == null || mimeType.indexOf('*') != -1) {
            mimeType = contentResolver.getType(uri);
        }

        if (mimeType == null) {
            mimeType = MimeUtility.getMimeTypeByExtension(name);
        }
        if (size <= 0) {
            String uriString = uri.toString();
            if (uriString.startsWith("file://")) {
                Log.v("k9", uriString.substring(7));
                File f = new File(uriString.substring(7));
                size = f.length();
                if (size <= 0) {
                    uriString = uri.getPath();
                    f = new File(uriString);
                    size = f.length();
                }
            } else {
                Log.v("k9", "Not a file: " + uriString);
            }
        } else {
            Log.v("k9", "old attachment.size: " + size);
        }
        Log.v("k9", "new attachment.size: " + size);
        // A new Attachment replaces the previous one, so only one media file is pending for
        // sending at a time.
        attachment = new MessageCompose.Attachment();

        attachment.uri = uri;
        attachment.mimeType = mimeType;
        attachment.setName(name);
        attachment.size = size;
    }
}
