/*
 * Shows one stored mail message and lets the user act on it: reply, forward, delete, move, copy,
 * star, mark or unmark as advertising, report, add to calendar, dial numbers and open
 * server-provided business links. loadFromIntent picks a MessageReference from saved state, a
 * three-segment data URI or the extras, and displayMessage asks the MessageController to load it.
 * ViewMessageListener receives the header, body, finish and failure callbacks, drops those meant
 * for another uid, folder or account, and feeds SingleMessageView, which renders headers, body and
 * attachments. The messageReferences list drives previous and next navigation and is consulted
 * again after a move or delete. When started for a result from a list, destructive actions return
 * an Intent for the caller to carry out; otherwise the activity does the move or delete itself.
 */
package com.cyrovio.mailapp.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cn21.android.k9ext.cache.AttachmentInfo;
import com.cn21.android.utils.CommonUtils;
import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.FilePathUtils;
import com.cn21.android.utils.task.ContactSaver;
import com.cn21.android.utils.task.ContactSyncManager;
import com.cn21.android.utils.task.CookieSyncHelper;
import com.cn21.android.utils.task.DeleteMessagesTask;
import com.cn21.calendar.ui.activity.EventEditActivity;
import com.cyrovio.mail189.share.QqShareListener;
import com.cyrovio.mailapp.ColorRes;
import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.MailAccount;
import com.cyrovio.mailapp.ResourceLabels;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.business.BusinessVoCenter;
import com.cyrovio.mailapp.business.ResultCallback;
import com.cyrovio.mailapp.image.WebLinkHelper;
import com.cyrovio.mailapp.log.AppStatistic;
import com.cyrovio.mailapp.mailapi.data.BusinessListInfo;
import com.cyrovio.mailapp.mailapi.data.BusinessMenuInfo;
import com.cyrovio.mailapp.mailapi.task.AdMarkDialog;
import com.cyrovio.mailapp.mailapi.task.ReportDialog;
import com.cyrovio.mailapp.view.CN21.dialog.CN21BottomListDialog;
import com.cyrovio.mailapp.view.CN21.dialog.LocalFileViewDialog;
import com.cyrovio.mailapp.view.MeizuStatusBar;
import com.cyrovio.mailapp.view.MessageScrollView;
import com.cyrovio.mailapp.view.MessageWebView;
import com.cyrovio.mailapp.view.NavigationActionBar;
import com.cyrovio.mailapp.view.SingleMessageView;
import com.cyrovio.mailapp.view.StatusBarUtils;
import app.task.Logger;
import app.calendar.CalendarManager;
import app.calendar.cache.DateUtils;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.fsck.k9.Preferences;
import com.fsck.k9.activity.MessageReference;
import com.fsck.k9.controller.MessageController;
import com.fsck.k9.controller.MessagingController;
import com.fsck.k9.controller.MessagingListener;
import com.fsck.k9.crypto.CryptoProvider;
import com.fsck.k9.crypto.PgpData;
import com.fsck.k9.mail.Address;
import com.fsck.k9.mail.Flag;
import com.fsck.k9.mail.Message;
import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.mail.Part;
import com.fsck.k9.mail.store.LocalStore;
import com.fsck.k9.mail.store.StorageManager;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows a single message and lets the user move to the previous or next message of the list.
 */
public class MessageView extends K9Activity {

    /**
     * Event time and all-day flag for the calendar action. They are static so they outlive this
     * instance and can be replayed by onActivityResult when the calendar account setup screen
     * returns with PERMISSION_REQUEST_CALENDAR.
     */
    private static long eventTimeMillis = System.currentTimeMillis();
    private static boolean allDayEvent = false;

    /**
     * Static, so one map is shared by every instance for the life of the process; the static block
     * below creates it empty.
     */
    public static HashMap<String, SingleMessageView.AttachmentInfo> attachmentCache;

    static {
        // Probes the superclass for onBackPressed(); the result is not used.
        try {
            int isPublic = MessageView.class.getSuperclass().getMethod("onBackPressed").getModifiers() & 1;
        } catch (SecurityException e) {
            if (K9.DEBUG) {
                Log.v("k9", "Security exception while checking for 'onBackPressed' method", e);
            }
        } catch (NoSuchMethodException e) {
        }
        attachmentCache = new HashMap<>();
    }

    /**
     * Dialog shown by showProgress while a forward waits for attachments to download, and closed
     * by dismissProgress when the load finishes or fails.
     */
    private DialogUtils.LoadingDialog progressDialog = null;
    /**
     * True while a forward is waiting for the full remote message; loadMessageForViewFinished then
     * runs forward(false) and loadMessageForViewFailed shows an error instead, and both clear it.
     */
    private boolean forwardPending = false;

    public MessageView() {
        new RefreshHandler();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() != MotionEvent.ACTION_UP && K9.useVolumeKeysForNavigation() && ev.getAction() != 261) {
            ev.getAction();
        }
        // Every touch is fed to the fling detector before normal dispatch, so the
        // right-swipe-to-go-back gesture works even over child views that consume the touch; the
        // super result still decides what the children receive.
        gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    private GestureDetector gestureDetector;

    /**
     * Used both as the request code for ChooseFolderActivity and, in onActivityResult, to tell a
     * move from a copy.
     */
    private static final int ACTIVITY_CHOOSE_FOLDER_MOVE = 1;

    private static final int ACTIVITY_CHOOSE_FOLDER_COPY = 2;

    /**
     * Request codes matched in onActivityResult; each is only acted on when the result code is
     * RESULT_OK.
     */
    private static final int REQUEST_SHARE = 20;
    private static final int REQUEST_SAVE_ATTACHMENT = 21;
    private static final int REQUEST_OPEN_ATTACHMENT = 22;
    private static final int REQUEST_UPLOAD_ATTACHMENT = 23;
    /**
     * The same value is passed as a literal to NoCalendarAccountActivity.start in addToCalendar,
     * so its OK result replays the pending calendar event.
     */
    private static final int PERMISSION_REQUEST_CALENDAR = 25;
    private static final int REQUEST_PENDING_CLOUD_BACKUP = 26;

    /**
     * Folder name compared against the current folder; messages in it get server-side star and
     * delete commands through DeleteMessagesTask, a star button instead of the more button, and no
     * report item.
     */
    private static final String BUS = "%X-MAIL_BUS";

    NavigationActionBar actionBar;
    private Account account;

    /**
     * The message currently shown; every ViewMessageListener load callback compares its uid,
     * folder name and account uuid against this to drop results for other messages.
     */
    private MessageReference messageReference;

    /**
     * Neighbours of messageReference in messageReferences, recomputed by updateNavigationButtons;
     * null means there is nothing to move to in that direction.
     */
    private MessageReference previousReference = null;

    private MessageReference nextReference = null;

    private PgpData pgpData;
    /**
     * Shared controller used for loading, flagging, moving, copying and deleting; the listener is
     * registered on it only between onResume and onPause.
     */
    private MessageController controller = MessageController.getInstance(K9.app);

    private ImageView prevArrow;
    private ImageView nextArrow;

    /**
     * Ordered list the user can page through; the data-URI path starts it empty, and
     * navigateAfterRemove removes the current entry after a move or delete.
     */
    private ArrayList<MessageReference> messageReferences;

    /**
     * Last loaded message, written by the headers callback and by onMessageLoaded; most actions
     * read it and do nothing while it is still null.
     */
    private Message message;
    private Context context;

    private View mainPanel;
    private View moreButton;
    private View calendarButton;
    private View readDeleteButton;
    private View replyButton;
    private View attachmentBar;
    private View starButton;
    private TextView starLabel;
    private TextView addAttachmentLink;
    private View businessPanel;
    private View businessPanelBottom;
    private ImageView toggleIconOn;
    private ImageView toggleIconOff;
    private View businessMenuView;
    private View businessButton1;
    private TextView businessText1;
    private ImageView businessIcon1;
    private View businessDivider1;

    private View businessButton2;
    private TextView businessText2;
    private ImageView businessIcon2;

    private View businessDivider2;
    private View businessButton3;
    private TextView businessText3;
    private ImageView businessIcon3;
    private View bizHeader;
    private View backButton;
    private View bizHeaderBackground;
    private TextView bizHeaderTitle;

    private SingleMessageView messageView;
    /**
     * Same MessageScrollView that onCreate also stores in the inherited scrollView field; it is
     * scrolled to the top after a load and by the web view's scroll requests.
     */
    private MessageScrollView scrollView3;

    private View fullDownloadPrompt;
    private View downloadProgress;

    /**
     * Watches storage mounts so the activity can leave when the account's storage provider goes
     * away.
     */
    private StorageManager.StorageListener storageListener = new MountListener();

    /**
     * Created while the activity object is built, so posted runnables run on the thread that built
     * it, the UI thread.
     */
    private ToastHandler uiHandler = new ToastHandler();

    class ToastHandler extends Handler {

        /**
         * Shown when loading fails with an IllegalArgumentException, meaning the message could not
         * be found rather than fetched.
         */
        public void showErrorToast() {
            CommonUtils.showLongToast(context, context.getResources().getString(StringRes.message_unavailable));
        }

        public void showNetworkError() {
            CommonUtils.showLongToast(context, context.getResources().getString(StringRes.network_error));
        }

        public void showIdle() {
        }

    }

    /**
     * Refreshes the attachment list whenever it gets a message, unless the activity is finishing.
     */
    class RefreshHandler extends Handler {
        @Override
        public void handleMessage(android.os.Message msg) {
            if (!isFinishing()) {
                messageView.notifyAdapterChanged();
            }
        }
    }

