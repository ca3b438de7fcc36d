package com.cn21.timer;

import android.os.Handler;
import android.os.Looper;

/**
 * A countdown on the main thread: after start(ms) the tick callback runs once a second and the
 * done callback once the time is up. cancel stops it; a new start replaces the running one.
 */
public class TaskTimer<T> {
	private static final long TICK = 1000;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Runnable tick;
	private Runnable done;
	private long endTime;
	private boolean running;

	private final Runnable step = new Runnable() {
		@Override
		public void run() {
			if (!running) {
				return;
			}
			long left = endTime - System.currentTimeMillis();
			if (left <= 0) {
				running = false;
				if (done != null) {
					done.run();
				}
				return;
			}
			if (tick != null) {
				tick.run();
			}
			handler.postDelayed(this, Math.min(TICK, left));
		}
	};

	public void setCallbacks(Runnable tick, Runnable done) {
		this.tick = tick;
		this.done = done;
	}

	public void start(int millis) {
		cancel();
		endTime = System.currentTimeMillis() + millis;
		running = true;
		handler.postDelayed(step, Math.min(TICK, millis));
	}

	public void cancel() {
		running = false;
		handler.removeCallbacks(step);
	}
}
