/*
 * Holds the state of one download: file ID, expected length and MD5, destination, display name,
 * bytes completed and temp file path. It converts that state to and from a JSON string for
 * persistence. The temp file is created lazily, either by prepare or during restore when the
 * stored JSON has none, inside a temp directory shared through static accessors. destroy deletes
 * the temp file and sets a flag that the download task checks before it starts.
 */
package com.cn21.ecloud.transfer;

import common.lib.app.transfer.AppContext;

import com.cn21.ecloud.service.ECloudPathManager;

import java.io.File;
import java.io.IOException;
import java.io.InvalidObjectException;

import org.json.JSONException;
import org.json.JSONObject;

public final class ECloudDownloadTaskContext extends AppContext {
	private final static String SERNAME_FILE_ID = "fileID";
	private final static String SERNAME_CONTENT_LENGTH = "contentLength";
	private final static String SERNAME_BYTES_COMPLETED = "bytesCompleted";
	private final static String SERNAME_FILE_MD5_HASH = "fileMD5Hash";
	private final static String SERNAME_TASK_NAME = "taskName";
	private final static String SERNAME_DEST_FILE_PATH = "destFilePath";
	private final static String SERNAME_TEMP_FILE_PATH = "tempFilePath";

	/**
	 * Read from the path manager when the class loads, so the app path should be set before this
	 * class is first used. ECloudTransferManager.init replaces it through setTempTransferDir.
	 */
	private static String mTempTransferDir = ECloudPathManager.get().getTransferTmpdir();

	public synchronized static String getTempTransferDir() {
		return mTempTransferDir;
	}

	public synchronized static void setTempTransferDir(String tempTransferDir) {
		mTempTransferDir = tempTransferDir;
	}

	private Long mFileID = null;

	private String mFileMD5Hash;

	private String mDestFilePath;

	private String mTaskName;

	private String mTempFilePath;
	private boolean mbDestroy = false;

	/**
	 * Bytes completed and the temp path stay unset here until prepare runs.
	 */
	public ECloudDownloadTaskContext(long fileID, long contentLen, String fileMD5Hash, String destFilePath) {
		super(0);
		mFileID = Long.valueOf(fileID);
		mContentLength = contentLen;
		mFileMD5Hash = fileMD5Hash;
		mDestFilePath = destFilePath;
	}

	public ECloudDownloadTaskContext(String jsonContext) throws IOException {
		super(0);
		restore(jsonContext);
	}

	/**
	 * For example, file ID 42, hash "ab12" and time 1000 give "42_ab12_1000.dltmp". If that name
	 * exists, 1001 is tried next, and so on. A failure in createNewFile throws IOException.
	 */
	private void createTempFile() throws IOException {
		File tempDir = new File(getTempTransferDir());
		tempDir.mkdirs();
		long now = System.currentTimeMillis();
		// bump the timestamp until an unused file name is found
		while (true) {
			String fileName = String.valueOf(mFileID) + "_" + String.valueOf(mFileMD5Hash) + "_" + String.valueOf(now)
					+ ".dltmp";
			now += 1L;

			File file = new File(tempDir, fileName);
			if (!file.exists()) {
				file.createNewFile();
				mTempFilePath = file.getAbsolutePath();
				break;
			}
		}
	}

	public String buildContextString() throws IOException {
		JSONObject jobj = new JSONObject();
		try {
			// The temp path is left out while it is null, so restore sees it missing and creates a
			// new one.
			synchronized (this) {
				jobj.put(SERNAME_FILE_ID, mFileID);
				jobj.put(SERNAME_CONTENT_LENGTH, mContentLength);
				jobj.put(SERNAME_BYTES_COMPLETED, mBytesCompleted);
				jobj.put(SERNAME_FILE_MD5_HASH, mFileMD5Hash);
				jobj.put(SERNAME_TASK_NAME, mTaskName);
				jobj.put(SERNAME_DEST_FILE_PATH, mDestFilePath);
				if (mTempFilePath != null) {
					jobj.put(SERNAME_TEMP_FILE_PATH, mTempFilePath);
				}
			}
			return jobj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			// JSON errors are reported as IOException, so callers only handle IO failures.
			throw new IOException("Failed to build context string!");
		}
	}

	public void destroy() throws IOException {
		// The destroyed flag is set whether or not a temp file existed or its deletion worked.
		if (mTempFilePath != null) {
			File file = new File(mTempFilePath);
			file.delete();
		}

		mbDestroy = true;
	}

	public final synchronized String getDestFilePath() {
		return mDestFilePath;
	}

	public final synchronized long getFileID() {
		return mFileID;
	}

	public synchronized String getFileMD5Hash() {
		return mFileMD5Hash;
	}

	public synchronized String getTaskName() {
		return mTaskName;
	}

	public final synchronized String getTempFilePath() {
		return mTempFilePath;
	}

	/**
	 * Not synchronized. The download task reads it while holding the context lock.
	 */
	public boolean isDestroy() {
		return mbDestroy;
	}

	public final boolean match(long fileID, long contentLength, String fileMD5Hash, String destFilePath) {
		// The hash is compared ignoring case and the path exactly. fileMD5Hash and destFilePath
		// must not be null, or this throws NullPointerException.
		return fileID == mFileID.longValue() && contentLength == mContentLength && fileMD5Hash.equalsIgnoreCase(mFileMD5Hash)
				&& destFilePath.equals(mDestFilePath);
	}

	public void prepare() throws IOException {
		// An empty path counts as missing, which is what optString gives when the key is absent.
		if (mTempFilePath == null || mTempFilePath.length() == 0) {
			createTempFile();
		}
	}

	private void restore(String str) throws IOException {
		try {
			JSONObject jobj = new JSONObject(str);
			synchronized (this) {
				mFileID = jobj.getLong(SERNAME_FILE_ID);
				mContentLength = jobj.getLong(SERNAME_CONTENT_LENGTH);
				// The file ID, length, hash and destination are required, and any missing one ends
				// in InvalidObjectException. Bytes completed defaults to 0 and the task name to an
				// empty string.
				mBytesCompleted = jobj.optLong(SERNAME_BYTES_COMPLETED);
				mFileMD5Hash = jobj.getString(SERNAME_FILE_MD5_HASH);
				mTaskName = jobj.optString(SERNAME_TASK_NAME, "");
				mDestFilePath = jobj.getString(SERNAME_DEST_FILE_PATH);
				mTempFilePath = jobj.optString(SERNAME_TEMP_FILE_PATH);
				if (mTempFilePath == null || mTempFilePath.length() == 0) {
					try {
						createTempFile();
					} catch (IOException e) {
						// ignored: prepare() retries creating the temp file
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			throw new InvalidObjectException("Failed to parse context!");
		}
	}

	public final synchronized void setDestFilePath(String filePath) {
		mDestFilePath = filePath;
	}

	public final synchronized void setFileID(long fileID) {
		this.mFileID = fileID;
	}

	public synchronized void setTaskName(String taskName) {
		mTaskName = taskName;
	}
}
