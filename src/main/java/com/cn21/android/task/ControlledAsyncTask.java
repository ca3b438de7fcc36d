package com.cn21.android.task;

/**
 * Same as {@link ControlledTask}, under the name some screens use.
 */
public abstract class ControlledAsyncTask<Params, Progress, Result> extends ControlledTask<Params, Progress, Result> {

	public ControlledAsyncTask(AutoCancelController controller) {
		super(controller);
	}
}
