package com.cn21.android.async;

/**
 * The same base task as {@link com.cn21.android.task.BaseAsyncTask}, under the package some
 * screens import.
 */
public abstract class BaseAsyncTask<Params, Progress, Result> extends com.cn21.android.task.BaseAsyncTask<Params, Progress, Result> {
}
