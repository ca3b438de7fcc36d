/*
 * Shows the attachments of a cloud mail account as a paged, grouped list of folders and files, and
 * lets the user open, download, delete, forward and share them. LoadAttachmentListTask fetches a
 * page through MailApiClient on a background executor, then either replaces or extends the
 * adapter's list. onGetMoreData asks for further pages while totalCount exceeds what is loaded.
 * Tapping a file that is not on disk records it in selectedAttachment and runs
 * FetchDownloadUrlTask, which hands each URL to DownloadManager. DownloadTask events then update
 * the row, and the tapped file opens once its task reports status 3. Local copies live in the
 * attachment directory under names from buildFileName, which every open, share, forward and
 * thumbnail step rebuilds the same way.
 */
package com.cyrovio.mailapp.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import app.task.AutoCancelTask;
import app.task.CancelRegistry;

import com.cn21.android.k9ext.MailMessageFetcher;
import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.AttachmentIconLoader;
import com.cn21.android.utils.Base64Util;
import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mail189.share.QqShareHelper;
import com.cyrovio.mail189.wxapi.WXShareHelper;
import com.cyrovio.mailapp.AppStorage;
import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.download.DownloadManager;
import com.cyrovio.mailapp.download.DownloadTask;
import com.cyrovio.mailapp.mailapi.MailApiClient;
import com.cyrovio.mailapp.mailapi.data.AttDownloadUrlInfo;
import com.cyrovio.mailapp.mailapi.data.DeleteAttachmentInfo;
import com.cyrovio.mailapp.mailapi.data.OptionAttachmentInfo;
import com.cyrovio.mailapp.swipeexpandablelistview.SwipeExpandableListView;
import com.fsck.k9.Account;
import com.fsck.k9.activity.MessageReference;
import com.fsck.k9.mail.Message;
import com.fsck.k9.mail.internet.MimeUtility;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;

/**
 * Supplies the base screen's per-action hooks and its row binding for attachments stored in the
 * cloud.
 */
public class CloudAttachmentManagementActivity extends AbsAttachmentManagementActivity {

    /**
     * Intent extra keys read in onCreate and written by launchFolder; the folder id travels as a
     * string and is parsed back to a long.
     */
    protected static String EXTRA_FOLDER_ID = "cloud_folder_id";
    protected static String EXTRA_FOLDER_NAME = "cloud_file_folder_name";
    /**
     * LOAD_INITIAL rebuilds the whole list by asking again, in one call, for every page already
     * shown; LOAD_MORE asks for the page after the loaded rows and appends it.
     */
    public static int LOAD_INITIAL = 1;
    public static int LOAD_MORE = 2;

    private int folderType = 1; // 1：查询全部；0：查询指定文件夹；
    private long folderId = -99L; // 文件夹id，-99：全部文件目录
    private String folderName;
    /**
     * Paging state shared by LoadAttachmentListTask and onGetMoreData. Each load rewrites
     * pageSize, so the page worked out for the next load depends on the previous one.
     */
    private int currentPage = 1;
    private int pageSize = 20;
    /**
     * Holds the server's total from the last successful reply and stays 0 until then, which keeps
     * load-more from running.
     */
    private int totalCount = 0;
    /** Set on a tap while the row's download is already running, so no second one is queued. */
    private boolean downloadInProgress;
    
