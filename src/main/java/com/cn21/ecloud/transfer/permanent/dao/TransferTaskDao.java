/*
 * Persists in-progress transfer tasks in the SQLite table transferTable through a shared
 * TransferDatabase, with insert, lookup, update and delete operations. Single-statement methods
 * acquire the database, run one call and release it in a finally block. Every update goes through
 * the private updateTransfer, which writes only the columns present in the given ContentValues.
 * getAllTransfer and getTransferByType return a live TransferIter that keeps the database acquired
 * until its close() runs, so callers must close it to balance that acquire.
 */
package com.cn21.ecloud.transfer.permanent.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cn21.ecloud.transfer.permanent.TransferDatabase;
import com.cn21.ecloud.transfer.permanent.TransferRecord;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class TransferTaskDao {
	private final static String TRANSFER_TABLE_NAME = "transferTable";
	
	protected TransferDatabase mTransferDB;

	public TransferTaskDao(TransferDatabase transferDB) {
		this.mTransferDB = transferDB;
	}

	public class TransferIter implements Iterator<TransferRecord> {
		private Cursor mCursor;
		/**
		 * Set by the query methods that hand the iterator out, so close() can release the acquire
		 * they made. getTransfer leaves it false because its own finally does the release.
		 */
		private boolean mReleaseOnClose;

		TransferIter(Cursor cursor) {
			mCursor = cursor;
			mCursor.moveToFirst();
		}

		public void close() {
			mCursor.close();
			if (mReleaseOnClose) {
				// Cleared before the release so that a second close() does not release twice.
				mReleaseOnClose = false;
				mTransferDB.releaseDatabase();
			}
		}

		@Override
		public boolean hasNext() {
			if (mCursor.isClosed() || mCursor.isAfterLast())
				return false;
			else
				return true;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

		@Override
		public TransferRecord next() {
			TransferRecord oneRecord = null;

			if (!mCursor.isClosed() && !mCursor.isAfterLast()) {
				oneRecord = new TransferRecord();
				// Column order read by index: recID, taskName, transferType, lastState,
				// createTime, contextString.
				oneRecord.mRecID = mCursor.getLong(0);
				oneRecord.mTaskName =mCursor.getString(1);
				oneRecord.mTransferType = mCursor.getInt(2);
				oneRecord.mLastState = mCursor.getInt(3);
				oneRecord.mCreatTime = mCursor.getLong(4);
				oneRecord.mContextString = mCursor.getString(5);

				mCursor.moveToNext();
			}
			
			return oneRecord;
		}
	}

	public TransferRecord addTransfer(String taskName, int transferType, int lastState, String asyncTask) {
		ContentValues contentValues = new ContentValues();
		
		// Captured once so the stored createTime and the returned mCreatTime are the same value.
		final long creatTime = (new Date()).getTime();
		contentValues.put("taskName", taskName);
		contentValues.put("transferType", transferType);
		contentValues.put("lastState", lastState);
		contentValues.put("createTime", creatTime);
		contentValues.put("contextString", asyncTask);

		SQLiteDatabase db = mTransferDB.acquireDatabase();
		
		try {
			long id = db.insert(TRANSFER_TABLE_NAME, null, contentValues);

			TransferRecord oneRecord = null;
			// insert returns -1 on failure, in which case the method returns null.
			if (id >= 0) {
				oneRecord = new TransferRecord();

				oneRecord.mRecID = id;
				oneRecord.mContextString = asyncTask;
				oneRecord.mCreatTime = creatTime;
				oneRecord.mLastState = lastState;
				oneRecord.mTaskName = taskName;
				oneRecord.mTransferType = transferType;

				return oneRecord;
			} else {
				return null;
			}
		} finally {
			mTransferDB.releaseDatabase();
		}
	}

	public TransferIter getAllTransfer() {
		SQLiteDatabase db = mTransferDB.acquireDatabase();
		// Records whether the acquire passed to the returned iterator. The finally releases only
		// when it did not, for example when the query throws or yields a null cursor.
		boolean handedOff = false;
		
		try {
			Cursor c = db.query(TRANSFER_TABLE_NAME, new String[] { "*" },
					null, null, null, null, null);

			if (c != null) {
				TransferIter iter = new TransferIter(c);
				iter.mReleaseOnClose = true;
				handedOff = true;
				return iter;
			} else
				return null;
		} finally {
			if (!handedOff)
				mTransferDB.releaseDatabase();
		}
	}
	
	public TransferRecord getTransfer(long recID) {
		SQLiteDatabase db = mTransferDB.acquireDatabase();
		
		try {			
			Cursor c = db.query(TRANSFER_TABLE_NAME, new String[] { "*" },
					"recID=?", new String[] { String.valueOf(recID) },
					null, null, null);
			if (c != null) {
				TransferIter iter = new TransferIter(c);
				// Takes the first matching row, or null when no row has this recID.
				TransferRecord record = iter.hasNext()?iter.next():null;
				// Closing here does not release the database, since mReleaseOnClose is false; the
				// finally below does the single release.
				iter.close();
				return record;
			}
			
			return null;
		} finally {
			mTransferDB.releaseDatabase();
		}
	}
	
	public TransferIter getTransferByType(int transferType) {
		SQLiteDatabase db = mTransferDB.acquireDatabase();
		boolean handedOff = false;
		
		try {
			Cursor c = db.query(TRANSFER_TABLE_NAME, new String[] { "*" },
					"transferType=?", new String[] { String.valueOf(transferType) },
					null, null, null);
			if (c != null) {
				TransferIter iter = new TransferIter(c);
				iter.mReleaseOnClose = true;
				handedOff = true;
				return iter;
			} else
				return null;
		} finally {
			if (!handedOff)
				mTransferDB.releaseDatabase();
		}
	}

	public boolean removeTransfer(long transferID) {
		SQLiteDatabase db = mTransferDB.acquireDatabase();
		try {
			int count = db.delete(TRANSFER_TABLE_NAME, "recID=?",
					new String[] { String.valueOf(transferID) });
			
			return count > 0;
		} finally {
			mTransferDB.releaseDatabase();
		}
	}

	public int removeTransferList(List<Long> transferIDList) {
		SQLiteDatabase db = mTransferDB.acquireDatabase();
		try {
			// All deletes commit together. If any delete throws, setTransactionSuccessful is
			// skipped and endTransaction rolls the batch back.
			db.beginTransaction();
			int count = 0;
			for (Long id : transferIDList) {
				// IDs with no matching row add 0, so the total counts only rows actually removed;
				// a repeated ID counts once.
				count += db.delete(TRANSFER_TABLE_NAME, "recID=?",
						new String[] { String.valueOf(id) });
			}
			db.setTransactionSuccessful();
			return count;
		} finally {
			db.endTransaction();
			mTransferDB.releaseDatabase();
		}
	}

	/**
	 * Returns the number of rows changed. Only the keys put in contentValues are written; other
	 * columns keep their stored values.
	 */
	private int updateTransfer(long mRecID, ContentValues contentValues) {
		SQLiteDatabase db = mTransferDB.acquireDatabase();
		
		try {
			return db.update(TRANSFER_TABLE_NAME, contentValues, "recID=?",
					new String[] { String.valueOf(mRecID) });
		} finally {
			mTransferDB.releaseDatabase();
		}
	}

	/**
	 * Overwrites all five data columns from the record, keyed by its mRecID. Returns false when no
	 * row has that ID.
	 */
	public boolean updateTransfer(TransferRecord record) {
		ContentValues contentValues = new ContentValues();

		contentValues.put("taskName", record.mTaskName);
		contentValues.put("transferType", record.mTransferType);
		contentValues.put("lastState", record.mLastState);
		contentValues.put("createTime", record.mCreatTime);
		contentValues.put("contextString", record.mContextString);

		return updateTransfer(record.mRecID, contentValues) > 0;
	}
	
	/**
	 * Changes only lastState; the other columns stay as stored.
	 */
	public boolean updateLastState(long mRecID, int lastState) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("lastState", lastState);
		
		return updateTransfer(mRecID, contentValues) > 0;
	}
	
	public boolean updateTransferContext(long mRecID, String context) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("contextString", context);
				
		return updateTransfer(mRecID, contentValues) > 0;
	}
}
