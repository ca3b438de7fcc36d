/*
 * Fronts one account's calendar by pairing a local CalendarCache with a sync engine; the
 * constructor builds both, starts syncing and starts the QoS worker. Every write and load runs as
 * a Runnable on one background worker thread, in the order it was queued, so a load queued after a
 * write sees that write's cache change. Writes update the cache first, then queue the change on
 * the engine, then tell the listener; failures are wrapped as CalendarException. Loads are keyed
 * by their callback so removeCallback can drop one before it starts. Engine events are republished
 * through SdkProvider, and shutdown stops the worker, cancels sync and turns QoS off.
 */
package app.calendar;

import android.content.Context;
import android.os.ConditionVariable;

import java.util.ArrayList;
import java.util.List;

import app.calendar.exception.CalendarException;
import app.calendar.cache.CalendarCache;
import com.cn21.app.SdkProvider;
import com.cn21.calendar.sync.SyncListener;
import com.cn21.calendar.sync.SyncRecord;
import com.cn21.android.k9ext.factory.MailComponents;
import com.cyrovio.mailapp.qos.QosSpeedupManager;

public class CalendarSyncManager {
	private CalendarCache cache;
	private com.cn21.calendar.sync.CalendarSyncManager syncEngine;
	private QosSpeedupManager qosManager;
	/**
	 * Built by a field initializer, so the worker thread is already running before the constructor
	 * body starts.
	 */
	private TaskQueue taskQueue = new TaskQueue();
	/**
	 * The account, used for the report email and for the uuid in each published SyncResult; inside
	 * load methods a parameter named callback hides this field.
	 */
	private CalendarAccount callback;
	/**
	 * Makes shutdown run its steps at most once.
	 */
	private boolean closed;

	public CalendarSyncManager(Context context, CalendarAccount account) {
		// The cache is built first because the engine is given it.
		this.cache = new CalendarCache(context, account);
		this.syncEngine = new com.cn21.calendar.sync.CalendarSyncManager(context, account, this.cache);
		// syncListener is a field initializer, so it is already set here; it is attached before
		// startSync so events from the started sync can reach it.
		this.syncEngine.addListener(syncListener);
		this.callback = account;

		this.syncEngine.startSync();

		this.qosManager = new QosSpeedupManager(context, account);
		this.qosManager.startWorker();
	}

	/**
	 * A null item is dropped without calling the listener; otherwise the work runs later on the
	 * worker thread.
	 */
	public void updateEvent(final CalendarItem item, final CalendarCallback listener) {
		if (item == null)
			return;

		this.taskQueue.enqueue(new Runnable() {
			public void run() {
				try {
					// If store throws, queueEventModify is skipped, so the engine never hears of a
					// change the cache did not keep.
					cache.store(item);
					syncEngine.queueEventModify(item);
					if (listener != null) {
						listener.onItemUpdated(item, null);
					}
				} catch (Exception e) {
					// Here callback is the account field; with no account the report gets an empty
					// email.
					MailComponents.getInstance().getReportProvider().get()
							.reportError(
									callback != null ? callback
											.getAccountEmail() : "",
									"UpdateCalendarEvent",
									"update event exception ："
											+ e.getMessage());
					if (listener != null) {
						CalendarException ex;
						// An existing CalendarException is passed on as is; any other exception is
						// wrapped with a message and kept as the cause.
						if (e instanceof CalendarException) {
							ex = (CalendarException) e;
						} else
							ex = new CalendarException("Failed to update event.", e);
						listener.onItemUpdated(item, ex);
					}
				}
			}
		});
	}

	public boolean isSyncing() {
		return this.syncEngine.isSyncing();
	}

	public boolean isQosReady() {
		// Returns whatever requestSpeedup reports; onLteNetwork uses this too.
		return this.qosManager.requestSpeedup();
	}

	public boolean requestSync() {
		return this.syncEngine.requestSync(false);
	}

	public boolean requestForcedSync() {
		return this.syncEngine.requestSync(true);
	}

	public void shutdown() {
		if (this.closed) {
			return;
		}

		// Once stopped, the worker finishes only the task it is running; queued tasks not yet
		// started are never run and later enqueues are refused.
		this.closed = true;
		this.taskQueue.stop();
		stopSync();
		stopQos();
	}

