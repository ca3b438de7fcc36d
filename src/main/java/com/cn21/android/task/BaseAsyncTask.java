package com.cn21.android.task;

/**
 * A background task that no registry owns; its creator cancels it.
 */
public abstract class BaseAsyncTask<Params, Progress, Result> extends app.task.BackgroundTask<Params, Progress, Result>
		implements CancelableTask {
}
