/*
 * Runs submitted tasks through a thread-pool scheduler fed from a FIFO queue, with the scheduler's
 * concurrent-task limit set to one. exec enqueues a task and asks the scheduler to run, and the
 * scheduler pulls tasks back through the ExecSource callbacks.
 */
package app.connpool;

import app.connpool.exec.Executor2;

import com.cn21.android.threadpool.ExecScheduler;
import com.cn21.android.threadpool.ExecThreadProvider;
import com.cn21.android.threadpool.impl.ExecSource;

import java.util.LinkedList;

public class QueuedExecutor implements Executor2, ExecSource {

	private LinkedList<Runnable> tasks = new LinkedList<Runnable>();
	private int maxConcurrent = 1;
	private ExecScheduler scheduler;

	public QueuedExecutor(){
		scheduler = new ExecScheduler(new ExecThreadProvider(""));
		scheduler.setMaxCoExecTasksCount(maxConcurrent);
		scheduler.setExecSource(this);
	}

	@Override
	public void exec(Runnable task) {
		boolean notify = false;
		synchronized (tasks){
			// offer on a LinkedList always returns true, so every submission triggers a schedule
			// call.
			notify = tasks.offer(task);
		}
		if(notify)
			if(scheduler != null)
				scheduler.schedule();
	}

	@Override
	public int getDesireCoExecCount() {
		// The desired concurrency reported to the scheduler is simply the number of queued tasks.
		synchronized (tasks){
			return tasks.size();
		}
	}

	@Override
	public boolean hasForceExecTask() {
		synchronized (tasks){
			return false;
		}
	}

	@Override
	public Runnable takeNextExecTask(ExecScheduler scheduler, boolean force) {
		// Forced tasks are not supported: hasForceExecTask reports none, and a forced request gets
		// null.
		if(force)
			return null;

		Runnable task = null;
		synchronized (tasks){
			task = tasks.poll();
		}
		return task;
	}

	@Override
	public void onExecComplete(ExecScheduler scheduler, Runnable finishedTask, Exception exception) {

	}
}
