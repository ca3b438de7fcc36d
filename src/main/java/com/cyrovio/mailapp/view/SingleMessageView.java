/*
 * Shows one mail message: a header, the body in a WebView that may sit inside a MessageScrollView,
 * and a list of attachments. Each attachment row has actions for saving, cloud backup, sharing,
 * preview and QR codes. attachTo must run first; it binds the activity, the controller and the
 * child views, and creates the adapter and QR decoder that the other methods use. A reading screen
 * then calls setHeaders, displayMessageBody to render the body, collectAttachments to walk the
 * MIME tree, and refreshAttachmentList to give the list to the adapter. Fetch progress is shared
 * through ProgressUpdater entries keyed by "uid_partKey". When a fetch ends, handleAttachment
 * saves, unpacks or opens the file on a single-thread executor, and toasts are posted back to the
 * UI thread.
 */
package com.cyrovio.mailapp.view;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.AttachmentFinder;
import com.cn21.android.utils.Base64Util;
import com.cn21.android.utils.CommonUtils;
import com.cn21.android.utils.FileVerifier;
import com.cn21.android.utils.task.EcloudLoginTask;
import com.cn21.android.utils.task.MessageQrCodeDecodeTaskUtil;
import com.cn21.android.k9ext.MailMessageFetcher;
import com.cn21.android.k9ext.fetch.PartFetchProgress;
import com.cn21.android.k9ext.cache.AttachmentFetchInfo;
import com.cn21.android.k9ext.cache.CachedAttachment;
import com.cyrovio.mailapp.DimenRes;
import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.MailAccount;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.activity.AttachmentDecompressActivity;
import com.cyrovio.mailapp.activity.AttachmentPreviewActivity;
import com.cyrovio.mailapp.activity.AttachmentSaveActivity;
import com.cyrovio.mailapp.activity.DialogUtils;
import com.cyrovio.mailapp.activity.ECloudActivity;
import com.cyrovio.mailapp.activity.K9Activity;
import com.cyrovio.mailapp.activity.Mail189SetsaveDirActivity;
import com.cyrovio.mailapp.activity.PermissionResultHandler;
import com.cyrovio.mailapp.activity.ProgressUpdater;
import com.cyrovio.mailapp.activity.ShareDialog;
import com.cyrovio.mailapp.activity.WebPageActivity;
import com.cyrovio.mailapp.log.AppStatistic;
import com.cyrovio.mailapp.mailapi.data.AccountEcloudFolderIData;
import com.cyrovio.mailapp.mailapi.data.AccountEcloudLoginInfo;
import com.cyrovio.mailapp.view.CN21.dialog.CN21BottomListDialog;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.fsck.k9.Preferences;
import com.fsck.k9.controller.MessageController;
import com.fsck.k9.controller.MessagingListener;
import com.fsck.k9.crypto.CryptoProvider;
import com.fsck.k9.crypto.PgpData;
import com.fsck.k9.helper.EmailHelper;
import com.fsck.k9.helper.FileHelper;
import com.fsck.k9.helper.MessageTextHelper;
import com.fsck.k9.helper.TimeFormatter;
import com.fsck.k9.helper.WebViewHelper;
import com.fsck.k9.mail.Address;
import com.fsck.k9.mail.Message;
import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.mail.Multipart;
import com.fsck.k9.mail.Part;
import com.fsck.k9.mail.internet.MimeUtility;
import com.fsck.k9.mail.store.LocalStore;
import com.fsck.k9.provider.AttachmentProvider;

import app.crypto.RsaCipher;
import app.task.CancelRegistry;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;

/**
 * <code>SingleMessageView</code> is a View that displays a single message.
 */
public class SingleMessageView extends LinearLayout implements ScrollCallbacks.IntProgressListener {

    /**
     * This is static, so every instance shares it. checkAttachmentsDone sets it true only when
     * every collected attachment has a local copy, and also when the list is empty.
     */
    public static boolean loading;

    /**
     * Set by attachTo. Dialogs, permission requests and activity launches go through it, and the
     * async callbacks check isFinishing or isDestroyed on it before touching the UI.
     */
    private Activity activity;

    private MessageHeader header;
    /**
     * The same object as activity, kept as a Context by attachTo. It is null until then.
     */
    Context context;
    /**
     * Set only when this view's direct parent is a MessageScrollView; otherwise it stays null.
     */
    public MessageScrollView scrollView;
    public MessageWebView webView;
    private View attachmentsContainer;

    /**
     * Created in attachTo. refreshAttachmentList later makes its items the same list object as
     * attachments.
     */
    public AttachmentAdapter adapter;
    /**
     * Filled by setHeaders from the message's Message-ID. It is returned by getMessageId and
     * getReportData, and passed to the preview screen.
     */
    private String messageId;
    /**
     * The controller given to attachTo. Here it derives part keys and starts or cancels part
     * fetches.
     */
    private MessageController cryptoInfo;
    /**
     * Filled by collectAttachments. refreshAttachmentList appends the link entries to it, and
     * clearAttachments empties it.
     */
    public ArrayList<AttachmentInfo> attachments = new ArrayList<AttachmentInfo>();
    /**
     * Null until displayMessageBody finds a marked attachment block; clearAttachments clears it
     * and sets it back to null.
     */
    private ArrayList<AttachmentInfo> extraAttachments; // used for urls which in html body
    /**
     * Built in attachTo. It decodes QR codes from attachments and long-pressed images, and reports
     * results to the callback set there.
     */
    MessageQrCodeDecodeTaskUtil qrCodeDecoder;

    /**
     * Created lazily by getExecutor with one thread, so queued decode and file jobs run one at a
     * time in submission order. releaseResources shuts it down and nulls it, so the next
     * getExecutor call builds a new one.
     */
    private ExecutorService executor;


    /**
     * Sign-on URL cached from the last login result. Null or empty means openEcloudFolder's
     * fallback must log in again.
     */
    private String ecloudUrl;
    /**
     * Created by the first showProgressDialog call and reused after that.
     */
    private DialogUtils.LoadingDialog progressDialog;
    /**
     * While a login task is running this is false, which keeps openEcloudFolder from starting a
     * second one.
     */
    private boolean ecloudLoginReady = true;//标识天翼云企业版登录接口是否返回
    /**
     * Stored when "save to local" is chosen, just before requestSaveDir opens the directory
     * chooser. Nothing in this class reads it back.
     */
    public AttachmentInfo pendingSaveAttachment;
    /**
     * Holds what ECloudActivity.launch returned. openPendingCloudBackup launches with it once and
     * then clears it.
     */
    private AttachmentInfo pendingCloudAttachment;

    /**
     * Next 1-based index given out by collectAttachments. clearAttachments resets it to 1, so
     * three attachments of one message get 1, 2 and 3.
     */
    private int attachmentIndex = 1;
    /**
     * Set by displayMessageBody and read by most attachment actions, so those actions rely on a
     * body having been shown first.
     */
    public Account account;

    private View cloudSaveBar;
    private TextView cloudTitleText;
    private TextView cloudSpaceText;
    public AttachmentListView attachmentList;
    /**
     * Read from the account's stored cloud folder data in refreshAttachmentList. The cloud bar
     * shows only when the id is non-empty, and openEcloudFolder puts both values into the folder
     * URI.
     */
    private String cloudFolderId, cloudFolderName;

    /**
     * Inflation constructor. It wires nothing up, so attachTo must be called before the view is
     * used.
     */
    public SingleMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * Asks for confirmation before sharing. Confirming stores the preference flag that
     * MenuItemClickListener checks, so later shares skip this dialog, and then shares. The cancel
     * label is empty and cancel does nothing.
     */
    private void showCustomConfirm(final AttachmentInfo attachment) {
        String title = context.getResources().getString(StringRes.attachment_permission_export_title);
        String message = context.getResources().getString(StringRes.attachment_permission_export);
        String okStr = context.getResources().getString(StringRes.attachment_permission_export_confirm);
        String cancelStr = "";
        DialogUtils.showCustomConfirmDialog(context, title, message, okStr, cancelStr, new DialogUtils.ConfirmCallback() {
            @Override
            public void yesClicked(TextView v, Dialog dialog) {
                dialog.dismiss();
                // MenuItemClickListener reads the same key with getPrefBoolean.
                CommonUtils.markPrefFlag(context, "packageinflo_permission_confirm");

                shareAttachment(attachment);
            }

            @Override
            public void cancelClicked(TextView v) {

            }
        }, true);
    }

