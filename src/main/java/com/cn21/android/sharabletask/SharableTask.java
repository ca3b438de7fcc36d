package com.cn21.android.sharabletask;

import java.util.concurrent.Executor;

/**
 * A sharable task run on an executor, with the listener types its users name.
 */
public abstract class SharableTask<ResultT, ProgressT> extends ExecutorSharableTask<ResultT, ProgressT> {

    /** Hears a run start, succeed or fail. */
    public interface Listener<ResultT, ProgressT> extends AbstractSharableTask.Listener<ResultT, ProgressT> {
    }

    /** Hears how a run ended: with a result, an error, or cancelled. */
    public interface TaskListener<ResultT, ProgressT> {
        void onSuccess(ResultT result);

        void onFailure(Exception e);

        void onCancelled();
    }

    protected SharableTask(Executor executor) {
        super(executor);
    }
}
