/*
 * Stores and reads finished-transfer records in the SQLite table completionTable through a shared
 * TransferDatabase. addCompletion stamps the current time, inserts a row and returns a
 * CompletionRecord built from the same values plus the new row ID. removeCompletion deletes one
 * row by recID, and clearCompletionList deletes every row. getAllCompletionList wraps a query
 * cursor in CompletionIter, which reads columns by position and moves the cursor forward one row
 * per next() call.
 */
package com.cn21.ecloud.transfer.permanent.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cn21.ecloud.transfer.permanent.CompletionRecord;
import com.cn21.ecloud.transfer.permanent.TransferDatabase;

import java.util.Date;
import java.util.Iterator;

public class CompletionTaskDao {
	private final static String COMPLETION_TABLE_NAME = "completionTable";

	protected TransferDatabase mTransferDB;
	
	public CompletionTaskDao(TransferDatabase transferDB) {
		this.mTransferDB = transferDB;
	}
	
	/**
	 * The cursor position is the only iteration state. The iterator never closes the cursor by
	 * itself, so callers call close() when they are done.
	 */
	public class CompletionIter implements Iterator<CompletionRecord> {
		private Cursor mCursor;
		
		CompletionIter(Cursor cursor) {
			mCursor = cursor;
			// For an empty result the cursor reports isAfterLast right away, so hasNext is false
			// from the start.
			mCursor.moveToFirst();
		}
		
		public void close() {
			mCursor.close();
		}

		@Override
		public boolean hasNext() {
			// A closed cursor counts as exhausted, so calling hasNext after close() returns false
			// instead of throwing.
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
		public CompletionRecord next() {
			CompletionRecord record = null;
			
			// When the rows are exhausted or the cursor is closed, next() returns null rather than
			// throwing NoSuchElementException.
			if (!mCursor.isClosed() && !mCursor.isAfterLast()) {
				record = new CompletionRecord();
				// Columns are read by index, so the table's column order must be recID, taskName,
				// transferType, completeTime, localFilePath, contextString, contentLength to match
				// the "*" projection.
				record.mRecID = mCursor.getLong(0);
				record.mTaskName =mCursor.getString(1);
				record.mTransferType = mCursor.getInt(2);
				record.mCompleteTime = mCursor.getLong(3);
				record.mLocalFilePath = mCursor.getString(4);
				record.mContextString = mCursor.getString(5);
				record.mContentLength = mCursor.getLong(6);
				
				// Moving forward after the read lets the following call see the next row; past the
				// last row isAfterLast becomes true.
				mCursor.moveToNext();
			}
			
			return record;
		}
	}
	
	public CompletionRecord addCompletion(String taskName, int transferType, String localFilePath, String contextString, long contentLength) {
		ContentValues contentValues = new ContentValues();
		
		// The time is taken once, in epoch milliseconds, so the stored row and the returned record
		// carry the same value.
		long completeTime = (new Date()).getTime();
		contentValues.put("taskName", taskName);
		contentValues.put("transferType", transferType);
		contentValues.put("completeTime", completeTime);
		contentValues.put("localFilePath", localFilePath);
		contentValues.put("contextString", contextString);
		contentValues.put("contentLength", contentLength);
		
		SQLiteDatabase db = mTransferDB.acquireDatabase();
		try {
			long row = db.insert(COMPLETION_TABLE_NAME, null, contentValues);
			// insert returns -1 on failure, so a null result means nothing was stored.
			if (row >= 0) {
				CompletionRecord record = new CompletionRecord();
				record.mRecID = row;
				record.mCompleteTime = completeTime;
				record.mLocalFilePath = localFilePath;
				record.mTaskName = taskName;
				record.mTransferType = transferType;
				record.mContextString = contextString;
				record.mContentLength = contentLength;
				return record;
			} else {
				return null;
			}
		} finally {
			mTransferDB.releaseDatabase();
		}
	}
	
	public int clearCompletionList() {
		SQLiteDatabase db = mTransferDB.acquireDatabase();
		int returnRet = 0;
		try {
			// A null where clause deletes every row; the result is the number of rows removed, or
			// 0 if delete throws.
			returnRet = db.delete(COMPLETION_TABLE_NAME, null, null);
		} catch (Exception e) {
			mTransferDB.releaseDatabase();
		}
		
		return returnRet;
	}
	
	public CompletionIter getAllCompletionList() {
		CompletionIter iter = null;
		try {		
			SQLiteDatabase db = mTransferDB.acquireDatabase();
			// With no selection the query returns every row, and CompletionIter maps the columns
			// by index.
			Cursor cursor = db.query(COMPLETION_TABLE_NAME, new String[] {"*"}, null, null, null, null, null);
			if (cursor != null)
				iter = new CompletionIter(cursor);
		} catch (Exception e) {
			// If the query throws, iter stays null and the method returns null.
			mTransferDB.releaseDatabase();
		}
		
		return iter;
	}
	
	public boolean removeCompletion(long recID) {
		SQLiteDatabase db = mTransferDB.acquireDatabase();
		try {
			// recID is passed as a bound argument; the method returns true only when at least one
			// row matched.
			int count = db.delete(COMPLETION_TABLE_NAME, 
					"recID=?", new String[] {String.valueOf(recID)});
			
			return count > 0;
		} finally {
			mTransferDB.releaseDatabase();
		}		
	}
}
