package com.cn21.android.task;

import android.content.Context;

import app.task.CancelRegistry;

/**
 * A task of a screen that shows its progress; it belongs to the screen's task manager.
 */
public abstract class ProgressTask<Params, Progress, Result> extends BackgroundTask<Params, Progress, Result> {
	protected Context mContext;

	public ProgressTask(CancelRegistry taskManager) {
		super(taskManager);
	}

	public ProgressTask(Context context, CancelRegistry taskManager) {
		super(taskManager);
		mContext = context;
	}
}
