package com.cyrovio.mailapp.activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.task.AutoCancelTask;
import app.task.CancelRegistry;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.cn21.android.k9ext.MailMessageFetcher;
import com.cn21.android.k9ext.factory.MailComponents;
import com.cn21.android.k9ext.fetch.AttachmentInfo;
import com.cn21.android.sharabletask.AccountGradeTask;
import com.cn21.android.sharabletask.GradePromptTask;
import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.CommonUtils;
import com.cn21.android.utils.task.BehaviorReporter;
import com.cyrovio.mailapp.AppStorage;
import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.adapter.ComposeRecyclerAdapter;
import com.cyrovio.mailapp.mailapi.data.ServerSideAttachmentRef;
import com.cyrovio.mailapp.view.MessageWebView;
import com.cyrovio.mailapp.view.Text2BubblesViewGroup;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.fsck.k9.Preferences;
import com.fsck.k9.activity.MessageReference;
import com.fsck.k9.controller.MessageController;
import com.fsck.k9.controller.MessagingListener;
import com.fsck.k9.helper.ContactHelper;
import com.fsck.k9.helper.TimeFormatter;
import com.fsck.k9.mail.AuthenticationFailedException;
import com.fsck.k9.mail.Message;
import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.mail.Part;
import com.fsck.k9.mail.internet.MimeMessage;
import com.fsck.k9.mail.store.LocalStore;
import com.fsck.k9.provider.AttachmentProvider;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

