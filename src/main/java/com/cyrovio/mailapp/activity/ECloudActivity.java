/*
 * Lets the user pick a cloud folder in a CloudFileFragment and then sends one mail attachment into
 * that folder. The static launch method picks a mode, puts the AttachmentInfo into
 * MessageView.attachmentCache and starts this activity with an action_type. readIntentExtras reads
 * the entry back, and finish removes it. initTimeFormat dispatches on the mode: CloudUploadTask
 * calls CloudStoreClient directly, UploadTask uploads a part whose body is already local, and
 * DownloadUploadTask waits for the attachment download before uploading through
 * ECloudTransferManager. The MessagingListener is registered only between onResume and onPause,
 * and it flips the shared AttachmentInfo's downloaded/paused flags that DownloadUploadTask polls.
 */
package com.cyrovio.mailapp.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Window;
import android.widget.TextView;

import com.cn21.ecloud.service.SessionManager;
import com.cn21.ecloud.transfer.ECloudTransferManager;
import com.cn21.android.k9ext.MailMessageFetcher;
import com.cn21.android.k9ext.fetch.FetchInfo;
import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.AttachmentFinder;
import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.cloudstore.CloudStoreClient;
import com.cyrovio.mailapp.ecloudstore.exception.ECloudStoreException;
import com.cyrovio.mailapp.fragment.CloudFileFragment;
import com.cyrovio.mailapp.log.AppStatistic;
import com.cyrovio.mailapp.service.TransferManagerHolder;
import com.cyrovio.mailapp.view.SingleMessageView;
import com.cyrovio.mailapp.view.SingleMessageView.AttachmentInfo;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.fsck.k9.Preferences;
import com.fsck.k9.controller.MessageController;
import com.fsck.k9.controller.MessagingListener;
import com.fsck.k9.helper.EmailHelper;
import com.fsck.k9.helper.FileHelper;
import com.fsck.k9.mail.Message;
import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.mail.Part;
import com.fsck.k9.mail.store.LocalStore;
import com.fsck.k9.provider.AttachmentProvider;

import app.task.AutoCancelTask;
import app.task.BackgroundTask;
import app.common.util.transfer.TransferInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CancellationException;

import org.apache.commons.io.IOUtils;

public class ECloudActivity extends K9Activity {

    /**
     * Account whose uuid and URI password open the cloud fragment: the mail account itself for
     * action 1, the current cloud account for action 2.
     */
    private Account account = null;

    /**
     * For action 2 this holds the "cloud_account" extra, while cloudAccountEmail holds the
     * "email_account" extra.
     */
    private String accountEmail = null;
    /**
     * Set only for action 2; every listener callback ignores events unless their account email
     * matches this one.
     */
    private Account emailAccount = null;

    private String cloudAccountEmail = null;
    private String accountUuid;
    private String accountKey;

    /**
     * Set in onCreate before any dialog, toast or network check uses it.
     */
    private Context context;
    private String nickname;
    private String password;
    /**
     * The fields from here to partId are filled only when action_type is neither 1 nor 2, from the
     * extras prefixed with "m".
     */
    private String subject;
    private long internalDate;
    private String messageId;
    private String uuid;
    private int partId;

    private CloudFileFragment fragment;
    private UploadEcloudDialog uploadDialog;
    private DialogUtils.LoadingDialog progressDialog;
    private Dialog dialog;

    /**
     * Read by CloudUploadTask.onPostExecute; when true, the dialog and toast handling there is
     * skipped.
     */
    private boolean finished = false;
    /**
     * Compared with TransferInfo.id in isCurrentTransfer and reset to 0 by finishWithResult.
     */
    private long taskId = 0;
    private int actionType;

    /**
     * Shared with MessageView.attachmentCache, the background tasks and the listener; the listener
     * and DownloadUploadTask also synchronize on it.
     */
    SingleMessageView.AttachmentInfo attachmentInfo;

    private MessageController messagingController;

