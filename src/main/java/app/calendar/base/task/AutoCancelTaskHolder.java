package app.calendar.base.task;

import app.task.AutoCancelTask;

/** A background task held by an AutoCancelController, which cancels it with the screen. */
public abstract class AutoCancelTaskHolder<Params, Progress, Result> extends AutoCancelTask<Params, Progress, Result> {
	public AutoCancelTaskHolder(AutoCancelController controller) {
		super(controller);
	}
}
