/*
 * startAutoBackup checks for Wifi, a current account and the stored last backup day, then queues
 * AttachmentBackupTask on a lazily created single-thread executor that onPostExecute shuts down.
 * For each enabled account, the task saves inbox attachment contents into the app's attachment
 * directory. It then uploads them into a cloud folder named after that account's email. Each
 * uploaded part is marked in the AUTOBACKUP_INFO preferences so later runs skip it, and the same
 * preferences file holds the last backup time.
 */
package com.cn21.android.utils.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.util.Log;

import com.cn21.android.k9ext.MailMessageFetcher;
import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.CommonUtils;
import com.cn21.ecloud.service.SessionManager;
import com.cn21.sdk.ecloud.netapi.ECloudConfig;
import com.cn21.sdk.ecloud.netapi.ECloudServiceFactory;
import com.cn21.sdk.ecloud.netapi.PlatformService;
import com.cn21.sdk.ecloud.netapi.Session;
import com.cn21.sdk.ecloud.netapi.UploadService;
import com.cn21.sdk.ecloud.netapi.bean.AccessTokenBean;
import com.cn21.sdk.ecloud.utils.CreateMD5;
import com.cyrovio.mailapp.AppStorage;
import com.cyrovio.mailapp.MailAccount;
import com.cyrovio.mailapp.service.TransferManagerHolder;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.fsck.k9.Preferences;
import com.fsck.k9.mail.Flag;
import com.fsck.k9.mail.Message;
import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.mail.Multipart;
import com.fsck.k9.mail.Part;
import com.fsck.k9.mail.internet.MimeUtility;
import com.fsck.k9.mail.store.LocalStore;

import app.calendar.cache.DateUtils;
import app.task.BackgroundTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;

/**
 * 自动备份：在 Wifi 网络下把各账号的附件上传到云盘，每天最多执行一次
 */

public class AutoBackupTask {

	/**
	 * Set in startAutoBackup; the task opens the cloud session with this account's email and
	 * password for every account's uploads.
	 */
	private Account currentAccount;
	/**
	 * Created on first use by getExecutor, then shut down and cleared in onPostExecute, so the
	 * next run after a finished one gets a new thread.
	 */
	private ExecutorService executor;
	private boolean loggingEnabled = true;

	/**
	 * commit writes the time before returning, so the same-day check in startAutoBackup reads the
	 * new value at once.
	 */
	private void recordBackupTime() {
		SharedPreferences prefs = K9.app.getSharedPreferences("AUTOBACKUP_INFO", Context.MODE_PRIVATE);
		synchronized (prefs) {
			Editor editor = prefs.edit();
			editor.putLong("auto_backup_time", System.currentTimeMillis());
			editor.commit();
		}
	}

	/**
	 * Returns 0 when no backup time has been recorded yet.
	 */
	private long getLastBackupTime() {
		SharedPreferences prefs = K9.app.getSharedPreferences("AUTOBACKUP_INFO", Context.MODE_PRIVATE);
		synchronized (prefs) {
			return prefs.getLong("auto_backup_time", 0);
		}
	}

	private synchronized Executor getExecutor() {
		if (executor == null) {
			executor = Executors.newFixedThreadPool(1);
		}
		return executor;

	}

	private void log(String string) {
		if (loggingEnabled) {
			Log.d("backup_test", string);
		}
	}

	public void startAutoBackup() {
		// 在wifi网络中才可以备份
		if(!CommonUtils.isWifiConnected(K9.app)){
			log("非Wifi网络，不执行自动备份操作");
			return;
		}
		
		currentAccount = AccountUtils.getCurrentAccount(K9.app);
		if(currentAccount == null){
			log("无主帐号，不执行备份操作");
			return;
		}

		long lastBackupTime = getLastBackupTime();
		if (DateUtils.isSameDayAsMillis(Calendar.getInstance(), lastBackupTime)) {
			log("今天已经自动备份过了");
			return;
		}
		// The transfer manager is switched to the current account before the task is queued on the
		// one-thread executor.
		TransferManagerHolder.getInstance().switchAccount(currentAccount.getEmail());
		new AttachmentBackupTask().executeOnExecutor(getExecutor());
	}

	public class AttachmentBackupTask extends BackgroundTask {

		private List<File> backupFiles = new ArrayList<File>();
		/**
		 * Message uid and part id for each entry of backupFiles, at the same index.
		 */
		private List<String[]> backupMarks = new ArrayList<String[]>();
		/**
		 * Never reset between accounts: for example, 30 attachments from the first account leave
		 * room for only 10 from all later ones.
		 */
		private int attachmentCount = 0;

