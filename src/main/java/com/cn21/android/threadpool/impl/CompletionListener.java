/*
 * Declares the callback that reports a task's completion, cancellation or error, together with its
 * tag.
 */
package com.cn21.android.threadpool.impl;

import app.task.CancelableRunnable;

/**
 * 任务完成回调.
 * 
 * 通知任务的完成、取消或出错
 * 
 */
public interface CompletionListener {
	public void onComplete(CancelableRunnable runnable, Object tag , Exception e);
}
