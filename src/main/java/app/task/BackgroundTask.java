package app.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Work run off the UI thread: onPreExecute() on the caller's thread, doInBackground() on an
 * executor, then onPostExecute(result) on the UI thread, or onCancelled() there instead when the
 * task was cancelled before its result arrived or doInBackground threw. A task runs once.
 */
public abstract class BackgroundTask<Params, Progress, Result> implements Cancelable {
	private static final String TAG = "BackgroundTask";
	private static volatile Executor defaultExecutor;
	private static Handler uiHandler;

	private final AtomicBoolean started = new AtomicBoolean();
	private final AtomicBoolean cancelled = new AtomicBoolean();
	private volatile boolean finished;
	private volatile Thread worker;

	public static void setDefaultExecutor(Executor executor) {
		defaultExecutor = executor;
	}

	public static Executor getDefaultExecutor() {
		Executor e = defaultExecutor;
		if (e == null) {
			synchronized (BackgroundTask.class) {
				if (defaultExecutor == null) {
					ExecutorService pool = Executors.newCachedThreadPool();
					defaultExecutor = pool;
				}
				e = defaultExecutor;
			}
		}
		return e;
	}

	static synchronized Handler ui() {
		if (uiHandler == null) {
			uiHandler = new Handler(Looper.getMainLooper());
		}
		return uiHandler;
	}

	protected void onPreExecute() {
	}

	protected abstract Result doInBackground(Params... params);

	protected void onPostExecute(Result result) {
	}

	protected void onProgressUpdate(Progress... values) {
	}

	protected void onCancelled() {
	}

	/** Called instead of onPostExecute when the task was cancelled or failed; result may be null. */
	protected void onCancelled(Result result) {
		onCancelled();
	}

	/** Called on the UI thread once the task is over, delivered or cancelled. */
	protected void onFinished() {
	}

	public final BackgroundTask<Params, Progress, Result> execute(Params... params) {
		return executeOnExecutor(getDefaultExecutor(), params);
	}

	public final BackgroundTask<Params, Progress, Result> execute(Executor executor, Params... params) {
		return executeOnExecutor(executor, params);
	}

	public final BackgroundTask<Params, Progress, Result> executeOnExecutor(Executor executor,
			final Params... params) {
		if (!started.compareAndSet(false, true)) {
			throw new IllegalStateException("task already started");
		}
		if (executor == null) {
			executor = getDefaultExecutor();
		}
		if (cancelled.get()) {
			finish(null, false);
			return this;
		}
		onPreExecute();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Result result = null;
				boolean ok = false;
				worker = Thread.currentThread();
				try {
					if (!cancelled.get()) {
						result = doInBackground(params);
						ok = true;
					}
				} catch (RuntimeException e) {
					Logger.warnWithThrowable(TAG, "doInBackground failed", e);
				} finally {
					worker = null;
					Thread.interrupted();
				}
				postFinish(result, ok);
			}
		});
		return this;
	}

	private void postFinish(final Result result, final boolean ok) {
		ui().post(new Runnable() {
			@Override
			public void run() {
				finish(result, ok);
			}
		});
	}

	private void finish(Result result, boolean ok) {
		if (finished) {
			return;
		}
		finished = true;
		try {
			if (cancelled.get() || !ok) {
				onCancelled(result);
			} else {
				onPostExecute(result);
			}
		} finally {
			onFinished();
		}
	}

	protected final void publishProgress(final Progress... values) {
		if (cancelled.get()) {
			return;
		}
		ui().post(new Runnable() {
			@Override
			public void run() {
				if (!cancelled.get() && !finished) {
					onProgressUpdate(values);
				}
			}
		});
	}

	/** Cancels without interrupting the worker thread. */
	@Override
	public void cancel() {
		cancel(false);
	}

	/**
	 * Marks the task cancelled: its result will not be delivered, onCancelled() runs instead.
	 * Returns false when it was already cancelled or over.
	 */
	public boolean cancel(boolean mayInterruptIfRunning) {
		if (finished || !cancelled.compareAndSet(false, true)) {
			return false;
		}
		Thread t = worker;
		if (mayInterruptIfRunning && t != null) {
			t.interrupt();
		}
		return true;
	}

	public boolean isCancelled() {
		return cancelled.get();
	}

	public boolean isFinished() {
		return finished;
	}
}
