package com.cn21.sdk.android.util;

/**
 * The SDK's name for a background task: work off the UI thread, result on it.
 */
public abstract class AsyncFramework<Params, Progress, Result> extends app.task.BackgroundTask<Params, Progress, Result> {
}
