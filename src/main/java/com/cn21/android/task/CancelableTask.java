package com.cn21.android.task;

import app.task.Cancelable;

/**
 * A task that a screen keeps as its current one and cancels when a newer one replaces it.
 */
public interface CancelableTask extends Cancelable {
}
