/*
 * Uploads one local file to cloud storage in steps that can be resumed, keeping progress in an
 * ECloudUploadTaskContext and writing it out through ECloudTransferSerializer after each step.
 * doTransfer takes the current session and creates a platform service and an upload service. It
 * then computes the file MD5 if the context has none, asks the platform service for an upload id
 * if none is stored, and streams the file. The MD5 and upload id are saved as soon as they are
 * obtained, so a task rebuilt from the serializer skips the steps already done. cancel may run on
 * another thread and aborts whichever services exist, so creating, releasing and aborting services
 * share the task's monitor, while context fields are read and written under the context's monitor.
 */
package com.cn21.ecloud.transfer;

import core.base.app.transfer.DialogUtils;
import core.base.app.transfer.AppContext;

import com.cn21.ecloud.service.SessionManager;
import com.cn21.ecloud.transfer.permanent.ECloudTransferSerializer;
import com.cn21.sdk.ecloud.netapi.ECloudServiceFactory;
import com.cn21.sdk.ecloud.netapi.PlatformService;
import com.cn21.sdk.ecloud.netapi.Session;
import com.cn21.sdk.ecloud.netapi.UploadService;
import com.cn21.sdk.ecloud.netapi.exception.ECloudResponseException;
import com.cn21.sdk.ecloud.utils.CreateMD5;

import java.io.File;
import java.io.IOException;
import java.io.NotSerializableException;
import java.util.concurrent.CancellationException;

import org.apache.commons.io.IOExceptionWithCause;

public class ECloudUploadTask extends DialogUtils{
	private ECloudUploadTaskContext mTaskContext;
	private UploadService mUploadService;
	private PlatformService mPlatformService;
	private ECloudTransferSerializer mSerializer;
	public ECloudUploadTask(ECloudUploadTaskContext taskContext, ECloudTransferSerializer serializer) {
		mTaskContext = taskContext;
		// The restoring constructor builds the id the same way, so a task read back from storage
		// keeps the same id, for example "ul_42_a.txt" for parent 42 and name "a.txt".
		mTaskID = generateToken(taskContext.getParentID(), taskContext.getNewFileName());
		mSerializer = serializer;
	}
	
	/**
	 * Restores a task from its stored record: a null serializer gives NotSerializableException, a
	 * missing record gives IOException, and a malformed string fails inside the context
	 * constructor.
	 */
	public ECloudUploadTask(ECloudTransferSerializer serializer) throws IOException {
		mSerializer = serializer;
		if(mSerializer == null)
			throw new NotSerializableException("No serializer for this context!");

		String contextStr = mSerializer.readContext();
		if(contextStr == null)
			throw new IOException("No task context found");
		
		mTaskContext = new ECloudUploadTaskContext(contextStr);
		mTaskID = generateToken(mTaskContext.getParentID(), mTaskContext.getNewFileName());
	}

	// Task id: "ul_" + parent folder id + "_" + new file name
	private static String generateToken(long parentFolderId, String newFileName) {
		return "ul_" + parentFolderId + "_" + newFileName;
	}
	