	public boolean stopQos() {
		if (this.qosManager != null) {
			return this.qosManager.notifyIconOff();
		}

		return false;
	}

	public boolean stopSync() {
		if (this.syncEngine != null) {
			return this.syncEngine.cancelSync();
		}

		return false;
	}

	/**
	 * Returns false, queueing nothing, for a null callback or a null or empty id array.
	 */
	public boolean loadEvents(long[] rowIds, final ResultCallback<CalendarItem> callback) {
		if ((callback == null) || (rowIds == null) || (rowIds.length == 0)) {
			return false;
		}
		// Keyed by the callback object, so removeCallback with that same instance can cancel it
		// while it still waits.
		this.taskQueue.enqueueKeyed(callback, new Runnable() {
			public void run() {
				// Results keep the order of rowIds, one cache lookup per id; e.g. ids {7, 3} give
				// [event 7, event 3].
				List<CalendarItem> events = new ArrayList(rowIds.length);
				try {
					for (long rowId : rowIds) {
						events.add(cache.getEvent(rowId));
					}
					// Any failed lookup drops the partial list and only onFailure is called.
					callback.onSuccess(events);
				} catch (Exception e) {
					callback.onFailure(e instanceof CalendarException ? (CalendarException) e
							: new CalendarException("Failed to load events.", e));
				}
			}
		});
		return true;
	}

	public boolean loadReminders(final long rowId, final ResultCallback<CalendarInfo>  callback) {
		if (callback == null) {
			return false;
		}

		this.taskQueue.enqueueKeyed(callback, new Runnable() {
			public void run() {
				try {
					callback.onSuccess(cache.getReminders(rowId));
				} catch (Exception e) {
					callback.onFailure(e instanceof CalendarException ? (CalendarException) e
							: new CalendarException("Failed to load reminders.", e));
				}
			}
		});
		return true;
	}

	public void deleteEvent(final CalendarItem item,
			final CalendarCallback listener) {
		if (item == null) {
			return;
		}

		this.taskQueue.enqueue(new Runnable() {
			public void run() {
				try {
					cache.remove(item);
					// Cache first, then the engine, as in updateEvent.
					syncEngine.queueEventDelete(item);
					if (listener != null) {
						listener.onItemDeleted(item, null);
					}
				} catch (Exception e) {
					MailComponents.getInstance().getReportProvider().get()
							.reportError(
									callback != null ? callback
											.getAccountEmail() : "",
									"DeleteCalendarEvent",
									"delete event exception ："
											+ e.getMessage());
					if (listener != null) {
						CalendarException ex;
						if (e instanceof CalendarException) {
							ex = (CalendarException) e;
						} else
							ex = new CalendarException(
									"Failed to delete event.", e);
						// Unlike the success path, failure is reported through onSyncFailed, not
						// onItemDeleted.
						listener.onSyncFailed(item, ex);
					}
				}
			}
		});
	}

	public long getSyncTime() {
		return this.syncEngine.getLastSyncTime();
	}

	public boolean loadLabels(final ResultCallback<CalendarLabel>  callback) {
		if (callback == null) {
			return false;
		}

		this.taskQueue.enqueueKeyed(callback, new Runnable() {
			public void run() {
				try {
					callback.onSuccess(cache.getLabels());
				} catch (Exception e) {
					callback.onFailure(e instanceof CalendarException ? (CalendarException)e : new CalendarException("Failed to load labels.", e));
				}
			}
		});
		return true;
	}

	public Exception getLastError() {
		return this.syncEngine.getLastException();
	}

	public boolean loadEventInstances(final long start, final long end,
			final ResultCallback<EventInstance> callback) {
		if (callback == null) {
			return false;
		}
		this.taskQueue.enqueueKeyed(callback, new Runnable() {
			public void run() {
				try {
					// start and end go to the cache unchanged; no check is made that start
					// precedes end.
					callback.onSuccess(cache.getEventInstances(start, end));
				} catch (Exception e) {
					callback.onFailure(e instanceof CalendarException ? (CalendarException)e : new CalendarException("Failed to load event instances.", e));
				}
			}
		});
		return true;
	}

