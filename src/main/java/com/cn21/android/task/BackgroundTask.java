package com.cn21.android.task;

import app.task.AutoCancelTask;
import app.task.CancelRegistry;

/**
 * A background task that may belong to a screen's task manager (a {@link CancelRegistry}).
 */
public abstract class BackgroundTask<Params, Progress, Result> extends AutoCancelTask<Params, Progress, Result>
		implements CancelableTask {

	public BackgroundTask() {
		super(null);
	}

	public BackgroundTask(CancelRegistry taskManager) {
		super(taskManager);
	}
}
