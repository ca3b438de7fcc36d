/*
 * Manages transfers that persist download and upload tasks through a DAO and passes task events on
 * to registered observers. init sets up the base scheduler, points the shared temp directory at
 * the given path and then loads every stored record. It rebuilds those tasks and deletes the
 * records it cannot rebuild. addDownload and addUpload store a record first, bind a serializer to
 * that record, and then queue the task, killing it when queuing returns an ID of 0 or less. Each
 * event handler runs the base handling first and then notifies observers while holding the
 * observer set's lock.
 */
package com.cn21.ecloud.transfer;

import android.content.Context;

import c.b.a.e.TransferState;
import c.b.a.e.AbstractTransferManager;

import common.lib.app.transfer.TransferInfo;
import common.lib.app.transfer.TransferManager;
import common.lib.app.transfer.DialogUtils;

import app.task.Logger;

import com.cn21.ecloud.transfer.permanent.ECloudTransferSerializer;
import com.cn21.ecloud.transfer.permanent.TransferRecord;
import com.cn21.ecloud.transfer.permanent.dao.TransferTaskDao;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

public final class ECloudTransferManager extends TransferManager {
	/**
	 * Every callback runs while the observer set's lock is held, on whichever thread raised the
	 * event.
	 */
	public static interface TransferObserver {
		public void onTransferAdded(AbstractTransferManager manager, long aTransferID);
		public void onTransferCompleted(AbstractTransferManager manager, TransferState transferState);
		public void onTransferRemoved(AbstractTransferManager manager, TransferState taskState);
		public void onStartScheduleRunning(AbstractTransferManager manager, long aTransferID);
		public void onEndScheduleRunning(AbstractTransferManager manager, long aTransferID);
		public void onTransferTasksLoaded(AbstractTransferManager manager);
	}

    protected TransferTaskDao mTransferTaskDao = null;

	/**
	 * Being a set, it registers each observer at most once. Adding a duplicate returns false.
	 */
	protected HashSet<TransferObserver> mTransferObserverList = new HashSet<TransferObserver>(2);

	public ECloudTransferManager(TransferTaskDao dao) {
		mTransferTaskDao = dao;
	}

	/**
	 * Returns false when the type is unknown or the context cannot be rebuilt, and load then
	 * deletes that record.
	 */
	private boolean addTransferFromRecord(TransferRecord record) {
		DialogUtils task = null;
		// transfer type 0 is download, 1 is upload
		switch (record.mTransferType) {
		case 0: {
			try {
				task = new ECloudDownloadTask(new ECloudTransferSerializer(mTransferTaskDao, record.mRecID));
			} catch (IOException e) {
				Logger.warnWithThrowable("addTransferFromRecord", "Failed to parse downlaod task context!", e);
			}
			break;
		}
		case 1: {
			try {
				task = new ECloudUploadTask(new ECloudTransferSerializer(mTransferTaskDao, record.mRecID));
			} catch (IOException e) {
				Logger.warnWithThrowable("addTransferFromRecord", "Failed to parse downlaod task context!", e);
			}
			break;
		}
		default:
			break;
		}

		if (task != null) {
			addTransfer(task);
		} else {
			Logger.warn("", "Transfer record " + record.mRecID + " invalid! context:" + record.mContextString);
			return false;
		}

		return true;
	}

	/**
	 * Invalid record IDs are collected during the iteration and removed in one call afterwards.
	 * Observers are told once after every record is processed, and the iterator is closed even if
	 * a rebuild throws.
	 */
	private void load() {
		TransferTaskDao.TransferIter iter = mTransferTaskDao.getAllTransfer();
		try {
			ArrayList<Long> removedList = new ArrayList<Long>();
			while (iter.hasNext()) {
				TransferRecord record = iter.next();
				if (!addTransferFromRecord(record)) {
					removedList.add(Long.valueOf(record.mRecID));
				}
			}

			if (!removedList.isEmpty()) {
				int nRemoved = mTransferTaskDao.removeTransferList(removedList);
				if (nRemoved > 0) {
					Logger.debug("", "删除" + String.valueOf(nRemoved) + "条无效传输任务记录");
				}
			}

			synchronized (mTransferObserverList) {
				Iterator<TransferObserver> iterator = mTransferObserverList.iterator();
				while (iterator.hasNext()) {
					TransferObserver observer = iterator.next();
					observer.onTransferTasksLoaded(this);
				}
			}
		} finally {
			iter.close();
		}
	}

	public long addDownload(long fileID, long contentLength, String fileMD5Hash, String destFilePath) throws IOException {
		// Holding the base transfer list lock keeps record creation and queuing together with
		// respect to other adds. For example, "/sdcard/dl/a.txt" gives the name "a.txt" for both
		// the record and the task, and the record type 0 marks a download.
		synchronized (mTransferList) {
			File file = new File(destFilePath);
			ECloudDownloadTaskContext taskContext = new ECloudDownloadTaskContext(fileID, contentLength, fileMD5Hash,
					destFilePath);
			taskContext.setTaskName(file.getName());
			taskContext.setCreateTime(new Date().getTime());

			TransferRecord record = mTransferTaskDao.addTransfer(file.getName(), 0,
					0, taskContext.buildContextString());
			ECloudTransferSerializer serializer = new ECloudTransferSerializer(mTransferTaskDao, record.mRecID);
			ECloudDownloadTask task = new ECloudDownloadTask(taskContext, serializer);
			task.setName(file.getName());
			long taskID = addTransfer(task);
			if (taskID <= 0) {
				// Killing a rejected task destroys its context and serializer, so no temp file or
				// record is left queued.
				task.kill();
			}
			return taskID;
		}
	}

