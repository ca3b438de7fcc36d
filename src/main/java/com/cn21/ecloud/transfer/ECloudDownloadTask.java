/*
 * Runs one resumable download as a transfer task. doTransfer takes the current session and opens
 * platform and download services. It resumes writing into a temp file from that file's actual
 * length, checks the size and MD5, and then renames the temp file to the destination. Progress
 * goes into the task context and is persisted through the serializer, so a task rebuilt by the
 * serializer constructor can continue. cancel and doTransfer share the service fields under the
 * task's lock. kill destroys both the context and the serializer.
 */
package com.cn21.ecloud.transfer;

import common.lib.app.transfer.AppContext;
import common.lib.app.transfer.DialogUtils;

import app.task.Logger;

import com.cn21.ecloud.service.SessionManager;
import com.cn21.ecloud.transfer.exception.FileChecksumFailedException;
import com.cn21.ecloud.transfer.permanent.ECloudTransferSerializer;
import com.cn21.sdk.ecloud.netapi.DownloadService;
import com.cn21.sdk.ecloud.netapi.ECloudServiceFactory;
import com.cn21.sdk.ecloud.netapi.PlatformService;
import com.cn21.sdk.ecloud.netapi.Session;
import com.cn21.sdk.ecloud.netapi.exception.ECloudResponseException;
import com.cn21.sdk.ecloud.utils.CreateMD5;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.OutputStream;
import java.util.concurrent.CancellationException;

import org.apache.commons.io.IOExceptionWithCause;

public final class ECloudDownloadTask extends DialogUtils {
	/**
	 * The same file ID and destination always give the same ID. For example, 42 and
	 * "/sdcard/a.txt" give "d_42|/sdcard/a.txt".
	 */
	private static String generateToken(long taskID, String destPath) {
		return "d_" + taskID + "|" + destPath;
	}

	private ECloudDownloadTaskContext mTaskContext = null;
	private PlatformService mPlatformService = null;
	private DownloadService mDownloadService = null;
	private ECloudTransferSerializer mSerializer = null;

	public ECloudDownloadTask(ECloudDownloadTaskContext context, ECloudTransferSerializer serilizer) {
		mTaskID = generateToken(context.getFileID(), context.getDestFilePath());
		mTaskContext = context;
		mSerializer = serilizer;
	}

	/**
	 * Rebuilds a task from its persisted context. It throws NotSerializableException when there is
	 * no serializer and IOException when nothing is stored, and parse errors from the context
	 * constructor propagate.
	 */
	public ECloudDownloadTask(ECloudTransferSerializer serilizer) throws IOException {
		mSerializer = serilizer;
		if (mSerializer == null) {
			throw new NotSerializableException("No serializer for this context!");
		}
		String contextString = mSerializer.readContext();
		if (contextString == null) {
			throw new IOException("No task context found");
		} else {
			mTaskContext = new ECloudDownloadTaskContext(contextString);
			mTaskID = generateToken(mTaskContext.getFileID(), mTaskContext.getDestFilePath());
		}
	}

	@Override
	public void cancel() {
		// Uses the same lock as the service creation and release blocks in doTransfer, so an abort
		// only reaches services that are live. A cancel that arrives before the services exist is
		// caught by the isCancelled check.
		synchronized (this) {
			super.cancel();

			if (mPlatformService != null) {
				mPlatformService.abortService();
			}
			if (mDownloadService != null) {
				mDownloadService.abortService();
			}
		}
	}