    /**
     * Keeps attachmentInfo's downloaded/paused/fetchInfo state in step with the mail controller's
     * attachment fetches, so DownloadUploadTask can see when the download ends.
     */
    private MessagingListener listener = new MessagingListener() {

        @Override
        public void loadAttachmentFailed(Account account, Message message,
                Part part, Object tag, String reason) {
            super.loadAttachmentFailed(account, message, part, tag, reason);
            Log.e("atta","loadAttachmentFailed");
            // Acts only on local attachment parts of the mail account in use; other accounts'
            // events fall through.
            if (emailAccount != null && emailAccount.getEmail().equals(account.getEmail()) && part instanceof LocalStore.LocalAttachmentBodyPart) {
                LocalStore.LocalAttachmentBodyPart attachmentPart = (LocalStore.LocalAttachmentBodyPart) part;
                synchronized (attachmentInfo) {
                    // The attachment id identifies the part, so events for other attachments of
                    // the same account leave the state alone.
                    if (attachmentInfo.attachmentId == attachmentPart.getAttachmentId()) {
                        attachmentInfo.downloaded = false;
                        attachmentInfo.paused = true;
                    }
                }
            }
        }

		@Override
		public void loadAttachmentStarted(Account account, Message message,
				Part part, Object tag, boolean requiresDownload) {
		}

        @Override
        public void loadAttachmentFinished(Account account, Message message, Part part, Object tag) {
            if (emailAccount != null && emailAccount.getEmail().equals(account.getEmail()) && part instanceof LocalStore.LocalAttachmentBodyPart) {
                Log.e("atta","loadAttachmentFinished");
            	LocalStore.LocalAttachmentBodyPart attachmentPart = (LocalStore.LocalAttachmentBodyPart) part;
            	synchronized (attachmentInfo) {
            		if (attachmentInfo.attachmentId == attachmentPart.getAttachmentId()) {
            			attachmentInfo.downloaded = true;
            			attachmentInfo.paused = false;
            		}
            	}
            }
        }

        @Override
        public void onPartFetchStart(Message message, Part part, FetchInfo info) {
        }

        @Override
        public void onPartFetchStopped(Message message, Part part, FetchInfo info, Throwable throwable) {
        	// The message's folder account is compared here because this callback receives no
        	// Account argument; any missing link in that chain ends the callback.
        	if (attachmentInfo == null || emailAccount == null || !(part instanceof LocalStore.LocalAttachmentBodyPart)
        	        || message == null || message.getFolder() == null || message.getFolder().getAccount() == null
        	        || !emailAccount.getEmail().equals(message.getFolder().getAccount().getEmail())) {
        	    return;
        	}
        	LocalStore.LocalAttachmentBodyPart attachmentPart = (LocalStore.LocalAttachmentBodyPart) part;
        	synchronized (attachmentInfo) {
        		if (attachmentInfo.attachmentId == attachmentPart.getAttachmentId()) {
        			// A fetch counts as complete once fetched reaches size. For example, size 2048
        			// with fetched 2048 marks it downloaded, while fetched 1024 only marks it
        			// paused.
        			if (info.fetched >= info.size) {
        				attachmentInfo.downloaded = true;
        				attachmentInfo.paused = false;
        			} else {
        			    attachmentInfo.paused = true;
        			}
        			// Stored so fetchAndUpload can test fetchInfo.isStopped() before asking the
        			// controller for the attachment again.
        			attachmentInfo.fetchInfo = info;
        		}
        	}
        }
    };

    /**
     * The reference is cleared only when the dialog was showing; a hidden dialog keeps its
     * reference.
     */
    private void dismissUploadDialog() {
        if (uploadDialog != null && uploadDialog.isShowing()) {
            uploadDialog.dismiss();
            uploadDialog = null;
        }
    }

