/*
 * Base for log tasks run as Runnables, holding the owning CLogApi and an optional listener that is
 * told when the task finishes.
 */
package com.cn21.cn21log;

public abstract class CLogAsyncTask implements Runnable {
    protected CLogApi	owner;

    CompletionCallback listener;

    protected final void notifyComplete() {
        if (listener != null) {
            listener.onComplete();
        }
    }

    protected abstract void execute();

    interface CompletionCallback{
        void onComplete();
    }
}