	@Override
	protected void doTransfer() throws CancellationException, IOException, IOExceptionWithCause {
		Session session = SessionManager.get().getCurSession();
		// Without a session the transfer fails at once with a wrapped response error of code 9,
		// before any service is created.
		if (session == null) {
			throw new IOExceptionWithCause(new ECloudResponseException(9, "Session not available!"));
		}
		try {
			synchronized (this) {
				if (isCancelled()) {
					throw new CancellationException();
				}
				mPlatformService = ECloudServiceFactory.get().createPlatformService(session);
				mDownloadService = ECloudServiceFactory.get().createDownloadService(session);
			}

			long taskID = 0L;
			long contentLength = 0L;
			String destFilePath = null;
			File tmpFile = null;
			String md5Hash = null;
			long bytesSkiped = 0;

			// Locking the context gives a consistent snapshot of its fields. A destroyed context
			// is treated like a cancel and also sets the cancelled flag.
			synchronized (mTaskContext) {
				if (isCancelled() || mTaskContext.isDestroy()) {
					mbCancelled = true;
					throw new CancellationException();
				} else {
					// Creates the temp file if the context has none recorded yet.
					mTaskContext.prepare();

					taskID = mTaskContext.getFileID();
					bytesSkiped = mTaskContext.getBytesCompleted();
					contentLength = mTaskContext.getContentLength();
					destFilePath = mTaskContext.getDestFilePath();
					tmpFile = new File(mTaskContext.getTempFilePath());
					md5Hash = mTaskContext.getFileMD5Hash();

					// The stored completed count is only logged. For example, with 300 KB stored
					// and a 250 KB file, the request resumes at 250 KB.
					final long tmpFileLen = tmpFile.length();
					if (tmpFileLen != mTaskContext.getBytesCompleted()) {
						// warning:上次的下载断点file不存在或者不一致
						Logger.warn("Download", "Last downloaded size not match current file length! last=" + mTaskContext.getBytesCompleted() + " current=" + tmpFileLen);
					}
					// resume from the actual length of the temp file
					bytesSkiped = tmpFileLen;
				}
			}

			final String downloadUrl = mPlatformService.getFileDownloadUrl(taskID);
			boolean bAppend = true;
			// temp file longer than the content: start over
			if(bytesSkiped > contentLength) {
				bytesSkiped = 0L;
				bAppend = false;
			}
			// For example, with a length of 1000 and 400 bytes skipped, 600 bytes are requested
			// and appended. With 1200 bytes skipped, the file is truncated and all 1000 bytes are
			// requested.
			long nBytesDownload = contentLength - bytesSkiped;
			OutputStream outputStream = new FileOutputStream(tmpFile, bAppend);
			try {
				mDownloadService.download(downloadUrl, bytesSkiped, nBytesDownload, outputStream, new DownloadService.DownloadObserver() {
					// persist the context every 100 KB of progress
					private final static long BYTES_TRANSFER_TO_SAVE = 100 * 1024;
					private long mLastBytesSave = 0;

					@Override
					public void onConnected(DownloadService service) {
					}

					@Override
					public void onProgress(DownloadService service, long downloaded, long count) {
						final long nBytesCompleted = downloaded;
						mTaskContext.setBytesCompleted(nBytesCompleted);
						// mLastBytesSave starts at 0, so the first save happens at the first
						// report of at least 102400 bytes. After a save at 150000, the next one
						// comes at 252400 or more. A failed write is only printed and the download
						// carries on.
						if (nBytesCompleted - mLastBytesSave >= BYTES_TRANSFER_TO_SAVE) {
							mLastBytesSave = nBytesCompleted;
							try {
								mSerializer.writeContext(mTaskContext.buildContextString());
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				});
				outputStream.flush();
			} finally {
				outputStream.close();
			}

			// The size is checked before the more costly hash. A mismatch in either check raises
			// FileChecksumFailedException and leaves the file at its temp path.
			if (contentLength != tmpFile.length()) {
				throw new FileChecksumFailedException("Download file size not match!");
			}
			final String downhash = new CreateMD5().getFileMD5String(tmpFile);
			// The comparison ignores case, and a null expected hash never matches.
			if(!downhash.equalsIgnoreCase(md5Hash)){
				throw new FileChecksumFailedException("Download file hash not match!");
			}

			File dest = new File(destFilePath);
			// An existing destination is deleted first so the rename can take its place. The
			// parent directories are then created if they are missing.
			if (dest.exists()) {
				dest.delete();
			}
			dest.getParentFile().mkdirs();
			if(!tmpFile.renameTo(dest)) {
				throw new IOException("Failed to move file to dest path!");
			}
		} catch (ECloudResponseException e) {
			// Response errors are rethrown wrapped, so callers only see IO failures.
			throw new IOExceptionWithCause(e);
		} finally {
			// Release happens under the cancel lock and the fields are set to null, so a later
			// cancel does not abort a released service.
			synchronized (this) {
				if (mPlatformService != null) {
					ECloudServiceFactory.get().releasePlatformService(mPlatformService);
					mPlatformService = null;
				}
				if (mDownloadService != null) {
					ECloudServiceFactory.get().releaseDownloadService(mDownloadService);
					mDownloadService = null;
				}
			}
		}
	}

	@Override
	public String getName() {
		return mTaskContext.getTaskName();
	}

	@Override
	public AppContext getTaskContext() {
		return mTaskContext;
	}

	@Override
	public void kill() {
		// The isKilled guard makes repeat calls do nothing. A failure to destroy the context is
		// only printed, and the serializer is still destroyed.
		if (!isKilled()) {
			super.kill();

			try {
				mTaskContext.destroy();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (mSerializer != null) {
				mSerializer.destroy();
			}
		}
	}

	@Override
	public boolean prepare() throws IOException {
		if (super.prepare()) {
			return true;
		}
		return false;
	}

	public void setName(String taskName) {
		mTaskContext.setTaskName(taskName);
	}
}
