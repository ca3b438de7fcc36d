package com.cn21.android.task;

import app.task.AutoCancelTask;

/**
 * A background task registered with an {@link AutoCancelController}, which cancels it with the
 * rest of its owner's tasks.
 */
public abstract class ControlledTask<Params, Progress, Result> extends AutoCancelTask<Params, Progress, Result>
		implements CancelableTask {

	public ControlledTask(AutoCancelController controller) {
		super(controller);
	}
}