    /**
     * Only an unmount of the provider that holds this account's local store matters;
     * onAccountUnavailable then finishes on the UI thread and opens the account list.
     */
    private final class MountListener implements StorageManager.StorageListener {
        @Override
        public void onUnmount(String providerId) {
            if (!providerId.equals(account.getLocalStorageProviderId())) {
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onAccountUnavailable();
                }
            });
        }

        @Override
        public void onMount(String providerId) {
        }
    }

    /**
     * Controller callbacks for this screen. The message-load callbacks first check uid, folder and
     * account uuid against messageReference; the attachment callbacks check object identity
     * against the current message, so late results for a message the user navigated away from are
     * dropped.
     */
    class ViewMessageListener extends MessagingListener {

        /**
         * Redraws attachment rows through runIfActive so nothing is touched once the activity is
         * no longer active.
         */
        private void refreshAttachments() {
            runIfActive(new Runnable() {
                @Override
                public void run() {
                    messageView.notifyAdapterChanged();
                }
            });
        }

        @Override
        public void loadMessageForViewHeadersAvailable(final Account account, String folder, String uid,
                final Message message) {
            // All three parts must match; for example, the same uid in another folder is treated
            // as a different message.
            if (!messageReference.uid.equals(uid) || !messageReference.folderName.equals(folder)
                    || !messageReference.accountUuid.equals(account.getUuid())) {
                return;
            }
            // Stored before the UI runnable so that actions such as star or forward already work
            // while the body is still loading.
            MessageView.this.message = message;

            runIfActive(new Runnable() {
                @Override
                public void run() {
                    // The label names the action the button will take, so a flagged message shows
                    // the unstar text.
                    starLabel.setText(message.isSet(Flag.FLAGGED)
                            ? context.getResources().getString(StringRes.menu_unstar)
                            : context.getResources().getString(StringRes.menu_star));
                    messageView.setHeaders(message, account);
                    downloadProgress.setVisibility(View.VISIBLE);
                    messageView.setHeaderClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Tapping the header scrolls down by the web view's height, bringing
                            // the body into view.
                            scrollView.scrollBy(0, messageView.getWebView().getHeight());
                        }
                    });
                }
            });
        }

        @Override
        public void loadMessageForViewFinished(Account account, String folder, String uid, final Message message) {
            // Same identity filter as the other load callbacks.
            if (!messageReference.uid.equals(uid) || !messageReference.folderName.equals(folder)
                    || !messageReference.accountUuid.equals(account.getUuid())) {
                return;
            }
            // UI work is posted to uiHandler; the contact sync below it runs on the calling
            // thread.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    showMessageHeaders(message);
                    messageView.getWebView().scrollTo(0, 0);
                    if (downloadProgress.getVisibility() != View.GONE) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    // The outer scroll view is reset 10 ms later, after the header and body layout
                    // from this pass has settled, so the view opens at the top.
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scrollView3.scrollTo(0, 0);
                        }
                    }, 10L);
                    // A forward chosen with attachments waits here: the remote load it started has
                    // now finished, so the progress dialog is closed and the forward begins.
                    if (forwardPending) {
                        dismissProgress();
                        forward(false);
                        forwardPending = false;
                    }
                }
            });
            // Only for accounts that AccountUtils.is189Account accepts: the sender is queued for
            // contact sync and sender, To and Cc are saved as contacts. Any failure, including a
            // message with no From address, is swallowed so loading is not affected.
            if (MessageView.this.account != null && AccountUtils.is189Account(MessageView.this.account)) {
                try {
                    Address[] from = message.getFrom();
                    ArrayList<String> emailList = new ArrayList<>();
                    emailList.add(from[0].getAddress());
                    ContactSyncManager.getInstance().startSync(MessageView.this.account, emailList);

                    // Three address groups in fixed order: From, To, Cc.
                    Address[][] addresses = {from, message.getRecipients(Message.RecipientType.TO),
                            message.getRecipients(Message.RecipientType.CC)};
                    ContactSaver.getInstance().saveContacts(MessageView.this.account, addresses, false);
                } catch (Exception e) {
                }
            }
        }

        @Override
        public void loadMessageForViewBodyAvailable(Account account, String folder, String uid, final Message message) {
            if (!messageReference.uid.equals(uid) || !messageReference.folderName.equals(folder)
                    || !messageReference.accountUuid.equals(account.getUuid())) {
                return;
            }
            try {
                // Builds an event string of the form readingEmail;id;labels;xlabels with each part
                // URI-encoded and an empty part left blank; for example, no id, labels "a b" and
                // no X-labels give readingEmail;;a%20b; . Logging errors are ignored so they
                // cannot stop display.
                String uuid = message.getMessageId();
                String allLabel = message.getLabelList();
                String allXLabel = message.getXSubjectLabel();
                String log = "readingEmail;"
                        + (TextUtils.isEmpty(uuid) ? ";" : (Uri.encode(uuid) + ";"))
                        + (TextUtils.isEmpty(allLabel) ? ";" : (Uri.encode(allLabel) + ";"))
                        + (TextUtils.isEmpty(allXLabel) ? "" : Uri.encode(allXLabel));
                Mail189App.cloudManager.logEvent(account, log);
            } catch (Exception e) {
            }
            // Rendering is handed to onMessageLoaded, which switches to the UI thread.
            MessageView.this.onMessageLoaded(account, folder, uid, message);
        }

        @Override
        public void loadMessageForViewStarted(Account account, String folder, String uid) {
            // For a message in the BUS folder the more menu is hidden and the star button shown as
            // soon as loading starts.
            if (messageReference.uid.equals(uid) && messageReference.folderName.equals(folder)
                    && messageReference.accountUuid.equals(account.getUuid()) && BUS.equals(folder)) {
                moreButton.setVisibility(View.GONE);
                starButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void loadMessageForViewFailed(Account account, String folder, String uid, final Throwable t) {
            if (!messageReference.uid.equals(uid) || !messageReference.folderName.equals(folder)
                    || !messageReference.accountUuid.equals(account.getUuid())) {
                return;
            }
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A failure during a pending forward only cancels the forward; the normal
                    // failure UI below is skipped.
                    if (forwardPending) {
                        dismissProgress();
                        CommonUtils.showShortToast(context, getResources().getString(StringRes.load_message_failed));
                        forwardPending = false;
                    } else {
                        setProgressBarIndeterminateVisibility(false);
                        // IllegalArgumentException gets the message-unavailable toast; any other
                        // failure is treated as a network problem and reveals the full-download
                        // prompt so the user can retry.
                        if (t instanceof IllegalArgumentException) {
                            uiHandler.showErrorToast();
                        } else {
                            uiHandler.showNetworkError();
                            fullDownloadPrompt.setVisibility(View.VISIBLE);
                            if (downloadProgress.getVisibility() != View.GONE) {
                                downloadProgress.setVisibility(View.GONE);
                            }
                        }
                        // The web view is blanked unless a partly downloaded copy is already
                        // shown, so partial content stays readable after a failed full download.
                        if (message == null || !message.isSet(Flag.X_DOWNLOADED_PARTIAL)) {
                            messageView.loadPage("file:///android_asset/empty.html");
                        }
                        showMessageHeaders(null);
                    }
                }
            });
        }

        @Override
        public void loadAttachmentFailed(Account account, Message message, Part part, Object tag, String reason) {
            // Identity comparison: only failures for the exact Message object on screen are
            // handled.
            if (MessageView.this.message != message) {
                return;
            }

            // Only local attachment parts of the shown account can be matched to an adapter row.
            if (MessageView.this.account != null && MessageView.this.account.getUuid().equals(account.getUuid())
                    && part instanceof LocalStore.LocalAttachmentBodyPart) {
                SingleMessageView.AttachmentInfo attachment;
                // Adapter rows are keyed by message uid and controller part key joined by makeKey,
                // for example uid 42 and part key 1.2 give 42_1.2.
                final String key = makeKey(message.getUid(), controller.getPartKey(part));

                // The adapter is read under its own lock because other callbacks update the same
                // rows.
                synchronized (messageView.adapter.lock) {
                    attachment = messageView.adapter.getAttachment(key);
                }
                if (attachment != null) {
                    // ProgressUpdater may track a different object for the same attachmentKey;
                    // that object is the one the UI watches, so it takes precedence.
                    SingleMessageView.AttachmentInfo task = ProgressUpdater.getInstance().getTask(attachment.attachmentKey);
                    if (task != null && attachment != task) {
                        attachment = task;
                    }
                }
                if (attachment != null) {
                    attachment.failed = true;
                    int action = attachment.action;
                    // Only a pending user action (not 0 and not 3) is cancelled and reported, so
                    // failures of background downloads stay silent.
                    if (action != 3 && action != 0) {
                        attachment.action = 0;
                        runIfActive(new Runnable() {
                            @Override
                            public void run() {
                                CommonUtils.showShortToast(context,
                                        context.getResources().getString(StringRes.attachment_download_failed));
                            }
                        });
                    }
                }
            }
        }

        @Override
        public void loadAttachmentFinished(Account account, Message message, Part part, Object tag) {
            if (MessageView.this.message != message) {
                return;
            }
        }

        @Override
        public void loadAttachmentStarted(Account account, Message message, Part part, Object tag, boolean requiresDownload) {
            if (MessageView.this.message != message) {
                return;
            }
        }

        @Override
        public void messageUidChanged(Account account, String folder, String oldUid, final String newUid) {
            // Keeps the reference, the message and the navigation list consistent when the server
            // assigns a new uid; otherwise later uid checks and indexOf in updateNavigationButtons
            // would miss this message.
            if (message != null && message.getUid().equals(oldUid)) {
                messageReference.uid = newUid;
                message.setUid(newUid);
            }
            for (MessageReference ref : messageReferences) {
                if (ref.uid.equals(oldUid)) {
                    ref.uid = newUid;
                }
            }
        }

        @Override
        public void onPartFetchStart(Message message, Part part, AttachmentInfo attch) {
            makeKey(attch.messageUid, attch.storeData);
        }

        @Override
        public void onPartFetchStopped(Message message, Part part, AttachmentInfo attch, Throwable error) {
            // Finds the adapter row for the fetched part and stores the latest fetch info on it
            // under the adapter lock.
            String key = makeKey(attch.messageUid, attch.storeData);
            SingleMessageView.AttachmentInfo attachment;
            synchronized (messageView.adapter.lock) {
                attachment = messageView.adapter.getAttachment(key);
                if (attachment != null) {
                    attachment.fetchInfo = attch;
                }
            }
            if (attachment != null) {
                int action = attachment.action;
                // A pending action that ended with an error and is no longer loading is cancelled
                // with a failure toast, and nothing else runs.
                if (action != 0 && action != 3 && error != null && !attachment.isLoading()) {
                    attachment.action = 0;
                    runIfActive(new Runnable() {
                        @Override
                        public void run() {
                            CommonUtils.showShortToast(context,
                                    context.getResources().getString(StringRes.attachment_download_failed));
                        }
                    });
                    return;
                }
            }
            Logger.debug("Fetch part", "mFetchState : " + attch.state + "   error : " + error);
            // An error that left the part neither stopped nor downloaded is reported as a network
            // error.
            if (!attch.isStopped() && !attch.isDownloaded() && error != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        uiHandler.showNetworkError();
                    }
                });
                return;
            }
            int state = attch.state;
            // Only states 1 and 4 without an error count as a completed fetch; the row is then
            // marked downloaded and its pending action is carried out and reset to 0.
            if ((state == 1 || state == 4) && error == null && attachment != null) {
                SingleMessageView.AttachmentInfo task = ProgressUpdater.getInstance().getTask(attachment.attachmentKey);
                if (task != null && attachment != task) {
                    attachment = task;
                }
                attachment.downloaded = true;
                boolean isInline = attachment.inline;

                int action = attachment.action;
                switch (action) {
                    // Action 1 refreshes the list, then sends inline parts to
                    // handleInlineAttachment and other parts to handleAttachment.
                    case 1:
                        attachment.action = 0;
                        refreshAttachments();

                        if (isInline) {
                            messageView.handleInlineAttachment(part, attachment);
                        } else {
                            messageView.handleAttachment(part, attachment);
                        }
                        break;

                    case 2:
                        attachment.action = 0;
                        messageView.handleAttachment(part, attachment);
                        break;
                    // Action 4 opens the attachment after a 20 ms delay on messageView; actions 0
                    // and 3 do nothing here.
                    case 4:
                        attachment.action = 0;
                        final SingleMessageView.AttachmentInfo info = attachment;
                        messageView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                messageView.openAttachment(info);
                            }
                        }, 20L);
                        break;
                }
            }
        }

        @Override
        public void sendMessageSucc(Account account) {
            uiHandler.showIdle();
        }

        @Override
        public void sendPendingMessagesStarted(Account account) {
            MessageView.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
            super.sendPendingMessagesStarted(account);
        }

    }

    private boolean firstIn = true;

    private boolean fromMessageList = false;

    private int unreadCount = 0;
    private String businessId = "";

    /**
     * PGP results are handled first; every other request needs RESULT_OK, so cancelled pickers and
     * dialogs have no effect.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (CommonUtils.handlePgpActivityResult(this, requestCode, resultCode, data, pgpData)) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // The Tencent SDK gets this request code before the switch; no case below matches it.
        if (requestCode == 10103) {
            Tencent.onActivityResultData(requestCode, resultCode, data, new QqShareListener(this));
        }
        switch (requestCode) {
            case ACTIVITY_CHOOSE_FOLDER_COPY:
            case ACTIVITY_CHOOSE_FOLDER_MOVE: {
                // Folder chooser results carry the new folder, the folder the message was in, and
                // the reference of the message that was chosen.
                if (data == null) {
                    return;
                }

                String newFolder = data.getStringExtra("com.cyrovio.mailapp.ChooseFolder_newfolder");
                String oldFolder = data.getStringExtra("com.cyrovio.mailapp.ChooseFolder_curfolder");
                MessageReference ref = (MessageReference) data.getParcelableExtra("com.cyrovio.mailapp.ChooseFolder_message");

                // A result for a different message than the one now shown is ignored.
                if (messageReference.equals(ref)) {
                    account.setLastSelectedFolderName(newFolder);

                    switch (requestCode) {
                        case ACTIVITY_CHOOSE_FOLDER_MOVE: {
                            // The message is read before finishOrNavigate so the move acts on the
                            // message that was shown when the folder was chosen.
                            Message msg = message;
                            if (!fromMessageList) {
                                finishOrNavigate();
                                controller.moveMessage(account, oldFolder, msg, newFolder, null);
                                CommonUtils.showShortToast(this, context.getResources().getString(StringRes.message_moved_to)
                                        + ((MailAccount) account).getLocalizedFolderName(context, newFolder));
                            } else {
                                // When opened from a list, the caller performs the move from the
                                // returned extras and this activity closes.
                                finishWithResult("message_move", msg.getUid(), oldFolder, newFolder);
                            }
                            break;
                        }
                        case ACTIVITY_CHOOSE_FOLDER_COPY: {
                            // A copy leaves the message here, so no navigation happens.
                            controller.copyMessage(account, oldFolder, message, newFolder, null);
                            CommonUtils.showShortToast(this, context.getResources().getString(StringRes.message_copied_to)
                                    + ((MailAccount) account).getLocalizedFolderName(context, newFolder));
                            break;
                        }
                    }
                }
                break;
            }
            case REQUEST_UPLOAD_ATTACHMENT: {
                // A non-empty file name means the upload succeeded and is shown in the saved-to
                // text; otherwise a fixed failure text is shown.
                String fileName = data.getStringExtra("upload_attachment");
                if (!TextUtils.isEmpty(fileName)) {
                    CommonUtils.showLongToast(context,
                            String.format(context.getString(StringRes.attachment_saved_to), fileName));
                } else {
                    CommonUtils.showShortToast(context, "\u4fdd\u5b58\u5929\u7ffc\u4e91\u76d8\u5931\u8d25\uff01");
                }
                break;
            }
            case REQUEST_SAVE_ATTACHMENT: {
                String fileName = data.getStringExtra("save_attachment");
                CommonUtils.showLongToast(context, String.format(context.getString(StringRes.attachment_saved_to), fileName));
                break;
            }
            case REQUEST_SHARE: {
                String fileName = data.getStringExtra("share_attachment");
                // Opens the share dialog for the file saved by the share flow.
                ShareDialog.showShareDialog(MessageView.this, fileName, null, null, null, 3, 0);
                break;
            }
            case REQUEST_OPEN_ATTACHMENT: {
                String openAttachFileName = data.getStringExtra("open_attachment");
                // Opens the attachment whose identifier the previous screen returned.
                messageView.openAttachmentByUid(openAttachFileName);
                break;
            }
            case REQUEST_PENDING_CLOUD_BACKUP:
                messageView.openPendingCloudBackup();
                break;
            case PERMISSION_REQUEST_CALENDAR:
                // Replays the event kept in the static fields once the calendar account setup
                // screen returns OK.
                addToCalendar(eventTimeMillis, allDayEvent);
                break;
            // A document picker result: its path becomes the save target of the attachment that
            // SingleMessageView is holding, which is then downloaded with action 1 and progress
            // reset to 0.
            case 3: {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        String pathString = uri.getPath();
                        if (pathString != null) {
                            SingleMessageView.AttachmentInfo info = messageView.pendingSaveAttachment;
                            if (info != null) {
                                info.localPath = pathString;
                                info.account = account;
                                info.action = 1;
                                info.progress = 0;
                                messageView.requestStorageAndOpen(info, true);
                            }
                        }
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Without K9.handlesBackKey() the caller gets RESULT_OK plus fileViewReply, which is true
        // once a reply or forward has used the passed-in file.
        if (K9.handlesBackKey()) {
            finish();
        } else {
            Intent intent = new Intent();
            intent.putExtra("LOCAL_FILE_VIEW_REPLY", fileViewReply);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // context is set first because init methods and callbacks read it.
        context = this;

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(LayoutIds.message_view);

        // The account comes from the application's active account uuid; without one the activity
        // closes, and loadFromIntent later replaces it with the account of the message reference.
        String accountUuid = ((Mail189App) getApplication()).getActiveAccountUuid();
        if (account == null && accountUuid != null) {
            account = Preferences.getPreferences(this).getAccount(accountUuid);
        }
        if (account == null) {
            finish();
            return;
        }
        final Intent intent = getIntent();
        // True only when started through startForResult; move, delete, report and ad mark then
        // return a result instead of acting here.
        fromMessageList = intent.getBooleanExtra(MESSAGE_LIST_RETURN, false);
        fileViewUrl = intent.getStringExtra("file_view_url");
        // The file must be resolved before initBottomBar, which uses fileViewUrl and
        // attachmentName to show the attachment bar and its text.
        if (!TextUtils.isEmpty(fileViewUrl)) {
            resolveAttachment(Uri.parse(fileViewUrl));
        }

        // The unread count is read before initActionBar shows it as a badge, and businessId before
        // initHeader and initBusinessMenu use it.
        unreadCount = intent.getIntExtra(EXTRA_MESSAGE_UNREAD_COUNT, 0);
        businessId = intent.getStringExtra(EXTRA_MESSAGE_BUSINESS_ID);

        final Intent originatingIntent = (Intent) intent.getParcelableExtra(ORIGINATING_INTENT);

        // Both fields point to the same view: the inherited scrollView and the local scrollView3.
        scrollView = scrollView3 = (MessageScrollView) findViewById(IdRes.message_scroll_view);

        initActionBar();
        initHeader();
        initDownloadBar();
        initBottomBar();
        initBusinessToggle();
        initBusinessMenu();

        // messageView must be attached before loadFromIntent, because displayMessage clears it and
        // the load callbacks draw into it.
        messageView = (SingleMessageView) findViewById(IdRes.single_message_view);
        messageView.attachTo(this, controller,
                new MessageWebView.WebViewListener() {
                    float density = getResources().getDisplayMetrics().density;

                    // Scroll step of 18 dp rounded to pixels; density 2.0 gives 36.5, truncated to
                    // 36 px, and density 1.5 gives 27.
                    int scollUnitDistance = (int) (density * 18f + 0.5f);

                    @Override
                    public void onScrollRequested(int direction) {
                        if (direction > 0) {
                            scrollView3.scrollBy(0, scollUnitDistance);
                        } else {
                            scrollView3.scrollBy(0, -scollUnitDistance);
                        }
                    }

                    @Override
                    public void onTelLink(String phone) {
                        // A tel: link loses its four-character scheme, so tel:12345 dials 12345;
                        // the first call goes through confirmCall until the user has confirmed
                        // once.
                        if (phone != null && phone.startsWith("tel:")) {
                            String number = phone.substring(4, phone.length());
                            if (!CommonUtils.getPrefBoolean(context, "telephone_permission_confirm")) {
                                confirmCall(number);
                                return;
                            }
                            callNumber(number);
                        }
                    }

                    @Override
                    public void onEventTimeSet(String datetime, String time) {
                        setEventTime(datetime, time);
                    }

                    @Override
                    public void onCalendarRequested(long time) {
                        Intent intent = MainFunctionActivity.calendarIntent(context, time, account.getUuid());
                        context.startActivity(intent);
                    }

                    @Override
                    public void onCloudLinkRequested(String targetUrl) {
                        // A loading dialog covers the cookie sync; the callback dismisses it
                        // through initTimeFormat before opening the web page.
                        showLoading(context.getResources().getString(StringRes.loading));

                        new CookieSyncHelper(context, getCancelRegistry(), targetUrl, AccountUtils.getWgtkToken(account))
                                .parseCookies(new CookieSyncHelper.CookieCallback() {
                                    @Override
                                    public void onResult(String url) {
                                        initTimeFormat();
                                        WebPageActivity.start(context, url, true);
                                    }
                                });
                    }

                    @Override
                    public void onSignetRequested() {
                        Intent intent = new Intent(MessageView.this, AccountSignetSetupActivity.class);
                        MessageView.this.startActivity(intent);
                    }
                });
        // Loads and displays the message; runs only after all views exist.
        loadFromIntent(savedInstanceState, intent);

        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

                // A fling counts as swipe-back when it travels more than 100 px to the right with
                // less than 50 px vertical drift; left flings and steep ones are ignored.
                if (e1 != null
                        && e2 != null
                        && (e2.getX() - e1.getX() > 100
                                && Math.abs(e2.getY() - e1.getY()) < 50)) {
                    onBackPressed();
                }

                return super.onFling(e1, e2, velocityX, velocityY);
            }

        });
    }

    @Override
    protected void onDestroy() {
        // Releases the web view's resources and stops the single-thread executor used by
        // DeleteMessagesTask; the field is set to null after shutdown.
        super.onDestroy();
        if (messageView != null) {
            messageView.releaseResources();
        }
        if (mExecutor != null) {
            mExecutor.shutdown();
            mExecutor = null;
        }
    }

    /**
     * Called with progress events because shouldRegisterEvents returns true; each one redraws the
     * attachment list unless finishing.
     */
    public void onEventMainThread(ProgressUpdater.ProgressEvent event) {
        if (!isFinishing()) {
            messageView.notifyAdapterChanged();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press is handled; key repeats go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A new intent reloads the message without saved state, so the extras or data URI decide
        // what is shown.
        Intent originatingIntent = (Intent) intent.getParcelableExtra(ORIGINATING_INTENT);
        loadFromIntent(null, intent);
    }

    @Override
    protected void onPause() {
        // Controller and storage listeners are removed here and added again in onResume, so
        // callbacks arrive only while the screen is in front.
        controller.removeListener(messagingListener);
        StorageManager.getInstance(getApplication()).removeListener(storageListener);
        messageView.pauseWebView();
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the PGP state and first-run flag saved by onSaveInstanceState; the message
        // reference and list are restored in onCreate through loadFromIntent.
        pgpData = (PgpData) savedInstanceState.getSerializable("pgpData");
        firstIn = savedInstanceState.getBoolean(FIRST_IN);
    }

    @Override
    public void onResume() {
        super.onResume();

        String accountUuid = ((Mail189App) getApplication()).getActiveAccountUuid();
        if (account == null && accountUuid != null) {
            account = Preferences.getPreferences(this).getAccount(accountUuid);
        }

        // Reloads the account by uuid so settings changed elsewhere are picked up.
        if (account != null) {
            account = Preferences.getPreferences(getApplicationContext()).getAccount(account.getUuid());
        }

        if (account == null) {
            finish();
            return;
        }

        // If the account's storage is not available the activity leaves for the account list
        // instead of showing the message.
        if (!account.isAvailable(this)) {
            onAccountUnavailable();
            return;
        }

        if (account != null) {
            // Both controllers are told to cancel the account's pending notifications.
            controller.notifyAccountCancel(this, account);
            MessagingController.getInstance(getApplication()).notifyAccountCancel(this, account);
        }
        controller.addListener(messagingListener);
        StorageManager.getInstance(getApplication()).addListener(storageListener);
        if (messageView != null) {
            messageView.notifyAdapterChanged();
        }
        MessageReference ref = messageReference;
        firstIn = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys are the same ones loadFromIntent reads from savedInstanceState when the
        // activity is recreated.
        outState.putParcelable(EXTRA_MESSAGE_REFERENCE, messageReference);
        outState.putParcelableArrayList(EXTRA_MESSAGE_REFERENCES, messageReferences);
        outState.putSerializable("pgpData", pgpData);
        outState.putBoolean(FIRST_IN, firstIn);
    }

    @Override
    protected boolean shouldRegisterEvents() {
        return true;
    }

    private void downloadFullMessage() {
        // Only a loaded message that is not fully downloaded triggers a remote fetch; without a
        // network the call does nothing and the prompt stays.
        if (message != null && !message.isSet(Flag.X_DOWNLOADED_FULL)) {
            if (!CommonUtils.isNetworkAvailable(this)) {
                return;
            }
            fullDownloadPrompt.setVisibility(View.GONE);
            downloadProgress.setVisibility(View.VISIBLE);
            controller.loadMessageForViewRemote(account, messageReference.folderName,
                    messageReference.uid, messagingListener);
        }
    }

    private void toggleStar() {
        if (message != null) {
            // isFlag is the new state, for example an unflagged message gives true, which tracks
            // TextStar and shows the unstar label.
            boolean isFlag = !message.isSet(Flag.FLAGGED);
            AppStatistic.trackEvent(context, isFlag ? "TextStar" : "TextCancelStar");
            messageView.setHeaderExpanded(isFlag);
            starLabel.setText(!isFlag ? context.getResources().getString(StringRes.menu_star)
                    : context.getResources().getString(StringRes.menu_unstar));
            // The flag is set locally through the controller; messages in the BUS folder also get
            // a server command below.
            controller.setFlag(account, message.getFolder().getName(), new Message[] { message }, Flag.FLAGGED, isFlag, messagingListener);
            if (BUS.equals(message.getFolder().getName())) {
                String uid = message.getUid();
                String cmd = isFlag ? "setStar" : "setUnStar";
                DeleteMessagesTask task = new DeleteMessagesTask(this, getCancelRegistry(), account,
                        Collections.singletonList(uid), cmd);
                task.setDeleteCallback(new DeleteMessagesTask.DeleteCallback() {
                    @Override
                    public void onDeleteResult(boolean isSuccess) {

                    }
                });
                // The server command runs on the single-thread executor, so such commands run one
                // at a time; its result is ignored.
                task.executeOnExecutor(mExecutor, new Void[0]);
            }
        }
    }

    private void moveMessage() {
        // Both the account and the message must support moving; an account that cannot move gives
        // no feedback, a message that cannot gets a toast.
        if (controller.isMoveCapable(account)) {
            if (message != null) {
                if (!controller.isMoveCapable(message)) {
                    CommonUtils.showLongToast(this, context.getResources().getString(StringRes.message_not_movable));
                    return;
                }
                chooseFolder(ACTIVITY_CHOOSE_FOLDER_MOVE);
            }
        }
    }

    private void chooseFolder(int action) {
        // The folder chooser gets the account, current folder, last selected folder and the
        // message reference, which comes back in the result and is checked against
        // messageReference.
        Intent intent = new Intent(this, ChooseFolderActivity.class);

        intent.putExtra("com.cyrovio.mailapp.ChooseFolder_account", account.getUuid());
        intent.putExtra("com.cyrovio.mailapp.ChooseFolder_curfolder", messageReference.folderName);
        intent.putExtra("com.cyrovio.mailapp.ChooseFolder_selfolder", account.getLastSelectedFolderName());
        intent.putExtra("com.cyrovio.mailapp.ChooseFolder_message", (Parcelable) messageReference);

        startActivityForResult(intent, action);
    }

    private void initBottomBar() {
        mainPanel = findViewById(IdRes.bottom_main_panel);
        moreButton = findViewById(IdRes.btn_more);
        replyButton = findViewById(IdRes.btn_reply);
        readDeleteButton = findViewById(IdRes.btn_delete);
        calendarButton = findViewById(IdRes.btn_calendar);
        starButton = findViewById(IdRes.btn_star);
        starLabel = (TextView) findViewById(IdRes.star_label);
        attachmentBar = findViewById(IdRes.attachment_bar);
        addAttachmentLink = (TextView) findViewById(IdRes.add_attachment_text);

        calendarButton.setOnClickListener(clickListener);
        readDeleteButton.setOnClickListener(clickListener);
        replyButton.setOnClickListener(clickListener);
        starButton.setOnClickListener(clickListener);
        addAttachmentLink.setOnClickListener(clickListener);
        moreButton.setOnClickListener(clickListener);
        // The attachment bar only appears when a local file was passed in; its text wraps
        // attachmentName, or nothing when the name is unknown.
        attachmentBar.setVisibility(TextUtils.isEmpty(fileViewUrl) ? View.GONE : View.VISIBLE);
        addAttachmentLink.setText("\u6dfb\u52a0" + (TextUtils.isEmpty(attachmentName) ? "" : attachmentName) + "\u4e3a\u9644\u4ef6");
    }

    private void initBusinessMenu() {
        businessMenuView = findViewById(IdRes.business_menu);
        businessButton1 = findViewById(IdRes.business_btn1);
        businessText1 = (TextView) findViewById(IdRes.business_text1);
        businessIcon1 = (ImageView) findViewById(IdRes.business_icon1);
        businessDivider1 = findViewById(IdRes.business_divider1);

        businessButton2 = findViewById(IdRes.business_btn2);
        businessText2 = (TextView) findViewById(IdRes.business_text2);
        businessIcon2 = (ImageView) findViewById(IdRes.business_icon2);
        businessDivider2 = findViewById(IdRes.business_divider2);

        businessButton3 = findViewById(IdRes.business_btn3);
        businessText3 = (TextView) findViewById(IdRes.business_text3);
        businessIcon3 = (ImageView) findViewById(IdRes.business_icon3);

        businessButton1.setOnClickListener(clickListener);
        businessButton2.setOnClickListener(clickListener);
        businessButton3.setOnClickListener(clickListener);
        // Runs after the buttons exist because the callback fills them through updateBusinessMenu.
        loadBusinessMenu(account, businessId);
    }

    /**
     * Holds at most the first three menu entries, one per business button.
     */
    private List<BusinessMenuInfo.BusinessMenuTable> businessMenuTables = new ArrayList<BusinessMenuInfo.BusinessMenuTable>();
    /**
     * Loading dialog used by showLoading and dismissed by initTimeFormat.
     */
    DialogUtils.LoadingDialog loadingDialog = null;

    private void loadBusinessMenu(final Account account, final String id) {
        BusinessVoCenter.getInstance().loadBusinessMenu(account, id, new ResultCallback<BusinessMenuInfo.BusinessMenuTable>() {
            @Override
            public void onSuccess(List<BusinessMenuInfo.BusinessMenuTable> data,
                                  boolean hasMore) {
                // A result that arrives while finishing is dropped.
                if (isFinishing()) {
                    return;
                }

                if (data != null) {
                    for (int i = 0; i < data.size(); i++) {
                        // Copies only indexes 0 to 2, so a list of five entries keeps three.
                        if (i > 2) {
                            break;
                        }
                        businessMenuTables.add(data.get(i));
                    }
                }

                runIfActive(new Runnable() {
                    @Override
                    public void run() {
                        updateBusinessMenu();
                    }
                });
            }

            @Override
            public void onError(Exception cause) {

            }
        });
    }

    /**
     * Despite its name, only dismisses the loading dialog if it is showing.
     */
    public void initTimeFormat() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Finishes and opens the account list for this account's uuid.
     */
    protected void onAccountUnavailable() {
        finish();
        Accounts.start(this, account.getUuid());
    }

    /**
     * One listener serves the bottom bar and business buttons; it tells them apart by comparing
     * the clicked view with the stored fields.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (view == moreButton) {

                // The menu needs the loaded message because the items depend on its folder and
                // flag.
                if (messageReference == null || message == null) {
                    return;
                }

                // Labels and icons are parallel lists and must be added in pairs;
                // ActionMenuListener later matches the chosen label text to pick the action.
                List<String> menus = new ArrayList<String>();
                List<Integer> iconRes = new ArrayList<Integer>();
                String currentFolder = message.getFolder().getName();

                // Move is offered for accounts CommonUtils.isPopAccount accepts, except that for
                // is189Account accounts two folders named in resources exclude it.
                if (CommonUtils.isPopAccount(account)) {
                    boolean is189Account = AccountUtils.is189Account(account);
                    boolean addMoveItem = true;
                    if (is189Account) {
                        if (context.getResources().getString(StringRes.no_move_folder_name).equals(currentFolder)
                                || context.getResources().getString(StringRes.no_move_folder_name_second).equals(currentFolder)) {
                            addMoveItem = false;
                        }
                    }

                    if (addMoveItem) {
                        menus.add(getResources().getString(StringRes.menu_move));
                        iconRes.add(DrawableRes.ic_menu_move);
                    }
                }
                // The star item shows whichever of star or unstar applies to the message's current
                // flag.
                if (message != null) {
                    if (!message.isSet(Flag.FLAGGED)) {
                        menus.add(getResources().getString(StringRes.menu_star));
                    } else {
                        menus.add(getResources().getString(StringRes.menu_unstar));
                    }
                    iconRes.add(DrawableRes.ic_menu_star);
                }
                // Mark-as-ad appears only in the inbox and cancel-ad only in
                // ResourceLabels.AD_FOLDER, both for accounts that pass isPopAccount and
                // is189Account.
                if (CommonUtils.isPopAccount(account)
                        && AccountUtils.is189Account(account)
                        && account.getInboxFolderName().equals(currentFolder)) {
                    menus.add(getResources().getString(StringRes.menu_mark_ad));
                    iconRes.add(DrawableRes.ic_menu_ad);
                }
                if (CommonUtils.isPopAccount(account)
                        && AccountUtils.is189Account(account)
                        && ResourceLabels.AD_FOLDER.equals(currentFolder)) {
                    menus.add(getResources().getString(StringRes.menu_cancel_ad));
                    iconRes.add(DrawableRes.ic_menu_ad);
                }

                // Report needs isImap(), an @189.cn address and a folder other than BUS.
                if (account.isImap() && account.getEmail().contains("@189.cn") && !BUS.equals(currentFolder)) {
                    menus.add(getResources().getString(StringRes.menu_report));
                    iconRes.add(DrawableRes.ic_menu_report);
                }

                showActionMenu(menus, iconRes);
            } else if (view == calendarButton) {
                // The calendar button always uses the current time as a timed event and stores it
                // in the static fields in case the setup screen must run first.
                eventTimeMillis = System.currentTimeMillis();
                allDayEvent = false;
                addToCalendar(eventTimeMillis, allDayEvent);
                AppStatistic.trackEvent(MessageView.this, "AddToCalendar");
            } else if (view == replyButton || view == addAttachmentLink) {
                if (messageReference == null) {
                    return;
                }

                // The reply and attach-file entries share one menu; the attach link leads there so
                // the chosen reply or forward carries the file.
                boolean hasOtherRecipient = false;
                boolean isSocialEmail = false;

                try {
                    if (message != null) {
                        // Distinct addresses from To, Cc and the first From address; the set
                        // removes duplicates.
                        HashSet<String> existAddrSet = new HashSet<String>();

                        Address[] toAddress = message.getRecipients(Message.RecipientType.TO);
                        Address[] ccAddress = message.getRecipients(Message.RecipientType.CC);

                        for (Address address : toAddress) {
                            existAddrSet.add(address.getAddress());
                        }
                        for (Address address : ccAddress) {
                            existAddrSet.add(address.getAddress());
                        }
                        if (message.getFrom() != null && message.getFrom().length > 0) {
                            existAddrSet.add(message.getFrom()[0].getAddress());
                        }
                        // More than two distinct addresses enables reply-all: sender A and To B
                        // give 2, no reply-all; sender A with To B and C give 3, so reply-all is
                        // offered.
                        hasOtherRecipient = existAddrSet.size() > 2;

                        // Messages whose id has a fixed prefix and whose first To address equals a
                        // fixed address get no reply items, only forward.
                        isSocialEmail = message.getMessageId() != null && message.getMessageId().startsWith("<222.")
                                && toAddress[0].getAddress().equals("SocialEmail@189.cn");
                    }
                } catch (MessagingException e) {
                    e.printStackTrace();
                }

                List<String> menus = new ArrayList<String>();
                List<Integer> iconRes = new ArrayList<Integer>();
                if (!isSocialEmail) {
                    menus.add(getResources().getString(StringRes.menu_reply));
                    iconRes.add(DrawableRes.ic_menu_reply);
                    if (hasOtherRecipient) {
                        menus.add(getResources().getString(StringRes.menu_reply_all));
                        iconRes.add(DrawableRes.ic_menu_reply);
                    }
                }
                menus.add(getResources().getString(StringRes.menu_forward));
                iconRes.add(DrawableRes.ic_menu_forward);
                // Fast forward is offered only when the account email ends with the fixed domain
                // and Mail189App.kyEnabled is set.
                if (account.getEmail().endsWith("@189.cn") && Mail189App.kyEnabled) {
                    menus.add(getResources().getString(StringRes.menu_fast_forward));
                    iconRes.add(DrawableRes.ic_menu_fast_forward);
                }

                showActionMenu(menus, iconRes);
            } else if (view == readDeleteButton) {
                AppStatistic.trackEvent(getApplicationContext(), "ReadDelete");
                confirmDelete();
            } else if (view == starButton) {
                toggleStar();
            } else if (view == businessButton1) {
                AppStatistic.trackEvent(context, "TelecomEnterprise1");
                // Button n uses entry n-1; updateBusinessMenu only shows a button when that entry
                // exists.
                onBusinessItemClicked(view, businessMenuTables.get(0));
            } else if (view == businessButton2) {
                AppStatistic.trackEvent(context, "TelecomEnterprise2");
                onBusinessItemClicked(view, businessMenuTables.get(1));
            } else if (view == businessButton3) {
                AppStatistic.trackEvent(context, "TelecomEnterprise3");
                onBusinessItemClicked(view, businessMenuTables.get(2));
            }
        }
    };

    private void initHeader() {
        bizHeader = findViewById(IdRes.biz_header);
        backButton = findViewById(IdRes.biz_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        bizHeaderBackground = findViewById(IdRes.biz_header_background);
        ImageView phone = (ImageView) findViewById(IdRes.biz_header_icon);
        bizHeaderTitle = (TextView) findViewById(IdRes.biz_header_title);

        // The colored business header is shown only when businessId is set and BusinessVoCenter
        // knows that id for this account's email.
        BusinessListInfo.BusinessVo businessVo = null;
        if (!TextUtils.isEmpty(businessId)) {
            businessVo = BusinessVoCenter.getInstance().findBusinessVoById(account.getEmail(), businessId);
        }
        if (businessVo != null) {
            bizHeader.setVisibility(View.VISIBLE);
            int color = context.getResources().getColor(ColorRes.business_header_default);
            // An invalid or missing bgColor falls back to the default header color.
            try {
                color = Color.parseColor(businessVo.bgColor);
            } catch (Exception e) {
                color = context.getResources().getColor(ColorRes.business_header_default);
            }
            bizHeaderBackground.setBackgroundColor(color);
            bizHeaderTitle.setText(businessVo.text);
            // The status bar takes the header color, with light status bar text.
            setWindowStyle(color, false);
        }
    }

    private void initDownloadBar() {
        fullDownloadPrompt = findViewById(IdRes.full_download_prompt);
        // Tapping the prompt starts a full download through downloadFullMessage.
        fullDownloadPrompt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadFullMessage();
            }
        });

        downloadProgress = findViewById(IdRes.download_progress);
    }

    private void initBusinessToggle() {
        businessPanel = findViewById(IdRes.business_toggle);
        businessPanelBottom = findViewById(IdRes.business_toggle_bottom);
        toggleIconOn = (ImageView) findViewById(IdRes.business_toggle_icon);
        toggleIconOff = (ImageView) findViewById(IdRes.business_toggle_arrow);
        // The toggle swaps the bottom bar between the normal action panel and the business menu,
        // changing both icons to match.
        businessPanel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (businessMenuView.getVisibility() == View.GONE) {
                    mainPanel.setVisibility(View.GONE);
                    businessMenuView.setVisibility(View.VISIBLE);
                    toggleIconOn.setImageResource(DrawableRes.ic_business_toggle_open);
                    toggleIconOff.setImageResource(DrawableRes.ic_business_arrow_open);
                } else {
                    mainPanel.setVisibility(View.VISIBLE);
                    businessMenuView.setVisibility(View.GONE);
                    toggleIconOn.setImageResource(DrawableRes.ic_business_toggle_closed);
                    toggleIconOff.setImageResource(DrawableRes.ic_business_arrow_closed);
                }
            }
        });
    }

    private void initActionBar() {
        actionBar = (NavigationActionBar) findViewById(IdRes.navigation_action_bar);
        actionBar.setTitle("");
        actionBar.getEditTitleView().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                onBackPressed();
            }
        });

        // Each icon is looked up through the action bar view tagged with its item, so
        // setNavVisible and setNavEnabled can change it later.
        PrevMailButton prevMail = new PrevMailButton(this, DrawableRes.ic_prev_mail);
        actionBar.addItem(prevMail);
        prevArrow = (ImageView) actionBar.findViewWithTag(prevMail).findViewById(IdRes.action_item_icon);

        NextMailButton nextMail = new NextMailButton(this, DrawableRes.ic_next_mail);
        actionBar.addItem(nextMail);
        nextArrow = (ImageView) actionBar.findViewWithTag(nextMail).findViewById(IdRes.action_item_icon);

        // The unread count given by the caller, 0 when none was passed.
        actionBar.setBadgeCount(unreadCount);
    }

    private void confirmDelete() {
        final String confirmText = getResources().getString(StringRes.delete_confirm_title);
        String container = messageReference.folderName;
        // Confirmation is asked only in the trash folder; elsewhere the delete happens at once.
        // isImap() picks the message text.
        if (container != null && container.equals(account.getTrashFolderName())) {
            // The confirmation text depends on isImap(); confirming dismisses the dialog and then
            // deletes.
            DialogUtils.showConfirmDialog((Context) this, confirmText, account.isImap()
                    ? (CharSequence) context.getResources().getString(StringRes.delete_confirm_message)
                    : (CharSequence) context.getResources().getString(StringRes.delete_confirm_message_alt),
                    context.getResources().getString(StringRes.delete_confirm_ok),
                    context.getResources().getString(StringRes.delete_confirm_cancel),
                    new DialogUtils.ConfirmCallback() {
                        @Override
                        public void yesClicked(TextView cnfrimView, Dialog dialog) {
                            dialog.dismiss();
                            deleteMessage();
                        }

                        @Override
                        public void cancelClicked(TextView cnfrimView) {}
                    });
            return;
        }
        deleteMessage();
    }

    private void deleteMessage() {
        // Takes the message at the time of the call; nothing happens before a message has loaded.
        final Message msg = message;
        if (msg != null) {
            // For the BUS folder the server delete runs first; only on success is the local copy
            // deleted and a message_delete result returned.
            if (BUS.equals(msg.getFolder().getName())) {
                final String uid = msg.getUid();
                DeleteMessagesTask task = new DeleteMessagesTask(this, getCancelRegistry(), account,
                        Collections.singletonList(uid), "real_delete");
                task.setDeleteCallback(new DeleteMessagesTask.DeleteCallback() {

                    @Override
                    public void onDeleteResult(boolean isSuccess) {
                        if (isSuccess) {
                            controller.deleteMessages(new Message[]{msg}, null);
                            Intent intent = new Intent();
                            intent.putExtra("message_action", "message_delete");
                            intent.putExtra("message_uid", uid);
                            intent.putExtra("account_uuid", account.getUuid());
                            setResult(RESULT_OK, intent);
                            finish();
                        } else {
                            // Failure keeps the screen open and shows a fixed retry text.
                            CommonUtils.showShortToast(context, "\u5220\u9664\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
                        }
                    }
                });

                task.executeOnExecutor(mExecutor, new Void[0]);
            } else if (!fromMessageList) {
                finishOrNavigate();
                controller.deleteMessages(new Message[]{msg}, null);
                CommonUtils.showShortToast(getApplicationContext(), context.getResources().getString(StringRes.message_deleted));
            } else {
                Intent intent = new Intent();
                intent.putExtra("message_action", "message_delete");
                intent.putExtra("message_uid", msg.getUid());
                intent.putExtra("account_uuid", account.getUuid());
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    /**
     * Display the message at the given {@link MessageReference}.
     */
    private void displayMessage(MessageReference ref) {
        // The reference changes first because every load callback compares against it; callbacks
        // for the old message are dropped from then on.
        messageReference = ref;
        if (K9.DEBUG) {
            Log.d("k9", "MessageView displaying message " + messageReference);
        }
        // The account follows the reference, so a list can mix messages from several accounts.
        account = Preferences.getPreferences(this).getAccount(messageReference.accountUuid);
        clearMessageView();

        // Neighbours are recomputed for the new position before the load starts.
        updateNavigationButtons();

        // A fresh PgpData, so decrypted text from the previous message cannot leak into replies or
        // forwards of this one.
        pgpData = new PgpData();
        scrollView.setVisibility(View.VISIBLE);
        controller.loadMessageForView(account, messageReference.folderName, messageReference.uid, messagingListener);
    }

    class PrevMailButton extends NavigationActionBar.IconActionItem {

        public PrevMailButton(Context context, int drawable) {
            super(context, drawable);
        }

        @Override
        public void onItemClick() {
            // A disabled icon ignores clicks; the previous button shows previousReference through
            // onSwipeNext.
            if (prevArrow.isEnabled()) {
                navigationDirection = 2;
                onSwipeNext();
                AppStatistic.trackEvent(MessageView.this, "PreMail");
            }
        }
    }

    class NextMailButton extends NavigationActionBar.IconActionItem {

        public NextMailButton(Context context, int drawable) {
            super(context, drawable);
        }

        @Override
        public void onItemClick() {
            // The next button shows nextReference through onSwipePrevious.
            if (nextArrow.isEnabled()) {
                navigationDirection = 1;
                onSwipePrevious();
                AppStatistic.trackEvent(MessageView.this, "NextMail");
            }
        }
    }

    /**
     * Last direction moved: 1 toward nextReference, 2 toward previousReference;
     * navigateAfterRemove tries this direction first.
     */
    private int navigationDirection = 1;

    @Override
    protected void onSwipePrevious() {
        hideKeyboard();
        // Without a next message a toast explains it and the current message stays.
        if (nextReference == null) {
            CommonUtils.showShortToast(this, context.getResources().getString(StringRes.no_next_message));
            return;
        }
        navigationDirection = 1;
        displayMessage(nextReference);
    }

    @Override
    protected void onSwipeNext() {
        hideKeyboard();
        if (previousReference == null) {
            CommonUtils.showShortToast(this, context.getResources().getString(StringRes.no_previous_message));
            return;
        }
        navigationDirection = 2;
        displayMessage(previousReference);
    }

    private ViewMessageListener messagingListener = new ViewMessageListener();

    private void updateNavigationButtons() {
        nextReference = null;
        previousReference = null;

        // Position of the current message by equals(); for a list of three at index 1 the previous
        // is index 0 and the next index 2.
        int idx = messageReferences == null ? -1 : messageReferences.indexOf(messageReference);

        // With no list or a single entry both arrows are hidden and both neighbours stay null.
        if (messageReferences == null || messageReferences.size() <= 1) {
            setNavVisible(prevArrow, false);
            setNavVisible(nextArrow, false);
        } else {
            // If the current message is not in the list the neighbours stay null and the arrows
            // keep their previous state.
            if (idx < 0) {
                return;
            }

            setNavVisible(prevArrow, true);
            setNavVisible(nextArrow, true);

            // At the first entry the previous arrow is disabled, and at the last entry the next
            // arrow.
            if (idx == 0) {
                setNavEnabled(prevArrow, false);
            } else {
                setNavEnabled(prevArrow, true);
                previousReference = messageReferences.get(idx - 1);
            }

            if (idx == messageReferences.size() - 1) {
                setNavEnabled(nextArrow, false);
            } else {
                setNavEnabled(nextArrow, true);
                nextReference = messageReferences.get(idx + 1);
            }
        }
    }

    /**
     * The icon's parent must be a LinearLayout, as built by the action bar items, otherwise the
     * cast fails; the parent is hidden too so the empty slot takes no space.
     */
    private void setNavVisible(ImageView view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
        ((LinearLayout) view.getParent()).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The parent is enabled or disabled together with the icon so the whole slot reflects the
     * state.
     */
    private void setNavEnabled(ImageView view, boolean enabled) {
        view.setEnabled(enabled);
        ((LinearLayout) view.getParent()).setEnabled(enabled);
    }

    /**
     * Set to true once a reply or forward has used the passed-in file; onBackPressed returns it to
     * the caller.
     */
    private boolean fileViewReply = false;
    private String fileViewUrl;
    private String attachmentName;
    private long attachmentSize;

    private void resolveAttachment(Uri uri) {
        Log.d("uri_test", "uri : " + uri);
        String path = null;
        try {
            path = FilePathUtils.getPath(context, uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Reached also when getPath threw, since that failure only logs.
            if (TextUtils.isEmpty(path)) {
                path = FilePathUtils.getDataColumn(context, uri);
            }

            if (TextUtils.isEmpty(path)) {
                attachmentName = null;
                attachmentSize = 0;
                return;
            }

            File file = new File(path);
            // A path that does not exist leaves fileViewUrl as passed and the name unset.
            if (file.exists()) {
                attachmentName = file.getName();
                attachmentSize = file.length();
                fileViewUrl = Uri.fromFile(file).toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
            attachmentName = null;
            attachmentSize = 0;
        }
    }

    private void clearMessageView() {
        messageView.clearView();
    }

    /**
     * Clears the passed-in file once it has been used, so it is attached to one reply or forward
     * only, and hides its bar.
     */
    private void resetAttachment() {
        fileViewUrl = null;
        attachmentName = null;
        attachmentSize = 0;
        attachmentBar.setVisibility(View.GONE);
        fileViewReply = true;
    }

    /**
     * A null fileViewUrl makes Uri.parse throw, which is caught, leaving uri null so the compose
     * screen gets no extra file.
     */
    private void forward(boolean isFast) {
        Uri uri = null;
        try {
            uri = Uri.parse(fileViewUrl);
        } catch (Exception e) {}

        if (message != null) {
            MessageCompose.startForward(this, account, message, pgpData.getDecryptedData(), isFast, uri);
        }
        // Runs even when no message is loaded.
        resetAttachment();
    }

    /**
     * Starts a reply, or reply-all when isAll is set, with the decrypted PGP text and the
     * passed-in file.
     */
    private void onSwipeNextInternal(boolean isAll) {
        Uri uri = null;
        try {
            uri = Uri.parse(fileViewUrl);
        } catch (Exception e) {}

        if (message != null) {
            MessageCompose.startReply(this, account, message, isAll, pgpData.getDecryptedData(), uri);
        }
        resetAttachment();
    }

    private void showProgress(String msg) {
        progressDialog = DialogUtils.showLoadingDialog(context, msg);
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Asks whether to forward with attachments. No forwards at once without them; yes fetches the
     * full message remotely and leaves forwardPending set, so loadMessageForViewFinished starts
     * the forward when the download ends.
     */
    private void confirmForward(final Message message) {
        final String content = context.getResources().getString(StringRes.forward_attachments_title);
        final String msgContent = context.getResources().getString(StringRes.forward_attachments_message);
        final String positive = context.getResources().getString(StringRes.forward_attachments_yes);
        final String negative = context.getResources().getString(StringRes.forward_attachments_no);
        DialogUtils.showConfirmDialog(context, content, (CharSequence) msgContent, positive, negative,
                new DialogUtils.ConfirmCallback() {

            @Override
            public void cancelClicked(TextView cnfrimView) {
                AppStatistic.trackEvent(getApplicationContext(), "ForwardNoAddAttachments");
                forwardPending = false;
                forward(false);
            }

            @Override
            public void yesClicked(TextView cnfrimView, Dialog dialog) {
                AppStatistic.trackEvent(getApplicationContext(), "ForwardAddAttachments");
                // The remote load reports to messagingListener, whose finish and failure callbacks
                // check forwardPending.
                MessagingController.getInstance(getApplication()).loadMessageForViewRemote(account,
                        message.getFolder().getName(), message.getUid(), messagingListener);
                runIfActive(new Runnable() {

                    @Override
                    public void run() {
                        showProgress(context.getResources().getString(StringRes.loading_attachments));
                    }
                });
                dialog.dismiss();
            }
        });
    }

    /**
     * Builds the event time from the date and time strings found in the message and opens the
     * calendar editor; with neither string nothing happens.
     */
    private void setEventTime(String datetime, String time) {
        if (!TextUtils.isEmpty(datetime) && !TextUtils.isEmpty(time)) {
            allDayEvent = false;
            // Date and time are joined with a space and parsed with the pattern yyyy-MM-dd
            // HH:mm:ss.
            eventTimeMillis = DateUtils.parseDateWithPattern("yyyy-MM-dd HH:mm:ss", datetime + " " + time);
        } else if (!TextUtils.isEmpty(datetime)) {
            // Only a date: the event is added as an all-day event
            allDayEvent = true;
            // A fixed time of day is appended so the full pattern still parses.
            eventTimeMillis = DateUtils.parseDateWithPattern("yyyy-MM-dd HH:mm:ss", datetime + " 00:08:00");
        } else {
            if (TextUtils.isEmpty(time)) {
                return;
            }
            allDayEvent = false;
            // A time without a date uses today; the month needs +1 because Calendar.MONTH counts
            // from 0, and the parts are joined without zero padding.
            String curDate = Calendar.getInstance().get(Calendar.YEAR) + "-" +
                    (Calendar.getInstance().get(Calendar.MONTH) + 1) + "-" +
                    Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
            eventTimeMillis = DateUtils.parseDateWithPattern("yyyy-MM-dd HH:mm:ss", curDate + " " + time);
        }
        addToCalendar(eventTimeMillis, allDayEvent);
    }

    /**
     * Without an active calendar account the setup screen opens with request code 25, and the
     * event is replayed in onActivityResult; otherwise the editor opens with the message subject,
     * or an empty title when no message is loaded.
     */
    private void addToCalendar(long time, boolean allDay) {
        if (CalendarManager.getInstance().getActiveAccount() == null) {
            NoCalendarAccountActivity.start(this, 25);
        } else {
            Message msg = message;
            EventEditActivity.launch(context, 3, time, allDay, msg != null ? msg.getSubject() : "", false);
        }
    }

    /**
     * Returns RESULT_OK with the action, uid, account uuid and both folders, so the list that
     * started this screen can carry out the move itself.
     */
    private void finishWithResult(String action, String uid, String fromFolder, String toFolder) {
        Intent intent = new Intent();
        intent.putExtra("message_action", action);
        intent.putExtra("message_uid", uid);
        intent.putExtra("account_uuid", account.getUuid());
        intent.putExtra("com.cyrovio.mailapp.ChooseFolder_curfolder", fromFolder);
        intent.putExtra("com.cyrovio.mailapp.ChooseFolder_newfolder", toFolder);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void finishOrNavigate() {
        // If K9.messageViewReturnToList() is true the activity just closes; otherwise it moves to a neighbouring
        // message.
        if (K9.messageViewReturnToList()) {
            finish();
        } else {
            navigateAfterRemove();
        }
    }

    /**
     * Neighbours are computed before the current entry is removed, since indexOf needs it; the
     * last direction is tried first, then the other side, and with no neighbour the activity
     * closes.
     */
    private void navigateAfterRemove() {
        updateNavigationButtons();
        messageReferences.remove(messageReference);
        if (navigationDirection == 2 && previousReference != null) {
            onSwipeNext();
        } else if (navigationDirection == 1 && nextReference != null) {
            onSwipePrevious();
        } else if (previousReference != null) {
            onSwipeNext();
        } else if (nextReference != null) {
            onSwipePrevious();
        } else {
            finish();
        }
    }

    private static final String EXTRA_MESSAGE_REFERENCE = "com.cyrovio.mailapp.MessageView_messageReference";

    private static final String EXTRA_MESSAGE_REFERENCES = "com.cyrovio.mailapp.MessageView_messageReferences";

    private static final String ORIGINATING_INTENT = "com.cyrovio.mailapp.MessageView_originatingIntent";

    /**
     * Set only by startForResult; its absence means this activity performs moves and deletes
     * itself.
     */
    private static final String MESSAGE_LIST_RETURN = "message_list_return";

    private static final String EXTRA_MESSAGE_UNREAD_COUNT = "message_unread_count";

    private static final String EXTRA_MESSAGE_BUSINESS_ID = "message_business_id";

    /**
     * Saved so firstIn survives recreation; onResume sets it to false.
     */
    private static final String FIRST_IN = "first_in";

    /**
     * Plain start: no request code, no business id and no list-return flag, so this screen handles
     * move and delete on its own.
     */
    public static void start(Context context, MessageReference messageReference,
            ArrayList<MessageReference> messageReferences, Intent originatingIntent) {
        Intent i = new Intent(context, MessageView.class);
        i.putExtra(EXTRA_MESSAGE_REFERENCE, (Parcelable) messageReference);
        i.putParcelableArrayListExtra(EXTRA_MESSAGE_REFERENCES, messageReferences);
        i.putExtra(ORIGINATING_INTENT, originatingIntent);
        context.startActivity(i);
    }

    public static void actionView(Context context, MessageReference messageReference,
            ArrayList<MessageReference> messageReferences, Intent originatingIntent) {
        start(context, messageReference, messageReferences, originatingIntent);
    }

    /** Opened from a list that handles move and delete itself, with an optional local file to attach. */
    public static void actionView(Activity activity, MessageReference messageReference,
            ArrayList<MessageReference> messageReferences, Intent originatingIntent, int requestCode, String fileViewUrl) {
        startForResult(activity, messageReference, messageReferences, null, 0, originatingIntent, requestCode, fileViewUrl);
    }

    /**
     * Sets the list-return flag so move, delete, report and ad-mark results go back to the caller
     * under requestCode.
     */
    public static void startForResult(Activity activity, MessageReference messageReference,
            ArrayList<MessageReference> messageReferences, String businessId, int unreadCount,
            Intent originatingIntent, int requestCode, String fileViewUrl) {
        Intent i = new Intent(activity, MessageView.class);
        i.putExtra(EXTRA_MESSAGE_REFERENCE, (Parcelable) messageReference);
        i.putParcelableArrayListExtra(EXTRA_MESSAGE_REFERENCES, messageReferences);
        i.putExtra(ORIGINATING_INTENT, originatingIntent);
        i.putExtra(MESSAGE_LIST_RETURN, true);
        i.putExtra(EXTRA_MESSAGE_UNREAD_COUNT, unreadCount);
        i.putExtra("file_view_url", fileViewUrl);
        i.putExtra(EXTRA_MESSAGE_BUSINESS_ID, businessId);
        activity.startActivityForResult(i, requestCode);
    }

    /**
     * The call dialog has no cancel text; confirming stores a preference flag so later tel links
     * dial without asking.
     */
    private void confirmCall(final String phone) {
        final String content = context.getResources().getString(StringRes.call_confirm_title);
        final String msgContent = context.getResources().getString(StringRes.call_confirm_message);
        final String positive = context.getResources().getString(StringRes.call_confirm_ok);
        DialogUtils.showConfirmDialog(context, content, msgContent, positive, "", new DialogUtils.ConfirmCallback() {
            @Override
            public void yesClicked(TextView cnfrimView, Dialog dialog) {
                dialog.dismiss();
                CommonUtils.markPrefFlag(context, "telephone_permission_confirm");
                callNumber(phone);
            }

            @Override
            public void cancelClicked(TextView cnfrimView) {
            }
        }, true);
    }

    /**
     * The dial intent starts only after the CALL_PHONE permission check passes; ACTION_DIAL opens
     * the dialer with the number filled in.
     */
    private void callNumber(final String phone) {
        requestPermissionsWithCallback(new String[] { Manifest.permission.CALL_PHONE }, 0, new PermissionResultHandler() {

            @Override
            public void onPass() {
                AppStatistic.trackEvent(context, "Callupsystemphone");
                Uri uri = Uri.parse("tel:" + phone);
                Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                startActivity(intent);
            }

        });
    }

    /**
     * Lays out one to three business buttons from businessMenuTables, or hides the toggle and menu
     * when there are none.
     */
    private void updateBusinessMenu() {
        if (businessMenuTables == null || businessMenuTables.size() == 0) {
            businessMenuView.setVisibility(View.GONE);
            businessPanel.setVisibility(View.GONE);
            businessPanelBottom.setVisibility(View.GONE);
            return;
        }
        businessPanel.setVisibility(View.VISIBLE);
        businessPanelBottom.setVisibility(View.VISIBLE);
        // A button's icon is loaded from imgUrl with Glide only when its entry has children.
        if (businessMenuTables.size() == 1) {
            businessButton1.setVisibility(View.VISIBLE);
            businessText1.setText(businessMenuTables.get(0).menuText);
            // Tags choose the submenu alignment in showBusinessSubmenu: 1 left, 2 center, 3 right.
            businessButton1.setTag(1);
            if (businessMenuTables.get(0).childrenList != null && businessMenuTables.get(0).childrenList.size() > 0) {
                businessIcon1.setVisibility(View.VISIBLE);
                com.bumptech.glide.DrawableTypeRequest<String> builder = Glide.with(context).load(businessMenuTables.get(0).imgUrl);
                builder.placeholder(DrawableRes.ic_business_menu_placeholder);
                builder.dontAnimate();
                builder.into(businessIcon1);
            }
            businessDivider1.setVisibility(View.GONE);
            businessButton2.setVisibility(View.GONE);
            businessDivider2.setVisibility(View.GONE);
            businessButton3.setVisibility(View.GONE);
        } else if (businessMenuTables.size() == 2) {
            businessButton1.setVisibility(View.VISIBLE);
            businessText1.setText(businessMenuTables.get(0).menuText);
            businessButton1.setTag(1);
            if (businessMenuTables.get(0).childrenList != null && businessMenuTables.get(0).childrenList.size() > 0) {
                businessIcon1.setVisibility(View.VISIBLE);
                com.bumptech.glide.DrawableTypeRequest<String> builder = Glide.with(context).load(businessMenuTables.get(0).imgUrl);
                builder.placeholder(DrawableRes.ic_business_menu_placeholder);
                builder.dontAnimate();
                builder.into(businessIcon1);
            }
            businessDivider1.setVisibility(View.VISIBLE);

            businessButton2.setVisibility(View.VISIBLE);
            businessText2.setText(businessMenuTables.get(1).menuText);
            // With two buttons the second is tagged 3, so its submenu aligns right.
            businessButton2.setTag(3);
            if (businessMenuTables.get(1).childrenList != null && businessMenuTables.get(1).childrenList.size() > 0) {
                businessIcon2.setVisibility(View.VISIBLE);
                com.bumptech.glide.DrawableTypeRequest<String> builder = Glide.with(context).load(businessMenuTables.get(1).imgUrl);
                builder.placeholder(DrawableRes.ic_business_menu_placeholder);
                builder.dontAnimate();
                builder.into(businessIcon2);
            }
            businessDivider2.setVisibility(View.GONE);
            businessButton3.setVisibility(View.GONE);
        } else if (businessMenuTables.size() == 3) {
            businessButton1.setVisibility(View.VISIBLE);
            businessText1.setText(businessMenuTables.get(0).menuText);
            businessButton1.setTag(1);
            if (businessMenuTables.get(0).childrenList != null && businessMenuTables.get(0).childrenList.size() > 0) {
                businessIcon1.setVisibility(View.VISIBLE);
                com.bumptech.glide.DrawableTypeRequest<String> builder = Glide.with(context).load(businessMenuTables.get(0).imgUrl);
                builder.placeholder(DrawableRes.ic_business_menu_placeholder);
                builder.dontAnimate();
                builder.into(businessIcon1);
            }
            businessDivider1.setVisibility(View.VISIBLE);
            businessButton2.setVisibility(View.VISIBLE);
            businessText2.setText(businessMenuTables.get(1).menuText);
            // With three buttons the middle one aligns center.
            businessButton2.setTag(2);
            if (businessMenuTables.get(1).childrenList != null && businessMenuTables.get(1).childrenList.size() > 0) {
                businessIcon2.setVisibility(View.VISIBLE);
                com.bumptech.glide.DrawableTypeRequest<String> builder = Glide.with(context).load(businessMenuTables.get(1).imgUrl);
                builder.placeholder(DrawableRes.ic_business_menu_placeholder);
                builder.dontAnimate();
                builder.into(businessIcon2);
            }
            businessDivider2.setVisibility(View.VISIBLE);
            businessButton3.setVisibility(View.VISIBLE);
            businessText3.setText(businessMenuTables.get(2).menuText);
            businessButton3.setTag(3);
            if (businessMenuTables.get(2).childrenList != null && businessMenuTables.get(2).childrenList.size() > 0) {
                businessIcon3.setVisibility(View.VISIBLE);
                com.bumptech.glide.DrawableTypeRequest<String> builder = Glide.with(context).load(businessMenuTables.get(2).imgUrl);
                builder.placeholder(DrawableRes.ic_business_menu_placeholder);
                builder.dontAnimate();
                builder.into(businessIcon3);
            }
        }
    }

    /**
     * Entries with children open a submenu; entries without children follow their menuUrl.
     */
    private void onBusinessItemClicked(View view, final BusinessMenuInfo.BusinessMenuTable data) {
        List<BusinessMenuInfo.BusinessMenuTable> childrenList = data.childrenList;
        if (childrenList != null && childrenList.size() > 0) {
            showBusinessSubmenu(view, data);
        } else {
            handleLink(data.menuUrl);
        }
    }

    /**
     * tel: links follow the same confirm-then-dial path as links in the message body; any other
     * URL opens through WebLinkHelper with the account.
     */
    private void handleLink(String url) {
        if (url != null && url.startsWith("tel:")) {
            String number = url.substring(4, url.length());
            if (!CommonUtils.getPrefBoolean(context, "telephone_permission_confirm")) {
                confirmCall(number);
                return;
            }
            callNumber(number);
        } else {
            WebLinkHelper.openWithAccount(context, url, account);
        }
    }

    /**
     * Submenu labels are added in childrenList order, so a click position maps straight back to
     * the same child.
     */
    private void showBusinessSubmenu(View view, final BusinessMenuInfo.BusinessMenuTable data) {
        List<String> dataList = new ArrayList<String>();
        for (BusinessMenuInfo.BusinessMenuTable businessMenuTable : data.childrenList) {
            dataList.add(businessMenuTable.menuText);
        }

        CN21BottomListDialog.Builder builder = new CN21BottomListDialog.Builder(context).setItems(dataList)
                .setCancelable(Boolean.valueOf(true)).setOnItemClickListener(new CN21BottomListDialog.ItemClickListener() {

                    @Override
                    public void onItemClick2(int pos) {
                        BusinessMenuInfo.BusinessMenuTable businessMenuTable = data.childrenList.get(pos);
                        handleLink(businessMenuTable.menuUrl);
                    }
                });

        // The tag set in updateBusinessMenu tells where the clicked button sits
        int i = (Integer) view.getTag();
        switch (i) {
            case 1:
                builder.alignLeft();
                break;
            case 2:
                builder.alignCenter();
                break;
            case 3:
                builder.alignRight();
                break;
        }

        builder.show();
    }

    /**
     * Colors the status bar and picks the text mode through a vendor-specific StatusBarUtils or
     * MeizuStatusBar routine, or the generic one; errors only log.
     */
    protected void setWindowStyle(int color, boolean isFontColorDark) {
        try {
            StatusBarUtils.setTranslucentPadding(this, color);
            if (StatusBarUtils.isXiaomi()) {
                StatusBarUtils.setMiuiStatusBarDarkMode(this, isFontColorDark);
            } else if (StatusBarUtils.isMeizu()) {
                MeizuStatusBar.setStatusBarMode(this, isFontColorDark);
            } else {
                StatusBarUtils.setStatusBarMode(this, isFontColorDark);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The message comes from saved state first, then from a data URI, then from the extras; the
     * account is then taken from the reference and the message displayed.
     */
    private void loadFromIntent(Bundle savedInstanceState, Intent intent) {
        Uri uri = intent.getData();
        if (savedInstanceState != null) {
            messageReference = (MessageReference) savedInstanceState.getParcelable(EXTRA_MESSAGE_REFERENCE);
            messageReferences = savedInstanceState.getParcelableArrayList(EXTRA_MESSAGE_REFERENCES);
            pgpData = (PgpData) savedInstanceState.getSerializable("pgpData");
        } else if (uri != null) {
            List<String> segmentList = uri.getPathSegments();
            if (segmentList.size() != 3) {
                if (uri != null) {
                    CommonUtils.showLongToast(this, "Invalid intent uri: ");
                }
                return;
            }

            boolean found = false;
            // The first segment is matched against each account's account number as text.
            String accountId = segmentList.get(0);
            for (Account a : Preferences.getPreferences(this).getAccounts()) {
                if (String.valueOf(a.getAccountNumber()).equals(accountId)) {
                    this.account = a;
                    found = true;
                    break;
                }
            }

            if (!found) {
                CommonUtils.showLongToast(this, "Invalid account id: " + accountId);
                return;
            }

            // A URI-opened message has an empty navigation list, so both arrows are hidden.
            messageReference = new MessageReference();
            messageReference.accountUuid = this.account.getUuid();
            messageReference.folderName = segmentList.get(1);
            messageReference.uid = segmentList.get(2);
            messageReferences = new ArrayList<>();
        } else {
            messageReference = (MessageReference) intent.getParcelableExtra(EXTRA_MESSAGE_REFERENCE);
            messageReferences = intent.getParcelableArrayListExtra(EXTRA_MESSAGE_REFERENCES);
        }
        // messageView gets the same account the reference points to before display starts.
        account = Preferences.getPreferences(this).getAccount(messageReference.accountUuid);
        messageView.account = this.account;

        displayMessage(messageReference);
    }

    /**
     * Makes the message area visible and decides whether the full-download prompt shows; a null
     * message always shows it.
     */
    public void showMessageHeaders(Message message) {
        messageView.scrollView.setVisibility(View.VISIBLE);

        if (message == null) {
            fullDownloadPrompt.setVisibility(View.VISIBLE);
            return;
        }

        ((LocalStore.LocalMessage) message).getAttachmentCount();

        String version = com.fsck.k9.helper.MessageTextHelper.prefix() + com.fsck.k9.helper.MessageTextHelper.suffix();

        try {
            ((LocalStore.LocalMessage) message).getTextForDisplay();
        } catch (MessagingException e) {
            e.printStackTrace();
        }

        // The prompt shows only when the message is neither fully nor partly downloaded.
        if (!message.isSet(Flag.X_DOWNLOADED_FULL) && !message.isSet(Flag.X_DOWNLOADED_PARTIAL)) {
            fullDownloadPrompt.setVisibility(View.VISIBLE);
        } else {
            fullDownloadPrompt.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on the UI thread: stores the message, renders the body and, if showMessageBody reports
     * it could not, starts a full download; attachments are then rendered and the account passed
     * on. A MessagingException is swallowed.
     */
    public void onMessageLoaded(final Account msgAccount, final String folder, final String uid, final Message msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    message = msg;
                    messageView.prepareForDisplay();
                    if (!messageView.showMessageBody(msgAccount, folder, uid, msg, pgpData)) {
                        downloadFullMessage();
                    }
                    messageView.renderAttachments(message, 0, message, account, controller, messagingListener);
                    messageView.updateAccount(account);
                } catch (MessagingException e) {
                }
            }
        });
    }

    /**
     * Joins uid and store data with an underscore, for example 42 and 3 give 42_3; it must match
     * the key the adapter uses for its rows.
     */
    public String makeKey(String uid, String storeData) {
        return uid + "_" + storeData;
    }

    public void showDecryptedData(PgpData data) {
        onDecryptDone(data);
    }

    /**
     * Shows the decrypted text held in the pgpData field as text/plain, through the account's
     * crypto provider.
     */
    public void onDecryptDone(PgpData data) {
        CryptoProvider provider = account.getCryptoProvider();
        messageView.showDecryptedContent(provider, pgpData, message, pgpData.getDecryptedData(), "text/plain");
    }

    /**
     * The dialog shows the passed-in file's name and size above the items; an empty list opens
     * nothing, which also keeps ActionMenuListener from throwing.
     */
    private void showActionMenu(List<String> menus, List<Integer> iconRes) {
        if (menus != null && !menus.isEmpty()) {
            new LocalFileViewDialog.Builder(context).setFileName(attachmentName).setFileSize(attachmentSize)
                    .setItems(menus).setIcons(iconRes).setOnItemClickListener(new ActionMenuListener(menus))
                    .setOnCancelListener(new LocalFileViewDialog.CancelListener() {
                        @Override
                        public void onCancel() {}
                    }).show();
        }
    }

    /**
     * Any failure, such as no focused view, is ignored.
     */
    private void hideKeyboard() {
        try {
            InputMethodManager imManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
        }
    }

    /**
     * Reuses one dialog: it is created on first use and shown again afterwards if hidden.
     */
    public void showLoading(String msg) {
        if (loadingDialog == null) {
            loadingDialog = DialogUtils.showLoadingDialog(this, msg);
        } else if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    /**
     * Single thread, so DeleteMessagesTask server commands run in the order they were issued.
     */
    private ExecutorService mExecutor = Executors.newFixedThreadPool(1);

    /**
     * Maps the chosen label back to an action by comparing it with the resource strings, so menu
     * labels must be distinct.
     */
    class ActionMenuListener implements LocalFileViewDialog.OnItemClickListener {
        List<String> items;

        public ActionMenuListener(List<String> items) {
            // An empty list is rejected because every position refers to one of its labels.
            if (items == null || items.isEmpty()) {
                throw new IllegalArgumentException();
            }
            this.items = items;
        }

        @Override
        public void onItemClick(int position) {
            String item = items.get(position);
            if (item.equals(getResources().getString(StringRes.menu_reply))) {
                AppStatistic.trackEvent(getApplicationContext(), "Reply");
                onSwipeNextInternal(false);
            } else if (item.equals(getResources().getString(StringRes.menu_reply_all))) {
                AppStatistic.trackEvent(getApplicationContext(), "AllReply");
                onSwipeNextInternal(true);
            } else if (item.equals(getResources().getString(StringRes.menu_forward))) {
                AppStatistic.trackEvent(getApplicationContext(), "Forward");
                // The view is told first so SingleMessageView can prepare its state before the
                // forward decision.
                if (messageView != null) {
                    messageView.onForward();
                }
                // Accounts whose email contains the fixed domain forward at once without the
                // attachment question.
                if (account != null && account.getEmail() != null && account.getEmail().contains("@189.cn")) {
                    forward(false);
                } else if (SingleMessageView.loading) {
                    forwardPending = false;
                    forward(false);
                } else {
                    // Otherwise the question is asked, and forwardPending lets the load callbacks
                    // finish or cancel the forward.
                    forwardPending = true;
                    confirmForward(message);
                }
            } else if (item.equals(getResources().getString(StringRes.menu_fast_forward))) {
                AppStatistic.trackEvent(getApplicationContext(), "FastForward");
                forward(true);
            } else if (item.equals(getResources().getString(StringRes.menu_report))) {
                AppStatistic.trackEvent(getApplicationContext(), "Report");
                // After a successful report the message goes to the spam folder, either here with
                // navigation or through the caller's result.
                new ReportDialog(MessageView.this, account, messageView.getReportData(), getCancelRegistry(),
                        new ReportDialog.ReportCallback() {
                            @Override
                            public void onReported() {
                                Message msg = message;
                                String spamFolder = account.getSpamFolderName();
                                String folder = messageReference.folderName;
                                if (!fromMessageList) {
                                    finishOrNavigate();
                                    controller.moveMessage(account, folder, msg, spamFolder, null);
                                } else {
                                    finishWithResult("message_report_junk", msg.getUid(), folder, spamFolder);
                                }
                            }
                        }).show();
            } else if (!item.equals(getResources().getString(StringRes.menu_mark_ad))
                    && !item.equals(getResources().getString(StringRes.menu_cancel_ad))) {
                // Junk report moves the message to the spam folder, as with a report but without
                // the dialog.
                if (item.equals(getResources().getString(StringRes.menu_report_junk))) {
                    String spamFolder = account.getSpamFolderName();
                    String folder = messageReference.folderName;
                    Message msg = message;
                    if (!fromMessageList) {
                        finishOrNavigate();
                        controller.moveMessage(account, folder, msg, spamFolder, null);
                        CommonUtils.showShortToast(MessageView.this, context.getResources().getString(StringRes.reported_as_junk));
                    } else {
                        finishWithResult("message_report_junk", msg.getUid(), folder, spamFolder);
                    }
                } else if (item.equals(getResources().getString(StringRes.menu_move))) {
                    AppStatistic.trackEvent(getApplicationContext(), "Move");
                    moveMessage();
                } else if (item.equals(getResources().getString(StringRes.menu_star))
                        || item.equals(getResources().getString(StringRes.menu_unstar))) {
                    toggleStar();
                }
            } else {
                int markType;
                if (item.equals(getResources().getString(StringRes.menu_cancel_ad))) {
                    // 2 cancels the ad mark and 1 sets it. Result 1 moves the message to
                    // AD_FOLDER; any other result moves it to account.getInboxFolderName().
                    markType = 2;
                } else {
                    markType = 1;
                }
                // The tracked event depends on whether the mark is being set or cancelled.
                if (markType == 1) {
                    AppStatistic.trackEvent(MessageView.this, "SignAd");
                } else {
                    AppStatistic.trackEvent(MessageView.this, "CancelAd");
                }
                String sender = null;
                // A missing sender is logged and passed as null to the dialog.
                try {
                    sender = message.getFrom()[0].getAddress();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                new AdMarkDialog(MessageView.this, account, markType, sender, getCancelRegistry(),
                        new AdMarkDialog.MarkCallback() {
                            @Override
                            public void onMarked(int result) {
                                Message msg = message;
                                // The destination folder is chosen from the dialog's result before
                                // the move or the result for the caller.
                                String destFolder = account.getInboxFolderName();
                                if (result == 1) {
                                    destFolder = ResourceLabels.AD_FOLDER;
                                }
                                String folder = messageReference.folderName;
                                if (!fromMessageList) {
                                    finishOrNavigate();
                                    controller.moveMessage(account, folder, msg, destFolder, null);
                                } else {
                                    finishWithResult("message_admail_mark", msg.getUid(), folder, destFolder);
                                }
                            }
                        }).show();
            }
        }
    }
}