    /**
     * Parses the server's creation timestamps before they are reformatted for display; a string
     * that does not match is shown as received.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    protected void saveAttachments(List<AttachmentInfo> attachments) {
        // Shares the first selected attachment's local file as an image through the WX share
        // helper. Any further selected rows are ignored, and nothing happens unless
        // checkWXInstalled returns true.
        IWXAPI api = WXAPIFactory.createWXAPI(activityContext,
	                    activityContext.getResources().getString(StringRes.wx_app_id));
        // The app is registered with the same id the API object was created with, before any share
        // call.
        api.registerApp(activityContext.getResources().getString(StringRes.wx_app_id));

        if(WXShareHelper.checkWXInstalled(activityContext, api)){
        	String summary = activityContext.getResources().getString(StringRes.share_summary);
        	
        	AttachmentInfo attInfo = attachments.get(0);
        	// The path is where a download of this row would be saved, and it is passed on whether
        	// or not the file exists.
        	File file = new File(AppStorage.getAttachmentDir(), buildFileName(attInfo));
            String path = file.getPath();
        	String title = attInfo.fileName;
            WXShareHelper.shareImage(api, activityContext, path, title, summary, false);
        }
    }

    @Override
    protected void initListView() {
        super.initListView();
        // What a tap does depends on the mode: in choice mode it toggles selection of files only;
        // otherwise it opens a folder, opens a downloaded file, or starts a download.
        setItemCheckListener(new ItemCheckListener() {
            @Override
            public void onItemCheck(View view, int groupPosition, int childPosition) {
                final AttachmentInfo attInfo = (AttachmentInfo) adapter.getChild(groupPosition, childPosition);
                Log.d("messageid_test", "attInfo.messageId : " + attInfo.thumbnailPath);
                if (choiceMode) { // 多选模式

                    if (attInfo.isFolder) {
                        return;
                    }
                    toggleSelected(attInfo);
                } else { // 普通模式
                    // Folder rows carry their folder id in cacheTime and their name in remark, as
                    // set by LoadAttachmentListTask, so a nested screen opens on that folder.
                    if (attInfo.isFolder) { // 进入文件夹
                        launchFolder(CloudAttachmentManagementActivity.this, account,
                                String.valueOf(attInfo.cacheTime), attInfo.remark, searchOnOpen, searchKeyword);
                        if (Build.VERSION.SDK_INT >= 5) {
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        }
                    } else if (attInfo.downloaded) { // 已下载，点开
                        openAttachment(attInfo);
                    } else { // 加入下载队列
                        // Remembered so that onEventMainThread can open this file when its
                        // download reports completion.
                        selectedAttachment = attInfo;
                        // A progress view that is not GONE is taken to mean a download is already
                        // under way for the row, so no new URL request is sent.
                        View progressView = view.findViewById(IdRes.download_progress);
                        if (progressView != null && View.GONE != progressView.getVisibility()) {
                            downloadInProgress = true;
                        } else {
                            downloadInProgress = false;
                        }
                        if (!downloadInProgress) {
                            downloadAttachments(Collections.singletonList(attInfo));
                        }
                    }
                }

            }
        });

        // The row action opens the mail the attachment came from, found by the message id that the
        // loader stores in thumbnailPath.
        setItemActionListener(new ItemActionListener() {
            @Override
            public void onItemAction(View view, int i, int i1) {
                final AttachmentInfo attInfo = (AttachmentInfo) adapter.getChild(i, i1);
                if (attInfo != null) {
                    synchronized (attInfo) {
                        openMessage(attInfo);
                    }
                }
            }
        });

        listView.setOnGetMoreDataListener(new SwipeExpandableListView.OnGetMoreDataListener() {
            @Override
            public void onGetMoreData() {
                Log.d("attachment_test","onGetMoreData");

                // A load runs only when the server total is known and larger than the loaded
                // count, and never while selecting or searching. For example, totalCount 45 with
                // 40 rows loaded triggers a load, while 40 of 40 does not.
                if (totalCount != 0 && totalCount > adapter.getAttachmentCount()) {
                    if (choiceMode || searchMode) {
                        Log.d("attachment_test", "搜索或者多选模式下，不执行加载更多");
                    } else {
                        loadAttachmentList(LOAD_MORE, null);
                    }
                } else {
                    Log.d("attachment_test", "onGetMoreData 没有或者已经加载完毕，不用重新加载");
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing or empty folder id keeps the defaults: all attachments, with id -99. An id
        // that fails to parse sets folderType back to 1, and folderId keeps -99.
        String folderIdStr = getIntent().getStringExtra(EXTRA_FOLDER_ID);
        folderName = getIntent().getStringExtra(EXTRA_FOLDER_NAME);
        if (!TextUtils.isEmpty(folderIdStr)) {
            folderType = 0;
            try {
                folderId = Long.parseLong(folderIdStr);
            } catch (Exception e) {
                folderType = 1;
            }
        }

        if (!TextUtils.isEmpty(folderName)) {
            actionBar.setFolderTitle(folderName);
        }

        // The first load always uses LOAD_INITIAL; with an empty adapter it asks for page 1 with
        // 20 rows.
        loadAttachmentList(LOAD_INITIAL, null);
    }

    @Override
    protected boolean shouldRegisterEvents() {
        // Opts into the base class's event registration; onEventMainThread is the handler this
        // class supplies for DownloadTask updates.
        return true;
    }

	/**
	 * Matches the task to a row by id and stores it on the row for onBindChild. Status 3 sets
	 * downloaded and opens the file if it is the one the user tapped; status 2 clears downloaded;
	 * other statuses leave it as it was. The adapter is refreshed after every event so the
	 * progress bar follows the task.
	 */
	public void onEventMainThread(final DownloadTask download) {
        AttachmentInfo attInfo = adapter.findAttachmentById(download.id);
        synchronized (attInfo) {
            attInfo.cloudFile = download;

            if (download.status == 3) { // 下载完成
                attInfo.downloaded = true;
                // 打开附件
                if (selectedAttachment != null && selectedAttachment.attachmentId == attInfo.attachmentId) {
                    openAttachment(attInfo);
                }
            } else if (download.status == 2) { // 下载中
                attInfo.downloaded = false;
            }
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Storage permission is requested first, and the view intent is only built inside onPass.
     */
    protected void openAttachment(AttachmentInfo attInfo) {

        requestPermissionsWithCallback(new String[]{
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                       }, 0, new PermissionResultHandler() {
            @Override
            public void onPass() {
                // Cleared first so that a later completion event for the same row does not open
                // the file a second time.
                selectedAttachment = null;
                try {
            		File file = new File(AppStorage.getAttachmentDir(), buildFileName(attInfo));
                    Uri uri;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // 7.0以上适配授权FileProvider
                        uri = FileProvider.getUriForFile(activityContext, "com.cyrovio.mail189.fileprovider", file);
                    } else {
                        uri = Uri.fromFile(file);
                    }
                    Intent viewIntent = new Intent("android.intent.action.VIEW");
                    // The MIME type comes from the file's extension, and the grant flag gives the
                    // viewer read access to the URI.
                    String type = MimeUtility.getMimeTypeByExtension(file.getName());
                    viewIntent.setDataAndType(uri, type);
                    viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(viewIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                    CommonUtils.showLongToast(activityContext, "打开文件失败");
                }
            }
        });
    }

    /**
     * Looks up the mail by the message id held in thumbnailPath. Any lookup failure, or a mail
     * that is not found, leaves message null and shows a toast.
     */
    protected void openMessage(AttachmentInfo attInfo) {
        Message message = null;
        try {
            message = MailMessageFetcher.create().findNonSpecialMessage(account, attInfo.thumbnailPath);
        } catch (CancellationException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (message == null) {
            CommonUtils.showShortToast(activityContext, "该邮件不存在");
            return;
        }

        // The reference names the account, folder and uid; the list and intent passed with it are
        // empty.
        MessageReference ref = new MessageReference();
        ref.accountUuid = account.getUuid();
        ref.folderName = message.getFolder().getName();
        ref.uid = message.getUid();

        ArrayList<MessageReference> refList = new ArrayList<MessageReference>();
        Intent intent = new Intent();

        Log.d("CloudAttachmentManageme", "onOpenMessage ref.uid: " + ref.uid);
        Log.d("CloudAttachmentManageme", "onOpenMessage folderName: " + ref.folderName);
        MessageView.start(activityContext, ref, refList, intent);
    }

    @Override
    protected void downloadAttachments(List<AttachmentInfo> attachments) {
    	
    	// Without an active network nothing is requested, and a toast is shown instead.
    	if(CommonUtils.getActiveConnectedNetwork(activityContext) == null){
        	
            CommonUtils.showShortToast(activityContext.getApplicationContext(), getString(StringRes.network_unavailable));
        	
        	return;
        }
        // Joins the ids with commas and no trailing separator: ids 7, 8 and 9 give "7,8,9", and a
        // single id gives just that id.
        StringBuilder fileListSb = new StringBuilder();
        int count = 0;
        for (AttachmentInfo attachmentInfo : attachments) {
            fileListSb.append(attachmentInfo.attachmentId);
            count++;
            if (count < attachments.size()) {
                fileListSb.append(",");
            }
        }
        Log.d("attachment_test", "fileListStr : " + fileListSb.toString());

        // The URL lookup runs on the shared executor and is tied to the screen's cancel registry.
        new FetchDownloadUrlTask(getCancelRegistry(), fileListSb.toString())
                .executeOnExecutor(getExecutor());
    }

    @Override
    protected void forwardAttachments(List<AttachmentInfo> attachments) {
    	
    	ArrayList<Uri> uris = new ArrayList<Uri>();
    	if(attachments != null){
    		for(AttachmentInfo attInfo : attachments){
                File file = new File(AppStorage.getAttachmentDir(), buildFileName(attInfo));
        		if(file.exists()){
        			uris.add(Uri.fromFile(file));
        		}
    		}
    	}
    	
        MessageCompose.startShareLocalFiles(activityContext, account, uris);
    	
    }

    @Override
    protected void shareAttachments(List<AttachmentInfo> attachments) {
    	
    	// The text and icon lists are built in step, so index i of each describes the same menu
    	// option.
    	ArrayList<String> menuTextList = new ArrayList<String>();
    	List<Integer> iconList = new ArrayList<Integer>();

    	// Sharing works on exactly one attachment, and more than one shows a toast. The list must
    	// not be empty, because its first element is read.
    	if(attachments.size() > 1){
    		CommonUtils.showShortToast(activityContext, "请选择单个附件进行分享");
    		return;
    	}
    	//判断是否为图片文件，即是否能存为图片
    	if(CommonUtils.isPictureFile(attachments.get(0).fileName)){
    		menuTextList.add(activityContext.getResources().getString(StringRes.share_menu_picture));
    		iconList.add(Integer.valueOf(DrawableRes.ic_share_picture));
    	}
		menuTextList.add(activityContext.getResources().getString(StringRes.share_menu_file));
		iconList.add(Integer.valueOf(DrawableRes.ic_share_file));
    	
    	showActionMenu(attachments, menuTextList, iconList);
    }

    /**
     * Starts the cloud screen for cloud mail accounts and the local screen for all others, passing
     * the folder and any search to apply on open; the result uses request code 0.
     */
    public static void launchFolder(Activity context, Account account,
                                    String folderId, String folderName, boolean searchOnOpen, String searchKeyword) {
        Intent intent = new Intent();
        if (AccountUtils.isCloudMailAccount(account)) {
            intent.setClass(context, CloudAttachmentManagementActivity.class);
        } else {
            intent.setClass(context, LocalAttachmentManagementActivity.class);
        }
        intent.putExtra(accountUidKey, account.getUuid());
        intent.putExtra(EXTRA_FOLDER_ID, folderId);
        intent.putExtra(EXTRA_FOLDER_NAME, folderName);
        intent.putExtra(searchOnOpenKey, searchOnOpen);
        intent.putExtra(searchTextKey, searchKeyword);
        context.startActivityForResult(intent, 0);
    }

    /**
     * Builds the local file name from the attachment id, an underscore and the last path segment
     * of the file name. For id 42 and "docs/a.pdf" this gives "42_a.pdf"; a null file name gives
     * "42_null" through string concatenation.
     */
    protected String buildFileName(AttachmentInfo attInfo) {
    	if(attInfo == null){
    		return "";
    	}else{
    		return attInfo.attachmentId + "_" + lastPathSegment(attInfo.fileName);
    	}
    }

    /**
     * Keeps only the part after the last separator, so the built name has no directory part.
     */
    private static String lastPathSegment(String name) {
        if (name == null) {
            return null;
        }
        return new File(name).getName();
    }

    @Override
    protected void copyAttachments(List<AttachmentInfo> attachments) {
        // Same flow as saveAttachments but through the QQ helper: only the first attachment's
        // local path is shared, and only when ensureQqInstalled returns true.
        Tencent api = Tencent.createInstance(
                activityContext.getResources().getString(StringRes.qq_app_id), activityContext);
        if(QqShareHelper.ensureQqInstalled(activityContext, api)){
	        String summary = activityContext.getResources().getString(StringRes.share_summary);
	        AttachmentInfo attInfo = attachments.get(0);
			File file = new File(AppStorage.getAttachmentDir(), buildFileName(attInfo));
	        String path = file.getPath();
        	String title = attInfo.fileName;
        	QqShareHelper.shareImage(api, this, path, title, summary, false);
        }
    }

    /**
     * The page to fetch is worked out inside the task from how many rows the adapter holds.
     */
    private void loadAttachmentList(int loadType, AttachmentInfo loadMoreInfo) {
        new LoadAttachmentListTask(loadType, getCancelRegistry())
                .executeOnExecutor(getExecutor());
    }

    @Override
    protected void deleteAttachments(List<AttachmentInfo> attachments) {

        StringBuilder fileListSb = new StringBuilder();
        int count = 0;
        for (AttachmentInfo attachmentInfo : attachments) {
            // A waiting (1) or running (2) download is marked cancelled through onOpenAttachment
            // before its row is deleted.
            if (attachmentInfo.cloudFile != null) {
                // 等待下载或下载中的先取消
                if (attachmentInfo.cloudFile.status == 1
                        || attachmentInfo.cloudFile.status == 2) {
                    onOpenAttachment(attachmentInfo);
                }
            }
            // Rows are only flagged here; DeleteAttachmentTask removes them or keeps them once the
            // server answers.
            attachmentInfo.pendingRemoval = true;
            fileListSb.append(attachmentInfo.attachmentId);
            count++;
            if (count < attachments.size()) {
                fileListSb.append(",");
            }
        }
        Log.d("attachment_test", "fileListStr : " + fileListSb.toString());

        new DeleteAttachmentTask(getCancelRegistry(), fileListSb.toString(), "")
                .executeOnExecutor(getExecutor());
    }

    /**
     * A background job that try to delete the attachment files. This is
     * spawned when the user delete an attachment(s) from the list.
     */
    class DeleteAttachmentTask extends AutoCancelTask<Void, Void, Void> {
        /**
         * Created in doInBackground, so it is still null if the dialog is cancelled before the
         * request starts; the abort path checks for that.
         */
        private MailApiClient apiClient;
        /**
         * Set on any failure, including a reply with a non-zero code, and read only in
         * onPostExecute.
         */
        private Exception error;
        private boolean cancelled;
        private DialogUtils.LoadingDialog progressDialog = null;

        private String fileIds;
        private String extra;

        public DeleteAttachmentTask(CancelRegistry cancel, String fileIds, String extra) {
            super(cancel);

            this.fileIds = fileIds;
            this.extra = extra;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // show a cancelable loading dialog so the pending request
            // can be aborted by the user
            progressDialog = DialogUtils.showLoadingDialog(activityContext,
                    activityContext.getResources().getString(StringRes.deleting_attachments));
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);

            // Cancelling the dialog sets the flag and aborts the client on a new thread, so the
            // network call blocking doInBackground ends.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    cancelled = true;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (apiClient != null) {
                                apiClient.abortAgent();
                            }
                        }
                    }).start(); // cancel the blocking IO

                }

            });
        }

        @Override
        protected Void doInBackground(Void... voids) {

            String username = CommonUtils.getAccountUserName(account);
            apiClient = MailApiClient.forAccount(account.getEmail(), username);

            try {
                DeleteAttachmentInfo info = apiClient.deleteAttachment(fileIds, extra);
                // Only code 0 counts as success; a null reply or any other code becomes an error,
                // so the flagged rows are kept.
                if (info != null && info.code == 0) {

                } else {
                    error = new Exception("delete error!");
                }
            } catch (IOException e) {
                e.printStackTrace();
                error = e;
            } catch (Exception e) {
                e.printStackTrace();
                error = e;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Once the activity is finishing, nothing is touched, including the dialog.
            if (isFinishing())
                return;
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // if we encounter an error we undo the changes and restore the
            // attachment to the list
            if (error != null || cancelled) {
                // The clear runs before the commit, so after a failure or a cancel the flagged
                // rows stay in the list; on success the commit removes them.
                adapter.clearPendingRemoval();
            }
            adapter.commitPendingRemovals();

            adapter.notifyDataSetChanged();
        } // onPostExecute

    }// DeleteAttachmentTask

    /**
     * Download the attachment.
     */
    class FetchDownloadUrlTask extends AutoCancelTask<Void, Void, Void> {
        /**
         * Uses the same dialog-cancel and abort pattern as DeleteAttachmentTask, with apiClient
         * staying null until doInBackground runs.
         */
        private MailApiClient apiClient;
        private Exception error;
        private boolean cancelled;
        private DialogUtils.LoadingDialog progressDialog = null;

        private String fileIds;

        public FetchDownloadUrlTask(CancelRegistry cancel, String fileIds) {
            super(cancel);

            this.fileIds = fileIds;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = DialogUtils.showLoadingDialog(activityContext,
                    activityContext.getResources().getString(StringRes.fetching_download_url));
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);

            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    cancelled = true;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (apiClient != null) {
                                apiClient.abortAgent();
                            }
                        }
                    }).start(); // cancel the blocking IO

                }

            });
        }

        @Override
        protected Void doInBackground(Void... voids) {
            String username = CommonUtils.getAccountUserName(account);
            apiClient = MailApiClient.forAccount(account.getEmail(), username);
            try {
                AttDownloadUrlInfo info = apiClient.getDownloadUrls(fileIds);

                // Each returned id is looked up in the adapter for its display name and handed to
                // DownloadManager. A non-zero code or a missing list starts nothing and leaves
                // error null, so no toast is shown.
                if (info != null && info.code == 0 && info.list != null) {
                    for (AttDownloadUrlInfo.FileUrlInfo fileUrlInfo : info.list) {
                        Log.d("attachment_test", "fileId : " + fileUrlInfo.fileId + "  url : " + fileUrlInfo.url);
                        String attachmentName = adapter.findAttachmentById(fileUrlInfo.fileId).fileName;
                        DownloadManager.getInstance().startDownload(fileUrlInfo.fileId, attachmentName, fileUrlInfo.url);
                    }
                }
            } catch (IOException e) {
                error = e;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (isFinishing())
                return;

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // A request the user cancelled ends quietly, without the failure toast.
            if (cancelled) {
                return;
            }

            // if we end up with an exception, indicate it
            if (error != null) {
                CommonUtils.showShortToast(activityContext, "获取下载地址失败，请稍后重试");
            }
        } // onPostExecute
    }// FetchDownloadUrlTask

    @Override
    protected void onOpenAttachment(AttachmentInfo attachmentInfo) {

        if (attachmentInfo.cloudFile != null) {
            attachmentInfo.cloudFile.status = 4; // 已取消
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onBindChild(AttachmentInfo attInfo, ChildViewHolder holder) {
        // The tag is the account uuid plus the attachment id. The same key is used for the bitmap
        // cache, and the loader callback matches it against each visible row's icon.
        holder.fileIcon.setTag(account.getUuid() + attInfo.attachmentId);
        // 已下载
        if (attInfo.downloaded) {

            // reset control
            updateChildProgress(holder, 0, 0);
            // 判断是否为图片文件，即是否能为图片
            if (CommonUtils.isPictureFile(attInfo.fileName)) {
                // Thumbnails are decoded at 58 dp square, converted to pixels for this screen.
                int intrinsicWidth = CommonUtils.dpToPx(activityContext, 58.0F);
                int intrinsicHeight = CommonUtils.dpToPx(activityContext, 58.0F);

                if (imageLoader != null) {
                	
                    // The listener is set again on every bind. A loaded bitmap goes to whichever
                    // visible row carries the matching tag, not to this holder directly, because
                    // the row may show another attachment by then.
                    imageLoader.setListener(new AttachmentIconLoader.LoadListener() {
                        @Override
                        public void onLoaded(long id, final Bitmap bitmap) {
                            runIfActive(new Runnable() {
                                @Override
                                public void run() {
                                    for (int i = 0; i < listView.getChildCount(); i++) {
                                        View firstChild = listView.getChildAt(i);
                                        if (firstChild != null) {
                                            ImageView icon = (ImageView) firstChild.findViewById(IdRes.attachment_type_icon);
                                            if ((icon != null) && ((String) icon.getTag()).equals(account.getUuid() + id)) {
                                                icon.setImageBitmap(bitmap);
                                            }
                                        }
                                    }
                                }
                            });
                        }

                        @Override
                        public void onError(long id, Throwable error) {
                            runIfActive(new Runnable() {
                                @Override
                                public void run() {
                                    // On error, the default picture icon goes on the holder
                                    // captured at bind time.
                                    holder.fileIcon.setImageResource(DrawableRes.ic_attachment_picture_default);
                                }
                            });
                        }
                    });
                    AttachmentIconLoader.CachedBitmap cache = imageLoader.getCache(account
                            .getUuid() + attInfo.attachmentId);
                    // A cache entry without a bitmap shows the default icon. With no entry, a load
                    // starts from the local copy if it exists, and the default icon is shown
                    // otherwise.
                    if (cache != null) {
                        if (cache.bitmap != null) {
                            holder.fileIcon.setImageBitmap(cache.bitmap);
                        } else {
                            holder.fileIcon.setImageResource(DrawableRes.ic_attachment_picture_default);
                        }
                    } else {
                        File file = new File(AppStorage.getAttachmentDir(), buildFileName(attInfo));
						if (file.exists()) {
                            imageLoader.loadIconFromFile(activityContext.getApplicationContext(),
                                          attInfo.attachmentId, file,
                                          intrinsicWidth, intrinsicHeight);
						} else {
							holder.fileIcon.setImageResource(DrawableRes.ic_attachment_picture_default);
						}
                    }

                }
            }
            // 未下载
        } else {
            // Rows not yet on disk show progress by task status. Status 4, unknown statuses and
            // rows with no task use mode 3; status 1 uses mode 2; status 2 uses mode 1 with a
            // percentage.
            if (attInfo.cloudFile != null) {
                if (attInfo.cloudFile.status == 4) { // 已取消
                    updateChildProgress(holder, 3, 0);
                } else if (attInfo.cloudFile.status == 1) { // 等待下载
                    updateChildProgress(holder, 2, 0);
                } else if (attInfo.cloudFile.status == 2) { // 下载中
                    long downloaded = attInfo.cloudFile.downloadedBytes;
                    long total = attInfo.cloudFile.totalBytes;
                    // The bar is only updated once the total is known: 512 of 2048 bytes gives
                    // (512*100)/2048 = 25. With a total of 0, the holder keeps its previous state.
                    if (total > 0) {
                        int percent = (int) ((downloaded * 100) / total);
                        updateChildProgress(holder, 1, percent);
                    }
                } else {
                    updateChildProgress(holder, 3, 0);
                }
            } else {
                updateChildProgress(holder, 3, 0);
            }
        }
    }

    /**
     * Load attachments from cloud storage asynchronously.
     */
    class LoadAttachmentListTask extends AutoCancelTask<Void, Void, OptionAttachmentInfo> {
        private int loadType; // LOAD_INITIAL:初次加载, LOAD_MORE: 加载更多
        /**
         * Rows built in the background and applied in onPostExecute; left empty when the request
         * fails or returns a non-zero code.
         */
        private ArrayList<AttachmentInfo> results;
        private MailApiClient apiClient;
        private boolean cancelled;
        private DialogUtils.LoadingDialog progressDialog = null;

        public LoadAttachmentListTask(int loadType, CancelRegistry cancel) {
            super(cancel);
            this.loadType = loadType;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = DialogUtils.showLoadingDialog(activityContext,
                    activityContext.getResources().getString(StringRes.loading_attachments));
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);

            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    cancelled = true;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (apiClient != null) {
                                apiClient.abortAgent();
                            }
                        }
                    }).start(); // cancel the blocking IO

                }

            });
        }

        @Override
        protected OptionAttachmentInfo doInBackground(Void... voids) {

            OptionAttachmentInfo info = null;

            String username = CommonUtils.getAccountUserName(account);
            apiClient = MailApiClient.forAccount(account.getEmail(), username);
            try {
                // Counts the pages already loaded, rounding up: 0 rows give page 1, and with
                // pageSize 20, 40 rows give 2 and 45 give 3.
                if (adapter.getAttachmentCount() == 0) {
                    currentPage = 1;
                } else {
                    if (adapter.getAttachmentCount() % pageSize == 0) {
                        currentPage = adapter.getAttachmentCount() / pageSize;
                    } else {
                        currentPage = adapter.getAttachmentCount() / pageSize + 1;
                    }
                }
                // LOAD_INITIAL folds every loaded page into one request, so 45 rows give page 1
                // with pageSize 60. LOAD_MORE asks for the next page at 20 rows, so 45 rows give
                // page 4. pageSize keeps its new value for the next load's calculation.
                if (loadType == LOAD_INITIAL) {
                    pageSize = currentPage *  pageSize;
                    currentPage = 1;
                } else if (loadType == LOAD_MORE) {
                    currentPage ++;
                    pageSize = 20;
                }

                Log.d("attachment_test", "page : " + currentPage + "  pageSize : " + pageSize);
                info = apiClient.listAttachments(currentPage, pageSize, folderType, folderId);

                results = new ArrayList<AttachmentInfo>();

                if (info != null && info.code == 0) {

                    // totalCount is only updated on a code-0 reply; onGetMoreData compares it with
                    // the adapter's count.
                    totalCount = info.totalCount;

                    if (info.attachmentFolderList != null) {

                        // Folder rows are added before file rows. The folder id goes into
                        // cacheTime, and the name goes into both fileName and remark, which the
                        // tap handler passes to launchFolder.
                        for (OptionAttachmentInfo.AttachmentFolderInfo attachmentFolderInfo : info.attachmentFolderList) {
                            AttachmentInfo attInfo = new AttachmentInfo();
                            attInfo.isFolder = true;
                            attInfo.fileName = attachmentFolderInfo.name;
                            String displayDate = null;
                            // Dates are parsed with dateFormat and reformatted for display; a
                            // value that cannot be parsed is shown as sent.
                            try {
                                displayDate = Base64Util.formatDate(dateFormat.parse(attachmentFolderInfo.createDate));
                            } catch (Exception e) {
                                displayDate = attachmentFolderInfo.createDate;
                            }
                            attInfo.displayDate = displayDate;
                            attInfo.cacheTime = attachmentFolderInfo.id;
                            attInfo.remark = attachmentFolderInfo.name;
                            long parentId = attachmentFolderInfo.parentId;
                            attInfo.matchesSearch = matchesFilter(attInfo.fileName);
                            results.add(attInfo);
                        }

                    }
                    // With no file list the task returns early, and results holds only the folder
                    // rows.
                    if (info.attachmentInfoList == null) {
                        return info;
                    }
                    for (OptionAttachmentInfo.AttachmentInfo attachmentInfo : info.attachmentInfoList) {

                        AttachmentInfo attInfo = new AttachmentInfo();
                        attInfo.fileName = attachmentInfo.fileName;
                        String displayDate = null;
                        try {
                            displayDate = Base64Util.formatDate(dateFormat.parse(attachmentInfo.createTime));
                        } catch (Exception e) {
                            displayDate = attachmentInfo.createTime;
                        }
                        attInfo.displayDate = displayDate;
                        attInfo.subject = attachmentInfo.mailSubject;
                        attInfo.fileSize = attachmentInfo.size;
                        // Mail fields are copied onto the row: the mail folder into cacheKey, msId
                        // as text into localPath, and messageId into thumbnailPath for
                        // openMessage. fileId goes into attachmentId, which download requests and
                        // local file names use.
                        attInfo.cacheKey = attachmentInfo.mailFolder;
                        attInfo.localPath = String.valueOf(attachmentInfo.msId);
                        // The sender name falls back to the address and then to an empty string,
                        // so it is never null.
                        if (!TextUtils.isEmpty(attachmentInfo.sender)) {
                            attInfo.senderName = attachmentInfo.sender;
                        } else if (!TextUtils.isEmpty(attachmentInfo.address)) {
                            attInfo.senderName = attachmentInfo.address;
                        } else {
                            attInfo.senderName = "";
                        }
                        attInfo.storageKey = attachmentInfo.link;
                        attInfo.attachmentId = attachmentInfo.fileId;
                        String md5 = attachmentInfo.md5;
                        attInfo.thumbnailPath = attachmentInfo.messageId;

                        // If DownloadManager already holds a task for this id, it is reattached,
                        // so that download keeps showing its progress in the new list.
                        DownloadTask fileInLocal = DownloadManager.getInstance().getTask(attachmentInfo.fileId);
                        if (fileInLocal != null) {
                            attInfo.cloudFile = fileInLocal;
                        }

                        // A local copy under the built name marks the row downloaded, whatever its
                        // task says.
                        File file = new File(AppStorage.getAttachmentDir(), buildFileName(attInfo));
                        // 已下载
                        if (file.exists()) {
                            attInfo.downloaded = true;
                        }
                        attInfo.matchesSearch = matchesFilter(attInfo.fileName);
                        results.add(attInfo);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();

                results = new ArrayList<AttachmentInfo>();
            }
            return info;
        }

        @Override
        protected void onPostExecute(OptionAttachmentInfo result) {
            super.onPostExecute(result);

            if (isFinishing())
                return;

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (cancelled) {
                return;
            }

            // An empty result leaves the current rows in place. Otherwise LOAD_MORE appends and
            // groups only the new rows, while LOAD_INITIAL swaps in the new list and regroups all
            // of it.
            if (results.size() > 0) {
                if (loadType == LOAD_MORE) {
                    adapter.attachments.addAll(results);
                    groupByType(groupedAttachments, results);
                } else {
                    // The old list is cleared before the adapter's reference is replaced with
                    // results.
                    adapter.attachments.clear();
                    adapter.attachments = results;
                    groupByType(groupedAttachments, adapter.attachments);
                }
            }

            adapter.notifyDataSetChanged();
        }

    }

}
