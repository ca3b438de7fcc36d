/*
 * Holds the state of one upload: target folder, local path, name on the server, MD5, upload id and
 * byte counts. It turns that state into a JSON string and back for storage. The upload task
 * updates these fields from its worker thread and saves the output of buildContextString, and a
 * restored task parses it back through the string constructor. Most accessors synchronize on the
 * instance, which is also the lock the task holds while it reads several fields together.
 */
package com.cn21.ecloud.transfer;

import core.base.app.transfer.AppContext;

import java.io.File;
import java.io.IOException;
import java.io.InvalidObjectException;

import org.json.JSONException;
import org.json.JSONObject;

public class ECloudUploadTaskContext extends AppContext {
    private static final String SERNAME_BYTES_COMPLETED = "bytesCompleted";
    private static final String SERNAME_CONTENT_LENGTH = "contentLength";
    private static final String SERNAME_FILE_MD5_HASH = "fileMD5Hash";
    private static final String SERNAME_LOCAL_FILE_PATH = "localFilePath";
    private static final String SERNAME_NEW_FILE_NAME = "newFileName";
	private static final String SERNAME_PARENT_ID = "parentID";
    private static final String SERNAME_TASK_NAME = "taskName";
    private static final String SERNAME_UPLOAD_ID = "uploadID";
	private String mFileMD5Hash;
    boolean mbDestroy = false;
    private String mLocalFilePath;
    private long mParentID;
    private String mNewFileName;
    private String mTaskName;
    private Long mUploadID;

	/**
	 * The content length is taken from the file size now; a null or empty localFileName falls back
	 * to the last part of filePath.
	 */
	public ECloudUploadTaskContext(long parentID, Long uploadID,
                                   String filePath, String localFileName) {
		super(1);
		mParentID = parentID;
		mUploadID = uploadID;
		mLocalFilePath = filePath;
		mContentLength = new File(filePath).length();
		// Must come after mLocalFilePath is set, because the name fallback reads it.
		setNewFileName(localFileName);
	}
    
    public ECloudUploadTaskContext(String contextString) throws IOException {
    	super(1);
		restore(contextString);
    }

	@Override
	public void prepare() throws IOException {
	}

    /**
     * parentID, contentLength and localFilePath are required, and a missing one ends in
     * InvalidObjectException. bytesCompleted defaults to 0, and the hash and task name default to
     * "".
     */
    private void restore(String contextString) throws IOException {
        try {
            JSONObject jsonObject = new JSONObject(contextString);
			synchronized(this) {
				mParentID = jsonObject.getLong(SERNAME_PARENT_ID);
				mContentLength = jsonObject.getLong(SERNAME_CONTENT_LENGTH);
				mBytesCompleted = jsonObject.optLong(SERNAME_BYTES_COMPLETED);
				mFileMD5Hash = jsonObject.optString(SERNAME_FILE_MD5_HASH);
				mTaskName = jsonObject.optString(SERNAME_TASK_NAME, "");
				mLocalFilePath = jsonObject.getString(SERNAME_LOCAL_FILE_PATH);
				mNewFileName = jsonObject.optString(SERNAME_NEW_FILE_NAME);
				// Runs after mLocalFilePath is set, so the fallback takes the file name from the
				// path.
				if(mNewFileName == null || mNewFileName.length() == 0)
					setNewFileName(null);

				// Without a stored upload id there is no server-side upload to resume, so progress
				// restarts from zero.
				if(jsonObject.has(SERNAME_UPLOAD_ID))
					mUploadID = jsonObject.getLong(SERNAME_UPLOAD_ID);
				else {
					mUploadID = null;

					// Reset transferred bytes to zero
					mBytesCompleted = 0;
				}
			}
        }
        catch(JSONException e) {
            e.printStackTrace();
            throw new InvalidObjectException("Failed to parse context!");
        }
    }

    /**
     * The name and upload id are left out when null, so restore sees them as absent and applies
     * its defaults.
     */
    public String buildContextString() throws IOException {
        JSONObject contextJObject = new JSONObject();
        try {
			synchronized(this) {
				contextJObject.put(SERNAME_PARENT_ID, mParentID);
				contextJObject.put(SERNAME_CONTENT_LENGTH, mContentLength);
				contextJObject.put(SERNAME_BYTES_COMPLETED, mBytesCompleted);
				contextJObject.put(SERNAME_FILE_MD5_HASH, mFileMD5Hash);
				contextJObject.put(SERNAME_TASK_NAME, mTaskName);
				contextJObject.put(SERNAME_LOCAL_FILE_PATH, mLocalFilePath);
				if(mNewFileName != null)
					contextJObject.put(SERNAME_NEW_FILE_NAME, mNewFileName);
				if(mUploadID != null)
					contextJObject.put(SERNAME_UPLOAD_ID, mUploadID);
			}
		}
		catch(JSONException e) {
			e.printStackTrace();
			throw new IOException("Failed to build context string!");
		}

        return contextJObject.toString();
    }

	@Override
	public void destroy() throws IOException {
		// The upload task reads this flag through isDestroy and treats it as a cancellation.
		mbDestroy = true;
	}

	public synchronized String getFileMD5Hash() {
		return mFileMD5Hash;
	}

	public final synchronized String getLocalFilePath() {
		return mLocalFilePath;
	}

	public final synchronized String getNewFileName() {
		return mNewFileName;
	}
	
	public final synchronized long getParentID() {
		return mParentID;
	}

	public synchronized String getTaskName() {
		return mTaskName;
	}

	public final synchronized Long getUploadID() {
		return mUploadID;
	}

	public boolean isDestroy() {
		return mbDestroy;
	}
	public synchronized void setFileMD5Hash(String md5Str) {
		this.mFileMD5Hash = md5Str;
	}

	public final synchronized void setLocalFilePath(String localFilePath) {
		this.mLocalFilePath = localFilePath;
	}

	/**
	 * For example, a null name with path "/sdcard/a/b.jpg" gives "b.jpg".
	 */
	public final synchronized void setNewFileName(String newFileName) {
		if(newFileName == null || newFileName.length() == 0) {
			// If new file name is null, use file name in local file path
			File file = new File(mLocalFilePath);
			newFileName = file.getName();
		}

		mNewFileName = newFileName;
	}

	public final synchronized void setParentID(long parentID) {
		this.mParentID = parentID;
	}

	public synchronized void setTaskName(String taskName) {
		this.mTaskName = taskName;
	}

	public final synchronized void setUploadID(Long uploadID) {
		this.mUploadID = uploadID;
	}
}
