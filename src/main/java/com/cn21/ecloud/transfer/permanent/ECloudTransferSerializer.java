/*
 * Saves and loads one transfer's context string in record recID through the transfer DAO, and
 * deletes that record when the task is destroyed.
 */
package com.cn21.ecloud.transfer.permanent;

import com.cn21.ecloud.transfer.permanent.dao.TransferTaskDao;

import java.io.IOException;

public final class ECloudTransferSerializer {
	private long mRecID;
    private TransferTaskDao mTransferTaskDao;
	
	public ECloudTransferSerializer(TransferTaskDao transferTaskDao, long recID) {
		mTransferTaskDao = transferTaskDao;
		mRecID = recID;
	}

	public boolean destroy() {
		return mTransferTaskDao.removeTransfer(mRecID);
	}

	/**
	 * Returns null when no record exists for the id, which the restoring task constructor treats
	 * as an error.
	 */
	public String readContext() throws IOException {
		TransferRecord record = mTransferTaskDao.getTransfer(mRecID);
		if(record != null) {
			return record.mContextString;
		}

		return null;
	}

	public void writeContext(String contextString) throws IOException {
		mTransferTaskDao.updateTransferContext(mRecID, contextString);	
	}
}
