/*
 * Lists the attachments of the current account's locally stored inbox messages, shows each one's
 * download state, and lets the user download, open, delete, forward or share them. A background
 * task walks each non-deleted inbox message that has attachments and turns every attachment part
 * into an AttachmentInfo. It then hands that list to the adapter inherited from the parent
 * activity. Running downloads are tracked in pendingAttachments, keyed by message uid plus part
 * key: the messaging listener adds and removes entries, and a poll thread refreshes their progress
 * every second and posts redraws through a main-thread handler. The listener and poll thread are
 * active only between onResume and onPause. Wherever an AttachmentInfo lock is combined with the
 * adapter list lock or the pendingAttachments lock, the AttachmentInfo lock is taken second.
 */
package com.cyrovio.mailapp.activity;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;

import app.task.AutoCancelTask;
import com.cn21.android.k9ext.MailMessageFetcher;
import com.cn21.android.k9ext.cache.FetchAttachInfo;
import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.AttachmentIconLoader;
import com.cn21.android.utils.Base64Util;
import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mail189.share.QqShareHelper;
import com.cyrovio.mail189.wxapi.WXShareHelper;
import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.log.AppStatistic;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.fsck.k9.activity.MessageReference;
import com.fsck.k9.controller.MessagingController;
import com.fsck.k9.controller.MessagingListener;
import com.fsck.k9.mail.Address;
import com.fsck.k9.mail.Body;
import com.fsck.k9.mail.BodyPart;
import com.fsck.k9.mail.Flag;
import com.fsck.k9.mail.Folder;
import com.fsck.k9.mail.Message;
import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.mail.Multipart;
import com.fsck.k9.mail.Part;
import com.fsck.k9.mail.internet.MimeUtility;
import com.fsck.k9.mail.store.LocalStore;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;

import org.apache.commons.io.IOUtils;

/**
 *  本地下载的附件管理
 */
public class LocalAttachmentManagementActivity extends AbsAttachmentManagementActivity{

    /**
     * Obtained in onCreate. It is used to start, cancel and query part fetches, and to register
     * the listener.
     */
    private MessagingController messageController;
    /**
     * Created in onResume, then interrupted and dropped in onPause, so at most one poll loop runs
     * while the activity is in the foreground.
     */
    private AttachmentPollThread pollThread;
    /**
     * A single instance, so that removeListener in onPause removes exactly the listener added in
     * onResume.
     */
    private AttachmentLoadListener loadListener = new AttachmentLoadListener();
    /**
     * Set by a successful load to references for the inbox messages that have attachments, and
     * passed to the message viewer by openMessage. It stays null until the first load finishes, or
     * when no inbox folder is found.
     */
    private ArrayList<MessageReference> messageReferences = null;

    /**
     * Created with the activity on the main thread, so its messages run on the UI thread,
     * including those the poll thread sends.
     */
    private RefreshHandler refreshHandler = new RefreshHandler();
    /**
     * 包含完整信息的AttachmentInfo 的哈希表。
     */
    private HashMap<String, AttachmentInfo> pendingAttachments = new HashMap<String, AttachmentInfo>();
    /**
     * Position of an attachment part within its message. It is reset to 1 before each message is
     * collected and advanced for every attachment part, so a message's second attachment gets
     * index 2. Because it is static, every instance of this activity shares it.
     */
    private static int attachmentCounter = 1;

    /**
     * Reacts to messaging controller callbacks. List state is updated under locks, and view work
     * goes through runIfActive or updateViews.
     */
    class AttachmentLoadListener extends MessagingListener {
        /**
         * Links a starting fetch to the listed attachment with the same cache key and stores its
         * progress object there. It also puts that attachment into pendingAttachments so the poll
         * thread keeps refreshing it. A fetch whose key matches no listed attachment only causes a
         * redraw.
         */
        @Override
        public void onPartFetchStart(Message message, Part part, FetchAttachInfo info) {
            String key = joinKeys(info.messageUid, info.partKey);
            AttachmentInfo fullInfo = null;
            synchronized (adapter.attachments) {
                for (AttachmentInfo attachment : adapter.attachments) {
                    synchronized (attachment) {
                        if (key.equals(attachment.cacheKey)) {
                            attachment.fetchInfo = info;
                            fullInfo = attachment;
                            break;
                        }
                    }
                }
            }
            if (fullInfo != null) {
                synchronized (pendingAttachments) {
                    pendingAttachments.put(key, fullInfo);
                }
            }
            updateViews();
        }

        /**
         * Stores the final fetch state on the matching attachment and drops the key from
         * pendingAttachments, so polling for it stops.
         */
        @Override
        public void onPartFetchStopped(Message message, Part part, final FetchAttachInfo info, Throwable throwable) {
            String key = joinKeys(info.messageUid, info.partKey);
            synchronized (adapter.attachments) {
                for (AttachmentInfo attachment : adapter.attachments) {
                    synchronized (attachment) {
                        if (key.equals(attachment.cacheKey)) {
                            attachment.fetchInfo = info;
                            break;
                        }
                    }
                }
            }
            // The failure toast appears only when the stopped fetch is not idle and an error came
            // with it.
            if (!info.isIdle() && throwable != null) {
                runIfActive(new Runnable() {
                    @Override
                    public void run() {
                        CommonUtils.showToast(activityContext,
                                activityContext.getResources().getString(StringRes.download_attachment_failed));
                    }
                });
            }
            synchronized (pendingAttachments) {
                pendingAttachments.remove(joinKeys(info.messageUid, info.partKey));
            }
            updateViews();
        }