    /**
     * Extras differ by action_type. Action 1 reads the mail account and the cached attachment,
     * action 2 reads both a mail and a cloud account, and any other value reads the message fields
     * directly.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        actionType = intent.getIntExtra("action_type", 0);

        if (actionType == 1) {
            accountEmail = intent.getStringExtra("email_account");
            account = Preferences.getPreferences(this).getAccount(accountEmail);

            String partKey = intent.getStringExtra("part_key");
            synchronized (MessageView.attachmentCache) {
                // The part_key extra must match the key under which launch cached the attachment;
                // if none matches, attachmentInfo stays null.
                attachmentInfo = MessageView.attachmentCache.get(partKey);
            }
            this.accountUuid = account.getUuid();
            // Taken from the account's stored URI and later passed to CloudFileFragment as its key
            // argument.
            accountKey = AccountUtils.getPasswordFromUri(account);

        } else if (actionType == 2) {
            String partKey = intent.getStringExtra("part_key");
            synchronized (MessageView.attachmentCache) {
                attachmentInfo = MessageView.attachmentCache.get(partKey);
            }
            
            accountEmail = intent.getStringExtra("cloud_account");
            cloudAccountEmail = intent.getStringExtra("email_account");

            account = Preferences.getPreferences(this).getAccount(accountEmail);
            // Only this mode sets emailAccount, which the listener and saveAttachmentToFile depend
            // on.
            emailAccount = Preferences.getPreferences(this).getAccount(cloudAccountEmail);
            
            this.accountUuid = account.getUuid();
            accountKey = AccountUtils.getPasswordFromUri(account);

        } else {
            Intent data = getIntent();
            nickname = data.getStringExtra("mEtrans_nickname");
            password = data.getStringExtra("mEtrans_password");
            data.getStringExtra("mAccount");
            subject = data.getStringExtra("mSubject");
            internalDate = data.getLongExtra("mInternalDate", 0);
            messageId = data.getStringExtra("mMessageId");
            partId = data.getIntExtra("mPartId", -1);
            uuid = data.getStringExtra("mUuid");


            // finish() only schedules closing; onCreate still goes on to showFragment with the
            // null uuid.
            if (uuid == null) {
                finish();
            }
        }
    }

    /**
     * Needs actionType from readIntentExtras: mode 0 opens the fragment with the uuid, nickname
     * and password extras, and the other modes use the account email, uuid and key.
     */
    private void showFragment() {

        FragmentManager fragmentManager = getSupportFragmentManager();
        if (actionType == 0) {
            fragment = CloudFileFragment.newInstance(uuid, nickname, password, 6);
        } else {
            fragment = CloudFileFragment.newInstance(accountEmail, accountUuid, accountKey, 6);
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // replace leaves a single CloudFileFragment in the container, which the upload paths later
        // ask for the current folder.
        transaction.replace(IdRes.fragmentContainer, fragment);
        transaction.commit();
    }

    /**
     * Shows the network-unavailable toast as a side effect whenever it returns false.
     */
    private boolean hasNetwork() {
        if (CommonUtils.getActiveConnectedNetwork(context) == null) {
            CommonUtils.showShortToast(context, context.getString(StringRes.networkUnavailable));
            return false;
        }

        return true;
    }

    /**
     * Action-2 entry point. It resets the attachment's progress state, reloads the message and
     * finds the part, then uploads directly if the body is present or else fetches it first. Any
     * exception is printed and ends the attempt with no further state change.
     */
    private void startDownload() {
    	SingleMessageView.AttachmentInfo info = attachmentInfo;
        // The fields are reset before any network check, so an early return leaves the attachment
        // at state 3 with progress 0.
        info.state = 3;
        info.failed = false;
        info.paused = false;
        info.progress = 0;
        try {
            Message message = MailMessageFetcher.create().fetchMessage(emailAccount, info.folderName, info.uid);
            if (message == null) return;
            Part attachment = AttachmentFinder.findAttachmentPart(message, info.attachmentId);

            // Checked after loading the message, so a missing message returns without showing the
            // network toast.
            if (!hasNetwork()) return;

            // A non-null body means the content is already available locally, so the download
            // phase is skipped.
            if (attachment.getBody() != null) {
                startUploadTask(attachment, info.name);
            } else {
                fetchAndUpload(info, message, attachment);
            }
        } catch (CancellationException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Replaces any earlier dialog. Because of the dismiss listener below, every way of closing
     * this dialog finishes the activity.
     */
    private void showUploadSuccessDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        dialog = null;
        String cancelButtonName = context.getResources().getString(StringRes.closeButtonText);
        String okButtonName = context.getResources().getString(StringRes.openButtonText);

        dialog = DialogUtils.showCustomConfirmDialog(context, "", "上传完成!",
                okButtonName, cancelButtonName, new DialogUtils.ConfirmCallback() {

                    @Override
                    public void yesClicked(TextView button, Dialog dialog) {
                        dialog.dismiss();
                        // Passes the account's report info in the launch intent extra that
                        // openEcloudApp sets.
                        openEcloudApp("com.cn21.ecloud", CommonUtils.getReportInfo(context, account.getUuid()));
                    }

                    @Override
                    public void cancelClicked(TextView button) {
                    }
                }, false);

        // Registered after the dialog is shown, and it fires on both buttons, since yesClicked
        // dismisses the dialog explicitly.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
    }
    
    /**
     * Removes the cache entry for this attachment. Background tasks started just before finishing
     * keep their own AttachmentInfo reference, so they continue without the cache.
     */
    @Override
    public void finish() {
    	if (attachmentInfo != null) {
    		synchronized (MessageView.attachmentCache) {
    			MessageView.attachmentCache.remove(attachmentInfo.attachmentKey);
    		}
    	}
    	super.finish();
    }

    /**
     * readIntentExtras must run before showFragment, because the fragment arguments depend on
     * actionType.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutIds.activityEcloud);
        this.context = this;

        readIntentExtras();
        showFragment();
    }

    /**
     * The fragment gets first refusal; when handleBack returns false, the activity stays open.
     */
    @Override
    public void onBackPressed() {
        boolean canBack = true;
        if (fragment != null) {
            canBack = fragment.handleBack();
        }
           if (canBack) super.onBackPressed();
    }

    /**
     * Arguments are passed to CloudUploadTask by position: messageId becomes filePath,
     * internalDate becomes attachmentId, subject becomes fileName, nickname becomes accessToken
     * and partId becomes uploadType.
     */
    private void uploadAttachment(String messageId, long internalDate, String subject, String nickname, int partId) {
        AppStatistic.trackEvent(context, "CloudUpload");
        BackgroundTask task = new CloudUploadTask(messageId, internalDate, subject, nickname, partId);
        
		task.executeOnExecutor(((Mail189App) getApplication())
				.getDefaultExecutor());
        // Registering the task with the loader lets it show progress; the task's constructor takes
        // the same loader.
        if (getLoader() != null) {
        	getLoader().updateProgress(task);
        }
    }

    /**
     * Paired with onResume, so attachment callbacks reach this activity only while it is in the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        messagingController.removeListener(listener);
    }

    public void onResume() {
        super.onResume();
		// Created lazily, and possibly earlier by fetchAndUpload or DownloadUploadTask; all of
		// them use the same getInstance call.
		if (messagingController == null) {
		    messagingController = MessageController.getInstance(K9.app);
		}
    	messagingController.addListener(listener);
    }

    /**
     * Public entry that starts the upload for the current mode: action 1 reloads the message to
     * get its id, subject and date, action 2 goes through startDownload, and any other mode uses
     * the extras read at creation.
     */
    public void initTimeFormat() {
        if (actionType == 1) {
            try {
                Message message = MailMessageFetcher.create().fetchMessage(account,
                        attachmentInfo.folderName, attachmentInfo.uid);
                // The attachment's index, not its attachmentId, is passed on as the part id.
                int attachmentId = attachmentInfo.index;

                String subject = message.getSubject();
                long internalDate = message.getInternalDate().getTime();
                // accountUuid fills the nickname position, so CloudUploadTask receives it as
                // accessToken.
                uploadAttachment(message.getMessageId(), internalDate, subject, accountUuid, attachmentId);
            } catch (CancellationException e) {
            	e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (actionType == 2) {
        	startDownload();
        } else {
            uploadAttachment(messageId, internalDate, subject, nickname, partId);
        }
    }
    
    /**
     * Runs on the app's default executor and finishes the activity at once; the task keeps working
     * on the captured AttachmentInfo after the activity is gone.
     */
    private void startDownloadUploadTask(Part part, String fileName) {
    	new DownloadUploadTask(
        		fragment.getPathNavigation().getCurrentFolderID(),
        		part, fileName, accountUuid)
        			.executeOnExecutor(((Mail189App) getApplication())
        					.getDefaultExecutor());
    	
    	// Called after the task has read the fragment's folder id in its arguments, so finishing
    	// does not change the target folder.
    	finish();
    }

    private void startUploadTask(Part part, String fileName) {
    	// Registered before the task starts, so the progress updater follows attachmentInfo from
    	// its first change.
    	ProgressUpdater.getInstance().addTask(attachmentInfo.attachmentKey, attachmentInfo);
        new UploadTask(
        		fragment.getPathNavigation().getCurrentFolderID(),
        		part, fileName, accountUuid)
        			.executeOnExecutor(((Mail189App) getApplication())
        					.getTaskExecutor());
        
        finish();
    }

    /**
     * Uploads through CloudStoreClient.saveAttachmentToCloud while a loading dialog is shown, then
     * reports the result with a toast or the success dialog.
     */
    class CloudUploadTask extends AutoCancelTask<Void, Void, Void> {
        private long folderId;
        private String fileName;
        private String accessToken;
        private Exception exception;
        private int uploadType;
        private long attachmentId;
        private CloudStoreClient uploader = null;
        private String filePath;

        public CloudUploadTask(String filePath, long attachmentId, String fileName, String accessToken, int uploadType) {
            super(getLoader());
            // The folder is captured at construction, so navigating the fragment afterwards does
            // not change where the file goes.
            this.folderId = fragment.getCurrentFolderId();
            this.fileName = fileName;
            this.accessToken = accessToken;
            this.uploadType = uploadType;
            this.attachmentId = attachmentId;
            this.filePath = filePath;
        }

        /**
         * The lock is shared with the uploader creation in doInBackground. Either doInBackground
         * sees the cancel before building the client, or this method sees the client and cancels
         * it. uploader.cancel runs on a new thread, so the caller returns without waiting for it.
         */
        @Override
		public void cancel() {
			synchronized (this) {
				super.cancel();
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						if (uploader != null) {
				            uploader.cancel();
				        }
						
					}
				}).start();
				
			}
		}

        @Override
        protected void onPreExecute() {
            showProgressDialog(context.getResources().getString(StringRes.uploading));
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            // No UI work once the activity is closing, since the dialogs and toasts need a live
            // activity context.
            if (isFinishing()) return;

            if (finished) return;
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // Any exception from doInBackground, including cancellation, produces the
            // upload-failed toast instead of the success dialog.
            if (exception != null) {
                CommonUtils.showShortToast(context, context.getResources().getString(StringRes.uploadFailed));
            } else {
                showUploadSuccessDialog();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            exception = null;
            try {
            	// Checking for cancellation and creating the client happen as one step against
            	// cancel().
            	synchronized (this) {
            		if (isCancelled()) {
            			throw new CancellationException();
            		}
            		uploader = new CloudStoreClient(accessToken);
            	}

                // Runs outside the lock, so cancel() can reach the client while this call is in
                // progress.
                uploader.saveAttachmentToCloud(this.filePath, attachmentId, fileName, uploadType, folderId);
            } catch (CancellationException e) {
            	exception = e;
                e.printStackTrace();
            } catch (ECloudStoreException e) {
            	exception = e;
                e.printStackTrace();
            } catch (Exception e) {
            	exception = e;
            	
            } finally {
                if (uploader != null) {
                    uploader.cancel();
                }

            }

            return null;
        }
    }

    /**
     * Picks the mode and starts this activity. Returns the attachment only when no cloud account
     * exists (after opening NoCalendarAccountActivity), and null otherwise, including when the
     * checks fail.
     */
    public static AttachmentInfo launch(final Activity context, final Account account, AttachmentInfo attachment) {

        if (attachment == null || account == null) return null;
        if (!CommonUtils.checkNetworkAndNotify(context)) return null;
        // Action 1 applies when the account passes is189Account and the attachment's folder name
        // equals the account name; it starts the activity for a result with request code 23.
        if (AccountUtils.is189Account(account) && attachment.folderName.equals(account.getName())) {
            synchronized (MessageView.attachmentCache) {
                MessageView.attachmentCache.put(attachment.attachmentKey, attachment);
            }
            Intent intent = new Intent(context, ECloudActivity.class);
            intent.putExtra("action_type", 1);
            intent.putExtra("part_key", attachment.attachmentKey);
            intent.putExtra("email_account", account.getEmail());
            context.startActivityForResult(intent, 23);
        } else {
            Account cloudAccount = AccountUtils.getCurrentAccount(context);
            if (cloudAccount == null) {
                NoCalendarAccountActivity.start(context, 26);
                return attachment;
            } else if (cloudAccount != null && !AccountUtils.is189Account(account)) {
                // Cached before starting, because only the key travels in the intent and
                // readIntentExtras looks the attachment up by that key.
                synchronized (MessageView.attachmentCache) {
                    MessageView.attachmentCache.put(attachment.attachmentKey, attachment);
                }
                Intent intent = new Intent(context, ECloudActivity.class);
                intent.putExtra("action_type", 2);
                intent.putExtra("part_key", attachment.attachmentKey);
                intent.putExtra("email_account", account.getEmail());
                intent.putExtra("cloud_account", cloudAccount.getEmail());
                context.startActivity(intent);
            }
        }
        return null;
    }
    
    /**
     * Logs only when K9.DEBUG is set.
     */
    private void logDebug(String msg){
		if (K9.DEBUG) {
			Log.e("abc run", msg);
		}
	}

    /**
     * Only one loading dialog exists at a time; an earlier one is dismissed first.
     */
    private void showProgressDialog(String msg) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        progressDialog = DialogUtils.showLoadingDialog(context, msg);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

                // Cancelling the dialog leaves the task running; the loader is told to
                // ensureRunning instead.
                getLoader().ensureRunning();
            }
        });
    }

    /**
     * Asks the mail controller for the attachment only if no fetch is already in progress, and
     * registers progress only when that request is accepted. It then starts DownloadUploadTask,
     * which waits for the download and uploads the result.
     */
    private void fetchAndUpload(AttachmentInfo info, Message message, Part attachment) {

    	if (info.fetchInfo == null) {
    		info.fetchInfo = new FetchInfo();
    	}
        if (messagingController == null) {
            messagingController = MessageController.getInstance(K9.app);
        }

        if (info.fetchInfo.isStopped() && messagingController.requestAttachment(emailAccount, message, attachment)) {
        	ProgressUpdater.getInstance().addTask(info.attachmentKey, info);
        }
        // The account is stored on the info before the task starts, so it travels with the shared
        // AttachmentInfo.
        info.account = emailAccount;
        startDownloadUploadTask(attachment, info.name);
    }
    
    /**
     * Copies the attachment into the temp directory and returns the file's path, or null on any
     * failure. Callers take the uploaded file name from the returned path.
     */
    public String saveAttachmentToFile(Part attachment, String fileName) {

		File baseFile = new File(K9.getTempDirectory());
        if (!baseFile.exists()) baseFile.mkdirs();

        boolean valid = EmailHelper.isValidName(fileName);
        // Slashes are replaced only when isValidName rejects the name. For example, "a/b.pdf"
        // becomes "a_b.pdf", keeping the file inside the temp directory.
        if (!valid) {
	        fileName = fileName.replaceAll("/", "_");
        }
        
        File extFile;
        try {
            extFile = new File(baseFile, fileName);
            // An older file with the same name is deleted first, so the copy starts from an empty
            // file.
            if (extFile.exists()) {
                extFile.delete();
            }

            // The File built from createFile replaces extFile, and its path is what this method
            // returns.
            extFile = FileHelper.createFile(baseFile, fileName);
        } catch (Exception e) {
            return null;
        }
		
        InputStream contentInputStream = null;
		try {
    		// The cast is inside the try, so a part that isn't a LocalAttachmentBodyPart also
    		// drops through to the body stream fallback.
    		Uri uri = AttachmentProvider.getAttachmentUri(emailAccount, ((LocalStore.LocalAttachmentBodyPart) attachment).getAttachmentId());
    		contentInputStream = context.getContentResolver().openInputStream(uri);
		} catch (Exception e) {
			try {
				contentInputStream = attachment.getBody().getInputStream();
			} catch (MessagingException exception) {
				// The toast is posted through runIfActive, because this method also runs on
				// background task threads.
				runIfActive(new Runnable() {
					
					@Override
					public void run() {
						CommonUtils.showLongToast(context, context.getResources().getString(StringRes.attachmentReadFailed));
						
					}
				});
				return null;
			}
		}
		
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(extFile);
		} catch (FileNotFoundException e1) {
			return null;
		}

		try {
			
			IOUtils.copy(contentInputStream, out);
			out.flush();
			out.close();
			// The streams are closed only on the success path; on an exception they are left as
			// they are.
			contentInputStream.close();
		} catch (Exception e) {
			// the save-failed toast is shown only when the storage has no space left
			if (Mail189App.getAvailableBytes(baseFile.getPath()) <= 0) {
				runIfActive(new Runnable() {
					
					@Override
					public void run() {
						CommonUtils.showShortToast(context, context.getResources().getString(StringRes.saveFailed));
					}
				});
				return null;
			}
			return null;
		}
		
		return extFile.getPath();
	}
    
    /**
     * Starts the app's launcher intent with the account info extra. If getLaunchIntentForPackage
     * returns null, the call on it throws, and the catch opens a web page in a browser instead.
     */
    private void openEcloudApp(String pkg, String info) {
        try {
            Context context = this.context;
            Intent intent =
            context.getPackageManager().getLaunchIntentForPackage(pkg);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    intent.putExtra("ecloud_open_account", info);
            startActivity(intent);
        } catch(Exception e) {
            Uri uri = Uri.parse("https://m.cloud.189.cn/m.jsp?from=189mail");
            Intent it  = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(it);
        }
    }

    /**
     * Two polling phases on one AttachmentInfo. The first waits up to a second per round for the
     * mail download; the second adds an upload to the transfer manager and maps its progress onto
     * 50–100.
     */
    class DownloadUploadTask extends BackgroundTask<Void, Integer, Void> {

    	private Part part;
    	private String fileName;
    	private ECloudTransferManager transferManager;
    	private Account account;
    	private long folderId;
    	private AttachmentInfo attachmentInfo;
    	
    	public DownloadUploadTask(long folderId, Part part, String fileName, String key) {
    		this.folderId = folderId;
    		this.part = part;
    		this.fileName = fileName;
    		// Captured here because the activity finishes right after starting this task.
    		this.attachmentInfo = ECloudActivity.this.attachmentInfo;
    		// getTransferManager switches the shared holder to this key's account as a side
    		// effect.
    		transferManager = getTransferManager(key);
    		account = emailAccount;
    	}
		
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs after every return from doInBackground, removing any transfer still recorded
			// and setting transferId to -1.
			if (attachmentInfo.transferId > 0) {
				transferManager.remove(attachmentInfo.transferId);
			}
			attachmentInfo.transferId = -1;
			getLoader().removeTask(this);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Each round asks the controller to fetch the part and sleeps one second. It
				// leaves the loop when downloaded is set here or by the listener, and it returns
				// early when the listener has marked the fetch paused.
				while (!attachmentInfo.downloaded) {
					if (attachmentInfo.paused) {
						attachmentInfo.failed = true;
						attachmentInfo.progress = 0;
						return null;
					} else {
					    String uid = attachmentInfo.uid;
						String partKey = attachmentInfo.partKey;
						if (messagingController == null) {
				            messagingController = MessageController.getInstance(K9.app);
				        }
						FetchInfo fetchInfo = messagingController.fetchAttachment(account, attachmentInfo.folderName, uid, partKey);
						if (fetchInfo == null) {
							attachmentInfo.failed = true;
							return null;
						}
	
						if (fetchInfo.isStopped()) {
							synchronized (attachmentInfo) {
								// Same completeness rule as the listener. For example, size 5000
								// with fetched 5000 breaks out to the upload, while fetched 3000
								// marks the fetch paused and stops.
								if (fetchInfo.size <= fetchInfo.fetched) {
									attachmentInfo.downloaded = true;
									break;
								} else {
									attachmentInfo.paused = true;
									return null;
								}
							}
						}
						Thread.sleep(1000);
					}
				}
			} catch (InterruptedException e) {
				return null;
			} 
			logDebug("download end begin add upload ");
            // The upload starts only with an available cloud session.
            if (SessionManager.get().getCurSession().isAvailable()) {
                String path = null;
				try {
					path = saveAttachmentToFile(part, fileName) ;
					// A null path from saveAttachmentToFile throws here, and the catch marks the
					// attachment failed.
					String mFileName = path.substring(path.lastIndexOf("/")+1);
					long mUploadId = transferManager.addUpload(folderId, path, mFileName) ;
					if (mUploadId <= 0) {
					    logDebug("add upload err");
						attachmentInfo.failed = true;
						return null;
					}
					attachmentInfo.transferId = mUploadId;
					transferManager.resume(mUploadId);
					logDebug("add upload success");
				} catch (Exception e) {
					logDebug("add upload exception");
					attachmentInfo.failed = true;
					e.printStackTrace();
					return null;
				}
            } else {
            	logDebug("add upload session err");
            	// There is no return here, so the polling loop below decides the outcome from the
            	// current transferId.
            	attachmentInfo.failed = true;
            	
            }
            
            // Polls every 500 ms until isLoading() reports true or a status or error returns.
            // Status 4 sets progress to 100, status 3 or 5 marks failure, and a missing
            // TransferInfo or a non-positive transferId also marks failure.
            while (!attachmentInfo.isLoading() ) {
            	if (attachmentInfo.transferId > 0) {
            		TransferInfo tInfo = transferManager.getTransferInfo(attachmentInfo.transferId);
					if(tInfo == null) {
						attachmentInfo.failed = true;
						return null;
					}
					switch (tInfo.status) {
					case 2:
						long getBytesCompleted = tInfo.progress.getBytesCompleted();
						long getContentLength = tInfo.progress.getContentLength();
						logDebug("getBytesCompleted:"+getBytesCompleted+",getContentLength:"+getContentLength);
						if (getContentLength > 0) {
							// Upload progress fills the second half of the bar. For example, 600
							// of 1000 bytes gives 60, and 60/2 + 50 = 80. The byte count is
							// multiplied as a long, so the intermediate value does not overflow an
							// int.
							int progress = (int) (getBytesCompleted * 100 / getContentLength);
							attachmentInfo.progress = (progress / 2) + 50;
						}
						break;
					case 4:
						attachmentInfo.progress = 100;
						logDebug("upload complitied");
						return null;
					case 3:
					case 5:
					    attachmentInfo.failed = true;
						logDebug("upload err");
						return null;
					default:
					    break;
					}
					
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
						return null;
					}
            	} else {
            		attachmentInfo.failed = true;
            		return null;
            	}
            	
            	
            }
            // Reached only when isLoading() ends the loop; the transfer is removed and progress is
            // cleared to 0.
            if (attachmentInfo.transferId > 0) {
                transferManager.remove(attachmentInfo.transferId);
            }
            attachmentInfo.transferId = 0;
            attachmentInfo.progress = 0;
            return null;
		}
    	
    }
    
    /**
     * The holder is a shared instance, so switching it affects every caller that uses
     * getTransferManager afterwards.
     */
    private ECloudTransferManager getTransferManager(String accountUuid) {
		TransferManagerHolder holder = TransferManagerHolder.getInstance();
		holder.switchAccount(accountUuid);
		return holder.getTransferManager();
    }
    
	/**
	 * Uploads a part whose body is already present: it saves the part to a temp file, adds and
	 * resumes an upload, then polls its status every 500 ms, mapping progress 0–100 onto the
	 * AttachmentInfo.
	 */
	class UploadTask extends BackgroundTask<Void, Integer, Void> {
    	
    	private ECloudTransferManager transferManager;
    	private long folderId;
    	private Part part;
    	private String fileName;
    	private AttachmentInfo attachmentInfo;
    	

    	public UploadTask(long folderId, Part attachment, String fileName, String key) {
    		this.folderId = folderId;
    		this.part = attachment;
    		this.fileName = fileName;
    		// Captured from the activity, which finishes right after the task starts.
    		attachmentInfo = ECloudActivity.this.attachmentInfo;
    		
    		transferManager = getTransferManager(key);
    	}
    	

		@Override
		protected void onPreExecute() {	
			logDebug("mCurrentFolderId:"+folderId);
		}

		@Override
		protected void onPostExecute(Void result) {
			if (attachmentInfo.transferId > 0) {
				transferManager.remove(attachmentInfo.transferId);
			}
			attachmentInfo.transferId = -1;
			getLoader().removeTask(this);
		}
		
		@Override
		public void cancel() {
			super.cancel();
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (SessionManager.get().getCurSession().isAvailable()) {
	                String path = null;
					try {
						path = saveAttachmentToFile(part, fileName) ;
						String mFileName = path.substring(path.lastIndexOf("/")+1);
						long mUploadId = transferManager.addUpload(folderId, path, mFileName);//上传文件,第一个参数为当前文件夹的folderId,第二个参数为文件路径，第三个参数为文件名
						logDebug("path:" + path + ",mame:"+ mFileName + ","+ folderId);
						if (mUploadId <= 0) {
						    logDebug("add upload err!");
						    attachmentInfo.failed = true;
						    return null;
						}
						transferManager.resume(mUploadId);
						// The upload is resumed before transferId is set; the polling loop reads
						// transferId only after this block.
						attachmentInfo.transferId = mUploadId;
						logDebug("add upload success!" + mUploadId);
					} catch (Exception e) {
						logDebug("add upload Exception!");
						e.printStackTrace();
						attachmentInfo.failed = true;
						return null;
					}
	            	
	            } else {
	            	logDebug("add upload no session !");
	            	attachmentInfo.failed = true;
	            	return null;
	            	
	            }
	            
	            while (!attachmentInfo.isLoading() ) {
	            	if (attachmentInfo.transferId > 0) {
	            		TransferInfo tInfo = transferManager.getTransferInfo(attachmentInfo.transferId);
						if(tInfo == null) {
							attachmentInfo.failed = true;
							return null;
						}
						switch (tInfo.status) {
						case 2:
							long getBytesCompleted = tInfo.progress.getBytesCompleted();
							long getContentLength = tInfo.progress.getContentLength();
							logDebug("getBytesCompleted:"+getBytesCompleted+",getContentLength:"+getContentLength);
							if (getContentLength > 0) {
								int progress = (int) (getBytesCompleted * 100 / getContentLength);
								// The full percentage is used here. For example, 3 of 4 bytes
								// completed gives 75.
								attachmentInfo.progress = progress;
							}
							break;
						case 3:
						case 5:
						    // Status 3 or 5 still counts as success when every byte is done. For
						    // example, 500 of 500 sets progress to 100, while 200 of 500 marks
						    // failure.
						    long completed = tInfo.progress.getBytesCompleted();
						    long length = tInfo.progress.getContentLength();
						    if (length > 0 && completed >= length) {
						        attachmentInfo.progress = 100;
						    } else {
						        attachmentInfo.failed = true;
				                logDebug("upload err");
						    }
		                    return null;
						case 4:
							attachmentInfo.progress = 100;
							logDebug("upload complitied");
							return null;
						default:
						    break;
						}
						
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
							return null;
						}
	            	} else {
	            	    attachmentInfo.failed = true;
	            		return null;
	            	}
	            	
	            }
	            // Reached only when isLoading() ends the loop; any live transfer is removed before
	            // transferId is cleared.
	            if (attachmentInfo.transferId > 0) {
	                logDebug("is cancel up load");
	                transferManager.remove(attachmentInfo.transferId);
	            }
	            attachmentInfo.transferId = 0;
	            return null;
		}
    	
    }
    
    /**
     * False for a null info; otherwise true only when the id equals taskId, which finishWithResult
     * resets to 0.
     */
    public boolean isCurrentTransfer(TransferInfo tinfo) {
		return tinfo != null && tinfo.id == taskId;
	}
    
	/**
	 * Sets RESULT_OK in both cases; only a successful upload adds the fragment's current path
	 * under "upload_attachment".
	 */
	public void finishWithResult(boolean success) {
	    dismissUploadDialog();
	    taskId = 0;
	    Intent intent = new Intent();
	    if (success) {
	        intent.putExtra("upload_attachment", fragment.getPathNavigation().getPath(false));
	    }
	    setResult(Activity.RESULT_OK, intent);
	    finish();
	}
}