		@Override
		protected Object doInBackground(Object... params) {
			try {
				File attachmentDir = AppStorage.getAttachmentDir();
				// Emptied first so copies saved by an earlier run are not uploaded again, and
				// saveAttachmentToFile starts numbering names in an empty directory.
				if (attachmentDir.listFiles() != null && attachmentDir.listFiles().length > 0) {
					File[] listFiles = attachmentDir.listFiles();
					for (File file : listFiles) {
						file.delete();
					}
				}

				// Recorded before any upload, so a run that throws later still counts as today's
				// backup and the next attempt waits for another day.
				recordBackupTime();

				Account[] accounts = Preferences.getPreferences(K9.app).getAccounts();
				MailMessageFetcher messageFetcher = MailMessageFetcher.create();

				if (accounts != null && accounts.length > 0) {
					// 所有账号合计最多备份 40 个附件
					for (int i = 0; i < accounts.length && attachmentCount < 40; i++) {
						Account account = accounts[i];
						if(AccountUtils.is189Account(account)){
							log("189账号附件不需要备份！");
							continue;
						}
						if (!account.isAttachmentBackupEnabled()) {
							log("账号没开启自动备份！");
							continue;
						}
						
						List<Message> localMessages = messageFetcher.collectFolderMessages(account, account.getInboxFolderName());
						for (Message message : localMessages) {
							if (attachmentCount >= 40) {
								break;
							}

							// Skipping deleted or attachment-free messages avoids the full fetch;
							// the cast expects local-store messages, and any other type throws
							// into the outer catch, ending the whole run.
							if (message.isSet(Flag.DELETED) || ((LocalStore.LocalMessage) message).getAttachmentCount() == 0) {
								continue;
							}

							Message messageToProcess = messageFetcher.fetchMessage(account, account.getInboxFolderName(), message.getUid());
							collectAttachments(messageToProcess, 0, messageToProcess, account);
						}

						// The session always belongs to the current account, whichever account is
						// being processed; it is reused only when available and named after that
						// email, otherwise a new access token is obtained with the password from
						// AccountUtils.getPasswordFromUri.
						String accountId = currentAccount.getEmail();
						String password = AccountUtils.getPasswordFromUri(currentAccount);
						Session curSession = SessionManager.get().getCurSession();
						if(curSession == null || !curSession.isAvailable() || !curSession.getName().equals(accountId)){
							AccessTokenBean tokenBean = ((MailAccount)currentAccount).getAccessToken(password);
							curSession = new Session(accountId, tokenBean.accessToken, ECloudConfig.msAppSecret, 0);
							SessionManager.get().setCurSession(curSession);
						}
						// 云盘上的文件夹创建
						PlatformService platformService = ECloudServiceFactory.get().createPlatformService(curSession);
						// Starts at -11L and becomes the id of a folder named after the processed
						// account's email only when there is something to upload.
						long folderId = -11L;
						if (backupFiles.size() > 0) {
							folderId = platformService.createFolder(folderId, accounts[i].getEmail()).id;
						}
						
						log("账号： "+account.getEmail() +"  folderId : "+folderId);
						// 上传所有附件
						for (File file : backupFiles) {
							log("file : " + file.getPath() +"  name : "+file.getName());
							
							UploadService uploadService = ECloudServiceFactory.get().createUploadService(curSession);
							String md5 = new CreateMD5().getFileMD5String(file);
							String fileName = file.getName();
							// createUploadFile registers the file with its size, MD5 and
							// modification time and returns the id that uploadFile sends the
							// content to; the observer's callbacks do nothing.
							uploadService.uploadFile(Long.valueOf(platformService.createUploadFile(folderId, null, fileName, file.length(), md5, file.lastModified(), file.getAbsolutePath()).uploadFileId).longValue(), file, md5, new UploadService.UploadObserver() {

                                @Override
                                public void onPreparing(UploadService uService) {

                                }

                                @Override
                                public void onProgress(UploadService uService,
                                        long writeSize) {
                                }

                                @Override
                                public void onCommitFile(UploadService uService) {

                                }
                            });
							// A mark is written only after uploadFile returns; indexOf finds it
							// because saved files have distinct paths. An upload that throws ends
							// the run, leaving this and later attachments unmarked for a later
							// day.
							String[] mark = backupMarks.get(backupFiles.indexOf(file));
							markAttachmentBackedUp(account, mark[0], mark[1]);
						}
						// Clearing keeps the next account's uploads to its own attachments and its
						// own folder.
						backupFiles.clear();
						backupMarks.clear();
					}
				}

				log("自动备份结束！");
			} catch (Exception e) {
				log("备份出现异常");
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if (executor != null) {
				log("自动备份结束，清理自动备份线程！");
				executor.shutdown();
				executor = null;
			}
		}

		/**
		 * Walks the part tree depth first, descending into multipart bodies; every addition
		 * follows a check that fewer than 40 were collected, so the count never passes 40.
		 */
		public synchronized void collectAttachments(Part part, int depth, Message messageToProcess, Account account) throws MessagingException {
			if (part.getBody() instanceof Multipart) {
				Multipart mp = (Multipart) part.getBody();
				for (int i = 0; i < mp.getCount() && attachmentCount < 40; i++) {
					collectAttachments(mp.getBodyPart(i), depth + 1, messageToProcess, account);
				}
			} else if (part instanceof LocalStore.LocalAttachmentBodyPart) {

				MimeUtility.unfoldAndDecode(part.getDisposition());
				String contentType = part.getContentType();
				// The name comes from the content type's name parameter, else from the
				// disposition's filename parameter.
				String name = MimeUtility.decode(MimeUtility.getHeaderParameter(MimeUtility.unfold(contentType), "name"));
				String disposition = MimeUtility.unfold(part.getDisposition());

				if (name == null)
					name = MimeUtility.decode(MimeUtility.getHeaderParameter(disposition, "filename"));
				// This part key, the message uid and the account email together form the backed-up
				// marker key.
				String uniqueId = com.fsck.k9.controller.MessagingController.getInstance(K9.app).getPartKey(part);

				// Parts not yet downloaded or already marked are neither saved nor counted toward
				// the limit.
				if (part.getBody() == null) {
					log("附件尚未下载 ： " + name);
				} else if (isAttachmentBackedUp(account, messageToProcess.getUid(), uniqueId)) {
					log("附件已经自动备份过 ： " + name);
				} else {
					File saveAttachmentToDir = saveAttachmentToFile((LocalStore.LocalAttachmentBodyPart) part, name);

					// A failed save returns null and changes neither list nor the count, keeping
					// backupFiles and backupMarks index-aligned.
					if (saveAttachmentToDir != null) {
						backupFiles.add(saveAttachmentToDir);
						attachmentCount++;
						log("updateAutoBackupInfo : " + name);
						// An attachment is marked as backed up only after its upload.
						backupMarks.add(new String[] { messageToProcess.getUid(), uniqueId });
					}
				}
			}
		}

		// 附件存储到本地文件中
		public File saveAttachmentToFile(LocalStore.LocalAttachmentBodyPart part, String name) {
			// Returns null when any step fails, deleting a partly written file; a null name also
			// ends here, since new File throws on it.
			InputStream input = null;
			FileOutputStream saveFileOutput = null;
			File saveFile = null;
			try {
				LocalStore.LocalAttachmentBody body = (LocalStore.LocalAttachmentBody) part.getBody();
				Uri uri = body.getContentUri();
				// 只取文件名部分，避免附件名中的路径写到目录之外
				saveFile = new File(AppStorage.getAttachmentDir(), new File(name).getName());
				// A file with the same name already in the directory gets a numbered name instead.
				for (int n = 1; saveFile.exists(); n++) {
					// For example, with report.pdf present the next names tried are (1)report.pdf,
					// then (2)report.pdf.
					saveFile = new File(AppStorage.getAttachmentDir(), "(" + n + ")" + new File(name).getName());
				}
				saveFileOutput = new FileOutputStream(saveFile);
				input = K9.app.getContentResolver().openInputStream(uri);
				IOUtils.copy(input, saveFileOutput);
			} catch (Exception e) {
				if (saveFile != null) {
					saveFile.delete();
					saveFile = null;
				}
			} finally {
				IOUtils.closeQuietly(saveFileOutput);
				IOUtils.closeQuietly(input);
			}

			return saveFile;
		}
	}

	/**
	 * The key joins email, message uid and part key with underscores; commit makes the mark
	 * durable before the next upload.
	 */
	private void markAttachmentBackedUp(Account account, String msgUid, String uniqueId) {
		SharedPreferences prefs = K9.app.getSharedPreferences("AUTOBACKUP_INFO", Context.MODE_PRIVATE);
		synchronized (prefs) {
			Editor editor = prefs.edit();
			String key = account.getEmail() + "_" + msgUid + "_" + uniqueId;
			log("updateAutoBackupInfo : " + key);
			editor.putBoolean(key, true);
			editor.commit();
		}
	}

	/**
	 * Absent keys read as false, so an attachment never marked by markAttachmentBackedUp counts as
	 * not backed up.
	 */
	private boolean isAttachmentBackedUp(Account account, String msgUid, String uniqueId) {
		SharedPreferences prefs = K9.app.getSharedPreferences("AUTOBACKUP_INFO", Context.MODE_PRIVATE);
		synchronized (prefs) {
			return prefs.getBoolean(account.getEmail() + "_" + msgUid + "_" + uniqueId, false);
		}
	}

}