	public void addEvent(final CalendarItem item,
			final CalendarCallback listener) {
		if (item == null)
			return;

		this.taskQueue.enqueue(new Runnable() {
			public void run() {
				try {
					// When insert returns false, nothing is stored or queued and the listener is
					// not called at all.
					if (cache.insert(item)) {
						cache.store(item);
						syncEngine.queueEventAdd(item);
						if (listener != null) {
							listener.onItemAdded(item, null);
						}
					}
				} catch (Exception e) {
					MailComponents.getInstance().getReportProvider().get()
							.reportError(
									callback != null ? callback
											.getAccountEmail() : "",
									"AddCalendarEvent", "add event exception ："
											+ e.getMessage());
					if (listener != null) {
						CalendarException ex;
						if (e instanceof CalendarException) {
							ex = (CalendarException) e;
						} else
							ex = new CalendarException("Failed to add event.",
									e);
						listener.onItemAdded(item, ex);
					}
				}
			}
		});
	}

	public boolean loadAttendees(final long rowId,
			final ResultCallback<SyncFolder> callback) {
		if (callback == null) {

			return false;
		}

		this.taskQueue.enqueueKeyed(callback, new Runnable() {
			public void run() {
				try {
					// The attendee list is typed as SyncFolder.
					callback.onSuccess(cache.getAttendees(rowId));
				} catch (Exception e) {
					callback.onFailure(e instanceof CalendarException ? (CalendarException)e : new CalendarException("Failed to load attendees.", e));
				}
			}
		});
		return true;
	}

	public void clearLastException() {
		this.syncEngine.clearLastException();
	}

	/** Clears the last error once it has been shown. */
	public void resetSync() {
		clearLastException();
	}

	/** Stops a running sync, before the kept time range changes. */
	public void reset() {
		stopSync();
	}

	/** After the time range changed: drops the local copy, then syncs the new window. */
	public void refresh() {
		this.taskQueue.enqueue(new Runnable() {
			public void run() {
				// Clearing and the sync request share one task, so the request is made only after
				// the clear has finished; any error is swallowed unreported.
				try {
					cache.clear();
					syncEngine.requestSync(false);
				} catch (Exception e) {
				}
			}
		});
	}

	public boolean onLteNetwork() {
		return isQosReady();
	}

	public boolean onNonLteNetwork() {
		return stopQos();
	}

	/**
	 * Raw type, so a callback of any element type matches.
	 */
	public boolean removeCallback(ResultCallback callback) {
		if (callback == null) {
			return false;
		}
		// True only if a still-waiting task had this exact callback; a running or finished load is
		// unaffected.
		return this.taskQueue.removeByKey(callback);
	}

	public void saveEvent(final CalendarItem item,
			final CalendarCallback listener) {
		if (item == null) {
			return;
		}

		this.taskQueue.enqueue(new Runnable() {
			public void run() {
				try {
					// No insert check, unlike addEvent: the item is stored directly.
					cache.store(item);
					if (listener != null) {
						// The listener hears of success before queueEventAdd; if that call throws,
						// the listener is called a second time, with the exception.
						listener.onItemAdded(item, null);
					}

					syncEngine.queueEventAdd(item);
				} catch (Exception e) {
					MailComponents.getInstance().getReportProvider().get()
							.reportError(
									callback != null ? callback
											.getAccountEmail() : "",
									"AddCalendarEvent", "add event exception ："
											+ e.getMessage());
					if (listener != null) {
						CalendarException ex;
						if (e instanceof CalendarException) {
							ex = (CalendarException) e;
						} else
							ex = new CalendarException("Failed to add event.",
									e);
						listener.onItemAdded(item, ex);
					}
				}
			}
		});
	}

	public void deleteFollowingRecurrence(final CalendarItem item,
			final long time, final CalendarCallback listener) {
		if (item == null) {
			return;
		}

		this.taskQueue.enqueue(new Runnable() {
			public void run() {
				try {
					// Removes the cache's occurrences from time on, then queues the event as a
					// modify, not a delete.
					cache.deleteFrom(item.getRowId(), time);
					syncEngine.queueEventModify(item);
					if (listener != null) {
						listener.onItemDeleted(item, null);
					}
				} catch (Exception e) {
					// Failures here reach only the listener; nothing goes to the report provider.
					if (listener != null) {
						CalendarException ex;
						if (e instanceof CalendarException) {
							ex = (CalendarException) e;
						} else
							ex = new CalendarException(
									"Failed to delete following recurrence event.",
									e);
						listener.onItemDeleted(item, ex);
					}
				}
			}
		});
	}