        /**
         * Clears the downloaded flag of every listed attachment whose id matches the failed part.
         * This applies only to this activity's account and only to local attachment parts.
         */
        @Override
        public void loadAttachmentFailed(Account account, Message message, Part part, Object tag, String reason) {
            super.loadAttachmentFailed(account, message, part, tag, reason);
            // Qualified with the outer class because the callback parameter has the same name as
            // the activity's account field.
            if (LocalAttachmentManagementActivity.this.account != null
                    && LocalAttachmentManagementActivity.this.account.getUuid().equals(account.getUuid())) {
                if (!(part instanceof LocalStore.LocalAttachmentBodyPart)) {
                    return;
                }
                final LocalStore.LocalAttachmentBodyPart localPart = (LocalStore.LocalAttachmentBodyPart) part;
                runIfActive(new Runnable() {
                    public void run() {
                        for (AttachmentInfo info : adapter.attachments) {
                            if (info.attachmentId == localPart.getAttachmentId()) {
                                info.downloaded = false;
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
            }

        }

        /**
         * Nothing is needed at start, because progress arrives through onPartFetchStart and
         * polling.
         */
        @Override
        public void loadAttachmentStarted(Account account, Message message, Part part, Object tag, boolean requiresDownload) {

        }

        /**
         * Marks matching attachments as downloaded. If one of them is the attachment the user
         * tapped in handleAttachmentClick, it is opened at once, so tapping a missing file
         * downloads it and then opens it.
         */
        @Override
        public void loadAttachmentFinished(Account account, Message message, Part part, Object tag) {
            if (LocalAttachmentManagementActivity.this.account != null
                    && LocalAttachmentManagementActivity.this.account.getUuid().equals(account.getUuid())) {
                if (!(part instanceof LocalStore.LocalAttachmentBodyPart)) {
                    return;
                }
                final LocalStore.LocalAttachmentBodyPart localPart = (LocalStore.LocalAttachmentBodyPart) part;
                runIfActive(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (adapter.attachments) {
                            for (AttachmentInfo info : adapter.attachments) {
                                if (info.attachmentId == localPart.getAttachmentId()) {
                                    info.downloaded = true;
                                    // selectedAttachment is cleared once openAttachment's
                                    // permission check passes, so the automatic open happens once
                                    // per tap.
                                    if (selectedAttachment != null && selectedAttachment.attachmentId == info.attachmentId) {
                                        openAttachment(info);
                                    }
                                }
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * 启动附件查询
     */
    private void loadAttachments() {
        // Loads the list off the UI thread with an auto-cancelling task tied to getLoader().
        // Results reach the adapter only in onPostExecute, and a failed load leaves the current
        // list unchanged.
        new AutoCancelTask<Void, Void, Void>(getLoader()) {

            Exception error;
            ArrayList<AttachmentInfo> attachments;
            ArrayList<MessageReference> references;
            // Read and written only under the task's own lock, so cancel() and the worker never
            // see a fetcher that is half created or already discarded.
            private MailMessageFetcher fetcher;

            @Override
            protected void onPreExecute() {

            }

            // Cancels the task and any fetch in progress, inside the same lock used when the
            // fetcher is created and discarded.
            @Override
            public void cancel() {
                synchronized (this) {
                    super.cancel();
                    if (fetcher != null) {
                        fetcher.cancel();
                    }
                }
            }

            @Override
            protected Void doInBackground(Void... arg0) {
                try {

                    // Cancellation is checked and the fetcher created under one lock. A cancel
                    // that arrives before this point is seen here, and one that arrives after
                    // finds a fetcher to cancel.
                    synchronized (this) {
                        if (isCancelled()) {
                            throw new CancellationException();
                        }
                        fetcher = MailMessageFetcher.create();
                    }

                    // Folder names are collected into a set, so a name listed twice is scanned
                    // only once.
                    List<? extends Folder> folders = account.getLocalStore().getPersonalNamespaces(false);
                    Set<String> folderNames = new HashSet<String>();
                    for (Folder folder : folders) {
                        folderNames.add(folder.getName());
                    }

                    attachments = new ArrayList<AttachmentInfo>();
                    for (String folderName : folderNames) {
                        // Only the inbox is scanned. If no folder name equals the inbox name,
                        // references stays null.
                        if (folderName.equals(account.getInboxFolderName())) {
                            List<Message> messages = fetcher.collectFolderMessages(account, folderName);
                            // Sized for all messages in the folder, although only those kept below
                            // are added.
                            references = new ArrayList<MessageReference>(messages.size());
                            for (Message message : messages) {
                                if (message.isSet(Flag.DELETED)) {
                                    continue;
                                }
                                // Skips messages whose local record counts no attachments, before
                                // paying for a full fetch.
                                if (((LocalStore.LocalMessage) message).getAttachmentCount() == 0) {
                                    continue;
                                }
                                references.add(message.makeMessageReference());
                                Message messageBody = fetcher.fetchMessage(account, folderName, message.getUid());
                                // The counter restarts for each message, so indexes are positions
                                // within that message.
                                attachmentCounter = 1; //重新开始计数
                                collectAttachments(messageBody, 0, messageBody, account, attachments);
                            }
                        }
                    }

                    // Cleared before rebuilding, so pending entries from an earlier load do not
                    // survive it.
                    synchronized (pendingAttachments) {
                        pendingAttachments.clear();
                    }
                    // Restores the cached fetch states, so a reopened list immediately shows
                    // downloads that are still running or have failed.
                    List<FetchAttachInfo> cachedInfos = messageController.getFetchAttachInfos(account, folderName);
                    if (cachedInfos != null && !cachedInfos.isEmpty()) {
                        HashMap<String, FetchAttachInfo> infoByKey = new HashMap<String, FetchAttachInfo>();
                        // Only downloading or failed states are indexed; idle or finished ones are
                        // ignored.
                        for (FetchAttachInfo info : cachedInfos) {
                            if (info.isDownloading() || info.isFailed()) {
                                infoByKey.put(joinKeys(info.messageUid, info.partKey), info);
                            }
                        }
                        cachedInfos.clear();
                        for (AttachmentInfo attachment : attachments) {
                            String partKey = attachment.partKey;
                            String messageUid = attachment.messageUid;
                            String key = joinKeys(messageUid, partKey);
                            // Uses remove rather than get, so the map shrinks as matches are
                            // found. The loop can therefore stop once every cached state has found
                            // its attachment. For example, with two cached states matching
                            // attachments 3 and 7, the loop ends after attachment 7.
                            FetchAttachInfo cacheInfo = infoByKey.remove(key);
                            if (cacheInfo != null) {
                                attachment.fetchInfo = cacheInfo;

                                synchronized (pendingAttachments) {
                                    pendingAttachments.put(joinKeys(messageUid, partKey), attachment);
                                }
                            }
                            if (infoByKey.isEmpty()) {
                                break;
                            }
                        }
                    }

                } catch (Exception e) {
                    // Any failure, including cancellation, is recorded, and onPostExecute then
                    // skips the update.
                    e.printStackTrace();
                    error = e;
                } finally {
                    // The fetcher is discarded under the task lock, so cancel() cannot reach it
                    // after it has been released.
                    synchronized (this) {
                        if (fetcher != null) {
                            MailMessageFetcher.discard(fetcher);
                            fetcher = null;
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // The activity may have closed while the load was running.
                if (isFinishing()) {
                    return;
                }

                if (error == null) {
                    messageReferences = references;

                    // if selected mode is on, filter the attachments and display the filtered info.
                    if (selectAllBox.isChecked()) {
                        adapter.attachments = filterVisible(attachments);
                    } else {
                        adapter.attachments = attachments;
                    }

                    // The adapter may show the filtered list, but grouping is done over the full
                    // list.
                    sortAttachments();
                    groupByType(groupedAttachments, attachments);

                    updateViews();
                }

            }
        }.executeOnExecutor(getExecutor());
    }

    /**
     * Shares the first attachment in the list through QQ. The file is copied out by
     * getAttachmentFile and its path handed to the QQ share helper; the path is empty if the copy
     * failed. Nothing happens when QQ is not installed. The list must not be empty, because get(0)
     * is used.
     */
    @Override
    protected void copyAttachments(List<AttachmentInfo> attachments) {
        Tencent tencent = Tencent.createInstance(activityContext.getResources().getString(StringRes.qq_app_id),
                activityContext);
        boolean flag = QqShareHelper.checkQqInstalled(activityContext, tencent);
        if (flag) {
            String title = activityContext.getResources().getString(StringRes.share_title);
            AttachmentInfo attachment = attachments.get(0);
            File attachmentFile = getAttachmentFile(attachment);
            String filePath = attachmentFile != null ? attachmentFile.getPath() : "";
            QqShareHelper.shareFile(tencent, this, filePath, attachment.fileName, title, false);
        }
    }

    /**
     * Sends the selected attachments to EcloudManageActivity as file URIs, which requires an
     * Ecloud account on the device. Attachments whose copy could not be made or does not exist are
     * left out.
     */
    @Override
    protected void moveAttachments(List<AttachmentInfo> attachments) {

        Account ecloudAccount = AccountUtils.getEcloudAccount(activityContext);
        if (ecloudAccount == null) {
            CommonUtils.showToast(activityContext, "需要添加189邮箱帐号才能分享天翼云盘");
            return;
        }

        if (attachments == null) {
            return;
        }

        ArrayList<String> filePaths = new ArrayList<String>();
        for (AttachmentInfo attachment : attachments) {
            File attachmentFile = getAttachmentFile(attachment);
            if (attachmentFile != null && attachmentFile.exists()) {
                Uri fileUri = Uri.fromFile(attachmentFile);
                filePaths.add(fileUri.toString());
            }
        }

        EcloudManageActivity.startWithFiles(activityContext, ecloudAccount.getUuid(), filePaths);

    }

    /**
     * Shares the first attachment as an image through the WeChat SDK, after registering the app
     * id. Nothing happens when WeChat is not installed. The list must not be empty.
     */
    @Override
    protected void saveAttachments(List<AttachmentInfo> attachments) {

        IWXAPI api = WXAPIFactory.createWXAPI(activityContext, activityContext.getResources().getString(StringRes.wx_app_id));
        String wxAppId = activityContext.getResources().getString(StringRes.wx_app_id);
        api.registerApp(wxAppId);
        boolean flag = WXShareHelper.checkWXInstalled(activityContext, api);
        if (flag) {
            String title = activityContext.getResources().getString(StringRes.share_title);
            AttachmentInfo attachment = attachments.get(0);
            File attachmentFile = getAttachmentFile(attachment);
            String filePath = attachmentFile != null ? attachmentFile.getPath() : "";
            String name = attachment.fileName;
            WXShareHelper.shareImage(api, activityContext, filePath, name, title, false);
        }
    }

    /**
     * Starts a fetch for each attachment not yet on disk. selectedAttachment is not set here, so
     * these downloads are not opened when they finish.
     */
    @Override
    protected void downloadAttachments(List<AttachmentInfo> attachments) {
        for (AttachmentInfo attachment : attachments) {
            if (!attachment.downloaded) {
                saveAttachment(attachment);
            }
        }
    }

    /**
     * Opens the composer with the content URIs of the attachments' local bodies. An attachment
     * that cannot be fetched or resolved is skipped without notice, and the composer opens even if
     * the URI list ends up empty.
     */
    @Override
    protected void forwardAttachments(List<AttachmentInfo> attachments) {
        ArrayList<Uri> uriList = new ArrayList<Uri>();
        if (attachments != null) {
            for (AttachmentInfo info : attachments) {
                try {
                    MailMessageFetcher messageFetcher = MailMessageFetcher.create();
                    Message message = messageFetcher.fetchMessage(account, info.folder, info.messageUid);
                    Part attachment = findPartById(message, info.attachmentId, account);
                    Body body = attachment.getBody();
                    Uri attachmentUri = ((LocalStore.LocalAttachmentBody) body).getContentUri();
                    if (attachmentUri != null) {
                        uriList.add(attachmentUri);
                    }
                } catch (Exception e) {
                    // 无法取得的附件不加入转发列表
                }
            }
        }
        MessageCompose.startShareLocalFiles(activityContext, account, uriList);
    }

    /**
     * Builds the share menu. The general option is always shown. For a single attachment, the
     * image option is added when its name is an image file, followed by the single-file option.
     * For example, one photo.jpg gives three options, while two files give only the general one.
     * Labels and icons stay index-aligned.
     */
    @Override
    protected void shareAttachments(List<AttachmentInfo> attachments) {
        ArrayList<String> labels = new ArrayList<String>();
        List<Integer> iconIds = new ArrayList<Integer>();

        labels.add(activityContext.getResources().getString(StringRes.share_option_general));
        iconIds.add(DrawableRes.ic_share_general);
        if (attachments.size() == 1) {
            if (CommonUtils.isImageFile(attachments.get(0).fileName)) {
                labels.add(activityContext.getResources().getString(StringRes.share_option_image));
                iconIds.add(DrawableRes.ic_share_image);
            }
            labels.add(activityContext.getResources().getString(StringRes.share_option_single));
            iconIds.add(DrawableRes.ic_share_single);
        }
        showActionMenu(attachments, labels, iconIds);
    }

    /**
     * Only downloaded attachments are removed from the controller's cache. Resetting the flag
     * switches the row back to its not-downloaded look without a reload.
     */
    @Override
    protected void deleteAttachments(List<AttachmentInfo> attachments) {
        for (AttachmentInfo attachment : attachments) {
            if (attachment.downloaded) {
                messageController.removeCachedAttachment(account, attachment.folder, attachment.messageUid, attachment.attachmentId);
                attachment.downloaded = false; //移除后，将之前的标志位复位。
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void initListView() {
        AccountUtils.getEcloudAccount(activityContext);
        // The parent sets up the list first; the row handlers are attached afterwards.
        super.initListView();

        setItemCheckListener(new ItemCheckListener() {
            @Override
            public void onItemCheck(View view, int groupPosition, int childPosition) {
                Log.d("attachment_test", "select childPosition : " + childPosition);
                AttachmentInfo attachment = (AttachmentInfo) adapter.getChild(groupPosition, childPosition);
                // In choice mode a tap toggles selection; otherwise it downloads or opens the
                // file.
                if (choiceMode) {
                    toggleSelected(attachment);
                } else {
                    handleAttachmentClick(attachment);
                }
            }
        });

        setItemActionListener(new ItemActionListener() {
            @Override
            public void onItemAction(View view, int groupPosition, int childPosition) {
                // The action button opens the message that contains the attachment.
                AttachmentInfo attachment = (AttachmentInfo) adapter.getChild(groupPosition, childPosition);
                if (attachment != null) {
                    synchronized (attachment) {
                        openMessage(attachment);
                    }
                }
            }
        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onResume registers the listener and before any fetch call.
        messageController = MessagingController.getInstance(getApplication());

        // Sends one empty message, so the first redraw happens through the handler.
        refreshHandler.sendMessage(new android.os.Message());

        // For non-Ecloud accounts, the filter box starts checked and any later toggle reloads the
        // list. It is checked before the listener is attached, so no load fires here; onResume
        // loads anyway.
        if (!AccountUtils.isEcloudAccount(account)) {
            selectAllBox.setChecked(true);
            selectAllBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    loadAttachments();
                }
            });
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Interrupting makes the poll loop's sleep throw, which ends the thread. Setting the field
        // to null lets onResume create a new thread, because a Thread can be started only once.
        if (pollThread != null) {
            pollThread.interrupt();
            pollThread = null;
        }
        messageController.removeListener(loadListener);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (this.isFinishing()) {
            return;
        }

        // Paired with removeListener in onPause.
        messageController.addListener(loadListener);

        // Without an account nothing is loaded, but polling still starts.
        if (account != null) {
            loadAttachments();
        }

        if (pollThread == null) {
            pollThread = new AttachmentPollThread();
        }
        pollThread.start();
    }

    /**
     * 刷新列表；没有附件时显示空白提示。
     */
    public void updateViews() {
        // Runs on the UI thread only while the activity is active. A list with no groups shows the
        // empty icon and text.
        runIfActive(new Runnable() {
            @Override
            public void run() {
                synchronized (pendingAttachments) {
                    pendingAttachments.isEmpty();
                }
                AttachmentAdapter currentAdapter = adapter;
                // No redraw is done when the list is empty.
                if (currentAdapter != null && !currentAdapter.attachments.isEmpty()) {
                    adapter.notifyDataSetChanged();
                }
                AttachmentAdapter latestAdapter = adapter;
                if (latestAdapter != null && latestAdapter.getGroupCount() <= 0) {
                    emptyIcon.setVisibility(View.VISIBLE);
                    emptyText.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * 轮询附件下载的状态，下载进行中时刷新UI显示。
     *
     */
    class AttachmentPollThread extends Thread implements Runnable {
        /**
         * Once a second, under the map lock, replaces each pending attachment's fetchInfo with the
         * controller's current one. It posts one redraw message for each attachment still
         * downloading. The loop adds and removes no entries itself, and ends only on interruption,
         * which surfaces at the next sleep.
         */
        @Override
        public void run() {
            try {
                while (true) {
                    synchronized (pendingAttachments) {
                        Set<Map.Entry<String, AttachmentInfo>> entrys = pendingAttachments.entrySet();
                        Iterator<Map.Entry<String, AttachmentInfo>> it = entrys.iterator();
                        while (it.hasNext()) {
                            Map.Entry<String, AttachmentInfo> entry = it.next();
                            AttachmentInfo attachment = entry.getValue();
                            synchronized (attachment) {
                                String messageUid = attachment.messageUid;
                                String partKey = attachment.partKey;
                                FetchAttachInfo fetchInfo = messageController.getFetchAttachInfo(account,
                                        folderName, messageUid, partKey);
                                if (fetchInfo != null) {
                                    attachment.fetchInfo = fetchInfo;
                                    if (fetchInfo.isDownloading()) {
                                        android.os.Message m = new android.os.Message();
                                        refreshHandler.sendMessage(m);
                                    }
                                }
                            }
                        }
                    }
                    // Sleeps outside the lock, so listeners and saveAttachment can update the map
                    // in the meantime.
                    Thread.sleep(1000);
                }
            } catch (InterruptedException IE) {
                //任务已经取消。
            }
        }
    }

    class RefreshHandler extends Handler {
        @Override
        public void handleMessage(android.os.Message msg) {
            // Each message causes one adapter redraw, skipped once the activity is finishing.
            if (!isFinishing()) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * 点击附件：未下载时开始下载，已下载时打开。
     */
    public void handleAttachmentClick(AttachmentInfo attachment) {
        // For a missing file, storage is checked first. The attachment is then remembered, so
        // loadAttachmentFinished can open it when the download ends.
        if (!attachment.downloaded) {
            if (CommonUtils.getStoragePath(activityContext) == null) {
                CommonUtils.showToast(activityContext.getApplicationContext(), getString(StringRes.storage_unavailable));
                return;
            }
            selectedAttachment = attachment;
            saveAttachment(attachment);
        } else {
            openAttachment(attachment);
        }
    }

    /**
     * 保存附件。
     */
    public void saveAttachment(AttachmentInfo attachInfo) {
        // Resolves the message and part again from local storage and starts a fetch if none is
        // running. It then registers the attachment as pending, so progress shows even before
        // onPartFetchStart arrives.
        String messageFolder = attachInfo.folder;
        String messageUid = attachInfo.messageUid;
        Message message;
        Part attachmentPart;
        String key;
        try {
            MailMessageFetcher messageFetcher = MailMessageFetcher.create();
            message = messageFetcher.fetchMessage(account, messageFolder, messageUid);
            attachmentPart = findPartById(message, attachInfo.attachmentId, account);
        } catch (CancellationException e) {
            return;
        } catch (Exception e) {
            e.printStackTrace();
            adapter.notifyDataSetChanged();
            return;
        }
        // If no part has that id, there is nothing to download.
        if (attachmentPart == null) {
            return;
        }
        synchronized (attachInfo) {
            key = attachInfo.cacheKey;
            // Ensures the state check below has an object to test.
            if (attachInfo.fetchInfo == null) {
                attachInfo.fetchInfo = new FetchAttachInfo();
            }
            // A fetch is started only from the idle state, and only if the controller accepts it.
            // The controller's own progress object then replaces the local one.
            if (attachInfo.fetchInfo.isIdle() && messageController.startPartFetch(account, message, attachmentPart)) {
                FetchAttachInfo fetchAttachInfo = messageController.getFetchAttachInfo(account,
                        folderName, messageUid, attachInfo.partKey);
                if (fetchAttachInfo != null) {
                    attachInfo.fetchInfo = fetchAttachInfo;
                    fetchAttachInfo.isDownloading();
                }
            }
            // 附件的下载进度更新由Handler进行。
        }
        // The entry is added even when no fetch was started; an existing entry under the same key
        // is replaced.
        synchronized (pendingAttachments) {
            pendingAttachments.put(key, attachInfo);
        }
        updateViews();

        AppStatistic.trackEvent(activityContext,"SaveAtta");
    }

    /**
     * Asks for the write-external-storage permission, then copies the attachment out with
     * getAttachmentFile and hands it to another app with ACTION_VIEW. If the permission is denied,
     * nothing happens.
     */
    public void openAttachment(final AttachmentInfo attachment) {
        requestPermissionsWithCallback(
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                0,
                new PermissionResultHandler() {
                    @Override
                    public void onPass() {
                        selectedAttachment = null;
                        AppStatistic.trackEvent(activityContext,"OpenAtta");
                        File attachmentFile = getAttachmentFile(attachment);
                        if (attachmentFile != null && attachmentFile.exists()) {
                            // The MIME type is derived from the copied file's extension.
                            String mimeType = MimeUtility.getMimeTypeByExtension(attachmentFile.getName());
                            try {
                                Uri uri;
                                //7.0 以上
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    uri = FileProvider.getUriForFile(activityContext, "com.cyrovio.mail189.fileprovider", attachmentFile);
                                } else {
                                    uri = Uri.fromFile(attachmentFile);
                                }

                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(uri, mimeType);
                                // Lets the receiving app read the content URI.
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                startActivity(intent);
                            } catch (Exception e) {
                                // Covers any failure to start the viewer, such as no app being
                                // able to handle the type.
                                Log.e("k9",
                                        "Could not display attachment of type " + mimeType, e);
                                CommonUtils
                                        .showTip(activityContext, activityContext.getString(StringRes.unable_to_display_type, mimeType));
                            }
                        } else {
                            CommonUtils.showTip(activityContext, "打开文件失败");
                        }
                    }

                    @Override
                    public void onFail() {

                    }
                });
    }

    /**
     * 打开附件所在的邮件。
     */
    private void openMessage(AttachmentInfo info) {
        // Built from the attachment's folder and uid. The messageReferences from the last load let
        // the viewer move between the listed messages.
        MessageReference mRef = new MessageReference();
        mRef.accountUuid = account.getUuid();
        mRef.folderName = info.folder;
        mRef.uid = info.messageUid;
        MessageView.start(activityContext, mRef, messageReferences, new Intent());
    }

    @Override
    protected void onBindChild(AttachmentInfo info, final ChildViewHolder holder) {

        // The tag is the account uuid followed by the attachment id; for example, uuid "u" and id
        // 42 give "u42". The loader callback compares this tag to find the row for a loaded
        // bitmap.
        holder.fileIcon.setTag(account.getUuid() + info.attachmentId);

        if (info.downloaded) {
            //附件已经下载完毕。
            updateChildProgress(holder, 0, 0);
            String name = info.fileName;
            //加载附件小图标。
            if (CommonUtils.isImageFile(name)) {
                // Thumbnails are 58dp square, converted to pixels.
                int displayWidth = CommonUtils.dipToPx(activityContext, 58);
                int displayHeight = CommonUtils.dipToPx(activityContext, 58);

                if (imageLoader != null) {
                    // The listener belongs to the shared loader and is replaced on every bind.
                    // onLoaded searches all visible rows for the matching tag, because the holder
                    // bound here may have been reused for another attachment by then.
                    imageLoader.setListener(new AttachmentIconLoader.LoadListener() {
                        @Override
                        public void onLoaded(final long id, final Bitmap bitmap) {
                            runIfActive(new Runnable() {
                                @Override
                                public void run() {
                                    for (int i = 0; i < listView.getChildCount(); i++) {
                                        View child = listView.getChildAt(i);
                                        if (child != null) {
                                            ImageView iconView = (ImageView) child.findViewById(IdRes.item_file_icon);
                                            if (iconView != null) {
                                                // The cast assumes every icon tag is a string set by
                                                // this method.
                                                if (((String) iconView.getTag()).equals(account.getUuid() + id)) {
                                                    iconView.setImageBitmap(bitmap);
                                                }
                                            }
                                        }
                                    }
                                }
                            });
                        }


                        @Override
                        public void onError(final long id, Throwable t) {
                            runIfActive(new Runnable() {
                                @Override
                                public void run() {
                                    //加载失败。
                                    holder.fileIcon.setImageResource(DrawableRes.ic_attachment_default);
                                }
                            });
                        }
                    });
                    // The cache key has the same uuid-plus-id form as the tag. A cached entry with
                    // a null bitmap shows the default icon.
                    AttachmentIconLoader.CachedBitmap cache = imageLoader.getCache(account.getUuid() + info.attachmentId);
                    if (cache != null) {
                        //有可用缓存
                        Bitmap bmp = cache.bitmap;
                        if (bmp != null) {
                            holder.fileIcon.setImageBitmap(bmp);
                        } else {
                            holder.fileIcon.setImageResource(DrawableRes.ic_attachment_default);
                        }
                    } else {
                        //无可用缓存，重新加载。
                        imageLoader.loadIcon(activityContext.getApplicationContext(), info.attachmentId, displayWidth,
                                displayHeight);
                    }
                }
            }
        } else {
            // Codes passed to updateChildProgress: 1 with a percent while downloading, 2 for
            // failed, 3 for not started or unknown; downloaded rows above pass 0.
            FetchAttachInfo fetchInfo = info.fetchInfo;
            if (fetchInfo != null) {
                //根据下载进度相应地更新界面。
                if (fetchInfo.isIdle()) { //还没开始下载
                    updateChildProgress(holder, 3, 0);
                } else if (fetchInfo.isFailed()) { // 下载失败
                    updateChildProgress(holder, 2, 0);
                } else if (fetchInfo.isDownloading()) { //正在下载
                    long receivedSize = fetchInfo.downloadedSize;
                    long totalSize = fetchInfo.totalSize;
                    if (totalSize > 0) {
                        // Multiplying before dividing keeps precision: 512 of 2048 bytes gives
                        // 51200 / 2048 = 25. When totalSize is 0 or less, the row is left
                        // unchanged, which also avoids a division by zero.
                        int percent = (int) (receivedSize * 100 / totalSize);
                        updateChildProgress(holder, 1, percent);
                    }
                } else {
                    updateChildProgress(holder, 3, 0);
                }
            } else {
                updateChildProgress(holder, 3, 0); //文件下载信息为空
            }
        }

    }

    /**
     * Returns a copy of the attachment in its own folder under the directory from K9.getAttachmentDefaultPath(), or null
     * when any step fails.
     * A file that already exists under that name is not copied again.
     */
    public File getAttachmentFile(AttachmentInfo attachment) {
        Uri attachmentUri = null;
        InputStream in = null;
        FileOutputStream out = null;
        File tempFile = null;
        try {
            MailMessageFetcher messageFetcher = MailMessageFetcher.create();
            Message message = messageFetcher.fetchMessage(account, attachment.folder, attachment.messageUid);
            Part attachmentPart = findPartById(message, attachment.attachmentId, account);
            Body body = attachmentPart.getBody();
            attachmentUri = ((LocalStore.LocalAttachmentBody) body).getContentUri();
            // 只取文件名部分，防止附件名中的路径跳出附件目录
            tempFile = new File(new File(CommonUtils.ensureDir(K9.getAttachmentDefaultPath()), account.getUuid() + "_" + attachment.attachmentId),
                    new File(attachment.fileName).getName());
            // A file already at that path is returned without being copied again.
            if (!tempFile.exists()) {
                // The per-attachment folder may not exist yet, so it is created first.
                tempFile.getParentFile().mkdirs();
                out = new FileOutputStream(tempFile);
                in = activityContext.getContentResolver().openInputStream(attachmentUri);
                IOUtils.copy(in, out);
            }
        } catch (Exception e) {
            // 复制失败时删除不完整的文件
            if (tempFile != null) {
                // The incomplete file is deleted, so a later call does not treat it as a finished
                // copy.
                tempFile.delete();
            }
            tempFile = null;
        } finally {
            // Both streams are closed whether or not the copy worked, and either may still be
            // null.
            IOUtils.closeQuietly(out);
            IOUtils.closeQuietly(in);
        }
        return tempFile;
    }

    /**
     * Cancels a running fetch for this attachment. If the state is not idle and the controller
     * cancels the fetch, the local state is set to 3 at once. The key leaves pendingAttachments in
     * every case, so polling for it stops.
     */
    @Override
    public void onOpenAttachment(AttachmentInfo info) {
        String messageFolder = info.folder;
        String messageUid = info.messageUid;
        Message message;
        Part attachmentPart;
        String key;
        try {
            MailMessageFetcher messageFetcher = MailMessageFetcher.create();
            message = messageFetcher.fetchMessage(account, messageFolder, messageUid);
            attachmentPart = findPartById(message, info.attachmentId, account);
        } catch (CancellationException e) {
            return;
        } catch (Exception e) {
            e.printStackTrace();
            adapter.notifyDataSetChanged();
            return;
        }
        synchronized (info) {
            key = info.cacheKey;
            if (info.fetchInfo != null && !info.fetchInfo.isIdle()
                    && messageController.cancelPartFetch(account, message, attachmentPart)) {
                info.fetchInfo.state = 3;
                info.fetchInfo.isDownloading();
            }
            // 附件的下载进度更新由Handler进行。
        }
        synchronized (pendingAttachments) {
            pendingAttachments.remove(key);
        }
        updateViews();
    }

    /**
     * Copies message and part data into an AttachmentInfo. Every attachment starts unchecked.
     * cacheKey is built from uid and partKey the same way the listener and the pending map build
     * keys, so fetch callbacks can find this row.
     */
    public void fillAttachment(final AttachmentInfo attachInfo, String folder, Message message, Date sendTime,
            long receiveTime, Part part, String name, String contentType, long size, int index) {
        attachInfo.folder = folder;
        attachInfo.messageUid = message.getUid();
        attachInfo.subject = message.getSubject();
        attachInfo.preview = ((LocalStore.LocalMessage) message).getPreview();
        attachInfo.fileName = name;
        attachInfo.matchesSearch = matchesFilter(attachInfo.fileName);
        // Without a sent date, the display date is empty and the current time is stored as the
        // date.
        if (sendTime != null) {
            attachInfo.displayDate = Base64Util.formatDate(sendTime);
            attachInfo.date = sendTime;
        } else {
            attachInfo.displayDate = "";
            attachInfo.date = new Date();
        }
        attachInfo.receivedTime = receiveTime;
        try {
            // If reading the message id fails, messageId keeps its previous value.
            attachInfo.messageId = message.getMessageId();
        } catch (MessagingException e) {
            e.printStackTrace();
        } // 为邮件的MessageId
        attachInfo.senderName = Address.toFriendly(message.getFrom(), null).toString(); // 发件人名称
        attachInfo.mimeType = contentType;
        attachInfo.fileSize = size;
        attachInfo.checked = false;
        attachInfo.checked = false;
        attachInfo.index = index;
        // A part counts as downloaded when its body is present locally.
        attachInfo.downloaded = part.getBody() != null;
        attachInfo.attachmentId = ((LocalStore.LocalAttachmentBodyPart) part).getAttachmentId();
        attachInfo.partKey = messageController.getPartKey(part);
        attachInfo.cacheKey = joinKeys(attachInfo.messageUid, attachInfo.partKey);
    }

    /**
     * Searches nested multiparts depth first and returns the first local attachment part whose id
     * matches, or null if none does. A part whose body is a multipart is only searched through,
     * never matched itself.
     */
    public Part findPartById(Part part, long attachmentId, Account account) {
        Body body = part.getBody();
        if (body instanceof Multipart) {
            Multipart bodyMultipart = ((Multipart) body);
            for (int i = 0, count = bodyMultipart.getCount(); i < count; i++) {
                BodyPart bodyPart = bodyMultipart.getBodyPart(i);
                Part innerPart = findPartById(bodyPart, attachmentId, account);
                if (innerPart != null) {
                    return innerPart;
                }
            }
        } else if (part instanceof LocalStore.LocalAttachmentBodyPart) {
            LocalStore.LocalAttachmentBodyPart localP = (LocalStore.LocalAttachmentBodyPart) part;
            if (attachmentId == localP.getAttachmentId()) {
                return part;
            }
        }
        return null;
    }

    /**
     * Walks the part tree depth first, adding one AttachmentInfo for each local attachment part
     * outside the outbox. It is synchronized on the activity, so walks on this instance never run
     * concurrently.
     */
    public synchronized void collectAttachments(Part part, int depth, Message message, Account account,
            List<AttachmentInfo> attachments) throws MessagingException {
        Object obj = part.getBody();
        if (obj instanceof Multipart) {
            Multipart multipart = (Multipart) obj;
            for (int j = 0; j < multipart.getCount(); j++)
                collectAttachments(multipart.getBodyPart(j), depth + 1, message, account, attachments);

        } else if (part instanceof LocalStore.LocalAttachmentBodyPart) {
            MimeUtility.unfoldAndDecode(part.getDisposition());
            // The name comes from the Content-Type name parameter, falling back to the
            // Content-Disposition filename parameter.
            String name = MimeUtility.decode(MimeUtility.getHeaderParameter(
                    MimeUtility.unfold(part.getContentType()), "name"));

            String contentDisposition = MimeUtility.unfold(part.getDisposition());
            if (name == null) {
                name = MimeUtility.decode(MimeUtility.getHeaderParameter(contentDisposition, "filename"));
            }
            // The size comes from the disposition's size parameter. If that parameter is missing
            // or not numeric, parseInt throws, and the whole load ends in doInBackground's catch.
            long attachmentSize = Integer.parseInt(MimeUtility.getHeaderParameter(contentDisposition, "size"));
            // The name can refine the MIME type used for viewing.
            String mimeType = MimeUtility.getMimeTypeForViewing(part.getMimeType(), name);

            String folder = message.getFolder().getName();
            Date sendTime = message.getSentDate();
            // The received time is the message's internal date in milliseconds.
            long receiveTime = message.getInternalDate().getTime();
            // Parts in the folder equal to account.getOutboxFolderName() are not listed, but the counter below still
            // advances. The indices of the other parts therefore keep their position within the
            // message.
            if (!folder.equals(account.getOutboxFolderName())) {
                AttachmentInfo attachInfo = new AttachmentInfo();
                fillAttachment(attachInfo, folder, message, sendTime, receiveTime, part, name, mimeType,
                        attachmentSize, attachmentCounter);
                attachments.add(attachInfo);
            }
            attachmentCounter++;

        }
    }
}