	@Override
	protected void doTransfer() throws CancellationException, IOException,
			IOExceptionWithCause {
		// Without a logged-in session nothing starts; the response exception is wrapped so callers
		// see an IOException.
		Session session = SessionManager.get().getCurSession();
		if (session == null) {
			throw new IOExceptionWithCause(new ECloudResponseException(9,
					"Session not available!"));
		}

		try {
			// Checking for cancellation and creating both services under one lock means cancel()
			// sees either neither service or both, and a cancel before this point never creates
			// them.
			synchronized(this) {
				if(isCancelled())
					throw new CancellationException();

				mPlatformService = ECloudServiceFactory.get().createPlatformService(session);
				mUploadService = ECloudServiceFactory.get().createUploadService(session);
			}

			final File file;
			String md5Str;
			Long uploadFileId; 
			long parentFolderId;
			String newFileName;
			
			// Takes a consistent snapshot of the context; a context destroyed by kill() counts as
			// a cancellation.
			synchronized(mTaskContext) {
				if(isCancelled() || mTaskContext.isDestroy()) {
					mbCancelled = true;
					throw new CancellationException();
				}

				file = new File(mTaskContext.getLocalFilePath());

				md5Str = mTaskContext.getFileMD5Hash();
				uploadFileId = mTaskContext.getUploadID();
				parentFolderId = mTaskContext.getParentID();
				newFileName = mTaskContext.getNewFileName();
			}

			// An empty string counts as missing, because restore reads an absent hash as "".
			// Hashing reads the whole file, so it runs outside the lock.
			if(md5Str == null || md5Str.length() == 0) {
				// Calculate file md5 
				md5Str = new CreateMD5().getFileMD5String(file);

				synchronized(mTaskContext) {
					if(isCancelled()) {
						mbCancelled = true;
						throw new CancellationException();
					}

					mTaskContext.setFileMD5Hash(md5Str);
				}

				// Persisted outside the lock; buildContextString takes the context lock itself.
				mSerializer.writeContext(mTaskContext.buildContextString());
			}

			if(isCancelled()) {
				throw new CancellationException();
			}
			
			// A null upload id means no upload file exists on the server yet; once one is created
			// and saved, a resumed task reuses it.
			if(uploadFileId == null) {
				uploadFileId = mPlatformService.createUploadFile(
						parentFolderId, null, newFileName, file.length(),
						md5Str, file.lastModified(), file.getAbsolutePath()).uploadFileId;

				synchronized(mTaskContext) {
					if(isCancelled()) {
						mbCancelled = true;
						throw new CancellationException();
					}

					mTaskContext.setUploadID(uploadFileId);
				}

				mSerializer.writeContext(mTaskContext.buildContextString());
			}

			if(isCancelled()) {
				throw new CancellationException();
			}

			mUploadService.uploadFile(uploadFileId, file, md5Str, 
					new UploadService.UploadObserver() {
				// 100 << 10 is 102400 bytes.
				private static final long BYTES_TRANSFER_TO_SAVE = 100 << 10;
				private long mLastBytesSave = 0;
	
				@Override
				public void onPreparing(UploadService service) {
				}
	
				@Override
				public void onProgress(UploadService service, long bytesCompleted) {
					mTaskContext.setBytesCompleted(bytesCompleted);
	
					// Saves only after at least 102400 more bytes, e.g. reports of 50000 and
					// 110000 save at 110000, and the next save comes at 212400 or later. A failed
					// save is only printed and the upload goes on.
					if(bytesCompleted - mLastBytesSave >= BYTES_TRANSFER_TO_SAVE) {
						mLastBytesSave = bytesCompleted;
						try {
							mSerializer.writeContext(mTaskContext.buildContextString());
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
	
				@Override
				public void onCommitFile(UploadService service) {
				}
	
			});
		}
		catch(ECloudResponseException e) {
			throw new IOExceptionWithCause(e);
		}
		finally {
			// Services are released and set to null under the lock, so a later cancel() does not
			// abort a released service.
			synchronized(this) {
				if(mPlatformService != null) {
					ECloudServiceFactory.get().releasePlatformService(mPlatformService);
					mPlatformService = null;
				}

				if(mUploadService != null) {
					ECloudServiceFactory.get().releaseUploadService(mUploadService);
					mUploadService = null;
				}
			}
		}
	}
	
	public String getName() {
		return mTaskContext.getTaskName();
	}

	public AppContext getTaskContext() {
		return mTaskContext;
	}

	/**
	 * Besides marking the task cancelled, aborts any live service so a blocking network call in
	 * doTransfer returns early.
	 */
	public void cancel() {
		synchronized(this) {
			super.cancel();
	
			if(mPlatformService != null) {
				mPlatformService.abortService();
			}

			if(mUploadService != null) {
				mUploadService.abortService();
			}
		}
	}

	/**
	 * Runs once per task: it marks the context destroyed so a running doTransfer stops at its next
	 * check, then removes the stored record.
	 */
	public void kill() {
		if(!isKilled()) {
			super.kill();

			try {
				mTaskContext.destroy();
			} catch (IOException e) {
				e.printStackTrace();
			}
	
			if(mSerializer != null) {
				mSerializer.destroy();
			}
		}
	}

	public void setName(String name) {
		mTaskContext.setTaskName(name);
	}
}
