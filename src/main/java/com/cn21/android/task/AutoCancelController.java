package com.cn21.android.task;

import app.task.CancelRegistry;

/**
 * The registry of a fragment's or screen's tasks; clean() cancels them all.
 */
public class AutoCancelController extends CancelRegistry {

	public void clean() {
		cancelAll();
	}
}
