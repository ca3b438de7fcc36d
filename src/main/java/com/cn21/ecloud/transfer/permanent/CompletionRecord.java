package com.cn21.ecloud.transfer.permanent;

/**
 * One row of the completion table: a finished transfer and where its file lies.
 */
public class CompletionRecord {
	public long mRecID;
	public String mTaskName;
	public int mTransferType;
	public long mCompleteTime;
	public String mLocalFilePath;
	public String mContextString;
	public long mContentLength;
}