	public void clearCache() {
		// Queued, so it runs after any earlier writes and loads; errors are swallowed.
		this.taskQueue.enqueue(new Runnable() {
			public void run() {
				try {
					cache.clear();
				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * Each engine event becomes a published SyncResult, or a Boolean for state changes; status is
	 * 2 while the engine still syncs, else 0.
	 */
	private SyncListener syncListener = new SyncListener() {
		@Override
		public void onSyncFailed(SyncRecord record, Throwable exception) {
			// Sync failures are always published with status 4.
			SyncResult result = new SyncResult(callback.getUuid(),
					SyncResult.SYNC_STATUS_ERROR, (Exception) exception);
			SdkProvider.get().publish(result);
		}

		@Override
		public void onSyncStart() {
			int status = syncEngine.isSyncing() ? SyncResult.SYNC_STATUS_SYNCING
					: SyncResult.SYNC_STATUS_FINISH;
			Exception exception = syncEngine.getLastException();
			SyncResult result = new SyncResult(callback.getUuid(), status,
					exception);
			SdkProvider.get().publish(result);
		}

		@Override
		public void onSyncStateChanged(boolean state) {
			SdkProvider.get().publish(new Boolean(state));
		}

		@Override
		public void onEventSynchronized(SyncRecord record) {
			int status = syncEngine.isSyncing() ? SyncResult.SYNC_STATUS_SYNCING
					: SyncResult.SYNC_STATUS_FINISH;
			Exception exception = null;
			// A synchronized event carries no exception, unlike onSyncStart, which passes the
			// engine's last one.
			SyncResult result = new SyncResult(callback.getUuid(), status,
					exception);
			SdkProvider.get().publish(result);
		}
	};

	// Runs queued tasks one after another on a single worker thread;
	// a task may be removed by its key before it starts.
	private static class TaskQueue implements Runnable {
		private boolean stopped = false;
		private final ArrayList<SyncTask> tasks = new ArrayList();
		private ConditionVariable wakeSignal = new ConditionVariable(false);

		public TaskQueue() {
			Thread worker = new Thread(this);
			worker.start();
		}

		public boolean enqueue(Runnable task) {
			// The task is its own key, so removeByKey with a callback never matches a write.
			return enqueueKeyed(task, task);
		}

		public void run() {
			while (!this.stopped) {
				Runnable task = null;
				synchronized (this.tasks) {
					if (!this.tasks.isEmpty()) {
						// The head is taken under the lock but run outside it, so enqueue and
						// removeByKey don't wait on a long task.
						task = this.tasks.remove(0).task;
					}
				}
				if (task != null) {
					// An exception escaping run() would end this thread; each task queued by this
					// class catches Exception itself.
					task.run();
				} else {
					// A ConditionVariable stays open once opened, so a wake-up sent between the
					// empty check and block is not lost; close() rearms it for the next wait.
					this.wakeSignal.block();
					this.wakeSignal.close();
				}
			}
		}

		public boolean enqueueKeyed(Object key, Runnable task) {
			if (this.stopped) {
				// After stop nothing is added and false is returned.
				return false;
			}

			synchronized (this.tasks) {
				this.tasks.add(new SyncTask(key, task));
			}
			// Opened after the add, so a blocked worker wakes and finds the task.
			this.wakeSignal.open();
			return true;
		}

		public boolean removeByKey(Object key) {
			int index = -1;
			synchronized (this.tasks) {
				int count = this.tasks.size();
				for (int i = 0; i < count; i++) {
					// Compares by identity and removes only the first match.
					if (key == this.tasks.get(i).key) {
						index = i;
						break;
					}
				}

				return (index >= 0) && (this.tasks.remove(index) != null);
			}
		}

		public void stop() {
			this.stopped = true;
			// Wakes a blocked worker so it rechecks stopped and leaves the loop.
			this.wakeSignal.open();
		}
	}

	/**
	 * Pairs a task with the key used to find and remove it.
	 */
	private static class SyncTask {
		public Object key;
		public Runnable task;

		public SyncTask(Object key, Runnable task) {
			this.key = key;
			this.task = task;
		}
	}
}