	public boolean addTransferObserver(TransferObserver observer) {
		synchronized (mTransferObserverList) {
			return mTransferObserverList.add(observer);
		}
	}

	public long addUpload(long parentFileId, String srcFilePath, String destName) throws IOException{
		// A null or empty name falls back to the source file name, so "/sdcard/b.jpg" gives
		// "b.jpg". The record is always named after the source file, even when destName differs.
		if(destName == null || destName.length() == 0){
			destName = new File(srcFilePath).getName();
		}
		synchronized (mTransferList) {
			File file = new File(srcFilePath);
			ECloudUploadTaskContext taskContext = new ECloudUploadTaskContext(parentFileId, null, srcFilePath, destName);
			taskContext.setTaskName(destName);
			taskContext.setCreateTime(new Date().getTime());

			TransferRecord record = mTransferTaskDao.addTransfer(file.getName(), 1,
					0, taskContext.buildContextString());
			ECloudTransferSerializer serializer = new ECloudTransferSerializer(mTransferTaskDao, record.mRecID);
			ECloudUploadTask task = new ECloudUploadTask(taskContext, serializer);

			long taskID = addTransfer(task);
			if (taskID <= 0) {
				task.kill();
			}
			return taskID;
		}
	}

	@Override
	protected void handleEndOfTaskRunning(TaskEvent event) {
		super.handleEndOfTaskRunning(event);

		synchronized (mTransferObserverList) {
			Iterator<TransferObserver> iterator = mTransferObserverList.iterator();
			while (iterator.hasNext()) {
				TransferObserver observer = iterator.next();
				observer.onEndScheduleRunning(this, event.taskId);
			}
		}
	}

	@Override
	protected void handleStartTaskRunning(TaskEvent event) {
		super.handleStartTaskRunning(event);

		synchronized (mTransferObserverList) {
			Iterator<TransferObserver> iterator = mTransferObserverList.iterator();
			while (iterator.hasNext()) {
				TransferObserver observer = iterator.next();
				observer.onStartScheduleRunning(this, event.taskId);
			}
		}
	}

	@Override
	protected void handleTaskAdded(TaskEvent event) {
		super.handleTaskAdded(event);

		synchronized (mTransferObserverList) {
			Iterator<TransferObserver> iterator = mTransferObserverList.iterator();
			while (iterator.hasNext()) {
				TransferObserver observer = iterator.next();
				observer.onTransferAdded(this, event.taskId);
			}
		}
	}

	@Override
	protected void handleTaskComplete(TaskEvent event) {
		super.handleTaskComplete(event);

		// One snapshot is built and shared by every observer.
		TransferInfo taskInfo = new TransferInfo(event.taskId, event.status, event.taskName,
				event.task.getTaskContext(), event.exception);
		synchronized (mTransferObserverList) {
			Iterator<TransferObserver> iterator = mTransferObserverList.iterator();
			while (iterator.hasNext()) {
				TransferObserver observer = iterator.next();
				observer.onTransferCompleted(this, taskInfo);
			}
		}
		// The task is killed only after the observers have seen it, which deletes its temp file
		// and ends its persisted state.
		event.task.kill();
	}

	@Override
	protected void handleTaskRemoved(TaskEvent event) {
		super.handleTaskRemoved(event);

		TransferInfo taskInfo = new TransferInfo(event.taskId, event.status, event.taskName,
				event.task.getTaskContext(), event.exception);
		synchronized (mTransferObserverList) {
			Iterator<TransferObserver> iterator = mTransferObserverList.iterator();
			while (iterator.hasNext()) {
				TransferObserver observer = iterator.next();
				observer.onTransferRemoved(this, taskInfo);
			}
		}
	}

	/**
	 * load runs after the temp directory is set, so contexts that create a temp file during
	 * restore use the new directory.
	 */
	public void init(Context context, int maxRunningTasks, String tempTransferDir) {
		super.init(context, maxRunningTasks);
		setTempTransferDir(tempTransferDir);
		load();
	}

	public boolean removeTransferObserver(TransferObserver observer) {
		synchronized (mTransferObserverList) {
			return mTransferObserverList.remove(observer);
		}
	}

	/**
	 * This only changes the static directory shared by download contexts.
	 */
	public void setTempTransferDir(String tempTransferDir) {
		ECloudDownloadTaskContext.setTempTransferDir(tempTransferDir);
	}

	@Override
	public void shutdown() {
		super.shutdown();
		// Observers are dropped after the base shutdown and must register again to hear about
		// later events.
		synchronized (mTransferObserverList) {
			mTransferObserverList.clear();
		}
	}
}
