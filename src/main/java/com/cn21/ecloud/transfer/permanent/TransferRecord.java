package com.cn21.ecloud.transfer.permanent;

/**
 * One row of the transfer table: a task not yet finished, with its JSON context.
 */
public class TransferRecord {
	public long mRecID;
	public String mTaskName;
	public int mTransferType;
	public int mLastState;
	public long mCreatTime;
	public String mContextString;
}
