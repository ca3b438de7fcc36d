/*
 * Runs one mail attachment through save, share, preview or default view, chosen by the "open_type"
 * intent extra. A caller uses startAttachmentActivity to put the attachment in
 * MessageView.attachmentCache and pass only its key. readIntentExtras looks the attachment up,
 * onResume picks a flow, and loadAttachment either acts on an already downloaded part or starts a
 * download through MessageController. AttachmentLoadListener callbacks and ProgressUpdater events
 * feed results back, and each refresh goes through UiHandler to updateAttachmentView. The cache
 * entry is shared state that finish and the cancel path remove again, and the listener is
 * registered only between onResume and onPause.
 */
package com.cyrovio.mailapp.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cn21.android.k9ext.MailMessageFetcher;
import com.cn21.android.k9ext.cache.AttachmentInfo;
import com.cn21.android.utils.AttachmentFinder;
import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.qos.QosSpeedupManager;
import com.cyrovio.mailapp.view.NavigationActionBar;
import com.cyrovio.mailapp.view.SingleMessageView;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.fsck.k9.Preferences;
import com.fsck.k9.controller.MessageController;
import com.fsck.k9.controller.MessagingListener;
import com.fsck.k9.helper.EmailHelper;
import com.fsck.k9.helper.PinyinSegmenter;
import com.fsck.k9.helper.TimeFormatter;
import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.mail.Part;
import com.fsck.k9.mail.store.LocalStore;
import com.fsck.k9.provider.AttachmentProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;

import org.apache.commons.io.IOUtils;

public class AttachmentSaveActivity extends K9Activity implements OnClickListener{
    private NavigationActionBar actionBar = null;                         // 标题栏
    private SeekBar progressBar;                                    // 进度条
    private TextView statusView;                                    // 状态信息显示
    private View cancelButton;                                      // 停止按钮
    private ImageView iconView;                                     // 文件icon
    private TextView fileNameView;                                  // 文件名称显示
    private View openContainer;                                     // 打开区域根位置
    private TextView openLabel;      								// 打开区域显示文件类型的标签
    private View saveButton;                                        // 保存至按钮
    private View viewButton;                                        // 查看按钮
    
    /**
     * Besides the four values passed in, canOpenMimeType sets 5 once a non-document preview
     * switches to the downloaded layout, after which onResume skips its flow selection.
     */
    private int openType;                        		            // 打开类型，分享(2)、预览(3)、保存到(1)、默认查看(4)
    private boolean isBrowserFile;                                   // 是否为浏览文件
    private Context context;                                        		// 上下文
    
    /**
     * Process-wide set of MIME types already found to have a viewing activity, so
     * canOpenMimeType(Context, String) queries the PackageManager only once for each type that has
     * a viewer.
     */
    private static Set handledTypes = new HashSet();
    private MessageController attachmentLoader;                      	// 邮件附件加载
    /**
     * Key for MessageView.attachmentCache; it is the attachmentKey the starting caller stored
     * there.
     */
    private String partKey;
    private AttachmentLoadListener loadListener = new AttachmentLoadListener();
    /**
     * Taken from the shared cache, so changes to its state, progress and flags are seen by
     * anything else holding the same object.
     */
    private SingleMessageView.AttachmentInfo currentAttachment = null;           // 当前附件
    
    /**
     * Built with the activity on its thread, so its messages are handled there; what 1 finishes
     * the activity, and any other what refreshes the views.
     */
    private UiHandler uiHandler = new UiHandler();                  // UI线程消息队列
    private boolean returnedFromPicker = false;            		    // 选择保存文件的路径标识

    private View progressContainer;                                 // 进度条区域父容器，以控制显示或隐藏
    private TextView titleView;
    private ImageView qosIcon;
    