    /**
     * Tells the user this kind of QR code is not opened here. The positive button only closes the
     * dialog; the negative button saves the QR image to the gallery.
     */
    private void showWechatUnsupported(final AttachmentInfo attachment) {
        String positiveButtonText = activity.getResources().getString(StringRes.dialog_qrcode_wechat_confirm);
        String negativeButtonText = activity.getResources().getString(StringRes.save_two_dimension_code_to_gallery);
        DialogUtils.showCustomConfirmDialog (activity, "暂不支持识别微信二维码", "请拍照保存二维码后，再打开微信扫一扫识别", positiveButtonText, negativeButtonText, new DialogUtils.ConfirmCallback() {
            @Override
            public void yesClicked(TextView v, Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void cancelClicked(TextView v) {
                AppStatistic.trackEvent(activity, "DontSupport");
                saveQrCodeToGallery(attachment);
            }
        }, true);
    }

    /**
     * Asks for write permission only when the storage check passes. Once permission is granted, it
     * opens the directory chooser rooted at the default attachment path with request code 3. A
     * denial does nothing.
     */
    private void requestSaveDir() {
        if(StorageState.isExternalReady() || CommonUtils.hasStoragePermission(activity) ){

                ((K9Activity) activity).requestPermissionsWithCallback(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0, new PermissionResultHandler() {
                    @Override
                    public void onPass() {
                        // The chooser receives the absolute form of the default path as
                        // "ROOT_PATH".
                        File parentDir = new File(K9.getAttachmentDefaultPath());

                        Intent mailIntent = new Intent(context, Mail189SetsaveDirActivity.class);
                        mailIntent.putExtra("ROOT_PATH", parentDir.getAbsolutePath());
                        activity.startActivityForResult(mailIntent, 3);
                    }

                    @Override
                    public void onFail() {

                    }
                });

        }
    }

    /**
     * Does nothing when no dialog was ever made or the dialog is already hidden, so it can be
     * called on any path.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Returns false after a no-network toast when CommonUtils finds no connected network;
     * otherwise returns true.
     */
    final boolean checkStorageAvailable(){
        Object network = CommonUtils.getActiveConnectedNetwork(context);

        if(network == null) {
            CommonUtils.showShortToast(context,context.getString(StringRes.err_no_available_network));
            return false;
        }
        return true;
    }

    /**
     * First tries to open the cloud folder in another app, using a custom-scheme URI built from
     * the account report info, the folder id, the URL-encoded folder name and an encoded hint. If
     * building or starting that intent throws (for example, when no app handles the scheme), it
     * falls back to a web sign-on URL. That URL is the cached one if present; otherwise it logs in
     * first and opens the URL from the login result.
     */
    private void openEcloudFolder(){

        AppStatistic.trackEvent(context, "ClickSpace");
        try {
            // A null cloudFolderName makes encode throw, which also ends in the web fallback
            // below.
            String tmpName = URLEncoder.encode(cloudFolderName, "utf-8");
            String tmpHint = URLEncoder.encode("成功打开189邮箱目录了", "utf-8");
            String reportInfo = CommonUtils.getReportInfo(activity, account.getEmail());
            String pre = "account=" + reportInfo;
            String mid = "&folderId=" + cloudFolderId;
            String last = "&folderName=" + tmpName;
            String hint = "&promptTxt=" + tmpHint;
            String uri = "cloud189://openFolder?" + pre + mid + last + hint;

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            // NO_HISTORY keeps the launched screen out of the back stack once the user leaves it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            activity.startActivity(intent);

        } catch (Exception e) {
            e.printStackTrace();
            // With no cached URL a login is needed, but only when none is already running. A tap
            // during a login does nothing.
            if(TextUtils.isEmpty(ecloudUrl)){
                if(ecloudLoginReady){
                    if (activity != null && !activity.isFinishing()) {
                        String title = getResources().getString(StringRes.open_ecloud) ;
                        showProgressDialog(title);
                    }

                    // onPreLogin clears ecloudLoginReady and onLoginResult sets it again. A null
                    // result caches "", so the next tap tries to log in again.
                    EcloudLoginTask task = new EcloudLoginTask(account.getEmail(), new CancelRegistry(), new EcloudLoginTask.EcloudLoginListener() {
                        @Override
                        public void onPreLogin() {
                            synchronized (this){
                                ecloudLoginReady = false;
                            }
                        }

                        @Override
                        public void onLoginResult(AccountEcloudLoginInfo accountEcloudLoginInfo) {
                            synchronized (this){
                                ecloudLoginReady = true;
                            }
                            if (accountEcloudLoginInfo == null) {
                                ecloudUrl = "";
                            } else {
                                ecloudUrl = accountEcloudLoginInfo.geteCloundSignOnUrl();
                            }
                            // The result can arrive after the screen has closed. In that case the
                            // dialog and browser steps are skipped, but the URL stays cached.
                            if (activity != null && !activity.isFinishing()) {
                                dismissProgressDialog();
                                openUrl(ecloudUrl);
                            }
                        }
                    });
                    task.execute();

                }

            } else {
                if (activity != null && !activity.isFinishing()) {
                    openUrl(ecloudUrl);
                }
            }
        }
    }

    /**
     * The first call builds and shows the dialog with this hint. Later calls only show it again,
     * so a different hint passed later is not used.
     */
    private void showProgressDialog(String hint) {
        if (progressDialog == null) {
            progressDialog = DialogUtils.showLoadingDialog(context, hint);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                }
            });
        } else if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void openContentLink(String url) {
        qrCodeDecoder.decodeAsync(getExecutor(), url, 1);
    }

    private void downloadLink(String url) {
        qrCodeDecoder.decodeAsync(getExecutor(), url, 2);
    }

    /**
     * synchronized, so two threads calling at once cannot each create a pool. With one thread,
     * jobs keep their submission order.
     */
    public synchronized Executor getExecutor(){
        if (executor == null) {
            executor = Executors.newFixedThreadPool(1);
        }
        return executor;
    }

    /**
     * Entries without a uid come from long-pressed body images (showQrCodeMenu builds them that
     * way) and are shared by name at once. Message attachments are opened for sharing when already
     * downloaded; otherwise the save screen starts with operation 2 to fetch them first.
     */
    private void shareAttachment(final AttachmentInfo attachment) {

        if(attachment.uid == null) {
            AppStatistic.trackEvent(context, "LongPressShare");
            ShareDialog.showShareDialog(activity, attachment.name, null, null, null, 3, 0);
        } else {
            AppStatistic.trackEvent(context, "ReadingSharing");
            if (attachment.isDownloaded()) {
                openAttachment(attachment);
            } else {
                AttachmentSaveActivity.startAttachmentActivity(activity, account.getUuid(), attachment, false, 2);
            }
        }
    }

    /**
     * Link entries open their URL in a viewer instead of a menu. For other entries it fills
     * parallel label and icon lists. MenuItemClickListener tells the choices apart by label text,
     * so every label added here must be one of the strings it checks. Example: a downloaded inbox
     * picture holding a QR code gets identify, save to local, save to cloud, possibly preview, and
     * forward.
     */
    private void showAttachmentMenu(final AttachmentInfo attachment) {
        if(attachment == null)
            return;
        if(attachment.isLink) {
            try {
                Uri uri = Uri.parse(attachment.linkUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                CommonUtils.showLongToast(context, "打开附件失败！");
            }
            return;
        }
        ArrayList<String> texts = new ArrayList<String>();
        List<Integer> icons = new ArrayList<Integer>();

        // The QR option is considered only for downloaded files whose names CommonUtils treats as
        // pictures.
        if (attachment.isDownloaded() && CommonUtils.isPictureFile(attachment.name)) { // 是否含有带二维码图片附件
            if (attachment.qrResult != null) {
                texts.add(context.getResources().getString(StringRes.dialog_qrcode_identify));
                icons.add(DrawableRes.cn21_common_select_two_dimension_code_nor);
            } else {
                // With no cached result, decoding runs synchronously on this thread. A non-null
                // result is stored on the entry so the next menu skips decoding.
                MessageQrCodeDecodeTaskUtil.DecodeResult reslt = qrCodeDecoder.decodeAttachment(account.getUuid(),
                        attachment.attachmentId);
                if(reslt != null){
                    attachment.qrResult = reslt;
                    texts.add(context.getResources().getString(StringRes.dialog_qrcode_identify));
                    icons.add(DrawableRes.cn21_common_select_two_dimension_code_nor);
                }

            }
        }
        texts.add(context.getResources().getString(StringRes.attachment_save_to_local));
        icons.add(DrawableRes.cn21_common_select_save_nor);
        // Cloud backup is offered only for attachments whose folder is the account's inbox.
        if(attachment.folderName.equals(account.getInboxFolderName())){
            texts.add(context.getResources().getString(StringRes.attachment_save_to_cloud));
            icons.add(DrawableRes.cn21_common_select_rotate_into_cloudplate_nor);
        }
        // Preview on another screen is offered only when AccountUtils.is189Account accepts the
        // account and CommonUtils supports the file name. onItemClick2 checks the same two
        // conditions again.
        if(AccountUtils.is189Account(account) && CommonUtils.isSupportedAttachment(attachment.name)){
            texts.add(context.getResources().getString(StringRes.dialog_attachment_secondary_screen));
            icons.add(DrawableRes.cn21_common_select_multi_screen_nor);
        }
        texts.add(context.getResources().getString(StringRes.attachment_forward));
        icons.add(DrawableRes.cn21_common_select_share_nor);
        showBottomMenu(attachment, texts, icons);

    }

    /**
     * Every row button calls this. It marks the entry as loading (stateCode 5, which isLoading
     * tests) and then cancels a running fetch. A state-3 entry with a start time only drops back
     * to state 0. Otherwise it fetches the remote message, finds the part, cancels through the
     * controller, resets the row to idle and redraws the list.
     */
    private void loadAttachment(AttachmentInfo attachment) {
        attachment.stateCode = 5;

        // This early path does not touch any fetch and does not redraw the list.
        if(attachment.state == 3 && attachment.startTime > 0)  {
            attachment.state = 0;
            return;
        }

        Message remoteMessage = null;

        try {
            // Any failure is only logged, which leaves remoteMessage null for the part lookup
            // below.
            remoteMessage = MailMessageFetcher.create().fetchMessage(account, attachment.folderName, attachment.uid);
        } catch(CancellationException e) {
            e.printStackTrace();
        } catch(IOException e) {
            e.printStackTrace();
        }catch (Exception e) {
            e.printStackTrace();
        }

        Part part = AttachmentFinder.findAttachmentPart(remoteMessage, attachment.attachmentId);

        // Uses the same monitor as downloadAttachment, so starting and cancelling a fetch in this
        // view cannot interleave.
        synchronized (this) {
            if(attachment.fetchInfo != null && !attachment.fetchInfo.isStopped()
                    && cryptoInfo.cancelFetchPart(account, remoteMessage, part)) {
                attachment.fetchInfo.status = 3;
                attachment.fetchInfo.stop();
            }
        }
        attachment.state = 0;
        attachment.progress = 0;
        notifyAdapterChanged();
    }

    public void pauseWebView() {
        webView.release();
    }

    /**
     * Sets loading to true, then sets it to false at the first attachment without a local copy.
     * Example: downloaded flags [true, false] end with loading false. A null or empty list leaves
     * it true.
     */
    public void checkAttachmentsDone() {
        loading = true;

        if (attachments != null && attachments.size() > 0) {
            Iterator<AttachmentInfo> it = attachments.iterator();
            while (it.hasNext()) {
                AttachmentInfo info = it.next();
                if (!info.downloaded) {
                    loading = false;
                    return;
                }
            }
        }
    }

    /**
     * Deletes the decoder's temporary images and shuts down the executor. shutdown lets already
     * queued jobs finish but accepts no new ones.
     */
    public void releaseResources() {
        if(qrCodeDecoder != null)
            qrCodeDecoder.deleteTempImages();
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
    }

    /**
     * Runs the stored cloud backup once, then clears it so a second call does nothing.
     */
    public void openPendingCloudBackup(){
        if(pendingCloudAttachment != null) {
            ECloudActivity.launch(activity, account, pendingCloudAttachment);
            pendingCloudAttachment = null;
        }
    }

    /**
     * Copies the attachment into the default attachment directory when no file with its name
     * exists there, then opens the share dialog by name. The copy, including fetching the message,
     * runs on the calling thread.
     */
    public void openAttachment(AttachmentInfo attachment){

        File downFile = new File(K9.getAttachmentDefaultPath() + "/" + attachment.name);
        if (!downFile.exists()){
            saveAttachmentToSdcard(attachment);
        }
        ShareDialog.showShareDialog(activity, attachment.name, null, null, null, 3, 0);
    }

    /**
     * The null check lets this be called before attachTo has created the adapter.
     */
    public void notifyAdapterChanged() {
        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * A null or empty URL does nothing, which covers the "" that a failed sign-on caches.
     */
    private void openUrl(String url) {
        if(!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            activity.startActivity(intent);
        }
    }

    private void saveQrCodeToGallery(AttachmentInfo attachment) {
        try {
            MediaStore.Images.Media.insertImage(activity.getContentResolver(), attachment.qrResult.file.getAbsolutePath(), "qrcode_" + System.currentTimeMillis() , null);
            Uri uri = null;
            if (Build.VERSION.SDK_INT >= 24) {
                uri = FileProvider.getUriForFile(context, "com.cyrovio.mail189.fileprovider", attachment.qrResult.file);
            } else {
                uri = Uri.fromFile(attachment.qrResult.file);
            }
            activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
            CommonUtils.showShortToast(activity, context.getResources().getString(StringRes.dialog_qrcode_save_success));
        } catch (Exception e) {
            CommonUtils.showShortToast(activity, context.getResources().getString(StringRes.dialog_qrcode_save_failed));
        }
    }


    /**
     * Must run before any other method. It stores the activity and controller, links the scroll
     * view and web view, initialises the header and web view, builds the attachment list with its
     * adapter and click listener, and creates the QR decoder with its callback.
     */
    public void attachTo(Activity activity, MessageController cryptoInfo,
                         MessageWebView.WebViewCallback callback) {

        this.context = activity;
        this.activity = activity;
        this.cryptoInfo = cryptoInfo;

        // Only a direct MessageScrollView parent is used. It is given this view and the web view.
        if (getParent() instanceof MessageScrollView) {
            scrollView = (MessageScrollView) getParent();
        }

        webView = (MessageWebView) findViewById(IdRes.message_content);
        if (scrollView != null) {
            scrollView.setMessageView(this);
            scrollView.setWebView(webView);
        }

        header = (MessageHeader) findViewById(IdRes.header_container);
        header.init(activity);

        WebViewHelper.init(activity);
        webView.initialize(activity, callback);

        webView.setVisibility(VISIBLE);

        // Long-pressing an image in the body sends its URL to the QR decoder. Every path returns
        // false, so the long press is not consumed.
        webView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                WebView.HitTestResult hitTestResult = webView.getHitTestResult();
                if (hitTestResult != null) {
                    Log.d("dev_test", "type : " + hitTestResult.getType());
                    if (hitTestResult.getType() == WebView.HitTestResult.IMAGE_TYPE ) {
                        String uri = hitTestResult.getExtra();
                        Log.d("dev_test", "extra : " + uri);
                        if(uri == null)
                            return false;
                        if(uri.startsWith("content://")) {
                            openContentLink(uri);
                        } else {
                            downloadLink(uri);
                        }
                    }
                }

                return false;
            }
        });

        attachmentsContainer = findViewById(IdRes.attachments_container);

        cloudSaveBar = findViewById(IdRes.cloud_save_bar);
        // Tapping the cloud bar opens the cloud folder (or the web fallback) through
        // openEcloudFolder.
        cloudSaveBar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openEcloudFolder();
            }
        });
        cloudTitleText = (TextView) findViewById(IdRes.cloud_title_text);
        cloudSpaceText = (TextView) findViewById(IdRes.cloud_free_space_text);

        attachmentList = (AttachmentListView) findViewById(IdRes.attachments);

        adapter = new AttachmentAdapter();

        attachmentList.setAdapter(adapter);
        attachmentList.setItemClickListener(new AttachmentItemClickListener());

        qrCodeDecoder = new MessageQrCodeDecodeTaskUtil(context);

        // Results that arrive after the activity is destroyed are dropped. isDestroyed needs API
        // 17, which matches the annotation.
        qrCodeDecoder.setCallback(new MessageQrCodeDecodeTaskUtil.DecodeCallback() {
            @Override
            @TargetApi(17)
            public void onResult(MessageQrCodeDecodeTaskUtil.DecodeResult resutl) {
                if(SingleMessageView.this.activity == null || SingleMessageView.this.activity.isDestroyed()){
                    return;
                }
                showQrCodeMenu(resutl);
            }
        });

    }

    /**
     * Opens the attachment when an installed app can handle its MIME type or when its name ends in
     * ".dat". Otherwise a dialog says a suitable app must be installed. A null entry is ignored.
     */
    private void openAttachmentOrInstall(AttachmentInfo attachment){
        if(attachment == null)
            return;
        if (AttachmentSaveActivity.canOpenMimeType(context, attachment.mimeType) || isDatFile(attachment.name)) {
            // The false flag tells the permission handler this is an open, not a cloud save.
            requestStorageAndOpen(attachment, false);
        } else {
            DialogUtils.showCharSequenceConfirmDialog(context, "",
                    "检测到您手机没有安装能打开此附件的应用，请下载相关应用程序",
                    "知道了", null, new DialogUtils.ConfirmCallback() {
                        @Override
                        public void yesClicked(TextView v, Dialog dialog) {
                            dialog.dismiss();
                        }

                        @Override
                        public void cancelClicked(TextView v) {

                        }
                    });
        }
    }

    /**
     * Returns the entry to idle. State 0 makes updateAttachmentView hide the progress bar and show
     * the share icon.
     */
    private void resetAttachmentState(AttachmentInfo attachment){
        attachment.state = 0;
        attachment.progress = 0;
        attachment.failed = false;
    }

    /**
     * The web view applies GBK only to pages that do not declare their own charset.
     */
    public void loadPage(String messageUrl) {
        webView.getSettings().setDefaultTextEncodingName("gbk");
        webView.loadUrl(messageUrl);
    }

    /**
     * Handles a finished cloud save (state 3). A failure, or an undownloaded entry from the cloud,
     * shows the failure toast; progress of 100 or more shows the success toast. Both cases reset
     * the entry and return true. Any other state returns false and changes nothing. Because
     * updateAttachmentView calls this on every bind, the toast appears when the row is next drawn,
     * and only once.
     */
    private boolean rejectCloudSave(AttachmentInfo attachment){
        if(attachment.state == 3){
            if(attachment.failed || (!attachment.downloaded && attachment.fromEcloud)){
                CommonUtils.showShortToast(context, "保存至天翼云盘失败！");
                resetAttachmentState(attachment);
                return true;
            } else if(attachment.progress >= 100){
                CommonUtils.showShortToast(context, "已保存至天翼云盘！");
                resetAttachmentState(attachment);
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the part into localPath (a chosen directory) or, when that is null, into the default
     * attachment directory, creating it if needed. localPath is cleared once read, so the next
     * handleAttachment call for this entry takes another branch. It reads from the attachment
     * provider first and falls back to the part body. It runs on the executor, so every toast is
     * posted to the UI thread.
     */
    public void saveAttachmentToFile(Part part, AttachmentInfo attachmentViewInfo) {
        String path = attachmentViewInfo.localPath;
        File file = null;
        if (path != null) {
            file = new File(path);
            attachmentViewInfo.localPath = null;
        } else {
            file = new File(K9.getAttachmentDefaultPath());
        }
        if (!file.exists()) {
            file.mkdirs();
        }

        String name = attachmentViewInfo.name;
        if (name != null) {
            // Slashes would turn the name into a sub-path, so each one becomes "_". Example:
            // "a/b.txt" becomes "a_b.txt".
            name = name.replaceAll("/", "_");
        }

        final String fileName = name;

        OutputStream out = null;
        InputStream in = null;
        File outputFile;
        try {
            // If FileHelper cannot create the target file, a storage permission hint is shown and
            // nothing is written.
            outputFile = FileHelper.createFile(file, fileName);
        } catch(Exception e) {
            post(new Runnable() {
                @Override
                public void run() {
                    CommonUtils.showShortToast(context, context.getResources().getString(StringRes.permission_external_storage_hint_1));
                }
            });
            return;
        }

        try {
            // The cast expects a LocalAttachmentBodyPart. A failed cast or provider lookup falls
            // through to the part body's own stream.
            Uri uri = AttachmentProvider.getAttachmentUri(account,((LocalStore.LocalAttachmentBodyPart) part).getAttachmentId());
            in = context.getContentResolver().openInputStream(uri);
        } catch (Exception e) {
            try {
                in = part.getBody().getInputStream();
            } catch (MessagingException e1) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        CommonUtils.showLongToast(context, context.getResources().getString(StringRes.permission_external_storage_hint_2));
                    }
                });
                return;
            }
        }

        try {
            out = new FileOutputStream(outputFile);
        } catch (FileNotFoundException e) {
            showSaveError();
            return;
        }

        // A copy failure stops here only when the target's free space is zero or less, which shows
        // the no-storage toast. Otherwise control goes on to showSavedPath.
        try {
            IOUtils.copy(in, out);
            out.flush();
            out.close();
            in.close();
        } catch (Exception e1) {
            long sdAvaliable = Mail189App.getAvailableSpace(file.getPath());
            if (sdAvaliable <= 0) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        CommonUtils.showShortToast(getContext().getApplicationContext(), context.getResources().getString(StringRes.no_sd_msg));
                    }
                });
                return;
            }
        }

        showSavedPath(outputFile.toString());
    }




    /**
     * Resets numbering, empties both attachment lists and the adapter's list, then redraws, which
     * hides the attachments container. The adapter list is cleared under its own monitor because
     * findByUid iterates it under that lock. adapter has no null check here, so attachTo must have
     * run.
     */
    public void clearAttachments() {
        attachmentIndex = 1;
        if(attachments != null)
            attachments.clear();
        if( extraAttachments != null) {
            extraAttachments.clear();
            extraAttachments = null;
        }
        synchronized(adapter.items) {
            adapter.items.clear();
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Scrolls to the top, blanks and hides the web view, then empties the adapter's list. Unlike
     * clearAttachments, it neither resets the numbering nor touches extraAttachments.
     */
    public void clearView() {
        webView.scrollTo(0, 0);
        webView.clearView();
        webView.setVisibility(GONE);

        if(adapter != null){
            adapter.items.clear();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The value is matched against attachmentKey, not uid. An unknown key gives null, which
     * openAttachmentOrInstall ignores.
     */
    public void openAttachmentByUid(String uid) {
        AttachmentInfo info = adapter.findByUid(uid);
        openAttachmentOrInstall(info);
    }

    /**
     * Case-sensitive: "pack.dat" is true, "pack.DAT" is false, and null or "" is false.
     */
    private boolean isDatFile(String fileName){
        return !TextUtils.isEmpty(fileName) && fileName.endsWith(".dat");
    }

    /**
     * Copies the attachment into the cache directory under the default attachment path, emptying
     * that directory first. For ".dat" names it then checks and unpacks the copy there through
     * FileVerifier. Success opens the decompress screen on that directory; any other name, or a
     * failed check, shows the needs-upgrade toast. It runs on the executor, so toasts are posted.
     */
    final void decompressAttachment(final Part part, final AttachmentInfo attachmentViewInfo) {

        Uri uri = AttachmentProvider.getRawAttachmentUri(account, ((LocalStore.LocalAttachmentBodyPart) part).getAttachmentId());
        try {
            // If the provider cannot produce the raw file, the body's content URI is used as the
            // source instead.
            final AttachmentProvider provider = new AttachmentProvider();
            provider.ensureFile(uri, null);
        } catch(Exception e) {
            try {
                uri = ((LocalStore.LocalAttachmentBody) part.getBody()).getContentUri();
            } catch (Exception e1) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        CommonUtils.showLongToast(context, getResources().getString(StringRes.permission_external_storage_hint_2));
                    }
                });
                return;
            }
        }

        final Uri sourceUri = uri;
        final String tempSdPath = K9.getAttachmentDefaultPath();

        String name = attachmentViewInfo.name;

        if (name != null) {
            name = name.replaceAll("/", "_");
        }

        final String fileName = name == null ? "" : name;

        // Removes every entry in the cache directory, so it holds only this package's files when
        // verification runs.
        File cacheFile = new File(CommonUtils.getCacheDirPath(tempSdPath));
        if(cacheFile.exists()) {
            for(File f : cacheFile.listFiles()) {
                if(f.exists()) {
                    CommonUtils.deleteRecursively(f);
                }
            }
        }

        final File tempFile = new File(CommonUtils.getCacheDirPath(tempSdPath), fileName);


        OutputStream out = null;
        InputStream in = null;
        // Copy errors are only logged. Verification then works on whatever reached the temporary
        // file.
        try {
            out = new FileOutputStream(tempFile);
            in = context.getContentResolver().openInputStream(sourceUri);
            IOUtils.copy(in, out);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                IOUtils.closeQuietly(out);
                IOUtils.closeQuietly(in);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        final String cacheDir = CommonUtils.getCacheDirPath(tempSdPath);
        boolean verifyResult = false;
        try {
            // Only ".dat" names are verified. For other names verifyResult stays false, which
            // leads to the upgrade toast.
            if(attachmentViewInfo.name.endsWith(".dat")) {
                verifyResult = FileVerifier.parseAndVerify(tempFile, cacheDir);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }


        if (verifyResult) {
            AttachmentDecompressActivity.start(activity, cacheDir, attachmentViewInfo.name);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    CommonUtils.showLongToast(context, getResources().getString(StringRes.attachments_package_unwrap_need_upgrade));
                }
            });
        }
    }

    public String getMessageId() {
        return messageId;
    }

    public WebView getWebView() {
        return webView;
    }

    /**
     * Builds the menu for a long-pressed body image. Its entry has no uid, which sends share and
     * identify handling down their no-uid paths. Identify and copy appear only when the decoder
     * read a code; share and save to gallery always appear.
     */
    private void showQrCodeMenu(MessageQrCodeDecodeTaskUtil.DecodeResult reslt) {
        ArrayList<String> texts = new ArrayList<String>();
        List<Integer> icons = new ArrayList<Integer>();

        AttachmentInfo attachment = new AttachmentInfo();
        attachment.qrResult = reslt;
        attachment.name = reslt.file.getName();

        if(reslt.decoded) {
            texts.add(context.getResources().getString(StringRes.dialog_qrcode_identify));
            icons.add(DrawableRes.cn21_common_select_two_dimension_code_nor);

            texts.add(context.getResources().getString(StringRes.dialog_qrcode_copy_cotent));
            icons.add(DrawableRes.cn21_common_select_duplicate_nor);
        }
        texts.add(context.getResources().getString(StringRes.attachment_forward));
        icons.add(DrawableRes.cn21_common_select_share_nor);

        texts.add(context.getResources().getString(StringRes.save_two_dimension_code_to_gallery));
        icons.add(DrawableRes.cn21_common_select_download_nor);

        showBottomMenu(attachment, texts, icons);
    }


    /**
     * Model for one attachment row, used by the list, the menus and ProgressUpdater. Entries for
     * message parts come from collectAttachments. Link entries come from parseAttachmentsFromHtml
     * with isLink set and no uid. QR entries come from showQrCodeMenu with only a name and
     * qrResult.
     */
    static public class AttachmentInfo {

        public String partKey;
        public boolean loaded;
        public boolean downloaded; //实际已下载到本地
        public String name;
        public long size;
        public String mimeType;
        /**
         * Id in the local store. It is used to find the part and to build the attachment provider
         * URIs.
         */
        public long attachmentId;
        /**
         * Built as "uid_partKey". ProgressUpdater and findByUid look entries up by this key.
         */
        public String attachmentKey;
        public String uid;
        public String folderName;
        /**
         * Directory the user chose. The save methods read it once and then set it to null.
         */
        public String localPath;
        public Account account;

        /**
         * State 0 is idle, and any other value shows the progress bar. The item click maps states
         * 1, 4, 2 and 3 to save-screen operations 1, 2, 3 and 4. State 3 is what rejectCloudSave
         * treats as a finished cloud save.
         */
        public int state;
        /**
         * Percent drawn by the row's progress bar. rejectCloudSave treats 100 or more as complete.
         */
        public int progress;

        /**
         * -1 until a start time is recorded. loadAttachment takes its early reset path only when
         * this is positive.
         */
        public long startTime = -1;
        public boolean failed = false;
        public boolean fromEcloud;

        /**
         * 1-based number from attachmentIndex, passed to the preview screen as the position.
         */
        public int index;
        /** Fetch state from the engine (its cache or fetch snapshot, or this view's own). */
        public com.cn21.android.k9ext.cache.AttachmentInfo fetchInfo;
        public boolean isLink;
        public String linkUrl;

        public MessageQrCodeDecodeTaskUtil.DecodeResult qrResult = null;


        /**
         * Reads downloaded under this entry's monitor.
         */
        public synchronized boolean isDownloaded() {
            return this.downloaded;
        }

        /**
         * loadAttachment sets 5, which isLoading reports; isPaused reports 4.
         */
        public int stateCode = 0;

        public boolean isLoading() {
            return stateCode == 5;
        }

        public boolean isPaused() {
            return stateCode == 4;
        }

        /** What to do once the fetch ends: 1 save or open, 2 handle, 4 open by share; 0 nothing. */
        public int action;
        /** Shown inside the body rather than in the list. */
        public boolean inline;
        /** The cloud upload was stopped or failed. */
        public boolean paused;
        /** Id of the cloud upload in the transfer manager; -1 or 0 when none. */
        public long transferId = -1;
        /** Retries left for a cloud save. */
        public int retryTime;
        public boolean loadFailed;
        public boolean saveFailed;
        /** The save screen asked for the file to be saved (not only fetched). */
        public boolean saveRequested;
        public boolean downloadError;
        public boolean uploadError;
        public PartFetchProgress fetchProgress;
        /** The cached attachment a search hit was made from. */
        public CachedAttachment attachmentSource;

        /** The fetch was cancelled. */
        public boolean isCancelled() {
            // False whenever there is no fetch info yet.
            return fetchInfo != null && fetchInfo.isCancelled();
        }

    }

    /**
     * Backs the attachment list view. refreshAttachmentList replaces items outright, and findByUid
     * and clearAttachments lock on the list object itself, so replacing the list also changes the
     * monitor they use.
     */
    public class AttachmentAdapter extends BaseAdapter {

        public ArrayList<AttachmentInfo> items = new ArrayList<AttachmentInfo>();
        /** Held by the host activity while it looks up and updates an entry. */
        public final Object lock = new Object();

        public AttachmentInfo getAttachment(String key) {
            return findByUid(key);
        }

        /**
         * Linear search comparing the argument with each attachmentKey. The first match wins, and
         * null is returned when nothing matches. The argument must not be null, because equals is
         * called on it.
         */
        public AttachmentInfo findByUid(String uid) {
            synchronized (items) {
                Iterator<AttachmentInfo> it = items.iterator();
                while (it.hasNext()) {
                    AttachmentInfo info = it.next();
                    if (uid.equals(info.attachmentKey))
                        return info;
                }
            }
            return null;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so row ids cannot tell entries apart.
            return 0;
        }

        /**
         * Reuses convertView and the holder stored in its tag when present, so findViewById runs
         * only for new rows. If ProgressUpdater tracks a different object under the same key, that
         * tracked object is drawn and handled instead, because the fetch updates it.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(LayoutIds.message_preview_attachment_item2, null);
            }

            AttachmentViewHolder holder = (AttachmentViewHolder) convertView.getTag();
            if (holder == null) {
                holder = new AttachmentViewHolder();
                holder.itemTop = convertView.findViewById(IdRes.item_top);
                holder.itemBottom = convertView.findViewById(IdRes.item_bottom);
                holder.iconView = (ImageView) convertView.findViewById(IdRes.attachment_icon);
                holder.nameView = (TextView) convertView.findViewById(IdRes.attachment_name);
                holder.sizeView = (TextView) convertView.findViewById(IdRes.attachment_info);
                holder.statusView = (TextView) convertView.findViewById(IdRes.attachment_want);


                holder.progressContainer = convertView.findViewById(IdRes.attachment_state_container);
                holder.progressView = (MyProgressBarView) convertView.findViewById(IdRes.save_progress);
                holder.menuIcon = (ImageView) convertView.findViewById(IdRes.attachment_more_menu);
                holder.actionButton = (Button) convertView.findViewById(IdRes.save_toolbar_button);
                holder.progressBar = (ProgressBar) convertView.findViewById(IdRes.loading_progress);

                holder.saveIcon = (ImageView) convertView.findViewById(IdRes.attachement_save_to_cloud);
                holder.shareIcon = (ImageView) convertView.findViewById(IdRes.attachment_forward);
                holder.attachmentProgress = (AttachmentProgressBar) convertView.findViewById(IdRes.attachment_progress_bar);
                convertView.setTag(holder);
            }

            AttachmentInfo attachment = (AttachmentInfo) getItem(position);
            AttachmentInfo attachmentInfo = ProgressUpdater.getInstance().getTask(attachment.attachmentKey);
            // Falls back to the list's own entry when nothing is tracked or the tracked object is
            // the same one.
            final AttachmentInfo attachmentInfoTmp = attachmentInfo == null || attachment==attachmentInfo ? attachment : attachmentInfo;
            String name = attachmentInfoTmp.name;
            holder.nameView.setText(name);
            String size;
            // A size of zero or less shows an empty size text, as for link entries whose size is
            // not positive.
            if (attachmentInfoTmp.size <= 0) {
                size = "";
            } else {
                size = TimeFormatter.formatSize(context, attachmentInfoTmp.size);
            }
            holder.sizeView.setText(size);

            if(position == getCount() -1) {
                holder.itemTop.setVisibility(View.GONE);
                holder.itemBottom.setVisibility(View.GONE);
            } else {
                holder.itemBottom.setVisibility(View.GONE);
                holder.itemTop.setVisibility(View.GONE);
            }
            CommonUtils.setFileIcon(holder.iconView, name);

            updateAttachmentView(holder, attachmentInfoTmp);


            // The action button, menu icon and save icon all call loadAttachment, which cancels a
            // running fetch. Only the share icon opens the menu.
            holder.actionButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadAttachment(attachmentInfoTmp);
                }
            });

            holder.menuIcon.setOnClickListener(
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            loadAttachment(attachmentInfoTmp);
                        }
                    }
            );

            holder.saveIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadAttachment(attachmentInfoTmp);
                }
            });

            holder.shareIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAttachmentMenu(attachmentInfoTmp);
                }
            });

            return convertView;
        }

        /**
         * After the usual change notice, it hides the whole attachments container when the list is
         * empty and shows it otherwise. attachTo must have set attachmentsContainer.
         */
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();

            if(getCount() <= 0) {
                attachmentsContainer.setVisibility(GONE);
            } else {
                attachmentsContainer.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Caches a row's child views so getView looks them up once per inflated row.
     */
    class AttachmentViewHolder {
        View itemTop;
        View itemBottom;
        ImageView iconView;
        TextView nameView;
        TextView sizeView;
        TextView statusView;

        View progressContainer;
        MyProgressBarView progressView;
        ImageView menuIcon;
        Button actionButton;
        ProgressBar progressBar;

        ImageView saveIcon;
        ImageView shareIcon;
        AttachmentProgressBar attachmentProgress;
    }

    /**
     * Link entries open in a viewer. Otherwise, an entry tracked by ProgressUpdater opens the save
     * screen with an operation mapped from its state. An untracked downloaded entry is opened. The
     * rest ask for storage permission and start the save screen with operation 3 to fetch.
     */
    class AttachmentItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parentView, View view, int position, long id) {
            final AttachmentInfo attachment = (AttachmentInfo) adapter.getItem(position);

            if(attachment != null) {
                if(attachment.isLink) {
                    try {
                        Uri uri = Uri.parse(attachment.linkUrl);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        context.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        CommonUtils.showLongToast(context, "打开附件失败！");
                    }
                    return;
                }
            }

            AttachmentInfo attach = null;
            if(attachment != null)
                attach = ProgressUpdater.getInstance().getTask(attachment.attachmentKey);

            int opType = -1;

            if(attach != null) {
                // Mapping from state to operation: 1→1, 4→2, 2→3, 3→4. Any other state leaves
                // opType at -1, so no screen starts.
                if(attach.state == 1) {
                    opType = 1;
                } else if(attach.state == 4) {
                    opType = 2;
                } else if(attach.state == 2) {
                    opType = 3;
                } else if(attach.state == 3) {
                    opType = 4;
                }

                if(opType >= 0)
                    AttachmentSaveActivity.startAttachmentActivity(activity, account.getUuid(), attach, false, opType);

            } else {
                if(attachment != null && attachment.isDownloaded()) {
                    // Counts the preview in the cloud manager's usage record before opening.
                    Mail189App.cloudManager.record(account, "attachment_preview");
                    openAttachmentOrInstall(attachment);
                } else {

                    ((K9Activity) activity).requestPermissionsWithCallback(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0, new PermissionResultHandler() {
                        @Override
                        public void onPass() {
                            AttachmentSaveActivity.startAttachmentActivity(activity, account.getUuid(), attachment, false, 3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onProgress(int progress) {
        Rect scrollBounds = new Rect();
        if(scrollView != null)
            scrollView.offsetDescendantRectToMyCoords(header, scrollBounds);
    }

    /**
     * Handles a bottom-menu choice by comparing the chosen label with the resource strings. It
     * therefore depends on showAttachmentMenu and showQrCodeMenu adding exactly those strings.
     */
    class MenuItemClickListener implements CN21BottomListDialog.ItemClickListener {

        final AttachmentInfo attachment;
        List<String> actionLabels;

        /**
         * A null or empty label list throws IllegalArgumentException, since no choice could be
         * resolved.
         */
        public MenuItemClickListener(List<String> actions, AttachmentInfo attachement) {
            if(actions == null || actions.isEmpty())
                throw new IllegalArgumentException();

            this.actionLabels = actions;
            this.attachment = attachement;
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void onItemClick2(int position) {
            String item = actionLabels.get(position);
            if (item.equals(context.getResources().getString(StringRes.attachment_save_to_local))) {
                AppStatistic.trackEvent(context, "SaveToLocal");
                // The entry is kept before the chooser opens; requestSaveDir itself only opens the
                // chooser.
                pendingSaveAttachment = attachment;
                requestSaveDir();
            } else if (item.equals(context.getResources().getString(StringRes.attachment_save_to_cloud))) {
                AppStatistic.trackEvent(context, "BackupCloudDisk");
                // The returned value is kept so openPendingCloudBackup can launch again with it.
                pendingCloudAttachment = ECloudActivity.launch(activity, account, attachment);
            } else if (item.equals(context.getResources().getString(StringRes.attachment_forward))) {
                // Until showCustomConfirm's confirm sets the flag, sharing goes through that
                // dialog first.
                boolean ensure = CommonUtils.getPrefBoolean(context, "packageinflo_permission_confirm");
                if (!ensure) {
                    showCustomConfirm(attachment);
                } else {
                    shareAttachment(attachment);
                }
            } else if (item.equals(context.getResources().getString(StringRes.dialog_attachment_secondary_screen))) {

                // Repeats the menu's check, then fetches the message on this thread to get its
                // date and subject for the preview screen. Any failure is only logged, and the
                // preview does not open.
                if(AccountUtils.is189Account(account) && CommonUtils.isSupportedAttachment(attachment.name)) {

                    try {
                        MailMessageFetcher fetcher = MailMessageFetcher.create();
                        Message remoteMessage = fetcher.fetchMessage(account, attachment.folderName, attachment.uid);

                        int position1 = attachment.index;

                        long time = remoteMessage.getInternalDate().getTime();

                        String subject = remoteMessage.getSubject();

                        AppStatistic.trackEvent(context, "AttaPreview");
                        AttachmentPreviewActivity.start(context, account.getUuid(), position1, messageId, time, subject);

                    } catch(CancellationException e) {
                        e.printStackTrace();
                    } catch(IOException e) {
                        e.printStackTrace();
                    }catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            } else if (item.equals(context.getResources().getString(StringRes.dialog_qrcode_identify))) {

                if (attachment.uid != null) {
                    AppStatistic.trackEvent(context, "LongPressIdentify");
                } else {
                    AppStatistic.trackEvent(context, "AttachmentIdentify");
                }
                // qrResult is set by showAttachmentMenu or showQrCodeMenu before this label is
                // offered. A null decoded text gives the identify-failed toast.
                String urlStr = attachment.qrResult.text;
                if (urlStr != null) {
                    // Text containing either checked word shows the not-supported dialog, and the
                    // text is then also opened in the in-app web page.
                    if(urlStr.contains("wechat") || urlStr.contains("weixin")) {
                        showWechatUnsupported(attachment);
                    }
                    WebPageActivity.start(context, urlStr, true);
                } else {
                    CommonUtils.showShortToast(context, context.getResources().getString(StringRes.dialog_qrcode_identify_failed));
                }
            } else if (item.equals(context.getResources().getString(StringRes.dialog_qrcode_copy_cotent))) {
                AppStatistic.trackEvent(activity, "LongPressReplication");
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                // The decoded text goes to the clipboard as plain text with the label "text".
                ClipData clip = ClipData.newPlainText("text", attachment.qrResult.text);
                clipboard.setPrimaryClip(clip);
                CommonUtils.showShortToast(context, context.getResources().getString(StringRes.dialog_qrcode_copy_cotent_success));
            } else if (item.equals(context.getResources().getString(StringRes.save_two_dimension_code_to_gallery))) {
                AppStatistic.trackEvent(activity, "LongPressDownload");
                saveQrCodeToGallery(attachment);
            }
        }
    }


    /**
     * Builds the bottom list dialog from the parallel label and icon lists, so index i of each
     * list describes the same choice. Cancelling does nothing.
     */
    private void showBottomMenu(AttachmentInfo attachment, ArrayList<String> actionLabels, List<Integer> actionIcons) {
        new CN21BottomListDialog.Builder(context)
                .setItems(actionLabels)
                .setIcons(actionIcons)
                .setItemClickListener(new MenuItemClickListener(actionLabels, attachment))
                .setDismissListener(new CN21BottomListDialog.DismissListener() {
                    @Override
                    public void onCancel() {

                    }
                })
                .create();
    }


    /**
     * Any error is logged and swallowed. messageId may already be updated when the header fails.
     */
    public void setHeaders(Message message, Account account) {
        try {
            messageId = message.getMessageId();

            header.setMessage(message, account);

            header.refresh();
        } catch (Exception e) {
            Log.e("k9", "setHeaders - error", e);
        }
    }

    public void setHeaderExpanded(boolean expanded) {
        header.setExpanded(expanded);
    }

    public void setHeaderClickListener(OnClickListener listener) {
        header.setClickListener(listener);
    }

    /**
     * Loads the mailContent.html asset and joins its lines with "\n". It replaces $content$ with
     * the body and $scheduleParams$ with an encoded parameter string. The parameters carry the
     * first sender's address and the account email only for inbox messages in an account
     * AccountUtils.is189Account accepts, when the sender ends with the checked domain suffix;
     * otherwise both are blank, giving "inviter=&email=". An empty template returns the body
     * unchanged.
     */
    public String wrapWithTemplate(String msgContent, Message message) throws IOException {
        InputStream is = context.getAssets().open("mailContent.html");
        String str;
        List<String> strings = IOUtils.readLines(is);
        StringBuffer buffer = new StringBuffer();
        for (String s : strings) {
            buffer.append(s).append("\n");
        }
        str = buffer.toString();

        String userName = account.getEmail();

        String email = "";
        Address[] from = message.getFrom();
        if (from != null && from.length > 0) {
            email = from[0].getAddress();
            if (email == null) {
                email = "";
            }
        }
        String folderName = message.getFolder().getName();
        if (!account.getInboxFolderName().equals(folderName) || !AccountUtils.is189Account(account) || !email.endsWith("@189.cn")) {
            userName = "";
            email = "";
        }

        String scheduleParams = "inviter=" + email + "&email=" + userName;
        // getBytes uses the platform default charset.
        byte[] bytes = scheduleParams.getBytes();
        String key = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDTkglYyfZV8mBMEcEI2we0noflkeRzDqlNPbNmn1SOkVtvGTUsfmVrENI+bajJWp/XiwffJ0Np3PcYpIUqLgS13MHJ0AMLPMifB64g5HpEHZtBilps74ua4AO56h3UCx8774PLjRgQ5CYIxWPufKw7l0CIfVYFUeP+WvcPiyNzwwIDAQAB";
        final String ecCipherName = "RSA/ECB/PKCS1Padding";
        // The parameters are RSA-encrypted with the embedded public key and Base64-encoded. If
        // encryption returns null, the readable string goes into the page instead.
        byte[] result = RsaCipher.encrypt(bytes, key, ecCipherName);
        String data = null;
        if (result != null) {
            data = Base64Util.encode(result);
        } else {
            data = scheduleParams;
        }

        String html = null;
        if (EmailHelper.hasText(str)) {
            html = str.replace("$content$", msgContent).replace("$scheduleParams$", data);
        }
        return html == null ? msgContent : html;
    }

    /**
     * Renders the body. Decrypted PGP text is shown as text/plain when present; otherwise the
     * local message's display HTML is used. contentType holds the body text here and type holds
     * the MIME type. An empty body loads empty.html at a fixed height and returns false. Otherwise
     * marked attachment blocks are cut out, the rest is wrapped in the template and loaded at
     * wrap-content height, and the method returns true.
     */
    public boolean displayMessageBody(Account account, String folderName, String uid, Message message, PgpData pgpData) throws MessagingException {

        this.account = account;
        webView.setVisibility(VISIBLE);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) webView.getLayoutParams();

        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        String text = pgpData.getDecryptedData();

        String showEmptyText = MessageTextHelper.prefix();
        showEmptyText += MessageTextHelper.suffix();

        String type = null;
        String contentType = null;
        if (text != null) {
            type = "text/plain";
            contentType = text;
        } else {
            type = "text/html";
            contentType = ((LocalStore.LocalMessage) message).getTextForDisplay();
        }
        boolean displayBlank = false;
        // A body equal to the helper's prefix followed by its suffix counts as empty, the same as
        // null.
        if (contentType == null || contentType.equals(showEmptyText)) {
            loadPage("file:///android_asset/empty.html");
            params.height = getContext().getResources().getDimensionPixelSize(DimenRes.message_preivew_empty_content_height);
        } else {

            StringBuilder tailHtmlBuilder = new StringBuilder();

            // A marked block needs both the start marker and "attachDownload" in the body.
            // Example: "A<!-- ATTACHDOWNLOAD -->L<!-- ATTACHDOWNLOADEND -->B", where L holds
            // attachDownload links, leaves "AB" to render and turns L into link entries.
            if(contentType != null && contentType.contains("<!-- ATTACHDOWNLOAD -->") && contentType.contains("attachDownload")) {
                int st = contentType.indexOf("<!-- ATTACHDOWNLOAD -->");
                int ed = contentType.indexOf("<!-- ATTACHDOWNLOADEND -->");

                String attachTxt = contentType.substring(st + "<!-- ATTACHDOWNLOAD -->".length(), ed);
                // A new list is made for each body that has a marked block, replacing any list
                // from before.
                extraAttachments = new ArrayList<>();
                ArrayList<AttachmentInfo> attachments2 = parseAttachmentsFromHtml(attachTxt);
                if(attachments2 != null && !attachments2.isEmpty()) {
                    extraAttachments.addAll(attachments2);
                }

                String head = contentType.substring(0, st);
                tailHtmlBuilder.append(head == null ? "" : head);

                contentType = extractAttachmentsRecursive(tailHtmlBuilder, contentType.substring(ed + "<!-- ATTACHDOWNLOADEND -->".length()));
            }

            String html = tailHtmlBuilder.toString() + contentType;

            // If the template fails, the error is ignored and the unwrapped HTML is loaded.
            try {
                html = wrapWithTemplate(html, message);
            } catch (Exception e) {
            }
            loadBody(account.getCryptoProvider(), pgpData, message, html, type);
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            displayBlank = true;
        }

        webView.setLayoutParams(params);

        return displayBlank;
    }

    /**
     * Each pass appends the text before the next marked block to head, parses the block into
     * extraAttachments, and recurses on the text after the end marker. When no block remains, the
     * remainder is returned for the caller to append after head. displayMessageBody creates
     * extraAttachments before the first call.
     */
    private String extractAttachmentsRecursive(StringBuilder head, String body) {
        if(body != null && body.contains("<!-- ATTACHDOWNLOAD -->") && body.contains("attachDownload")) {
            int st = body.indexOf("<!-- ATTACHDOWNLOAD -->");
            int ed = body.indexOf("<!-- ATTACHDOWNLOADEND -->");

            String head2 = body.substring(0, st);
            head.append(head2 == null ? "" : head2);

            String attachTxt = body.substring(st + "<!-- ATTACHDOWNLOAD -->".length(), ed);
            ArrayList<AttachmentInfo> addedAttachments = parseAttachmentsFromHtml(attachTxt);
            if(addedAttachments != null && !addedAttachments.isEmpty()) {
                extraAttachments.addAll(addedAttachments);
            }

            return extractAttachmentsRecursive(head, body.substring(ed + "<!-- ATTACHDOWNLOADEND -->".length()));
        } else {
            return body;
        }
    }

    /**
     * Returns null rather than an empty list when no links are found; both callers check for null
     * and for empty.
     */
    private ArrayList<AttachmentInfo> parseAttachmentsFromHtml(String attachmentList) {

        ArrayList<AttachmentInfo> attachments = null;
        ArrayList<MessageWebView.AttachmentLink> attachmentsByLink = MessageWebView.parseAttachmentLinks(attachmentList);
        if (attachmentsByLink != null && !attachmentsByLink.isEmpty()) {
            attachments = new ArrayList<AttachmentInfo>();
            for (MessageWebView.AttachmentLink attachmentLink : attachmentsByLink) {
                AttachmentInfo att = new AttachmentInfo();
                att.size = attachmentLink.getSize();
                att.linkUrl = attachmentLink.getUrl();
                att.name = attachmentLink.getName();
                att.isLink = true;
                attachments.add(att);
            }
        }

        return attachments;

    }


    public void loadBody(CryptoProvider provider, PgpData pgpData, Message message, String contentType, String type) {

        webView.loadDataWithBaseURL("http://", contentType, type, "utf-8", null);

        webView.scrollTo(0, 0);

    }

    /**
     * Binds one row to its entry's state. rejectCloudSave runs first and may reset a finished
     * cloud save to state 0, so that row is drawn idle in the same pass. State 0 shows the size
     * and share icon. Any other state shows the custom progress bar at the entry's progress, with
     * the save icon.
     */
    public void updateAttachmentView(AttachmentViewHolder holder, AttachmentInfo attachmentViewInfo) {

        rejectCloudSave(attachmentViewInfo);

        if (attachmentViewInfo.state == 0) {
            holder.progressContainer.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.GONE);
            holder.attachmentProgress.setVisibility(View.GONE);
            holder.sizeView.setVisibility(View.VISIBLE);
            holder.menuIcon.setVisibility(View.GONE);
            holder.saveIcon.setVisibility(View.GONE);
            holder.shareIcon.setVisibility(View.VISIBLE);
        } else {
            int progress = attachmentViewInfo.progress;

            holder.progressContainer.setVisibility(View.GONE);
            holder.progressView.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.GONE);
            holder.progressBar.setProgress(progress);

            holder.attachmentProgress.setVisibility(View.VISIBLE);
            holder.attachmentProgress.setProgress(progress);

            holder.actionButton.setVisibility(View.GONE);
            holder.shareIcon.setVisibility(View.GONE);
            holder.sizeView.setVisibility(View.VISIBLE);
            holder.menuIcon.setVisibility(View.GONE);
            holder.menuIcon.setImageResource(DrawableRes.cn21_common_select_pause_nor);
            holder.saveIcon.setVisibility(View.VISIBLE);
            holder.statusView.setVisibility(View.GONE);
        }
    }


    /**
     * Walks the MIME tree depth first. Each LocalAttachmentBodyPart leaf adds one entry to
     * attachments, numbered from attachmentIndex. When ProgressUpdater already tracks the key,
     * that tracked entry is added so its progress is kept. Otherwise the fields are read from the
     * part's headers. Example: uid "42" and part key "1.2" give the key "42_1.2".
     */
    public void collectAttachments(Part part, int index, Message remoteMessage, final Account account,
                                   final MessageController cryptoInfo,
                                   final MessagingListener localAttachmentListener) throws MessagingException {

        if (part.getBody() instanceof Multipart) {
            Multipart mp = (Multipart) part.getBody();
            for (int i = 0; i < mp.getCount(); i++) {
                collectAttachments(mp.getBodyPart(i), index + 1, remoteMessage, account, cryptoInfo, localAttachmentListener);
            }
        } else if (part instanceof LocalStore.LocalAttachmentBodyPart) {
            MimeUtility.unfoldAndDecode(part.getDisposition());
            AttachmentInfo attachment = new AttachmentInfo();

            attachment.index = attachmentIndex++;

            String uid = remoteMessage.getUid();
            String partKey = cryptoInfo.getPartKey(part);

            attachment.attachmentKey = joinWithUnderscore(uid, partKey);

            AttachmentInfo attachmentInfo = ProgressUpdater.getInstance().getTask(attachment.attachmentKey);

            if (attachmentInfo != null) {
                attachment = attachmentInfo;
            } else {

                // A non-null body means the content is already stored locally.
                if (part.getBody() != null) {
                    attachment.downloaded = true;
                } else {
                    attachment.downloaded = false;
                }

                attachment.folderName = remoteMessage.getFolder().getName();
                attachment.uid = uid;
                attachment.partKey = partKey;

                attachment.attachmentId = ((LocalStore.LocalAttachmentBodyPart) part).getAttachmentId();
                attachment.loaded = true;

                String contentType = MimeUtility.unfold(part.getContentType());
                String name = MimeUtility.decode(MimeUtility.getHeaderParameter(contentType, "name"));
                String contentDisposition = MimeUtility.unfold(part.getDisposition());

                // Falls back to the Content-Disposition filename when Content-Type has no name
                // parameter.
                if (name == null) {
                    name = contentDisposition;
                    name = MimeUtility.decode(MimeUtility.getHeaderParameter(name, "filename"));
                }
                // The size comes from the disposition's size parameter, parsed as an int and then
                // widened to long.
                String tmpFileSize = MimeUtility.getHeaderParameter(contentDisposition, "size");

                long sizeL = Integer.parseInt(tmpFileSize);
                String rawType = part.getMimeType();
                String type = MimeUtility.getMimeTypeForViewing(rawType, name);

                attachment.size = sizeL;
                attachment.name = name;
                // A type guessed from the name's extension replaces the viewing type whenever the
                // guess is non-empty.
                String typeTmp = MimeUtility.getMimeTypeByExtension(name);
                if (!TextUtils.isEmpty(typeTmp)) {
                    type = typeTmp;
                }
                attachment.mimeType = type;

                attachment.localPath = null;
                attachment.isLink = false;
            }
            attachments.add(attachment);
        }

    }


    /**
     * Appends the link entries to attachments and makes that same list the adapter's items. It
     * then reports the count to the header and redraws. For an account AccountUtils.is189Account
     * accepts, with a stored folder id and at least one item, it shows the cloud bar with the
     * count and remaining space; otherwise the bar is hidden. A second call without
     * clearAttachments appends the link entries again.
     */
    public void refreshAttachmentList(Account account) {
        if (attachments != null && extraAttachments != null) {
            attachments.addAll(extraAttachments);
        }
        adapter.items = attachments;
        if (adapter.items != null)
            header.onProgress(adapter.items.size());
        adapter.notifyDataSetChanged();
        if(this.account != null && AccountUtils.is189Account(this.account)) {
            long available = -1;
            available = ((MailAccount)this.account).getEcloudSpaceInfo(Preferences.getInstance(activity)).available;

            // -1 means no space figure is stored, and the space text is then empty.
            String space = available != -1 ? "剩余:" + CommonUtils.formatFileSize(available) : "";
            AccountEcloudFolderIData data = ((MailAccount)this.account).getEcloudFolderData(Preferences.getInstance(activity));
            if(data != null) {
                cloudFolderId = data.folderId;
                cloudFolderName = data.folderName;
            }

            if(adapter.items != null && adapter.items.size() > 0 && !TextUtils.isEmpty(cloudFolderId)) {
                cloudSaveBar.setVisibility(View.VISIBLE);

                String title = context.getResources().getString(StringRes.attachment_saved_to_cloud_folder, attachments.size());

                cloudTitleText.setText(title);

                cloudSpaceText.setText(space);
            } else {
                cloudSaveBar.setVisibility(View.GONE);
            }
        } else {
            cloudSaveBar.setVisibility(View.GONE);
        }
    }

    /**
     * Example: "42" and "1.2" give "42_1.2"; a null argument becomes the text "null".
     */
    public String joinWithUnderscore(String first, String second) {
        return first + "_" + second;
    }

    /**
     * context must be a K9Activity. OpenAttachmentPermissionHandler receives this view, the entry
     * and the cloud flag, and acts once permission is granted.
     */
    public void requestStorageAndOpen(final AttachmentInfo attachment, final boolean saveToCloud){
        ((K9Activity) context).requestPermissionsWithCallback(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0, new OpenAttachmentPermissionHandler(this,attachment,saveToCloud));
    }

    /**
     * Under the view's monitor, it creates the fetch info if missing. When the fetch is stopped
     * and the controller accepts a new one, it records the event and registers the entry in
     * ProgressUpdater under its key so rows draw its progress. A fetch that is still running is
     * left alone, so repeated calls do not start duplicates.
     */
    public void downloadAttachment(final AttachmentInfo attachment, Message remoteMessage, Part part) {
        synchronized (this) {
            if (attachment.fetchInfo == null) {
                attachment.fetchInfo = new AttachmentFetchInfo();
            }
            if (attachment.fetchInfo.isStopped() && cryptoInfo.fetchPart(account, remoteMessage, part)) {
                Mail189App.cloudManager.record(account, "loadattachment");
                ProgressUpdater.getInstance().addTask(attachment.attachmentKey, attachment);
            }
        }
        notifyAdapterChanged();
    }

    /**
     * Synchronous save: fetches the message, finds the part and copies it into localPath or the
     * default directory. It follows the same steps as saveAttachmentToFile but shows no saved-path
     * toast. If the message cannot be fetched, it returns at once.
     */
    public void saveAttachmentToSdcard(final AttachmentInfo attachment) {

        Message remoteMessage = null;
        try {
            remoteMessage = MailMessageFetcher.create().fetchMessage(account, attachment.folderName, attachment.uid);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (remoteMessage == null)
            return;

        Part part = AttachmentFinder.findAttachmentPart(remoteMessage, attachment.attachmentId);

        // Marks the entry as loaded before any file work, so the mark stays even when a later step
        // fails.
        attachment.loaded = true;
        String path = attachment.localPath;
        File file = null;
        if (path != null) {
            file = new File(path);
            attachment.localPath = null;
        } else {
            file = new File(K9.getAttachmentDefaultPath());
        }
        if (!file.exists())
            file.mkdirs();

        String name = attachment.name;
        if (name != null) {
            name = name.replaceAll("/", "_");
        }

        final String fileName = name;

        OutputStream out = null;
        InputStream in = null;
        File outputFile;
        try {
            outputFile = FileHelper.createFile(file, fileName);
        } catch(Exception e) {
            post(new Runnable() {
                @Override
                public void run() {
                    CommonUtils.showShortToast(context, context.getResources().getString(StringRes.attachments_save_to_directory_error));
                }
            });
            return;
        }

        try {
            Uri uri = AttachmentProvider.getAttachmentUri(account,((LocalStore.LocalAttachmentBodyPart) part).getAttachmentId());
            in = context.getContentResolver().openInputStream(uri);
        } catch (Exception e) {
            try {
                in = part.getBody().getInputStream();
            } catch (Exception e1) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        CommonUtils.showLongToast(context, context.getResources().getString(StringRes.permission_external_storage_hint_2));
                    }
                });
                return;
            }
        }

        try {
            out = new FileOutputStream(outputFile);
        } catch (FileNotFoundException e) {
            showSaveError();
            return;
        }

        try {
            IOUtils.copy(in, out);
            out.flush();
            out.close();
            in.close();
        } catch (Exception e1) {
            long sdAvaliable = Mail189App.getAvailableSpace(file.getPath());
            if (sdAvaliable <= 0) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        CommonUtils.showShortToast(getContext().getApplicationContext(), context.getResources().getString(StringRes.no_sd_msg));
                    }
                });
            }
        }
    }

    /**
     * When the path contains "mnt/sdcard", everything up to and including the first "mnt" is cut
     * off. Example: "/mnt/sdcard/Mail/a.pdf" becomes "/sdcard/Mail/a.pdf". The toast is posted
     * because the callers run on the executor.
     */
    public void showSavedPath(String path) {
        if (path.contains("mnt/sdcard"))
            path = path.substring(path.indexOf("mnt") + 3);
        final String shortPath = path;
        post(new Runnable() {
            @Override
            public void run() {
                CommonUtils.showLongToast(context, String.format(context.getString(StringRes.saved_attachment_message), shortPath));
            }
        });
    }

    /**
     * Posts the generic save-failure toast to the UI thread.
     */
    public void showSaveError() {
        post(new Runnable() {
            @Override
            public void run() {
                CommonUtils.showLongToast(context, context.getString(StringRes.unable_to_save_attachment_message));
            }
        });
    }

    /**
     * Uses the provider's raw file when it can be ensured, and the body's content URI otherwise.
     * It copies the content into the cache directory under the attachment's name, then starts a
     * viewer with read permission granted and NEW_TASK set. When no app can open the MIME type, a
     * no-viewer toast naming that type is posted.
     */
    public void openAttachmentFile(Part part, final AttachmentInfo attachment) {
        Uri safeUri = AttachmentProvider.getRawAttachmentUri(account,((LocalStore.LocalAttachmentBodyPart) part).getAttachmentId());
        try {
            AttachmentProvider provider = new AttachmentProvider();
            provider.ensureFile(safeUri, null);
        } catch(Exception e) {

            try {
                safeUri = ((LocalStore.LocalAttachmentBody) part.getBody()).getContentUri();
            } catch (Exception e1) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        CommonUtils.showLongToast(context, getResources().getString(StringRes.permission_external_storage_hint_2));
                    }
                });
                return;
            }

        }
        String tempSdPath = K9.getAttachmentDefaultPath();

        String name = attachment.name;
        if (name != null) {
            name = name.replaceAll("/", "_");
        }
        final String fileName = name == null ? "" : name;

        File tempFile = new File(CommonUtils.getCacheDirPath(tempSdPath), fileName);
        // Any earlier copy with the same name is deleted before writing.
        if (tempFile.exists())
            tempFile.delete();

        OutputStream out = null;
        InputStream in = null;
        try {
            out = new FileOutputStream(tempFile);
            in = context.getContentResolver().openInputStream(safeUri);
            IOUtils.copy(in, out);
            IOUtils.closeQuietly(out);
            IOUtils.closeQuietly(in);

            // the local copy is only opened when copying succeeded; otherwise the source uri is used
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                safeUri = FileProvider.getUriForFile(activity, "com.cyrovio.mail189.fileprovider", tempFile);
            } else {
                safeUri = Uri.fromFile(tempFile);
            }
        } catch (Exception e) {
            IOUtils.closeQuietly(out);
            IOUtils.closeQuietly(in);
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(safeUri, attachment.mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Log.e("k9", "Could not display attachment of type " + attachment.mimeType, e);
            post(new Runnable() {
                @Override
                public void run() {
                    CommonUtils.showLongToast(context, context.getString(StringRes.message_view_no_viewer, attachment.mimeType));
                }
            });
        }

    }

    // The same steps under the names the reading screens call them by.

    public void init(Activity activity, MessageController controller, MessageWebView.WebViewCallback callback) {
        attachTo(activity, controller, callback);
    }

    public void bindHeader(Message message, Account account) {
        setHeaders(message, account);
    }

    public void setFlagged(boolean flagged) {
        // Passes the value to setHeaderExpanded; the header's expanded state is what changes.
        setHeaderExpanded(flagged);
    }

    /** Empties the attachment list before another message is shown. */
    public void prepareForDisplay() {
        clearAttachments();
    }

    public void resetContent() {
        clearAttachments();
    }

    public boolean showMessageBody(Account account, String folderName, String uid, Message message, PgpData pgpData) throws MessagingException {
        return displayMessageBody(account, folderName, uid, message, pgpData);
    }

    public boolean loadMessageBody(Account account, String folderName, String uid, Message message, PgpData pgpData) throws MessagingException {
        return displayMessageBody(account, folderName, uid, message, pgpData);
    }

    public void showDecryptedContent(CryptoProvider provider, PgpData pgpData, Message message, String content, String type) {
        loadBody(provider, pgpData, message, content, type);
    }

    public void renderAttachments(Part part, int index, Message message, Account account, MessageController controller,
                                  MessagingListener listener) throws MessagingException {
        collectAttachments(part, index, message, account, controller, listener);
    }

    public void displayMessage(Part part, int index, Message message, Account account, MessageController controller,
                               MessagingListener listener) throws MessagingException {
        collectAttachments(part, index, message, account, controller, listener);
    }

    public void updateAccount(Account account) {
        refreshAttachmentList(account);
    }

    public void refreshAttachments(Account account) {
        refreshAttachmentList(account);
    }

    /** Before a forward: works out whether every attachment has a local copy (see loading). */
    public void onForward() {
        checkAttachmentsDone();
    }

    /** What a spam report names: the shown message's Message-ID. */
    public String getReportData() {
        return messageId;
    }

    public void saveAttachment(AttachmentInfo attachment, boolean save) {
        requestStorageAndOpen(attachment, save);
    }

    public void openAttachment(String attachmentKey) {
        openAttachmentByUid(attachmentKey);
    }

    /**
     * A fetched attachment: saved into the chosen directory when one was set (localPath), opened
     * from the decompress screen for ".dat" packages, otherwise opened in a viewer.
     */
    public void handleAttachment(final Part part, final AttachmentInfo attachment) {
        // Runs on the single-thread executor, so file work stays off the UI thread and jobs for
        // several attachments run in order.
        getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (attachment.localPath != null) {
                    saveAttachmentToFile(part, attachment);
                } else if (isDatFile(attachment.name)) {
                    decompressAttachment(part, attachment);
                } else {
                    openAttachmentFile(part, attachment);
                }
            }
        });
    }

    /** A fetched inline part is shown by drawing the body again. */
    public void handleInlineAttachment(Part part, AttachmentInfo attachment) {
        post(new Runnable() {
            @Override
            public void run() {
                // The reload is posted because WebView calls must be made on the UI thread.
                webView.reload();
            }
        });
    }
}
