package common.lib.app.transfer;

import android.content.Context;

import app.task.Logger;

import c.b.a.e.TransferState;
import c.b.a.e.AbstractTransferManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs transfer tasks on a fixed number of worker threads. Each task gets an id at addTransfer
 * and a state: 0 idle, 1 waiting, 2 running, 3 stopped, 4 completed, 5 failed. resume() queues an
 * idle, stopped or failed task; remove() stops and kills it. The handle* methods are called on the
 * thread where the event happens; subclasses add to them.
 */
public class TransferManager extends AbstractTransferManager {
	private static final String TAG = "TransferManager";

	protected static final class Transfer {
		final long id;
		final DialogUtils task;
		int status;
		Exception exception;

		Transfer(long id, DialogUtils task) {
			this.id = id;
			this.task = task;
		}
	}

	/**
	 * What happened to one task; a snapshot taken when the event was raised.
	 */
	protected static final class TaskEvent {
		public final long taskId;
		public final String taskName;
		public final long bytesCompleted;
		public final long contentLength;
		public final int status;
		public final Exception exception;
		public final DialogUtils task;

		TaskEvent(Transfer t) {
			AppContext context = t.task.getTaskContext();
			taskId = t.id;
			taskName = t.task.getName();
			bytesCompleted = context != null ? context.getBytesCompleted() : 0L;
			contentLength = context != null ? context.getContentLength() : 0L;
			status = t.status;
			exception = t.exception;
			task = t.task;
		}
	}

	protected final ArrayList<Transfer> mTransferList = new ArrayList<Transfer>();
	private long mLastId = 0L;
	private ExecutorService mExecutor;

	public void init(Context context, int maxRunningTasks) {
		synchronized (mTransferList) {
			if (mExecutor == null) {
				mExecutor = Executors.newFixedThreadPool(Math.max(1, maxRunningTasks), new ThreadFactory() {
					@Override
					public Thread newThread(Runnable r) {
						Thread thread = new Thread(r, "transfer");
						thread.setDaemon(true);
						return thread;
					}
				});
			}
		}
	}

	/**
	 * Returns the new id, or -1 when a task with the same task id is already there.
	 */
	public long addTransfer(DialogUtils task) {
		Transfer transfer;
		synchronized (mTransferList) {
			for (Transfer t : mTransferList) {
				if (t.task.getTaskID() != null && t.task.getTaskID().equals(task.getTaskID())) {
					return -1L;
				}
			}
			transfer = new Transfer(++mLastId, task);
			mTransferList.add(transfer);
		}
		handleTaskAdded(new TaskEvent(transfer));
		return transfer.id;
	}

	private Transfer find(long id) {
		for (Transfer t : mTransferList) {
			if (t.id == id) {
				return t;
			}
		}
		return null;
	}

	@Override
	public TransferInfo getTransferInfo(long id) {
		synchronized (mTransferList) {
			Transfer t = find(id);
			return t != null ? new TransferInfo(t.id, t.status, t.task.getName(), t.task.getTaskContext(), t.exception)
					: null;
		}
	}

	/**
	 * Snapshots of every task in the order they were added. The element type is chosen by the
	 * caller among the names of TransferInfo; every element is a common.lib TransferInfo, which
	 * extends them all.
	 */
	@SuppressWarnings("unchecked")
	public <T extends TransferState> List<T> getAllTranferInfo() {
		synchronized (mTransferList) {
			List<TransferInfo> list = new ArrayList<TransferInfo>(mTransferList.size());
			for (Transfer t : mTransferList) {
				list.add(new TransferInfo(t.id, t.status, t.task.getName(), t.task.getTaskContext(), t.exception));
			}
			return (List<T>) (List<?>) list;
		}
	}

	/**
	 * Queues an idle, stopped or failed task. False for an unknown id, a task already waiting or
	 * running or completed, or before init.
	 */
	public boolean resume(long id) {
		final Transfer t;
		synchronized (mTransferList) {
			t = find(id);
			if (t == null || mExecutor == null || t.task.isKilled() || (t.status != 0 && t.status != 3 && t.status != 5)) {
				return false;
			}
			t.status = 1;
			t.exception = null;
			t.task.mbCancelled = false;
			mExecutor.execute(new Runnable() {
				@Override
				public void run() {
					runTransfer(t);
				}
			});
		}
		return true;
	}

	private void runTransfer(Transfer t) {
		synchronized (mTransferList) {
			if (t.status != 1 || t.task.isCancelled()) {
				if (t.status == 1) {
					t.status = 3;
				}
				return;
			}
			t.status = 2;
		}
		handleStartTaskRunning(new TaskEvent(t));
		int status;
		Exception error = null;
		try {
			if (!t.task.prepare()) {
				throw new CancellationException("Task killed");
			}
			t.task.doTransfer();
			status = 4;
		} catch (CancellationException e) {
			status = 3;
		} catch (Exception e) {
			Logger.warnWithThrowable(TAG, "Transfer " + t.id + " failed", e);
			status = t.task.isCancelled() ? 3 : 5;
			error = status == 5 ? e : null;
		}
		TaskEvent event;
		synchronized (mTransferList) {
			t.status = status;
			t.exception = error;
			event = new TaskEvent(t);
		}
		handleEndOfTaskRunning(event);
		if (status == 4) {
			handleTaskComplete(event);
		}
	}

	/**
	 * Stops the task if it runs, kills it and drops it. False for an unknown id.
	 */
	public boolean remove(long id) {
		Transfer t;
		synchronized (mTransferList) {
			t = find(id);
			if (t == null) {
				return false;
			}
			mTransferList.remove(t);
		}
		t.task.cancel();
		t.task.kill();
		handleTaskRemoved(new TaskEvent(t));
		return true;
	}

	/**
	 * Stops every running task and the workers. The tasks are not killed, so what they saved is
	 * there for the next manager.
	 */
	public void shutdown() {
		synchronized (mTransferList) {
			for (Transfer t : mTransferList) {
				if (t.status == 1 || t.status == 2) {
					t.task.cancel();
				}
				if (t.status == 1) {
					t.status = 3;
				}
			}
			if (mExecutor != null) {
				mExecutor.shutdownNow();
				mExecutor = null;
			}
		}
	}

	protected void handleTaskAdded(TaskEvent event) {
		Logger.debug(TAG, "added " + event.taskId + " " + event.taskName);
	}

	protected void handleStartTaskRunning(TaskEvent event) {
		Logger.debug(TAG, "start " + event.taskId);
	}

	protected void handleEndOfTaskRunning(TaskEvent event) {
		Logger.debug(TAG, "end " + event.taskId + " state " + event.status);
	}

	protected void handleTaskComplete(TaskEvent event) {
		Logger.debug(TAG, "completed " + event.taskId + " " + event.bytesCompleted + "/" + event.contentLength);
	}

	protected void handleTaskRemoved(TaskEvent event) {
		Logger.debug(TAG, "removed " + event.taskId);
	}
}
