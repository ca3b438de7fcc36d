package app.task;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the work an activity or fragment started, so that all of it is cancelled at once when
 * the owner goes away (cancelAll() from onPause/onDestroy). Thread safe.
 */
public class CancelRegistry implements Cancelable {
	private final List<Cancelable> items = new ArrayList<Cancelable>();

	/** Registers the work once; registering it again has no effect. */
	public void add(Cancelable c) {
		if (c == null) {
			return;
		}
		synchronized (items) {
			if (!items.contains(c)) {
				items.add(c);
			}
		}
	}

	public void remove(Cancelable c) {
		synchronized (items) {
			items.remove(c);
		}
	}

	public void addTask(Cancelable c) {
		add(c);
	}

	public void removeTask(Cancelable c) {
		remove(c);
	}

	public void register(Cancelable c) {
		add(c);
	}

	public void unregister(Cancelable c) {
		remove(c);
	}

	/** Registers a task just started, so its owner can follow and cancel it. */
	public void updateProgress(Cancelable c) {
		add(c);
	}

	/** Cancelling the registry cancels everything in it. */
	@Override
	public void cancel() {
		cancelAll();
	}

	/**
	 * Keeps the registered work going (nothing is cancelled) and drops the tasks that are already
	 * over or cancelled. Returns how many are still running.
	 */
	public int ensureRunning() {
		synchronized (items) {
			for (int i = items.size() - 1; i >= 0; i--) {
				Cancelable c = items.get(i);
				if (c instanceof BackgroundTask) {
					BackgroundTask<?, ?, ?> t = (BackgroundTask<?, ?, ?>) c;
					if (t.isFinished() || t.isCancelled()) {
						items.remove(i);
					}
				}
			}
			return items.size();
		}
	}

	public int size() {
		synchronized (items) {
			return items.size();
		}
	}

	/** Cancels every registered piece of work and forgets them all. */
	public void cancelAll() {
		List<Cancelable> copy;
		synchronized (items) {
			copy = new ArrayList<Cancelable>(items);
			items.clear();
		}
		for (Cancelable c : copy) {
			try {
				c.cancel();
			} catch (RuntimeException e) {
				Logger.warnWithThrowable("CancelRegistry", "cancel failed", e);
			}
		}
	}
}
