package com.cn21.android.task;

import android.app.Activity;

/**
 * The task manager of an SMS screen: the tasks it holds are cancelled with the screen.
 */
public class SmsSender extends AutoCancelController {
	private final Activity activity;

	public SmsSender(Activity activity) {
		this.activity = activity;
	}

	public Activity getActivity() {
		return activity;
	}
}