    Account account = null;                                            	// 账户
    String accountUuid = null;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Remove the default title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutIds.attachment_save_activity);
        
        context = this;
        
        // readIntentExtras may call finish(), but that does not end onCreate, so initViews still
        // runs and repeats the null check itself.
        readIntentExtras();
        initViews();
	}

	/**
	 * 取消附件加载
	 */
	private void requestSave(SingleMessageView.AttachmentInfo attachment) {
        // Marks the request with stateCode 5. An attachment in state 3 with retryTime above zero
        // only has its state reset and no cancel is attempted; every other case goes through
        // fetchAttachment.
        attachment.stateCode = 5;
        if (attachment.state == 3) {
            if (attachment.retryTime > 0) {
            	attachment.state = 0;
            } else {
                fetchAttachment(attachment);
            }
        } else {
            fetchAttachment(attachment);
        }
    }
	
	/**
	 * Re-reads the message for the attachment. If a load is running (fetchInfo present and not
	 * stopped), it asks the loader to cancel it, and only when that cancel succeeds is fetchInfo
	 * marked status 3 and stopped. State and progress then drop to 0, the cache entry is removed
	 * and an empty message (what 0) refreshes the view. Any exception leaves message null, and the
	 * method then returns without resetting anything.
	 */
	private void fetchAttachment(final SingleMessageView.AttachmentInfo attachment) {
        com.fsck.k9.mail.Message message = null;
        try {
            message = MailMessageFetcher.create()
                    .fetchMessage(account, attachment.folderName, attachment.uid);
        } catch (CancellationException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (message == null) {
            return;
        }

        Part part = AttachmentFinder.findAttachmentPart(message, attachment.attachmentId);
        // The check and the stop run under the activity lock that onAttachmentLoaded also takes,
        // so starting and cancelling do not interleave on fetchInfo.
        synchronized (this) {
            if (attachment.fetchInfo != null && !attachment.fetchInfo.isStopped()
                    && attachmentLoader.cancelAttachmentLoad(account, message, part)) {
                attachment.fetchInfo.status = 3;
                attachment.fetchInfo.stop();
            }
        }
        attachment.state = 0;
        attachment.progress = 0;
        synchronized (MessageView.attachmentCache) {
        	MessageView.attachmentCache.remove(attachment.attachmentKey);
        }
        uiHandler.sendMessage(new Message());
    }
	
	/**
	 * 请求存储权限后选择保存目录
	 */
	private void chooseSaveDirectory() {
        // Request code 0 matches case 0 in onActivityResult, which stores the picked directory; a
        // denied permission ends the activity.
        requestPermissionsWithCallback(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                0, new PermissionResultHandler() {

                    @Override
                    public void onPass() {
                        File rootFile = new File(K9.getAttachmentDirPath());
                        Intent getDirIntent = new Intent(AttachmentSaveActivity.this, Mail189SetsaveDirActivity.class);
                        // The directory picker starts at the default attachment directory.
                        getDirIntent.putExtra("ROOT_PATH", rootFile.getAbsolutePath());
                        startActivityForResult(getDirIntent, 0);
                    }

                    @Override
                    public void onFail() {
                        finish();
                    }
                });
    }

	/**
	 * 读取传递过来的数据
	 */
	private void readIntentExtras() {
	    accountUuid = getIntent().getStringExtra("account");
        account = Preferences.getPreferences(this).getAccount(accountUuid);

        // 分享(2)、(3)预览、保存到(1)、默认查看(4)
        openType = getIntent().getIntExtra("open_type", 1);
        partKey = getIntent().getStringExtra("part_key");
        synchronized (MessageView.attachmentCache) {
        	currentAttachment = MessageView.attachmentCache.get(partKey);
        }
        isBrowserFile = getIntent().getBooleanExtra("is_browser_file", false);
        // Without a known account or a cached attachment under the key there is nothing to show,
        // so the activity finishes; attachmentLoader then stays null.
        if (account == null || currentAttachment == null) {
            finish();
            return;
        }
        attachmentLoader = MessageController.getInstance(getApplication());
        // 添加账户信息到附件对象
        currentAttachment.account = account;      
	}
	
	/**
	 * 初始化View
	 */
	private void initViews() {
	    actionBar = (NavigationActionBar) findViewById(IdRes.navigation_bar);
	    // Needed because onCreate reaches this method even after readIntentExtras has finished the
	    // activity.
	    if (currentAttachment == null) {
            finish();
            return;
        }
        actionBar.setTitle(currentAttachment.name);
	    
		iconView = (ImageView) findViewById(IdRes.attachment_icon);
		CommonUtils.setFileIcon(iconView, currentAttachment.name);
		
		fileNameView = (TextView) findViewById(IdRes.attachment_name);
		fileNameView.setText(currentAttachment.name);
		// 返回
        actionBar.getEditTitleView().setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
		
		progressBar = (SeekBar) findViewById(IdRes.attachment_progress);
		progressBar.setEnabled(false);
		progressContainer = findViewById(IdRes.progress_layout);
		qosIcon = (ImageView) findViewById(IdRes.qos_icon);
		qosIcon.setVisibility(QosSpeedupManager.isSpeedupEnabled() ? View.VISIBLE : View.GONE);

		statusView = (TextView) findViewById(IdRes.attachment_status);
		cancelButton = findViewById(IdRes.cancel_button);
		cancelButton.setOnClickListener(this);
		
		titleView = (TextView) findViewById(IdRes.progress_title);
		
		openContainer = findViewById(IdRes.open_layout);
		
		// 标签
		openLabel = (TextView) findViewById(IdRes.open_label);
		// “保存至” 按钮
		saveButton = findViewById(IdRes.save_button);
		saveButton.setOnClickListener(this);

	  // “查看”按钮
		viewButton = findViewById(IdRes.view_button);
		viewButton.setOnClickListener(this);

        // All progress, save and open controls start hidden; onResume picks which ones to show
        // through updateViewsForState.
        progressContainer.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        statusView.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        saveButton.setVisibility(View.GONE);
        openContainer.setVisibility(View.GONE);
	}
	
	/**
	 * 检查无网络时的信息提示
	 */ 
    private boolean checkStorageAvailable() {
        // Checks only for an active network connection. It shows a toast and returns false when
        // there is none, which stops loadAttachment before a download starts.
        if (CommonUtils.getActiveConnectedNetwork(this.context) == null) {
            CommonUtils.showShortToast(this.context,
                    this.context.getString(StringRes.network_unavailable));
            return false;
        }
        return true;
    }
    
    @Override
    public void finish() {
        // Drops this attachment's entry from the shared cache on every exit that goes through
        // finish, including back, cancel and result returns, so the cache holds it only while this
        // screen is open.
        if (currentAttachment != null) {
            synchronized (MessageView.attachmentCache) {
                MessageView.attachmentCache.remove(currentAttachment.attachmentKey);
            }
        }
        super.finish();
    }

    /**
     * 无法创建保存文件时的提示
     */
    public void initTimeFormat(){
    	// Called from saveToFile, which runs on the worker thread started by loadAttachment, so
    	// the toast is handed to runIfActive.
    	runIfActive(new Runnable() {
    	@Override
    		public void run() {
    			CommonUtils.showLongToast(context, context.getString(StringRes.file_create_failed));
    		}
    	});
    }
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Set before the result is checked, because onResume runs right after this callback and
        // uses the flag to tell a return from the picker apart from a first start; a null
        // localPath then makes onResume finish.
        returnedFromPicker = true;
        if (resultCode != Activity.RESULT_OK) {
            currentAttachment.localPath = null;
            return;
        }
        switch (requestCode) {
            case 0:
                // resultCode is already known to be OK here, so only a missing data intent clears
                // the path; an OK result with a null URI leaves localPath as it was.
                if (resultCode == RESULT_OK && data != null) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        String uriPath = uri.getPath();
                        // The URI path string is taken as the target directory, and saveToFile
                        // uses it once.
                        currentAttachment.localPath = uriPath;
                        break;
                    }
                } else {
                    currentAttachment.localPath = null;
                    return;
                }
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through finish so the cache entry is removed.
        finish();
    }

    /**
     * 保存至按钮点击、取消按钮点击、查看按钮点击
     */
	@Override
	public void onClick(View view) {
		if (view == saveButton) {
            // Starts the load or save and switches to the loading layout at once.
            loadAttachment(currentAttachment, true);
            updateViewsForState(1);
        } else if (view == cancelButton) {
        	// Stops any running load and clears the attachment state before leaving.
        	requestSave(currentAttachment);
        	finish();
        } else if (view == viewButton) {
            // Passes save as false, so an already downloaded part is opened instead of saved.
            loadAttachment(currentAttachment, false);
        }
	}
	
	public void onEventMainThread(ProgressUpdater.ProgressEvent event) {
        // 界面退出后，不再触发刷新
        if (isFinishing()) {
            return;
        }
        uiHandler.sendMessage(new Message());
    }

	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
	
	@Override
    protected void onPause() {
        // Paired with addListener in onResume, so loader callbacks reach this activity only while
        // it is in the foreground.
        attachmentLoader.removeListener(loadListener);
        super.onPause();
    }

	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
	
	@Override
    public void onResume() {
        super.onResume();

		if (isFinishing()) {
            return;
        }
        if (currentAttachment == null) {
            finish();
            return;
        }
        // Cleared on each resume so that a failure from an earlier attempt does not count in
        // handleCloudUploadState for the new one.
        currentAttachment.loadFailed = false;
        attachmentLoader.addListener(loadListener);

        // Type 5 means a preview already switched to the downloaded layout, which must stay as it
        // is.
        if (openType == 5) {
            return;
        }
        if (returnedFromPicker) {  // 保存地址选择页面返回
            // A set path means the user picked a directory, so the save into it starts now.
            returnedFromPicker = false;
            if (currentAttachment.localPath == null) { // 取消选路径时
                finish();
                return;
            }
            updateViewsForState(1);
            loadAttachment(currentAttachment, true);

        } else if (isBrowserFile) { // 浏览文件
            // A directory is picked first; the save starts on the resume that follows the picker's
            // return.
            chooseSaveDirectory();
        } else if (openType == 4) {// 默认打开
            // Shows the loading layout without starting a load in this method.
            updateViewsForState(1);

        } else if ((openType == 3) 
        		&& (!isSizeAllowed(currentAttachment) || !isDocumentFile(currentAttachment.name))
                && ProgressUpdater.getInstance()
                        .getTask(currentAttachment.attachmentKey) == null) {
        	// preview
            updateViewsForState(2);
        } else {
            // Every remaining case loads at once with save set, including a preview of a document
            // allowed for the current network or one already tracked by ProgressUpdater. Example:
            // openType 3, "a.doc" of 2 MiB on mobile data is allowed and is a document, so the
            // preview branch is skipped and it ends up here.
            updateViewsForState(1);
            loadAttachment(currentAttachment, true);
        }
	}
	
	/**
	 * 检查保存至天翼云盘的状态
	 *
	 * @param attachment
	 */
    private boolean handleCloudUploadState(final SingleMessageView.AttachmentInfo attachment) {
        // State 3 is the cloud-save flow. It counts as failed on a save failure, or on a load
        // failure while not yet downloaded, and as successful once progress reaches 100. Both
        // cases show a toast, reset the attachment and return true so the caller finishes. A
        // state-3 attachment still in progress, or any other state, returns false.
        if (attachment.state == 3) {
            if (attachment.saveFailed  || 
            		(!attachment.downloaded && attachment.loadFailed)) { // 失败
                CommonUtils.showShortToast(context, "保存至天翼云盘失败！");
                resetAttachmentState(attachment);
                return true;
            } else if (attachment.progress >= 100){ // 成功
                CommonUtils.showShortToast(context, "已保存至天翼云盘！");
                resetAttachmentState(attachment);
                return true;
            }

        }
        return false;
    }
    
    private void resetAttachmentState(SingleMessageView.AttachmentInfo attachment) {
        attachment.state = 0;
        attachment.progress = 0;
        attachment.saveFailed = false;
        attachment.loadFailed = false;
    }
    
    private void returnShareResult(final SingleMessageView.AttachmentInfo attachment) {
        // Only for share: hands the attachment name back as the result and finishes. finish() does
        // not stop the caller, so loadAttachment still goes on to its worker thread and saves the
        // file.
        if (openType == 2) {
        	attachment.state = 0;
            Intent intent = new Intent();
            intent.putExtra("share_attachment", attachment.name);
            setResult(RESULT_OK, intent);
            finish();
            return;
        }
    }
    
    /**
     * 启动附件页面
     *
     * @param activity
     * @param accountUuid
     * @param attachment
     * @param isFile
     * @param openType
     */
    public static void startAttachmentActivity(Activity activity, String accountUuid,
            SingleMessageView.AttachmentInfo attachment, boolean isFile, int openType) {
        // A null attachment, an empty account id or no network (with a notice) means nothing is
        // started.
        if (attachment == null || TextUtils.isEmpty(accountUuid)) {
            return;
        }
        if (!CommonUtils.checkNetworkAndNotify(activity)) {
            return;
        }
        synchronized (MessageView.attachmentCache) {
        	// The attachment object itself travels through the shared cache; the intent carries
        	// only its key, which readIntentExtras uses to get it back.
        	MessageView.attachmentCache.put(attachment.attachmentKey, attachment);
        }
        Intent intent = new Intent(activity, AttachmentSaveActivity.class);
        intent.putExtra("account", accountUuid);
        intent.putExtra("is_browser_file", isFile);
        intent.putExtra("part_key", attachment.attachmentKey);
        intent.putExtra("open_type", openType);
        // Save (1) and share (2) preset state and progress and use request codes 21 and 20.
        // Preview (3) uses 22, and default view (4) starts without a result. Any other open type
        // builds the intent but starts nothing.
        if (openType == 1) {
        	attachment.state = 1;
            attachment.progress = 0;
            activity.startActivityForResult(intent, 21);
        } else if (openType == 2) {
        	attachment.state = 4;
            attachment.progress = 0;
            activity.startActivityForResult(intent, 20);
        } else if (openType == 3) {
            activity.startActivityForResult(intent, 22);
        } else if (openType == 4) {
            activity.startActivity(intent);
        }
    }
	
	 /**
     * 更新状态：保存至、预览、默认查看
     *
     * @param state
     */
    private void updateViewsForState(int state) {
        // Layout states: 1 is loading, 2 is not yet downloaded, 3 is downloaded; any other value
        // changes nothing.
        switch (state) {
        	// 加载中
            case 1:
                progressContainer.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                statusView.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
                // For default view the loading title reads as opening instead.
                if (openType == 4) {
                    titleView.setText(StringRes.opening_attachment);
                } else {
                    titleView.setText(StringRes.loading_attachment);
                }
                saveButton.setVisibility(View.GONE);
                openContainer.setVisibility(View.GONE);
                viewButton.setVisibility(View.GONE);
                break;
            // 未下载
            case 2:
            	progressContainer.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                statusView.setText(TimeFormatter.formatSize(context, currentAttachment.size));
                statusView.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.GONE);
                saveButton.setVisibility(View.VISIBLE);
                openContainer.setVisibility(View.VISIBLE);
                // 文档文件
                if (isDocumentFile(currentAttachment.name)) {
                    openLabel.setText(CommonUtils.isMobileNetworkConnected(context)
                            ? StringRes.preview_hint_mobile
                            : StringRes.preview_hint_other);
                }
                viewButton.setVisibility(View.GONE);
                break;
            // 下载完成
            case 3:
                progressContainer.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                statusView.setText(TimeFormatter.formatSize(context, currentAttachment.size));
                statusView.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.GONE);
                saveButton.setVisibility(View.GONE);
                openContainer.setVisibility(View.GONE);
                // Only the view button remains, so the user can open the downloaded file.
                viewButton.setVisibility(View.VISIBLE);
                break;
        }
    }
    
    /**
     * 预览时返回结果，非文档文件则切换为查看状态
     *
     * @param mimeType
     * @return boolean
     */
    private boolean canOpenMimeType(final String mimeType) {
        // Acts only for preview. A non-document switches to the downloaded layout and sets
        // openType 5 so that onResume leaves it there, returning true so loadAttachment stops. A
        // document returns the given string as "open_attachment" and finishes, but returns false,
        // so loadAttachment still goes on to the save step.
        if (openType == 3) {
            currentAttachment.state = 0;
            if (!isDocumentFile(currentAttachment.name)) {
                openType = 5;
                updateViewsForState(3);
                return true;
            }
            Intent intent = new Intent();
            intent.putExtra("open_attachment", mimeType);
            setResult(RESULT_OK, intent);
            finish();
        }
        return false;
    }
    
    private void finishWithSavedPath(final String savedPath) {
        // Only a save returns the path; the result is passed through runIfActive because
        // saveToFile reaches this from its worker thread.
        if (openType == 1) {
            runIfActive(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent();
                    intent.putExtra("save_attachment", savedPath);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        }
    }
    
    /**
     * 更新状态
     *
     * @param attachment
     */
    public void updateAttachmentView(SingleMessageView.AttachmentInfo attachment) {
            // A finished or failed cloud save finishes the activity, but the progress update below
            // still runs in the same call.
            if (handleCloudUploadState(attachment)) {
                finish();
            }
        // Any non-zero state shows progress; state 0 leaves the layout that updateViewsForState
        // set.
        if (attachment.state != 0) {
            progressContainer.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
            progressBar.setProgress(attachment.progress);
            updateProgressText(attachment.progress);
        }
    }
    
    /**
     * 更新进度文本显示
     *
     * @param progress
     */
    private void updateProgressText(int progress) {
        // Shows the loaded bytes over the total, estimated from the percentage. Example: size
        // 4,000,000 and progress 25 give 1,000,000 over 4,000,000, each formatted by
        // TimeFormatter.formatSize.
        StringBuffer sb = new StringBuffer().append(
                TimeFormatter.formatSize(context, currentAttachment.size * progress / 100L))
                .append(" / ").append(TimeFormatter.formatSize(context, currentAttachment.size));
        statusView.setText(sb);
    }
    
    private boolean isSizeAllowed(SingleMessageView.AttachmentInfo attachment) {
        // The limit depends on the network: under 3 MiB (3,145,728 bytes) on mobile data, and
        // under 10 MiB (10,485,760 bytes) on Wi-Fi. With neither connected, nothing is allowed.
        // Example: a 5 MiB file on mobile data fails the first test and returns false unless Wi-Fi
        // also reports connected.
        if (CommonUtils.isMobileNetworkConnected(context)
                && attachment.size < 3 * 1024 * 1024) {
            return true;
        }
        return CommonUtils.isWifiConnected(context)
                && attachment.size < 10 * 1024 * 1024;
    }
    
    public void onAttachmentLoaded(final SingleMessageView.AttachmentInfo attachment, com.fsck.k9.mail.Message message, Part part) {
        // Starts a download for currentAttachment under the activity lock shared with
        // fetchAttachment.
        SingleMessageView.AttachmentInfo loadedAtt = currentAttachment;
        synchronized (this) {
            if (loadedAtt.fetchInfo == null) {
                loadedAtt.fetchInfo = new AttachmentInfo();
            }
            // The loader is still null when readIntentExtras finished early, so it is fetched from
            // K9.application.
            if (attachmentLoader == null) {
                attachmentLoader = MessageController.getInstance(K9.application);
            }
            // A load starts only when no fetch is running and the loader accepts it. It is then
            // reported, a preview marks state 2, and ProgressUpdater tracks it by key, which
            // loadAttachment checks to avoid a second start.
            if (loadedAtt.fetchInfo.isStopped()
                    && attachmentLoader.startAttachmentLoad(account, message, part)) {
                Mail189App.cloudManager.report(account, "loadattachment");
                if (openType == 3) {
                    loadedAtt.state = 2;
                }
                ProgressUpdater.getInstance()
                        .addTask(loadedAtt.attachmentKey, loadedAtt);
            }
        }

        // The view refreshes whether or not a load was started.
        uiHandler.sendMessage(new Message());
    }
    
    public void saveToFile(final Part part, final SingleMessageView.AttachmentInfo attachment) {
        // 载完直接保存后，Attachment状态要置为None
        attachment.state = 0;
        String savePath = attachment.localPath;
        File attmentFile;
        if (savePath != null) {
            attmentFile = new File(savePath);
            attachment.localPath = null; // 避免重复保存到此次用户选择的目录
        } else {
            // Without a picked directory, the default attachment directory is used.
            attmentFile = new File(K9.getAttachmentDirPath());
        }
        if (!attmentFile.exists()) {
            attmentFile.mkdirs();
        }
        String name = attachment.name;
        if (!EmailHelper.isEmpty(name)) {
            // Slashes become underscores so the name stays a single path component; for example
            // "a/b.txt" becomes "a_b.txt".
            name = name.replaceAll("/", "_");
        }
        
        File outFile = null;
        try {
            outFile = PinyinSegmenter.createUniqueFile(attmentFile, name);
        } catch (Exception e1) {
            runIfActive(new Runnable() {
                @Override
                public void run() {
                
                    // The message depends on the open type: share, preview or save; default view
                    // gets an empty message.
                    String msg = openType == 2 ? context.getResources().getString(StringRes.share_attachment_failed)
                            : openType == 3 ? context.getResources().getString(StringRes.preview_attachment_failed)
                                    : openType == 1 ? context.getResources().getString(StringRes.save_attachment_failed)
                                            : "";
                    CommonUtils.showShortToast(context, msg);
                }
            });
            return;
        }
        InputStream in = null;
        // first try to copy from our cache
        try {
            Uri uri = AttachmentProvider
                    .getAttachmentUri(account, ((LocalStore.LocalAttachmentBodyPart) part).getAttachmentId());
            in = context.getContentResolver().openInputStream(uri);
        } catch (Exception e) {
            // Fall back to the part's body
            try {
                in = part.getBody().getInputStream();
            } catch (MessagingException e1) {
                // Reached only when neither the provider stream nor the part body can be read, so
                // the save ends with a toast.
                runIfActive(new Runnable() {
                    @Override
                    public void run() {
                        CommonUtils.showLongToast(context, context.getResources().getString(StringRes.attachment_unavailable));
                    }
                });
                return;
            }
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(outFile);
        } catch (FileNotFoundException e) {
            // Opening the output file failed, so initTimeFormat shows the file-creation toast and
            // nothing is returned.
            initTimeFormat();
            return;
        }
        try {
            // Both streams are closed only after a successful copy.
            IOUtils.copy(in, out);
            out.flush();
            out.close();
            in.close();
        } catch (Exception e) {
            // After a copy failure, the free space at the target decides what happens: with none
            // left, the save ends with a toast; otherwise execution goes on to report the path.
            long canUseSpace = Mail189App.getAvailableBytes(attmentFile.getPath());
            if (canUseSpace <= 0) {
                runIfActive(new Runnable() {
                    @Override
                    public void run() {
                        
                        CommonUtils.showShortToast(context, context.getResources().getString(StringRes.storage_space_insufficient));
                    }
                });
                return;
            }
        }
        // The path goes through returnPathResult, which trims it and, for a save, finishes with it
        // as the result.
        returnPathResult(outFile.toString());
    }
    
    /**
     * 异步下载
     *
     * @param attachment
     * @param save
     */
    public void loadAttachment(final SingleMessageView.AttachmentInfo attachment, final boolean save) {
        // Works on currentAttachment, and fetches the message again on each call so the part
        // reflects what is stored locally now.
        final SingleMessageView.AttachmentInfo sourceAttachment = currentAttachment;
        try {
            com.fsck.k9.mail.Message message = MailMessageFetcher.create()
                    .fetchMessage(account, sourceAttachment.folderName, sourceAttachment.uid);
            if (message == null) {
                return;
            }
            final Part part = AttachmentFinder.findAttachmentPart(message, sourceAttachment.attachmentId);
            // Records whether this pass saves or only views.
            sourceAttachment.saveRequested = save;

            // A part with a body is treated as already downloaded.
            if (part.getBody() != null) {// 已下载
                if (!save) {
                    openAttachment(part, sourceAttachment);
                    return;
                }
                returnShareResult(sourceAttachment);
                if (canOpenMimeType(sourceAttachment.attachmentKey)) {
                    return;
                }
                // The file is written on a new thread; its toasts and result come back through
                // runIfActive.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (save) {
                            saveToFile(part, sourceAttachment);
                        }
                    }
                }).start();
                return;
            }
            // 未下载
            if (ProgressUpdater.getInstance().getTask(sourceAttachment.attachmentKey) != null) {
                // A task already registered with ProgressUpdater means a download is running, so
                // nothing is restarted.
                return;
            }
            if (!checkStorageAvailable()) {
                return;
            }
            // When this download ends, loadAttachmentFinished calls this method again with save
            // set, and it then takes the downloaded branch.
            onAttachmentLoaded(sourceAttachment, message, part);
        } catch (CancellationException e) {
            // Exceptions are only printed; the views stay as they were.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 是否是文档类型
     *
     * @param name
     * @return
     */
    public static boolean isDocumentFile(String name) {
        // Matches by extension, ignoring case: "Report.DOCX" matches "docx", while a name with
        // none of these dot-extensions, or one that EmailHelper.isEmpty rejects, returns false.
        String docFormat[] = { "doc", "docx", "ppt", "pptx", "xls", "xlsx", "jpg", "jpeg", "bmp",
                "png", "gif", "txt", "html", "rar", "zip", "dat" };
        if (!EmailHelper.isEmpty(name)) {
            for (int i = 0; i < docFormat.length; i++) {
                if (name.toLowerCase().endsWith("." + docFormat[i])) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /*
     * 检测是否有应用可打开该类型
     *
     * @param context
     * @param mimeType
     * @return
     */
    public static boolean canOpenMimeType(Context context, String mimeType) {
        if (TextUtils.isEmpty(mimeType)) {
            return false;
        }
        // Set.add returns false when the type is already present, which means an earlier query
        // found a viewer. The type is added before the query and removed when no activity matches
        // or the query throws, so only types with a viewer stay.
        if (!handledTypes.add(mimeType)) {
            return true;
        }
        try {
            PackageManager pm = context.getPackageManager();
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
            // A null data URI with only the type asks which activities can view this MIME type at
            // all.
            intent.setDataAndType(null, mimeType);
            List infos = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (infos != null && infos.size() > 0) {
                return true;
            } else {
                handledTypes.remove(mimeType);
                return false;
            }
        } catch (Exception ex) {
            handledTypes.remove(mimeType);
            return false;
        }
    }
    
    /**
     * 默认打开
     *
     * @param part
     * @param attachment
     */
    public void openAttachment(Part part, final SingleMessageView.AttachmentInfo attachment) {
        // Prefers the provider's view URI. If verifyAttachment throws, it falls back to the body's
        // content URI; if that also fails, a toast is shown and nothing opens.
        Uri attachmentUri = AttachmentProvider.getAttachmentViewUri(account, ((LocalStore.LocalAttachmentBodyPart) part)
                .getAttachmentId());
        try {
            AttachmentProvider provider = new AttachmentProvider();
            provider.verifyAttachment(attachmentUri, null);
        } catch (Exception e) {
            try {
                attachmentUri = ((LocalStore.LocalAttachmentBody) part.getBody()).getContentUri();
            } catch (Exception e3) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        CommonUtils.showLongToast(context, getResources().getString(StringRes.attachment_unavailable));
                    }
                });
                return;
            }
        }
        String tempDirPath = K9.getAttachmentDirPath();
        String attachmentName = attachment.name == null ? "" : attachment.name;
        if (!EmailHelper.isEmpty(attachmentName)) {
            attachmentName = attachmentName.replaceAll("/", "_");
        }
        // Copies into a cache file named after the attachment. Any old copy is deleted first so
        // earlier content is not handed to the viewer.
        File temp = new File(CommonUtils.getCacheDirPath(tempDirPath), attachmentName);
        if (temp.exists()) {
            // 始终删除
            temp.delete();
        }
        FileOutputStream fis = null;
        InputStream is = null;
        try {
            try {
                fis = new FileOutputStream(temp);
                is = this.context.getContentResolver().openInputStream(attachmentUri);
                IOUtils.copy(is, fis);
            } finally {
                IOUtils.closeQuietly(fis);
                IOUtils.closeQuietly(is);
            }
            // From Android N on, file URIs may not be passed to other apps, so a FileProvider
            // content URI is used; older versions take a plain file URI.
            attachmentUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? FileProvider.getUriForFile(this.context, "com.cyrovio.mail189.fileprovider", temp)
                    : Uri.fromFile(temp);
        } catch (Exception e) {
            // 复制失败时沿用原有的Uri
        }
        Intent viewAttachIntent = new Intent(Intent.ACTION_VIEW);
        viewAttachIntent.setDataAndType(attachmentUri, attachment.mimeType);
        // Lets the receiving viewer read the content URI.
        viewAttachIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            this.context.startActivity(viewAttachIntent);
        } catch (Exception e) {
            // No matching viewer or a failed start is logged, and the user sees a toast naming the
            // MIME type.
            Log.e("k9", "Could not display attachment of type " + attachment.mimeType, e);
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    CommonUtils.showLongToast(context, context.getString(StringRes.no_viewer_for_type, attachment.mimeType));
                }
            });
        }
    }
    
    public void returnPathResult(String path) {
        // Drops everything up to and including "mnt" when the path contains "mnt/sdcard". Example:
        // "/mnt/sdcard/Download/a.pdf" has "mnt" at index 1, so substring(4) gives
        // "/sdcard/Download/a.pdf".
        if (path.contains("mnt/sdcard")) {
            path = path.substring(path.indexOf("mnt") + 3);
        }
        finishWithSavedPath(path);
    }
    
    @Override
    protected boolean shouldRegisterEvents() {
        return true;
    }
	
	/**
     * 加载附件监听器
     */
    class AttachmentLoadListener extends MessagingListener {

        @Override
        public void loadAttachmentStarted(Account account, com.fsck.k9.mail.Message message, Part part, Object tag,
                boolean requiresDownload) {
        }

        @Override
        public void loadAttachmentFailed(Account account, com.fsck.k9.mail.Message message, Part part, Object tag,
                final String reason) {
            super.loadAttachmentFailed(account, message, part, tag, reason);
            // Callbacks for other accounts, or arriving after the account failed to load, are
            // ignored.
            if (AttachmentSaveActivity.this.account == null
                    || (!AttachmentSaveActivity.this.account.getUuid().equals(account.getUuid()))) {
                return;
            }
            // Only local attachment parts carry an id to compare with the current attachment.
            if (part instanceof LocalStore.LocalAttachmentBodyPart) {
                LocalStore.LocalAttachmentBodyPart localPart = (LocalStore.LocalAttachmentBodyPart) part;
                synchronized (currentAttachment) {
                    if (currentAttachment.attachmentId != localPart.getAttachmentId()) {
                        return;
                    }
                    currentAttachment.downloaded = false;
                    currentAttachment.loadFailed = true;
                }
                // A cloud save goes to its own failure handling; any other load shows a toast and
                // resets the attachment.
                if (currentAttachment.state == 3) {  // 天翼云盘
                    handleCloudUploadState(currentAttachment);
                } else {
                    runIfActive(new Runnable() {
                        @Override
                        public void run() {
                            CommonUtils.showShortToast(context,
                                    context.getResources().getString(StringRes.attachment_load_failed));
                        }
                    });
                    resetAttachmentState(currentAttachment);
                }
                Message msg = new Message();
                // what 1 makes UiHandler finish the activity after any failure on this attachment.
                msg.what = 1;
                uiHandler.sendMessage(msg);
            }
        }

        @Override
        public void loadAttachmentFinished(Account account, com.fsck.k9.mail.Message message, Part part, Object tag) {
            if (AttachmentSaveActivity.this.account == null
                    || (!AttachmentSaveActivity.this.account.getUuid().equals(account.getUuid()))) {
                return;
            }
            if (part instanceof LocalStore.LocalAttachmentBodyPart) {
                LocalStore.LocalAttachmentBodyPart localPart = (LocalStore.LocalAttachmentBodyPart) part;
                synchronized (currentAttachment) {
                    if (currentAttachment.attachmentId != localPart.getAttachmentId()) {
                        return;
                    }
                    currentAttachment.downloaded = true;
                    currentAttachment.loadFailed = false;
                }
                // A cloud save handles completion through its own state, so nothing is saved here.
                if (currentAttachment.state == 3) {
                    return;
                }
                runIfActive(new Runnable() {
                    @Override
                    public void run() {
                        // Runs the load again; with the body now present it takes the downloaded
                        // branch and saves.
                        loadAttachment(currentAttachment, true);
                    }
                });
            }
        }

        @Override
        public void onPartFetchStart(com.fsck.k9.mail.Message msg, Part part, AttachmentInfo info) {
            synchronized (currentAttachment) {
                // Matches the fetch by message uid and part key, and stores its info so
                // fetchAttachment can cancel it later.
                if (info.messageUid == currentAttachment.uid
                        && info.storeData == currentAttachment.partKey) {
                    currentAttachment.fetchInfo = info;
                    uiHandler.sendMessage(new Message());
                }
            }
        }

        @Override
        public void onPartFetchStopped(com.fsck.k9.mail.Message msg, Part part, AttachmentInfo info, Throwable t) {
            LocalStore.LocalAttachmentBodyPart localPart = (LocalStore.LocalAttachmentBodyPart) part;
            synchronized (currentAttachment) {
                if (currentAttachment.attachmentId != localPart.getAttachmentId()) {
                    return;
                }
                // A fetch that reached the full size counts as downloaded even though it stopped.
                if (info.fetched >= info.size) {
                    currentAttachment.downloaded = true;
                    currentAttachment.loadFailed = false;
                }
                currentAttachment.fetchInfo = info;
            }
            if (currentAttachment.state == 3) {
                return;
            }
            // The toast appears only for an error on a fetch that was not stopped on request.
            if (!info.isStopped() && t != null) {
                runIfActive(new Runnable() {
                    @Override
                    public void run() {
                        CommonUtils.showShortToast(context,
                                context.getResources().getString(StringRes.attachment_load_failed));
                    }
                });
            }
            // Refreshes progress for every stop except during a cloud save.
            uiHandler.sendMessage(new Message());
        }
    }
    
    /**
     * UI操作相关
     */
    class UiHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // what 1 is sent only by loadAttachmentFailed; every other message refreshes the views
            // unless the activity is finishing.
            if (msg.what == 1) {
                finish();
            } else {
                if (!isFinishing()) {
                    updateAttachmentView(currentAttachment);
                }
            }
        }
    }
}