public class MessageCompose extends K9Activity implements View.OnClickListener,
        View.OnFocusChangeListener
{

    /**
     * The resize steps compare currentTaskId against this value, and 0 means no resizing.
     */
    private static int RESIZE_ACTUAL = 0;

    private AttachmentLoader attachmentLoader;

    private int currentTaskId;

    private ImageView addIcon;

    private TextView addBccLabel;

    private TextView ccLabel2;

    private TextView bccLabel2;

    private TextView addCcLabel;

    private TextView toLabel;

    private TextView fromLabel;

    private TextView ccLabel;

    private TextView bccLabel;

    private TextView replyToLabel;

    private EditText subjectInput;

    private EditText bodyInput;

    private MessageWebView bodyWebView;

    private ImageView attachIcon;

    private View attachmentPanel;

    private View attachmentPanel2;

    private View bottomBar;

    private MultiAutoCompleteTextView toInput;

    private MultiAutoCompleteTextView ccInput;

    private MultiAutoCompleteTextView bccInput;

    private Handler handler;

    private CheckBox signCheckBox;

    ArrayList<ServerSideAttachmentRef> serverAttachments;

    private Message message;

    private String identityName;

    private String references;

    private String inReplyTo;

    private LinearLayout attachmentLayout2;

    private View attachmentHeader;

    private RecyclerView attachmentList2;

    private ComposeRecyclerAdapter recyclerAdapter;

    private Context context;

    private ShareDialog2 draftSender;

    private Account account;

    private MessageReference messageReference;

    private String draftUid;

    private long draftId;

    private View signatureContainer;

    public AttachmentAdapter attachmentAdapter;

    // Captures the opening <body> tag of an HTML document.
    private static final Pattern BODY_PATTERN = Pattern.compile("(?si:.*?(<body(?:>|\\s+[^>]*>)).*)");

    /**
     * Indicates that the source message has been processed at least once.
     */
    private boolean isForwarding = false;

    private boolean hasChanges = false;

    boolean discardPending;

    private enum VisibilityState
    {
        NONE, SHOW, HIDE
    }

    private String quotedText;

    private ContactHelper contactHelper;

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

        public static final Parcelable.Creator<Attachment> CREATOR = new Parcelable.Creator<Attachment>()
                {
                    public Attachment createFromParcel(Parcel in)
                    {
                        Attachment attachment = new Attachment();
                        // setName turns a null name into "", so name is never null after
                        // unparcelling.
                        attachment.setName(in.readString());
                        attachment.contentType = in.readString();
                        attachment.size = in.readLong();
                        String uriStr = in.readString();
                        // A null uri is written as "", so it comes back as Uri.parse("") rather
                        // than null. Code that tests uri for null never sees null after a round
                        // trip.
                        attachment.uri = Uri.parse(uriStr == null ? "" : uriStr);
                        attachment.serverPath = in.readString();
                        attachment.contentId = in.readString();
                        attachment.path = in.readString();
                        attachment.attachmentId = in.readLong();
                        attachment.cloudId = in.readString();
                        // Booleans travel as ints, 1 for true and 0 for false, in the order
                        // inline, forwarded, downloaded, large.
                        attachment.inline = (in.readInt() == 0 ? false : true);
                        attachment.forwarded = in.readInt() == 0 ? false : true;
                        attachment.downloaded = in.readInt() == 0 ? false : true;
                        attachment.large = in.readInt() == 0 ? false : true;

                        return attachment;
                    }

                    public Attachment[] newArray(int size)
                    {
                        return new Attachment[size];
                    }
                };

        public void setName(String name)
        {
            this.name = (name == null ? "" : name);
        }

        public int describeContents()
        {
            return 0;
        }

        /**
         * Field order here must match createFromParcel exactly. localPath and pendingDownload are
         * not written, so a restored attachment has them null and false.
         */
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
        }
    }

    class ComposeListener extends MessagingListener
    {
        @Override
        public void loadMessageForViewBodyAvailable(Account account, String folder, String uid,
                final Message message)
        {
            // Callbacks for any other message, or arriving while discardPending is set, are
            // ignored. That stops a stale load from overwriting the compose state.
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

                    // The first arrival loads the whole source message. Every later arrival only
                    // reloads the body, and the flag separates the two cases.
                    if (isForwarding)
                    {
                        try
                        {
                            loadMessageBody(true);
                        }
                        catch (MessagingException e)
                        {
                            // If the body cannot be processed again, the quoted text panel is
                            // hidden so the draft does not carry a half-built quote.
                            setPanelState(VisibilityState.HIDE);
                            Log.e("k9", "Could not re-process source message; deleting quoted text to be safe.", e);
                        }
                    } else
                    {
                        loadSourceMessage(message);
                        isForwarding = true;
                    }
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
            // Only a load that was waiting, with discardPending set, reports failure to the user.
            // The flag is then cleared.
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
            // This runs only while discardPending is set. The flag is cleared here on the callback
            // thread, before the posted runnable runs.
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
            // When the drafts folder renumbers the draft, the stored draft uid follows it, so the
            // next save still targets the same draft.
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
                // The source message reference and the loaded message follow uid changes as well.
                // Later fetches by uid would otherwise miss.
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
            // Progress is shown only for this screen's own account, while the send dialog is up,
            // and only for addresses in the domain checked below.
            if (MessageCompose.this.account.getEmail().equals(account.getEmail()))
            {
                // 正在发送
                if ((draftSender != null) && draftSender.isShowing() && (MessageCompose.this.account != null)
                        && MessageCompose.this.account.getEmail().contains("@189.cn"))
                {
                    draftSender.setProgress(percentage, true);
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
                    // Progress is raised to 100 only when it is not there yet. A value already at
                    // 100 is left as it is.
                    if (draftSender.getProgress() < 100)
                    {
                        // 100%
                        draftSender.setProgress(100, false);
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
                    // A failed send also fills the bar to 100, but with false as the second
                    // argument, unlike a successful send.
                    draftSender.setProgress(100, false);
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
                    draftSender.setProgress(100, true);
                }
            }

            // Usage reporting and the grade prompt run only for accounts in that domain.
            if (account != null && account.getEmail().contains("@189.cn"))
            {
                new BehaviorReporter(K9.app, account.getMailName()).report(BehaviorReporter.SEND_MAIL);
                Account[] accounts = {account};
                new AccountGradeTask(accounts).executeOn(GradePromptTask.create(MessageCompose.this));
            }
        }

        @Override
        public void onPartFetchStart(Message message, Part part, AttachmentInfo attachmentInfo)
        {
            super.onPartFetchStart(message, part, attachmentInfo);
        }

        @Override
        public void onPartFetchStopped(Message message, Part part, AttachmentInfo attachmentInfo, Throwable e)
        {
            if (messageReference == null
                    || messageReference.uid.equals(message.getUid()) == false)
            {
                return;
            }

            // This cast assumes every fetched part reported here is a local attachment part,
            // matched by its attachment id.
            LocalStore.LocalAttachmentBodyPart attachPart = (LocalStore.LocalAttachmentBodyPart)part;
            Attachment oAttachment = null;
            long attachmentId = attachPart.getAttachmentId();
            // The list is shared with the UI thread, so it is searched under its own lock.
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

            // Cancel and pause are not treated as errors. Only a real failure shows a toast, and
            // it stops the success handling below.
            if ((attachmentInfo.isCanceled() || attachmentInfo.isPaused()) == false && e != null)
            {
                // This callback is not on the UI thread, so toasts are posted through the handler.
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
            // Only states 1 and 4 with no error count as a completed download. After that the
            // attachment points at the locally stored copy.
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
            // An authentication error for another mailbox is ignored. For this one, the send
            // dialog is closed and dropped.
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

    private class HandDrawSaveTask extends AutoCancelTask<Void, Void, String>
    {
        Uri uri;

        public HandDrawSaveTask(CancelRegistry ctxt, Uri uri)
        {
            super(ctxt);
            this.uri = uri;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            if (result != null)
            {
                addAttachmentView(result);
            }
        }

        //保存手绘图片
        @Override
        protected String doInBackground(Void... params)
        {
            File file = null;
            try
            {
                InputStream is = context.getContentResolver().openInputStream(uri);
                // The file name uses the current time in milliseconds, in the app cache dir, for
                // example handdraw_<millis>.jpg.
                String tempFileName = String.valueOf(System.currentTimeMillis());
                File cacheDir = AppStorage.getCacheDir();
                file = new File(cacheDir, "handdraw_" + tempFileName + ".jpg");
                IOUtils.copy(is, new FileOutputStream(file));
            }
            catch (FileNotFoundException e1)
            {
                e1.printStackTrace();
            }
            catch (IOException e1)
            {
                e1.printStackTrace();
            }
            // If the source cannot be opened, file stays null and no attachment is added.
            return file != null ? file.getPath() : null;
        }

    }

    private class SaveDraftTask extends AsyncTask<Void, Void, Void>
    {

        @Override
        protected Void doInBackground(Void... ignore)
        {
            // Image resizing is skipped only when currentTaskId equals RESIZE_ACTUAL, which is 0.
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
                // A build failure is rethrown unchecked, so the task ends without saving and the
                // success toast never shows.
                throw new RuntimeException("Failed to create a new message for send or save.", e);
            }

            // Reusing the known draft uid makes the store replace the earlier draft instead of
            // adding a second one.
            if (draftUid != null)
            {
                message.setUid(draftUid);
            }
            else
            {
                // When editing an existing draft that has not been saved here yet, the source
                // message uid is reused so the edited draft replaces it.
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
            // The returned id is kept so each later save passes it back, and the send path can
            // delete this draft after sending.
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
                // A failure while marking recipients as contacted is only logged. The message is
                // still sent.
                MailComponents
                        .getInstance()
                        .getManager()
                        .getErrorLogger()
                        .log(account != null ? account.getEmail() : "", "SendMail",
                                "mark contact as contacted exception：" + e.getMessage());
                Log.e("k9", "Failed to mark contact as contacted.", e);
            }

            // Send events are tracked only for accounts that are not third-party.
            if (!AccountUtils.isThirdPartyAccount(account))
            {
                Mail189App.eventTracker.reportSendEvent(account, "sendEmail");
            }

            MessageController.getInstance(getApplication()).sendMessage(account, message, null);

            // Read pending message ID before clearing state.
            long previousDraftId = draftId;
            // -1 means no saved draft. The id is cleared before the delete so that this draft is
            // never deleted twice.
            draftId = -1;
            if (previousDraftId != -1)
            {
                // Do not keep any previously saved draft.
                MessageController mc = MessageController.getInstance(getApplication());
                mc.deleteDraft(account, previousDraftId);
            }

            return null;
        }
    }

    class LabelClickListener implements View.OnClickListener
    {

        public void onClick(View v)
        {
            // The recipient area is collapsed before the chosen field takes focus and the keyboard
            // opens.
            setRecipientsCollapsed(true);
            if (v == MessageCompose.this.toLabel)
            {
                MessageCompose.this.toInput.requestFocus();
                MessageCompose.this.showSoftInput(MessageCompose.this.toInput);
            }
            else if (v == MessageCompose.this.ccLabel2)
            {
                MessageCompose.this.ccInput.requestFocus();
                MessageCompose.this.showSoftInput(MessageCompose.this.ccInput);
            }
            else if (v == MessageCompose.this.bccLabel2)
            {
                MessageCompose.this.bccInput.requestFocus();
                MessageCompose.this.showSoftInput(MessageCompose.this.bccInput);
            }
        }
    }

    public class AttachmentAdapter extends BaseAdapter
    {
        public ArrayList<Attachment> attachments = new ArrayList<Attachment>();

        @Override
        public int getCount()
        {
            // When the list is not empty, one extra trailing row is added as a footer. For
            // example, 3 attachments give 4 rows, and row 3 is the footer. An empty list gives 0
            // rows and no footer.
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
            // The footer row has no attachment behind it, so it maps to null.
            return null;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent)
        {

            if (null == v)
            {
                v = LayoutInflater.from(MessageCompose.this).inflate(LayoutIds.compose_attachment_item, null);
            }

            // Inflated rows keep their holder in the view tag, so a recycled row skips the
            // findViewById lookups.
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
            // The footer row shows only the divider and returns early, so the attachment code
            // below never sees the null item.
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

            // The footer has already returned above, so position is always below
            // attachments.size() here and getItem is non-null.
            final Attachment attachment = (Attachment)getItem(position);
            final String fileName = attachment.name;
            h.nameView.setText(fileName);
            h.sizeView.setText(attachment.size <= 0 ? "" : TimeFormatter.formatSize(MessageCompose.this,
                    attachment.size));
            // Only local images get a thumbnail. Attachments with a serverPath, and non-image
            // files, show a type icon and the file name instead.
            if (attachment.serverPath == null && CommonUtils.isImageFile(fileName))
            {
                h.icon.setVisibility(View.GONE);
                h.nameView.setVisibility(View.GONE);
                h.thumbnail.setVisibility(View.VISIBLE);

                GlideBuilder builder = new GlideBuilder(context);
                // 50 * 1024 * 1024 = 52,428,800 bytes.
                int cacheSize = 50 * 1024 * 1024; // 50MB
                builder.setDiskCache(new InternalCacheDiskCacheFactory(context, cacheSize));

                com.bumptech.glide.d_2 requestBuilder = Glide.with(context).load(
                    attachment.uri);
                requestBuilder.a_8(DrawableRes.attachment_placeholder);
                requestBuilder.c();
                requestBuilder.into(h.thumbnail);
            }
            else
            {
                h.thumbnail.setVisibility(View.GONE);
                h.icon.setVisibility(View.VISIBLE);
                h.nameView.setVisibility(View.VISIBLE);
                CommonUtils.setFileTypeIcon(h.icon, fileName);
            }
            h.container.setOnClickListener(new View.OnClickListener()
            {

                public void onClick(View v)
                {
                    // If fetching the source message fails, the handler returns before the entry
                    // is taken out of the adapter, so the row stays in the list.
                    removeAttachment(attachment.path);
                    // An attachment still waiting for download also has its part deleted from the
                    // stored source message.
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
                    // Removing an attachment counts as an edit to the message.
                    AttachmentAdapter.this.attachments.remove(attachment);
                    refreshAttachmentList(false);
                    hasChanges = true;
                }
            });
            return v;
        }
    }

    class BubbleChangeListener implements Text2BubblesViewGroup.ChangeListener
    {
        @Override
        public void onChanged()
        {
            // Any change to the recipient bubbles marks the message as edited.
            hasChanges = true;
        }
    }

    class AttachmentViewHolder
    {
        ImageView thumbnail;

        ImageView icon;

        TextView nameView;

        TextView sizeView;

        RelativeLayout container;

        View divider;
    }

    /**
     * Each key is written under its one-letter code. The codes must stay unique, because values
     * are told apart only by the code.
     */
    private static enum DraftParamKey
    {
        LENGTH("l"),
        OFFSET("o"),
        MESSAGE_FORMAT("f"),
        SIGNATURE("s"),
        NAME("n"),
        EMAIL("e"),
        ORIGINAL_MESSAGE("m"),
        CURSOR_POSITION("p"),
        QUOTED_TEXT_MODE("q");

        private final String code;

        private DraftParamKey(String code)
        {
            this.code = code;
        }

        /**
         * Returns the keys for the body length and offset.
         */
        public static DraftParamKey[] defaultKeys()
        {
            return new DraftParamKey[] {DraftParamKey.LENGTH, DraftParamKey.OFFSET};
        }

        public String getCode()
        {
            return code;
        }
    }
}
